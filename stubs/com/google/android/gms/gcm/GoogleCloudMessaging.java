/*
 * Stand-in for Google's push registration (play-services-gcm), which is not served here. It
 * gives this device a registration id for each sender, made once and kept in the app's
 * SharedPreferences, so every call for the same sender gives the same id.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final SharedPreferences registrations;

    private GoogleCloudMessaging(Context context) {
        registrations = context.getSharedPreferences("gcm_registrations", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * This never throws, unlike GCM's register, which throws IOException when the registration
     * service cannot be reached.
     */
    public String register(String... senderIds) throws IOException {
        String senders = TextUtils.join(",", senderIds);
        synchronized (GoogleCloudMessaging.class) {
            String regid = registrations.getString(senders, null);
            if (regid == null) {
                regid = UUID.randomUUID().toString();
                registrations.edit().putString(senders, regid).commit();
            }
            return regid;
        }
    }
}
