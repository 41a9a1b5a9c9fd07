package com.dradelio.libdroid.widget.listener;

import com.dradelio.libdroid.presenter.PagePresenter;

public interface OnPageChangedListener {

	/**
	 * Called once the page at index is current and shown.
	 */
	void onPageChanged(int index, PagePresenter presenter);
}
