/*
 * Static helpers over SharedPreferences: a boolean lookup with a default, and the set of category
 * ids stored under "filter".
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class CommonFunctions {

    public static boolean getBooleanPreference(SharedPreferences settings, String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * A copy of the category ids kept in the filter, the string set "filter" of settings, or of
     * ZalverelPreferences when settings is null. Empty when none is stored.
     */
    public static Set<String> categoryIdsInFilter(Context context, SharedPreferences settings) {
        if (settings == null) {
            settings = context.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        }
        // The stored set is copied so callers can add or remove ids without changing the instance
        // SharedPreferences handed out; a change persists only if written back.
        return new HashSet<String>(settings.getStringSet("filter", new HashSet<String>()));
    }
}
