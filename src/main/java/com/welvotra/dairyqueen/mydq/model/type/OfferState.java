/*
 * The three states an offer can have: access, viewed and presented.
 */
package com.welvotra.dairyqueen.mydq.model.type;

public enum OfferState {
    access,
    viewed,
    presented
}
