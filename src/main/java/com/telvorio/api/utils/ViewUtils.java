package com.telvorio.api.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.telvorio.api.model.evaluator.JsonDates;

import java.util.Date;

/**
 * Dates for display, in the device's locale and 12/24-hour setting. Model dates are the server's
 * ISO 8601 strings; one that is missing or unreadable shows as an empty text.
 */
public class ViewUtils {
    public static String makeDate(Context context, String isoDate) {
        Date date = JsonDates.parse(isoDate);
        return date == null ? "" : DateFormat.getMediumDateFormat(context).format(date);
    }

    public static String makeDateTime(Context context, String isoDate) {
        Date date = JsonDates.parse(isoDate);
        return date == null ? "" : DateFormat.getMediumDateFormat(context).format(date) + " " + makeTimeShort(context, date);
    }

    public static String makeTimeShort(Context context, Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }
}
