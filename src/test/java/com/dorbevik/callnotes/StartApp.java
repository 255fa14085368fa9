/*
 * Prints what the app shows to standard output instead of asserting: print walks a view tree and
 * texts flattens one row into a line. The contacts provider is registered before any activity or
 * receiver runs, so name lookups find it. The main looper is idled after the broadcast and after
 * the service starts, so the started-service intent and the popup window exist when they are read.
 */
package com.dorbevik.callnotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import contactsprovider.ContactsProvider;

/**
 * Starts the app in Robolectric, its host here, doing the phone's part and no more: it starts the
 * manifest's launcher activities and prints their rows, then sends the PHONE_STATE broadcast of a
 * call from -Dnumber to the manifest's receivers, starts the service that they asked for and
 * prints the popup. Run: mvn -B test -Dtest=StartApp -Dnumber=+16502530000
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** One line per clickable row, or per visible text outside rows. */
    static void print(View view) {
        // A hidden view is skipped along with all its children.
        if (!view.isShown())
            return;
        // A non-clickable group is only a container, so each child prints on its own; a clickable
        // view is a row and becomes one line.
        if (view instanceof ViewGroup && !view.isClickable()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
            return;
        }
        String line = texts(view).trim();
        if (!line.equals(""))
            System.out.println("  " + line);
    }

    /**
     * Joins every text below the view in tree order, each with a leading space; a CompoundButton
     * adds [on] or [off] after its own text. For example, a checked box labelled Auto save gives '
     * Auto save [on]'.
     */
    static String texts(View view) {
        String text = "";
        if (view instanceof CompoundButton)
            text = ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        if (view instanceof TextView)
            text = " " + ((TextView) view).getText() + text;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text += texts(((ViewGroup) view).getChildAt(i));
        return text;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Without -Dnumber, the sample number is used.
        String number = System.getProperty("number", "+16502530000");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            System.out.println(entry.activityInfo.name + ":");
            // Each activity is built with the launcher intent itself, as a launch from the home
            // screen would give it.
            Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class),
                    launcher).setup().get();
            print(activity.getWindow().getDecorView());
        }

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        // The service the receivers asked for; null means none reacted to this call.
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) {
            System.out.println("No popup for " + number);
            return;
        }
        // create and then startCommand(flags 0, startId 1) run the service as a start request
        // would.
        Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Every view added to the window manager is checked; only one that holds
        // textViewContactDetails is printed as the popup.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(R.id.textViewContactDetails) == null)
                continue;
            System.out.println("Popup for " + number + ":");
            print(window);
            System.out.println("  Details: " + ((TextView) window.findViewById(R.id.textViewContactDetails)).getText());
        }
    }
}
