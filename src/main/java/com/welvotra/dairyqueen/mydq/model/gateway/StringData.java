package com.welvotra.dairyqueen.mydq.model.gateway;

/**
 * A single string answer.
 */
public class StringData {
    private String value;

    public String getValue() {
        return value;
    }
}
