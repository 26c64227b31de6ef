/*
 * Reads the row-layout and row-content switches from ZalverelPreferences. The instance method
 * serves a caller that keeps one object. The static helpers open a fresh wrapper on each call and
 * default to true, so the comment count, custom fields and excerpts show until they are turned
 * off.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The list's display settings in ZalverelPreferences.
 */
public class MySharedPreferences {

    private final SharedPreferences settings;

    public MySharedPreferences(Context context) {
        settings = context.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
    }

    /**
     * True for extended rows, false (the default) for compact ones.
     */
    public boolean getPreferencesView() {
        return settings.getBoolean("extended_view", false);
    }

    public static boolean willShowCommentsCount(Context context) {
        return new MySharedPreferences(context).settings.getBoolean("show_comments_count", true);
    }

    public static boolean willShowCustomFields(Context context) {
        return new MySharedPreferences(context).settings.getBoolean("show_custom_fields", true);
    }

    public static boolean willShowExcerpts(Context context) {
        return new MySharedPreferences(context).settings.getBoolean("show_excerpts", true);
    }
}
