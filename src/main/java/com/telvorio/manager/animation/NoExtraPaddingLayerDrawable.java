/*
 * Layer drawable whose extra layers all take the first layer's bounds, and whose padding is the
 * first layer's alone rather than what LayerDrawable itself would report.
 */
package com.telvorio.manager.animation;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class NoExtraPaddingLayerDrawable extends LayerDrawable {

  Rect rect = new Rect();

  public NoExtraPaddingLayerDrawable(Drawable[] layers) {
    super(layers);
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);

    int layers = super.getNumberOfLayers();
    if (layers == 0) {
      return;
    }

    Drawable baseDrawable = super.getDrawable(0);
    // Copies layer 0's bounds onto every other layer, so overlays cover the base exactly.
    for (int i=1; i<layers; i++) {
      Drawable otherDrawable = super.getDrawable(i);
      Rect baseRect = baseDrawable.getBounds();
      otherDrawable.setBounds(baseRect.left, baseRect.top, baseRect.right, baseRect.bottom);
    }
  }

  @Override
  public boolean getPadding(Rect padding) {
    // With one layer or none, the stock padding applies.
    if (this.getNumberOfLayers() <= 1) {
      return super.getPadding(padding);
    }

    this.getDrawable(0).getPadding(rect);
    padding.left = rect.left;
    padding.top = rect.top;
    padding.right = rect.right;
    padding.bottom = rect.bottom;
    return true;
  }

}
