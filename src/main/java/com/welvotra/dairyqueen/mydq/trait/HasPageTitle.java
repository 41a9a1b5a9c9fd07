/*
 * Supplies a title string for the implementing page.
 */
package com.welvotra.dairyqueen.mydq.trait;

public interface HasPageTitle {
	
    String getPageTitle();
}
