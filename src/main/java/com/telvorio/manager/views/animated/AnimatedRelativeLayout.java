/*
 * RelativeLayout with xFraction and yFraction getters and setters, each forwarding to
 * AnimationHelper, so the layout's position can be read and set in units of its own width and
 * height.
 */
package com.telvorio.manager.views.animated;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AnimatedRelativeLayout extends RelativeLayout {
    public AnimatedRelativeLayout(Context context) {
        super(context);
    }

    public AnimatedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getXFraction() {
        return AnimationHelper.getXFraction(this);
    }

    /**
     * Sets x to fraction times width; before layout, with zero width, the view is placed at -9999
     * instead.
     */
    public void setXFraction(float fraction) {
        AnimationHelper.setXFraction(this, fraction);
    }

    public float getYFraction() {
        return AnimationHelper.getYFraction(this);
    }

    public void setYFraction(float fraction) {
        AnimationHelper.setYFraction(this, fraction);
    }
}
