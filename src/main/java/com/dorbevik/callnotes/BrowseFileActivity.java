/*
 * Lets the user pick a file whose extension is in the "SupportedExtns" extra, or a folder when
 * that extra is blank, and returns it as "FilePath" or "FolderPath" with RESULT_OK. The shown path
 * and currentPath start at defaultFolder and grow by one "name/" per folder tapped. Back removes
 * one folder, or cancels at the start folder. Each folder change empties or replaces listItems and
 * runs a GetFilesAsync: its background step fills the list through getAllDocuments, and its UI
 * step sets a new adapter and sorts the rows. The sort key and direction picked in the menu
 * dialogs are kept in fields, so every later load is sorted the same way.
 */
package com.dorbevik.callnotes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbevik.callnotes.adapter.ListItem3Text1ImageAdapter;
import com.dorbevik.callnotes.models.ListItem3Text1ImageModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

public class BrowseFileActivity extends AppCompatActivity {

    private ListView listViewFiles;
    private ListItem3Text1ImageAdapter listAdapter;
    /**
     * Rows for the current folder. The adapter is built over this same list, so sorting happens in
     * place and is followed by a refresh. A row's subtitle is its parent path ending in a
     * separator and its title is its name, so subtitle plus title gives the full path again.
     */
    private ArrayList<ListItem3Text1ImageModel> listItems;

