package com.telvorio.manager.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This view will do nothing in the layout phase once `onDetachFromParent` is called. Sometimes you don't want to
 * move the view that we are going to detach from its parent.
 */
public class DetachableImageView extends ImageView implements CirclesLinearLayout.OnDetachFromParent {

    boolean isDetachedFromParent = false;

    public DetachableImageView(Context context) {
        super(context);
    }

    public DetachableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Once detached, layout passes from any parent no longer move this view, leaving setX/setY and
     * the animator in control. The flag is never reset.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        if (!isDetachedFromParent) {
            super.layout(l, t, r, b);
        }
    }

    @Override
    public void onDetachFromParent() {
        isDetachedFromParent = true;
    }
}
