/*
 * Drives SettingsActivity in Robolectric by clicking its rows and the buttons of the dialogs they
 * open, then checks what SettingsUtils and DatabaseUtils hold and what the screen shows. Each
 * helper that clicks also idles the main looper, so work and dialogs posted by the click have run
 * before the next lookup. Every dialog check reads ShadowDialog's latest dialog, so it must come
 * right after the tap that opened it. Restore is driven end to end: the file-browser result, the
 * confirmation, then the Merge/Clear choice, with files made by the activity's own backup or by
 * ObjectOutputStream.
 */
package com.dorbevik.callnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chiralcode.colorpicker.ColorPickerDialog;
import com.dorbevik.callnotes.models.NotesModel;
import com.dorbevik.callnotes.utilities.DatabaseUtils;
import com.dorbevik.callnotes.utilities.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    DatabaseUtils db = new DatabaseUtils(app);
    /**
     * JUnit makes a new test instance per test method, so each test starts with a newly set-up
     * activity.
     */
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    /**
     * Idling the main looper runs anything the click posted, such as showing a dialog, before the
     * caller inspects it.
     */
    void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * android.R.id.message is the body TextView an AlertDialog fills from its message.
     */
    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Support-library and framework AlertDialogs have separate getButton methods, so the cast
     * follows the dialog's actual class.
     */
    static void press(int button) {
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(button).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk, so sliders come back in the order they sit in the layout.
     */
    static List<SeekBar> seekBars(View view, List<SeekBar> found) {
        if (view instanceof SeekBar)
            found.add((SeekBar) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                seekBars(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    @Test
    public void togglesLoadDefaultsAndStoreYesOrNo() {
        // Defaults with nothing stored: popup, auto save and auto hide on, auto close off.
        assertTrue(checked(R.id.switchEnable));
        assertTrue(checked(R.id.checkBoxAutoSave));
        assertTrue(checked(R.id.checkBoxAutoHide));
        assertFalse(checked(R.id.checkBoxAutoClose));
        // Tapping the row, not just the box, flips the setting and stores 'Y' or 'N' under its
        // key.
        tap(R.id.linearLayoutEnable);
        tap(R.id.linearLayoutAutosave);
        tap(R.id.linearLayoutAutohide);
        tap(R.id.linearLayoutAutoclose);
        assertEquals("N", SettingsUtils.GetValue(app, "SHOW_POPUP"));
        assertEquals("N", SettingsUtils.GetValue(app, "AUTO_SAVE"));
        assertEquals("N", SettingsUtils.GetValue(app, "AUTO_HIDE"));
        assertEquals("Y", SettingsUtils.GetValue(app, "AUTO_CLOSE"));
        // A click on the checkbox itself also stores, turning AUTO_SAVE back to 'Y'.
        activity.findViewById(R.id.checkBoxAutoSave).performClick();
        assertEquals("Y", SettingsUtils.GetValue(app, "AUTO_SAVE"));
        // A new activity must show the stored values, not the defaults.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(checked(R.id.switchEnable));
        assertTrue(checked(R.id.checkBoxAutoSave));
        assertFalse(checked(R.id.checkBoxAutoHide));
        assertTrue(checked(R.id.checkBoxAutoClose));
    }

    @Test
    public void sizeDialogsStoreProgressPlusOneOnOkOnly() {
        assertEquals("3px", ((TextView) activity.findViewById(R.id.textViewPenSize)).getText().toString());
        tap(R.id.linearLayoutPenSize);
        SeekBar seekBar = dialog().findViewById(R.id.seekBar);
        // The slider holds size minus one: stored 3 shows as progress 2, and progress 6 is saved
        // and labelled as 7.
        assertEquals(2, seekBar.getProgress());
        seekBar.setProgress(6);
        assertEquals("7px", ((TextView) dialog().findViewById(R.id.textViewSeekbarProgress)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("7", SettingsUtils.GetValue(app, "PEN_SIZE"));
        assertEquals("7px", ((TextView) activity.findViewById(R.id.textViewPenSize)).getText().toString());
        // Cancel must keep the stored 7 even though the slider was moved to 0.
        tap(R.id.linearLayoutPenSize);
        ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(0);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("7", SettingsUtils.GetValue(app, "PEN_SIZE"));

        tap(R.id.linearLayoutEraserSize);
        seekBar = dialog().findViewById(R.id.seekBar);
        assertEquals(7, seekBar.getProgress());
        // Progress 19 stores 20, by the same plus-one rule as the pen.
        seekBar.setProgress(19);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("20", SettingsUtils.GetValue(app, "ERASER_SIZE"));
        // A DoodleView built now reads ERASER_SIZE, so it sees 20 as a float.
        assertEquals(20f, new DoodleView(activity, null).eraserSize, 0);
    }

    @Test
    public void penColourIsPickedStoredAndUsedByTheDoodle() {
        tap(R.id.linearLayoutPenColor);
        ColorPickerDialog picker = (ColorPickerDialog) dialog();
        List<SeekBar> sliders = seekBars(picker.getWindow().getDecorView(), new ArrayList<SeekBar>());
        // With nothing stored, the picker opens at 0x33 for each of red, green and blue.
        assertEquals(Arrays.asList(0x33, 0x33, 0x33), Arrays.asList(sliders.get(0).getProgress(), sliders.get(1).getProgress(), sliders.get(2).getProgress()));
        sliders.get(0).setProgress(0);
        sliders.get(1).setProgress(128);
        sliders.get(2).setProgress(255);
        press(DialogInterface.BUTTON_POSITIVE);
        // PEN_COLOR holds the colour's int as a decimal string; the same int colours the settings
        // swatch and the doodle's stroke.
        int color = Color.rgb(0, 128, 255);
        assertEquals("" + color, SettingsUtils.GetValue(app, "PEN_COLOR"));
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.textViewPenColor).getBackground()).getColor());
        assertEquals(color, new DoodleView(activity, null).strokeColor);
    }

    @Test
    public void deleteAllAsksThenEmptiesTheTable() {
        db.InsertValues("+16502530000", "Ann", "a", "");
        tap(R.id.linearLayoutDelete);
        // Delete asks first; Cancel must leave the row in place.
        assertEquals("Delete all notes?", message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, db.GetNotesCount());
        tap(R.id.linearLayoutDelete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.GetNotesCount());
        assertEquals("All data deleted successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupWritesFileAndSaysWhere() {
        // With an empty table, backup writes no file and only shows a toast.
        tap(R.id.linearLayoutBackup);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No data to backup", ShadowToast.getTextOfLatestToast());
        db.InsertValues("+16502530000", "Ann", "a", "");
        tap(R.id.linearLayoutBackup);
        press(DialogInterface.BUTTON_POSITIVE);
        // Backups go to a CallNotes folder on external storage, one file named CallNotes_ plus
        // digits and .txt.
        File[] files = new File(Environment.getExternalStorageDirectory(), "CallNotes").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("CallNotes_\\d+\\.txt"));
        assertEquals("Backup file created as \"" + files[0].getPath() + "\".", message());
    }

    /** Restore through the file browser's result, YES, then Merge (0) or Clear (1) and OK. */
    void restore(String path, int option) {
        tap(R.id.linearLayoutRestore);
        // The activity asks BrowseFileActivity for a .txt file; the test plays its part by
        // returning the path under the FilePath extra.
        Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BrowseFileActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(".txt", browse.getStringExtra("SupportedExtns"));
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("FilePath", path));
        shadowOf(Looper.getMainLooper()).idle();
        // The first positive button confirms the restore; the second applies the option checked in
        // the choice list.
        press(DialogInterface.BUTTON_POSITIVE);
        ((AlertDialog) dialog()).getListView().setItemChecked(option, true);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Uses Java serialization for any object, so tests can craft backups of the wrong type or
     * shape.
     */
    File write(Object content) throws Exception {
        File file = File.createTempFile("backup", ".txt");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        out.writeObject(content);
        out.close();
        return file;
    }

    @Test
    public void restoreMergesOrClearsAndRejectsBadFiles() throws Exception {
        // Timestamp 1000 must survive backup and restore.
        db.InsertValues("+16502530000", "Ann", "from backup", "", "1000");
        tap(R.id.linearLayoutBackup);
        press(DialogInterface.BUTTON_POSITIVE);
        String backup = new File(Environment.getExternalStorageDirectory(), "CallNotes").listFiles()[0].getPath();
        db.DeleteAll();
        db.InsertValues("+16502539999", "Bob", "kept", "", "2000");

        // Merge keeps Bob and adds Ann back with her number and timestamp; Ann sorts first by
        // name.
        restore(backup, 0);
        assertEquals("Data was successfully imported.", message());
        List<NotesModel> rows = db.SelectValues("", 0, 0);
        assertEquals(2, rows.size());
        assertEquals("Ann", rows.get(0).getName());
        assertEquals("+16502530000", rows.get(0).getNumber());
        assertEquals("1000", rows.get(0).getTimestamp());

        // An empty list is reported as no data, and although Clear was chosen, the table keeps
        // both rows.
        restore(write(new ArrayList<ArrayList<String>>()).getPath(), 1);
        assertEquals("No data found in backup file.", message());
        assertEquals(2, db.GetNotesCount());

        // A map instead of a list of lists, and a list whose second row has only two fields, are
        // both rejected. Nothing is written, not even the valid first row, and Clear does not
        // empty the table.
        restore(write(new HashMap<String, String>()).getPath(), 1);
        assertEquals("Backup file is either invalid or corrupted.", message());
        ArrayList<ArrayList<String>> shortRow = new ArrayList<>();
        shortRow.add(new ArrayList<>(Arrays.asList("Di", "+16502532222", "", "", "3000")));
        shortRow.add(new ArrayList<>(Arrays.asList("Cy", "+16502531111")));
        restore(write(shortRow).getPath(), 1);
        assertEquals("Backup file is either invalid or corrupted.", message());
        assertEquals(2, db.GetNotesCount());

        // Clear with a good file replaces everything, leaving only Ann's backed-up row.
        restore(backup, 1);
        rows = db.SelectValues("", 0, 0);
        assertEquals(1, rows.size());
        assertEquals("from backup", rows.get(0).getNotes());
    }
}
