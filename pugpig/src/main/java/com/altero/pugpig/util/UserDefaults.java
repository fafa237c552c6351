/*
 * Writes settings as strings through one editor, which is made on the first set and committed and
 * dropped by synchronize. Reads go straight to the stored preferences, so a value that has been
 * set is not read back until synchronize has run.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

/**
 * Settings kept in the application's preferences. Values set are stored by synchronize().
 */
public class UserDefaults
{
    private SharedPreferences.Editor editor;

    /**
     * Sets the value for the key, as a string.
     */
    public void setObject(Object value, String key) {
        if (editor == null)
            editor = Application.preferences().edit();
        editor.putString(key, value.toString());
    }

    /**
     * The string for the key, or null when none is stored.
     */
    public String stringForKey(String key) {
        return Application.preferences().getString(key, null);
    }

    /**
     * Stores the values set since the last call.
     */
    public void synchronize() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
