/*
 * Animates a panel's width and left margin in 60-pixel steps, one step on each repeat of a 3 ms
 * animation, and moves an optional right column along with it. onAnimationStart sets the from
 * values and clears the activity's animationCanRun flag. onAnimationEnd snaps to the target width
 * and margin, swaps the arrow icon and sets the flag back. If the activity has been collected,
 * start and end do nothing.
 */
package ru.melsatix.android.view;

import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;

public class ResizeAnimation extends Animation implements Animation.AnimationListener {

    private static final int STEP_PIXELS_CHANGE_COUNT = 60;

    private final View view;
    private final int fromWidth;
    private final int toWidth;

    private final int fromMargin;
    private final int toMargin;

    private final boolean inc;

    private final WeakReference<MainActivity> weakActivity;

    private final ImageView arrowButton;
    private final int fromImageResource;
    private final int toImageResource;


    private final LinearLayout rightContent;


    private final FrameLayout.LayoutParams layoutParams;
    private FrameLayout.LayoutParams rightContentLayoutParams;

    public ResizeAnimation(View v, int fromWidth, int toWidth, int fromMargin, int toMargin, ImageView arrowButton, int fromImageResource, int toImageResource, LinearLayout rightContent, MainActivity activity) {
        view = v;

        this.fromWidth = fromWidth;
        this.toWidth = toWidth;

        this.fromMargin = fromMargin;
        this.toMargin = toMargin;

        this.arrowButton = arrowButton;
        this.fromImageResource = fromImageResource;
        this.toImageResource = toImageResource;

        this.rightContent = rightContent;

        weakActivity = new WeakReference<>(activity);

        // With a MATCH_PARENT target the width gives no direction, so growing is judged by a
        // shrinking left margin. Otherwise it is judged by a larger target width.
        inc = (toWidth == FrameLayout.LayoutParams.MATCH_PARENT)
                ? (toMargin < fromMargin)
                : toWidth > fromWidth;

        // The same LayoutParams objects are mutated on each step and then applied with
        // requestLayout, so the view must already sit in a FrameLayout.
        layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
        if (rightContent != null) {
            rightContentLayoutParams = (FrameLayout.LayoutParams) rightContent.getLayoutParams();
        }

        // Each pass lasts only 3 ms, so the visible motion comes from the repeats and not from the
        // duration.
        setDuration(3);

        int maxChangeCount;

        if (toWidth == FrameLayout.LayoutParams.MATCH_PARENT) {
            // Integer division drops the remainder: a 150-pixel change gives 2 repeats, moving 120
            // pixels, and onAnimationEnd then snaps the remaining 30.
            maxChangeCount = Math.abs(fromMargin - toMargin) / STEP_PIXELS_CHANGE_COUNT;
        } else {
            maxChangeCount = Math.abs(fromWidth - toWidth) / STEP_PIXELS_CHANGE_COUNT;
        }

        setRepeatCount(maxChangeCount);
        setAnimationListener(this);

    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (weakActivity.get() == null) {
            return;
        }

        // Start also resets width and margin to the from values, so the stepping always begins
        // from a known state.
        arrowButton.setImageResource(fromImageResource);

        layoutParams.width = fromWidth;
        layoutParams.leftMargin = fromMargin;

        view.requestLayout();

        weakActivity.get().animationCanRun = false;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (weakActivity.get() == null) {
            return;
        }

        layoutParams.width = toWidth;
        layoutParams.leftMargin = toMargin;

        if (rightContent != null) {
            // At the end the right column gets a computed margin rather than the stepped one:
            // growing uses the left-content width minus the gradient width, shrinking uses the
            // content-part width plus 3.
            rightContentLayoutParams.leftMargin = inc
                    ? ActivityShowHelper.getContentLeftWidth() - ActivityShowHelper.getGradientBetweenColumnsWidth()
                    : ActivityShowHelper.getContentPartWidth() + 3;
        }

        view.requestLayout();

        arrowButton.setImageResource(toImageResource);


        weakActivity.get().animationCanRun = true;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Growing widens the panel and pulls its left edge left by the same amount, while the
        // right column's margin moves by the same 60 pixels.
        if (inc) {
            layoutParams.width += STEP_PIXELS_CHANGE_COUNT;
            layoutParams.leftMargin -= STEP_PIXELS_CHANGE_COUNT;

            if (rightContent != null) {
                rightContentLayoutParams.leftMargin += STEP_PIXELS_CHANGE_COUNT;
            }
        } else {
            layoutParams.width -= STEP_PIXELS_CHANGE_COUNT;
            layoutParams.leftMargin += STEP_PIXELS_CHANGE_COUNT;

            if (rightContent != null) {
                rightContentLayoutParams.leftMargin -= STEP_PIXELS_CHANGE_COUNT;
            }
        }

        view.requestLayout();
    }
}
