/*
 * Models a single post and builds it either from a JSON object or from a database cursor row,
 * filling the same public fields in both cases. Each constructor parses the raw date text through
 * getDateFromRawValue, which applies the time zone setting, and then setDateString turns that date
 * into a relative label such as a count of hours or days, stored once in str_date. Media holds the
 * post's images and videos, categories start as an empty list, and comments stay null until set.
 * computeDiff is a standalone helper that splits a time span into parts per time unit.
 */
package com.zalverel.object;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalverel.android.zoneski.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.MLWebView;
import com.zalverel.tools.Utils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Serializable {
    public int id;
    public String title;
    public String content;
    /**
     * Images and videos together; the JSON constructor fills both from arrays, while the cursor
     * constructor keeps at most one image and an empty video list.
     */
    public Media medias;
    public User author;
    public Date date;
    /**
     * Relative label computed once at construction from date and the current time; nothing
     * refreshes it later, so it grows stale while the object is kept.
     */
    public String str_date;
    public String type;
    /**
     * Neither constructor assigns this list, so it stays null until setList_comments is called.
     */
    public List<Comment> list_comments;
    public List<Category> list_categories;
    public boolean is_favorite;
    public String url;
    public String post_description;
    public int comments_count;
    public String tab;
    public String custom1;
    public String excerpt;

    public MLWebView parentWebView;

    /**
     * Key names of the JSON object read by the JSON constructor; "comments-count" uses a hyphen,
     * unlike the other keys.
     */
    public static class POST_FIELDS {
        public static String POST_ID = "post_id";
        public static String TITLE = "title";
        public static String CONTENT = "content";
        public static String AUTHOR = "author";
        public static String PERMALINK = "permalink";
        public static String DATE = "date";
        public static String IMAGES = "images";
        public static String VIDEOS = "videos";
        public static String POST_DESCRIPTION = "post_description";
        public static String CATEGORIES = "categories";
        public static String COMMENTS_COUNT = "comments-count";
        public static String TAB = "tab";
        public static String CUSTOM1 = "custom1";
        public static String EXCERPT = "excerpt";
    }

    public Post() {
    }

    /**
     * getString, getInt and getJSONArray throw JSONException when a key is missing or has the
     * wrong type; the catch then logs it and the constructor returns normally, leaving every later
     * field at its default (null, 0 or false). Only post_id, post_type, custom1 and excerpt use
     * opt methods, which give 0 or an empty string when absent.
     */
    public Post(JSONObject json_data, Context context) {
        try {
            this.id = json_data.optInt(POST_FIELDS.POST_ID);
            this.title = json_data.getString(POST_FIELDS.TITLE);
            this.content = json_data.getString(POST_FIELDS.CONTENT);
            this.author = new User(json_data.getJSONObject(POST_FIELDS.AUTHOR));
            this.url = json_data.getString(POST_FIELDS.PERMALINK);
            this.is_favorite = false;
            this.comments_count = json_data.getInt(POST_FIELDS.COMMENTS_COUNT);
            this.tab = "";
            this.type = json_data.optString("post_type");
            this.date = getDateFromRawValue(json_data.getString(POST_FIELDS.DATE));
            this.str_date = setDateString(this.date, context);

            List<Image> list_images = new ArrayList<Image>();
            List<Video> list_videos = new ArrayList<Video>();

            // Both arrays are required: a missing images key stops parsing before the videos,
            // media and categories are set, so medias stays null.
            JSONArray json_images = json_data.getJSONArray(POST_FIELDS.IMAGES);
            int i = 0;
            for (i = 0; i < json_images.length(); i++) {
                list_images.add(new Image(json_images.getJSONObject(i)));
            }

            JSONArray json_videos = json_data.getJSONArray(POST_FIELDS.VIDEOS);
            for (i = 0; i < json_videos.length(); i++) {
                // Videos arrive as plain strings, whereas each image is a nested object.
                list_videos.add(new Video(json_videos.getString(i)));
            }

            this.medias = new Media(list_images, list_videos);
            this.list_categories = new ArrayList<Category>();

            this.custom1 = json_data.optString(POST_FIELDS.CUSTOM1, "");

            this.excerpt = json_data.optString(POST_FIELDS.EXCERPT, "");


        } catch (JSONException ex) {
            Crashlytics.logException(ex);
            Log.e("PARSING POST", "Error parsing data for post " + ex.toString());
        }
    }

    /**
     * Returns null when the text does not match the pattern, after reporting the ParseException;
     * setDateString then sees a null date field and yields an empty label. The pattern uses kk,
     * the hour field that runs from 1 to 24.
     */
    private Date getDateFromRawValue(String rawDate) throws NullPointerException {
        String timeZone = Utils.SettingsUtils.getTimeZone();

        String dateFormat = "yyyy-MM-dd kk:mm:ss";
        String dateToParse = rawDate;

        // The time zone setting must be a decimal number of hours. Example: "5.5" gives hours 5
        // and minutes 30, so "+0530" is appended and matched by ZZ (RFC 822). Without a setting,
        // the text is read in the device's default time zone.
        if (!TextUtils.isEmpty(timeZone)) {
            dateFormat += "ZZ";
            double timeZoneVal = Double.parseDouble(timeZone);
            int hours = (int) timeZoneVal;
            // Truncation drops any fraction below a minute: "5.75" gives 45 minutes, and "5.999"
            // gives 59.
            int minutes = (int) ((timeZoneVal - hours) * 60);
            // The sign comes from the value, so "-0.5" gives "-0030".
            String timeZoneJava = String.format(Locale.ENGLISH, "%s%02d%02d", timeZoneVal < 0 ? "-" : "+", Math.abs(hours), Math.abs(minutes));

            dateToParse += timeZoneJava;
        }

        // A new formatter is made on each call, since SimpleDateFormat keeps mutable state and
        // cannot be shared between threads.
        DateFormat format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        Date date = null;
        try {
            date = format.parse(dateToParse);
        } catch (ParseException ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        return date;
    }

    /**
     * Compares the yyyy-MM-dd text of both dates in the default time zone, so any two moments on
     * the same local calendar day match whatever their times.
     */
    private boolean isToday(Date date) {
        Date today = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        return format.format(today).equals(format.format(date));
    }

    /**
     * Moves now forward by exactly 24 hours (86400000 ms) and then compares local day text as
     * isToday does.
     */
    private boolean isTomorrow(Date date) {
        Date today = new Date();
        today.setTime(today.getTime() + 86400000L);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        return format.format(today).equals(format.format(date));
    }

    /**
     * Builds a relative label from string resources, putting the count in place of _X_. The date
     * field must be set, because the differences below use that field; an unreadable date (null)
     * gives an empty label. post_date is only used for the future-date format.
     */
    private String setDateString(Date post_date, Context context) {
        if (date == null) {
            return "";
        }
        Date current_date = new Date();

        Calendar cal_post_date = new GregorianCalendar();
        cal_post_date.setTime(date);

        Calendar cal_current_date = new GregorianCalendar();
        cal_current_date.setTime(current_date);

        // Years are a difference of calendar fields and months count whole months, while minutes
        // to weeks are elapsed periods truncated by integer division. Example: a post from 31
        // December seen on 1 January gives years 1 but months 0. With under 48 hours elapsed, it
        // ends at the one-day or hours branch rather than "one year ago".
        long years_between_diff = cal_current_date.get(Calendar.YEAR) - cal_post_date.get(Calendar.YEAR);
        // Example: posted 15 March and now 10 May gives years 0 and months 2; posted 20 March and
        // now 10 May gives 2 first, then day 10 < 20 lowers it to 1.
        long months_between_diff = ((12 * years_between_diff) + cal_current_date.get(Calendar.MONTH)) - cal_post_date.get(Calendar.MONTH);
        if (cal_current_date.get(Calendar.DAY_OF_MONTH) < cal_post_date.get(Calendar.DAY_OF_MONTH)) {
            months_between_diff--;
        }

        // Negative when the post date lies in the future.
        long diffInMils = current_date.getTime() - date.getTime();

        long minutes_between_diff = diffInMils / (60 * 1000);
        long hours_between_diff = diffInMils / (3600 * 1000);
        long days_between_diff = diffInMils / (24 * 3600 * 1000);
        long weeks_between_diff = days_between_diff / 7;

        String res_str_date = "";
        // Integer division truncates toward zero, so only dates at least one minute ahead reach
        // this absolute dd/MM/yy branch; a date 30 seconds ahead gives minutes 0 and ends at the
        // one-minute label.
        if (minutes_between_diff < 0) {
            SimpleDateFormat simpl = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
            return simpl.format(post_date);
        } else if (years_between_diff > 1) {
            String tmp_years_ago = BaseApplication.getInstance().getString(R.string.years_ago);
            res_str_date = tmp_years_ago.replace("_X_", years_between_diff + "");
        } else if (years_between_diff == 1 && months_between_diff >= 12) {
            res_str_date = BaseApplication.getInstance().getString(R.string.one_year_ago);
        } else if (months_between_diff > 1) {
            String tmp_months_ago = BaseApplication.getInstance().getString(R.string.months_ago);
            res_str_date = tmp_months_ago.replace("_X_", months_between_diff + "");
        } else if (months_between_diff == 1 && weeks_between_diff != 1 && days_between_diff > 30) {
            res_str_date = BaseApplication.getInstance().getString(R.string.one_month_ago);
        } else if (weeks_between_diff > 1) {
            String tmp_weeks_ago = BaseApplication.getInstance().getString(R.string.weeks_ago);
            res_str_date = tmp_weeks_ago.replace("_X_", weeks_between_diff + "");
        } else if (weeks_between_diff == 1 && days_between_diff >= 7) {
            res_str_date = BaseApplication.getInstance().getString(R.string.one_week_ago);
        } else if (days_between_diff > 1) {
            String tmp_days_ago = BaseApplication.getInstance().getString(R.string.days_ago);
            res_str_date = tmp_days_ago.replace("_X_", days_between_diff + "");
        } else if (days_between_diff == 1 && hours_between_diff >= 24) {
            res_str_date = BaseApplication.getInstance().getString(R.string.one_day_ago);
        } else if (hours_between_diff > 1) {
            String tmp_hours_ago = BaseApplication.getInstance().getString(R.string.hours_ago);
            res_str_date = tmp_hours_ago.replace("_X_", hours_between_diff + "");
        } else if (hours_between_diff == 1 && minutes_between_diff >= 60) {
            res_str_date = BaseApplication.getInstance().getString(R.string.one_hour_ago);
        } else if (minutes_between_diff > 1) {
            String tmp_minutes_ago = BaseApplication.getInstance().getString(R.string.minutes_ago);
            res_str_date = tmp_minutes_ago.replace("_X_", minutes_between_diff + "");
        } else {
            res_str_date = BaseApplication.getInstance().getString(R.string.one_minute_ago);
        }
        return res_str_date;
    }

    /**
     * Reads columns by fixed position, so the query behind the cursor must return them in this
     * order and the cursor must already sit on a row; columns 0, 8, 10 and 13 are not read.
     */
    public Post(Cursor cursor, Context context) {
        this.id = cursor.getInt(1);
        this.title = cursor.getString(2);
        this.content = cursor.getString(3);
        this.url = cursor.getString(5);
        this.is_favorite = false;
        this.post_description = cursor.getString(9);
        this.comments_count = cursor.getInt(11);
        this.tab = cursor.getString(12);
        this.custom1 = cursor.getString(14);
        this.excerpt = cursor.getString(15);
        this.date = getDateFromRawValue(cursor.getString(6));
        this.str_date = setDateString(this.date, context);
        // The author is stored as encoded text in column 4 and rebuilt by User.decodeForSQLite.
        this.author = User.decodeForSQLite(cursor.getString(4));

        this.medias = new Media();
        String url_img = cursor.getString(7);
        // Only an empty string counts as no image; a null column value is not equal to "" and goes
        // on to the Image constructor. When the string is empty, list_images keeps whatever the
        // no-argument Media constructor set.
        if (!"".equals(url_img)) {
            getMedias().list_images = new ArrayList<Image>();
            getMedias().getList_images().add(new Image(url_img));
        }
        // Videos are not stored in the row, so this list always starts empty.
        getMedias().list_videos = new ArrayList<Video>();
        this.list_categories = new ArrayList<Category>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Media getMedias() {
        return medias;
    }

    public void setMedias(Media medias) {
        this.medias = medias;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Does not recompute str_date, which keeps describing the date set at construction.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public String getStr_date() {
        return str_date;
    }

    public void setStr_date(String str_date) {
        this.str_date = str_date;
    }

    public List<Comment> getList_comments() {
        return list_comments;
    }

    public void setList_comments(List<Comment> list_comments) {
        this.list_comments = list_comments;
    }

    public boolean isIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(boolean is_favorite) {
        this.is_favorite = is_favorite;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String uRL) {
        this.url = uRL;
    }

    public int getComments_count() {
        return comments_count;
    }

    public void setComments_count(int comments_count) {
        this.comments_count = comments_count;
    }

    public String getPost_description() {
        return post_description;
    }

    public void setPost_description(String post_description) {
        this.post_description = post_description;
    }

    public List<Category> getList_categories() {
        return list_categories;
    }

    public void setList_categories(List<Category> list_categories) {
        this.list_categories = list_categories;
    }

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }


    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public String getCustom1() {
        return this.custom1;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public String getExcerpt() {
        return this.excerpt;
    }

    /**
     * Leaves out type, custom1, excerpt and parentWebView, and includes content whole, so the text
     * can be long.
     */
    @Override
    public String toString() {
        return "Post [id=" + id + ", title=" + title + ", content="
                + content + ", medias=" + medias + ", author=" + author
                + ", date=" + date + ", str_date=" + str_date
                + ", list_comments=" + list_comments + ", list_categories="
                + list_categories + ", is_favorite=" + is_favorite + ", url="
                + url + ", post_description=" + post_description
                + ", comments_count=" + comments_count + ", tab=" + tab + "]";
    }

    /**
     * Splits date2 minus date1 greedily from the largest unit to the smallest, each unit taking
     * what it can and passing the remainder on. Example: 90061001 ms gives DAYS 1, HOURS 1,
     * MINUTES 1, SECONDS 1, MILLISECONDS 1, and 0 for MICROSECONDS and NANOSECONDS. A negative
     * span gives parts of zero or below, since convert truncates toward zero.
     */
    public static Map<TimeUnit, Long> computeDiff(Date date1, Date date2) {

        long diffInMillies = date2.getTime() - date1.getTime();

        // EnumSet iterates in declaration order, NANOSECONDS up to DAYS, so reversing it starts
        // the loop at DAYS.
        List<TimeUnit> units = new ArrayList<TimeUnit>(EnumSet.allOf(TimeUnit.class));
        Collections.reverse(units);

        // LinkedHashMap keeps insertion order, so callers iterate the parts from DAYS down.
        Map<TimeUnit, Long> result = new LinkedHashMap<TimeUnit, Long>();
        long milliesRest = diffInMillies;
        for (TimeUnit unit : units) {

            long diff = unit.convert(milliesRest, TimeUnit.MILLISECONDS);
            long diffInMilliesForUnit = unit.toMillis(diff);
            milliesRest = milliesRest - diffInMilliesForUnit;

            result.put(unit, diff);
        }
        return result;

    }

}
