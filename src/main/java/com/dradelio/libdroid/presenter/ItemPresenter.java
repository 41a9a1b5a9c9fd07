package com.dradelio.libdroid.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list row. Unlike a Presenter it owns no view: the list hands it a row view, possibly recycled
 * from another item, and initView binds the item's data to it.
 */
public abstract class ItemPresenter {

	private final Context context;
	private final int layoutId;

	public ItemPresenter(Context context, int layoutId) {
		this.context = context;
		this.layoutId = layoutId;
	}

	protected abstract void initView(View view);

	public boolean isItemClickable() {
		return true;
	}

	public Context getContext() {
		return context;
	}

	public Resources getResources() {
		return context.getResources();
	}

	public String getString(int id) {
		return context.getString(id);
	}

	public String getString(int id, Object... formatArgs) {
		return context.getString(id, formatArgs);
	}

	/**
	 * Reuses convertView when it was inflated from this item's layout (it carries a tag under the
	 * layout's id), else inflates the layout; then binds the item.
	 */
	public View getView(View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null || view.getTag(layoutId) == null) {
			view = LayoutInflater.from(context).inflate(layoutId, parent, false);
			view.setTag(layoutId, Boolean.TRUE);
		}
		initView(view);
		return view;
	}
}
