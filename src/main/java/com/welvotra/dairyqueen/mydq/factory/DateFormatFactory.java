package com.welvotra.dairyqueen.mydq.factory;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Factory for the date format.
 */
public class DateFormatFactory {
    /**
     * Gets a date format for the pattern using the default locale.
     */
    public static DateFormat getDateFormat(DatePattern pattern) {
        return getDateFormat(pattern, null);
    }

    /**
     * Gets a date format for the pattern using the locale of the given context, if any.
     */
    public static DateFormat getDateFormat(DatePattern pattern, Context ctx) {
        // The context's configured locale wins. A null context uses the JVM default locale.
        Locale locale = (ctx != null ? ctx.getResources().getConfiguration().locale : Locale.getDefault());
        // A new instance is returned on every call because SimpleDateFormat keeps mutable state.
        // Callers never share one.
        return new SimpleDateFormat(pattern.getPattern(), locale);
    }

    /**
     * The type of Patterns.
     */
    public static enum DatePattern {
        SHORT_YMD("yyyy-MM-dd"),
        SHORT_MDY("MM/dd/yyyy"),
        FULL_MY("MMM dd, yyyy"),
        /**
         * Quoted text is literal. hh is the 12-hour clock, and aa adds the AM/PM marker.
         */
        LONG_WITHOUT_SECONDS("MMMM dd',' yyyy 'at' hh:mm aa");

        private final String pattern;

        private DatePattern(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }
}
