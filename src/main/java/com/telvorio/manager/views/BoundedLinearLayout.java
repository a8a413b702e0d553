/*
 * LinearLayout whose incoming measure specs are clamped to the minimum and maximum width and
 * height read from its styleable XML attributes. Each constructor calls init once to read the four
 * bounds. onMeasure rewrites each spec's size while keeping its mode, then hands the specs to the
 * normal LinearLayout measurement.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.telvorio.manager.R;

/**
 * Identical to LinearLayout in function except its minimum and maximum width and height are
 * controlled via xml.
 */
public class BoundedLinearLayout extends LinearLayout {

    /**
     * Bounds in pixels; 0, the default when an attribute is absent, turns that bound off.
     */
    private int maxWidth, maxHeight, minWidth, minHeight;


    public BoundedLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(attributeSet);
    }

    public BoundedLinearLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init(attributeSet);
    }

    public void init(AttributeSet attributeSet) {
        TypedArray typedArray = getContext()
                .obtainStyledAttributes(attributeSet, R.styleable.BoundedLinearLayout);

        minWidth = typedArray.getDimensionPixelSize(R.styleable.BoundedLinearLayout_minWidth, 0);
        maxWidth = typedArray.getDimensionPixelSize(R.styleable.BoundedLinearLayout_maxWidth, 0);
        minHeight = typedArray.getDimensionPixelSize(R.styleable.BoundedLinearLayout_minHeight, 0);
        maxHeight = typedArray.getDimensionPixelSize(R.styleable.BoundedLinearLayout_maxHeight, 0);

        typedArray.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The min and max checks both compare against these original sizes, so a spec raised to
        // the minimum is not tested against the raised value. Example: maxWidth 400 turns a 600 px
        // AT_MOST spec into 400 px AT_MOST, and minWidth 150 turns a 100 px spec into 150 px.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (minWidth > 0 && width < minWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(minWidth, mode);
        }
        if (maxWidth > 0 && width > maxWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }
        if (minHeight > 0 && height < minHeight) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(minHeight, mode);
        }
        if (maxHeight > 0 && height > maxHeight) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
