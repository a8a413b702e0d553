package com.telvorio.manager.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.sorted.SortMode;
import com.telvorio.manager.R;
import com.telvorio.manager.fragments.SinglePositionFragment;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.utils.BitmapLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * A linear layout that provides a {@link CircleImageView} for each thumbnail in a list of interviews
 */
public class CirclesLinearLayout extends LinearLayout {

    /**
     * At most one loader exists at a time, guarded by imageLoaderLock. It is killed before a
     * replacement starts and when the view leaves the window.
     */
    CircleImageLoader circleImageLoader;

    /**
     * bitmapsToShow and loadedFrom grow together on each successful load. Index 0 is the first
     * bitmap loaded and is shown by the rightmost child.
     */
    List<Bitmap> bitmapsToShow = new ArrayList<>();         // A list of every bitmap currently loaded
    List<Picasso.LoadedFrom> loadedFrom = new ArrayList<>();// A list of every load source currently loaded
    /**
     * Also holds a null for each failed load, so it keeps the order in which all requests
     * finished.
     */
    List<Bitmap> bitmapsWithGaps = new ArrayList<>();       // A list of every bitmap currently loaded, null if the load failed
    float itemSize;
    final Object imageLoaderLock = new Object();
    /**
     * Number of children, counted from the right, that fade from alpha 1.0 to 0.1. It may be zero
     * or negative when occupiedLength spans the row.
     */
    int goalLength = 0;                 // The length we want the list to be
    WindowManager mWindowManager;

    public CirclesLinearLayout(Context context) {
        super(context);
        init();
    }

