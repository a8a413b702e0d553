package com.telvorio.manager.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

/**
 * Checkable ViewGroup that stores state in a single view child-view instead of itself.
 * When `CheckedRelativeLayout` is checked, its last CheckedTextView child also becomes checked. And vice versa.
 */
public class CheckedRelativeLayout extends RelativeLayout implements Checkable {

    /**
     * This is looked up lazily. Children inflated from xml are added after the constructor runs,
     * so the constructor's search finds nothing in that case.
     */
    CheckedTextView magicChild;    // The child view we will check, instead of the parent.

    public CheckedRelativeLayout(Context context) {
        super(context);
        refreshMagicChild();
    }

    public CheckedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshMagicChild();
    }

    public CheckedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshMagicChild();
    }

    /**
     * Only direct children are searched. If several are CheckedTextView, the last one wins.
     */
    public void refreshMagicChild() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CheckedTextView) {
                magicChild = (CheckedTextView) child;
            }

        }
    }

    @Override
    public void setChecked(boolean checked) {
        // A direct CheckedTextView child must exist by the first time checked state is used.
        if (magicChild == null) {
            refreshMagicChild();
        }

        magicChild.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        if (magicChild == null) {
            refreshMagicChild();
        }

        return magicChild.isChecked();
    }

    @Override
    public void toggle() {
        if (magicChild == null) {
            refreshMagicChild();
        }

        magicChild.toggle();
    }
}
