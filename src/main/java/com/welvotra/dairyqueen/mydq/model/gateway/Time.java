package com.welvotra.dairyqueen.mydq.model.gateway;

/**
 * A server time stamp. For a check-in, -1 means it is closed.
 */
public class Time {
    private Long time;

    public Long getTime() {
        return time;
    }
}
