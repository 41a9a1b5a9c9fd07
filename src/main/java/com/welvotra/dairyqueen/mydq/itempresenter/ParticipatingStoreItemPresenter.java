/*
 * Presents one Store as a presenter_participating_store row, filling the distance and address text
 * from StoreVisitor each time initView binds a view.
 */
package com.welvotra.dairyqueen.mydq.itempresenter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.visitor.StoreVisitor;
import com.dradelio.libdroid.presenter.ItemPresenter;

public class ParticipatingStoreItemPresenter extends ItemPresenter {
	@SuppressWarnings("unused")
	private static final String TAG = ParticipatingStoreItemPresenter.class.getSimpleName();

	private final Store store;

	public ParticipatingStoreItemPresenter(Context context, final Store store) {
		super(context, R.layout.presenter_participating_store);
		this.store = store;
	}

	@Override
	public void initView(final View view) {
		TextView txtAddress = (TextView) view.findViewWithTag("txtAddress");
		TextView txtDistance = (TextView) view.findViewWithTag("txtDistance");

		// Both strings are derived from the store on every bind rather than cached, so a reused
		// view always shows this store's values.
		txtDistance.setText(StoreVisitor.getFormattedDistance(store));
		txtAddress.setText(StoreVisitor.getStoreAddress(store));
	}

}
