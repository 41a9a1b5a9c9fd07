/*
 * Checks the order of page lifecycle calls that the navigation controller makes when pages are
 * added, shown, pushed, popped, replaced by a reset and exited. Each test page appends its name
 * and the hook to a shared list, and the page-changed listener adds the new index, so one list
 * holds the full sequence of events.
 */
package com.dradelio.libdroid.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.dradelio.libdroid.presenter.PagePresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationControllerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Every hook writes "name.hook" to the shared list, so the list shows which page was called
	 * and in what order.
	 */
	private PagePresenter page(final String name) {
		return new PagePresenter(new View(context)) {
			@Override
			public void aboutToEnter() {
				calls.add(name + ".aboutToEnter");
			}

			@Override
			public void onShow() {
				calls.add(name + ".onShow");
			}

			@Override
			public void aboutToLeave() {
				calls.add(name + ".aboutToLeave");
			}
		};
	}

	/**
	 * Clearing after each check means the next assertion sees only the calls from its own step.
	 */
	private void assertCalls(String... expected) {
		assertEquals(Arrays.asList(expected), calls);
		calls.clear();
	}

	@Test
	public void pageLeavesOnlyWhenItLeavesTheStack() {
		FrameLayout container = new FrameLayout(context);
		NavigationController nav = new NavigationController(container);
		nav.setOnPageChangedListener((index, presenter) -> calls.add("changed " + index));
		PagePresenter root = page("root");
		PagePresenter wallet = page("wallet");

		nav.addPage(root);
		// Adding a page does not call any hook; only showing it does.
		assertCalls();
		nav.showPage(0);
		assertCalls("root.aboutToEnter", "root.onShow", "changed 0");

		// Pushed over: the page below keeps its handlers and gets nothing.
		nav.pushPage(wallet);
		assertCalls("wallet.aboutToEnter", "wallet.onShow", "changed 1");
		assertSame(wallet.getView(), container.getChildAt(0));

		// Popped: the top page leaves, the one below enters and shows again.
		nav.back();
		assertCalls("wallet.aboutToLeave", "root.aboutToEnter", "root.onShow", "changed 0");
		assertEquals(1, container.getChildCount());
		assertSame(root, nav.getCurrentPresenter());
		// With one page left, back returns false and calls nothing.
		assertFalse(nav.back());
		assertCalls();

		nav.pushPage(page("cards"));
		// Drops the push's calls so that only the reset's calls are checked.
		calls.clear();
		nav.resetStackWithPage(page("home"));
		// The reset makes every stacked page leave, top first, and then the new page enters as
		// index 0.
		assertCalls("cards.aboutToLeave", "root.aboutToLeave", "home.aboutToEnter", "home.onShow", "changed 0");

		nav.pushPage(page("detail"));
		calls.clear();
		// Exiting makes each stacked page leave, top first, and fires no page-changed event.
		nav.aboutToExit();
		assertCalls("detail.aboutToLeave", "home.aboutToLeave");
	}
}
