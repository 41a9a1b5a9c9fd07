package com.welvotra.dairyqueen.mydq.errorhandling;

/**
 * An ErrorHandler entry: the text to show, or the server's own message, and what to run after.
 */
public class Error {
    private final String message;
    private final Runnable action;
    private boolean useServerSideErrorMessage;

    public Error(String message) {
        this(message, null);
    }

    public Error(String message, Runnable action) {
        this.message = message;
        this.action = action;
    }

    public String getMessage() {
        return message;
    }

    public Runnable getAction() {
        return action;
    }

    public boolean isUseServerSideErrorMessage() {
        return useServerSideErrorMessage;
    }

    public void setUseServerSideErrorMessage(boolean useServerSideErrorMessage) {
        this.useServerSideErrorMessage = useServerSideErrorMessage;
    }
}
