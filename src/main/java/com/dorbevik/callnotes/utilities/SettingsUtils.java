package com.dorbevik.callnotes.utilities;

import android.content.Context;

/**
 * Every setting is a string in one preferences file. An unset key reads as "".
 */
public class SettingsUtils {

    static final String PREFERENCES_NAME = "CallNotesSettings";

    public static String GetValue(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void SetValue(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
