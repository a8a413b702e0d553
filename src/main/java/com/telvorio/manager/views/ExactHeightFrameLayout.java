/*
 * A FrameLayout whose measured height is its layout height plus vertical padding, when that height
 * is a fixed size; wrap and match keep the normal measurement.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ExactHeightFrameLayout extends FrameLayout {

	public ExactHeightFrameLayout(Context context) {
		super(context);
	}

	public ExactHeightFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExactHeightFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();

		final ViewGroup.LayoutParams lp = getLayoutParams();
		final int h = lp.height;
		// Example: a layout height of 100 px with 8 px top and bottom padding measures 116 px,
		// whatever the parent's height spec allows.
		int height = h == ViewGroup.LayoutParams.WRAP_CONTENT || h == ViewGroup.LayoutParams.MATCH_PARENT ? getMeasuredHeight() : h + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, height);
	}
}
