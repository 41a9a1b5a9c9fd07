package com.welvotra.dairyqueen.mydq.pagepresenter.tour;

import android.content.Context;

import com.dradelio.libdroid.presenter.PagePresenter;

/**
 * Base for one tour page. The container calls transformPage while scrolling and onDestroy when the
 * pager discards the page.
 */
public abstract class AbstractTourPagePresenter extends PagePresenter {

    public AbstractTourPagePresenter(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    /**
     * Allows the page to transform itself.
     * 
     * @param position the position, currently 1 = right, 0 = center, -1 = left of the screen.
     */
    public void transformPage(float position) {
        // Override me.
    }

    public abstract void onDestroy();
}
