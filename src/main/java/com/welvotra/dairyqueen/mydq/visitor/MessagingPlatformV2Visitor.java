package com.welvotra.dairyqueen.mydq.visitor;

import android.util.Log;

import com.dradelio.libdroid.tools.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class for date parsing, as defined by MP v2 contract.
 *
 */
public class MessagingPlatformV2Visitor {
    private static final String TAG = MessagingPlatformV2Visitor.class.getSimpleName();

    /**
     * The 'Z' is a literal here, so the formatter must be set to UTC for that suffix to hold.
     */
    private static final String REQUEST_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static SimpleDateFormat REQUEST_DATE_FORMAT;

    /**
     * Unquoted Z parses a numeric offset such as -0500, so no fixed time zone is set.
     */
    private static final String RESPONSE_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static SimpleDateFormat RESPONSE_DATE_FORMAT;

    /**
     * Created on first call and reused after that. Locale.US keeps parsing and output independent
     * of the device locale.
     */
    public static SimpleDateFormat getRequestDateFormat() {
        if (REQUEST_DATE_FORMAT == null) {
            REQUEST_DATE_FORMAT = new SimpleDateFormat(REQUEST_DATE_PATTERN, Locale.US);
            REQUEST_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return REQUEST_DATE_FORMAT;
    }

    public static SimpleDateFormat getResponseDateFormat() {
        if (RESPONSE_DATE_FORMAT == null) {
            RESPONSE_DATE_FORMAT = new SimpleDateFormat(RESPONSE_DATE_PATTERN, Locale.US);
        }

        return RESPONSE_DATE_FORMAT;
    }

    /**
     * Parses a string date of the server response date format.
     * If the date is empty or the parse process fails, the default date is returned.
     * @param date
     * @param defaultDate
     * @return requested date or default date
     */
    public static Date parseResponseDate(String date, Date defaultDate) {
        // Returns defaultDate, which may be null, on empty input or a parse failure. Both cases
        // are logged and never thrown.
        Date parsedDate = defaultDate;
        if (StringUtils.isEmpty(date)) {
            Log.e(TAG, "empty response date");
        }
        else {
            try {
                parsedDate = getResponseDateFormat().parse(date);
            } catch (ParseException e) {
                Log.e(TAG, "Could not parse response date " + date, e);
            }
        }
        return parsedDate;
    }
}
