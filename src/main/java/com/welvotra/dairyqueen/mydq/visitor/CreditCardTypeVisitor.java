/*
 * Works out a card's network from the leading digits of its number, and maps a network to a large
 * or a small drawable resource id. The type that getCreditCardType returns can be passed straight
 * into either lookup; null is a valid input to both.
 */
package com.welvotra.dairyqueen.mydq.visitor;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.gateway.CreditCardType;
import com.dradelio.libdroid.tools.StringUtils;

/**
 * Helper class for common operations on credit card numbers.
 *
 */
public class CreditCardTypeVisitor {
    /**
     * Tests prefixes with startsWith only and returns the first match. Null, empty or unmatched
     * input gives null. Length and digit content are not checked, so "6011..." gives DISCOVER,
     * "6012..." and "56..." give null, and "4x" gives VISA.
     */
    public static CreditCardType getCreditCardType(String creditCardNumber) {
        CreditCardType creditCardType = null;

        if (!StringUtils.isEmpty(creditCardNumber)) {

            // Accepts beginning numbers from Visa, MasterCard, American Express and Discover.

            if (creditCardNumber.startsWith("4")) {
                // No prefix set overlaps another, so the order of the branches does not change the
                // result.
                creditCardType = CreditCardType.VISA;
            }
            else if (creditCardNumber.startsWith("51") ||
                     creditCardNumber.startsWith("52") ||
                     creditCardNumber.startsWith("53") ||
                     creditCardNumber.startsWith("54") ||
                     creditCardNumber.startsWith("55")) {
                creditCardType = CreditCardType.MASTERCARD;
            }
            else if (creditCardNumber.startsWith("34") ||
                     creditCardNumber.startsWith("37")) {
                creditCardType = CreditCardType.AMERICANEXPRESS;
            }
            else if (creditCardNumber.startsWith("6011") ||
                     creditCardNumber.startsWith("644") ||
                     creditCardNumber.startsWith("65")) {
                creditCardType = CreditCardType.DISCOVER;
            }

        }
        return creditCardType;
    }

    /**
     * Null or any type not listed falls through to the default drawable, so this always returns a
     * usable resource id.
     */
    public static int getCreditCardTypeResourceId(CreditCardType creditCardType) {
        if (creditCardType == CreditCardType.AMERICANEXPRESS) {
            return R.drawable.ic_card_big_amex;
        }
        else if (creditCardType == CreditCardType.DISCOVER) {
            return R.drawable.ic_card_big_discover;
        }
        else if (creditCardType == CreditCardType.MASTERCARD) {
            return R.drawable.ic_card_big_master;
        }
        else if (creditCardType == CreditCardType.VISA) {
            return R.drawable.ic_card_big_visa;
        }
        else {
            return R.drawable.ic_card_big_default;
        }
    }

    /**
     * Calling equals on the constants keeps a null argument from throwing; null falls through like
     * any unlisted type.
     */
    public static int getCreditCardTypeSmallResourceId(CreditCardType creditCardType) {
        if (CreditCardType.VISA.equals(creditCardType)) {
            return R.drawable.ic_visa_small;
        }
        else if (CreditCardType.MASTERCARD.equals(creditCardType)) {
            return R.drawable.ic_mastercard_small;
        }
        else if (CreditCardType.AMERICANEXPRESS.equals(creditCardType)) {
            return R.drawable.ic_amex_small;
        }
        else if (CreditCardType.DISCOVER.equals(creditCardType)) {
            return R.drawable.ic_discover_small;
        }
        // The -1 sentinel is not a resource id, so callers must check for it before loading a
        // drawable.
        return -1;
    }
}
