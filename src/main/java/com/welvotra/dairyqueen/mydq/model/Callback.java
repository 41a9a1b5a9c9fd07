package com.welvotra.dairyqueen.mydq.model;

/**
 * Represents a generic interface to wait for a single callback. It can be used when a method is expected to return
 * something asynchronously.
 */
public interface Callback<T> {

    /**
     * Called when the result is ready.
     */
    public void onResult(T result);
}
