/*
 * A sticky-header list that lets the user drag past its top or bottom edge to reveal a peek row
 * for a previous or next interview, and calls a listener when the drag goes far enough. Move
 * events go to applyHeaderPadding, which turns finger travel into a pulled height and hands it to
 * setHeaderHeight or setFooterHeight. Those size the peek view and scrub the flip and
 * background-fade animators by setting their play time rather than starting them. On release,
 * checkIfTriggered either calls the matching OnPulledOut listener or animates the pulled amount
 * back to zero through the topPulledOutAmount and bottomPulledOutAmount setters. The peek views
 * exist only after setPrevInterview or setNextInterview is given a non-null interview; until then
 * the header and footer paths return early.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.manager.R;
import com.telvorio.manager.animation.FadeDrawableAnimWrapper;
import com.telvorio.manager.animation.NoExtraPaddingLayerDrawable;
import com.telvorio.manager.utils.BitmapLoader;
import com.telvorio.manager.views.animated.AnimationHelper;
import com.nineoldandroids.animation.AnimatorInflater;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

public class PullOutListView extends ExpandableStickyListHeadersListView implements AbsListView.OnScrollListener, View.OnTouchListener {
    private static final String TAG = "PullOutListView";
    /**
     * Listeners called from checkIfTriggered; each receives the interview stored beside it by
     * setPrevInterview or setNextInterview.
     */
    OnPulledOut onPrevPulledOut, onNextPulledOut;
    Interview nextInterview, prevInterview;
    /**
     * Natural heights of the peek views, measured before their layout height is forced to 0; every
     * pull threshold and fade fraction is computed against them.
     */
    private int mHeaderHeight, mFooterHeight;
    private View mPrevHeader, mHeaderInner, mNextFooter, mFooterInner, mFillerFooter;
    /**
     * Used as a scale rather than a real run time: a fade fraction times this gives the play time
     * to seek to, so a fraction of 0.5 seeks to 1500.
     */
    private static final long ANIM_DURATION = 3000;
    /**
     * Current pull in pixels; checkIfTriggered animates these by property name, so the getter and
     * setter names must stay in step with those strings.
     */
    private float topPulledOutAmount, bottomPulledOutAmount;
    /**
     * Y position where the current pull began; 0 means not yet set, and ACTION_UP resets both to
     * 0.
     */
    private float mLastMotionYBottom, mLastMotionYTop;
    /**
     * Extra distance past a peek view's full height that must be pulled before release triggers
     * the listener.
     */
    private int mShyMargin;
    private int mCurrentScrollState;
    /**
     * The background animators made here are replaced on every setPrevInterview or
     * setNextInterview call with ones bound to the new drawable.
     */
    ObjectAnimator prevHeaderAnim, prevBackgroundIn, prevBackgroundOut;
    ObjectAnimator nextFooterAnim, nextBackgroundIn, nextBackgroundOut;
    int peekFullId, peekEmptyId;

    public PullOutListView(Context context) {
        super(context);
        init();
    }

    public PullOutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullOutListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Registers this view as its own scroll and touch listener through super. It also adds the
     * filler footer first, so the filler sits above any next-interview footer added later.
     */
    private void init() {
        mShyMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.pull_out_hide_margin);
        super.setOnScrollListener(this);
        super.setOnTouchListener(this);

        mFillerFooter = new View(getContext());
        mFillerFooter.setBackgroundResource(R.color.gray_background_e0);
        mFillerFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        // Starting height of the filler; onLayout recalculates it once the list is laid out.
        mFillerFooter.getLayoutParams().height = 800;
        addFooterView(mFillerFooter);

        // Flip animators are loaded once and only get a target and duration when a peek view is
        // built.
        prevHeaderAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(getContext(), R.animator.flip_x_rev);
        nextFooterAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(getContext(), R.animator.flip_x);
        prevBackgroundIn = (ObjectAnimator) AnimatorInflater.loadAnimator(getContext(), R.animator.alpha_in);
        prevBackgroundOut = (ObjectAnimator) AnimatorInflater.loadAnimator(getContext(), R.animator.alpha_out);
        nextBackgroundIn = (ObjectAnimator) AnimatorInflater.loadAnimator(getContext(), R.animator.alpha_in);
        nextBackgroundOut = (ObjectAnimator) AnimatorInflater.loadAnimator(getContext(), R.animator.alpha_out);

        // Reads the two peek background drawable ids from the app theme style; getResourceId
        // returns 0 when an attribute is missing.
        TypedArray array = getContext().getTheme().obtainStyledAttributes(
                R.style.Theme_TelvoRio, new int[]{R.attr.question_white_background, R.attr.question_white_background_cc});
        peekFullId = array.getResourceId(0, 0);
        peekEmptyId = array.getResourceId(1, 0);
        array.recycle();
    }

    public float getTopPulledOutAmount() {
        return topPulledOutAmount;
    }

    /**
     * Called by the release animation in checkIfTriggered on every frame; the int cast truncates,
     * so 37.8 sizes the header to 37.
     */
    public void setTopPulledOutAmount(float topPulledOutAmount) {
        this.topPulledOutAmount = topPulledOutAmount;
        setHeaderHeight((int) this.topPulledOutAmount);
    }

    public float getBottomPulledOutAmount() {
        return bottomPulledOutAmount;
    }

    /**
     * Release-animation counterpart for the footer, truncated the same way before reaching
     * setFooterHeight.
     */
    public void setBottomPulledOutAmount(float bottomPulledOutAmount) {
        this.bottomPulledOutAmount = bottomPulledOutAmount;
        setFooterHeight((int) this.bottomPulledOutAmount);

    }

    /**
     * Fills the small header part of a peek view with the interview's thumbnail, loaded through
     * the BitmapLoader, and its full name.
     */
    private void setupHeaderPart(View layout, Interview interview, BitmapLoader bitmapLoader) {
        ImageView thumb = (ImageView) layout.findViewById(R.id.thumbnail);
        bitmapLoader.loadThumbnail(interview, thumb);
        TextView nameView = (TextView) layout.findViewById(R.id.title);
        nameView.setText(interview.fullName);
    }

    /**
     * Replaces the header's background animators each time, so the fade always drives the layers
     * of the drawable set on this header. The header of the interview set before goes; a null
     * interview leaves no header.
     */
    public void setPrevInterview(OnPulledOut onPull, Interview interView, BitmapLoader bitmapLoader) {
        if (mPrevHeader != null) {
            removeHeaderView(mPrevHeader);
            mPrevHeader = null;
        }
        onPrevPulledOut = onPull;
        prevInterview = interView;
        if (interView == null) {
            return;
        }

        // Layer 0 is the empty background, driven by the fade-in animator, and layer 1 the full
        // background, driven by the fade-out animator, so scrubbing both cross-fades the layers.
        LayerDrawable layerDrawable = getPeekBackgroundDrawable();
        prevBackgroundIn = getPeekBackgroundAnimator(R.animator.alpha_in, layerDrawable.getDrawable(0));
        prevBackgroundOut = getPeekBackgroundAnimator(R.animator.alpha_out, layerDrawable.getDrawable(1));

        // Inflated with the wrapped list as parent only to get its layout params; addHeaderView
        // attaches it below.
        mPrevHeader = LayoutInflater.from(getContext()).inflate(R.layout.item_question_header_peek, getWrappedList(), false);
        mHeaderInner = mPrevHeader.findViewById(R.id.inner_layout);
        ViewUtils.setBackground(mHeaderInner, layerDrawable);
        setupHeaderPart(mPrevHeader.findViewById(R.id.header_small), interView, bitmapLoader);

        // Measured while its height is still unset so mHeaderHeight gets the natural height; the
        // height is set to 0 just after, which keeps it hidden until pulled.
        measureView(mPrevHeader);
        mHeaderHeight = mPrevHeader.getMeasuredHeight();
        mPrevHeader.getLayoutParams().height = 0;
        addHeaderView(mPrevHeader);

        setOverScrollMode(View.OVER_SCROLL_NEVER);

        View inner_layout = mPrevHeader.findViewById(R.id.inner_layout);
        // A top-centre pivot makes the flip hinge on the header's top edge; getWidth may still be
        // 0 here, which is why onSizeChanged sets the pivot again.
        ViewHelper.setPivotX(inner_layout, getWidth() / 2f);
        ViewHelper.setPivotY(inner_layout, 0);
        prevHeaderAnim.setTarget(inner_layout);
        prevHeaderAnim.setDuration(ANIM_DURATION);
    }

    private LayerDrawable getPeekBackgroundDrawable() {
        Drawable[] layerArray = new Drawable[]{getContext().getResources().getDrawable(peekEmptyId),
                getContext().getResources().getDrawable(peekFullId)};
        return new NoExtraPaddingLayerDrawable(layerArray);
    }

    /**
     * Wraps the drawable so the inflated animator's property changes reach it, and stretches the
     * animator to ANIM_DURATION so play time maps linearly onto the fraction.
     */
    private ObjectAnimator getPeekBackgroundAnimator(int animatorType, Drawable drawable) {
        ObjectAnimator result = (ObjectAnimator) AnimatorInflater.loadAnimator(getContext(), animatorType);
        result.setTarget(new FadeDrawableAnimWrapper(drawable));
        result.setDuration(ANIM_DURATION);
        return result;
    }

    /**
     * Rounds fraction times duration to the nearest millisecond: 0.25 seeks both animators to 750.
     * Header fractions are negative, so -0.5 gives -1499.5, truncated to -1499.
     */
    private void setPeekBackgroundFade(ObjectAnimator in, ObjectAnimator out, float value) {
        long val = (int) (value * ANIM_DURATION + 0.5f);
        in.setCurrentPlayTime(val);
        out.setCurrentPlayTime(val);
    }

    /**
     * Mirror of setPrevInterview for the footer; the pivot sits at mFooterHeight, so the flip
     * hinges on the footer's bottom edge.
     */
    public void setNextInterview(OnPulledOut onPull, Interview interView, BitmapLoader bitmapLoader) {
        if (mNextFooter != null) {
            removeFooterView(mNextFooter);
            mNextFooter = null;
        }
        onNextPulledOut = onPull;
        nextInterview = interView;
        if (interView == null) {
            return;
        }
        LayerDrawable layerDrawable = getPeekBackgroundDrawable();
        nextBackgroundIn = getPeekBackgroundAnimator(R.animator.alpha_in, layerDrawable.getDrawable(0));
        nextBackgroundOut = getPeekBackgroundAnimator(R.animator.alpha_out, layerDrawable.getDrawable(1));

        mNextFooter = LayoutInflater.from(getContext()).inflate(R.layout.item_question_header_peek, getWrappedList(), false);
        mFooterInner = mNextFooter.findViewById(R.id.inner_layout);
        ViewUtils.setBackground(mFooterInner, layerDrawable);
        setupHeaderPart(mNextFooter.findViewById(R.id.header_small), interView, bitmapLoader);

        measureView(mNextFooter);
        mFooterHeight = mNextFooter.getMeasuredHeight();
        mNextFooter.getLayoutParams().height = 0;
        addFooterView(mNextFooter);

        View inner_layout = mNextFooter.findViewById(R.id.inner_layout);
        ViewHelper.setPivotX(inner_layout, getWidth() / 2f);
        ViewHelper.setPivotY(inner_layout, mFooterHeight);
        nextFooterAnim.setTarget(inner_layout);
        nextFooterAnim.setDuration(ANIM_DURATION);
    }

    /**
     * Sizes the filler footer so short lists still fill the view. It adds up the measured heights
     * of the visible rows, leaving out the filler and both peek views, then adds 20: a 1000 px
     * view with 600 px of rows gives 420. This runs only while a header row is at the top or no
     * headers exist.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int h = bottom - top;

        // Re-calculate the filler footer height
        int childrenHeight = 0;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child != mFillerFooter && child != mNextFooter && child != mPrevHeader) {
                childrenHeight += child.getMeasuredHeight();
            }
        }
        if (getFirstVisiblePosition() < getHeaderViewsCount() || getHeaderViewsCount() == 0) {
            mFillerFooter.getLayoutParams().height = (h - childrenHeight) + 20;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mPrevHeader != null) {
            View inner_layout = mPrevHeader.findViewById(R.id.inner_layout);
            ViewHelper.setPivotX(inner_layout, w / 2f);
            ViewHelper.setPivotY(inner_layout, 0);
        }
        if (mNextFooter != null) {
            View inner_layout = mNextFooter.findViewById(R.id.inner_layout);
            ViewHelper.setPivotX(inner_layout, w / 2f);
            ViewHelper.setPivotY(inner_layout, mFooterHeight);
        }
    }

    /**
     * Holds the positive header pull from the last history sample; while it is above 0, onTouch
     * consumes the event without passing it to the list's own touch handling, so the list does not
     * scroll under a pull.
     */
    int disableScrollWatcher = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                applyHeaderPadding(event);
                break;
            case MotionEvent.ACTION_UP:
                if (!isVerticalScrollBarEnabled()) {
                    setVerticalScrollBarEnabled(true);
                }

                checkIfTriggered();
                mLastMotionYBottom = mLastMotionYTop = 0f;
                break;
        }


        if (disableScrollWatcher > 0) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Walks only the batched historical samples of the move, not its current point. Each anchor is
     * taken from the event's current Y the first time the list sits at its top or bottom edge.
     * With a top anchor of 200, a sample at 370 gives (370-200)/1.7 = 100 px of header; with a
     * bottom anchor of 200, a sample at 30 gives -100, so the footer gets 100.
     */
    private void applyHeaderPadding(MotionEvent ev) {
        int pointerCount = ev.getHistorySize();

        for (int p = 0; p < pointerCount; p++) {
            // The scrollbar is hidden while pulling when the vertical fading edge is on; ACTION_UP
            // turns it back on.
            if (isVerticalFadingEdgeEnabled()) {
                setVerticalScrollBarEnabled(false);
            }

            int historicalY = (int) ev.getHistoricalY(p);

            // Calculate the padding to apply, we divide by 1.7 to
            // simulate a more resistant effect during pull.

            boolean isPreview = getFirstVisiblePosition() == 0 && mPrevHeader != null;
            boolean isNext = getLastVisiblePosition() >= getCount() - 1 && mNextFooter != null;

            if (mLastMotionYTop == 0 && isPreview) {
                mLastMotionYTop = (int) ev.getY();
            }

            if (mLastMotionYBottom == 0 && isNext) {
                mLastMotionYBottom = (int) ev.getY();
            }

            int headerPadding = 0;
            int footerPadding = 0;


            headerPadding = (int) ((historicalY - mLastMotionYTop) / 1.7000000476837158);
            footerPadding = (int) ((historicalY - mLastMotionYBottom) / 1.7000000476837158);
            // Reset for every sample, so only the last sample decides whether onTouch swallows the
            // event; scrollTo keeps the list pinned to its top while the header grows.
            disableScrollWatcher = 0;
            if (isPreview && headerPadding > 0) {
                disableScrollWatcher = Math.max(0, headerPadding);
                setHeaderHeight(headerPadding);
                scrollTo(0, 0);
            }
            if (isNext && footerPadding < 0) {
                setFooterHeight(-footerPadding);
            }
        }
    }

    /**
     * Lets the header grow to its full height plus mShyMargin, then moves any extra pull into
     * bottom padding. With height 100 and margin 20, a pull of 50 gives margin -70, height 50 and
     * fade -0.7. A pull of 150 gives margin 0, padding 30 and height 120, which meets the trigger
     * test. A pull of 0 clamps the fade at -1.
     */
    private void setHeaderHeight(int paddingY) {
        if (mPrevHeader == null) {
            return;
        }

        // Only one peek view shows at a time: a positive header pull collapses the footer. That
        // call passes 0, so it never calls back into this method.
        if (paddingY > 0) {
            if (isFooterShowing()) {
                setFooterHeight(0);
            }
        }
        // Set before the no-change check, so isHeaderShowing follows every call even when the
        // layout is skipped.
        topPulledOutAmount = paddingY;
        int shy_top = Math.min(-(mShyMargin + mHeaderHeight) + paddingY, 0);
        int shy_bottom = Math.max(0, paddingY - mHeaderHeight - mShyMargin);

        int height = paddingY - shy_bottom;

        FrameLayout.LayoutParams paramsFL = (FrameLayout.LayoutParams) mHeaderInner.getLayoutParams();
        // Skips the layout request and animator seeks when none of the three values changed, which
        // is common across repeated move samples.
        boolean needUpdate = mPrevHeader.getLayoutParams().height != height ||
                mPrevHeader.getPaddingBottom() != shy_bottom ||
                paramsFL.topMargin != shy_top;
        if (needUpdate) {
            mPrevHeader.getLayoutParams().height = height;
            mPrevHeader.setPadding(mPrevHeader.getPaddingLeft(), mPrevHeader.getPaddingTop(), mPrevHeader.getPaddingRight(), shy_bottom);
            paramsFL.topMargin = shy_top;
            float fadeValue = Math.max((float) shy_top / mHeaderHeight, -1f);
            // Seeks the flip backwards from zero: a fade of -0.7 gives -2100.5, truncated to
            // -2100.
            prevHeaderAnim.setCurrentPlayTime((int) (fadeValue * ANIM_DURATION - 0.5f));
            setPeekBackgroundFade(prevBackgroundIn, prevBackgroundOut, fadeValue);
            mPrevHeader.requestLayout();
        }
    }

    /**
     * Caps the footer height at mFooterHeight and puts any extra pull into top padding, sliding
     * the inner layout up by a negative margin until fully shown. With height 100 and margin 20, a
     * pull of 60 gives height 60, margin -40 and fade 0.6. A pull of 150 gives height 100, padding
     * 50 and fade 0, clamped from -0.3; its height plus padding of 150 meets the trigger test of
     * 120. A pull of 0 clamps the fade to 1.
     */
    private void setFooterHeight(int paddingY) {
        if (mNextFooter == null) {
            return;
        }
        // A positive footer pull collapses the header; the 0 passed back never recurses.
        if (paddingY > 0) {
            if (isHeaderShowing()) {
                setHeaderHeight(0);
            }
        }
        bottomPulledOutAmount = paddingY;
        int shy_top = Math.min(mFooterHeight, paddingY);
        int shy_bottom = paddingY - shy_top;


        boolean needUpdate = mNextFooter.getLayoutParams().height != shy_top ||
                mNextFooter.getPaddingTop() != shy_bottom;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mFooterInner.getLayoutParams();

        if (needUpdate) {
            int h = shy_top;
            mNextFooter.getLayoutParams().height = h;
            params.topMargin = -(mFooterHeight - h);
            mNextFooter.setPadding(mNextFooter.getPaddingLeft(), shy_bottom, mNextFooter.getPaddingRight(), mNextFooter.getPaddingBottom());
            float fadeValue = Math.max(0, Math.min(1 - (paddingY - mShyMargin) / (float) mFooterHeight, 1));
            // The fade is negated, so a fade of 0.6 seeks the flip to -1800.5, truncated to -1800.
            nextFooterAnim.setCurrentPlayTime((int) (fadeValue * -ANIM_DURATION - 0.5f));
            setPeekBackgroundFade(nextBackgroundIn, nextBackgroundOut, fadeValue);
            mNextFooter.requestLayout();
        }

    }

    /**
     * True once the footer exists and its last pulled amount is non-zero, even if that amount
     * never changed the layout.
     */
    private boolean isFooterShowing() {
        return mNextFooter != null && bottomPulledOutAmount != 0;
    }

    private boolean isHeaderShowing() {
        return mPrevHeader != null && topPulledOutAmount != 0;
    }

    /**
     * The header is tested first, so it wins when both views qualify. A trigger calls the listener
     * and returns, leaving the peek view at its pulled size. Otherwise any non-zero pull animates
     * back to 0 over 250 ms through the property setters, which shrink the views frame by frame.
     */
    private boolean checkIfTriggered() {
        FrameLayout.LayoutParams params = null;
        if (mHeaderInner != null) {
            params = (FrameLayout.LayoutParams) mHeaderInner.getLayoutParams();
        }
        // Without an inner header layout the margin reads as -1, so the header test fails. Passing
        // needs the inner layout fully slid in and the header height at least mHeaderHeight plus
        // mShyMargin.
        if ((params != null ? params.topMargin : -1) >= 0 &&
                (mPrevHeader != null && mPrevHeader.getLayoutParams().height >= mHeaderHeight + mShyMargin) &&
                onPrevPulledOut != null) {
            onPrevPulledOut.onPulledOut(prevInterview);
            return true;
        } else if ((mNextFooter != null && (mNextFooter.getLayoutParams().height + mNextFooter.getPaddingTop()) >= mFooterHeight + mShyMargin) &&
                onNextPulledOut != null) {
            onNextPulledOut.onPulledOut(nextInterview);
            return true;
        }

        if (topPulledOutAmount > 0) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(this, "topPulledOutAmount",
                    new float[]{topPulledOutAmount, 0});
            anim.setDuration(250);
            anim.setRepeatCount(0);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.start();
        }
        if (bottomPulledOutAmount > 0) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(this, "bottomPulledOutAmount",
                    new float[]{bottomPulledOutAmount, 0});
            anim.setDuration(250);
            anim.setRepeatCount(0);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.start();
        }
        return false;
    }

    /**
     * Measures a detached view to learn its natural height. The width spec is built from an
     * unspecified parent spec of size 0, so only the measured height is relied on. The height is
     * exact when the layout params give a positive height, and unspecified otherwise so the
     * content decides.
     */
    private void measureView(View v) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        v.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * While the user drags with the list end visible and the footer pulled out, jumps the
     * selection to the adapter's last item, holding the list at its bottom.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL &&
                (firstVisibleItem + visibleItemCount == totalItemCount) &&
                isFooterShowing()) {
            setSelection(((se.emilsjolander.stickylistheaders.StickyListHeadersAdapter) getAdapter()).getCount() - 1);
        }
    }

    public void setSelection(int position) {
        super.setSelection(position);
    }

    /**
     * Stored only so onScroll can tell a finger-driven scroll from a fling or idle state.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
    }

    /**
     * The xFraction and yFraction getter and setter pairs pass through to AnimationHelper, giving
     * property animators those names to target.
     */
    public float getXFraction() {
        return AnimationHelper.getXFraction(this);
    }

    public void setXFraction(float fraction) {
        AnimationHelper.setXFraction(this, fraction);
    }

    public float getYFraction() {
        return AnimationHelper.getYFraction(this);
    }

    public void setYFraction(float fraction) {
        AnimationHelper.setYFraction(this, fraction);
    }

    /**
     * Receives the interview that was stored with the listener; a call only comes while the
     * matching peek view exists, which requires a non-null interview.
     */
    public interface OnPulledOut {
        void onPulledOut(Interview interview);
    }

}
