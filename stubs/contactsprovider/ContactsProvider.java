/*
 * Stand-in for Android's contacts provider, which Robolectric does not have. Not in the app's
 * manifest (a phone has the real one): the tests and the start register it under
 * ContactsContract.AUTHORITY. It keeps the rows inserted into ContactsContract.Data (contact_id,
 * display_name, mimetype, data1, data2) and ContactsContract.Groups (_id, title), and answers the
 * queries that GeneralUtils makes.
 */
package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends ContentProvider {

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT, data2 TEXT)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT)");
        return true;
    }

    /** "data" or "groups", the table a content URI names. */
    static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!table(uri).equals("phone_lookup"))
            return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // PhoneLookup: the contacts that have a phone row matching the number, as a phone does.
        MatrixCursor result = new MatrixCursor(projection);
        Cursor phones = db.rawQuery("SELECT contact_id AS _id, display_name, data1 AS number FROM data WHERE mimetype = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE});
        while (phones.moveToNext()) {
            if (PhoneNumberUtils.compare(phones.getString(2), uri.getLastPathSegment())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    row[i] = phones.getString(phones.getColumnIndexOrThrow(projection[i]));
                result.addRow(row);
            }
        }
        phones.close();
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
