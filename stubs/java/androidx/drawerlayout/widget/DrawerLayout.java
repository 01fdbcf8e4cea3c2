// Stand-in for androidx.drawerlayout.widget.DrawerLayout (AndroidX, not available here).
// A FrameLayout: the first child is the content; a child with android:layout_gravity start/left
// (or end/right) is a drawer, hidden until openDrawer(gravity) shows it. closeDrawers() hides the
// open drawers; a tap outside an open drawer closes it too. Opening and closing tell every
// DrawerListener (onDrawerOpened / onDrawerClosed). No sliding animation.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (drawerSide(getChildAt(i)) != 0) {
                getChildAt(i).setVisibility(GONE);
            }
        }
    }

    /** Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for content. */
    private int drawerSide(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return side == Gravity.LEFT || side == Gravity.RIGHT ? side : 0;
    }

    public void addDrawerListener(DrawerListener listener) {
        this.listeners.add(listener);
    }

    public void removeDrawerListener(DrawerListener listener) {
        this.listeners.remove(listener);
    }

    public void openDrawer(int gravity) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerSide(child) == side && child.getVisibility() != VISIBLE) {
                child.setVisibility(VISIBLE);
                child.bringToFront();
                for (DrawerListener listener : new ArrayList<>(this.listeners)) {
                    listener.onDrawerOpened(child);
                }
            }
        }
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerSide(child) != 0 && child.getVisibility() == VISIBLE) {
                child.setVisibility(GONE);
                for (DrawerListener listener : new ArrayList<>(this.listeners)) {
                    listener.onDrawerClosed(child);
                }
            }
        }
    }

    /** A touch that starts outside every open drawer closes the drawers and goes no further. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean drawerOpen = false;
            Rect bounds = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (drawerSide(child) != 0 && child.getVisibility() == VISIBLE) {
                    drawerOpen = true;
                    child.getHitRect(bounds);
                    if (bounds.contains((int) event.getX(), (int) event.getY())) {
                        return false;
                    }
                }
            }
            if (drawerOpen) {
                closeDrawers();
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
