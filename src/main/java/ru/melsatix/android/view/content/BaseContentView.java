/*
 * Shared touch interception for swipeable content panels. On a down event it records where the
 * touch started. Each move event is passed to the subclass `onActionMove`, which decides whether
 * the swipe is long and flat enough to act on. When that method returns true, this view takes over
 * the gesture from its children.
 */
package ru.melsatix.android.view.content;

import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;

abstract public class BaseContentView extends LinearLayout {
    final WeakReference<MainActivity> weakActivity;
    /**
     * Swipe thresholds in pixels, compared against `MotionEvent` coordinates: at least 50
     * horizontally, and under 50 vertical drift.
     */
    public static final float MIN_WIDTH_INTERVAL_TO_SHOW_MENU = 50.0f;
    public static final float MAX_HEIGHT_INTERVAL_TO_SHOW_MENU = 50.0f;
    /**
     * Start point of the current gesture. Subclasses set `touchStartX` to -1 after acting on a
     * swipe.
     */
    float touchStartX;
    float touchStartY;
    /**
     * Set by subclasses once a swipe has been handled in the current gesture, and cleared on each
     * down event.
     */
    boolean afterMovingUp;
    /**
     * When false, no event is intercepted, so children receive the whole gesture.
     */
    public boolean enableInterceptTouchEvent;

    BaseContentView(MainActivity context) {
        super(App.getContext());
        this.weakActivity = new WeakReference<>(context);
        enableInterceptTouchEvent = true;
    }

    BaseContentView(MainActivity context, AttributeSet attrs) {
        super(App.getContext(), attrs);
        this.weakActivity = new WeakReference<>(context);
        enableInterceptTouchEvent = true;
    }

    BaseContentView(MainActivity context, AttributeSet attrs, int defStyle) {
        super(App.getContext(), attrs, defStyle);
        this.weakActivity = new WeakReference<>(context);
        enableInterceptTouchEvent = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The superclass result is ignored; only the logic below decides interception.
        super.onInterceptTouchEvent(event);
        if (!enableInterceptTouchEvent)
            return false;
        boolean result = false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();
            touchStartY = event.getY();
            afterMovingUp = false;
        } else if (action == MotionEvent.ACTION_MOVE)
            result = onActionMove(event);
        else if (action == MotionEvent.ACTION_UP && afterMovingUp)
            result = true;
        return result;
    }

    protected abstract boolean onActionMove(MotionEvent event);
}
