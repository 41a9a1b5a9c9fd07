/*
 * Lets callers register a Runnable tied to logout.
 */
package com.welvotra.dairyqueen.mydq.trait;

public interface HasOnLogoutHandler {
    
    void onLogout(Runnable r);
}