    Button buttonSelectFolder;
    /**
     * Folder that the next GetFilesAsync lists, read when the task runs; it is set equal to the
     * shown path before each load starts.
     */
    String currentPath;
    GetFilesAsync getFilesAsyncTask;
    Context context = this;
    /**
     * defaultFolder is the first folder listed and also the point where back stops and cancels; it
     * is compared as text with the shown path.
     */
    String supportedExtns = "", defaultFolder = "mnt/";
    /**
     * selection indexes the "Name", "Size", "Time" choices and asc_desc indexes "Ascending",
     * "Descending". Both start at 0, so the first load is sorted by name, ascending.
     */
    int selection = 0, asc_desc = 0;
    TextView textViewCurrentPath, textViewEmptyMessage;
    File startDirectory;
    boolean isFolderSelection = false;
    LinearLayout linearLayoutNoFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_file);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.ic_action_close);
        actionbar.setElevation(0);

        textViewCurrentPath = findViewById(R.id.textViewCurrentPath);

        //Supported Files extns
        supportedExtns = getIntent().getExtras().getString("SupportedExtns");

        // A blank or whitespace-only extension list turns the screen into a folder picker.
        if(supportedExtns.trim().equals(""))
            isFolderSelection = true;

        //"Select This Folder" Button OnClick Event
        buttonSelectFolder = findViewById(R.id.buttonSelectFolder);
        buttonSelectFolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Returns the shown path text, which ends with "/", for example "mnt/sdcard/".
                returnIntent.putExtra("FolderPath",textViewCurrentPath.getText().toString());
                setResult(RESULT_OK,returnIntent);
                finish();
            }
        });

        //Empty Message on Listview
        textViewEmptyMessage = findViewById(R.id.textViewEmptyMessage);

        // In folder mode the extension list has no ".", so no file can match in getAllDocuments
        // and only folders are listed.
        if(isFolderSelection)
        {
            buttonSelectFolder.setVisibility(View.VISIBLE);
            textViewEmptyMessage.setText("No files");
        }

        else
        {
            buttonSelectFolder.setVisibility(View.GONE);
            textViewEmptyMessage.setText("No supported files");
        }

        listItems = new ArrayList<>();

        startDirectory = new File(defaultFolder);

        //No Files List Linear Layout
        linearLayoutNoFiles = findViewById(R.id.linear_layout_no_files);

        listViewFiles = findViewById(R.id.listViewGeneratedFiles);

        //OnItemClickListener...
        listViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rebuilds the full path from the row: a row titled "sdcard" with subtitle "mnt/"
                // gives "mnt/sdcard".
                File fileObj = new File(listItems.get(position).getSubtitle()+listItems.get(position).getTitle());

                // Folders open in place; anything else goes back to the caller as the picked file.
                if(fileObj.isDirectory()) {

                    //Get Files

                    textViewCurrentPath.setText(textViewCurrentPath.getText() + fileObj.getName() + "/");
                    // The new path is the old one plus the folder name and "/", so "mnt/" becomes
                    // "mnt/sdcard/", which getPreviousFolder later undoes.
                    currentPath = textViewCurrentPath.getText().toString();
                    // The rows are emptied here, and the new task refills this same list.
                    listItems.clear();
                    getFilesAsyncTask = new GetFilesAsync();
                    getFilesAsyncTask.execute();
                }
                else
                {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("FilePath",listItems.get(position).getSubtitle()+listItems.get(position).getTitle());
                    setResult(RESULT_OK,returnIntent);
                    finish();
                }
            }
        });

        //Get Files
        textViewCurrentPath.setText(defaultFolder);
        // The first load starts as soon as the views are set up, with the same steps a folder tap
        // uses.
        currentPath = defaultFolder;
        listItems.clear();
        getFilesAsyncTask = new GetFilesAsync();
        getFilesAsyncTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_browse_file, menu);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // At the start folder, back leaves the picker with RESULT_CANCELED and no extras.
        if(textViewCurrentPath.getText().toString().equals(defaultFolder)) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED,returnIntent);
            finish();
        }

        else {
            // The shown path and currentPath both move to the parent before the new task starts,
            // because the task reads currentPath when it runs.
            String prevPath = getPreviousFolder(textViewCurrentPath.getText().toString());
            textViewCurrentPath.setText(prevPath);
            currentPath = prevPath;
            // The folder may still be loading: its task is cancelled and the parent folder gets a
            // list of its own, so the two folders' entries never mix.
            getFilesAsyncTask.cancel(false);
            listItems = new ArrayList<>();
            getFilesAsyncTask = new GetFilesAsync();
            getFilesAsyncTask.execute();
        }
    }

    /**
     * Drops the last folder from a path that ends with "/". Cutting the final two characters
     * removes the "/" and at least one letter of the name; everything after the last remaining "/"
     * is then cut. For example, "mnt/sdcard/" becomes "mnt/sdcar" and then "mnt/", and "mnt/a/"
     * becomes "mnt/" at the first step. The path must be at least two characters long.
     */
    String getPreviousFolder(String path)
    {
        path = path.substring(0, path.length()-2);
        path = path.substring(0,path.lastIndexOf("/")+1);
        return path;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort) {
            final CharSequence[] choiceList = new CharSequence[]{ "Name", "Size", "Time"};

            new AlertDialog.Builder(this)
                    .setTitle("Sort by")
                    .setSingleChoiceItems(choiceList, selection, null)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // The dialog has no item listener, so the checked row is read only
                            // when OK is pressed, and CANCEL keeps the old key. The dialog opens
                            // with the current key checked, so the position read is between 0 and
                            // 2.
                            selection = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

                            // Re-sorts the rows already shown with the new key in the current
                            // direction; later folder loads pick it up in onPostExecute.
                            if(asc_desc==0) {
                                if (selection == 0) {
                                    Collections.sort(listItems,new ComparatorNameAsc());
                                    listAdapter.refreshItems();
                                } else if (selection == 1) {
                                    Collections.sort(listItems,new ComparatorSizeAsc());
                                    listAdapter.refreshItems();
                                } else if (selection == 2) {
                                    Collections.sort(listItems,new ComparatorDateAsc());
                                    listAdapter.refreshItems();
                                }
                            }

                            else
                            {
                                if (selection == 0) {
                                    Collections.sort(listItems,new ComparatorNameDesc());
                                    listAdapter.refreshItems();
                                } else if (selection == 1) {
                                    Collections.sort(listItems,new ComparatorSizeDesc());
                                    listAdapter.refreshItems();
                                } else if (selection == 2) {
                                    Collections.sort(listItems,new ComparatorDateDesc());
                                    listAdapter.refreshItems();
                                }
                            }
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        else if(id == R.id.action_rearrange) {
            final CharSequence[] choiceList = new CharSequence[]{ "Ascending", "Descending"};

            new AlertDialog.Builder(this)
                    .setTitle("Order by")
                    .setSingleChoiceItems(choiceList, asc_desc, null)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Works like the sort dialog, but this one changes the direction and
                            // keeps the current key.
                            asc_desc = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                            if(asc_desc==0) {
                                if (selection == 0) {
                                    Collections.sort(listItems,new ComparatorNameAsc());
                                    listAdapter.refreshItems();
                                } else if (selection == 1) {
                                    Collections.sort(listItems,new ComparatorSizeAsc());
                                    listAdapter.refreshItems();
                                } else if (selection == 2) {
                                    Collections.sort(listItems,new ComparatorDateAsc());
                                    listAdapter.refreshItems();
                                }
                            }

                            else
                            {
                                if (selection == 0) {
                                    Collections.sort(listItems,new ComparatorNameDesc());
                                    listAdapter.refreshItems();
                                } else if (selection == 1) {
                                    Collections.sort(listItems,new ComparatorSizeDesc());
                                    listAdapter.refreshItems();
                                } else if (selection == 2) {
                                    Collections.sort(listItems,new ComparatorDateDesc());
                                    listAdapter.refreshItems();
                                }
                            }
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        else if(id == android.R.id.home)
        {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED,returnIntent);
            finish();
            // Returning true marks the home press as handled; the sort and order items fall
            // through to the superclass call.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists currentPath off the main thread. Its String parameter and result are unused, and the
     * work depends only on fields read when it runs. Once cancelled, as back does, onPostExecute
     * does not run, so that task's rows are never shown.
     */
    class GetFilesAsync extends AsyncTask<String, Void, String> {

        /**
         * The list and the empty message are both hidden while a folder loads.
         */
        protected void onPreExecute() {
            linearLayoutNoFiles.setVisibility(View.GONE);
            listViewFiles.setVisibility(View.GONE);
        }

        protected String doInBackground(String... passing) {
            try {
                // Any exception ends the listing early and keeps the rows added so far; unless the
                // task was cancelled, onPostExecute still shows them.
                getAllDocuments(new File(currentPath));
            }

            catch(Exception e)
            {

            }

            return null;
        }

        protected void onPostExecute(String result) {

            // Building the adapter here ties it to whatever list listItems now holds, which back
            // may have replaced with a new one.
            listAdapter = new ListItem3Text1ImageAdapter(listItems, getApplicationContext(), R.layout.layout_listitem3text1image);
            listViewFiles.setAdapter(listAdapter);

            // An empty folder, an unreadable one or a path that is not a folder all show the empty
            // message.
            if (listItems.size() == 0) {
                linearLayoutNoFiles.setVisibility(View.VISIBLE);
                listViewFiles.setVisibility(View.GONE);
            } else {
                linearLayoutNoFiles.setVisibility(View.GONE);
                listViewFiles.setVisibility(View.VISIBLE);
                // Applies the saved key and direction, so a newly opened folder keeps the order
                // the user chose.
                if (asc_desc == 0) {
                    if (selection == 0) {
                        Collections.sort(listItems, new ComparatorNameAsc());
                        listAdapter.refreshItems();
                    } else if (selection == 1) {
                        Collections.sort(listItems, new ComparatorSizeAsc());
                        listAdapter.refreshItems();
                    } else if (selection == 2) {
                        Collections.sort(listItems, new ComparatorDateAsc());
                        listAdapter.refreshItems();
                    }
                } else {
                    if (selection == 0) {
                        Collections.sort(listItems, new ComparatorNameDesc());
                        listAdapter.refreshItems();
                    } else if (selection == 1) {
                        Collections.sort(listItems, new ComparatorSizeDesc());
                        listAdapter.refreshItems();
                    } else if (selection == 2) {
                        Collections.sort(listItems, new ComparatorDateDesc());
                        listAdapter.refreshItems();
                    }
                }
            }
        }
    }

    //Get the visible folders and supported files directly inside "dir" directory
    public void getAllDocuments(File dir) {
        // The list current at the start is filled, even if back replaces the field meanwhile.
        ArrayList<ListItem3Text1ImageModel> listItems = this.listItems;
        // listFiles returns null when the path is not a folder or cannot be read, and then no rows
        // are added.
        File listFile[] = dir.listFiles();

        if (listFile != null) {

            //Folders
            for (int i = 0; i < listFile.length; i++) {
                // Folders are added in a first pass and files in a second, so folders come first
                // before sorting. Because Collections.sort is stable, rows that compare equal keep
                // this order.
                if (listFile[i].isDirectory()) {
                    // The subtitle is the path with the name cut off its end, so "mnt/sdcard"
                    // named "sdcard" gives "mnt/". Folders get an empty size text and files their
                    // size.
                    File myFile = listFile[i];

                    // Hidden folders are skipped.
                    if(!myFile.isHidden())
                    listItems.add(new ListItem3Text1ImageModel(
                            R.mipmap.ic_folder,
                            myFile.getName(),
                            myFile.getPath().substring(0, myFile.getPath().length() - myFile.getName().length()),
                            "",
                            "#00f39c12",
                            true,
                            true,
                            true,
                            true));
                }
            }

            //Files
            for (int i = 0; i < listFile.length; i++) {
                if (!listFile[i].isDirectory()) {
                    // Only the file side is lower-cased; the regex match against supportedExtns is
                    // case-sensitive, so the list must hold lower-case extensions to match.
                    String filename = listFile[i].getName().toLowerCase();
                    // The extension is the text after the last "." in lower case. A name without a
                    // dot uses the whole name. For example, "Note.MP3" gives "mp3", which is then
                    // looked for as a whole ".mp3" in the supported list, so ".mp" does not match.
                    String extn = filename.substring(filename.lastIndexOf(".")+1).toLowerCase();

                    // Looks anywhere in supportedExtns for a "." followed by the extension and a
                    // word boundary. The list can therefore use any separators, as in ".mp3,.wav"
                    // or ".mp3 .wav". Pattern.quote stops characters in the extension from acting
                    // as regex syntax, and "(?s)" lets the match cross line breaks.
                    if(supportedExtns.matches("(?s).*\\." + Pattern.quote(extn) + "\\b.*")) {
                        File myFile = listFile[i];

                        // Hidden files are skipped even when their extension matches. The size
                        // text is whole kilobytes rounded down, so a 1,500-byte file shows "1
                        // KBs".
                        if(!myFile.isHidden())
                        listItems.add(new ListItem3Text1ImageModel(
                                R.mipmap.ic_file,
                                myFile.getName(),
                                myFile.getPath().substring(0, myFile.getPath().length() - myFile.getName().length()),
                                "" + myFile.length() / 1024 + " KBs",
                                "#00238752",
                                true,
                                true,
                                true,
                                true));
                    }
                }
            }


        }

    }

    /**
     * Orders by title, ignoring case by lower-casing both sides; titles that differ only in case
     * compare as 0.
     */
    public class ComparatorNameAsc implements Comparator<ListItem3Text1ImageModel> {

        @Override
        public int compare(ListItem3Text1ImageModel o1, ListItem3Text1ImageModel o2) {
            return (o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase()));
        }
    }

    /**
     * Same key with the arguments swapped, giving reverse order.
     */
    public class ComparatorNameDesc implements Comparator<ListItem3Text1ImageModel> {

        @Override
        public int compare(ListItem3Text1ImageModel o1, ListItem3Text1ImageModel o2) {
            return (o2.getTitle().toLowerCase().compareTo(o1.getTitle().toLowerCase()));
        }
    }

    /**
     * Orders by size in whole kilobytes, read again from disk for each comparison, so files of
     * 1,000 and 1,023 bytes both count as 0 KB and tie.
     */
    public class ComparatorSizeAsc implements Comparator<ListItem3Text1ImageModel> {

        @Override
        public int compare(ListItem3Text1ImageModel o1, ListItem3Text1ImageModel o2) {
            File f1 = new File(o1.getSubtitle()+o1.getTitle());
            File f2 = new File(o2.getSubtitle()+o2.getTitle());

            return (int)((f1.length()/1024)-(f2.length()/1024));
        }
    }

    /**
     * Same size key with the operands swapped, largest first.
     */
    public class ComparatorSizeDesc implements Comparator<ListItem3Text1ImageModel> {

        @Override
        public int compare(ListItem3Text1ImageModel o1, ListItem3Text1ImageModel o2) {
            File f1 = new File(o1.getSubtitle()+o1.getTitle());
            File f2 = new File(o2.getSubtitle()+o2.getTitle());

            return (int)((f2.length()/1024)-(f1.length()/1024));
        }
    }

    /**
     * Orders by last-modified time read from disk at sort time; Long.compare gives the sign
     * without subtracting the two values.
     */
    public class ComparatorDateAsc implements Comparator<ListItem3Text1ImageModel> {

        @Override
        public int compare(ListItem3Text1ImageModel o1, ListItem3Text1ImageModel o2) {
            File f1 = new File(o1.getSubtitle()+o1.getTitle());
            File f2 = new File(o2.getSubtitle()+o2.getTitle());

            return Long.compare(f1.lastModified(), f2.lastModified());
        }
    }

    /**
     * Same time key with the arguments swapped, newest first.
     */
    public class ComparatorDateDesc implements Comparator<ListItem3Text1ImageModel> {

        @Override
        public int compare(ListItem3Text1ImageModel o1, ListItem3Text1ImageModel o2) {
            File f1 = new File(o1.getSubtitle()+o1.getTitle());
            File f2 = new File(o2.getSubtitle()+o2.getTitle());

            return Long.compare(f2.lastModified(), f1.lastModified());
        }
    }
}
