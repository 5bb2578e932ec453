/*
 * Formats a millisecond timestamp as date and time (medium date, short time), as date only, or as
 * time only. Each call builds a new DateFormat, so each result reflects the default locale and
 * time zone at the moment of the call.
 */
package com.cyvibex.core.tools;

import java.text.DateFormat;
import java.util.Date;

/**
 * Times in milliseconds as text in the device's locale and time zone.
 */
public class Tools {

    public static String timestampToDateTimeString(long timestamp) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timestamp));
    }

    public static String timestampToDateString(long timestamp) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timestamp));
    }

    public static String timestampToTimeString(long timestamp) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(timestamp));
    }
}
