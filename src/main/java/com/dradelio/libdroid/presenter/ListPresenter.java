/*
 * Builds a ListViewController over the view's android.R.id.list and forwards section calls to it.
 * The page layout must contain that id, because the controller casts the found view and sets its
 * adapter.
 */
package com.dradelio.libdroid.presenter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.dradelio.libdroid.widget.listview.ListViewController;
import com.dradelio.libdroid.widget.listview.PresenterListAdapter;
import com.dradelio.libdroid.widget.listview.PresenterListClickListener;

/**
 * A page whose view holds a ListView with the id android.R.id.list, filled with sections.
 */
public class ListPresenter extends PagePresenter {

	private final ListViewController listViewController;

	public ListPresenter(Context context, int layoutId) {
		super(context, layoutId);
		// This runs after super(), so findViewById searches the page's inflated layout.
		listViewController = new ListViewController(findViewById(android.R.id.list));
	}

	public ListPresenter(View view) {
		super(view);
		listViewController = new ListViewController(findViewById(android.R.id.list));
	}

	/**
	 * Sections are shown in the order they are added. A section added without a listener ignores
	 * clicks.
	 */
	public <T extends ItemPresenter> void addSection(PresenterListAdapter<T> section) {
		listViewController.addSection(section);
	}

	public <T extends ItemPresenter> void addSection(PresenterListAdapter<T> section,
			PresenterListClickListener<T> listener) {
		listViewController.addSection(section, listener);
	}

	public void removeAllSections() {
		// This also unregisters the controller from each section, so later changes to old sections
		// no longer refresh this list.
		listViewController.removeAllSections();
	}

	public void refreshSections() {
		listViewController.refreshSections();
	}

	public ListView getListView() {
		return listViewController.getLstView();
	}
}
