/*
 * Normalizes feed date strings into UTC text that sorts by time. ISO 8601 forms are read with a
 * regex and built into a UTC Calendar, then RFC 822 forms are tried with SimpleDateFormat.
 * Anything else, or null, yields the current time.
 */
package com.melroria.ticketslkcmapps;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Feed dates in one sortable form, "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public final class DateUtil {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    // ISO 8601 / W3C: a date, optionally a time with seconds and fraction, optionally a zone.
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,]\\d+)?)?)?\\s*([Zz]|([+-])(\\d{2}):?(\\d{2}))?");

    // RFC 822 after its optional day name; 'z' takes zone names such as GMT, 'Z' numeric offsets.
    private static final String[] RFC_822 = {
            "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm z", "d MMM yyyy HH:mm Z"};

    /**
     * A new formatter per call, since SimpleDateFormat instances are not thread-safe.
     */
    private static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(UTC);
        return format.format(date);
    }

    public static String currentDate() {
        return format(new Date());
    }

    /**
     * Reads an RFC 822 or ISO 8601 date; one it can't read gives currentDate().
     */
    public static String normalizeDate(String value) {
        if (value == null) {
            return currentDate();
        }
        value = value.trim();
        Matcher iso = ISO_8601.matcher(value);
        if (iso.matches()) {
            Calendar calendar = Calendar.getInstance(UTC, Locale.US);
            // clear() zeroes the milliseconds and every field that set() doesn't fill, which
            // getInstance had set to now; months are zero-based, hence minus 1, and absent time
            // parts count as 0.
            calendar.clear();
            calendar.set(Integer.parseInt(iso.group(1)), Integer.parseInt(iso.group(2)) - 1,
                    Integer.parseInt(iso.group(3)), number(iso.group(4)), number(iso.group(5)),
                    number(iso.group(6)));
            if (iso.group(8) != null) {
                // A local time ahead of UTC is moved back: 10:00+05:30 gives 330 minutes and 04:30
                // UTC; a Z or no zone leaves the time as it is.
                int offsetMinutes = number(iso.group(9)) * 60 + number(iso.group(10));
                calendar.add(Calendar.MINUTE, iso.group(8).equals("+") ? -offsetMinutes : offsetMinutes);
            }
            return format(calendar.getTime());
        }
        // Drops a leading day name such as "Tue, " that the patterns don't expect.
        String rfc = value.replaceFirst("^[A-Za-z]+,\\s*", "");
        for (String pattern : RFC_822) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(UTC);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(rfc, position);
            // Only a parse that consumes the whole string counts, so trailing text rejects a
            // pattern and the next one is tried.
            if (date != null && position.getIndex() == rfc.length()) {
                return format(date);
            }
        }
        return currentDate();
    }

    private static int number(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }
}
