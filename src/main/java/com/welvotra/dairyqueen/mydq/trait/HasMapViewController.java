/*
 * Exposes a MapViewController held by the implementing class.
 */
package com.welvotra.dairyqueen.mydq.trait;

import com.welvotra.dairyqueen.mydq.controller.MapViewController;

public interface HasMapViewController {

	MapViewController getMapViewController();
	
}
