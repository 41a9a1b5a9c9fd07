package com.dradelio.libdroid.widget.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dradelio.libdroid.presenter.ItemPresenter;
import com.dradelio.libdroid.presenter.Presenter;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a list: an optional header row, the items, an optional footer row. The header
 * and footer are shown from their presenters' views and cannot be clicked. Adding or removing
 * items refreshes the list.
 */
public class PresenterListAdapter<T extends ItemPresenter> extends BaseAdapter {

	private final List<T> items = new ArrayList<T>();
	private Presenter header;
	private Presenter footer;

	public void add(T item) {
		items.add(item);
		notifyDataSetChanged();
	}

	public void add(int index, T item) {
		items.add(index, item);
		notifyDataSetChanged();
	}

	public void add(List<T> items) {
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public void remove(T item) {
		items.remove(item);
		notifyDataSetChanged();
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public boolean contains(T item) {
		return items.contains(item);
	}

	/**
	 * True when there are no items, whatever the header and footer.
	 */
	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * The live list of items.
	 */
	public List<T> getItems() {
		return items;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void setHeader(Presenter header) {
		this.header = header;
	}

	public void setFooter(Presenter footer) {
		this.footer = footer;
	}

	private int headerCount() {
		return header == null ? 0 : 1;
	}

	@Override
	public int getCount() {
		return headerCount() + items.size() + (footer == null ? 0 : 1);
	}

	/**
	 * The item at a position of this section, or null on the header or footer row.
	 */
	@Override
	public T getItem(int position) {
		int index = position - headerCount();
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) == null ? IGNORE_ITEM_VIEW_TYPE : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		T item = getItem(position);
		return item != null && item.isItemClickable();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = getItem(position);
		if (item != null) {
			return item.getView(convertView, parent);
		}
		return (position == 0 && header != null ? header : footer).getView();
	}
}
