package com.dradelio.libdroid.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.widget.listener.OnPageChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of pages shown one at a time in a container view.
 * <p>
 * A page that becomes current, for the first time or again when the pages over it are popped,
 * gets aboutToEnter, is put in the container, gets onShow, and then the listener hears of it.
 * aboutToLeave is called only when a page leaves the stack (popped, removed, reset away, or the
 * activity exits); a page that another one is pushed over stays in the stack and gets nothing.
 * Pages register their event handlers when they are built and unregister them in aboutToLeave.
 */
public class NavigationController {

	private static final long ANIMATION_DURATION = 300;

	private final ViewGroup container;
	private final List<PagePresenter> pages = new ArrayList<PagePresenter>();
	private int current = -1;
	/**
	 * Set by the first showPage: a page added to an empty stack after that is shown at once.
	 */
	private boolean shown;
	private boolean animated = true;
	private OnPageChangedListener onPageChangedListener;

	public NavigationController(View container) {
		this.container = (ViewGroup) container;
	}

	public boolean isAnimated() {
		return animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public OnPageChangedListener getOnPageChangedListener() {
		return onPageChangedListener;
	}

	public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
		this.onPageChangedListener = onPageChangedListener;
	}

	/**
	 * Appends a page without showing it, unless the stack has been shown and has no current page.
	 */
	public void addPage(PagePresenter page) {
		pages.add(page);
		if (shown && current < 0) {
			show(pages.size() - 1, false, false);
		}
	}

	/**
	 * Pages above the current one leave the stack; the page goes on top and is shown.
	 */
	public void pushPage(PagePresenter page) {
		popAbove(current);
		pages.add(page);
		show(pages.size() - 1, true, animated);
	}

	/**
	 * The page leaves the stack; when it was current, the page below it is shown again.
	 */
	public void removePage(PagePresenter page) {
		int index = pages.indexOf(page);
		if (index > 0 && index == current) {
			back();
		} else if (index >= 0) {
			pages.remove(index);
			page.aboutToLeave();
			if (index < current) {
				current--;
			} else if (index == current) {
				container.removeView(page.getView());
				current = -1;
				if (!pages.isEmpty()) {
					show(0, false, false);
				}
			}
		}
	}

	public void resetStackWithPage(PagePresenter page) {
		resetStack(page, false);
	}

	public void resetStackWithPageAnimated(PagePresenter page) {
		resetStack(page, true);
	}

	public void showPage(int index) {
		showPage(index, false);
	}

	public void showPageAnimated(int index) {
		showPage(index, true);
	}

	public void next() {
		if (current + 1 < pages.size()) {
			show(current + 1, true, animated);
		}
	}

	/**
	 * Pops the current page. False at the root, where the host finishes instead.
	 */
	public boolean back() {
		if (current <= 0) {
			return false;
		}
		showPage(current - 1, animated);
		return true;
	}

	/**
	 * The activity is finishing: every page leaves the stack, top first.
	 */
	public void aboutToExit() {
		popAbove(-1);
		current = -1;
	}

	public PagePresenter getPage(int index) {
		return index >= 0 && index < pages.size() ? pages.get(index) : null;
	}

	public int getCurrentPage() {
		return current;
	}

	public PagePresenter getCurrentPresenter() {
		return getPage(current);
	}

	/**
	 * Going down pops the pages above index; going up leaves the pages in between in the stack.
	 */
	private void showPage(int index, boolean animated) {
		shown = true;
		if (index < 0 || index >= pages.size() || index == current) {
			return;
		}
		boolean forward = index > current;
		if (!forward) {
			popAbove(index);
		}
		show(index, forward, animated);
	}

	private void resetStack(PagePresenter page, boolean animated) {
		popAbove(-1);
		pages.add(page);
		show(0, true, animated);
	}

	/**
	 * The pages above index leave the stack, top first, and their views leave the container.
	 */
	private void popAbove(int index) {
		while (pages.size() > index + 1) {
			PagePresenter page = pages.remove(pages.size() - 1);
			container.removeView(page.getView());
			page.aboutToLeave();
		}
	}

	private void show(int index, boolean forward, boolean animated) {
		PagePresenter page = pages.get(index);
		page.aboutToEnter();
		PagePresenter previous = getCurrentPresenter();
		if (previous != null) {
			container.removeView(previous.getView());
		}
		current = index;
		View view = page.getView();
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (animated) {
			Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, forward ? 1 : -1,
					Animation.RELATIVE_TO_PARENT, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			slide.setDuration(ANIMATION_DURATION);
			view.startAnimation(slide);
		}
		page.onShow();
		if (onPageChangedListener != null) {
			onPageChangedListener.onPageChanged(index, page);
		}
	}
}
