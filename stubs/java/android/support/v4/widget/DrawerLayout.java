/*
 * Stand-in for the Android support library's DrawerLayout (not served by any registry usable from
 * this build): a FrameLayout whose children with layout_gravity start/left (or end/right) are
 * drawers, shown over the content when open and gone when closed. Unless locked, a drag from the
 * screen edge opens the drawer on that side and a touch beside an open drawer closes it. A listener
 * hears each drawer open and close.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/** Holds the content and side drawers that slide over it. */
public class DrawerLayout extends FrameLayout {

    /** Told when a drawer has opened or closed. */
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    /** A DrawerListener with empty methods, to override those needed. */
    public abstract static class SimpleDrawerListener implements DrawerListener {
        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }
    }

    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    /** Width of the strip at each side of the screen where a drag opens a drawer, in dp. */
    private static final int EDGE_SIZE_DP = 20;

    private final int edgeSize;
    private final int touchSlop;
    private int lockMode = LOCK_MODE_UNLOCKED;
    /** The side of the drawer that the current touch may drag open, or 0. */
    private int edgeGravity;
    private float downX;
    private DrawerListener listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeSize = (int) (EDGE_SIZE_DP * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (sideOf(child) != 0) {
            child.setVisibility(GONE);
        }
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public void openDrawer(int gravity) {
        setOpen(findDrawer(gravity), true);
    }

    public void closeDrawer(int gravity) {
        setOpen(findDrawer(gravity), false);
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            if (sideOf(getChildAt(i)) != 0) {
                setOpen(getChildAt(i), false);
            }
        }
    }

    /** Shows or hides a drawer, telling the listener when that changes its state. */
    private void setOpen(View drawer, boolean open) {
        if ((drawer.getVisibility() == VISIBLE) != open) {
            drawer.setVisibility(open ? VISIBLE : GONE);
            if (listener != null && open) {
                listener.onDrawerOpened(drawer);
            } else if (listener != null) {
                listener.onDrawerClosed(drawer);
            }
        }
    }

    public boolean isDrawerOpen(int gravity) {
        return findDrawer(gravity).getVisibility() == VISIBLE;
    }

    /** LOCK_MODE_LOCKED_CLOSED closes the drawers and stops the user from opening them. */
    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            closeDrawers();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (lockMode != LOCK_MODE_UNLOCKED) {
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_DOWN ? onDown(event) : draggedOpen(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (lockMode != LOCK_MODE_UNLOCKED) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return onDown(event) || edgeGravity != 0;
        }
        if (draggedOpen(event)) {
            openDrawer(edgeGravity);
            edgeGravity = 0;
        }
        return true;
    }

    /** Closes the drawers on a touch beside an open one (and takes the touch), or notes the edge touched. */
    private boolean onDown(MotionEvent event) {
        downX = event.getX();
        edgeGravity = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (sideOf(child) != 0 && child.getVisibility() == VISIBLE) {
                if (downX >= child.getLeft() && downX < child.getRight()) {
                    return false;
                }
                closeDrawers();
                return true;
            }
        }
        int side = downX < edgeSize ? Gravity.LEFT : downX >= getWidth() - edgeSize ? Gravity.RIGHT : 0;
        if (drawerAt(side) != null) {
            edgeGravity = side;
        }
        return false;
    }

    /** Whether the touch has moved from the noted edge towards the middle by more than the slop. */
    private boolean draggedOpen(MotionEvent event) {
        float moved = edgeGravity == Gravity.LEFT ? event.getX() - downX : downX - event.getX();
        return edgeGravity != 0 && moved > touchSlop;
    }

    private View findDrawer(int gravity) {
        View drawer = drawerAt(Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        return drawer;
    }

    /** The drawer child on the given side (Gravity.LEFT or Gravity.RIGHT), or null. */
    private View drawerAt(int side) {
        for (int i = 0; i < getChildCount(); i++) {
            if (side != 0 && sideOf(getChildAt(i)) == side) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /** Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for content. */
    private int sideOf(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        int side = gravity == LayoutParams.UNSPECIFIED_GRAVITY ? 0
                : Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                        & Gravity.HORIZONTAL_GRAVITY_MASK;
        return side == Gravity.LEFT || side == Gravity.RIGHT ? side : 0;
    }
}
