package com.dradelio.libdroid.activity;

import android.content.Intent;

/**
 * Receives the results its activity gets.
 */
public interface ActivityResultObserver {

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
