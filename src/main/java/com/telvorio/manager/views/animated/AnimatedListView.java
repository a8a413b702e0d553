/*
 * ListView that exposes its position as a fraction of its own size through xFraction and yFraction
 * getter and setter pairs. Each pair delegates to AnimationHelper, so the list can be slid by its
 * own width or height.
 */
package com.telvorio.manager.views.animated;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AnimatedListView extends ListView {

    public AnimatedListView(Context context) {
        super(context);
    }

    public AnimatedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns getX() divided by the current width, so 0.5 means the list is shifted right by half
     * of itself; before layout, with zero width, it reports 0.
     */
    public float getXFraction() {
        return AnimationHelper.getXFraction(this);
    }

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
