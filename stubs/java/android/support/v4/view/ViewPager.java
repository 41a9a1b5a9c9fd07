/*
 * Stand-in for the Android support library's ViewPager (not served by any registry usable from
 * this build). Pages side by side, one pager width apart, through its PagerAdapter: the current
 * page and up to the offscreen limit on each side are live, pages leaving that range are
 * destroyed. A horizontal drag scrolls the pages and settles on the next or previous one. Child
 * index i is page i: positions before the live range hold empty, gone placeholder views.
 */
package android.support.v4.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Shows an adapter's pages one at a time and lets the user swipe between them. */
public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * A fixed settle time, unlike the support library's ViewPager, which derives each settle's
     * duration from the distance and the fling speed, up to a cap.
     */
    private static final int SETTLE_DURATION = 250;

    /** Told when the pages scroll, when a page becomes current and when scrolling starts or stops. */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /** Changes an attached page's look from its position: 0 is current, -1 one page left, 1 one page right. */
    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private PagerAdapter adapter;
    /** The live pages' key objects by position. */
    private final SparseArray<Object> pages = new SparseArray<Object>();
    private final List<View> placeholders = new ArrayList<View>();
    private int currentItem;
    private int offscreenPageLimit = 1;
    private final List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
    private OnPageChangeListener onPageChangeListener;
    private PageTransformer pageTransformer;
    private int scrollState = SCROLL_STATE_IDLE;
    private ValueAnimator settleAnimator;
    private final int touchSlop;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastX;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Shows the adapter from its first page; all pages of the previous adapter are destroyed. */
    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            destroyPagesOutside(0, -1);
            orderChildren(0);
            this.adapter.pager = null;
        }
        this.adapter = adapter;
        currentItem = 0;
        scrollToCurrent(false);
        if (adapter != null) {
            adapter.pager = this;
            populate();
        }
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    /**
     * In this stub reverseDrawingOrder is ignored and pages always draw in child order, whereas
     * the support library's ViewPager uses it to reverse the drawing order of its pages.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        pageTransformer = transformer;
        transformPages();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /** Makes the item current, scrolling to it smoothly or at once. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (!hasPages()) {
            return;
        }
        final int selected = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = selected != currentItem;
        currentItem = selected;
        populate();
        if (changed) {
            dispatch(listener -> listener.onPageSelected(selected));
        }
        scrollToCurrent(smoothScroll);
    }

    /** Makes the live range of pages match the current item and the adapter's count. */
    void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        if (currentItem >= count && count > 0) {
            currentItem = count - 1;
            scrollTo(currentItem * getWidth(), 0);
        }
        int first = Math.max(0, currentItem - offscreenPageLimit);
        int last = Math.min(count - 1, currentItem + offscreenPageLimit);
        destroyPagesOutside(first, last);
        for (int position = first; position <= last; position++) {
            if (pages.indexOfKey(position) < 0) {
                pages.put(position, adapter.instantiateItem(this, position));
            }
        }
        orderChildren(first);
    }

    private void destroyPagesOutside(int first, int last) {
        for (int i = pages.size() - 1; i >= 0; i--) {
            int position = pages.keyAt(i);
            if (position < first || position > last) {
                Object page = pages.valueAt(i);
                pages.removeAt(i);
                adapter.destroyItem(this, position, page);
            }
        }
    }

    /** Puts the live pages' views in position order after a placeholder for each position before them. */
    private void orderChildren(int first) {
        List<View> pageViews = new ArrayList<View>();
        for (int i = 0; i < pages.size(); i++) {
            for (int c = 0; c < getChildCount(); c++) {
                if (adapter.isViewFromObject(getChildAt(c), pages.valueAt(i))) {
                    pageViews.add(getChildAt(c));
                    break;
                }
            }
        }
        detachAllViewsFromParent();
        for (int position = 0; position < first && !pageViews.isEmpty(); position++) {
            while (placeholders.size() <= position) {
                View placeholder = new View(getContext());
                placeholder.setVisibility(GONE);
                placeholder.setLayoutParams(generateDefaultLayoutParams());
                placeholders.add(placeholder);
            }
            attachViewToParent(placeholders.get(position), -1, placeholders.get(position).getLayoutParams());
        }
        for (View view : pageViews) {
            attachViewToParent(view, -1, view.getLayoutParams());
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                getChildAt(i).measure(width, height);
            }
        }
    }

    /** Child i is page i, laid out i pager widths from the left. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, bottom - top);
        }
        if (!dragging && settleAnimator == null) {
            scrollTo(currentItem * width, 0);
        }
        transformPages();
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        final int width = getWidth();
        if (width > 0) {
            final int position = left / width;
            final int pixels = left - position * width;
            dispatch(listener -> listener.onPageScrolled(position, pixels / (float) width, pixels));
        }
        transformPages();
    }

    private void transformPages() {
        if (pageTransformer == null) {
            return;
        }
        float scrolled = getWidth() > 0 ? getScrollX() / (float) getWidth() : currentItem;
        for (int i = 0; i < getChildCount(); i++) {
            if (!placeholders.contains(getChildAt(i))) {
                pageTransformer.transformPage(getChildAt(i), i - scrolled);
            }
        }
    }

    private void scrollToCurrent(boolean smoothScroll) {
        stopSettling();
        int target = currentItem * getWidth();
        if (!smoothScroll || getScrollX() == target) {
            scrollTo(target, 0);
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        final ValueAnimator animator = ValueAnimator.ofInt(getScrollX(), target).setDuration(SETTLE_DURATION);
        animator.addUpdateListener(animation -> scrollTo((Integer) animation.getAnimatedValue(), 0));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (settleAnimator == animator) {
                    settleAnimator = null;
                    setScrollState(SCROLL_STATE_IDLE);
                }
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    private void stopSettling() {
        ValueAnimator animator = settleAnimator;
        settleAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
    }

    private void setScrollState(final int state) {
        if (scrollState != state) {
            scrollState = state;
            dispatch(listener -> listener.onPageScrollStateChanged(state));
        }
    }

    private void dispatch(Consumer<OnPageChangeListener> call) {
        for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(listeners)) {
            call.accept(listener);
        }
        if (onPageChangeListener != null) {
            call.accept(onPageChangeListener);
        }
    }

    private boolean hasPages() {
        return adapter != null && adapter.getCount() > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!hasPages()) {
            return false;
        }
        track(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasPages()) {
            return false;
        }
        track(event);
        return true;
    }

    /** A horizontal drag scrolls the pages; releasing it settles on the next or previous page. */
    private void track(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                lastX = x;
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop
                        && Math.abs(x - downX) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    stopSettling();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                if (dragging) {
                    int maxScroll = (adapter.getCount() - 1) * getWidth();
                    scrollTo(Math.max(0, Math.min(maxScroll, Math.round(getScrollX() + lastX - x))), 0);
                }
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // A release that moved more than the touch slop always settles one page
                    // further in the drag's direction, and anything less settles back. The support
                    // library's ViewPager instead picks the target page from the fling velocity
                    // and how far the drag went past the page boundary.
                    boolean swiped = event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(downX - x) > touchSlop;
                    setCurrentItem(currentItem + (swiped ? (int) Math.signum(downX - x) : 0), true);
                }
                break;
            default:
                break;
        }
    }
}
