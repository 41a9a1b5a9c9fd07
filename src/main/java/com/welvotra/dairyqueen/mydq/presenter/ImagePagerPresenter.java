/*
 * Displays a list of drawables in a ViewPager that advances itself every 10 seconds, with a row of
 * dot indicators and a banner image used for a cross-fade. setContent copies the visible image
 * into the banner, swaps in the new list, rebuilds the pager's pages, fades the pager in over the
 * banner and restarts the timer. The adapter keys each page by its drawable and keeps
 * drawableToImageViewMap in step through instantiateItem and destroyItem; isViewFromObject and
 * moveCurrentImageToBanner read that map. A Handler on the constructing thread runs pagerRunnable;
 * any touch restarts the delay, and aboutToLeave cancels it.
 */
package com.welvotra.dairyqueen.mydq.presenter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.libdroid.tools.EndActionAnimatorListener;
import com.welvotra.dairyqueen.mydq.tools.DrawableTools;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//-------------------------------------------------------------------------------------------------
public class ImagePagerPresenter extends Presenter {

	//---------------------------------------------------------------------------------------------
	// Constants.
	
	private static final String TAG = ImagePagerPresenter.class.getSimpleName();
	private static final int AUTO_PAGE_CHANGE_DELAY = 10 * 1000;
	/**
	 * The pager fades in over the banner for 1,000 ms when content replaces earlier content.
	 */
	private static final int FADE_ANIMATION_DURATION = 1 * 1000;
	
	//---------------------------------------------------------------------------------------------
	// Members.
	
	@UiField
	private FrameLayout frmContent;
	
	@UiField
	private ImageView imgBanner;
	
	@UiField
	private ViewPager viewPager;
	
	@UiField
	private LinearLayout lytPageIndicator;
	
	/**
	 * Null until setContent runs; the adapter then reports zero pages.
	 */
	private List<Drawable> images;
	
	private final PagerAdapter adapter;
	
	/**
	 * Holds one entry for each instantiated page, added in instantiateItem and removed in
	 * destroyItem. Because drawables are the keys, a drawable listed twice maps to whichever view
	 * was created last.
	 */
	private final Map<Drawable, ImageView> drawableToImageViewMap
		= new HashMap<Drawable, ImageView>();
	
	/**
	 * -1 means no dot is marked as selected yet.
	 */
	private int currentPageIndicatorIndex = -1;
	
	private final Handler handler = new Handler();
	
	private final Runnable pagerRunnable = new Runnable() {
		@Override
		public void run() {
			changePage();
		}
	};
	
	//---------------------------------------------------------------------------------------------
	// Constructors.
	
	public ImagePagerPresenter(Context context) {
		super(context, R.layout.presenter_image_pager);
		
		adapter = createPagerAdapter();
		setupUi();
	}
	
	//---------------------------------------------------------------------------------------------
	// Presenter overrides.
	
	@Override
	public void aboutToEnter() {
	}
	 
	@Override
	public void aboutToLeave() {
		handler.removeCallbacks(pagerRunnable);
	}
	
	//---------------------------------------------------------------------------------------------
	// Private.

	private void setupUi() {
		// Scale the content height to the banner's aspect ratio at screen width.
		Drawable drawable = DrawableTools.getDrawable(getContext(), R.drawable.img_banner_info);
		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();
		int width = getResources().getDisplayMetrics().widthPixels;
		// For example, a 720x240 drawable on a 1080 px wide screen gives 1080 * (240 / 720) = 360
		// px.
		int height = (int) (width * ((float) drawableHeight / drawableWidth));
		
		ViewGroup.LayoutParams lp = frmContent.getLayoutParams();
		lp.height = height;
		frmContent.setLayoutParams(lp);
		
		getView().invalidate();
		
		viewPager.setAdapter(adapter);		
		adapter.notifyDataSetChanged();
		
		viewPager.setOnTouchListener(createOnTouchListener());
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageSelected(int index) {
				ImagePagerPresenter.this.onPageSelected(index);
			}
			
			@Override public void onPageScrolled(
					int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override public void onPageScrollStateChanged(int state) {
			}
		});
		
