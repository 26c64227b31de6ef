/*
 * Checks how Post is built from the server's JSON and from a 16-column database row. It also
 * checks how the post's date becomes a relative label, an absolute date or nothing. Dates are set
 * relative to the current time by ago, so the labels hold whenever the test runs. The time_zone
 * setting is written to ZalverelPreferences to show how it shifts the parsed instant.
 */
package com.zalverel.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.MatrixCursor;

import com.zalverel.application.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

    private static final long HOUR = 3600 * 1000L;

    private final Context app = BaseApplication.getInstance();

    private static String ago(long millis) {
        // Gives the server's date text for the moment millis before now; a negative millis gives a
        // future date.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - millis));
    }

    private static JSONObject json(String date) throws Exception {
        return new JSONObject("{\"post_id\":12,\"title\":\"Snow\",\"content\":\"<p>Deep</p>\","
                + "\"author\":{\"id\":7,\"name\":\"Ann\"},\"permalink\":\"https://site/snow\","
                + "\"comments-count\":4,\"post_type\":\"post\",\"date\":\"" + date + "\","
                + "\"images\":[{\"big_thumb_url\":\"https://site/a.jpg\"}],\"videos\":[\"https://site/v.mp4\"],"
                + "\"custom1\":\"Alps\",\"excerpt\":\"Fresh snow\"}");
    }

    private void setTimeZone(String value) {
        app.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE).edit()
                .putString("time_zone", value).commit();
    }

    @Test
    public void postFromServerJson() throws Exception {
        Post post = new Post(json(ago(3 * 24 * HOUR + HOUR)), app);

        assertEquals(12, post.getId());
        assertEquals("Snow", post.getTitle());
        assertEquals("<p>Deep</p>", post.getContent());
        assertEquals("Ann", post.getAuthor().name);
        assertEquals(7, post.getAuthor().id);
        assertEquals("https://site/snow", post.getURL());
        assertEquals(4, post.getComments_count());
        assertEquals("post", post.type);
        assertEquals("Alps", post.getCustom1());
        assertEquals("Fresh snow", post.getExcerpt());
        assertEquals("https://site/a.jpg", post.getMedias().getList_images().get(0).getBig_thumb_url());
        assertEquals("https://site/v.mp4", post.getMedias().list_videos.get(0).url);
        // Three days and one hour back is labelled in days; the extra hour keeps it past the day
        // boundary.
        assertEquals("3 days ago", post.getStr_date());
    }

    @Test
    public void relativeLabelFollowsTheLargestUnit() throws Exception {
        // Under a minute still reads "one minute ago", 5 hours and 1 minute reads in hours, and 15
        // days reads as 2 whole weeks.
        assertEquals("one minute ago", new Post(json(ago(30 * 1000L)), app).getStr_date());
        assertEquals("5 hours ago", new Post(json(ago(5 * HOUR + 60 * 1000L)), app).getStr_date());
        assertEquals("2 weeks ago", new Post(json(ago(15 * 24 * HOUR)), app).getStr_date());
        // Years count by calendar year, so a mid-2020 date gives the current year minus 2020.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 2020) + " years ago",
                new Post(json("2020-06-15 12:00:00"), app).getStr_date());

        Date future = new Date(System.currentTimeMillis() + 48 * HOUR);
        // A date 48 hours ahead gets no relative label, only the day as dd/MM/yy.
        assertEquals(new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format(future),
                new Post(json(ago(-48 * HOUR)), app).getStr_date());
    }

    @Test
    public void timeZoneSettingGivesTheOffset() throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The setting is the server's offset from UTC in hours and may be fractional. 10:00 at
        // +5.5 is 04:30 UTC, at -3 it is 13:00, at -0.5 it is 10:30 and at 0 it stays 10:00.
        setTimeZone("5.5");
        assertEquals("2020-01-01 04:30", utc.format(new Post(json("2020-01-01 10:00:00"), app).getDate()));
        setTimeZone("-3");
        assertEquals("2020-01-01 13:00", utc.format(new Post(json("2020-01-01 10:00:00"), app).getDate()));
        setTimeZone("-0.5");
        assertEquals("2020-01-01 10:30", utc.format(new Post(json("2020-01-01 10:00:00"), app).getDate()));
        setTimeZone("0");
        assertEquals("2020-01-01 10:00", utc.format(new Post(json("2020-01-01 10:00:00"), app).getDate()));
        // An empty setting parses the text in the device's default zone, like a plain
        // SimpleDateFormat.
        setTimeZone("");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse("2020-01-01 10:00:00"),
                new Post(json("2020-01-01 10:00:00"), app).getDate());
    }

    @Test
    public void missingRequiredKeyStopsParsing() throws Exception {
        JSONObject data = json(ago(HOUR));
        data.remove("permalink");

        // Removing permalink stops parsing there without throwing. Title and author, read before
        // it, are set, while the url, comment count, date and media keep their defaults.
        Post post = new Post(data, app);

        assertEquals("Snow", post.getTitle());
        assertEquals("Ann", post.getAuthor().name);
        assertNull(post.getURL());
        assertEquals(0, post.getComments_count());
        assertNull(post.getDate());
        assertNull(post.getMedias());
    }

    @Test
    public void unreadableDateGivesNoLabel() throws Exception {
        // An unreadable date, unlike a missing key, does not stop parsing; later fields such as
        // the excerpt are still read.
        Post post = new Post(json("yesterday"), app);

        assertNull(post.getDate());
        assertEquals("", post.getStr_date());
        assertEquals("Fresh snow", post.getExcerpt());
    }

    @Test
    public void postFromDatabaseRow() {
        // The columns are named c0 to c15, so these assertions hold only if Post reads the cursor
        // by position.
        String[] columns = new String[16];
        for (int i = 0; i < 16; i++) {
            columns[i] = "c" + i;
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        // By position: 1 id, 2 title, 3 content, 4 author JSON, 5 url, 6 date, 7 image url, 9
        // description, 11 comment count, 12 tab, 14 custom1, 15 excerpt.
        cursor.addRow(Arrays.asList(0, 5, "Snow", "<p>Deep</p>", "{\"id\":7,\"name\":\"Ann\"}",
                "https://site/snow", ago(2 * HOUR + 60 * 1000L), "", null, "desc", null, 3, "news", null, "Alps", "Fresh"));
        cursor.addRow(Arrays.asList(0, 6, "Ice", "", "not json", "https://site/ice", ago(HOUR),
                "https://site/ice.jpg", null, "", null, 0, "", null, "", ""));

        cursor.moveToFirst();
        Post post = new Post(cursor, app);
        assertEquals(5, post.getId());
        assertEquals("Snow", post.getTitle());
        assertEquals("Ann", post.getAuthor().name);
        assertEquals("https://site/snow", post.getURL());
        assertEquals("desc", post.getPost_description());
        assertEquals(3, post.getComments_count());
        assertEquals("news", post.getTab());
        assertEquals("Alps", post.getCustom1());
        assertEquals("Fresh", post.getExcerpt());
        assertEquals("2 hours ago", post.getStr_date());
        // An empty image url leaves no image list, while the video list is empty rather than null.
        assertNull(post.getMedias().list_images);
        assertEquals(0, post.getMedias().list_videos.size());

        cursor.moveToNext();
        Post other = new Post(cursor, app);
        // Author text that is not a JSON object gives a null author instead of failing the row.
        assertNull(other.getAuthor());
        assertEquals("https://site/ice.jpg", other.getMedias().getList_images().get(0).getBig_thumb_url());
    }

    @Test
    public void computeDiffSplitsIntoUnits() {
        // 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1, which is one of each unit from a
        // day down to a millisecond.
        Map<TimeUnit, Long> diff = Post.computeDiff(new Date(0), new Date(90061001L));

        // Units come in order from days to nanoseconds, each holding only the remainder after the
        // larger units.
        assertEquals(Arrays.asList(TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS,
                TimeUnit.MILLISECONDS, TimeUnit.MICROSECONDS, TimeUnit.NANOSECONDS), Arrays.asList(diff.keySet().toArray()));
        assertEquals(Arrays.asList(1L, 1L, 1L, 1L, 1L, 0L, 0L), Arrays.asList(diff.values().toArray()));
    }
}
