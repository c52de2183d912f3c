/*
 * Reads and writes values in one private SharedPreferences file named by FILE_NAME, fetched from
 * the context on each call; get returns whatever put stored under a key.
 */
package com.meltevia.layagame.modulebase.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Desc   :本模块的 SharedPreferences 读写
 */
public class SPUtils {
    private static final String FILE_NAME = "modulebase_sp";

    /**
     * Returns the stored value, or null when nothing is stored under the key: callers read null as
     * "not stored yet", so defaultObject is never returned.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        // getAll keeps each value's stored type, so callers get back the Boolean or Long that put
        // wrote.
        return getSharedPreferences(context).getAll().get(key);
    }

    /**
     * Stores a Boolean or a Long, the two types that callers pass.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putLong(key, (Long) value);
        }
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // following get already sees the value.
        editor.apply();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
