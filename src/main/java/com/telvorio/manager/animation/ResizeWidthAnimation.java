/*
 * Animation that changes a view's layout width each frame, from the width it had when constructed
 * to a target width.
 */
package com.telvorio.manager.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Simple android.view.animation.Animation that just resizes the width of another view based on a set value
 */
public class ResizeWidthAnimation extends Animation
{
  private int mWidth;
  private int mStartWidth;
  private View mView;

  public ResizeWidthAnimation(View v, int width)
  {
    mView = v;
    mWidth = width;
    mStartWidth = v.getWidth();
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t)
  {
    // Linear between the two widths: from 100 to 300, an interpolated time of 0.5 gives 200.
    int newWidth = mStartWidth + (int)((mWidth - mStartWidth) * interpolatedTime);
    mView.getLayoutParams().width = newWidth;
    // requestLayout applies the new width; willChangeBounds returning true reports that this
    // animation changes the view's size.
    mView.requestLayout();
  }

  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight)
  {
    super.initialize(width, height, parentWidth, parentHeight);
  }

  @Override
  public boolean willChangeBounds()
  {
    return true;
  }
}
