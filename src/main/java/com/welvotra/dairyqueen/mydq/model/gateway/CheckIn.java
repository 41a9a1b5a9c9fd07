package com.welvotra.dairyqueen.mydq.model.gateway;

/**
 * An open check-in of the user at a store.
 */
public class CheckIn {
    private Long id;

    public Long getId() {
        return id;
    }
}
