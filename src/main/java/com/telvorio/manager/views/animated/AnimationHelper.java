/*
 * Converts between a view's x or y coordinate and a fraction of its own width or height: with
 * width 400 and x 200 the fraction reads as 0.5, and setting 0.5 writes x = 200.
 */
package com.telvorio.manager.views.animated;

import android.view.View;

public class AnimationHelper {

    public static float getXFraction(View view) {
        final int width = view.getWidth();
        // Zero width returns 0 rather than dividing by zero.
        return width == 0 ? 0 : view.getX() / width;
    }

    public static void setXFraction(View view, float fraction) {
        final int width = view.getWidth();
        view.setX((width > 0) ? (fraction * width) : -9999);
    }

    public static float getYFraction(View view) {
        final int height = view.getHeight();
        return height == 0 ? 0 : view.getY() / height;
    }

    public static void setYFraction(View view, float fraction) {
        final int height = view.getHeight();
        view.setY((height > 0) ? (fraction * height) : -9999);
    }
}
