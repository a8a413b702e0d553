/*
 * Holds a drawable with a float alpha from 0 to 1 and pushes each change to the drawable on the 0
 * to 255 scale.
 */
package com.telvorio.manager.animation;

import android.graphics.drawable.Drawable;

public class FadeDrawableAnimWrapper {

  final Drawable innerDrawable;
  float alpha = 1f;

  public FadeDrawableAnimWrapper(Drawable innerDrawable) {
    this.innerDrawable = innerDrawable;
  }

  public Drawable getDrawable() {
    return innerDrawable;
  }

  public float getAlphaF() {
    return this.alpha;
  }

  public void setAlphaF(float alpha) {
    this.alpha = alpha;
    // Rounds to nearest: 0.5 gives 127.5 + 0.5 = 128.
    innerDrawable.setAlpha((int)(alpha * 255 + .5));
  }

}
