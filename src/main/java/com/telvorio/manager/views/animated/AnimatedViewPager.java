/*
 * ViewPager with fractional position accessors: each get/set pair converts between a fraction of
 * the pager's own width or height and its x or y, through AnimationHelper.
 */
package com.telvorio.manager.views.animated;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AnimatedViewPager extends ViewPager {
    public AnimatedViewPager(Context context) {
        super(context);
    }

    public AnimatedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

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
