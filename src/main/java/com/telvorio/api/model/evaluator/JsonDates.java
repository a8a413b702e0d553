package com.telvorio.api.model.evaluator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Model dates are kept as the server sends them: ISO 8601 strings such as
 * "2026-12-01T14:30:00Z", "2026-12-01T14:30:00.250+01:00" or a plain "2026-12-01" (UTC).
 */
public final class JsonDates {
    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
    };

    private JsonDates() {
    }

    /**
     * Null for a null, empty or unreadable value.
     */
    public static Date parse(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * Milliseconds of the date, or Long.MIN_VALUE when there is none, so undated items sort
     * as oldest.
     */
    public static long millis(String value) {
        Date date = parse(value);
        return date != null ? date.getTime() : Long.MIN_VALUE;
    }
}
