/*
 * Finds HelpActivity among the app's launcher entries, starts it in Robolectric and checks how
 * each of its three help texts begins; it also expects exactly two launcher entries in the
 * manifest.
 */
package com.dorbevik.callnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpLauncherEntryShowsThreeSections() throws Exception {
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        String help = null;
        for (ResolveInfo entry : entries)
            if (entry.activityInfo.name.endsWith("HelpActivity"))
                help = entry.activityInfo.name;
        // If no entry's name ends in HelpActivity, help stays null and Class.forName throws, so
        // the test fails here rather than at a lookup.
        HelpActivity activity = (HelpActivity) Robolectric.buildActivity(Class.forName(help).asSubclass(Activity.class)).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.textViewHelp1)).getText().toString().startsWith("Click Create/Edit"));
        assertTrue(((TextView) activity.findViewById(R.id.textViewHelp2)).getText().toString().startsWith("Correct errors"));
        assertTrue(((TextView) activity.findViewById(R.id.textViewHelp3)).getText().toString().startsWith("A floating window"));
        assertEquals(2, entries.size());
    }
}
