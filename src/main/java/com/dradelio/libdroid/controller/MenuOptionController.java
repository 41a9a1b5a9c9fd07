package com.dradelio.libdroid.controller;

import android.view.Menu;

/**
 * A controller that adds items to its activity's options menu.
 */
public interface MenuOptionController extends Controller {

	void addMenuOptions(Menu menu);
}
