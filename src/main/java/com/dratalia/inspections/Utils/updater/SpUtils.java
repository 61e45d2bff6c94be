/*
 * Gives typed read and write access to the private "download_sp" preferences file through one
 * shared instance built from the application context. Each put applies its edit in the background
 * and returns this, so puts can be chained; each get returns the caller's default when the key is
 * missing.
 */
package com.dratalia.inspections.Utils.updater;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {

    private static SpUtils instance;

    private SharedPreferences sp;

    private SpUtils(Context context) {
        sp = context.getSharedPreferences("download_sp", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls still create one instance; the application
     * context keeps no activity alive.
     */
    public static synchronized SpUtils getInstance(Context context) {
        if (null == instance) {
            instance = new SpUtils(context.getApplicationContext());
        }
        return instance;
    }

    public SpUtils putInt(String name, int value) {
        // apply updates the in-memory copy at once, so a get that follows sees the value even
        // before the disk write finishes.
        sp.edit().putInt(name, value).apply();
        return this;
    }

    public int getInt(String name, int emptyValue) {
        return sp.getInt(name, emptyValue);
    }

    public SpUtils putLong(String name, long value) {
        sp.edit().putLong(name, value).apply();
        return this;
    }

    /**
     * The Long default is unboxed for the call, so passing null throws NullPointerException;
     * getFloat does the same with a null Float.
     */
    public long getLong(String name, Long emptyValue) {
        return sp.getLong(name, emptyValue);
    }

    public SpUtils putFloat(String name, float value) {
        sp.edit().putFloat(name, value).apply();
        return this;
    }

    public Float getFloat(String name, Float emptyValue) {
        return sp.getFloat(name, emptyValue);
    }

    public SpUtils putBoolean(String name, boolean value) {
        sp.edit().putBoolean(name, value).apply();
        return this;
    }

    public Boolean getBoolean(String name, boolean emptyValue) {
        return sp.getBoolean(name, emptyValue);
    }

    public SpUtils putString(String name, String value) {
        sp.edit().putString(name, value).apply();
        return this;
    }

    public String getString(String name, String emptyValue) {
        return sp.getString(name, emptyValue);
    }


    public void remove(String name) {
        // The key is checked first, so removing a missing key opens no editor and changes nothing.
        if (isExist(name)) {
            SharedPreferences.Editor sp_erase = sp.edit();
            sp_erase.remove(name);
            sp_erase.apply();
        }
    }

    public boolean isExist(String name) {
        return sp.contains(name);
    }


}
