/*
 * Animates a view's height by writing each animated value into its layout params. Collapsing runs
 * from the current height down to a target and sets the final visibility only when the animation
 * ends. Expanding first makes the view visible and measures it, then animates toward that measured
 * height. Both paths build their animator with createHeightAnimator and start it at once.
 */
package com.telvorio.manager.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class AnimUtils {
    /**
     * Delegates with no second view to reveal when the animation ends.
     */
    public static void animateCollapsing(final View view, int targetHeight, int visOnFinished){
        animateCollapsing(view, targetHeight, visOnFinished, null);
    }

    public static void animateCollapsing(final View view, int targetHeight,
                                         final int visOnFinished, final View viewToShow){
        // Starts from the live height, so a view mid-animation shrinks from wherever it is;
        // visOnFinished and viewToShow apply only in onAnimationEnd, after the last height update.
        ValueAnimator animator = createHeightAnimator(view, view.getHeight(), targetHeight);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visOnFinished);
                if (viewToShow != null) viewToShow.setVisibility(View.VISIBLE);
            }
        });
        animator.start();
    }

    public static void animateExpanding(View view, int targetHeight){
        animateExpanding(view, targetHeight, 0, 0);
    }

    public static void animateExpanding(View view, int targetHeight, int widthSize, int heightSize){
        // The view is made visible before measuring so it takes part in layout while growing.
        view.setVisibility(View.VISIBLE);
        // A size of 0 means no limit (UNSPECIFIED), so the view measures at the size it wants; a
        // nonzero size caps it with AT_MOST, e.g. widthSize 300 lets the measured width be up to
        // 300 px.
        int widthSpec = widthSize == 0 ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) :
                View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.AT_MOST);
        int heightSpec = heightSize == 0 ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) :
                View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.AT_MOST);
        view.measure(widthSpec, heightSpec);
        // The animation runs from targetHeight up to the measured height, so targetHeight is the
        // starting height here; passing 0 grows the view from nothing to its natural size.
        ValueAnimator animator = createHeightAnimator(view, targetHeight,
                view.getMeasuredHeight());
        animator.start();
    }

    /**
     * Only builds the animator; callers add listeners and start it. The view must already have
     * layout params, and the height stays at the last animated value after the end.
     */
    public static ValueAnimator createHeightAnimator(final View view, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int animValue = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = animValue;
                // Reassigning the params is what triggers a new layout pass; changing the height
                // field alone would not redraw.
                view.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }
}
