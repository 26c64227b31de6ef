/*
 * Keeps the running Application in a static field so that code without a Context, such as the
 * settings helpers, can reach resources and preferences; getInstance gives null until onCreate has
 * run. It also sets up the image loader and reads the push sender id and API key from string
 * resources.
 */
package com.zalverel.application;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalverel.android.zoneski.R;

public class BaseApplication extends Application {

    private static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Sets up Universal Image Loader with its default configuration, once.
     */
    public static void initImageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    public String getSenderId() {
        return getString(R.string.gcm_sender_id);
    }

    public String getApiKey() {
        return getString(R.string.api_key);
    }
}
