package com.zalverel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pushbots.PushbotsServer;
import com.zalverel.application.BaseApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private PushbotsServer pushbots;
    private SharedPreferences settings;
    private String regid;

    @Before
    public void setUp() throws Exception {
        BaseApplication app = BaseApplication.getInstance();
        settings = app.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        regid = GoogleCloudMessaging.getInstance(app).register(app.getSenderId());
        startPushbots();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        pushbots.stop();
    }

    private void startPushbots() throws Exception {
        pushbots = new PushbotsServer(0);
        // commit writes at once, and each start gets a new port, so a restarted server needs its
        // url written again.
        settings.edit().putString("pushbots_url", pushbots.url()).commit();
    }

    private void store(String key, String... values) {
        settings.edit().putStringSet(key, new HashSet<String>(Arrays.asList(values))).commit();
    }

    private Set<String> tagsOf(String token) {
        // Gives null for a token that was never registered, so a failed assertion then shows null
        // rather than an empty set.
        return pushbots.devices().get(token);
    }

    @Test
    public void registerSendsStoredTagsOnceInSevenDays() {
        store("tags", "a", "b");
        Device.getInstance().register();
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), tagsOf(regid));

        // Tags changed after a successful register are not sent again, so the server still holds a
        // and b.
        store("tags", "c");
        Device.getInstance().register();
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), tagsOf(regid));
    }

    @Test
    public void registerTagsTheCategoryFilterWithoutStoredTags() {
        store("filter", "7", "9");
        Device.getInstance().register();
        assertEquals(new HashSet<String>(Arrays.asList("7", "9")), tagsOf(regid));
    }

    @Test
    public void demoModeRegistersNothing() {
        settings.edit().putBoolean("demo_mode", true).commit();
        Device.getInstance().register();
        assertTrue(pushbots.devices().isEmpty());
    }

    @Test
    public void failedRegistrationIsTriedAgain() throws Exception {
        // With the server down the request fails, and no last_push_registration key may be saved,
        // so the next register call tries again.
        pushbots.stop();
        Device.getInstance().register();
        assertFalse(settings.contains("last_push_registration"));

        startPushbots();
        Device.getInstance().register();
        assertTrue(pushbots.devices().containsKey(regid));
        assertTrue(settings.contains("last_push_registration"));
    }

    @Test
    public void updateSendsStoredTagsOrAll() {
        Device.getInstance().register();
        // A register call with nothing stored sends an empty tag list, which the server keeps as
        // an empty set rather than leaving the token out.
        assertEquals(Collections.emptySet(), tagsOf(regid));

        Device.getInstance().update();
        assertEquals(Collections.singleton("all"), tagsOf(regid));

        // Demo mode does not block update, and the stored tag x replaces all.
        settings.edit().putBoolean("demo_mode", true).commit();
        store("tags", "x");
        Device.getInstance().update();
        assertEquals(Collections.singleton("x"), tagsOf(regid));
    }
}
