package com.dorbevik.callnotes.utilities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.dorbevik.callnotes.models.ContactDetailsModel;

import java.util.Locale;

public class GeneralUtils {

    /**
     * One key per phone: E.164 for the SIM's country, else the network's, else the default
     * locale's, so that "5551234567" and "+15551234567" meet. A number that can't be put in E.164
     * is only stripped of its separators.
     */
    public static String GetNormalizedNumber(Context context, String number) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getSimCountryIso();
        if (country.equals(""))
            country = telephonyManager.getNetworkCountryIso();
        if (country.equals(""))
            country = Locale.getDefault().getCountry();
        String e164Number = PhoneNumberUtils.formatNumberToE164(number, country.toUpperCase(Locale.ROOT));
        return e164Number != null ? e164Number : PhoneNumberUtils.normalizeNumber(number);
    }

    /**
     * The display name of the contact with this number, "" when there is none.
     */
    public static String GetNameFromNumber(Context context, String number) {
        String[] contact = LookupContact(context, number);
        return contact == null ? "" : contact[1];
    }

    /**
     * Id and display name of the contact with this number, or null when there is none.
     */
    static String[] LookupContact(Context context, String number) {
        return QueryFirstRow(context, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null);
    }

    /**
     * The projection's values in the first row that the query gives, or null when there is none.
     */
    static String[] QueryFirstRow(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        String[] row = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                row = new String[projection.length];
                for (int i = 0; i < projection.length; i++)
                    row[i] = cursor.getString(i);
            }
            cursor.close();
        }
        return row;
    }

    /**
     * The details of the contact with this number, read from its data rows by MIME type. Several
     * values of one field are joined with "<br/>", as the popup shows them as HTML.
     */
    public static ContactDetailsModel GetAllDetailsFromNumber(Context context, String number) {
        // emails, organization, home, work, groups, birthday, anniversary, websites, notes
        String[] fields = {"", "", "", "", "", "", "", "", ""};
        String[] contact = LookupContact(context, number);
        Cursor cursor = contact == null ? null : context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2},
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contact[0]}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(0), value = cursor.getString(1);
                int type = cursor.isNull(2) ? 0 : cursor.getInt(2), field = -1;
                if (Email.CONTENT_ITEM_TYPE.equals(mimeType))
                    field = 0;
                else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType))
                    field = 1;
                else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType))
                    field = type == StructuredPostal.TYPE_HOME ? 2 : type == StructuredPostal.TYPE_WORK ? 3 : -1;
                else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    field = 4;
                    String[] group = QueryFirstRow(context, ContactsContract.Groups.CONTENT_URI,
                            new String[]{ContactsContract.Groups.TITLE}, ContactsContract.Groups._ID + " = ?", new String[]{value});
                    value = group == null ? null : group[0];
                }
                else if (Event.CONTENT_ITEM_TYPE.equals(mimeType))
                    field = type == Event.TYPE_BIRTHDAY ? 5 : type == Event.TYPE_ANNIVERSARY ? 6 : -1;
                else if (Website.CONTENT_ITEM_TYPE.equals(mimeType))
                    field = 7;
                else if (Note.CONTENT_ITEM_TYPE.equals(mimeType))
                    field = 8;
                if (field >= 0 && value != null && !value.trim().equals(""))
                    fields[field] += (fields[field].equals("") ? "" : "<br/>") + value;
            }
            cursor.close();
        }
        return new ContactDetailsModel(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6],
                fields[7], fields[8]);
    }

    public static float GetPixelFromDP(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void ShowMessageDialog(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
    }
}
