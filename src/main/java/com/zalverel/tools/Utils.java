/*
 * Gives typed access to the app's settings. Each call fetches ZalverelPreferences through the
 * BaseApplication instance, so the helpers work only after the application has been created. A
 * missing key falls back to a resource value, so stored values override the built-in defaults
 * without any setup step.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalverel.android.zoneski.R;
import com.zalverel.application.BaseApplication;

public class Utils {

    /**
     * The app's settings, kept in the ZalverelPreferences SharedPreferences. A missing key gives
     * its default from res/values/settings.xml.
     */
    public static class SettingsUtils {

        private static SharedPreferences settings() {
            return BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        }

        private static String getString(String key, int defaultId) {
            // The default string is read from resources on every call, even when the key is
            // stored.
            return settings().getString(key, BaseApplication.getInstance().getString(defaultId));
        }

        public static String getTimeZone() {
            return getString("time_zone", R.string.default_time_zone);
        }

        public static String getRootUrl() {
            return getString("root_url", R.string.default_root_url);
        }

        public static String getDateType() {
            return getString("date_type", R.string.default_date_type);
        }

        public static String getPushbotsUrl() {
            return getString("pushbots_url", R.string.default_pushbots_url);
        }

        public static boolean isInDemoMode() {
            // demo_mode takes its default from a boolean resource rather than a string.
            return settings().getBoolean("demo_mode",
                    BaseApplication.getInstance().getResources().getBoolean(R.bool.default_demo_mode));
        }
    }
}
