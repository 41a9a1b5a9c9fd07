package com.welvotra.dairyqueen.mydq.model.gateway;

/**
 * A single yes/no answer. The value may be null.
 */
public class BoolData {
    private Boolean value;

    public Boolean isValue() {
        return value;
    }
}
