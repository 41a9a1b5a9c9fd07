package com.dradelio.libdroid.controller;

/**
 * A part attached to an activity that follows the activity's lifecycle.
 */
public interface Controller {

	void onResume();

	void onPause();

	void onStart();

	void onStop();

	void onDestroy();
}
