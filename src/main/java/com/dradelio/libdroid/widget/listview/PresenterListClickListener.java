package com.dradelio.libdroid.widget.listview;

import android.view.View;

import com.dradelio.libdroid.presenter.ItemPresenter;

/**
 * Handles clicks on the items of one section.
 */
public abstract class PresenterListClickListener<T extends ItemPresenter> {

	private final PresenterListAdapter<T> section;

	public PresenterListClickListener(PresenterListAdapter<T> section) {
		this.section = section;
	}

	public abstract void onSelection(T item, View view);

	/**
	 * A click on a position of the section; the header and footer rows are ignored.
	 */
	void onClick(int position, View view) {
		T item = section.getItem(position);
		if (item != null) {
			onSelection(item, view);
		}
	}
}
