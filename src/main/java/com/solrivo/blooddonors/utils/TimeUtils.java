/*
 * Turns server date strings into display text: a Bengali or English relative age, a short
 * date-time, or both combined. Every method parses through parseDate, which tries three patterns
 * after stripping T and Z. Null or empty input yields "", and input that cannot be parsed is
 * returned unchanged. getFullTimeInfo joins the output of formatDateTime and getTimeAgoBengali.
 */
package com.solrivo.blooddonors.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    // Alias of getTimeAgoBengali
    public static String timeAgo(String dateStr) {
        return getTimeAgoBengali(dateStr);
    }

    // ==============================
    // বাংলায় Relative Time
    // ==============================
    public static String getTimeAgoBengali(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return "";
        try {
            Date date = parseDate(dateStr);
            if (date == null) return dateStr;

            // A date in the future gives a negative difference, so seconds < 30 holds and the
            // "just now" text is returned.
            long timeDiff = System.currentTimeMillis() - date.getTime();
            long seconds = timeDiff / 1000;
            long mins = seconds / 60;
            long hours = mins / 60;
            long days = hours / 24;
            long weeks = days / 7;
            // For 29 days weeks is 4, giving weeks; for 45 days weeks is 6 and years 0, so months
            // = 45 / 30 = 1; for 364 days months is 12.
            long months = days / 30;   // approx (1 month ≈ 30 days)
            long years = days / 365;   // approx (1 year ≈ 365 days)

            if (seconds < 30) return "এইমাত্র";                 // Under 30 sec
            if (seconds < 60) return seconds + " সেকেন্ড আগে";  // Up to 59 sec
            if (mins < 60) return mins + " মিনিট আগে";          // Up to 59 min
            if (hours < 24) return hours + " ঘণ্টা আগে";        // Up to 23 hr
            if (days < 7) return days + " দিন আগে";            // Up to 6 days
            if (weeks < 5) return weeks + " সপ্তাহ আগে";        // Up to ~4 weeks
            if (years < 1) return months + " মাস আগে";          // Up to 12 months
            return years + " বছর আগে";                             // 1+ year
        } catch (Exception e) { }
        // Exceptions swallowed above also end here, with the raw string returned.
        return dateStr;
    }

    // ==============================
    // ইংরেজিতে Relative Time (যেমন 10 min ago)
    // ==============================
    public static String getTimeAgo(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return "";
        try {
            Date date = parseDate(dateStr);
            if (date != null) {
                long timeDiff = System.currentTimeMillis() - date.getTime();

                long seconds = timeDiff / 1000;
                // Ages under a minute are handled here because the platform call below works at
                // whole-minute resolution.
                if (seconds < 30) return "Just now";
                if (seconds < 60) return seconds + "s ago";

                // Uses the device locale and abbreviated units; the replacements only affect
                // English text, for example "10 min. ago" becomes "10 min ago".
                CharSequence timeAgoSpan = DateUtils.getRelativeTimeSpanString(
                        date.getTime(),
                        System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE);
                return timeAgoSpan.toString()
                        .replace("min.", "min").replace("hr.", "hr")
                        .replace("mins", "min").replace("hrs", "hr");
            }
        } catch (Exception e) { }
        return dateStr;
    }

    // ==============================
    // ফরম্যাট: 03 Jan, 03:08 AM
    // ==============================
    public static String formatDateTime(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return "";
        try {
            Date date = parseDate(dateStr);
            if (date != null) {
                // Month names and AM/PM follow the device locale, and the time is shown in the
                // device's time zone. A new formatter is created on each call.
                SimpleDateFormat outFormat = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());
                return outFormat.format(date);
            }
        } catch (Exception e) { }
        return dateStr;
    }

    // ==============================
    // উভয় তথ্য একসাথে: 03 Jan, 03:08 AM (4 ঘণ্টা আগে)
    // ==============================
    public static String getFullTimeInfo(String dateStr) {
        String formatted = formatDateTime(dateStr);
        String ago = getTimeAgoBengali(dateStr);

        // For null or empty input both parts are "", so the result is "".
        if (formatted.isEmpty()) return ago;
        if (ago.isEmpty()) return formatted;

        return formatted + " (" + ago + ")";
    }

    // Tries several date formats in order; a trailing Z marks the time as UTC
    private static Date parseDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return null;
        // UTC is detected before cleaning. "yyyy-MM-ddTHH:mm:ssZ" becomes "yyyy-MM-dd HH:mm:ss"
        // and is read as UTC; without the Z it is read in the device's default zone.
        boolean utc = dateStr.trim().endsWith("Z");
        // Every T and Z in the string is removed, not only the separator and the suffix.
        String cleanStr = dateStr.replace("T", " ").replace("Z", "").trim();
        SimpleDateFormat[] formats = {
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US),
                new SimpleDateFormat("yyyy-MM-dd", Locale.US)
        };

        // The longest pattern is tried first, because parse(String) ignores trailing text: the
        // date-only pattern would accept a full timestamp and drop its time. Trailing fractional
        // seconds are likewise ignored by the first pattern.
        for (SimpleDateFormat f : formats) {
            if (utc) f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date d = f.parse(cleanStr);
                if (d != null) return d;
            } catch (Exception ignored) { }
        }
        // Null when no pattern matches; each caller then returns the input string unchanged.
        return null;
    }
}
