/*
 * Stand-in for the Android support library's PagerAdapter (not served by any registry usable from
 * this build): makes and removes the page views that a ViewPager asks for.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/** Supplies a ViewPager's pages: each page is a key object whose view the adapter adds to the pager. */
public abstract class PagerAdapter {

    /** The pager showing this adapter, told when the data changes. */
    ViewPager pager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /** Adds the page's view to the container and returns the page's key object. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page's view from the container. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public void notifyDataSetChanged() {
        if (pager != null) {
            pager.populate();
        }
    }
}
