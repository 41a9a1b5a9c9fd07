/*
 * Hosts a stack of page presenters in one container view under a toolbar, and forwards activity
 * lifecycle events to a list of attached controllers. onCreate inflates the layout chosen by
 * contentViewId and builds the action bar presenter, while the NavigationController is created
 * lazily from R.id.pageContainer on the first getNavController call. onStart registers this
 * activity as the page-change listener, shows page 0 once, then starts each controller; resume,
 * pause, stop, destroy, activity results and menu preparation reach the controllers the same way.
 * Hardware back, the home item and a click on the toolbar title all step back one page, and the
 * activity finishes when no earlier page remains. Navigation methods that test navController for
 * null do nothing before it exists or after finish.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.tools.StatusBarTools;
import com.dradelio.libdroid.activity.ActivityResultObserver;
import com.dradelio.libdroid.controller.Controller;
import com.dradelio.libdroid.controller.MenuOptionController;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.tools.CollectionUtils;
import com.dradelio.libdroid.trait.HasNavigation;
import com.dradelio.libdroid.widget.NavigationController;
import com.dradelio.libdroid.widget.listener.OnPageChangedListener;

import java.util.ArrayList;

public abstract class ActionBarNavigationActivity extends AppCompatActivity implements
        OnPageChangedListener, HasNavigation {
    
    public static final String EXTRA_HOME_CLICKED = "extra_home_clicked";
    
    /**
     * Filled by attachController in attach order and allocated on the first attach, so it stays
     * null until then; every loop over it checks emptiness first.
     */
    private ArrayList<Controller> controllers;
    /**
     * Created by getNavController and set back to null by finish or onDestroy; after that, the
     * null-guarded methods below do nothing and getters return null or 0.
     */
    private NavigationController navController;
    /**
     * Makes page 0 show only on the first onStart, so a later restart keeps whatever page was
     * current.
     */
    private boolean started = false;
    
    private ActionBarPresenter actionBarPresenter;
    
    /**
     * Read in onCreate, so a subclass must call setContentViewId before super.onCreate; the chosen
     * layout must contain R.id.toolbar and, for getNavController, R.id.pageContainer.
     */
    private int contentViewId = R.layout.page_toolbar_container;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentViewId);
        setupActionBarPresenter();
    }
    
    public void setContentViewId(int contentViewId) {
        this.contentViewId = contentViewId;
    }
    
    /**
     * Set up the action bar presenter, which is the bar associated with
     * every activity
     */
    private void setupActionBarPresenter() {
        // obtain the toolbar from the current activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Zero insets remove the toolbar's default start and end padding, so the custom view can
        // span the full width.
        toolbar.setContentInsetsAbsolute(0, 0);
        ActionBar actionBar = getSupportActionBar();
        StatusBarTools.setStatusBarColor(this);
        
        if (actionBar != null) {
            // Shows the custom view and hides the built-in title text.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        
        actionBarPresenter = new ActionBarPresenter(this);
        // set the back button visible as default
        actionBarPresenter.setBackButtonVisible(true);
        actionBarPresenter.applyView(false);
        
        // set the title on click as back
        actionBarPresenter.setTitleOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    
    @Override
    protected void onStart() {
        // setOnPageChangedListener goes through getNavController, so the navigation controller is
        // usually created here; without it, showPage(0) would be a no-op.
        setOnPageChangedListener(this);
        if (!started) {
            showPage(0);
            started = true;
        }
        if (!CollectionUtils.isEmpty(controllers)) {
            for (Controller controller : controllers) {
                controller.onStart();
            }
        }
        // Controllers start before super.onStart; they resume after super.onResume, but pause and
        // stop before the matching super calls.
        super.onStart();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                break;
        }
        
        // Only the home (up) item is consumed here; any other item falls through to the framework.
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Perform the modification of the action bar according to the current page
     *
     * @param index the index of the current page
     * @param presenter the current page presenter
     */
    @Override
    public void onPageChanged(int index, PagePresenter presenter) {
        // Subclasses overriding this call super first, then adjust the same presenter; the up
        // arrow and home button are enabled on every page change.
        ActionBarPresenter actionBarPresenter = getActionBarPresenter();
        actionBarPresenter.setDisplayHomeAsUpEnabled(true);
        actionBarPresenter.setHomeButtonEnabled(true);
        actionBarPresenter.applyView();
    }
    
    /**
     * Needs the content view already set, so it must not run before onCreate has called
     * setContentView.
     */
    public NavigationController getNavController() {
        if (navController == null) {
            this.setContainer(R.id.pageContainer);
        }
        return navController;
    }
    
    private void setContainer(int resourceId) {
        navController = new NavigationController(findViewById(resourceId));
    }
    
    public boolean isAnimated() {
        return getNavController().isAnimated();
    }
    
    public void setAnimated(boolean animated) {
        getNavController().setAnimated(animated);
    }
    
    /**
     * Returns its argument so a caller can keep a typed reference, as in MyPage p = addPage(new
     * MyPage(...)).
     */
    public <T extends PagePresenter> T addPage(T page) {
        getNavController().addPage(page);
        return page;
    }
    
    @Override
    public void popToRoot() {
        showPage(0);
    }
    
    @Override
    public void popToRootAnimated() {
        showPageAnimated(0);
    }
    
    @Override
    public void pushPage(PagePresenter presenter) {
        getNavController().pushPage(presenter);
    }
    
    @Override
    public void removePage(PagePresenter page) {
        getNavController().removePage(page);
    }
    
    @Override
    public boolean isCurrentPage(PagePresenter presenter) {
        // Compares references, not equals.
        return getNavController().getCurrentPresenter() == presenter;
    }
    
    /**
     * Unlike pushPage and removePage, the reset and show methods never create the navigation
     * controller; called before it exists, they do nothing.
     */
    @Override
    public void resetStackWithPage(PagePresenter page) {
        if (navController != null) {
            navController.resetStackWithPage(page);
        }
    }
    
    @Override
    public void resetStackWithPageAnimated(PagePresenter page) {
        if (navController != null) {
            navController.resetStackWithPageAnimated(page);
        }
    }
    
    @Override
    public void showPage(int pageNumber) {
        if (navController != null) {
            navController.showPage(pageNumber);
        }
    }
    
    @Override
    public void showPageAnimated(int pageNumber) {
        if (navController != null) {
            navController.showPageAnimated(pageNumber);
        }
    }
    
    public void actionNextPage(View v) {
        showNextPage();
    }
    
    @Override
    public void showNextPage() {
        if (navController != null) {
            navController.next();
        }
    }
    
    public void actionPreviousPage(View v) {
        showPreviousPage();
    }
    
    @Override
    public boolean showPreviousPage() {
        // False both when no navigation controller exists and when back() reports no earlier page;
        // onBackPressed relies on this to decide whether to finish.
        return navController != null && navController.back();
    }
    
    @Override
    public void onBackPressed() {
        if (!showPreviousPage()) {
            finish();
        }
    }
    
    /**
     * aboutToExit runs here and the field is nulled, so onDestroy does not call it a second time
     * for the same controller.
     */
    @Override
    public void finish() {
        if (navController != null) {
            navController.aboutToExit();
            navController = null;
        }
        super.finish();
    }
    
    @Override
    protected void onDestroy() {
        // Each controller gets onDestroy, then the list is emptied, so later lifecycle loops skip
        // them.
        if (!CollectionUtils.isEmpty(controllers)) {
            for (Controller controller : controllers) {
                controller.onDestroy();
            }
            controllers.clear();
        }
        
        if (navController != null) {
            navController.aboutToExit();
            navController = null;
        }
        super.onDestroy();
    }
    
    public PagePresenter getPage(int pageNumber) {
        return navController == null ? null : navController.getPage(pageNumber);
    }
    
    /**
     * Returns 0 without a navigation controller, the same value as the first page.
     */
    public int getCurrentPage() {
        return navController == null ? 0 : navController.getCurrentPage();
    }
    
    public void exit() {
        finish();
    }
    
    public PagePresenter getCurrentPresenter() {
        return navController == null ? null : navController.getCurrentPresenter();
    }
    
    public OnPageChangedListener getOnPageChangedListener() {
        return navController == null ? null : navController.getOnPageChangedListener();
    }
    
    public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
        getNavController().setOnPageChangedListener(onPageChangedListener);
    }
    
    protected abstract boolean canGoBackAtIndex(int pageIndex);
    
    /**
     * Called from onPrepareOptionsMenu after the controllers have added their items; it uses
     * getNavController, so it can create the controller.
     */
    public void addMenuOptions(Menu menu) {
        PagePresenter page = getNavController().getCurrentPresenter();
        if (page != null) {
            page.addMenuOptions(menu);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The current page receives the result first, then every controller implementing
        // ActivityResultObserver, in attach order, then the framework.
        PagePresenter page = getCurrentPresenter();
        
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
        if (!CollectionUtils.isEmpty(controllers)) {
            for (Controller controller : controllers) {
                if (controller instanceof ActivityResultObserver) {
                    ActivityResultObserver resultObserver = (ActivityResultObserver) controller;
                    resultObserver.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (!CollectionUtils.isEmpty(controllers)) {
            for (Controller controller : controllers) {
                controller.onResume();
            }
        }
    }
    
    @Override
    protected void onPause() {
        if (!CollectionUtils.isEmpty(controllers)) {
            for (Controller controller : controllers) {
                controller.onPause();
            }
        }
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        if (!CollectionUtils.isEmpty(controllers)) {
            for (Controller controller : controllers) {
                controller.onStop();
            }
        }
        super.onStop();
    }
    
    /**
     * Final, so subclasses cannot change this order: the menu is rebuilt from empty on every call,
     * MenuOptionController items come first in attach order, then the current page's items.
     * Returning false when nothing is visible keeps the menu from showing.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        
        if (!CollectionUtils.isEmpty(controllers)) {
            for (Controller controller : controllers) {
                if (controller instanceof MenuOptionController) {
                    MenuOptionController menuOptionController = (MenuOptionController) controller;
                    menuOptionController.addMenuOptions(menu);
                }
            }
        }
        
        addMenuOptions(menu);
        return menu.hasVisibleItems();
    }
    
    /**
     * No duplicate check: attaching the same controller twice makes it receive every callback
     * twice.
     */
    public Controller attachController(Controller controller) {
        if (controllers == null) {
            controllers = new ArrayList<>();
        }
        
        controllers.add(controller);
        return controller;
    }
    
    /**
     * ArrayList.remove(Object) drops only the first equal entry.
     */
    public void detachController(Controller controller) {
        if (!CollectionUtils.isEmpty(controllers)) {
            controllers.remove(controller);
        }
    }
    
    /**
     * Returns the first controller in attach order that is an instance of the class or one of its
     * subclasses, or null when none matches.
     */
    public <T extends Controller> T getController(Class<T> controllerClass) {
        if (!CollectionUtils.isEmpty(controllers)) {
            for (Controller controller : controllers) {
                if (controllerClass.isInstance(controller)) {
                    return controllerClass.cast(controller);
                }
            }
        }
        
        return null;
    }
    
    public void hideKeyboard() {
        View focusedView = getCurrentFocus();
        // Does nothing when no view has focus.
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }
    
    
    public Activity getRootActivity() {
        return getRootActivity(this);
    }
    
    /**
     * Follows getParent, which is set only for embedded child activities, up to the top-level
     * activity; an activity without a parent returns itself.
     */
    public static Activity getRootActivity(Activity activity) {
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }
        
        return activity;
    }
    
    /**
     * Returns null for any context that is not an Activity instance.
     */
    public static Activity getRootActivity(Context context) {
        Activity activity = null;
        
        if (context instanceof Activity) {
            activity = (Activity) context;
            while (activity.getParent() != null) {
                activity = activity.getParent();
            }
        }
        
        return activity;
    }
    
    protected ActionBarPresenter getActionBarPresenter() {
        return actionBarPresenter;
    }
}
