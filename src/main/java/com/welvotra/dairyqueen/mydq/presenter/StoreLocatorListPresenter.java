/*
 * Shows stores as a map strip above a list sorted by distance, and lets the user switch to a
 * full-screen map and back. Mode holds the current state. A map tap in list mode slides the list
 * down and enlarges the map. The list button, or a marker tap in map mode, slides the list back
 * and asks the delegate for stores around the chosen center. Sizes that depend on layout are
 * captured in onMapGlobalLayout and used by both animations, so they stay zero until the first
 * layout pass. Camera changes reported by the map presenter are stored and forwarded to the
 * delegate as store refresh requests.
 */
package com.welvotra.dairyqueen.mydq.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.datastore.entity.StoreProxy;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.itempresenter.StoreItemPresenterUX;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.service.OnGlobalLayoutListenerHelper;
import com.welvotra.dairyqueen.mydq.visitor.StoreVisitor;
import com.welvotra.dairyqueen.mydq.widget.NineFrameLayout;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;
import com.dradelio.libdroid.widget.listview.ListViewController;
import com.dradelio.libdroid.widget.listview.PresenterListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StoreLocatorListPresenter extends Presenter implements StoreLocatorMapPresenter.Delegate,
		StoreItemPresenterUX.Delegate, View.OnClickListener {

	// Constants ======================================================================================

	public static interface Delegate {

		/**
		 * Called when a store is picked while the presenter is in store-only select mode.
		 */
		public void onStoreSelected(Store store);

		/**
		 * Called when a store is tapped outside select mode, so that its details can be shown.
		 */
		public void onShowDetails(Store store);

		/**
		 * Asks for stores around a center point; the second value is the size the map presenter
		 * reports, the same value kept in mapSizeMeters.
		 */
		public void refreshStores(LatLng latLng, int screenSize);
	}

	private static enum Mode {
		MAP, LIST
	};

	@SuppressWarnings("unused")
	private static final String TAG = StoreLocatorListPresenter.class.getSimpleName();

	private static final int MAP_EXPAND_ANIMATION_DELAY = 0;
	private static final int MAP_EXPAND_ANIMATION_DURATION = 300;
	private static final int DEFAULT_MAP_HEIGHT_DP = 200;

	// MVP ============================================================================================

	@UiField
	private FrameLayout frmMap;
	@UiField
	private NineFrameLayout frmList;
	@UiField
	private Button btnList;
	@UiField
	private TextView txtListMessage;

	// Instance Variables =============================================================================

	private final Comparator<StoreItemPresenterUX> storeComparator = new Comparator<StoreItemPresenterUX>() {
		@Override
		public int compare(StoreItemPresenterUX lhs, StoreItemPresenterUX rhs) {

			// Orders rows by ascending distance, so a store 0.8 miles away sorts before one 2.5
			// miles away.
			final double lhsDistance = StoreVisitor.getDistanceInMiles(lhs.getStore());
			final double rhsDistance = StoreVisitor.getDistanceInMiles(rhs.getStore());

			return Double.compare(lhsDistance, rhsDistance);
		}
	};

	private final PresenterListAdapter<StoreItemPresenterUX> sectionList = new PresenterListAdapter<StoreItemPresenterUX>();
	private final int mapModeMapBottomPadding = 0;
	private final int mapModeMapLeftPadding = 0;

	private final Delegate delegate;
	private final boolean isStoreOnlySelectMode;
	/**
	 * Height in pixels of the map strip visible above the list, converted from 200 dp; at a
	 * density of 2 that is 400 px.
	 */
	private final int listMapHeight;

	private Mode mode = Mode.LIST;
	private int frmMapHeight;
	/**
	 * Height of the map frame outside the visible strip, set in onMapGlobalLayout. Half of it is
	 * the camera shift used when switching modes.
	 */
	private int listModeMapTopPadding;
	private final StoreLocatorMapPresenter mapPresenter;
	private final View mapPresenterView;
	private final ListViewController lstViewController;
	private int mapOffset = 0;
	private final boolean needsProxy = AnimatorProxy.NEEDS_PROXY;
	/**
	 * When no animator proxy is needed, moveCamera is false and startExpandAnimation also slides
	 * the map frame back to zero translation.
	 */
	private final boolean moveCamera = needsProxy;
	private final boolean scrollMap = true;
	/**
	 * Last camera center and size reported by the map, reused when markers are replaced and when
	 * collapsing without a store to center on.
	 */
	private LatLng mapCenterPosition;
	private int mapSizeMeters;

	// Constructors ===================================================================================

	public StoreLocatorListPresenter(Context context, boolean isStoreOnlySelectMode, Delegate delegate) {

		super(context, R.layout.presenter_store_locator_list);

		this.delegate = delegate;
		this.isStoreOnlySelectMode = isStoreOnlySelectMode;
		this.listMapHeight = DpVisitor.toPixels(DEFAULT_MAP_HEIGHT_DP);

		// Setup MapPresenter
		this.mapPresenter = new StoreLocatorMapPresenter(context, this, isStoreOnlySelectMode);
		this.mapPresenterView = this.mapPresenter.getView();
		this.frmMap.addView(this.mapPresenterView,
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		// Setup list
		this.lstViewController = new ListViewController(this.findViewById(android.R.id.list));
		this.lstViewController.addSection(this.sectionList);
		// Map-mode padding is applied first; onMapGlobalLayout replaces it with list-mode padding
		// once the frame height is known.
		this.mapPresenter.setMapPadding(this.mapModeMapLeftPadding, 0, 0, this.mapModeMapBottomPadding);

		// The map height is known only after layout. This runs once, on the first layout pass that
		// gives the map its height, and sets the padding and the list-mode camera offset.
		OnGlobalLayoutListenerHelper.addOnGlobalLayoutListener(this.frmMap,
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						StoreLocatorListPresenter.this.onMapGlobalLayout();
					}
				});
	}

	// Public Methods =================================================================================

	public void refreshCheckedInOut() {
		this.sectionList.refresh();
		this.mapPresenter.refreshCheckedInOut();
	}

	public void refreshFavStore() {
		this.sectionList.refresh();
		this.mapPresenter.refreshFavStore();
	}

	public void onStartUpdateListOfStores() {
		// The loading message appears only on an empty list, so results already shown stay visible
		// while new ones load.
		if (this.sectionList.isEmpty()) {
			this.sectionList.clear();
			this.sectionList.refresh();
			this.setListMessage(R.string.storeLocator_loading);
		}
	}

	/**
	 * Replaces the list with stores looked up by id, skipping ids the datastore returns nothing
	 * for. If every id is unknown, the list ends empty with no message. A null or empty id list
	 * shows the no-stores message instead.
	 */
	public void setResults(List<Integer> storeIds) {

		this.sectionList.clear();
		this.setListMessage(null);

		if (storeIds != null && storeIds.size() > 0) {

			List<StoreItemPresenterUX> items = new ArrayList<StoreItemPresenterUX>();

			for (Integer id : storeIds) {

				Store store = DatastoreFacade.get(id);

				if (store != null) {
					items.add(new StoreItemPresenterUX(this.getContext(), store,
							this.isStoreOnlySelectMode, this));
				}
			}

			if (items.size() > 1) {
				Collections.sort(items, this.storeComparator);
			}

			this.sectionList.add(items);
		} else {
			this.setListMessage(R.string.storeLocator_noStoresFound);
		}

		this.sectionList.refresh();
	}

	/**
	 * Replaces all markers, then asks the delegate for a refresh using the last stored camera
	 * center and size, which are null and 0 before any camera change.
	 */
	public void setMapResults(List<MarkerOptions> markerOptionsList) {
		this.mapPresenter.clear();
		this.mapPresenter.addMarkers(markerOptionsList);
		this.mapPresenter.postRefresh();
		this.delegate.refreshStores(this.mapCenterPosition, this.mapSizeMeters);
	}

	@Override
	public void onStoreSelected(Store store) {
		if (this.delegate != null) {
			this.delegate.onStoreSelected(store);
		}
	}

	@Override
	public void onShowDetails(Store store) {
		if (this.delegate != null) {
			this.delegate.onShowDetails(store);
		}
	}

	@Override
	public void onMapClicked() {
		// A map tap only expands from list mode; in map mode it is ignored.
		if (this.mode == Mode.LIST) {
			this.switchToMapMode();
		}
	}

	@Override
	public void onMarkerClicked(Store store) {
		// A marker tap in map mode collapses back to list mode centered on that store.
		if (this.mode == Mode.MAP && store != null) {
			LatLng position = new LatLng(store.getLatitude(), store.getLongitude());
			switchToListMode(position);
		}
	}

	private void onButtonListClicked() {
		if (this.mode == Mode.MAP) {
			this.switchToListMode(null);
		}
	}

	private void switchToMapMode() {
		this.mode = Mode.MAP;
		this.startExpandAnimation();
	}

	private void startExpandAnimation() {

		// Distance the list frame slides down. With a view 1200 px tall and a 400 px strip, the
		// list moves 800 px.
		int translationY = this.getView().getHeight() - this.listMapHeight;
		final ListView listView = this.lstViewController.getLstView();
		final Integer firstItemOffset = this.getFirstItemOffset();
		this.mapPresenter.setMapPadding(this.mapModeMapLeftPadding, 0, 0, this.mapModeMapBottomPadding);

		// An offset exists only when the list is at its top, so the list scrolls by exactly that
		// amount; otherwise it scrolls up by a fixed 1000 px.
		if (firstItemOffset != null) {
			listView.smoothScrollBy(firstItemOffset, MAP_EXPAND_ANIMATION_DURATION);
		} else {
			listView.smoothScrollBy(-1000, MAP_EXPAND_ANIMATION_DURATION);
		}

		// The button starts transparent at the strip's edge and animates to its resting place.
		// With a 1000 px map frame, a 400 px strip and no offset, it starts at -600 px.
		ViewHelper.setTranslationY(this.btnList,
				(firstItemOffset != null ? -firstItemOffset : 0)
						- this.frmMapHeight + this.listMapHeight);
		ViewHelper.setAlpha(this.btnList, 0);
		this.btnList.setVisibility(View.VISIBLE);
		this.btnList.setOnClickListener(this);

		ViewPropertyAnimator.animate(this.btnList)
				.setDuration(MAP_EXPAND_ANIMATION_DURATION)
				.translationY(0)
				.alpha(1)
				.start();

		// With mapOffset at zero and a top padding of 600 px, offset is 300 and the camera
		// animates by -300, the opposite sign of the shift applied in onMapGlobalLayout.
		int offset = -this.mapOffset + (this.listModeMapTopPadding / 2);

		this.mapPresenter.animateCamera(-offset, MAP_EXPAND_ANIMATION_DURATION);
		this.mapOffset = 0;

		if (!this.moveCamera) {
			if (ViewHelper.getTranslationY(this.frmMap) != 0) {
				ViewPropertyAnimator.animate(this.frmMap)
						.translationY(0)
						.setDuration(MAP_EXPAND_ANIMATION_DURATION)
						.setStartDelay(MAP_EXPAND_ANIMATION_DELAY)
						.start();
			}
		}

		ViewPropertyAnimator.animate(this.frmList)
				.setDuration(MAP_EXPAND_ANIMATION_DURATION)
				.translationY(translationY)
				.setStartDelay(MAP_EXPAND_ANIMATION_DELAY)
				.setListener(new Animator.AnimatorListener() {

					// Keeps the completion steps from running more than once if the end callback
					// repeats.
					private boolean complete = false;

					@Override
					public void onAnimationStart(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (!this.complete) {
							this.complete = true;
							ViewHelper.setTranslationY(listView, 0);
							StoreLocatorListPresenter.this.frmList.setVisibility(View.GONE);
							// Full-screen map mode is entered only after the list has finished
							// sliding out.
							StoreLocatorListPresenter.this.mapPresenter.setFullScreenMode(true);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {}

					@Override
					public void onAnimationRepeat(Animator animation) {}
				})
				.start();
	}

	/**
	 * Returns the top edge of the first row when position 0 is visible, or null when the list is
	 * scrolled or has no child views.
	 */
	private Integer getFirstItemOffset() {
		ListView listView = this.lstViewController.getLstView();
		int fistVisiblePosition = listView.getFirstVisiblePosition();
		if (fistVisiblePosition == 0) {
			View firstVisibleItem = listView.getChildAt(0);
			if (firstVisibleItem != null) {
				return firstVisibleItem.getTop();
			}
		}
		return null;
	}

	private void startCollapseAnimation(LatLng center) {

		// Restore visible items, make visible list frame
		final ListView listView = this.lstViewController.getLstView();
		// Jumps the list back to its first row before it slides in again.
		listView.setSelectionFromTop(0, 0);
		this.frmList.setVisibility(View.VISIBLE);

		// Hide info window
		this.mapPresenter.hideInfoWindow();

		// Animate Map
		this.mapPresenter.animateCamera(center,
				(this.listModeMapTopPadding / 2),
				MAP_EXPAND_ANIMATION_DURATION, null);
		// Removing the listener stops repeat clicks while the list collapses.
		this.btnList.setOnClickListener(null);

		// Do search
		this.delegate.refreshStores(
				center == null ? this.mapCenterPosition : center, this.mapSizeMeters);

		// The button returns to its starting offset and fades out.
		ViewPropertyAnimator.animate(this.btnList)
				.setDuration(MAP_EXPAND_ANIMATION_DURATION)
				.translationY(
						-this.frmMapHeight + this.listMapHeight)
				.alpha(0)
				.start();

		ViewPropertyAnimator.animate(this.frmList)
				.setDuration(MAP_EXPAND_ANIMATION_DURATION)
				.translationY(0)
				.setListener(new Animator.AnimatorListener() {

					private boolean complete = false;

					@Override
					public void onAnimationStart(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {

						if (!this.complete) {

							this.complete = true;

							// Pump values
							StoreLocatorListPresenter.this.mode = Mode.LIST;
							// List-mode padding is restored only after the list covers the map
							// again.
							StoreLocatorListPresenter.this.mapPresenter.setMapPadding(
									0, 0, 0, StoreLocatorListPresenter.this.listModeMapTopPadding);
							StoreLocatorListPresenter.this.mapPresenter.setFullScreenMode(false);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {}

					@Override
					public void onAnimationRepeat(Animator animation) {}
				})
				.start();
	}

	private void switchToListMode(LatLng center) {
		this.startCollapseAnimation(center);
	}

	@Override
	public void onStoreClicked(Store store) {
		// In select mode the store is reported as the choice; otherwise its details are requested.
		if (this.isStoreOnlySelectMode) {
			this.onStoreSelected(store);
		} else {
			this.onShowDetails(store);
		}
	}

	public void aboutToLeave() {
		// Before leaving, the map is hidden, its location updates are stopped and its handler is
		// cleared, in that order.
		this.mapPresenter.onHide();
		this.mapPresenter.stopLocationUpdate();
		this.mapPresenter.clearHandler();
	}

	public MarkerOptions createMarkerOptions(StoreProxy store) {
		return this.mapPresenter.createMarkerOptions(store);
	}

	// Interface Methods ==============================================================================

	private void onMapGlobalLayout() {

		// Translate map
		this.frmMapHeight = frmMap.getHeight();
		this.listModeMapTopPadding = this.frmMapHeight - this.listMapHeight;
		this.mapPresenter.moveCamera(this.listModeMapTopPadding / 2);
		this.mapPresenter.setMapPadding(this.mapModeMapLeftPadding, 0, 0, this.listModeMapTopPadding);

		// Pump mode
		this.mapPresenter.setFullScreenMode(false);
	}

	@Override
	public void onClick(View v) {
		if (v == this.btnList) {
			this.onButtonListClicked();
		}
	}

	@Override
	public void onCameraPositionChanged(LatLng position, int screenSize) {
		// The delegate is asked first; the stored center and size then serve later marker
		// refreshes and collapses.
		this.delegate.refreshStores(position, screenSize);
		this.mapCenterPosition = position;
		this.mapSizeMeters = screenSize;
	}

	// Auxiliary Methods ==============================================================================

	private void setListMessage(Integer textId) {
		// A null id hides the message view entirely.
		if (textId == null) {
			this.txtListMessage.setVisibility(View.GONE);
		} else {
			this.txtListMessage.setText(textId);
			this.txtListMessage.setVisibility(View.VISIBLE);
		}
	}

	// Getters & Setters ==============================================================================

	public void locateOnMap(LatLng latLng) {
		this.mapPresenter.locateOnMap(latLng);
	}

	public boolean isListMode() {
		return this.mode == Mode.LIST;
	}
}
