/*
 * Tries a fixed list of date patterns in order, with the US locale and strict parsing, and returns
 * the first result that consumes the whole trimmed text.
 */
package com.mivorio.dev476632.app507918;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that episodes carry: RSS publication dates (RFC 822, with or without the day
 * name), ISO dates and plain years.
 */
public final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    /**
     * Null for null, empty or unreadable text; the whole text must match one pattern.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String pattern : PATTERNS) {
            // A new format for each pattern and call means no SimpleDateFormat is shared, as that
            // class is not thread-safe; the US locale fixes English day and month names.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as day 32 instead of rolling them
            // over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The end check rejects partial matches: "2021-05-01 extra" reads a date from its
            // front but leaves text behind, so every pattern fails and null is returned.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
