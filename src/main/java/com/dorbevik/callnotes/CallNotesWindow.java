/*
 * Floating call window built on the StandOut library. createAndAttachView inflates the body, wires
 * the three tab rows to selectItem, then calls initializeTools, which loads the saved note and
 * doodle for the number and renders the contact details. Edits set dirty flags that wasUpdated
 * reads; saveAll writes the number, name, note text and a Base64 JPEG of the doodle view in one
 * insert, then clears those flags. getParams sizes and places the window from stored settings, and
 * the drop-down menu drives the doodle view and saving. initializeTools writes to the views, so it
 * must run after they are found.
 */
package com.dorbevik.callnotes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbevik.callnotes.models.ContactDetailsModel;
import com.dorbevik.callnotes.utilities.DatabaseUtils;
import com.dorbevik.callnotes.utilities.GeneralUtils;
import com.dorbevik.callnotes.utilities.SettingsUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Floating window with three tabs (notes, doodle, contact details) for the number stored under the
 * NUMBER setting. Within this class, data is written to the database by the Save all menu item
 * and, with auto save, by close.
 */
public class CallNotesWindow extends StandOutWindow {

    /**
     * Views cached in createAndAttachView; they stay null until that call, so every method that
     * touches them depends on it having run.
     */
    TextView textViewTab1, textViewTab2, textViewTab3, textViewContactDetails;
    RelativeLayout notesLayout, doodleLayout, contactsLayout;
    LinearLayout linearLayoutTab1, linearLayoutTab2, linearLayoutTab3;
    Context context;
    DoodleView doodleView;
    EditText editTextNotes;
    /**
     * The window id StandOut passed to createAndAttachView, kept so the Exit without saving item
     * can close this same window.
     */
    int publicId;
    /**
     * contactNumber is the normalized number set in initializeTools and is the key used for
     * reading and writing notes and the doodle.
     */
    String contactNumber, contactName;

    /**
     * Set by note edits and by doodle menu actions, and cleared by Save all. wasUpdated also
     * checks the doodle view's own flag, which Save all clears too.
     */
    boolean isNoteUpdated = false, isDoodleUpdated = false;

    @Override
    public String getAppName() {
        return "Call Notes";
    }

    @Override
    public int getAppIcon() {
        return R.drawable.menu;
    }

    /**
     * Inflates the body straight into StandOut's frame (attach is true) and caches views. It ends
     * with selectItem(0) and then initializeTools, so the notes tab shows first and the data is
     * loaded once for each window created.
     */
    @Override
    public void createAndAttachView(int id, FrameLayout frame) {

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.body, frame, true);
        publicId = id;
        context = getApplicationContext();

        textViewTab1 = view.findViewById(R.id.textViewTab1);
        textViewTab2 = view.findViewById(R.id.textViewTab2);
        textViewTab3 = view.findViewById(R.id.textViewTab3);

        linearLayoutTab1 = view.findViewById(R.id.linearLayoutTab1);
        linearLayoutTab2 = view.findViewById(R.id.linearLayoutTab2);
        linearLayoutTab3 = view.findViewById(R.id.linearLayoutTab3);

        linearLayoutTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItem(0);
            }
        });

        linearLayoutTab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItem(1);
            }
        });


        linearLayoutTab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItem(2);
            }
        });

        notesLayout = view.findViewById(R.id.relativeLayoutNotesView);
        doodleLayout = view.findViewById(R.id.relativeLayoutDoodleView);
        contactsLayout = view.findViewById(R.id.relativeLayoutContactsView);

        editTextNotes = view.findViewById(R.id.editTextNotes);
        doodleView = view.findViewById(R.id.doodleView);
        textViewContactDetails = view.findViewById(R.id.textViewContactDetails);

        // Must follow the findViewById calls, since selectItem sets colours and visibility on the
        // views found above.
        selectItem(0);
        initializeTools();

    }

    /**
     * 0 is notes, 1 is doodle, 2 is contact details. The chosen label gets opaque white and the
     * others a fully transparent colour (alpha 00). Any other position leaves the window
     * unchanged. The doodle is only made invisible, so it keeps its size and saving renders the
     * stored doodle even when its tab was never opened.
     */
    void selectItem(int position) {

        switch (position) {

            case 0:
                textViewTab1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                textViewTab2.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                textViewTab3.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                notesLayout.setVisibility(View.VISIBLE);
                doodleLayout.setVisibility(View.INVISIBLE);
                contactsLayout.setVisibility(View.GONE);
                break;

            case 1:
                textViewTab1.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                textViewTab2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                textViewTab3.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                notesLayout.setVisibility(View.GONE);
                doodleLayout.setVisibility(View.VISIBLE);
                contactsLayout.setVisibility(View.GONE);
                break;

            case 2:
                textViewTab1.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                textViewTab2.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                textViewTab3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                notesLayout.setVisibility(View.GONE);
                doodleLayout.setVisibility(View.INVISIBLE);
                contactsLayout.setVisibility(View.VISIBLE);
                break;

            default:
        }

    }

    /**
     * An empty setting falls back to a default: 200 for width and height, and Integer.MIN_VALUE
     * for x and y, which is passed through as the position. XPOS and YPOS are parsed as floats and
     * truncated, so 12.7 gives 12. Non-numeric text throws NumberFormatException. Width and height
     * are then raised to at least getDPfromPixels(200), so a stored HEIGHT below that value is
     * replaced by it.
     */
    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        int h, w, x, y;

        // Get height of window
        if (SettingsUtils.GetValue(window.getContext(), "HEIGHT").equals(""))
            h = 200;
        else
            h = Integer.parseInt(SettingsUtils.GetValue(window.getContext(), "HEIGHT"));

        // Get width of window
        if (SettingsUtils.GetValue(window.getContext(), "WIDTH").equals(""))
            w = 200;
        else
            w = Integer.parseInt(SettingsUtils.GetValue(window.getContext(), "WIDTH"));

        // Load default x-position if no value was set otherwise load value
        if (SettingsUtils.GetValue(window.getContext(), "XPOS").equals(""))
            x = Integer.MIN_VALUE;
        else
            x = (int) Float.parseFloat(SettingsUtils.GetValue(window.getContext(), "XPOS"));

        // Load default y-position if no value was set otherwise load value
        if (SettingsUtils.GetValue(window.getContext(), "YPOS").equals(""))
            y = Integer.MIN_VALUE;
        else
            y = (int) Float.parseFloat(SettingsUtils.GetValue(window.getContext(), "YPOS"));

        // Enforce a minimum height
        if (h < getDPfromPixels(200))
            h = getDPfromPixels(200);

        // Enforce a minimum width
        if (w < getDPfromPixels(200))
            w = getDPfromPixels(200);

        return new StandOutLayoutParams(id, w, h, x, y, getDPfromPixels(56), getDPfromPixels(56));
    }

    @Override
    public String getTitle(int id) {
        return "Notes";
    }

    /**
     * Combines system decoration, dragging by the body, hiding to a notification and keeping the
     * window inside the screen edges.
     */
    @Override
    public int getFlags(int id) {
        return (StandOutFlags.FLAG_DECORATION_SYSTEM
                | StandOutFlags.FLAG_BODY_MOVE_ENABLE
                | StandOutFlags.FLAG_WINDOW_HIDE_ENABLE
                | StandOutFlags.FLAG_ADD_FUNCTIONALITY_DROP_DOWN_DISABLE
                | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE);
    }

    @Override
    public String getPersistentNotificationTitle(int id) {
        return "Call Notes";
    }

    @Override
    public String getPersistentNotificationMessage(int id) {
        return "Running";
    }

    @Override
    public int getHiddenIcon() {
        return R.drawable.maximize;
    }

    @Override
    public String getHiddenNotificationTitle(int id) {
        return "Call Notes minimized";
    }

    @Override
    public String getHiddenNotificationMessage(int id) {
        return "Tap to restore";
    }

    /**
     * Tapping the hidden notification sends the show intent for the same id, which brings this
     * window back.
     */
    @Override
    public Intent getHiddenNotificationIntent(int id) {
        return StandOutWindow.getShowIntent(this, getClass(), id);
    }

    /**
     * Fades in only for an id that already exists, i.e. a hidden window being restored; a first
     * show uses the library default.
     */
    @Override
    public Animation getShowAnimation(int id) {
        if (isExistingId(id)) {
            return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        } else {
            return super.getShowAnimation(id);
        }
    }

    @Override
    public Animation getHideAnimation(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }

    /**
     * Loads all data for the current number. The note text is set before the watcher is added, so
     * the initial load does not mark the note as changed.
     */
    void initializeTools() {

        DatabaseUtils databaseUtils = new DatabaseUtils(context);


        // The stored number is normalized before use, so reads here and the later save in saveAll
        // both use the normalized form.
        contactNumber = SettingsUtils.GetValue(context, "NUMBER");

        contactNumber = GeneralUtils.GetNormalizedNumber(context, contactNumber);

        editTextNotes.setText(databaseUtils.GetNotes(contactNumber));
        // Places the cursor at the end of the loaded note, so typing appends to it.
        editTextNotes.setSelection(editTextNotes.getText().length());

        editTextNotes.addTextChangedListener(new TextWatcher() {
            // A snapshot of the loaded note taken when the watcher is created. After any edit
            // makes the text differ from it, isNoteUpdated stays true even if the text is later
            // restored, until saveAll clears it.
            String beforeTextChangedValue = editTextNotes.getText().toString();

            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(beforeTextChangedValue))
                    isNoteUpdated = true;
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Hands over the stored doodle string; an empty one leaves the doodle with no background
        // image.
        doodleView.setBitmapString(databaseUtils.GetPaths(contactNumber));

        ContactDetailsModel detailsModel = GeneralUtils.GetAllDetailsFromNumber(context, contactNumber);

        String contactDetails = "";

        // Each field is trimmed, and a section is added only when its value is non-empty. Sections
        // appear in the fixed order below, each followed by two line breaks.
        String emails = detailsModel.getEmails().trim();
        String organization = detailsModel.getOrganization().trim();
        String homeAddress = detailsModel.getHomeAddress().trim();
        String workAddress = detailsModel.getWorkAddress().trim();
        String groups = detailsModel.getGroups().trim();
        String birthday = detailsModel.getBirthday().trim();
        String anniversary = detailsModel.getAnniversary().trim();
        String websites = detailsModel.getWebsites().trim();
        String notes = detailsModel.getNotes().trim();

        contactDetails += (emails.equals("") ? "" : "<b>Emails</b><br/>" + emails + "<br/><br/>");
        contactDetails += (organization.equals("") ? "" : "<b>Organization</b><br/>" + organization + "<br/><br/>");
        contactDetails += (homeAddress.equals("") ? "" : "<b>Home</b><br/>" + homeAddress + "<br/><br/>");
        contactDetails += (workAddress.equals("") ? "" : "<b>Work</b><br/>" + workAddress + "<br/><br/>");
        contactDetails += (groups.equals("") ? "" : "<b>Groups</b><br/>" + groups + "<br/><br/>");
        contactDetails += (birthday.equals("") ? "" : "<b>Birthday</b><br/>" + birthday + "<br/><br/>");
        contactDetails += (anniversary.equals("") ? "" : "<b>Anniversary</b><br/>" + anniversary + "<br/><br/>");
        contactDetails += (websites.equals("") ? "" : "<b>Websites</b><br/>" + websites + "<br/><br/>");
        // Notes is the last section and gets no trailing breaks; the final trim removes
        // surrounding whitespace only, not markup.
        contactDetails = (contactDetails + (notes.equals("") ? "" : "<b>Notes</b><br/>" + notes)).trim();

        // When every section is empty, a grey placeholder line is shown instead.
        if (contactDetails.equals(""))
            contactDetails = "<font color='#888888'>No details found!</font>";

        textViewContactDetails.setText(Html.fromHtml(contactDetails));

    }

    public String getNoteString() {
        return editTextNotes.getText().toString();
    }

    public String getContactNumberString() {
        return contactNumber;
    }

    /**
     * Looked up from the number on each call rather than cached, so a save picks up the current
     * contact name.
     */
    public String getContactNameString() {
        return GeneralUtils.GetNameFromNumber(context, contactNumber);
    }

    /**
     * Renders the doodle view as it currently draws (background fill, stored image, strokes) into
     * a bitmap of the view's size. It compresses that bitmap to JPEG at quality 100 and
     * Base64-encodes it, the format setBitmapString decodes. Any failure returns an empty string,
     * for example createBitmap throwing when the width or height is zero.
     */
    public String getBitmapString() {

        String encodedImageString = "";

        try {
            Bitmap bitmap = Bitmap.createBitmap(doodleView.getWidth(), doodleView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            doodleView.draw(canvas);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            encodedImageString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (Exception ignored) {
        }

        return encodedImageString;

    }

    /**
     * True after a note edit, an Undo or Clear menu action, or a touch move on the doodle view
     * since loading or the last saveAll.
     */
    public boolean wasUpdated() {
        boolean updated = false;
        if (isNoteUpdated || isDoodleUpdated || doodleView.isDoodleUpdated)
            updated = true;
        return updated;
    }

    /**
     * Writes the number, contact name, notes and doodle to the database, as Save all does.
     */
    void saveAll() {
        DatabaseUtils databaseUtils = new DatabaseUtils(context);
        // getBitmapString renders a fresh image here, so each save flattens the previous stored
        // image and any new strokes into one JPEG.
        databaseUtils.InsertValues(getContactNumberString(), getContactNameString(), getNoteString(), getBitmapString());
        // Flags are cleared only after InsertValues returns; if it throws, they stay set.
        isNoteUpdated = false;
        isDoodleUpdated = false;
        doodleView.isDoodleUpdated = false;
    }

    /**
     * The Close button and auto close: saves all first when AUTO_SAVE is on (unset counts as on)
     * and something changed.
     */
    @Override
    public void close(int id) {
        if (!SettingsUtils.GetValue(context, "AUTO_SAVE").equals("N") && wasUpdated())
            saveAll();
        // Runs in every case, after the save when one was needed.
        closeWithoutSave(id);
    }

    /**
     * Builds a new list on each request. Undo and Clear set isDoodleUpdated so close can save the
     * change. The eraser toggle sets no flag, because switching it alters nothing already drawn.
     */
    @Override
    public List<DropDownListItem> getDropDownItems(int id) {
        List<DropDownListItem> items = new ArrayList<>();

        items.add(new DropDownListItem(R.drawable.ic_action_undo, "Undo stroke", new Runnable() {

            @Override
            public void run() {
                doodleView.onClickUndo();
                isDoodleUpdated = true;
            }
        }));

        items.add(new DropDownListItem(R.drawable.ic_action_clear, "Clear doodle", new Runnable() {

            @Override
            public void run() {
                doodleView.onClickClear();
                isDoodleUpdated = true;
            }
        }));

        items.add(new DropDownListItem(R.drawable.ic_action_eraser, "Eraser On/Off", new Runnable() {

            @Override
            public void run() {
                // The eraser state is read from the doodle view, which counts the eraser as on
                // when its current colour equals the background colour.
                if (!doodleView.isEraserOn()) {
                    doodleView.startEraser();
                    Toast.makeText(context, "Eraser On", Toast.LENGTH_SHORT).show();
                } else {
                    doodleView.stopEraser();
                    Toast.makeText(context, "Eraser Off", Toast.LENGTH_SHORT).show();
                }
            }
        }));

        items.add(new DropDownListItem(R.drawable.ic_action_save, "Save all", new Runnable() {

            @Override
            public void run() {
                saveAll();
            }

        }));

        items.add(new DropDownListItem(R.drawable.ic_action_exit, "Exit without saving", new Runnable() {
            @Override
            public void run() {
                // Bypasses close, so the auto save check in close never runs for this item.
                CallNotesWindow.this.closeWithoutSave(publicId);
            }
        }));

        return items;
    }

}
