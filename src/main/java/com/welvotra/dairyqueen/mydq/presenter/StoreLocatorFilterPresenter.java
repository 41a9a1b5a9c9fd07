/*
 * Builds a popup that holds a list of store filter options and reports the option the user picks
 * to a delegate. The constructor first wires the list view controller, then creates the popup
 * around this presenter's view, then fills the list and marks the default option. Each of these
 * steps uses the result of the one before. A tap on an unselected option moves the selection,
 * notifies the delegate, redraws the rows and closes the popup after a short delay. A tap on the
 * option already selected does nothing.
 */
package com.welvotra.dairyqueen.mydq.presenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.widget.listview.ListViewController;
import com.dradelio.libdroid.widget.listview.PresenterListAdapter;
import com.dradelio.libdroid.widget.listview.PresenterListClickListener;

public class StoreLocatorFilterPresenter extends Presenter {

	// Constants ======================================================================================

	private static final int POPUP_DISMISS_DELAY = 100;

	public static interface Delegate {
		public void onLocationFilterSelection(StoreFeature locationFilter);
	}

	// MVP ============================================================================================

	@UiField
	private ListView lstOptions;

	private final PresenterListAdapter<StoreLocatorFilterItemPresenter> sectionOptions = new PresenterListAdapter<StoreLocatorFilterItemPresenter>();
	/**
	 * Row with a null feature, which the item presenter labels as all stores; it is added first in
	 * setupUI.
	 */
	private final StoreLocatorFilterItemPresenter allStoresItem = new StoreLocatorFilterItemPresenter(
			this.getContext(), null);
	/**
	 * The row currently marked selected, or null when the default feature matched no row.
	 */
	private StoreLocatorFilterItemPresenter selectedItem;

	// Instance Variables =============================================================================

	private final Handler handler = new Handler();
	private final Delegate delegate;
	private final Context ctx;

	private final ListViewController lstViewController;
	private final PopupWindow popupWindow;

	// Constructors ===================================================================================

	public StoreLocatorFilterPresenter(Context ctx, Delegate delegate,
			StoreFeature defaultLocationFilter) {

		super(ctx, R.layout.presenter_store_locator_filter);

		this.delegate = delegate;
		this.ctx = ctx;

		// Pump UI fields
		this.lstViewController = new ListViewController(this.lstOptions);

		// Setup the popup window
		this.popupWindow = this.createPopupWindow();

		// Setup the UI
		this.setupUI(defaultLocationFilter);
	}

	// Private Methods ================================================================================

	private void setupUI(StoreFeature defaultLocationFilter) {

		// Two options are offered here: all stores and mobile payment.
		this.sectionOptions.add(this.allStoresItem);
		this.sectionOptions.add(new StoreLocatorFilterItemPresenter(this.ctx,
				StoreFeature.MobilePayment));

		for (final StoreLocatorFilterItemPresenter filterItem : this.sectionOptions.getItems()) {
			// Rows are matched by identity of the feature, so a null default selects the
			// all-stores row. A default such as Wifi matches no row and leaves selectedItem null.
			if (filterItem.getLocationFilter() == defaultLocationFilter) {
				filterItem.setSelected(true);
				this.selectedItem = filterItem;
			}
		}

		this.lstViewController.addSection(this.sectionOptions,
				new PresenterListClickListener<StoreLocatorFilterItemPresenter>(
						this.sectionOptions) {
					@Override
					public void onSelection(StoreLocatorFilterItemPresenter selectedItem, View view) {
						StoreLocatorFilterPresenter.this.onItemSelected(selectedItem);
					}
				});
	}

	private void onItemSelected(StoreLocatorFilterItemPresenter selectedItem) {

		// Tapping the row that is already selected returns early, so the delegate is not called
		// again and the popup stays open.
		if (!selectedItem.isSelected()) {

			selectedItem.setSelected(true);

			if (this.selectedItem != null) {
				this.selectedItem.setSelected(false);
			}

			this.selectedItem = selectedItem;
			this.delegate.onLocationFilterSelection(this.selectedItem.getLocationFilter());
			// Rows read their selected flag only when drawn, so the sections are refreshed after
			// both flags have changed.
			this.lstViewController.refreshSections();

			// Dismiss the popup after a short delay
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					StoreLocatorFilterPresenter.this.popupWindow.dismiss();
				}
			}, POPUP_DISMISS_DELAY);
		}
	}

	private PopupWindow createPopupWindow() {

		PopupWindow popupWindow = new PopupWindow(this.getContext());

		// The popup wraps its content in both directions until setPopupWindowWidth replaces the
		// width.
		popupWindow.setContentView(this.getView());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		return popupWindow;
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	public void setPopupWindowWidth(int width) {
		this.popupWindow.setWidth(width);
	}
}
