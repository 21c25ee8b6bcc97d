package com.valvilio.android.customer.utils;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time conversions. Server times are UTC. Parsing reads a leading match, so the pattern
 * "yyyy-MM-dd'T'HH:mm:ss" also reads "2020-05-01T10:00:00.000Z".
 */
public class TimeUtils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private TimeUtils() {
    }

    /**
     * Returns null for null text or text that does not match; a null zone means the device zone.
     */
    private static Date parse(String time, String format, TimeZone timeZone) {
        if (TextUtils.isEmpty(time)) {
            return null;
        }
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
        if (timeZone != null) {
            parser.setTimeZone(timeZone);
        }
        try {
            return parser.parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(Date date, String format) {
        return date == null ? "" : new SimpleDateFormat(format, Locale.ENGLISH).format(date);
    }

    /**
     * Reads a UTC time and writes it in the device zone, so "10:00" with "kk:mm" and "hh:mm a"
     * gives "03:30 PM" in India. Returns "" when the time is null or does not match.
     */
    public static String getTime(String time, String inFormat, String outFormat) {
        return format(parse(time, inFormat, UTC), outFormat);
    }

    /**
     * The same UTC to device zone conversion as getTime, used for the order's slot and date.
     */
    public static String getTimeZoneForReviewOrder(String time, String inFormat, String outFormat) {
        return getTime(time, inFormat, outFormat);
    }

    /**
     * Rewrites a date in another pattern with no zone change, so "05/01/2020" with "MM/dd/yyyy"
     * and "dd MMMM" gives "01 May". Returns "" when the date is null or does not match.
     */
    public static String convertDateFormat(String date, String inFormat, String outFormat) {
        return format(parse(date, inFormat, null), outFormat);
    }

    /**
     * Reads a UTC time and cuts it down to outFormat in the device zone, so two times on the same
     * local day give equal dates with "dd MMM yyyy". Returns null when the time does not match.
     */
    public static Date getDate(String time, String inFormat, String outFormat) {
        return parse(getTime(time, inFormat, outFormat), outFormat, null);
    }

    /**
     * Reads the time in the device zone. Returns null when it is null or does not match.
     */
    public static Date getDateTimeFromString(String time, String format) {
        return parse(time, format, null);
    }

    public static boolean isToday(String date, String format) {
        return isDaysFromToday(date, format, 0);
    }

    public static boolean isTomorrow(String date, String format) {
        return isDaysFromToday(date, format, 1);
    }

    private static boolean isDaysFromToday(String date, String format, int days) {
        Date parsed = parse(date, format, null);
        if (parsed == null) {
            return false;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(parsed);
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, days);
        return day.get(Calendar.YEAR) == expected.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == expected.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Epoch milliseconds as relative text such as "5 minutes ago". 0 (no time) gives "".
     */
    public static String getTimeInAgoFormat(long timestamp) {
        if (timestamp <= 0) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
