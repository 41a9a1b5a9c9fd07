/*
 * Formats the current time as month/day/four-digit year for a wallet refresh label, using the
 * default locale and time zone.
 */
package com.welvotra.dairyqueen.mydq.visitor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper class for wallet-related queries.
 *
 */
public class WalletVisitor {
    private final static SimpleDateFormat DISPLAY_DATE_FORMAT
            = new SimpleDateFormat("MM/dd/yyyy");

    public static String getRefreshDate() {
        return DISPLAY_DATE_FORMAT.format(new Date());
    }
}
