/*
 * Runs CallNotesWindow, the popup shown during calls, end to end under Robolectric. PHONE_STATE
 * broadcasts go to the manifest's receiver, any service start it asks for is replayed through one
 * ServiceController, and the popup is found among views added to the shadowed WindowManager. Tests
 * then tap buttons by their visible text, type notes and draw strokes, and check the stored row
 * through DatabaseUtils and the call state through SettingsUtils. setUp installs a contacts
 * provider so name and detail lookups query data the test inserts.
 */
package com.dorbevik.callnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbevik.callnotes.models.NotesModel;
import com.dorbevik.callnotes.utilities.DatabaseUtils;
import com.dorbevik.callnotes.utilities.SettingsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import contactsprovider.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class CallNotesWindowTest {

    /**
     * NUMBER is the raw caller id the settings keep; KEY is the E.164 form the notes table is
     * keyed by, which GetNormalizedNumber is expected to give for NUMBER here.
     */
    static final String NUMBER = "6502530000", KEY = "+16502530000";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Created on the first start and reused, so later commands reach the same service instance, as
     * with a real started service.
     */
    ServiceController<CallNotesWindow> controller;

    @Before
    public void setUp() {
        // Registers the provider under the contacts authority, so PhoneLookup, Data and Groups
        // queries resolve against it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Sends PHONE_STATE to the manifest's receiver; runs the service command it asked for. */
    boolean call(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null)
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        // Idling the main looper lets the receiver run; getNextStartedService then yields the
        // intent it passed to startService, and null means it chose not to start the service.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null)
            return false;
        start(started);
        return true;
    }

    void start(Intent intent) {
        if (controller == null)
            controller = Robolectric.buildService(CallNotesWindow.class, intent).create();
        // Runs the command, then drains UI tasks including delayed ones, so work the service
        // posted is done before the assertions.
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    List<View> windows() {
        // All views the service has added to the window manager; the tests treat the first as the
        // popup.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; the first
     * match in child order wins, and null means none.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    void tap(String text) {
        View view = find(windows().get(0), text);
        // A label can sit inside a clickable container, so this climbs to the first clickable
        // ancestor; the text must exist and have one.
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    String text(int id) {
        return ((TextView) windows().get(0).findViewById(id)).getText().toString();
    }

    NotesModel row() {
        // An empty result reads as nothing saved; tests that expect a row use the first one.
        List<NotesModel> rows = new DatabaseUtils(app).SelectValues("", 0, 0);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    public void incomingCallShowsPopupWithStoredNotes() {
        // A note pre-stored under KEY shows in a popup for the raw NUMBER, which checks that the
        // number is normalized before lookup.
        new DatabaseUtils(app).InsertValues(KEY, "", "call back", "");
        assertTrue(call(TelephonyManager.EXTRA_STATE_RINGING, NUMBER));
        assertEquals(1, windows().size());
        assertEquals("call back", text(R.id.editTextNotes));
        assertEquals(NUMBER, SettingsUtils.GetValue(app, "NUMBER"));
        assertEquals("RINGING", SettingsUtils.GetValue(app, "LAST_STATE"));
        assertEquals(View.VISIBLE, windows().get(0).findViewById(R.id.relativeLayoutNotesView).getVisibility());
        // Each tab button makes its own view VISIBLE and hides the others, as the last assertion
        // shows for the notes view.
        tap("Details");
        assertEquals(View.VISIBLE, windows().get(0).findViewById(R.id.relativeLayoutContactsView).getVisibility());
        assertEquals("No details found!", text(R.id.textViewContactDetails));
        tap("Doodle");
        assertEquals(View.VISIBLE, windows().get(0).findViewById(R.id.relativeLayoutDoodleView).getVisibility());
        assertEquals(View.GONE, windows().get(0).findViewById(R.id.relativeLayoutNotesView).getVisibility());
    }

    /**
     * Sets the EditText directly, without key events.
     */
    void type(String notes) {
        ((EditText) windows().get(0).findViewById(R.id.editTextNotes)).setText(notes);
    }

    /**
     * A horizontal line at height y: DOWN at x 20, sixteen MOVEs from 30 to 180 in steps of 10,
     * then UP at 180, all with one timestamp.
     */
    void stroke(View view, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 30; x <= 180; x += 10)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 180, y, 0));
    }

    @Test
    public void callStateRules() {
        // RINGING without a number starts no service, yet LAST_STATE still records RINGING.
        assertFalse(call(TelephonyManager.EXTRA_STATE_RINGING, null));
        assertEquals("RINGING", SettingsUtils.GetValue(app, "LAST_STATE"));
        // Answered: OFFHOOK right after RINGING shows nothing new.
        assertFalse(call(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER));
        // The answered call stores no number, so an earlier RINGING is what marks OFFHOOK as
        // answered.
        assertEquals("", SettingsUtils.GetValue(app, "NUMBER"));
        // IDLE clears LAST_STATE, and no popup was ever shown.
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("", SettingsUtils.GetValue(app, "LAST_STATE"));
        assertTrue(windows().isEmpty());
        // Outgoing: OFFHOOK with a number after IDLE.
        assertTrue(call(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER));
        assertEquals(1, windows().size());
        assertEquals(NUMBER, SettingsUtils.GetValue(app, "NUMBER"));
        assertEquals("", SettingsUtils.GetValue(app, "LAST_STATE"));
        // With auto hide and auto close off, the call's end leaves the popup open.
        SettingsUtils.SetValue(app, "AUTO_HIDE", "N");
        assertFalse(call(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertEquals(1, windows().size());
    }

    @Test
    public void popupSwitchedOffShowsNothing() {
        // With the popup off, the receiver records neither the state nor the number.
        SettingsUtils.SetValue(app, "SHOW_POPUP", "N");
        assertFalse(call(TelephonyManager.EXTRA_STATE_RINGING, NUMBER));
        assertEquals("", SettingsUtils.GetValue(app, "LAST_STATE"));
        assertEquals("", SettingsUtils.GetValue(app, "NUMBER"));
    }

    @Test
    public void callEndWithAutoCloseSavesAndCloses() {
        // With AUTO_CLOSE on, the call's end saves the typed notes under KEY, removes the popup
        // and stops the service.
        SettingsUtils.SetValue(app, "AUTO_CLOSE", "Y");
        call(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        type("typed during the call");
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("typed during the call", new DatabaseUtils(app).GetNotes(KEY));
    }

    @Test
    public void callEndHidesAndNotificationRestores() {
        call(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        View window = windows().get(0);
        type("kept while hidden");
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(windows().isEmpty());
        assertNull(row());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification hidden = null;
        // If several notifications match, the last one is kept.
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if ("Call Notes minimized".equals(notification.extras.getString(Notification.EXTRA_TITLE)))
                hidden = notification;
        assertEquals("Tap to restore", hidden.extras.getString(Notification.EXTRA_TEXT));
        // Replays the notification's saved intent through the same controller, as tapping it
        // would.
        start(shadowOf(hidden.contentIntent).getSavedIntent());
        assertEquals(Collections.singletonList(window), windows());
        assertEquals("kept while hidden", text(R.id.editTextNotes));
        tap("Hide");
        assertTrue(windows().isEmpty());
    }

    @Test
    public void closeSavesOnlyChangesWithAutoSave() {
        call(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        tap("Close");
        assertTrue(windows().isEmpty());
        assertNull(row());
        SettingsUtils.SetValue(app, "AUTO_SAVE", "N");
        call(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        type("not saved");
        tap("Close");
        assertNull(row());
        SettingsUtils.SetValue(app, "AUTO_SAVE", "Y");
        call(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        tap("Menu");
        tap("Clear doodle");
        tap("Close");
        assertEquals(KEY, row().getNumber());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void menuExitWithoutSavingWritesNothing() {
        call(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        type("dropped");
        tap("Menu");
        // Exit without saving discards the typed notes and writes no row.
        tap("Exit without saving");
        assertTrue(windows().isEmpty());
        assertNull(row());
    }

    /** The strokes that the doodle draws now, as "colour/width" of each path's paint. */
    static List<String> strokes(View doodle) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        doodle.draw(canvas);
        List<String> strokes = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getPathPaintHistoryCount(); i++)
            if (!shadowOf(canvas).getDrawnPath(i).isEmpty())
                strokes.add(Integer.toHexString(shadowOf(canvas).getDrawnPathPaint(i).getColor()) + "/"
                        + shadowOf(canvas).getDrawnPathPaint(i).getStrokeWidth());
        return strokes;
    }

    @Test
    public void doodleDrawsWithPenAndEraserFromSettingsAndSaveAllStoresIt() {
        // Pen and eraser sizes and the pen colour are read from settings when the popup opens; the
        // colour is stored as a decimal int string.
        SettingsUtils.SetValue(app, "PEN_SIZE", "10");
        SettingsUtils.SetValue(app, "ERASER_SIZE", "20");
        SettingsUtils.SetValue(app, "PEN_COLOR", "" + Color.RED);
        call(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        type("new note");
        tap("Doodle");
        View doodle = windows().get(0).findViewById(R.id.doodleView);
        // Strokes at heights 20, 52 and 75 keep the three lines apart.
        stroke(doodle, 20);
        tap("Menu");
        tap("Eraser On/Off");
        assertEquals("Eraser On", ShadowToast.getTextOfLatestToast());
        stroke(doodle, 52);
        tap("Menu");
        tap("Eraser On/Off");
        assertEquals("Eraser Off", ShadowToast.getTextOfLatestToast());
        stroke(doodle, 75);
        // Pen strokes use the red set above at width 10, while the eraser stroke is a path painted
        // ffeeeeee at the eraser width 20; Undo then drops only the last stroke.
        assertEquals(Arrays.asList("ffff0000/10.0", "ffeeeeee/20.0", "ffff0000/10.0"), strokes(doodle));
        tap("Menu");
        tap("Undo stroke");
        assertEquals(Arrays.asList("ffff0000/10.0", "ffeeeeee/20.0"), strokes(doodle));
        tap("Menu");
        tap("Save all");
        NotesModel saved = row();
        assertEquals(KEY, saved.getNumber());
        // No contact matches the number, so the saved name is "".
        assertEquals("", saved.getName());
        assertEquals("new note", saved.getNotes());
        assertNotEquals("", saved.getPaths());
        // The next popup for the number shows the saved doodle under new strokes.
        tap("Close");
        call(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        // A reopened popup loads the stored doodle as backgroundBitmap, under which new strokes
        // are drawn.
        assertNotNull(((DoodleView) windows().get(0).findViewById(R.id.doodleView)).backgroundBitmap);
    }

    @Test
    public void saveAllBeforeTheDoodleTabOpensKeepsTheStoredDoodle() {
        // A non-empty stored paths value, so Save all while the Doodle tab has never been opened
        // must keep a doodle in the row rather than write "".
        new DatabaseUtils(app).InsertValues(KEY, "", "", "c3RvcmVk");
        call(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        type("edited");
        tap("Menu");
        tap("Save all");
        assertEquals("edited", row().getNotes());
        assertNotEquals("", row().getPaths());
    }

    /**
     * Every data row goes to contact id 7 with one display name; data2 is the type column, such as
     * home or work.
     */
    void insert(Uri uri, String mimeType, String data1, int data2) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, 7);
        values.put(ContactsContract.Data.DISPLAY_NAME, "Ann Smith");
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, data1);
        values.put(ContactsContract.Data.DATA2, data2);
        app.getContentResolver().insert(uri, values);
    }

    @Test
    public void detailsTabShowsContactAndSaveAllStoresName() {
        Uri data = ContactsContract.Data.CONTENT_URI;
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, "Friends");
        // The group's id goes into the membership row's data1, and the details lookup turns it
        // back into the title "Friends".
        long groupId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group));
        // The phone row lets PhoneLookup match NUMBER to this contact despite its different
        // formatting.
        insert(data, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 650-253-0000", CommonDataKinds.Phone.TYPE_MOBILE);
        insert(data, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@example.com", 1);
        insert(data, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@work.example", 2);
        insert(data, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme", 1);
        insert(data, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "1 Home St", CommonDataKinds.StructuredPostal.TYPE_HOME);
        insert(data, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "2 Work Ave", CommonDataKinds.StructuredPostal.TYPE_WORK);
        insert(data, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "" + groupId, 0);
        insert(data, CommonDataKinds.Event.CONTENT_ITEM_TYPE, "1990-05-01", CommonDataKinds.Event.TYPE_BIRTHDAY);
        insert(data, CommonDataKinds.Website.CONTENT_ITEM_TYPE, "example.com", 0);
        insert(data, CommonDataKinds.Note.CONTENT_ITEM_TYPE, "Likes tea", 0);
        call(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        tap("Details");
        // Each section shows a heading with one value per line, where joined values become
        // separate lines; a blank line separates sections, and anniversary, which has no row, is
        // left out.
        assertEquals("Emails\nann@example.com\nann@work.example\n\nOrganization\nAcme\n\nHome\n1 Home St\n\n"
                + "Work\n2 Work Ave\n\nGroups\nFriends\n\nBirthday\n1990-05-01\n\nWebsites\nexample.com\n\n"
                + "Notes\nLikes tea", text(R.id.textViewContactDetails));
        tap("Menu");
        tap("Save all");
        // Save all stores the contact's display name with the note.
        assertEquals("Ann Smith", row().getName());
    }
}