		// With no images the count is 0, so an indicator row that starts empty returns early and
		// stays as the layout defines it.
		refreshPageIndicator(adapter.getCount());
	}
	
	private View.OnTouchListener createOnTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Any touch on the pager resets the 10-second countdown; returning false still
				// lets the pager handle the swipe.
				startAutoPager();
				return false;
			}
		};
	}
	
	public void setContent(List<Drawable> images) {
		// Whether there was content before the swap decides both whether a banner copy is made and
		// whether the pager fades in or appears at once.
		boolean hadContent = hasContent();
		if (hadContent) { 
			moveCurrentImageToBanner();
		}
		
		// Stops the timer so that no page change fires while the list and the adapter are being
		// replaced.
		handler.removeCallbacks(pagerRunnable);
		
		imgBanner.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.INVISIBLE);
		
		this.images = images;
		
		// Detaching the adapter makes the pager destroy its current pages. destroyItem looks pages
		// up by drawable rather than by position, so it still finds the old pages after images has
		// been replaced.
		viewPager.setAdapter(null);
		viewPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		showPager(hadContent);
		
		// The first page is selected only when there is at least one image; an empty list leaves
		// the pager blank.
		if (hasContent()) {
			viewPager.setCurrentItem(0);
		}
		
		refreshPageIndicator(adapter.getCount());
		
		startAutoPager();
	}
	
	private void startAutoPager() {
		// Remove any pending callbacks.
		handler.removeCallbacks(pagerRunnable);
		// With zero or one image nothing is scheduled, so a single image stays still.
		if (adapter.getCount() > 1) {
			// Change page again after some time.
			handler.postDelayed(pagerRunnable, AUTO_PAGE_CHANGE_DELAY);
		}
	}
	
	private void changePage() {
		int numImages = adapter.getCount();
		int selectedIndex = viewPager.getCurrentItem();
		
		// Move to next index.
		selectedIndex++;
		
		if (selectedIndex >= numImages) {
			// If we arrive at the end, move to the first.
			selectedIndex = 0;
		}
		
		// With no images the wrapped index 0 fails this range check, so no page is selected.
		if (selectedIndex >= 0 && selectedIndex < numImages) {
			// Every forward step scrolls smoothly. The wrap back to the first page scrolls only
			// when there are fewer than 3 images: for example, with 2 images the move from 1 to 0
			// scrolls, while with 4 images the move from 3 to 0 jumps.
			viewPager.setCurrentItem(selectedIndex, selectedIndex != 0 || numImages < 3);
		}
		
		// Schedules the next step, which keeps the cycle going until aboutToLeave or setContent
		// removes the callback.
		startAutoPager();
	}
	
	/**
	 * The pager starts fully transparent over the visible banner. Once the pager is opaque, the
	 * banner is hidden and its drawable released. Without animation that end step runs at once, so
	 * the banner never shows.
	 */
	private void showPager(boolean animate) {
		final Runnable onAnimationDone = new Runnable() {
			@Override
			public void run() {
				ViewHelper.setAlpha(viewPager, 1f);
				viewPager.setVisibility(View.VISIBLE);
				
				imgBanner.setVisibility(View.INVISIBLE);
				imgBanner.setImageDrawable(null);
			}			
		};
		
		imgBanner.setVisibility(View.VISIBLE);
		ViewHelper.setAlpha(viewPager, 0f);
		viewPager.setVisibility(View.VISIBLE);
		
		if (animate) {
			ViewPropertyAnimator
				.animate(viewPager)
				.alpha(1f)
				.setDuration(FADE_ANIMATION_DURATION)
				.setListener(new EndActionAnimatorListener(onAnimationDone))
				.start()
			; 
		} else {
			onAnimationDone.run();
		}
	}
	
	private boolean hasContent() {
		return adapter.getCount() > 0;
	}
	
	private void moveCurrentImageToBanner() {
		// Copy drawable of current image into banner image view.
		int index = viewPager.getCurrentItem();
		// A page that has not been instantiated has no map entry. The lookup then gives null,
		// which fails the instanceof check and leaves the banner unchanged.
		if (index >= 0) {
			if (adapter.getCount() > 0) {
				// Takes the pager view that belongs to the current item's drawable and copies its
				// drawable to the banner.
				View view = drawableToImageViewMap.get(images.get(index));
				if (view instanceof ImageView) {
					ImageView imageView = (ImageView) view;
					Drawable drawable = imageView.getDrawable();
					imgBanner.setImageDrawable(drawable);
				}
			}
		}
	}
	
	private ImageView createImageView(Drawable drawable) {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageDrawable(drawable);
		// FIT_XY stretches each image to fill the page, whose height setupUi fixed to the banner's
		// ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return imageView;
	}
	
	private void onPageSelected(int index) {
		// The previously stored dot is always turned off first. The new dot is marked only when
		// the index differs from the stored one and lies within the page count.
		if (currentPageIndicatorIndex >= 0) {
			setPageIndicatorState(currentPageIndicatorIndex, false);
		}

		if (currentPageIndicatorIndex != index) {
			if (index >= 0 && index < adapter.getCount()) {
				setPageIndicatorState(index, true);
				currentPageIndicatorIndex = index;
			}
		}
	}
	
	private void setPageIndicatorState(int index, boolean isSelected) {
		// getChildAt gives null for an index outside the row, and the null check then makes the
		// call do nothing.
		ImageView imgView = (ImageView) lytPageIndicator.getChildAt(index);
		if (imgView != null) {
			imgView.setImageResource(
					isSelected ? R.drawable.ic_indicator_dot_on : R.drawable.ic_indicator_dot_off);
		}
	}
	
	private View createIndicatorView(boolean isSelected) {
		ImageView imageView = new ImageView(getContext());
		// 4 dp of padding on every side spaces the dots apart.
		int padding = DpVisitor.toPixels(4f);
		imageView.setImageResource(
				isSelected ? R.drawable.ic_indicator_dot_on : R.drawable.ic_indicator_dot_off);
		imageView.setPadding(padding, padding, padding, padding);
		return imageView;
	}
	
	private void refreshPageIndicator(int numPages) {
		// The row is rebuilt only when the page count changes; an equal count keeps the existing
		// dots and their selection.
		if (numPages == lytPageIndicator.getChildCount()) {
			return;
		}
		
		int selectedIndex = viewPager.getCurrentItem();
		
		lytPageIndicator.removeAllViews();
		for (int i = 0; i < numPages; i++) {
			lytPageIndicator.addView(createIndicatorView(selectedIndex == i));
		}
		// The stored selection follows the pager's current item, so the next onPageSelected turns
		// off the right dot.
		currentPageIndicatorIndex = selectedIndex;
		
		// One page or none shows no dots, matching the auto-pager, which only runs with more than
		// one page.
		lytPageIndicator.setVisibility(numPages > 1 ? View.VISIBLE : View.INVISIBLE);
	}
	
	private PagerAdapter createPagerAdapter() {
		PagerAdapter adapter = new PagerAdapter() {

			@Override
			public int getCount() {
				// Reads the images field on every call, so the count follows setContent without
				// any other notification.
				return images == null ? 0 : images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// A view belongs to an item only when the map holds exactly that view for the
				// drawable key.
				return object != null
					&& drawableToImageViewMap.containsKey(object)
					&& drawableToImageViewMap.get(object) == view;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Drawable drawable = images.get(position);
				ImageView imageView = createImageView(drawable);

				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				container.addView(imageView, layoutParams);
				drawableToImageViewMap.put(drawable, imageView);
				
				// The drawable serves as the key object for isViewFromObject.
				return drawable;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object obj) {
				// This object is actually from instantiateItem.
				if (obj != null && obj instanceof Drawable) {
					// The view is removed from the container before its map entry is dropped, so
					// the map never loses track of a page that is still attached.
					ImageView imageView = drawableToImageViewMap.get(obj);
					container.removeView(imageView);
					drawableToImageViewMap.remove(obj);
				}
			}
		};
		
		return adapter;
	}
	
}
//-------------------------------------------------------------------------------------------------
