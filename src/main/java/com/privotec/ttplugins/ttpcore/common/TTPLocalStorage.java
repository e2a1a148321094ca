/*
 * Wraps one private SharedPreferences file; each setter writes through apply(), so getters see the
 * new value at once while the disk write finishes later.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value storage of the plug-ins in one SharedPreferences file, kept across starts.
 */
public class TTPLocalStorage {
    private static final String PREFERENCES_NAME = "TTPLocalStorage";
    private final SharedPreferences mPreferences;

    public TTPLocalStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // Null when the key was never written.
        return mPreferences.getString(key, null);
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public float getFloat(String key, float defaultValue) {
        // A non-float value stored under the key makes SharedPreferences throw ClassCastException.
        return mPreferences.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        mPreferences.edit().putFloat(key, value).apply();
    }
}
