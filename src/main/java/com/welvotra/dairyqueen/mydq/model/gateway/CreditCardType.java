/*
 * The four card brands as plain constants, with no fields or methods.
 */
package com.welvotra.dairyqueen.mydq.model.gateway;

public enum CreditCardType {
    VISA, MASTERCARD, AMERICANEXPRESS, DISCOVER;
}
