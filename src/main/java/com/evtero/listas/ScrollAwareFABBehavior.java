/*
 * Hides a floating action button while vertical content scrolls and shows it again one second
 * after the scroll stops. CoordinatorLayout calls onStartNestedScroll first; accepting only
 * vertical scrolls means the other callbacks run only for those. A Handler created lazily on the
 * first scroll stop posts the delayed show.
 */
package com.evtero.listas;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    private Handler mHandler;
    private boolean debug = false;
    private final String LOG_TAG = "WineFab";

    /**
     * CoordinatorLayout needs this (Context, AttributeSet) constructor to create the behavior when
     * a layout names it in layout_behavior.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, final FloatingActionButton child,
                                   View target, int type) {
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
        if (mHandler == null)
            mHandler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                child.show();
                if (debug) Log.d(LOG_TAG, "startHandler()");
            }
        };
        // Posts a new Runnable on each scroll stop, so the button reappears one second after the
        // latest stop.
        mHandler.postDelayed(r, 1000);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed,
                               int dxUnconsumed, int dyUnconsumed,
                               int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, type);
        // A consumed vertical movement in either direction hides the button. When dyConsumed is 0
        // the button is left as it is.
        if (dyConsumed > 0) {
            if (debug) Log.d(LOG_TAG, "Up");
            child.hide();
        } else if (dyConsumed < 0) {
            if (debug) Log.d(LOG_TAG, "down");
            child.hide();

        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes, int type) {
        if (mHandler != null) {
            mHandler.removeMessages(0);
            if (debug) Log.d(LOG_TAG, "stopHandler()");
        }

        // This is an equality test, not a bit test, so a scroll reporting both axes is refused.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL;

    }

}
