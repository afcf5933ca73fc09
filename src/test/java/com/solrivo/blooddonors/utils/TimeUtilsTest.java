/*
 * Robolectric tests of the relative time text. Each timestamp is made by subtracting a span from
 * the current time and formatting it, and the expected text counts that span in its largest whole
 * unit; ISO text, unreadable text, empty text and null are checked too.
 */
package com.solrivo.blooddonors.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    /**
     * Formats the moment lying millis before now as yyyy-MM-dd HH:mm:ss with US digits.
     */
    private static String ago(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void timeAgoCountsInTheLargestWholeUnit() {
        long minute = 60_000L, hour = 60 * minute, day = 24 * hour;
        assertEquals("এইমাত্র", TimeUtils.timeAgo(ago(5_000)));
        // Leftover parts are dropped: 5 minutes 10 seconds gives 5 minutes, 29 days gives 4 weeks
        // since 29 / 7 = 4, 65 days gives 2 months and 400 days gives 1 year.
        assertEquals("5 মিনিট আগে", TimeUtils.timeAgo(ago(5 * minute + 10_000)));
        assertEquals("3 ঘণ্টা আগে", TimeUtils.timeAgo(ago(3 * hour + minute)));
        assertEquals("2 দিন আগে", TimeUtils.timeAgo(ago(2 * day + hour)));
        assertEquals("4 সপ্তাহ আগে", TimeUtils.timeAgo(ago(29 * day)));
        assertEquals("2 মাস আগে", TimeUtils.timeAgo(ago(65 * day)));
        assertEquals("1 বছর আগে", TimeUtils.timeAgo(ago(400 * day)));
    }

    @Test
    public void timeAgoAcceptsIsoTextAndPassesUnreadableTextThrough() {
        // A trailing Z is UTC, whatever the device's zone.
        TimeZone zone = TimeZone.getDefault();
        // Dhaka is six hours ahead of UTC, so a Z time misread as local would be hours off and
        // miss the 10-minute result.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dhaka"));
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            assertEquals("10 মিনিট আগে", TimeUtils.timeAgo(utc.format(new Date(System.currentTimeMillis() - 10 * 60_000L - 5_000))));
        } finally {
            TimeZone.setDefault(zone);
        }
        // Text that cannot be parsed is returned unchanged, and empty or null gives an empty
        // string.
        assertEquals("yesterday", TimeUtils.timeAgo("yesterday"));
        assertEquals("", TimeUtils.timeAgo(""));
        assertEquals("", TimeUtils.timeAgo(null));
    }
}
