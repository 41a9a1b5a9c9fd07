/*
 * Runs a welcome tour in a pager, one page per index from WelcomeTourContentFactory, with a row of
 * dots and one action button under it. The base class builds the pager and asks for pages through
 * initTourPage. Each page's next and previous buttons call back as the delegate to move the pager.
 * Page changes update the dots and currentPageIndex, which decides whether the button skips or
 * finishes the tour.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.tour;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.WelcomeTourActivity;
import com.welvotra.dairyqueen.mydq.widget.ViewPagerTransformable;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;

public class WelcomeTourContainerPagePresenter extends AbstractTourContainerPagePresenter implements
        WelcomeTourPagePresenter.Delegate, View.OnClickListener {

    /** The acton button. */
    @UiField
    private Button btnSkip;

    /** The page indicator layout. */
    @UiField
    private LinearLayout lytPageIndicator;

    /** The currently displayed page. */
    private int currentPageIndex = 0;

    public WelcomeTourContainerPagePresenter(Context context) {
        super(context, R.layout.page_welcome_tour_container);

        // Built after the super constructor, so currentPageIndex is already 0 and the first dot
        // starts on.
        initPageIndicator(getTourPageCount());
    }

    @Override
    public int getTourPageCount() {
        return WelcomeTourContentFactory.getPageCount();
    }

    @Override
    public AbstractTourPagePresenter initTourPage(int pageIndex, int pageCount) {
        // Each page gets its own content object and this presenter as its delegate for its
        // buttons.
        return new WelcomeTourPagePresenter(getContext(),
                WelcomeTourContentFactory.getPageContent(pageIndex), this);
    }

    /**
     * Closes the tour as completed.
     */
    private void onDoneClicked() {
        getParentActivity().setResult(Activity.RESULT_OK);
        finishParentActivity();
    }

    /**
     * Closes the tour as skipped.
     */
    private void onSkipClicked() {
        getParentActivity().setResult(WelcomeTourActivity.RESULT_SKIP);
        finishParentActivity();
    }

    @Override
    public void onNextClicked(int pageIndex) {
        // The base class moves only when a later page exists, so a call from the last page does
        // nothing.
        showNextPage(pageIndex);
    }

    @Override
    public void onPreviousClicked(int pageIndex) {
        showPreviousPage(pageIndex);
    }

    /** Adds the page indicators. */
    private void initPageIndicator(int pageCount) {
        // With 6 pages this is true only at index 5, so at start (index 0) the button reads Skip.
        boolean isLastPage = currentPageIndex == pageCount - 1;

        // Clears old dots so calling this again never leaves extra ones.
        lytPageIndicator.removeAllViews();

        for (int nIdx = 0; nIdx < pageCount; nIdx++) {
            lytPageIndicator.addView(createIndicatorView(currentPageIndex == nIdx));
        }

        btnSkip.setText(isLastPage ? R.string.btn_done : R.string.btn_skip);
        btnSkip.setOnClickListener(this);

        // Page listener, if needed.
        setOnPageChangeListener(new ViewPagerTransformable.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                WelcomeTourContainerPagePresenter.this.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing.
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing.
            }
        });
    }

    /**
     * Changes the icon state of the indicator.
     * 
     * @param position the page index.
     */
    private void onPageSelected(int position) {
        // Repeats and out-of-range positions are ignored, so the dots and the index stay in step.
        if (currentPageIndex != position && position >= 0 && position < getTourPageCount()) {
            setPageIndicatorState(currentPageIndex, false);
            setPageIndicatorState(position, true);

            currentPageIndex = position;

            // E.g. selecting position 5 of 6 turns the button into Done; going back to 4 turns it
            // into Skip.
            boolean isLastPage = currentPageIndex == getTourPageCount() - 1;

            btnSkip.setText(isLastPage ? R.string.btn_done : R.string.btn_skip);
        }
    }

    /**
     * Creates a page indicator icon.
     * 
     * @param startPage true for ON state, off otherwise.
     * @return the indicator view.
     */
    private View createIndicatorView(boolean startPage) {
        ImageView imageView = new ImageView(getContext());
        // 2 dp are converted to pixels so the dot spacing is the same on every screen density.
        int nPadding = DpVisitor.toPixels(2.0f);

        imageView.setImageResource(startPage ? R.drawable.ic_tour_on : R.drawable.ic_tour_off);
        imageView.setPadding(nPadding, nPadding, nPadding, nPadding);

        return imageView;
    }

    /**
     * Sets the icon state for a particular page.
     * 
     * @param position the page index.
     * @param turnOn true for ON state, off otherwise.
     */
    private void setPageIndicatorState(int position, boolean turnOn) {
        // getChildAt returns null for an index with no dot, so such a call changes nothing.
        ImageView imgView = (ImageView) lytPageIndicator.getChildAt(position);
        if (imgView != null) {
            imgView.setImageResource(turnOn ? R.drawable.ic_tour_on : R.drawable.ic_tour_off);
        }
    }

    private void onActionClicked() {
        // With 6 pages, indexes 0 to 4 close the tour as skipped and index 5 as completed.
        if (currentPageIndex < getTourPageCount() - 1) {
            onSkipClicked();
        } else {
            onDoneClicked();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnSkip) {
            onActionClicked();
        }
    }
}
