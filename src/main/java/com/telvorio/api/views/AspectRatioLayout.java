package com.telvorio.api.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps width / height at a given ratio. The width the parent allows wins; the
 * height follows from it unless that exceeds an exact or at-most height, in which case the width is
 * reduced instead. A ratio of 0 or less measures like a plain FrameLayout.
 */
public class AspectRatioLayout extends FrameLayout {
    private double aspectRatio = 0;

    public AspectRatioLayout(Context context) {
        super(context);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param widthOverHeight width divided by height, e.g. 16 / 9d
     */
    public void setAspectRatio(double widthOverHeight) {
        if (aspectRatio != widthOverHeight) {
            aspectRatio = widthOverHeight;
            requestLayout();
        }
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = (int) Math.round(height * aspectRatio);
        } else {
            int fitHeight = (int) Math.round(width / aspectRatio);
            if (heightMode != MeasureSpec.UNSPECIFIED && fitHeight > height) {
                width = (int) Math.round(height * aspectRatio);
            } else {
                height = fitHeight;
            }
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
