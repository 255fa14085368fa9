/*
 * Stores call notes keyed by phone number in one private SQLite table and reads them back. The
 * constructor opens or creates the database and table, and every method then uses that one handle.
 * InsertValues updates the row for a known number or adds a new one. Reads return a single string,
 * a list of NotesModel, or a row count. ExportToFile serializes all rows into a file on external
 * storage and reports the outcome with a dialog or toast.
 */
package com.dorbevik.callnotes.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dorbevik.callnotes.models.NotesModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class DatabaseUtils {

    /**
     * Set once in the constructor and never closed by this class; all queries share it.
     */
    SQLiteDatabase callNotesDb;

    public DatabaseUtils(Context context) {
        callNotesDb = context.openOrCreateDatabase("CallNotesDB", Context.MODE_PRIVATE, null);
        // The INSERT with five positional values and the getString(0..4) reads depend on this
        // column order: Number, Name, Notes, Paths, Timestamp. Timestamp holds milliseconds as
        // text.
        callNotesDb.execSQL("CREATE TABLE IF NOT EXISTS CallNotesTable (Number VARCHAR, Name VARCHAR, Notes VARCHAR, Paths VARCHAR, Timestamp VARCHAR);");
    }

    /**
     * Upsert keyed on Number: it counts matching rows, then inserts or updates. An update keeps
     * the stored Name. bindString rejects null, so every argument must be non-null.
     */
    public void InsertValues(final String number, final String name, final String notes, final String paths) {
        Cursor resultSet = callNotesDb.rawQuery("SELECT * FROM CallNotesTable WHERE Number = ?", new String[]{number});
        int count = 0;
        while (resultSet.moveToNext()) {
            count++;
        }
        resultSet.close();
        if (count == 0) {
            SQLiteStatement sqlQuery = callNotesDb.compileStatement("INSERT INTO CallNotesTable VALUES (?, ?, ?, ?, ?)");
            sqlQuery.bindString(1, number);
            sqlQuery.bindString(2, name);
            sqlQuery.bindString(3, notes);
            sqlQuery.bindString(4, paths);
            sqlQuery.bindString(5, System.currentTimeMillis() + "");
            sqlQuery.executeInsert();
        }
        else {
            // Every row with this number is changed, so duplicate rows all get the same notes,
            // paths and time.
            SQLiteStatement sqlQuery = callNotesDb.compileStatement("UPDATE CallNotesTable SET Notes = ?, Paths = ?, Timestamp = ? WHERE Number = ?");
            sqlQuery.bindString(1, notes);
            sqlQuery.bindString(2, paths);
            sqlQuery.bindString(3, System.currentTimeMillis() + "");
            sqlQuery.bindString(4, number);
            sqlQuery.executeUpdateDelete();
        }
    }

    /**
     * Works like the other InsertValues, but stores the caller's timestamp instead of the current
     * time.
     */
    public void InsertValues(final String number, final String name, final String notes, final String paths, final String timestamp) {
        Cursor resultSet = callNotesDb.rawQuery("SELECT * FROM CallNotesTable WHERE Number = ?", new String[]{number});
        int count = 0;
        while (resultSet.moveToNext()) {
            count++;
        }
        resultSet.close();
        if (count == 0) {
            SQLiteStatement sqlQuery = callNotesDb.compileStatement("INSERT INTO CallNotesTable VALUES (?, ?, ?, ?, ?)");
            sqlQuery.bindString(1, number);
            sqlQuery.bindString(2, name);
            sqlQuery.bindString(3, notes);
            sqlQuery.bindString(4, paths);
            sqlQuery.bindString(5, timestamp);
            sqlQuery.executeInsert();
        }
        else {
            SQLiteStatement sqlQuery = callNotesDb.compileStatement("UPDATE CallNotesTable SET Notes = ?, Paths = ?, Timestamp = ? WHERE Number = ?");
            sqlQuery.bindString(1, notes);
            sqlQuery.bindString(2, paths);
            sqlQuery.bindString(3, timestamp);
            sqlQuery.bindString(4, number);
            sqlQuery.executeUpdateDelete();
        }
    }

    /**
     * Only updates. If no row has this number, nothing changes and no row is added, unlike
     * InsertValues.
     */
    public void UpdateValues(final String number, final String notes, final String paths) {
        SQLiteStatement sqlQuery = callNotesDb.compileStatement("UPDATE CallNotesTable SET Notes = ?, Paths = ?, Timestamp = ? WHERE Number = ?");
        sqlQuery.bindString(1, notes);
        sqlQuery.bindString(2, paths);
        sqlQuery.bindString(3, System.currentTimeMillis() + "");
        sqlQuery.bindString(4, number);
        sqlQuery.executeUpdateDelete();
    }

    /**
     * Returns "" when no row matches. If several rows match, the loop keeps the last row's Notes.
     */
    public String GetNotes(final String number) {
        String note = "";
        Cursor resultSet = callNotesDb.rawQuery("SELECT Notes FROM CallNotesTable WHERE Number = ?", new String[]{number});
        while (resultSet.moveToNext()) {
            note = resultSet.getString(0);
        }
        resultSet.close();
        return note;
    }

    /**
     * Same lookup as GetNotes, for the Paths column, with the same empty and duplicate behaviour.
     */
    public String GetPaths(final String number) {
        String path = "";
        Cursor resultSet = callNotesDb.rawQuery("SELECT Paths FROM CallNotesTable WHERE Number = ?", new String[]{number});
        while (resultSet.moveToNext()) {
            path = resultSet.getString(0);
        }
        resultSet.close();
        return path;
    }

    /**
     * orderBy 0 sorts by Name and any other value by Timestamp. ascDesc 0 gives ASC and any other
     * value DESC. Only these fixed words are concatenated; the keyword is bound. For example,
     * keyword "bob", orderBy 1, ascDesc 0 gives Name LIKE '%bob%' OR Notes LIKE '%bob%' ORDER BY
     * Timestamp ASC.
     */
    public ArrayList<NotesModel> SelectValues(final String searchKeyword, final int orderBy, final int ascDesc) {
        ArrayList<NotesModel> notesItems = new ArrayList<>();
        Cursor resultSet;
        // A null keyword throws NullPointerException here. The empty string lists every row.
        if (searchKeyword.equals("")) {
            resultSet = callNotesDb.rawQuery("SELECT * FROM CallNotesTable ORDER BY " + (orderBy == 0 ? "Name" : "Timestamp")
                    + " " + (ascDesc == 0 ? "ASC" : "DESC") + ""
                    , null);
        }
        else {
            resultSet = callNotesDb.rawQuery("SELECT * FROM CallNotesTable WHERE Name LIKE ? OR Notes LIKE ? ORDER BY "
                            + (orderBy == 0 ? "Name" : "Timestamp") + " " + (ascDesc == 0 ? "ASC" : "DESC") + ""
                    , new String[]{"%" + searchKeyword + "%", "%" + searchKeyword + "%"});
        }
        while (resultSet.moveToNext()) {
            // The first argument is null, followed by the columns in table order.
            NotesModel notesItem = new NotesModel(null, resultSet.getString(0), resultSet.getString(1), resultSet.getString(2)
                    , resultSet.getString(3), resultSet.getString(4));
            notesItems.add(notesItem);
        }
        resultSet.close();
        return notesItems;
    }

    /**
     * COUNT(*) yields exactly one row. If its text fails to parse, the count falls back to 0.
     */
    public int GetNotesCount() {
        int count = 0;
        Cursor resultSet = callNotesDb.rawQuery("SELECT COUNT(*) FROM CallNotesTable", null);
        while (resultSet.moveToNext()) {
            try {
                count = Integer.parseInt(resultSet.getString(0));
            }
            catch (Exception e) {
                count = 0;
            }
        }
        resultSet.close();
        return count;
    }

    public void DeleteAll() {
        // Removes all rows but keeps the table.
        callNotesDb.execSQL("DELETE FROM CallNotesTable");
    }

    public void DeleteItem(final String number) {
        SQLiteStatement sqlQuery = callNotesDb.compileStatement("DELETE FROM CallNotesTable WHERE Number = ?");
        sqlQuery.bindString(1, number);
        sqlQuery.executeUpdateDelete();
    }

    // Writes all rows as a serialized list of [name, number, notes, paths, timestamp] lists
    public void ExportToFile(final Context context) {
        ArrayList<ArrayList<String>> entries = new ArrayList<>();

        // Each exported row puts name before number, which differs from the table's column order.
        Cursor resultSet = callNotesDb.rawQuery("SELECT * FROM CallNotesTable ORDER BY Name", null);
        while (resultSet.moveToNext()) {
            String name = resultSet.getString(1);
            String number = resultSet.getString(0);
            String notes = resultSet.getString(2);
            // The Paths column is carried under the name image.
            String image = resultSet.getString(3);
            String timestamp = resultSet.getString(4);
            Log.d("--->", number);
            ArrayList<String> row = new ArrayList<>();
            row.add(name);
            row.add(number);
            row.add(notes);
            row.add(image);
            row.add(timestamp);
            entries.add(row);
        }
        resultSet.close();

        // An empty table creates no file and only shows a toast.
        if (entries.size() > 0) {
            File outputFile = new File(Environment.getExternalStorageDirectory().getPath() + "/CallNotes/");
            // The mkdirs result is not checked. A failure surfaces when the stream below cannot be
            // opened.
            outputFile.mkdirs();
            // The name is CallNotes_ followed by the current milliseconds. Despite .txt, the
            // content is Java object serialization, not text.
            String filepath = outputFile.getPath() + "/CallNotes_" + System.currentTimeMillis() + ".txt";
            // The file is closed however the write ends.
            try (FileOutputStream fileOut = new FileOutputStream(filepath)) {
                // To read the file back, use ObjectInputStream and cast to
                // ArrayList<ArrayList<String>>.
                ObjectOutputStream out = new ObjectOutputStream(fileOut);
                out.writeObject(entries);
                out.close();
                GeneralUtils.ShowMessageDialog(context, "Backup file created as \"" + filepath + "\".");
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(context, "Backup failed", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(context, "No data to backup", Toast.LENGTH_SHORT).show();
        }

    }

}
