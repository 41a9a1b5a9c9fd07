package com.welvotra.dairyqueen.mydq.errorhandling;

/**
 * Errors types per service
 */
public class KnownErrors {
    /**
     * Errors for the createAccount service.
     */
    public static enum CreateAccountErrors {
        INVALID_PASSWORD,
        ACCOUNT_ALREADY_EXISTS,
        /**
         * Same string as LoginErrors.MIN_API_LEVEL_FAILED, which ErrorHandler uses to pick the
         * upgrade dialog.
         */
        MIN_API_LEVEL_FAILED
    }


    /**
     * Errors for the login service.
     */
    public static enum LoginErrors {
        ACCOUNT_LOCKED,
        CREDENTIAL_NOT_FOUND,
        MAX_ATTEMPTS_REACHED,
        UNAUTHORIZED,
        MIN_API_LEVEL_FAILED
    }

    /**
     * Errors for adding a card.
     */
    public static enum AddCardErrors {
        INVALID_CREDIT_CARD_NUMBER,
        INVALID_CVV,
        MAX_ATTEMPTS_REACHED
    }

    /**
     * Errors for the verifyPassword service.
     */
    public static enum VerifyPasswordErrors {
        ACCOUNT_LOCKED,
        UNAUTHORIZED
    }

    /**
     * Errors for the topUp service.
     */
    public static enum TopUpErrors {
        UNAUTHORIZED,
        ACCOUNT_LOCKED,
        MAX_BALANCE_EXCEEDED,
        DAILY_LIMIT_MAX_AMOUNT_EXCEEDED
    }

    public enum TransactionErrors {
        MAX_BALANCE_EXCEEDED,
        DAILY_LIMIT_MAX_AMOUNT_EXCEEDED
    }

}
