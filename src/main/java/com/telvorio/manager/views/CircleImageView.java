package com.telvorio.manager.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.telvorio.manager.R;

/**
 * Clip instances of this view to a circle
 *
 * Note the custom attribute "circleMaskProportion"
 * This value should be in the range (0.0, 1.0] and represents the size of the circle relative to the
 * view.  The origin (center) of the circle is the view's center
 */
public class CircleImageView extends DetachableImageView {

    /**
     * Fraction of the view's shorter side used as the circle's diameter.
     */
    private static final float DEFAULT_RADIUS = 0.8f;

    float radius = DEFAULT_RADIUS;
    Paint maskPaint;
    Paint imagePaint;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initAttrs(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        initAttrs(context, attrs);
    }

    private void init() {
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        imagePaint = new Paint();
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);

        // Only attributes actually set are iterated, so radius keeps DEFAULT_RADIUS when
        // circleMaskProportion is absent.
        final int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);

            switch (attr)
            {
                case R.styleable.CircleImageView_circleMaskProportion:
                    // The value is not range-checked. Above 1.0 the circle is wider than the
                    // shorter side, so that axis is not clipped.
                    radius = a.getFloat(attr, DEFAULT_RADIUS);
                    break;
            }
        }

        a.recycle();
    }

    /**
     * Draw the {@code CircleImageView} clipped to a circle centered in the view
     *
     * @param canvas The canvas to paint to
     */
    @Override
    public void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // For example, 0.8 on a 200x300 view gives 0.8 * 200 / 2 = 80px.
        float circleRadius = radius * Math.min(viewWidth, viewHeight) / 2;


        // Circular clip centered in the view.
        Path path = new Path();
        path.addCircle(viewWidth / 2f, viewHeight / 2f, circleRadius, Path.Direction.CW);

        // Restoring to the count taken before save() removes the clip even if super.onDraw leaves
        // extra saves on the canvas.
        int saved = canvas.getSaveCount();
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }

}
