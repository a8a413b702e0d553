/*
 * A frame layout that tells a single registered listener about each setVisibility call, passing
 * itself so the listener can read the new state.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class VisibilityFrameLayout extends FrameLayout {

    public interface OnVisibilityChanged {
        void onVisibilityChanged(View view);
    }


    OnVisibilityChanged onVisibilityChanged;

    public VisibilityFrameLayout(Context context) {
        super(context);
    }

    public VisibilityFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisibilityFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnVisibilityChanged(OnVisibilityChanged changed) {
        this.onVisibilityChanged = changed;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // The listener fires after the superclass has applied the value, and on every call, even
        // when the visibility did not change.
        if (onVisibilityChanged != null) {
            onVisibilityChanged.onVisibilityChanged(this);
        }
    }
}
