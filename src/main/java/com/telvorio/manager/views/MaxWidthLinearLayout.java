/*
 * A LinearLayout that narrows its own width to a fixed width per visible child, taken from the
 * header_icon_max_width dimension, before measuring normally.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.telvorio.manager.R;

/**
 * Ensures the child views have a max width.
 */
public class MaxWidthLinearLayout extends LinearLayout {

    private float mMaxChildWidth;

    public MaxWidthLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        mMaxChildWidth = context.getResources().getDimension(R.dimen.header_icon_max_width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // For example, with a 100px child width and 3 visible children this is 300. A parent
        // offering 500 is shrunk to 300 in the same mode; a parent offering 250 is left as is.
        int minWidth = (int) (mMaxChildWidth * getVisibleChildCount());

        // With no visible children the product is 0, so the spec is left unchanged.
        if (minWidth > 0 && minWidth < widthSize) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.getMode(widthMeasureSpec));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    int getVisibleChildCount() {
        int numVisibleChildViews = 0;
        int numChildViews = getChildCount();
        for (int i = 0; i < numChildViews; i++) {
            View childView = getChildAt(i);
            // Only VISIBLE children count; INVISIBLE and GONE children add nothing.
            numVisibleChildViews = numVisibleChildViews + (childView.getVisibility() == View.VISIBLE ? 1 : 0);
        }
        return numVisibleChildViews;
    }
}
