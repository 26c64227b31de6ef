/*
 * Starts MainActivity under Robolectric with root_url pointing at a TestServer, feeds it a JSON
 * post list and checks the rows the adapter builds. The background fetch runs inline, and idling
 * the main looper delivers the posts, so the adapter is filled when start returns. Settings
 * written to ZalverelPreferences during a test change the layout and date text of the rows built
 * after them.
 */
package com.zalverel.android.zoneski;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalverel.TestServer;
import com.zalverel.adapter.ArticlesAdapter;
import com.zalverel.object.Post;
import com.zalverel.tools.WordpressDate;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TestServer server;
    private SharedPreferences settings;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        // demo_mode keeps push registration off the network.
        settings.edit().putString("root_url", server.url()).putBoolean("demo_mode", true).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String post(String title, int comments, String image, String custom1, String excerpt) {
        // Dates the post 3 days and 1 hour back in the server's format, so the relative label
        // reads "3 days ago"; the extra hour keeps the age clear of the day boundary.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L - 3600 * 1000L));
        // Values are pasted into the JSON unescaped, so test values must not contain quotes or
        // backslashes.
        return "{\"title\":\"" + title + "\",\"content\":\"c\",\"author\":{\"id\":1,\"name\":\"Ann\"},"
                + "\"permalink\":\"p\",\"comments-count\":" + comments + ",\"date\":\"" + date + "\","
                + "\"images\":[" + image + "],\"videos\":[],\"custom1\":\"" + custom1 + "\",\"excerpt\":\"" + excerpt + "\"}";
    }

    private ListAdapter start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers onPostExecute, which adds the fetched posts to the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getListAdapter();
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row, so each call reflects the
        // current settings.
        return activity.getListAdapter().getView(position, null, activity.getListView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void listShowsTheSitePosts() throws Exception {
        server.serve("/posts", ("[" + post("First", 3, "{\"big_thumb_url\":\"/img/a.png\"}", "Alps", "Fresh snow") + ","
                + post("Second", 0, "", "", "") + "]").getBytes(StandardCharsets.UTF_8));

        ListAdapter adapter = start();

        assertEquals(2, adapter.getCount());
        View first = row(0);
        View second = row(1);
        assertEquals("First", text(first, R.id.txt_title_art));
        assertEquals("Second", text(second, R.id.txt_title_art));
        // Rows are compact by default, and compact rows have no excerpt view at all.
        assertNull(first.findViewById(R.id.txt_excerpt));
        assertEquals("3 days ago", text(first, R.id.txt_date_art));
        assertEquals("3", text(first, R.id.text_comments));
        assertEquals(View.VISIBLE, visibility(first, R.id.comments));
        // A count of 0 hides the comment badge, an empty custom1 hides its text, and a post with
        // no image hides the image view.
        assertEquals(View.GONE, visibility(second, R.id.comments));
        assertEquals("Alps", text(first, R.id.txt_custom1));
        assertEquals(View.VISIBLE, visibility(first, R.id.txt_custom1));
        assertEquals(View.GONE, visibility(second, R.id.txt_custom1));
        assertEquals(View.GONE, visibility(second, R.id.img_art));
        // The relative image url is loaded from the root url.
        for (int i = 0; i < 100 && server.hits("/img/a.png") == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(server.hits("/img/a.png") > 0);
        // The row that showed an image, reused for a post without media, hides the image.
        ((Post) adapter.getItem(1)).setMedias(null);
        assertEquals(View.GONE, visibility(adapter.getView(1, first, activity.getListView()), R.id.img_art));

        settings.edit().putBoolean("extended_view", true).commit();
        Post one = (Post) adapter.getItem(0);
        Post two = (Post) adapter.getItem(1);
        ((ArticlesAdapter) adapter).addAll(one, two);
        View extended = adapter.getView(0, first, activity.getListView());
        assertNotSame(first, extended);
        assertEquals("Fresh snow", text(extended, R.id.txt_excerpt));
        // An empty excerpt hides the excerpt view in extended rows.
        assertEquals(View.GONE, visibility(row(1), R.id.txt_excerpt));

        settings.edit().putString("date_type", "datetime").commit();
        // With date_type "datetime" the row shows WordpressDate's absolute text instead of the
        // relative label.
        assertEquals(WordpressDate.getInstance().parse(one.getDate()), text(row(0), R.id.txt_date_art));
        two.setDate(null);
        assertEquals("", text(row(1), R.id.txt_date_art));
        settings.edit().putBoolean("enable_dates", false).commit();
        // With enable_dates off, the date view holds a single space rather than being emptied.
        assertEquals(" ", text(row(0), R.id.txt_date_art));
    }

    @Test
    public void unreadableFeedLeavesTheListEmpty() {
        server.serve("/posts", "<html>down</html>".getBytes(StandardCharsets.UTF_8));

        // HTML is not a JSON array, so the load fails and the list stays empty.
        assertEquals(0, start().getCount());
    }
}
