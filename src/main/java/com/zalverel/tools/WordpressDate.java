/*
 * A single shared formatter that turns a post's Date into medium date and short time text; the
 * format is fetched on each call, so it follows the device locale in effect at that moment.
 */
package com.zalverel.tools;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows a post's date as date and time in the device's locale.
 */
public class WordpressDate {

    private static final WordpressDate instance = new WordpressDate();

    private WordpressDate() {
    }

    public static WordpressDate getInstance() {
        return instance;
    }

    /** An unreadable post date (null) gives an empty text, as the relative label does. */
    public String parse(Date date) {
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
