/*
 * Receives each row in turn as a query walks its results.
 */
package com.welvotra.dairyqueen.mydq.datastore;

public interface OnItemFetchCallback<T> {
    void onFetch(T data);
}
