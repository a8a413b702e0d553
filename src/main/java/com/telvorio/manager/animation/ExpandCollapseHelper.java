/*
 * Animates a view's layout height between its current size and a target: a collapse runs toward a
 * given height, and an expand runs to the height the view measures to under optional width and
 * height caps. Each animation drives setHeight through a ValueAnimator update listener. An
 * optional listener is told when an expand or collapse begins and ends. The cap fields are shared
 * state read by measureForExpansion, so setLimitHeightTo must be called before an expand for it to
 * apply.
 */
package com.telvorio.manager.animation;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Helper class for doing on-click expansion & collapse animations in a height aware way.
 */
public class ExpandCollapseHelper {

  /**
   * Optional; every callback site checks it for null before calling it.
   */
  OnExpandCollapseListener listener;

  boolean limitWidthToParent = true;
  boolean limitHeightToParent = false;

  /**
   * Height cap in pixels used when measuring expansions; 0 means no cap.
   */
  int limitHeightTo = 0;
  boolean hideViewOnCollapse = true;

  public ExpandCollapseHelper() {}

  public void setListener(OnExpandCollapseListener listener) {
    this.listener = listener;
  }

  public void setLimitHeightTo(int limitHeightTo) {
    this.limitHeightTo = limitHeightTo;
  }

  public void setHideViewOnCollapse(boolean hideViewOnCollapse) {
    this.hideViewOnCollapse = hideViewOnCollapse;
  }

  public void animateCollapsing(final View view) {
    animateCollapsing(view, 0);
  }

  /**
   * Animates from the view's current laid-out height down to collapseToHeight, telling the
   * listener before the animator starts.
   */
  public void animateCollapsing(final View view, int collapseToHeight) {

    if (listener != null) {
      listener.onCollapseBegin(view);
    }
    final ValueAnimator anim = createHeightAnimator(view, view.getHeight(), collapseToHeight);
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(final Animator animation) {
        // At the end the view is set to GONE when hideViewOnCollapse is set. Only
        // then is the listener told.
        if (hideViewOnCollapse) {
          view.setVisibility(View.GONE);
        }
        if (listener != null) {
          listener.onCollapseFinished(view);
        }
      }
    });
    anim.start();

  }

  public void animateExpanding(final View view, int startHeight) {
    animateExpanding(view, startHeight, false);
  }

  public void animateExpanding(final View view, int startHeight, boolean overrideManualHeight) {

    // Made visible first so the growing height is shown, since a collapse with hideViewOnCollapse
    // leaves the view GONE.
    view.setVisibility(View.VISIBLE);

    measureForExpansion(view, overrideManualHeight);

    if (listener != null) {
      listener.onExpandBegin(view);
    }

    // The target is the height measureForExpansion just produced, so the expand runs from
    // startHeight to the view's natural height under the caps.
    final ValueAnimator anim =
        createHeightAnimator(view, startHeight, view.getMeasuredHeight());
    if (listener != null) {
      anim.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(final Animator animation) {
          listener.onExpandFinished(view);
        }
      });
    }
    anim.start();

  }

  /**
   * Sets the view to its measured expanded height without animating.
   */
  public void setExpandedWithoutAnimation(final View view, boolean overrideManualHeight) {
    measureForExpansion(view, overrideManualHeight);
    // Writes the final height straight into the layout params, the same end state an expand
    // animation reaches.
    setHeight(view, view.getMeasuredHeight());
  }

  public void measureForExpansion(final View view, boolean overrideManualHeight) {
    final View parent = (View) view.getParent();

    int width = 0;
    int height = 0;

    // Width is the parent's measured width minus its horizontal padding, e.g. 400 with 16 on each
    // side gives 368, used as an AT_MOST bound.
    if (limitWidthToParent) {
      width = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
    }
    if (limitHeightToParent) {
      height = parent.getMeasuredHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
    }

    // overrideManualHeight skips the cap. With a cap of 200 and a parent limit of 150 the height
    // becomes 150, and with no parent limit it becomes 200.
    if (limitHeightTo != 0 && !overrideManualHeight) {
      if (height != 0) {
        height = Math.min(limitHeightTo, height);
      }
      else {
        height = limitHeightTo;
      }
    }

    // A size of 0 means no bound, so that dimension is measured with mode 0 (UNSPECIFIED);
    // otherwise the view may take up to the given size.
    view.measure(width == 0 ? View.MeasureSpec.makeMeasureSpec(0, 0)
        : View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
        height == 0 ? View.MeasureSpec.makeMeasureSpec(0, 0)
            : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
  }

  /**
   * Returns the animator unstarted so callers can add listeners first; each frame writes the
   * animated int into the view's layout height.
   */
  public ValueAnimator createHeightAnimator(final View view, int start, int end) {
    final ValueAnimator animator = ValueAnimator.ofInt(start, end);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(final ValueAnimator arg0) {
        int value = (Integer) arg0.getAnimatedValue();
        setHeight(view, value);
      }

    });
    return animator;
  }

  private void setHeight(View view, int value) {
    // Reassigning the changed params makes the view request a new layout, so each frame's height
    // takes effect.
    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    layoutParams.height = value;
    view.setLayoutParams(layoutParams);
  }

  public interface OnExpandCollapseListener {
    void onExpandBegin(View view);

    void onExpandFinished(View view);

    void onCollapseBegin(View view);

    void onCollapseFinished(View view);
  }

}
