package com.E.L.I.lab.dev3939.andapps101;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the publication date text of an episode: RFC 822 as in RSS pubDate
 * ("Wed, 02 Oct 2002 13:00:00 GMT") or RFC 3339 ("2002-10-02T13:00:00.5+01:00").
 */
public final class DateParser {

    /** Tried after the day name is cut off, so that a wrong day name does not fail the date. */
    private static final String[] RFC822_PATTERNS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm z"
    };

    private static final Pattern DAY_OF_WEEK = Pattern.compile("^[A-Za-z]{3},\\s*");

    private static final Pattern RFC3339 = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})[Tt ](\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?([Zz]|[+-]\\d{2}:?\\d{2})");

    /** Returns the date, or null when the text is in neither form. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();

        Matcher matcher = RFC3339.matcher(text);
        if (matcher.matches()) {
            String zone = matcher.group(4);
            zone = (zone.equalsIgnoreCase("Z") ? "+0000" : zone.replace(":", ""));
            Date date = parse(matcher.group(1) + "T" + matcher.group(2) + zone, "yyyy-MM-dd'T'HH:mm:ssZ");
            if (date != null && matcher.group(3) != null) {
                // The fraction of a second, to millisecond precision.
                String fraction = (matcher.group(3).substring(1) + "00").substring(0, 3);
                date.setTime(date.getTime() + Integer.parseInt(fraction));
            }
            return date;
        }

        String dayless = DAY_OF_WEEK.matcher(text).replaceFirst("");
        for (String pattern : RFC822_PATTERNS) {
            Date date = parse(dayless, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
