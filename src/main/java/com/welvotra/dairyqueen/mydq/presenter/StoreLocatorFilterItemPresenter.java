/*
 * Presents one row of the store locator filter list: a label naming a store feature and an icon
 * that shows whether the row is selected. The label is resolved once, in the constructor. The
 * selected flag can change later, but the icon only reflects it when initView runs again on the
 * row's view.
 */
package com.welvotra.dairyqueen.mydq.presenter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.dradelio.libdroid.presenter.ItemPresenter;

public class StoreLocatorFilterItemPresenter extends ItemPresenter {

	/**
	 * The feature this row filters by; null stands for the row that shows all stores.
	 */
	private final StoreFeature locationFilter;
	private final String label;

	private boolean selected = false;

	// Constructors ===================================================================================

	public StoreLocatorFilterItemPresenter(Context context, StoreFeature locationFilter) {
		super(context, R.layout.list_store_locator_filter_item);
		this.locationFilter = locationFilter;
		this.label = this.getLocationFilterLabel(locationFilter);
	}

	// Public Methods =================================================================================

	@Override
	protected void initView(View view) {

		TextView txtLabel = (TextView) view.findViewWithTag("txtLabel");
		ImageView imgIcon = (ImageView) view.findViewWithTag("imgIcon");

		txtLabel.setText(this.label);

		// The icon is the only selection cue, so a change to selected shows up only after the row
		// is redrawn.
		if (selected) {
			imgIcon.setImageResource(R.drawable.ic_filter_select_on);
		} else {
			imgIcon.setImageResource(R.drawable.ic_filter_select_off);
		}
	}

	/**
	 * Maps a feature to its localized label. Null gives the all-stores label, and a feature that
	 * no case matches keeps the empty string.
	 */
	private String getLocationFilterLabel(StoreFeature locationFilter) {

		String filterLabel = "";

		if (locationFilter != null) {
			switch (locationFilter) {

				case Breakfast:
					filterLabel = this.getString(R.string.storeLocator_filterBreakfast);
					break;

				case DriveThru:
					filterLabel = this.getString(R.string.storeLocator_filterDriveThru);
					break;

				case GiftCards:
					filterLabel = this.getString(R.string.storeLocator_filterGiftCards);
					break;

				case MobilePayment:
					filterLabel = this.getString(R.string.storeLocator_filterMobilePayment);
					break;

				case OpenLate:
					filterLabel = this.getString(R.string.storeLocator_filterOpenLate);
					break;

				case OutdoorSeating:
					filterLabel = this.getString(R.string.storeLocator_filterOutdoorSeating);
					break;

				case Playground:
					filterLabel = this.getString(R.string.storeLocator_filterPlayground);
					break;

				case Wifi:
					filterLabel = this.getString(R.string.storeLocator_filterWifi);
					break;
			}
		} else {
			filterLabel = this.getString(R.string.storeLocator_filterAll);
		}
		return filterLabel;
	}

	public StoreFeature getLocationFilter() {
		return this.locationFilter;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
