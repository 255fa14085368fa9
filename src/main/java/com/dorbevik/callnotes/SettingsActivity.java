/*
 * Shows and edits the app's stored preferences, and runs backup, restore and delete-all for the
 * notes data. onCreate reads each string value from SettingsUtils into a switch, checkbox, size
 * label or color swatch, and attaches listeners that write each change back at once. Size and
 * color edits go through dialogs that save only when OK is pressed or a color is picked. Export
 * and delete call DatabaseUtils directly. Restore takes three steps: ShowFileSelectionDialog opens
 * BrowseFileActivity, onActivityResult confirms the chosen file and asks whether to merge or
 * clear, and importData reads a serialized list of rows and inserts them.
 */
package com.dorbevik.callnotes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbevik.callnotes.utilities.DatabaseUtils;
import com.dorbevik.callnotes.utilities.SettingsUtils;
import com.chiralcode.colorpicker.ColorPickerDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity
{
    /**
     * Set to the activity itself in the constructor, so the anonymous listeners below can pass it
     * wherever a Context is needed; inside those classes `this` would be the listener.
     */
    Context context;
    Switch switchEnable;
    /**
     * The checkboxes mirror the "AUTO_SAVE", "AUTO_HIDE" and "AUTO_CLOSE" values, stored as "Y" or
     * "N".
     */
    CheckBox cbAutosave, cbAutohide, cbAutoclose;
    /**
     * The size labels show the stored pixel sizes as text such as "3px". The pen color label shows
     * the stored color only as its background, which the color picker reads back later.
     */
    TextView tvPenSize, tvEraserSize, tvPenColor;
    /**
     * Each row is the tap target for its setting, so a tap anywhere on the row works, not just on
     * the small control.
     */
    LinearLayout llEnable, llAutosave, llAutohide, llClose,
            llPenSize, llEraserSize, llPenColor, llBackup, llRestore, llDelete;

    /**
     * pensize and erasersize hold the last size read from storage and are read again each time
     * their dialog opens. initialPenColor is replaced by the swatch's current color on each color
     * tap.
     */
    int pensize, erasersize, initialPenColor, initialEraserColor;

    public SettingsActivity()
    {
        this.context = SettingsActivity.this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Initialize a new instance of Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Runs after setSupportActionBar, because the action bar it enables is the toolbar
        // installed there.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        switchEnable = findViewById(R.id.switchEnable);
        cbAutoclose = findViewById(R.id.checkBoxAutoClose);
        cbAutosave = findViewById(R.id.checkBoxAutoSave);
        cbAutohide = findViewById(R.id.checkBoxAutoHide);
        tvPenSize = findViewById(R.id.textViewPenSize);
        tvEraserSize = findViewById(R.id.textViewEraserSize);
        tvPenColor = findViewById(R.id.textViewPenColor);

        llEnable = findViewById(R.id.linearLayoutEnable);
        llAutosave = findViewById(R.id.linearLayoutAutosave);
        llAutohide = findViewById(R.id.linearLayoutAutohide);
        llClose = findViewById(R.id.linearLayoutAutoclose);
        llPenSize = findViewById(R.id.linearLayoutPenSize);
        llEraserSize = findViewById(R.id.linearLayoutEraserSize);
        llPenColor = findViewById(R.id.linearLayoutPenColor);
        llBackup = findViewById(R.id.linearLayoutBackup);
        llRestore = findViewById(R.id.linearLayoutRestore);
        llDelete = findViewById(R.id.linearLayoutDelete);

        // Toggling the switch from the row fires the change listener set below, so a row tap is
        // saved just like a tap on the switch.
        llEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchEnable.setChecked(!switchEnable.isChecked());
            }
        });
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not write the value straight back. Any value other than "N", including an empty
        // one, shows as on.
        if (SettingsUtils.GetValue(context,"SHOW_POPUP").equals("N"))  switchEnable.setChecked(false);
        else switchEnable.setChecked(true);
        switchEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)  SettingsUtils.SetValue(context,"SHOW_POPUP","Y");
                else SettingsUtils.SetValue(context,"SHOW_POPUP","N");
            }
        });

        // Same row-toggle pattern as the enable row; the checkbox listener does the saving.
        llAutosave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbAutosave.setChecked(!cbAutosave.isChecked());
            }
        });
        // As with "SHOW_POPUP", only an explicit "N" shows unchecked, so a missing value means on.
        if (SettingsUtils.GetValue(context,"AUTO_SAVE").equals("N"))  cbAutosave.setChecked(false);
        else cbAutosave.setChecked(true);
        cbAutosave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)  SettingsUtils.SetValue(context,"AUTO_SAVE","Y");
                else SettingsUtils.SetValue(context,"AUTO_SAVE","N");
            }
        });

        // Row tap toggles the checkbox, and its listener below persists the result.
        llAutohide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbAutohide.setChecked(!cbAutohide.isChecked());
            }
        });
        // Only "N" turns this off; an empty value shows as checked.
        if (SettingsUtils.GetValue(context,"AUTO_HIDE").equals("N"))  cbAutohide.setChecked(false);
        else cbAutohide.setChecked(true);
        cbAutohide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)  SettingsUtils.SetValue(context,"AUTO_HIDE","Y");
                else SettingsUtils.SetValue(context,"AUTO_HIDE","N");
            }
        });

        // Row tap toggles auto-close, and the listener below saves it.
        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbAutoclose.setChecked(!cbAutoclose.isChecked());
            }
        });
        // Unlike the three settings above, this one defaults to off: only an explicit "Y" shows
        // checked, so an empty value leaves it unchecked.
        if (SettingsUtils.GetValue(context,"AUTO_CLOSE").equals("Y"))  cbAutoclose.setChecked(true);
        else cbAutoclose.setChecked(false);
        cbAutoclose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)  SettingsUtils.SetValue(context,"AUTO_CLOSE","Y");
                else SettingsUtils.SetValue(context,"AUTO_CLOSE","N");
            }
        });

        // An empty stored value falls back to 3 px; any other value is parsed as a decimal int,
        // the form the OK button below writes.
        pensize = SettingsUtils.GetValue(context, "PEN_SIZE").equals("")
                                    ? 3
                                    : Integer.parseInt(SettingsUtils.GetValue(context, "PEN_SIZE"));
        tvPenSize.setText(pensize + "px");
        llPenSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read from storage again because OK in an earlier dialog saved a new size without
                // updating this field.
                pensize = SettingsUtils.GetValue(context, "PEN_SIZE").equals("")
                              ? 3
                              : Integer.parseInt(SettingsUtils.GetValue(context, "PEN_SIZE"));

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent because the dialog, not this activity's layout, hosts
                // the view.
                View layout = inflater.inflate(R.layout.seekbar_dialog, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context).setView(layout);
                alertDialogBuilder.setTitle("Pen size");
                final TextView tvProgress = layout.findViewById(R.id.textViewSeekbarProgress);
                final SeekBar seek = layout.findViewById(R.id.seekBar);
                // The SeekBar starts at 0, so progress is the size minus one, and this range
                // covers 1 to 10 px. For example, a stored size of 3 sets progress 2, and dragging
                // to the end gives progress 9, which is shown and saved as 10.
                seek.setMax(9);
                seek.setProgress(pensize - 1);

                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        tvProgress.setText((progress + 1) + "px");
                    }
                });
                // Sets the label once for the starting position, because the listener only runs
                // when the progress changes.
                tvProgress.setText((seek.getProgress() + 1) + "px");
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                tvPenSize.setText((seek.getProgress() + 1) + "px");
                                // Saved as a decimal string such as "10", which the parseInt calls
                                // above read back.
                                SettingsUtils.SetValue(context, "PEN_SIZE", "" + (seek.getProgress() + 1));
                            }
                        });
                alertDialogBuilder.setNegativeButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                // Back presses and outside touches cannot close the dialog, so it closes only
                // through OK or CANCEL, and only OK saves.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        });

        // Eraser size defaults to 8 px when nothing is stored.
        erasersize = SettingsUtils.GetValue(context, "ERASER_SIZE").equals("")
                        ? 8
                        : Integer.parseInt(SettingsUtils.GetValue(context, "ERASER_SIZE"));
        tvEraserSize.setText(erasersize + "px");
        llEraserSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                erasersize = SettingsUtils.GetValue(context, "ERASER_SIZE").equals("")
                        ? 8
                        : Integer.parseInt(SettingsUtils.GetValue(context, "ERASER_SIZE"));

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.seekbar_dialog, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context).setView(layout);
                alertDialogBuilder.setTitle("Eraser size");
                final TextView tvProgress = layout.findViewById(R.id.textViewSeekbarProgress);
                final SeekBar seek = layout.findViewById(R.id.seekBar);
                // Range 1 to 20 px, stored as progress plus one. The default of 8 starts the bar
                // at progress 7.
                seek.setMax(19);
                seek.setProgress(erasersize - 1);

                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        tvProgress.setText((progress + 1) + "px");
                    }
                });
                // Shows the starting size before any drag, as in the pen dialog.
                tvProgress.setText((seek.getProgress() + 1) + "px");
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                tvEraserSize.setText((seek.getProgress() + 1) + "px");
                                // The label and the stored value change together, only on OK.
                                SettingsUtils.SetValue(context, "ERASER_SIZE", "" + (seek.getProgress() + 1));
                            }
                        });
                alertDialogBuilder.setNegativeButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        });

        // Colors are stored as the signed decimal form of the ARGB int. The default "#333333"
        // parses with full alpha to 0xFF333333, which is -13421773 as an int, and a stored
        // "-13421773" parses back to the same color.
        initialPenColor = SettingsUtils.GetValue(context, "PEN_COLOR").equals("")
                ? Color.parseColor("#333333")
                : Integer.parseInt(SettingsUtils.GetValue(context, "PEN_COLOR"));
        tvPenColor.setBackgroundColor(initialPenColor);
        llPenColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The starting color comes from the swatch rather than from storage. The cast
                // relies on the background being the ColorDrawable that setBackgroundColor
                // installs.
                Drawable background = tvPenColor.getBackground();
                initialPenColor = ((ColorDrawable) background).getColor();
                ColorPickerDialog colorDialog = new ColorPickerDialog(context, initialPenColor, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        tvPenColor.setBackgroundColor(color);
                        // The swatch and the stored value update together. A picker closed without
                        // choosing a color leaves both unchanged.
                        SettingsUtils.SetValue(context,"PEN_COLOR",""+ color);
                    }
                });
                colorDialog.show();
            }
        });

        llBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The export runs only after OK. The file writing itself is done by
                    // DatabaseUtils.ExportToFile.
                    new AlertDialog.Builder(context).setMessage("Export all data to backup file?")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    new DatabaseUtils(context).ExportToFile(context);
                                }
                            }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
            }
        });

        llRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore first needs a file, so this only starts the browser; the import
                // continues in onActivityResult.
                ShowFileSelectionDialog(".txt");
            }
        });

        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "NO" only cancels the dialog; the delete happens only on "YES".
                new AlertDialog.Builder(context).setMessage("Delete all notes?")
                .setCancelable(false).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletes through a fresh DatabaseUtils and then confirms with a toast.
                        // This step does not use the notes-row layout that importData handles.
                        new DatabaseUtils(context).DeleteAll();
                        Toast.makeText(SettingsActivity.this, "All data deleted successfully", Toast.LENGTH_SHORT).show();
                    }
                }).create().show();
            }
        });
    }

    /**
     * Passes the accepted extension, such as ".txt", to BrowseFileActivity under "SupportedExtns".
     */
    void ShowFileSelectionDialog(String extns)
    {
        Intent i = new Intent(getApplicationContext(), BrowseFileActivity.class);
        i.putExtra("SupportedExtns", extns);
        // The chosen path comes back to onActivityResult under the "FilePath" extra, and only with
        // RESULT_OK.
        SettingsActivity.this.startActivityForResult(i, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 1001 must match the request code used in ShowFileSelectionDialog.
        if(requestCode == 1001 && resultCode == RESULT_OK)
        {
            // The File is final so the nested dialog listeners can pass it on to importData.
            String selectedFilePath = data.getStringExtra("FilePath");
            final File file = new File(selectedFilePath);

            // The first dialog confirms the file by name. Only "YES" goes on to the merge-or-clear
            // choice, so nothing is read from the file until both dialogs are answered.
            new AlertDialog.Builder(context).setMessage("Do you want to import data from \"" + selectedFilePath + "\"?")
                    .setCancelable(false)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Item 0, merge, is preselected. The null listener means a tap only
                            // moves the check mark, and the choice is read only when OK is
                            // pressed.
                            new AlertDialog.Builder(context).setTitle("Import options")
                                    .setSingleChoiceItems(new String[]{"Merge with existing data", "Clear existing data"}, 0, null)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            // The list view still holds the checked position after
                                            // dismiss. Position 0 passes isMerge = true; the other
                                            // item passes false, which clears existing notes
                                            // first.
                                            int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                            if (selectedPosition == 0)
                                                importData(file, true);
                                            else
                                                importData(file, false);
                                        }
                                    })
                                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
        }
    }

    /**
     * Deserializes the backup into rows of strings, checks that every row has at least five
     * entries, and then inserts them. isMerge false deletes all existing notes first. Every
     * failure shows a single error dialog.
     */
    void importData(File file, boolean isMerge)
    {
        ArrayList<ArrayList<String>> entries = new ArrayList<>();
        // The file is closed however the read ends.
        try (FileInputStream fis = new FileInputStream(file.getPath())) {
            // resolveClass rejects any class name other than ArrayList or String with an
            // InvalidClassException, which the catch below turns into the error dialog.
            ObjectInputStream ois = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String className = desc.getName();
                    if (!className.equals(ArrayList.class.getName()) && !className.equals(String.class.getName()))
                        throw new InvalidClassException(className, "Unexpected class in backup file");
                    return super.resolveClass(desc);
                }
            };

            // The file must hold a list of rows, each a list of strings.
            entries = (ArrayList<ArrayList<String>>) ois.readObject();
            // The ObjectInputStream is closed here; the wrapped FileInputStream is also closed by
            // the try-with-resources.
            ois.close();
            // A row with fewer than five strings throws here, before anything is deleted or
            // inserted, and the catch shows the same "invalid or corrupted" message.
            for (ArrayList<String> entry : entries)
                entry.subList(0, 5).toArray(new String[5]);
            // An empty list shows "No data found" and leaves the database as it is, even when
            // clearing was chosen.
            if (entries.size() > 0)
            {
                // The delete runs before any insert.
                if (!isMerge) new DatabaseUtils(context).DeleteAll();

                // Each row is read in the order name, number, notes, image, timestamp, and entries
                // past index 4 are ignored. InsertValues takes number before name, so the first
                // two are swapped in the call.
                for (int i = 0; i < entries.size(); i++) {
                    ArrayList<String> entry = entries.get(i);
                    String name = entry.get(0);
                    String number = entry.get(1);
                    String notes = entry.get(2);
                    String image = entry.get(3);
                    String timestamp = entry.get(4);

                    // Uses a new DatabaseUtils for each row, as DeleteAll above does.
                    new DatabaseUtils(context).InsertValues(number, name, notes, image, timestamp);
                }

                new AlertDialog.Builder(context).setMessage("Data was successfully imported.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            }
            else
            {
                new AlertDialog.Builder(context).setMessage("No data found in backup file.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            }

        } catch (Exception e) {
            // Catches every failure in the steps above: a missing file, a class other than
            // ArrayList or String, a cast failure, a short row, or a failed insert.
            new AlertDialog.Builder(context).setMessage("Backup file is either invalid or corrupted.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }
}
