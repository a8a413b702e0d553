/*
 * List adapter whose rows have a title part and a content part, where tapping the title, or a
 * chosen action view inside it, expands or collapses the content through ExpandCollapseHelper.
 * Item ids are positions. mVisibleIds records expanded ids in the order they opened, mVisibleState
 * records their state numbers, and mExpandedViews records the row view currently showing each
 * expanded id. getView rebuilds a row from this state on every bind, while onItemClick and
 * animateToState change the state and animate. With a positive limit, opening one item more than
 * the limit allows first collapses the oldest.
 */
package com.telvorio.manager.animation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ExpandableListItemAdapter<T> extends
        ArrayAdapter<T> {

    /**
     * Ids given to RootView's FrameLayouts so getView can find the title and content parents when
     * no layout resource is supplied.
     */
    private static final int DEFAULTTITLEPARENTRESID = 10000;
    private static final int DEFAULTCONTENTPARENTRESID = 10001;

    /**
     * State 0 means collapsed; any state of 1 or more means expanded and is passed to
     * getLimitHeight.
     */
    public static final int VISIBILITY_STATE_GONE = 0;

    private Context mContext;

    private int mViewLayoutResId;
    private int mTitleParentResId;
    private int mContentParentResId;
    private int mActionViewResId;

    /**
     * Maps an expanded id to its state; ids absent from it read as VISIBILITY_STATE_GONE.
     */
    private Map<Long, Integer> mVisibleState;
    /**
     * Expanded ids, oldest first; index 0 is the one collapsed when the limit is reached.
     */
    private List<Long> mVisibleIds;
    /**
     * Most items expanded at once; 0 or less turns off both the limit and the tracking of expanded
     * row views.
     */
    private int mLimit;
    /**
     * Only filled while mLimit is positive; lets collapse code find the on-screen row that shows
     * an expanded id.
     */
    private Map<Long, View> mExpandedViews;

    protected ExpandCollapseHelper helper = new ExpandCollapseHelper();

    protected ExpandableListItemAdapter(Context context) {
        this(context, null);
    }

    protected ExpandableListItemAdapter(Context context, List<T> objects) {
        super(objects);
        mContext = context;
        mTitleParentResId = DEFAULTTITLEPARENTRESID;
        mContentParentResId = DEFAULTCONTENTPARENTRESID;
        mVisibleIds = new ArrayList<Long>();
        mExpandedViews = new HashMap<Long, View>();
        mVisibleState = new HashMap<Long, Integer>();
    }

    protected ExpandableListItemAdapter(Context context,
            int viewLayoutResId,
            int titleParentResId,
            int contentParentResId) {
        this(context, viewLayoutResId, titleParentResId, contentParentResId, null);
    }

    protected ExpandableListItemAdapter(Context context,
            int viewLayoutResId,
            int titleParentResId,
            int contentParentResId,
            List<T> objects) {
        super(objects);
        mContext = context;
        mViewLayoutResId = viewLayoutResId;
        mTitleParentResId = titleParentResId;
        mContentParentResId = contentParentResId;
        mVisibleIds = new ArrayList<Long>();
        mExpandedViews = new HashMap<Long, View>();
        mVisibleState = new HashMap<Long, Integer>();
    }

    public Context getContext() {
        return mContext;
    }

    public long getExpandedPosition() {
        // Only allowed with a limit of 1; returns the first expanded id, or -1 when none is
        // expanded.
        if (mLimit != 1) {
            throw new RuntimeException("It is unclear which expanded position you want.");
        }
        return mVisibleIds.size() > 0 ? mVisibleIds.get(0) : -1;
    }

    public ExpandCollapseHelper getExpandCollapseHelper() {
        return helper;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so expansion state is keyed by position, not by the item object, when
        // the data changes.
        return position;
    }

    public int getPositionFromItemId(long itemId) {
        return (int) itemId;
    }

    public void setOnExpandCollapseListener(ExpandCollapseHelper.OnExpandCollapseListener listener) {
        helper.setListener(listener);
    }

    public void setActionViewResId(int resId) {
        mActionViewResId = resId;
    }

    /**
     * Clears expanded ids, views and visible states.
     */
    public void setLimit(int limit) {
        // Changing the limit drops all expansion state and rebinds, so every row is shown
        // collapsed.
        mLimit = limit;
        mVisibleIds.clear();
        mExpandedViews.clear();
        mVisibleState.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new row gets its title and content parents looked up once and cached in a ViewHolder
        // on the row's tag, which collapse code later reads back.
        if (view == null) {
            view = createView(viewGroup);
            viewHolder = new ViewHolder();
            viewHolder.titleParent = (ViewGroup)view.findViewById(mTitleParentResId);
            viewHolder.contentParent = (ViewGroup)view.findViewById(mContentParentResId);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // Keeps mExpandedViews pointing at whichever row view now shows each expanded id, and
        // unlinks a recycled row that moved to a collapsed item.
        if (mLimit > 0) {
            if (mVisibleIds.contains(getItemId(i))) {
                mExpandedViews.put(getItemId(i), view);
            }
            else if ((mExpandedViews.containsValue(view))
                    && (!mVisibleIds.contains(getItemId(i)))) {
                // The recycled view no longer shows an expanded item.
                mExpandedViews.values().remove(view);
            }
        }

        View titleView =
                getTitleView(i,
                        viewHolder.titleView,
                        viewHolder.titleParent);
        // Only a newly supplied title view is swapped in and given a click listener; a reused one
        // keeps its listener, which is bound to this row's content parent.
        if (titleView != viewHolder.titleView) {
            viewHolder.titleParent.removeAllViews();
            viewHolder.titleParent.addView(titleView);
            // With no action view id the whole title toggles; otherwise only that child does, and
            // it must exist in the title view.
            if (mActionViewResId == 0) {
                titleView.setOnClickListener(new TitleViewOnClickListener(viewHolder.contentParent));
            }
            else {
                titleView.findViewById(mActionViewResId).setOnClickListener(
                        new TitleViewOnClickListener(viewHolder.contentParent));
            }
        }
        viewHolder.titleView = titleView;

        View contentView = getContentView(i, viewHolder.contentView, viewHolder.contentParent);
        if (contentView != viewHolder.contentView) {
            viewHolder.contentParent.removeAllViews();
            viewHolder.contentParent.addView(contentView);
        }
        viewHolder.contentView = contentView;

        // Ensure it is visible or gone
        viewHolder.contentParent.setVisibility(mVisibleIds.contains(getItemId(i)) ? View.VISIBLE
                : View.GONE);
        // The item id on the content parent's tag is what animateToState reads to know which item
        // it is changing.
        viewHolder.contentParent.setTag(getItemId(i));
        ViewGroup.LayoutParams layoutParams = viewHolder.contentParent.getLayoutParams();
        // Resets any fixed height an earlier animation left, so the row wraps its content for this
        // item.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        viewHolder.contentParent.setLayoutParams(layoutParams);
        onGetViewComplete(i, view, viewGroup);
        return view;
    }

    private ViewGroup createView(ViewGroup parent) {
        return (mViewLayoutResId == 0) ? new RootView(mContext) : (ViewGroup)LayoutInflater.from(
                mContext)
                .inflate(
                        mViewLayoutResId, parent, false);
    }

    /**
     * Hook for subclasses, called after each row is fully bound.
     */
    protected void onGetViewComplete(int position, View view, ViewGroup viewGroup) {

    }

    /**
     * Collapses expanded rows that are on screen with animation; ids whose rows are off screen are
     * just forgotten, and getView later shows them collapsed.
     */
    protected void collapseAllViews() {
        for (Long id : mVisibleIds) {
            View cv = mExpandedViews.get(id);
            if (cv != null) {
                ViewHolder viewHolder = (ViewHolder)cv.getTag();
                ViewGroup vg = viewHolder.contentParent;
                helper.animateCollapsing(vg, getCollapseToHeight(vg));
                mExpandedViews.remove(id);
            }
        }
        mVisibleIds.clear();
        mVisibleState.clear();
    }

    public int getVisibleState(Long id) {
        return mVisibleState.containsKey(id) ? mVisibleState.get(id) : VISIBILITY_STATE_GONE;
    }

    /**
     * Marks one position as the only expanded item at state 1 without animating or recording its
     * row; the next bind shows it open.
     */
    public void setActiveId(int position) {
        Long id = getItemId(position);
        mVisibleIds.clear();
        mVisibleIds.add(id);
        mVisibleState.clear();
        mVisibleState.put(id, 1);
    }

    protected void animateToState(final View view, final int state) {
        // view is a content parent, whose tag holds its item id as set in getView.
        Long tag = (Long)view.getTag();
        int prevVisibleState = getVisibleState(tag);
        if (state == VISIBILITY_STATE_GONE) {
            helper.animateCollapsing(view, getCollapseToHeight(view));
            mVisibleIds.remove(tag);
            mExpandedViews.remove(tag);
            mVisibleState.remove(tag);
        }
        else if (state >= 1) {
            mVisibleState.put(tag, state);
            helper.setLimitHeightTo(getLimitHeight(tag, state));
            helper.animateExpanding(view, view.getHeight());
        }
        // Only a change from collapsed adds the id, so re-expanding to a new state does not
        // duplicate it. The content parent's parent is recorded as the row, and its tag must hold
        // the ViewHolder.
        if (prevVisibleState == VISIBILITY_STATE_GONE && state >= 1) {
            mVisibleIds.add(tag);
            if (mLimit > 0) {
                View parent = (View)view.getParent();
                mExpandedViews.put(tag, parent);
            }
        }
    }

    protected void onItemClick(final View view) {
        // The content parent's visibility decides the toggle: visible collapses, anything else
        // expands to state 1.
        Boolean expanded = view.getVisibility() == View.VISIBLE;

        // Example: with a limit of 2 and ids [3, 5] open, tapping 7 first collapses 3 (animated if
        // its row is on screen), leaving [5], then adds 7 for [5, 7].
        if (!expanded && (mVisibleIds.size() >= mLimit)
                && mLimit > 0) {
            // Collapse the oldest expanded item to stay within the limit.
            Long idToRemove = mVisibleIds.get(0);
            View cv = mExpandedViews.get(idToRemove);
            if (cv != null) {
                ViewHolder viewHolder = (ViewHolder)cv.getTag();
                ViewGroup vg = viewHolder.contentParent;
                helper.animateCollapsing(vg, getCollapseToHeight(vg));
                mExpandedViews.remove(idToRemove);
            }
            mVisibleIds.remove(idToRemove);
            mVisibleState.remove(idToRemove);
        }

        if (expanded) {
            animateToState(view, VISIBILITY_STATE_GONE);
        }
        else {
            animateToState(view, 1);
        }
    }

    /**
     * Height cap for an item in a given state, passed to the helper; 0 means no cap.
     */
    protected int getLimitHeight(Long id, int state) {
        return 0;
    }

    /**
     * Height each collapse animates down to; 0 folds the content away fully.
     */
    protected int getCollapseToHeight(View view) {
        return 0;
    }

    public abstract View getTitleView(int position, View convertView, ViewGroup viewGroup);

    public abstract View getContentView(int position, View convertView, ViewGroup viewGroup);

    /**
     * Cached on a row's tag; titleView and contentView start null, so the first bind always
     * installs new views.
     */
    public static class ViewHolder {
        public View titleView;
        public View contentView;
        public ViewGroup contentParent;
        public ViewGroup titleParent;
    }

    /**
     * Default row when no layout resource is given: a vertical LinearLayout with a title
     * FrameLayout above a content FrameLayout, each carrying its default id.
     */
    public static class RootView extends LinearLayout {

        private ViewGroup mTitleViewGroup;
        private ViewGroup mContentViewGroup;

        public RootView(Context context) {
            super(context);
            init();
        }

        private void init() {
            setOrientation(VERTICAL);

            mTitleViewGroup = new FrameLayout(getContext());
            mTitleViewGroup.setId(DEFAULTTITLEPARENTRESID);
            addView(mTitleViewGroup);

            mContentViewGroup = new FrameLayout(getContext());
            mContentViewGroup.setId(DEFAULTCONTENTPARENTRESID);
            addView(mContentViewGroup);
        }

    }

    /**
     * Bound to one row's content parent, so a tap toggles that row's content.
     */
    public class TitleViewOnClickListener implements View.OnClickListener {

        private View mContentParent;

        private TitleViewOnClickListener(View contentParent) {
            mContentParent = contentParent;
        }

        @Override
        public void onClick(View view) {
            ExpandableListItemAdapter.this.onItemClick(mContentParent);
        }
    }

}
