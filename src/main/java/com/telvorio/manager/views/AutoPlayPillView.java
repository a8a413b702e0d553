/*
 * Checkable pill that inflates a layout holding a text view, takes its label from the android:text
 * XML attribute or from setText, and caps its measured width. Every constructor runs initView
 * before initAttrs, so the child text view exists before it is looked up by id. onMeasure then
 * relies on the width cap that initView read from resources.
 */
package com.telvorio.manager.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvorio.api.views.CheckableFrameLayout;
import com.telvorio.manager.R;
import com.telvorio.manager.video.VideoViewWrapper;

/**
 * Checkable pill button. Most notably used as the auto play button.
 */
public class AutoPlayPillView extends CheckableFrameLayout implements VideoViewWrapper.SetTextable {

    /**
     * Width cap in pixels; 0 means no cap, because onMeasure clamps only when it is positive.
     */
    private int maxWidth = 0;

    public AutoPlayPillView(Context context) {
        super(context);
        initView();
    }

    public AutoPlayPillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        initAttrs(attrs);
    }

    public AutoPlayPillView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initAttrs(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoPlayPillView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
        initAttrs(attrs);
    }

    private void initView() {
        inflate(getContext(), R.layout.view_auto_play_button, this);
        setBackgroundResource(R.drawable.selector_button_pill);
        maxWidth = getResources().getDimensionPixelSize(R.dimen.autoplay_pill_max_width);
    }

    private void initAttrs(AttributeSet attrs) {
        // Only android:text is requested, so index 0 of the TypedArray is that attribute; when it
        // is absent, getText returns null and the label stays empty.
        int[] textAttributes = new int[] {
                android.R.attr.text
        };
        TypedArray a = getContext().obtainStyledAttributes(attrs, textAttributes);
        ((TextView)findViewById(R.id.textView)).setText(a.getText(0));
        a.recycle();
    }

    @Override
    public void setText(String s) {
        ((TextView)findViewById(R.id.textView)).setText(s);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With WRAP_CONTENT the candidate width is the widest child plus its left and right
        // margins; otherwise it is the size in the incoming spec. Example: children 180 and 240 px
        // wide, each with 8 px margins on both sides, give 256.
        boolean wrapContent = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
        int width = wrapContent ? 0 : MeasureSpec.getSize(widthMeasureSpec);
        // Children are only measured when the width wraps their content
        if (wrapContent) {
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child
                        .getLayoutParams();
                if (wrapContent) {
                    int childWidth = lp.leftMargin + lp.rightMargin;
                    childWidth += child.getMeasuredWidth();
                    width = Math.max(width, childWidth);
                }
            }
        }
        // The spec is rebuilt only when the candidate width exceeds a positive cap, and it keeps
        // the parent's mode. For example, 256 with a 200 cap becomes 200 in the same mode, while
        // smaller widths pass through unchanged.
        if (maxWidth > 0 && width > maxWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
