/*
 * A single BaseAdapter stands in for every section. It maps each flat position to a section index
 * and a position inside that section, then takes the count, item, view type, enabled state and
 * view from that section. The sections and listeners lists are kept parallel, one entry per
 * section, with null for a section that has no listener.
 */
package com.dradelio.libdroid.widget.listview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dradelio.libdroid.presenter.ItemPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows sections one after another in a ListView and sends each click to the listener of the
 * section it falls in. A section's refresh() refreshes the list.
 */
public class ListViewController {

	private final ListView lstView;
	private final List<PresenterListAdapter<?>> sections = new ArrayList<PresenterListAdapter<?>>();
	/**
	 * The listener at index i serves section i and may be null.
	 */
	private final List<PresenterListClickListener<?>> listeners = new ArrayList<PresenterListClickListener<?>>();

	private final BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// The count is summed on each call, so header, footer and item changes show without
			// caching.
			int count = 0;
			for (PresenterListAdapter<?> section : sections) {
				count += section.getCount();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return sections.get(sectionAt(position)).getItem(localPosition(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Sections return 0 or IGNORE_ITEM_VIEW_TYPE, which fits BaseAdapter's default of one
			// view type.
			return sections.get(sectionAt(position)).getItemViewType(localPosition(position));
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes ListView ask isEnabled for each row, so header and footer rows
			// cannot be clicked.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return sections.get(sectionAt(position)).isEnabled(localPosition(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return sections.get(sectionAt(position)).getView(localPosition(position), convertView, parent);
		}
	};

	private final DataSetObserver sectionObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Any one section's change renotifies the whole list, since later positions may shift.
			adapter.notifyDataSetChanged();
		}
	};

	public ListViewController(View listView) {
		lstView = (ListView) listView;
		// The adapter is set once; adding or removing sections only notifies it.
		lstView.setAdapter(adapter);
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The section is found from the flat position, but the listener gets the position
				// within that section.
				PresenterListClickListener<?> listener = listeners.get(sectionAt(position));
				if (listener != null) {
					listener.onClick(localPosition(position), view);
				}
			}
		});
	}

	public <T extends ItemPresenter> void addSection(PresenterListAdapter<T> section) {
		addSection(section, null);
	}

	public <T extends ItemPresenter> void addSection(PresenterListAdapter<T> section,
			PresenterListClickListener<T> listener) {
		sections.add(section);
		listeners.add(listener);
		// Adding the same section twice makes this throw, because Android's observable refuses an
		// observer that is already registered.
		section.registerDataSetObserver(sectionObserver);
		adapter.notifyDataSetChanged();
	}

	public void removeAllSections() {
		for (PresenterListAdapter<?> section : sections) {
			section.unregisterDataSetObserver(sectionObserver);
		}
		sections.clear();
		// Both lists are cleared together to keep them parallel.
		listeners.clear();
		adapter.notifyDataSetChanged();
	}

	public void refreshSections() {
		adapter.notifyDataSetChanged();
	}

	public ListView getLstView() {
		return lstView;
	}

	private int sectionAt(int position) {
		int index = 0;
		// With counts 2 and 3 and position 3: since 3 >= 2, position becomes 1 and index becomes
		// 1; 1 < 3 stops the loop, giving section 1. Sections with count 0 are skipped, and the
		// position must be below the total count.
		while (position >= sections.get(index).getCount()) {
			position -= sections.get(index++).getCount();
		}
		return index;
	}

	/**
	 * The position within the section that holds the list position.
	 */
	private int localPosition(int position) {
		// The counts of earlier sections are subtracted: with counts 2 and 3, position 3 gives 3 -
		// 2 = 1.
		int index = sectionAt(position);
		for (int i = 0; i < index; i++) {
			position -= sections.get(i).getCount();
		}
		return position;
	}
}