    public CirclesLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CirclesLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int width = getResources().getDisplayMetrics().widthPixels;
        itemSize = getResources().getDimension(R.dimen.positions_item_height);
        // Enough children to span the screen width, rounded to nearest. For example, 1080px /
        // 144px = 7.5, which gives 8.
        int estimatedMaxItems = (int) (width / itemSize + .5f);
        addChildren(estimatedMaxItems);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels pending requests so load callbacks stop updating this view once it is off the
        // window.
        synchronized (imageLoaderLock) {
            if (circleImageLoader != null) {
                circleImageLoader.kill();
            }
        }
    }

    /**
     * Adds children until number of children matches `maxChildren`
     * @param maxChildren The max number of children to have
     */
    public void addChildren(int maxChildren) {
        // This only adds children. If there are already more than maxChildren, childsToAdd is
        // negative and nothing is removed.
        if (getChildCount() != maxChildren) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int childsToAdd = maxChildren - getChildCount();
            for (int i = 0; i < childsToAdd; i++) {
                mInflater.inflate(R.layout.item_circle_image, this, true);
            }
        }
    }

    /**
     * Loop over and refresh every child so that it matches the bitmap it should
     */
    private void refreshAll() {
        // Front to back
        for (int i = 0; i < getChildCount(); i++) {
            refresh(i);
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Refresh the child `elementsName' to match the bitmap it should
     * @param elementsName The index of the child to refresh
     */
    private void refresh(int elementsName) {
        // numFromEnd 0 is the rightmost child.
        int totalCount = getChildCount();
        int numFromEnd = reverseIdx(elementsName, totalCount);
        final int leftToRightIdx = reverseIdx(numFromEnd, totalCount);
        ImageView elements = (ImageView)getChildAt(leftToRightIdx);
        float alpha = 1;
        // Alpha falls linearly from 1.0 at the right to 0.1 at goalLength, then from 0.1 toward 0
        // over the remaining children. With goalLength 5 and 8 children: numFromEnd 2 gives 0.64,
        // 5 gives 0.1, and 6 gives about 0.067.
        if (totalCount != 0) {
            float ratioBitmapsVisible = .9f;
            if (numFromEnd < goalLength) {
                alpha = 1 - ratioBitmapsVisible * (float) numFromEnd / (float) goalLength;
            } else {
                alpha = 1 - ratioBitmapsVisible - (1 - ratioBitmapsVisible) * (numFromEnd - goalLength) / (float)(totalCount - goalLength);
            }
        }
        Bitmap bitmap = null;
        // Children past the loaded bitmaps are cleared and set to GONE.
        if (numFromEnd >= 0 && numFromEnd < bitmapsToShow.size()) {
            bitmap = bitmapsToShow.get(numFromEnd);
        }
        elements.setAlpha(alpha);
        elements.setImageBitmap(bitmap);
        elements.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Change the data shown in `this`
     * @param bitmapLoader The Picasso-variant to use to load each thumbnail
     * @param graph The graph containing the sort details used to sort the list of interviews for `position`
     * @param position The position whose interviews we are loading
     * @param occupiedLength The length (in px) of any widgets/empty space in front of the circles
     * @param interviewSortMode How the user has chosen to sort the interviews
     */
    public void setBitmapsToShow(BitmapLoader bitmapLoader, JsonGraph graph, Position position, int occupiedLength, SortMode interviewSortMode) {
        synchronized (imageLoaderLock) {
            if(circleImageLoader != null) {
                circleImageLoader.kill();
                circleImageLoader = null;
            }

            // These are cleared under the lock after kill(). Callbacks check `dead` under the same
            // lock, so the old loader cannot add to the new lists.
            bitmapsWithGaps.clear();
            bitmapsToShow.clear();
            loadedFrom.clear();

            if (position == null) {
                return;
            }

            // Empties every child before any new bitmap arrives.
            refreshAll();

            // Children left after the ones covered by leading widgets. The covered count is
            // rounded to nearest, plus one. For example, 12 children, 200px and 144px give 200/144
            // + 1.5 = 2.89, so 2 are covered and goalLength is 10.
            goalLength = getChildCount() - (int)(occupiedLength / itemSize + 1.5f);


            // Load items if the content is loaded or we know it exists/is loading
            boolean shouldLoad = position.isLiveInterview();
            shouldLoad = shouldLoad || position.hasQuestionsOfTypeOrNotLoadedYet(Question.Type.VIDEO);

            if (position.isThumbnailsEnabled() && shouldLoad) {
                // Always null here, because any earlier loader was dropped above.
                if(circleImageLoader == null) {
                    List<Interview> interviews = graph.getSortedLists().getSortedInterviews(position, interviewSortMode);

                    // Create a new loader for the sorted interviews
                    circleImageLoader = new CircleImageLoader(position.id, bitmapLoader, interviews, getChildCount());

                    circleImageLoader.start();
                }

            }

        }
    }

    /**
     * Called when this will be removed from its parent
     * @param fragment The fragment notified about the animation
     */
    public void detachFromParent(SinglePositionFragment fragment) {
        List<View> elementsToDetachFromParent = new ArrayList<View>();
        List<Integer> toXs = new ArrayList<Integer>();
        int toX = -1;

        int childCount = getChildCount();

        int leftToRight;
        for(leftToRight = 0; leftToRight < childCount; leftToRight++) {
            int rl = reverseIdx(leftToRight, childCount);
            // Only children that currently show a loaded bitmap move. rl is the child's index into
            // bitmapsToShow.
            if (rl < bitmapsToShow.size()) {
                elementsToDetachFromParent.add(getChildAt(leftToRight));

                int nonEmptyBitmaps = 0, empty = 0;
                // Counts the failures recorded before the rl-th successful bitmap, giving its
                // place among all finished requests. For [A, null, B], B has rl 1, so empty is 1
                // and target is 2.
                while (nonEmptyBitmaps + empty  < bitmapsWithGaps.size() && nonEmptyBitmaps <= rl) {
                    Bitmap b = bitmapsWithGaps.get(nonEmptyBitmaps + empty);
                    if (b == null) {
                        empty++;
                    } else {
                        nonEmptyBitmaps++;
                    }
                }

                int target = rl + empty;
                toXs.add(target);
                // Stays -1 when no child moves, so the fragment is told 0 rows.
                toX = Math.max(toX, target);

            }
        }
        ViewGroup contentViewGroup = (ViewGroup)getRootView().findViewById(android.R.id.content);
        int[] finalTransformation = new int[2];
        int[] initialTransformation = new int[2];
        contentViewGroup.getLocationOnScreen(finalTransformation);
        int animationDuration = (int) (1.2 * getResources().getInteger(R.integer.horizontal_scroll_duration));

        // 1dp in pixels, rounded, added to each target row's height.
        int ny = (int) ((getResources().getDimension(R.dimen.dp_1) + .5f));

        int fullHeight = ny + (int) (getResources().getDimension(R.dimen.candidate_item_height));
        final float fullWidth = (int) getResources().getDimension(R.dimen.candidate_item_width);
        for (int i = 0; i < elementsToDetachFromParent.size(); i++) {
            View v = elementsToDetachFromParent.get(i);
            int height = toXs.get(i);

            // The screen position is read before removal. After the view is re-added to the
            // content view, the position is converted to that view's coordinates so the circle
            // starts where it was.
            v.getLocationOnScreen(initialTransformation);

            ((OnDetachFromParent)v).onDetachFromParent();
            removeView(v);

            contentViewGroup.addView(v);

            v.setX(initialTransformation[0] - finalTransformation[0]);
            v.setY(initialTransformation[1] - finalTransformation[1]);

            // Centres the circle horizontally within a candidate item's width.
            float newX = (fullWidth - itemSize) / 2f;
            CircleAnimationListener circleAnimationListener = new CircleAnimationListener(fragment, contentViewGroup, v);
            // Moves the circle to row `height`, which is its target index, with each row
            // fullHeight px tall.
            v.animate().setDuration(animationDuration).x(newX).y(height * fullHeight).alpha(1.f).setListener(circleAnimationListener).start();
        }
        fragment.onAnimationStarted(toX + 1);
    }

    /**
     * Converts an index from left to right (where 0 is left most index) to an index from right to left
     * and vice versa.
     * @param index The index to convert
     * @param count The number of elements total
     * @return A converted index
     */
    private int reverseIdx(int index, int count) {
        return count - 1 - index;
    }

    public static class CircleAnimationListener implements Animator.AnimatorListener {

        final SinglePositionFragment frag;
        final ViewGroup contentViewGroup;
        final View imageView;

        public CircleAnimationListener(SinglePositionFragment frag, ViewGroup contentViewGroup, View imageView) {
            this.frag = frag;
            this.contentViewGroup = contentViewGroup;
            this.imageView = imageView;
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            frag.onAnimationFinished(contentViewGroup, imageView);
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }

    public interface OnDetachFromParent {
        public void onDetachFromParent();
    }

    /**
     * Responsible for loading every thumbnail in `interviews`
     */
    public class CircleImageLoader implements Target {

        /**
         * Once set, every callback and further load becomes a no-op.
         */
        boolean dead;
        final List<Target> wrapperTargets = new ArrayList<>();

        final BitmapLoader bitmapLoader;
        final List<Interview> interviews;
        final int goal;
        String position;
        /**
         * idx is the next interview to try, and valid and invalid count finished loads. tryAgainAt
         * is the total number of loads requested so far.
         */
        int idx = 0, valid = 0, invalid = 0, tryAgainAt = 0; // When valid + invalid reaches tryAgainAt, loads more interviews.

        public CircleImageLoader(String position, BitmapLoader bitmapLoader, List<Interview> sortedInterviews, int maxToLoad) {
            this.bitmapLoader = bitmapLoader;
            this.interviews = sortedInterviews;
            this.goal = maxToLoad;
            this.position = position;
        }

        /**
         * Start loading items. All member variable initialization should be done prior to calling this function
         */
        public void start() {
            synchronized (imageLoaderLock) {
                wrapperTargets.clear();
                loadNext(goal);
            }
        }

        /**
         * Stop "everything"
         */
        public void kill() {
            synchronized (imageLoaderLock) {
                dead = true;
                for (Target wrapperTarget : wrapperTargets) {
                    bitmapLoader.cancelRequest(wrapperTarget);
                }
                wrapperTargets.clear();
            }
        }

        /**
         * Load the next number of thumbnails
         * @param goal The number of thumbnails to load
         */
        private void loadNext(int goal) {
            synchronized (imageLoaderLock) {
                tryAgainAt += goal;
                for (int i = 0; i < goal; i++) {
                    loadNextSingle();
                }
            }
        }

        /**
         * Load the next thumbnail
         */
        private void loadNextSingle() {
            synchronized (imageLoaderLock) {
                if (dead) {
                    return;
                }

                // Once the list is exhausted, no further requests start.
                if (idx >= interviews.size()) {
                    // We are done
                    return;
                }
                Interview interview = interviews.get(idx);
                boolean kick = false;
                idx++;
                // Only completed interviews that are not live-joinable are downloaded. Skipped
                // interviews, and loads that return false, recurse to the next interview, so each
                // call starts at most one request.
                if (!interview.isLiveJoinable() && interview.status == Interview.InterviewStatus.COMPLETE) {
                    // Start downloading
                    TargetWrapper target = new TargetWrapper();
                    // Kept so kill() can cancel this request.
                    wrapperTargets.add(target);
                    kick = bitmapLoader.loadThumbnailWithCallback(interview, target);
                }
                if (!kick) loadNextSingle();
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            synchronized (imageLoaderLock) {
                if (dead) {
                    return;
                }
                valid++;
                bitmapsToShow.add(bitmap);
                bitmapsWithGaps.add(bitmap);
                CirclesLinearLayout.this.loadedFrom.add(loadedFrom);
                // When every outstanding request has finished, requests the shortfall. With goal
                // 8, 5 loaded and 3 failed, 3 more are requested.
                if (valid < goal && valid + invalid == tryAgainAt) {
                    loadNext(goal - valid);
                }
                // Only a success refreshes, because failures leave bitmapsToShow unchanged.
                refreshAll();
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            synchronized (imageLoaderLock) {
                if (dead) {
                    return;
                }
                invalid++;
                bitmapsWithGaps.add(null);
                if (valid + invalid == tryAgainAt) {
                    loadNext(goal - valid);
                }
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

        @Override
        public boolean equals(Object object) {
            // Two loaders are equal when they are for the same position id.
            return object instanceof CircleImageLoader && ((CircleImageLoader) object).position.equals(position);
        }

        @Override
        public int hashCode() {
            return position.hashCode();
        }
    }

    /**
     * A simple class that just forwards the calls to the current loader
     */
    public class TargetWrapper implements Target {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            circleImageLoader.onBitmapLoaded(bitmap, loadedFrom);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            circleImageLoader.onBitmapFailed(errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            circleImageLoader.onPrepareLoad(placeHolderDrawable);
        }


    }

}
