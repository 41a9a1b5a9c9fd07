/*
 * Appends varargs items to an ArrayAdapter with one add call per item; a null or empty array
 * changes nothing.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.widget.ArrayAdapter;

public class ArrayAdapterHelper {

    public static <T> void addAll(ArrayAdapter<T> arrayAdapter, T... items) {
        if (items == null || items.length <= 0) {
            return;
        }
        for (T item : items) {
            arrayAdapter.add(item);
        }
    }

}
