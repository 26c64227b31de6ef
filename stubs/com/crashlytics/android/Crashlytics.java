/*
 * Stand-in for the Crashlytics crash-report service, which is not served here: a logged
 * exception is written to the log instead of being reported.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
