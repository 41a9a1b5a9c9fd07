/*
 * A host's page-stack navigation: push, remove, reset, jump to an index, or step forward or back,
 * some of these with animated variants.
 */
package com.dradelio.libdroid.trait;

import com.dradelio.libdroid.presenter.PagePresenter;

/**
 * Navigation in a stack of pages.
 */
public interface HasNavigation {

	void popToRoot();

	void popToRootAnimated();

	void pushPage(PagePresenter presenter);

	void removePage(PagePresenter presenter);

	boolean isCurrentPage(PagePresenter presenter);

	void resetStackWithPage(PagePresenter presenter);

	void resetStackWithPageAnimated(PagePresenter presenter);

	void showPage(int page);

	void showPageAnimated(int page);

	void showNextPage();

	boolean showPreviousPage();
}
