/*
 * Stand-in for the Facebook SDK 3 (its published AAR needs support-v4 builds no registry serves; sign-in is a service not rebuilt): the states of a sign-in session.
 */
package com.facebook;

/** Where a Session is in its life. */
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
