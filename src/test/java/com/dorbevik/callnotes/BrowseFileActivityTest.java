/*
 * Drives BrowseFileActivity under Robolectric against a real "mnt" folder in the working
 * directory, checking filtering, navigation, sorting, cancel and the returned file or folder path.
 * Each test builds files with file(), opens the activity with an extension filter, then reads rows
 * from the ListView's adapter and acts through tapRow, choose and onBackPressed. Because listing
 * goes through an AsyncTask executor, setUp runs it inline, and each action is followed by idling
 * the paused main looper so posted results land before the assertions. tearDown removes the folder
 * so no test sees another's files.
 */
package com.dorbevik.callnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbevik.callnotes.models.ListItem3Text1ImageModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseFileActivityTest {

    /**
     * Relative path, so it resolves against the test process's working directory; the tests expect
     * the activity to start there, showing "mnt/".
     */
    File mnt = new File("mnt");
    BrowseFileActivity activity;

    @Before
    public void setUp() {
        // The listing runs at once, on the thread that starts it.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Created even for tests that add no files, so folder mode lists an existing empty folder.
        mnt.mkdirs();
    }

    @After
    public void tearDown() {
        delete(mnt);
    }

    /**
     * Depth-first, because File.delete does nothing on a directory that still has children.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    /**
     * Writes size zero bytes, then sets the modification time after closing, since the write
     * itself would change it; size and time drive the sort test.
     */
    static void file(String path, int size, long modified) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        file.setLastModified(modified);
    }

    /**
     * "" as extensions opens folder mode, as the last test shows; setup runs the activity through
     * resume and idle then lets the first listing show.
     */
    void open(String extensions) {
        activity = Robolectric.buildActivity(BrowseFileActivity.class,
                new Intent().putExtra("SupportedExtns", extensions)).setup().get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads models from the adapter rather than row views, so no layout pass is needed.
     */
    List<String> titles() {
        ListView list = activity.findViewById(R.id.listViewGeneratedFiles);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((ListItem3Text1ImageModel) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    void tapRow(int position) {
        ListView list = activity.findViewById(R.id.listViewGeneratedFiles);
        // The id passed equals the position, matching the adapter's getItemId.
        list.performItemClick(null, position, position);
        idle();
    }

    String path() {
        return ((TextView) activity.findViewById(R.id.textViewCurrentPath)).getText().toString();
    }

    /**
     * Opens the menu item's dialog, checks the choice at position and confirms; in the sort dialog
     * 0 is name, 1 size and 2 time, and in the rearrange dialog 1 reverses the order.
     */
    void choose(int menuItem, int position) {
        shadowOf(activity).clickMenuItem(menuItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().setItemChecked(position, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsSupportedFilesOpensFoldersAndReturnsTheTappedFile() throws Exception {
        file("mnt/notes.txt", 10, 1000);
        file("mnt/photo.jpg", 10, 1000);
        file("mnt/.hidden.txt", 10, 1000);
        file("mnt/m/inner.TXT", 10, 1000);
        new File("mnt/.cache").mkdirs();
        open(".txt");
        assertEquals("mnt/", path());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonSelectFolder).getVisibility());
        // Dot-files, the dot-folder and the .jpg are left out, while inner.TXT in folder m still
        // counts, so the extension match ignores case.
        assertEquals(Arrays.asList("m", "notes.txt"), titles());

        // Row 0 is folder m; tapping a folder opens it rather than returning.
        tapRow(0);
        assertEquals("mnt/m/", path());
        assertEquals(Arrays.asList("inner.TXT"), titles());
        // Back inside a subfolder goes up one level instead of finishing.
        activity.onBackPressed();
        idle();
        assertEquals("mnt/", path());
        assertEquals(Arrays.asList("m", "notes.txt"), titles());

        // Row 1 is a file, so tapping it finishes with its path.
        tapRow(1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("mnt/notes.txt", shadowOf(activity).getResultIntent().getStringExtra("FilePath"));
    }

    @Test
    public void backWhileAFolderLoadsListsOnlyTheFolderBackIn() throws Exception {
        file("mnt/docs/inner.txt", 10, 1000);
        file("mnt/notes.txt", 10, 1000);
        open(".txt");
        List<Runnable> loads = new ArrayList<>();
        // Swaps the inline executor for one that only records tasks, so the docs listing is still
        // pending when back is pressed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        tapRow(0);
        activity.onBackPressed();
        // Runs the recorded loads in the order they were queued, docs first; the list must still
        // show mnt, so a late result for a folder already left is not shown.
        for (Runnable load : loads)
            load.run();
        idle();
        assertEquals(Arrays.asList("docs", "notes.txt"), titles());
    }

    @Test
    public void backAtStartAndCloseCancel() {
        open(".txt");
        // Back at the start folder finishes with RESULT_CANCELED, and so does the home button on a
        // fresh activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        open(".txt");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void sortByNameSizeOrTimeInEitherOrder() throws Exception {
        // Sizes and times are chosen so name, size and time each give a different order.
        file("mnt/b.txt", 5000, 1_000_000);
        file("mnt/c.txt", 2000, 3_000_000);
        file("mnt/a.txt", 100, 2_000_000);
        open(".txt");
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), titles());
        choose(R.id.action_sort, 1);
        // By size ascending: a 100, c 2000, b 5000.
        assertEquals(Arrays.asList("a.txt", "c.txt", "b.txt"), titles());
        choose(R.id.action_sort, 2);
        // By time ascending: b 1,000,000, a 2,000,000, c 3,000,000.
        assertEquals(Arrays.asList("b.txt", "a.txt", "c.txt"), titles());
        choose(R.id.action_rearrange, 1);
        // Descending keeps the time sort and reverses it; later sort choices keep the descending
        // order.
        assertEquals(Arrays.asList("c.txt", "a.txt", "b.txt"), titles());
        choose(R.id.action_sort, 1);
        assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt"), titles());
        choose(R.id.action_sort, 0);
        assertEquals(Arrays.asList("c.txt", "b.txt", "a.txt"), titles());
    }

    @Test
    public void folderModeShowsEmptyMessageAndReturnsTheFolder() {
        // An empty folder in folder mode shows the "No files" message with the select button.
        open("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSelectFolder).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout_no_files).getVisibility());
        assertEquals("No files", ((TextView) activity.findViewById(R.id.textViewEmptyMessage)).getText().toString());
        activity.findViewById(R.id.buttonSelectFolder).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("mnt/", shadowOf(activity).getResultIntent().getStringExtra("FolderPath"));
    }
}
