package com.welvotra.dairyqueen.mydq.pagepresenter.tour;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.welvotra.dairyqueen.mydq.widget.ViewPagerTransformable;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts a pager of tour pages, each backed by its own presenter, and forwards page transforms to
 * the presenter owning each page view.
 */
public abstract class AbstractTourContainerPagePresenter extends PagePresenter {

    @UiField
    private ViewPagerTransformable pager;

    /**
     * Filled in instantiateItem and cleared in destroyItem, so it holds only the pages the pager
     * currently keeps.
     */
    private final Map<View, AbstractTourPagePresenter> viewPresenterMap =
            new HashMap<View, AbstractTourPagePresenter>();

    private final PagerAdapter pagerAdapter;

    public AbstractTourContainerPagePresenter(Context context, int layoutResId) {
        super(context, layoutResId);

        // This runs inside this constructor, so getTourPageCount() is called before subclass
        // fields are initialized. Implementations must not depend on subclass instance state. The
        // count is read once and stays fixed for the adapter's life.
        pagerAdapter = createPagerAdapter();

        // Keeps up to two pages alive on each side of the current one.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, createPageTransformer());
    }

    /**
     * Sets the page change listener.
     * 
     * @param listener the listener.
     */
    public void setOnPageChangeListener(ViewPagerTransformable.OnPageChangeListener listener) {
        pager.setOnPageChangeListener(listener);
    }

    /**
     * Creates the page translate/scale/fade 'transformer'.
     * 
     * @return the transformer.
     */
    private ViewPager.PageTransformer createPageTransformer() {
        return new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Custom page transformations... Get the presenter (by its view) and let it take
                // care of this.
                //
                AbstractTourPagePresenter presenter = viewPresenterMap.get(page);
                // Views without a live presenter are left untransformed.
                if (presenter != null) {
                    presenter.transformPage(position);
                }
            }
        };
    }

    /**
     * Creates the pager adapter, which creates the appropriate presenter for each page. Keeps track
     * of the presenters by their views.
     * 
     * @return the pager adapter.
     */
    private PagerAdapter createPagerAdapter() {
        final int pageCount = getTourPageCount();

        return new PagerAdapter() {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The adapter's key object is the presenter. A page matches when that presenter's
                // view is the given view.
                return object != null && object instanceof AbstractTourPagePresenter &&
                        ((AbstractTourPagePresenter) object).getView() == view;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                AbstractTourPagePresenter presenter = initTourPage(position, pageCount);
                container.addView(presenter.getView());

                viewPresenterMap.put(presenter.getView(), presenter);

                return presenter;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                if (object != null && object instanceof AbstractTourPagePresenter) {
                    AbstractTourPagePresenter presenter = (AbstractTourPagePresenter) object;
                    View view = presenter.getView();

                    // The presenter's onDestroy runs before its view leaves the container. The map
                    // entry is removed last.
                    presenter.onDestroy();

                    container.removeView(view);

                    viewPresenterMap.remove(view);
                }
            }
        };
    }

    /**
     * Goes to the next page.
     * 
     * @param currentPageIndex the current page index.
     */
    public void showNextPage(int currentPageIndex) {
        // No-op on the last page or for a negative index. Example: with 6 pages, index 4 moves to
        // 5 and index 5 stays.
        if (currentPageIndex >= 0) {
            if (currentPageIndex < pagerAdapter.getCount() - 1) {
                pager.setCurrentItem(currentPageIndex + 1, true);
            }
        }
    }

    /**
     * Goes to the previous page.
     * 
     * @param currentPageIndex the current page index.
     */
    public void showPreviousPage(int currentPageIndex) {
        // No-op on the first page or past the end. Example: with 6 pages, index 1 moves to 0 and
        // index 6 stays.
        if (currentPageIndex >= 1) {
            if (currentPageIndex <= pagerAdapter.getCount() - 1) {
                pager.setCurrentItem(currentPageIndex - 1, true);
            }
        }
    }

    /**
     * Initiates a presenter for a given page.
     * 
     * @param pageIndex the page index.
     * @param pageCount the total page count.
     * @return the presenter.
     */
    public abstract AbstractTourPagePresenter initTourPage(int pageIndex, int pageCount);

    /**
     * Returns the total number of pages.
     * 
     * @return the tour page count.
     */
    public abstract int getTourPageCount();
}
