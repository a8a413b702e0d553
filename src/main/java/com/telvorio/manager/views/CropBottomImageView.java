/*
 * Image view that switches between fitting the image inside itself and a bottom-anchored cover
 * crop, depending on the height it gets at layout. setFrame chooses the mode on every frame
 * change: at or above the transition height it uses CENTER_INSIDE, and below it builds a
 * scale-and-translate matrix from the drawable's intrinsic size.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telvorio.manager.R;

/**
 * Variant of ImageView that, once its height shrinks below R.dimen.crop_view_transition_point,
 * scales the image up to cover the view and anchors it to the bottom
 */
public class CropBottomImageView extends ImageView {

    /**
     * Height in pixels, from resources, at which the view switches from the matrix crop to
     * CENTER_INSIDE.
     */
    float transitionPoint;

    public CropBottomImageView(Context context) {
        super(context);
        init();
    }

    public CropBottomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropBottomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        this.setScaleType(ScaleType.MATRIX);

        transitionPoint = getContext().getResources().getDimension(R.dimen.crop_view_transition_point);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b)
    {
        int height = b - t;
        if (height >= transitionPoint) {
            setScaleType(ScaleType.CENTER_INSIDE);
            return super.setFrame(l, t, r, b);
        } else {
            setScaleType(ScaleType.MATRIX);
        }
        float width = r - l;

        height += 0;
        width += 0;

        // Without a drawable there is nothing to scale or crop yet.
        if (this.getDrawable() == null) {
            return super.setFrame(l, t, r, b);
        }
        float intrinsicHeight = this.getDrawable().getIntrinsicHeight();
        float intrinsicWidth = this.getDrawable().getIntrinsicWidth();

        float fitRatio;
        // The image is scaled up just enough to cover both dimensions and is never scaled down.
        // Example: a 400x300 view over a 200x200 drawable gives max(2, 1.5) = 2, so the image
        // becomes 400x400.
        if (width > intrinsicWidth || height > intrinsicHeight) {
            fitRatio = Math.max(width / intrinsicWidth, height / intrinsicHeight);
        } else {
            fitRatio = 1f;
        }

        float theWidthOfImage  = intrinsicWidth * fitRatio;
        float theHeightOfImage = intrinsicHeight * fitRatio;

        Matrix matrix = this.getImageMatrix();
        matrix.setScale(fitRatio, fitRatio, 0, 0);
        // This centres the image horizontally and lines up its bottom with the view's bottom. In
        // the example the x offset is 0 and the y offset is 300 - 400 = -100, so the top 100 px
        // are cut off.
        matrix.postTranslate((width - theWidthOfImage) / 2, height - theHeightOfImage);
        this.setImageMatrix(matrix);

        return super.setFrame(l, t, r, b);
    }
}
