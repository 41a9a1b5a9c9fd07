/*
 * Ad image slots; AdImageMonitor matches server bucket type strings to these names exactly.
 */
package com.welvotra.dairyqueen.mydq.model.type;

public enum ImageType {

    LOGIN,
    STAY_INFORMED,
    HOME

}
