/*
 * Static helpers that fill inflated Android views with interview, evaluation, status, notes and
 * empty-state data, plus small classes that a VideoViewWrapper calls back into. The interview and
 * evaluation binders look up each child by id and mostly write only to the views that exist, so
 * one method serves several layouts. The interview binder also calls initViewForCustomStatus and
 * then hands the thumbnail to a BitmapLoader. setupVideoView gives a layout's video children to a
 * VideoViewWrapper and picks DefaultAutoPlay, which forwards to the AppState singleton, or the
 * no-op DisabledAutoPlay. The two PlaybackDetails classes tell the wrapper which answer it plays
 * and fetch its video and thumbnail through AppState.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.EvaluationInfo;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.ThirdPartyAssessment;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.video.OnVideoReady;
import com.telvorio.api.views.AspectRatioLayout;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.utils.BitmapLoader;
import com.telvorio.manager.utils.LocalConstants;
import com.telvorio.manager.video.VideoViewWrapper;

public class ViewUtils {

    /**
     * Log tag for the debug and verbose messages written by refreshSingle.
     */
    public static final String TAG = "ViewUtils";

    //
    // LOAD INTERVIEW DETAILS
    //

    /**
     * Gets references to the views and updates them with the details of the
     * given {@code interview}.
     *
     * @param view the view to update
     * @param interview data for update
     * @param loader bitmap loader for the thumbnail
     */
    public static void loadInterviewDetails(View view, Interview interview, BitmapLoader loader) {
        // Uses the standard-size thumbnail; every other view is filled the same way as in the HD
        // variant.
        loadInterviewDetails(view, interview, loader, false);
    }

    /**
     * Same as loadInterviewDetails, except the thumbnail is fetched with loadThumbnailLarge.
     */
    public static void loadInterviewDetailsHD(View view, Interview interview, BitmapLoader loader) {
        loadInterviewDetails(view, interview, loader, true);
    }

    /**
     * Any lookup may return null for a given layout, and most blocks test their own view first.
     * Some views are read as pairs, though: a layout with average_score must also hold
     * average_score_title, one with insights_score must hold insights_score_title, and one with
     * custom_assessment_title must hold custom_assessment. A null interview clears the texts,
     * hides the score views and shows the default status; a thumbnail view still needs a non-null
     * loader.
     */
    private static void loadInterviewDetails(View view, Interview interview, BitmapLoader loader, boolean hd) {
        // Find the views we need to update.
        ImageView thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
        TextView  titleView     = (TextView) view.findViewById(R.id.title);
        TextView  subTitleView  = (TextView) view.findViewById(R.id.subTitle);
        TextView  nameView      = (TextView) view.findViewById(R.id.thumbnail_name);
        TextView  avgView       = (TextView) view.findViewById(R.id.average_score);
        TextView  avgTitleView  = (TextView) view.findViewById(R.id.average_score_title);
        TextView statusTextView = (TextView) view.findViewById(R.id.status);
        TextView customStatusIcon = (TextView) view.findViewById(R.id.custom_status_icon);
        TextView  insightsView  = (TextView) view.findViewById(R.id.insights_score);
        TextView  insightsTitleView = (TextView) view.findViewById(R.id.insights_score_title);
        TextView customAssessView = (TextView) view.findViewById(R.id.custom_assessment);
        TextView customAssessTitleView = (TextView) view.findViewById(R.id.custom_assessment_title);
        ViewGroup thirdPartyAssessmentsLayout = (ViewGroup)view.findViewById(R.id.third_party_assessments_layout);

        // Determine if we have data for each view.
        boolean hasTitle = interview != null;
        // The position comes from the interview's preferred parent and is null whenever the
        // interview is null. hasAverage needs the interview, its results and the average score to
        // all be present.
        Position position = hasTitle ? interview.getPrefParent() : null;
        boolean hasAverage = hasTitle && interview.results != null && interview.results.averageCodevueScore != null;

        // Position
        if (subTitleView != null) {
            // A null position sets null text, which leaves the subtitle empty rather than keeping
            // an earlier value.
            subTitleView.setText(position != null ? position.title : null);
        }

        // Title (candidate name when used as title detail)
        if (titleView != null) {
            titleView.setText(interview != null ? interview.fullName : null);
        }

        // Title (candidate name when used as background detail)
        if (nameView != null) {
            nameView.setText(interview != null ? interview.fullName : null);
        }

        // Average Score (aka, Results or CodeVue Score)
        if (avgView != null) {
            // The text is written up to three times and the last write wins. For example, an
            // average of 72.6 gives (int)73.1 = 73, so "73%". A graded fraction of 0.845 gives
            // (int)85.0 = 85, so "85%". With both present the view ends as "85% / 73%". With
            // neither present the text is left untouched and the view is hidden below.
            String avgScore = null;
            String percentScore = null;
            if (hasAverage) {
                // Round to the nearest whole percent.
                int score = (int)(interview.results.averageCodevueScore + .5);
                avgScore = score + "%";
                avgView.setText(avgScore);
            }
            // getCorrectPercentage is read as a fraction of one, so it is scaled by 100 before
            // rounding.
            Double gradedPercent = hasTitle ? interview.getCorrectPercentage() : null;
            boolean hasGradedPercent = gradedPercent != null;
            if (hasGradedPercent) {
                // Round to the nearest whole percent.
                int score = (int)((gradedPercent * 100) + .5);
                percentScore = score + "%";
                avgView.setText(percentScore);
            }
            if (hasGradedPercent && hasAverage) {
                avgScore = percentScore + " / " + avgScore;
                avgView.setText(avgScore);
            }

            // The title and the value share one visibility, so the label never shows without a
            // score.
            boolean avgVisible = hasAverage || hasGradedPercent;
            int showHide = visOrGone(avgVisible);
            avgTitleView.setVisibility(showHide);
            avgView.setVisibility(showHide);
        }

        // Insights
        if (insightsView != null) {
            final EvaluationInfo eval = hasTitle ? interview.evaluationInfo : null;
            // Insights count as present when a scaled ranking exists or when the status is
            // set and is neither UNKNOWN nor SUCCESS, which only shows the ranking.
            boolean hasInsights = eval != null && (eval.insightsRankingScaled != null
                    || (eval.insightsStatus != null
                    && eval.insightsStatus != EvaluationInfo.InsightsStatus.UNKNOWN
                    && eval.insightsStatus != EvaluationInfo.InsightsStatus.SUCCESS));
            // The status is read again from the interview, which is the same object as eval here.
            // A null status with a scaled ranking is treated as SUCCESS. An UNKNOWN status that
            // does have a ranking falls to the default branch and leaves the text as it was.
            if (hasInsights) {
                EvaluationInfo evaluationInfo = interview.evaluationInfo;
                EvaluationInfo.InsightsStatus status = evaluationInfo.insightsStatus;
                if (status == null) {
                    status = EvaluationInfo.InsightsStatus.SUCCESS;
                }

                switch (status) {
                    case ACCOMMODATIONS:
                        insightsView.setText(view.getContext().getString(R.string.requested_accommodations));
                        insightsView.setTextColor(view.getContext().getResources().getColor(R.color.insights_insufficient_data));
                        break;
                    case GDPR_OPT_OUT:
                        insightsView.setText(view.getContext().getString(R.string.gdpr_opt_out));
                        insightsView.setTextColor(view.getContext().getResources().getColor(R.color.insights_insufficient_data));
                        break;
                    case PROCESSING:
                    case WAITING:
                        insightsView.setText(view.getContext().getString(R.string.processing));
                        insightsView.setTextColor(Color.GRAY);
                        break;
                    case SUCCESS:
                        // Both paths into this case need insightsRankingScaled to be non-null, so
                        // the ranking is always printed. A ranking of 64 shows as "64%".
                        insightsView.setText(evaluationInfo.insightsRankingScaled + "%");
                        insightsView.setTextColor(Color.BLACK);
                        break;
                    case UNUSABLE:
                        insightsView.setText(view.getContext().getString(R.string.insufficient_data));
                        insightsView.setTextColor(view.getContext().getResources().getColor(R.color.insights_insufficient_data));
                        break;
                    default:
                        break;
                }
            }
            // The text is still set above even when this check then hides it, because the position
            // must also have the insights score enabled.
            hasInsights = hasInsights && position != null && position.isInsightsScoreEnabled();
            int showHide = visOrGone(hasInsights);
            insightsTitleView.setVisibility(showHide);
            insightsView.setVisibility(showHide);
        }

        // Custom Assessment
        if (customAssessTitleView != null && position != null) {
            // Since position comes from the interview, the interview is non-null inside this
            // block. When the position has no custom assessment, both views are hidden and their
            // text is not changed.
            boolean hasCustomAssess = position.hasCustomAssessment();
            customAssessTitleView.setVisibility(visOrGone(hasCustomAssess));
            customAssessView.setVisibility(visOrGone(hasCustomAssess));
            if (hasCustomAssess)
            {
                boolean hasEvaluatedCustomAssessment = interview.hasEvaluatedCustomAssessment();
                Position.CustomAssessment customAssessment = position.getCustomAssessment();
                Resources res = customAssessTitleView.getResources();
                // An unevaluated interview shows the localized "none" string. Otherwise the
                // position's assessment maps the chosen option id to its display value.
                String customAssessmentValue = hasEvaluatedCustomAssessment
                        ? customAssessment.getValue(interview.getCustomAssessment().customAssessmentOptionId)
                        : res.getText(R.string.none).toString();
                if(customAssessment != null) {
                    customAssessTitleView.setText(customAssessment.name + ":");
                    customAssessView.setText(customAssessmentValue);
                }
            }
        }

        // With a null interview the layout is left as it was. An interview with a null or empty
        // assessment array hides the whole section.
        if (thirdPartyAssessmentsLayout != null && interview != null) {
            // The click listeners below keep this context, and the application context lets them
            // outlive the row's activity.
            final Context context = thirdPartyAssessmentsLayout.getContext().getApplicationContext();

            ThirdPartyAssessment[] thirdPartyAssessments = interview.getThirdPartyAssessments();
            if (thirdPartyAssessments != null && thirdPartyAssessments.length > 0) {
                thirdPartyAssessmentsLayout.setVisibility(View.VISIBLE);
                thirdPartyAssessmentsLayout.removeAllViews();

                for (final ThirdPartyAssessment assessment : thirdPartyAssessments) {
                    // Each row is inflated without attaching, so v is the new row, and is then
                    // added to thirdPartyAssessmentsLayout. Earlier rows are removed above, so
                    // one row exists per assessment.
                    View v = LayoutInflater.from(context).inflate(R.layout.item_third_party_assessment,
                            thirdPartyAssessmentsLayout, false);
                    thirdPartyAssessmentsLayout.addView(v);
                    TextView assessmentTitleView = (TextView) v.findViewById(R.id.assessment_title);
                    TextView scoreView = (TextView) v.findViewById(R.id.assessment_score);
                    TextView resultsButton = (TextView) v.findViewById(R.id.view_results_button);

                    assessmentTitleView.setText(assessment.displayName + ":");
                    // aggregateScore is shown as it arrives, with no formatting or percent sign
                    // added.
                    scoreView.setText(assessment.aggregateScore);

                    // The results button appears only when the assessment has a non-empty detail
                    // URL. Otherwise it is removed from the layout.
                    if (assessment.detailedScoreUrl != null &&
                            !assessment.detailedScoreUrl.isEmpty()) {
                        resultsButton.setVisibility(View.VISIBLE);
                        resultsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent urlIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse(assessment.detailedScoreUrl));
                                // Starting an activity from a non-activity context such as the
                                // application context requires FLAG_ACTIVITY_NEW_TASK. Without it,
                                // startActivity throws.
                                urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(urlIntent);
                            }
                        });
                    }
                    else {
                        resultsButton.setVisibility(View.GONE);
                    }
                }
            }
            else {
                thirdPartyAssessmentsLayout.setVisibility(View.GONE);
            }
        }

        // This runs even for a null interview, which makes the status show the default complete
        // text and icon.
        initViewForCustomStatus(statusTextView, customStatusIcon, interview);

        // The thumbnail is requested last, after all text and visibility is set. Only the view's
        // presence is checked, so the loader gets the interview even when it is null.
        if (thumbnailView != null) {
            if (hd) {
                loader.loadThumbnailLarge(interview, thumbnailView);
            } else {
                loader.loadThumbnail(interview, thumbnailView);
            }
        }
    }

    /**
     * The interview is read before anything else, so it must be non-null. The overload is given
     * the current user's evaluation and the interview's preferred parent position.
     */
    public static void loadEvaluationDetails(AppState appState, View view, Interview interview,
                                             String defaultDecision) {
        loadEvaluationDetails(appState, view, interview.myEvaluation, interview.getPrefParent(),
                defaultDecision);
    }

    /**
     * Similar to {@link #loadInterviewDetails(View, Interview, BitmapLoader)}, but
     * only loads the details associated with evaluation such as the
     * recommendation and rating.
     *
     * @param position      position of the interview for evaluation
     */
    public static void loadEvaluationDetails(AppState appState, View view,
                                             Evaluation evaluation, Position position, String defaultDecision) {
        // The position must be non-null, since its flags are read before any view is touched. Each
        // group is shown only for the options the position enables.
        TextView decisionText = (TextView) view.findViewById(R.id.recommendation);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.answer_stars);
        View ratingGroup = view.findViewById(R.id.rating_group);
        View recommendationGroup = view.findViewById(R.id.recommendation_group);
        View decisionGroup = view.findViewById(R.id.decision_group);
        View completeIcon = view.findViewById(R.id.eval_complete_icon);

        boolean recommendationsEnabled = position.isRecommendationsEnabled();
        boolean ratingsEnabled = position.isRatingsEnabled();
        boolean hasEvaluationOptions = recommendationsEnabled || ratingsEnabled;
        boolean hasAllEvaluationOptions = recommendationsEnabled && ratingsEnabled;

        if (decisionText != null) {
            decisionText.setVisibility(visOrGone(recommendationsEnabled));
            // With no evaluation the default decision is shown as given. Otherwise the evaluation
            // localizes its decision and receives the same default to fall back on.
            String decision = evaluation != null ? evaluation.getDecisionLocalized(decisionText.getContext(), defaultDecision): defaultDecision;
            decisionText.setText(decision);
        }

        if (ratingBar != null) {
            ratingBar.setVisibility(visOrGone(ratingsEnabled));
            if (position != null){
                // The number of stars follows the position's ratingMax. The rating is 0 when there
                // is no evaluation.
                ratingBar.setNumStars(position.ratingMax);
            }
            ratingBar.setRating(evaluation != null ? evaluation.getRating() : 0);
        }

        if (ratingGroup != null) {
            ratingGroup.setVisibility(visOrGone(ratingsEnabled));
        }

        if (recommendationGroup != null) {
            recommendationGroup.setVisibility(visOrGone(recommendationsEnabled));
        }

        if (decisionGroup != null) {
            // The outer group is visible when at least one of recommendations and ratings is
            // enabled.
            decisionGroup.setVisibility(visOrGone(hasEvaluationOptions));
        }

        // Exactly one option is enabled in this branch. The enabled view drops its anchor to the
        // other view (addRule with anchor 0 clears that rule) and is centered. Both decisionText
        // and ratingBar must exist in any layout that has decision_group.
        if (decisionGroup != null && hasEvaluationOptions && !hasAllEvaluationOptions) {
            // Center decision content if only one of the decision text and
            // the ratings bar is enabled.
            if (recommendationsEnabled && decisionText.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) decisionText.getLayoutParams();
                layout.addRule(RelativeLayout.BELOW, 0);
                layout.addRule(RelativeLayout.CENTER_IN_PARENT);
            }

            if (ratingsEnabled && ratingBar.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) ratingBar.getLayoutParams();
                layout.addRule(RelativeLayout.ABOVE, 0);
                layout.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
        } else if (decisionGroup != null && hasAllEvaluationOptions) {
            // A recycled row may have been centered for a position with one option: the text
            // goes back under the rating bar.
            if (decisionText.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) decisionText.getLayoutParams();
                layout.removeRule(RelativeLayout.CENTER_IN_PARENT);
                layout.addRule(RelativeLayout.BELOW, R.id.answer_stars);
            }

            if (ratingBar.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) ratingBar.getLayoutParams()).removeRule(RelativeLayout.CENTER_IN_PARENT);
            }
        }

        if (completeIcon != null) {
            // The complete icon shows only when an evaluation exists and is marked complete.
            completeIcon.setVisibility(evaluation != null ? visOrGone(evaluation.isComplete) : View.GONE);
        }
    }

    //
    // REFRESHING VIEWS
    //
    /**
     * Find the view associated with the given {@code id} in the {@code list}
     * and refresh it.
     *
     * @param list the list with the view to refresh
     * @param id the id to find
     * @return true if refresh occurred or false otherwise
     */
    public static boolean refreshSingle(ListView list, String id) {
        // Only the rows on screen are searched, and only the first item whose id matches is
        // refreshed. It returns false when the list is null or the item is scrolled out of view.
        boolean didRefresh = false;
        if (list == null) {
            if (Log.isD) Log.d(TAG, "Refreshing too early, ignoring.");
            return didRefresh;
        }
        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            // Every adapter item in the visible range is cast to JSONifiable, so the adapter must
            // only hold such items there.
            JSONifiable json =  (JSONifiable) list.getItemAtPosition(i);
            if (json != null) {
                String itemId = json.getId();
                if (itemId != null && itemId.equals(id)) {
                    // Child views are indexed from the first visible row. If first is 10 and the
                    // match is at position 12, the row is child 2. Passing that child as
                    // convertView lets the adapter rebind the existing row in place before it is
                    // invalidated.
                    View v = list.getChildAt(i - first);
                    list.getAdapter().getView(i, v, list).invalidate();
                    didRefresh = true;
                    break;
                }
            }
        }

        if (!didRefresh && Log.isV) {
            Log.v(TAG, "Ignoring refresh single.  View not visible: " + id);
        }

        return didRefresh;
    }

    //
    // CUSTOM DRAWABLES
    //
    public static Drawable tileify(Drawable drawable, boolean clip) {
        // A layer drawable is rebuilt layer by layer, recursing into each one. Only layers with
        // the progress or secondaryProgress id get clip set to true, so the clip argument given
        // for the layer drawable itself is not used. Drawables of any other unhandled type are
        // returned unchanged.
        if (drawable instanceof LayerDrawable) {
            LayerDrawable background = (LayerDrawable)drawable;
            final int numberOfLayers = background.getNumberOfLayers();
            Drawable[] tableify = new Drawable[numberOfLayers];
            for (int i = 0; i < numberOfLayers; i++) {
                int id = background.getId(i);
                tableify[i] = tileify(background.getDrawable(i),
                        (id == android.R.id.progress || id == android.R.id.secondaryProgress));
            }
            LayerDrawable ld = new LayerDrawable(tableify);
            for (int i = 0; i < numberOfLayers; i++) {
                // Each layer id is copied onto the new drawable, so lookups by layer id, such as
                // for the progress layer, keep working.
                ld.setId(i, background.getId(i));
            }

            return ld;
        }
        else if (drawable instanceof StateListDrawable) {
            // State-list drawables are rejected with an exception rather than converted.
            throw new UnsupportedOperationException("Not ported from Android.");
        }
        else if (drawable instanceof BitmapDrawable) {
            final Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();
            ShapeDrawable shapeDrawable = new ShapeDrawable(getDrawableShape());
            // The bitmap repeats across the width and its edge pixels stretch down the height,
            // painted inside the rounded shape.
            BitmapShader bitmapShader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            shapeDrawable.getPaint().setShader(bitmapShader);
            // A clipped layer is wrapped in a horizontal ClipDrawable anchored left. Its level
            // then sets how much of the width is drawn, from 0 for none to 10000 for all.
            return (clip) ? new ClipDrawable(shapeDrawable, Gravity.LEFT,
                    ClipDrawable.HORIZONTAL) : shapeDrawable;
        }

        return drawable;
    }

    private static Shape getDrawableShape() {
        final float roundedCorners = 5;
        // The eight values are x and y radii for the four outer corners, all 5 px. The null inner
        // rectangle makes the shape solid.
        float[] outerRadii = new float[] {roundedCorners, roundedCorners,
                roundedCorners, roundedCorners,
                roundedCorners, roundedCorners,
                roundedCorners, roundedCorners};
        return new RoundRectShape(outerRadii, null, null);
    }

    //
    // LAYOUT PARAMS
    //
    public static void setBackground(View view, Drawable drawable) {
        // View.setBackground exists only from API 16 (Jelly Bean). Older devices use the
        // deprecated setBackgroundDrawable, which does the same job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    //
    // LIFE CYCLE
    //

    public static View initEmptyViewNoCandidate(Context context, View view, boolean isSearch, boolean isUnscored) {
        // Offline is passed as false, so a search always shows the ordinary no-results message.
        return initEmptyViewNoCandidateWithOffline(context, view, isSearch, isUnscored, false);
    }

    /**
     * The view must contain group_no_candidate, together with its arrow and message children. The
     * returned view is that group, not the view passed in.
     */
    public static View initEmptyViewNoCandidateWithOffline(Context context, View view, boolean isSearch, boolean isUnscored, boolean isOffline) {
        ViewConfiguration config = ViewConfiguration.get(context);
        final boolean hasMenu = config.hasPermanentMenuKey();


        View noCanidate = view.findViewById(R.id.group_no_candidate);
        View arrowView = noCanidate.findViewById(R.id.arrow_up);
        TextView noCandidateView = (TextView)noCanidate.findViewById(R.id.nothing_to_review);

        // Disable the arrow if searching.
        arrowView.setVisibility((!isSearch && isUnscored) ? View.VISIBLE : View.GONE);

        // Determine what message to display based on state.
        int noFoundResId;
        // isOffline only matters while searching. Outside a search, isUnscored chooses between the
        // two no-candidate messages.
        if (isSearch) {
            noFoundResId = isOffline ? R.string.no_offline_results : R.string.no_search_results;
        } else {
            noFoundResId = isUnscored ? R.string.no_candidate_to_review : R.string.no_candidate_to_review_no_add;
        }
        noCandidateView.setText(noFoundResId);

        // Adjust the arrow margin on devices with a hardware menu key.
        if (hasMenu) {
            View arrowUp = noCanidate.findViewById(R.id.arrow_up);
            int arrowPadding = (int)context.getResources().getDimension(R.dimen.arrow_up_padding_no_menu);
            if (arrowUp.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams current = (ViewGroup.MarginLayoutParams)arrowUp.getLayoutParams();
                current.rightMargin = arrowPadding;
            }
        }
        return noCanidate;
    }

    //
    // NOTES
    //
    public static void refreshNotes(View view, int savedNotes, boolean timeSegSmall, boolean isBlue) {
        // The view must contain notes_inner and notes_count. The icon is picked by getNotesIcon
        // from the same three inputs.
        ImageView img = (ImageView) view.findViewById(R.id.notes_inner);
        TextView txt = (TextView) view.findViewById(R.id.notes_count);
        Resources res = view.getResources();
        final boolean hasNotes = savedNotes != 0;

        int notesIcon = getNotesIcon(timeSegSmall, isBlue, savedNotes);
        img.setImageResource(notesIcon);
        // The shown count is capped at 99, so 150 notes shows "99". A zero count is made invisible
        // but still holds its space, so the badge keeps its place.
        txt.setText(String.valueOf(Math.min(savedNotes, 99)));
        txt.setVisibility(visOrInvis(hasNotes));

        // Resources.getDimension returns pixels, so each value is already scaled for the screen
        // density.
        float textSize = (timeSegSmall) ? res.getDimension(R.dimen.popup_notes_text_size_sm)
                : res.getDimension(R.dimen.popup_notes_text_size);
        float paddingTop = (timeSegSmall) ? res.getDimension(R.dimen.popup_notes_pad_top_sm)
                : res.getDimension(R.dimen.popup_notes_pad_top);
        float width = (timeSegSmall) ? res.getDimension(R.dimen.popup_notes_width_sm)
                : res.getDimension(R.dimen.popup_notes_width);

        ViewGroup.LayoutParams layoutParams = txt.getLayoutParams();
        // The width is rounded to the nearest pixel: 23.6 gives (int)24.1 = 24. The padding below
        // is truncated instead.
        layoutParams.width = (int)(width + .5f);

        // The size is set in raw pixels, so the already-scaled dimension is not scaled a second
        // time.
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        txt.setPadding(0, (int)paddingTop, 0, 0);
    }

    //
    // VIDEO VIEWS
    //

    /**
     *
     * @param videoWrapper the wrapper around the video view.  These views
     *                     appear below the video view.
     * @param topView the view that contains all the views for a given layout
     * @param autoPlayEnabled whether auto play should be used
     */
    public static void setupVideoView(VideoViewWrapper videoWrapper, View topView,
                                      boolean autoPlayEnabled) {
        // Debug builds fail fast on a null wrapper, while other builds skip the setup without
        // error.
        if (videoWrapper == null && LocalConstants.DEBUG_BUILD) {
            throw new RuntimeException("Should not be setting up a null wrapper.");
        }

        if (videoWrapper != null) {
            // topView must hold every id looked up here. The error overlay is given together with
            // the id of the error text view.
            videoWrapper.setErrorOverlayView(topView.findViewById(R.id.error_overlay),
                    R.id.error_text);
            videoWrapper.setLoadingView(topView.findViewById(R.id.loading));
            videoWrapper.setPlayButtonView(topView.findViewById(R.id.play_btn));
            videoWrapper.setTextureView((TextureView)topView.findViewById(R.id.answer_video));
            videoWrapper.setThumbnailView(topView.findViewById(R.id.thumbnail));
            videoWrapper.setBackgroundView(topView.findViewById(R.id.video_background));
            videoWrapper.setAspectRatioLayout((AspectRatioLayout)topView.findViewById(R.id.aspect_ratio_layout));
            videoWrapper.setControlView((PlaybackControlView)topView.findViewById(R.id.playback_controls));
            videoWrapper.setFullScreenButton(topView.findViewById(R.id.hv_exo_fullscreen));
            // The overlay starts from the saved by-question preference. DefaultAutoPlay's
            // playByQuestion and playByCandidate later change that same flag.
            videoWrapper.setAutoPlayOverlay(topView.findViewById(R.id.auto_play_overlay),
                    AppState.getInstance().getUiState().getAutoPlayByQuestion());

            videoWrapper.setAutoPlay(
                    (autoPlayEnabled) ? new DefaultAutoPlay() : new DisabledAutoPlay());
            // Called last, once every view and the auto-play strategy are in place.
            videoWrapper.refreshMessageOverlays();
        }
    }

    /**
     * Update the color and text of a status field to reflect the given custom status
     *
     * Will also set the same color and the status icon to the cog view
     *
     * @param  statusTextView  The view that the color/text should be applies to
     * @param  cogView  An additional cog icon to get colored and set to the status icon
     * @param  interview  The interview to use for the custom state
     *
     */
    public static void initViewForCustomStatus(TextView statusTextView, TextView cogView,
                                               Interview interview)
    {
        // A null interview passes a null state, which shows the default complete text and icon.
        initViewForCustomStatus(statusTextView, cogView, (interview != null) ? interview.customState : null);
    }

    /**
     * Update the color and text of a status field to reflect the given custom status
     *
     * Will also set the same color and the status icon to the cog view
     *
     * @param  statusTextView  The view that the color/text should be applies to
     * @param  cogView  An additional cog icon to get colored and set to the status icon
     * @param  customState state to use for color
     *
     */
    public static void initViewForCustomStatus(TextView statusTextView, TextView cogView,
                                               Interview.CustomState customState)
    {
        // Either view may be null, but not both. The context comes from whichever view exists.
        if ((statusTextView == null) && (cogView == null))
            return;

        String statusText;

        Context context = (statusTextView != null) ? statusTextView.getContext() : cogView.getContext();
        String packageName = context.getPackageName();

        // These defaults are the check icon, the "complete" text and a fixed color constant. They
        // stay in effect when there is no state or the state has no name.
        int cogRes = R.string.fa_check;
        int color = 0xff0ab800;

        if ((customState == null) || (customState.name == null))
        {
            statusText = context.getString(R.string.complete);
        }
        else
        {
            color = customState.getColor();

            // Look up the icon string resource by its name.
            String cogName = "fa_" + customState.icon;
            // The icon name becomes a string resource name. For example, an icon "file-text"
            // becomes "fa_file_text", which getIdentifier looks up among this package's strings.
            cogName = cogName.replace("-", "_");
            cogRes = context.getResources().getIdentifier(cogName, "string", packageName);

            statusText = Utils.capitalize(customState.name);
        }

        // getIdentifier returns 0 when no resource of that name exists. The empty string resource
        // is then used, so setText never gets an id of 0.
        if (cogRes == 0)
            cogRes = R.string.empty;

        // Set just the text and color of the status text view
        if (statusTextView != null) {

            statusTextView.setText(statusText);
            statusTextView.setTextColor(color);
        }
        if (cogView != null) {
            // The cog view is given the resolved string resource in the same color as the status
            // text.
            cogView.setText(cogRes);
            cogView.setTextColor(color);
        }
    }


    //
    // UTILS
    //

    /**
     * Easy conversion to VISIBLE or GONE.
     *
     * @param visible
     * @return visible ? View.VISIBLE : View.GONE
     */
    public static int visOrGone(boolean visible) {
        // GONE also removes the view from layout, so its neighbors close up around it.
        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * Easy conversion to VISIBLE or INVISIBLE.
     *
     * @param visible
     * @return visible ? View.VISIBLE : View.INVISIBLE
     */
    public static int visOrInvis(boolean visible) {
        // Unlike visOrGone, the hidden view keeps its space in the layout.
        return visible ? View.VISIBLE : View.INVISIBLE;
    }

    /**  Implements {@link com.telvorio.manager.video.VideoViewWrapper.PlaybackDetails}
     */
    public static class OnDemandPlaybackDetails implements VideoViewWrapper.PlaybackDetails {
        /**
         * Both references are taken from the AppState singleton when each instance is created, not
         * when a request is made.
         */
        final AppState appState = AppState.getInstance();
        final SyncRequester syncRequester = appState.getSyncRequester();
        private final Interview interview;
        private int answerIndex;
        private boolean isFullscreen;

        public OnDemandPlaybackDetails(Interview interview, int answerIndex, boolean isFullscreen) {
            this.interview = interview;
            this.answerIndex = answerIndex;
            this.isFullscreen = isFullscreen;
        }

        public Answer getAnswer() {
            // The answer is looked up by index on every call, and getAnswerId needs a non-null
            // result for that index.
            return interview.getAnswer(answerIndex);
        }

        @Override
        public String getAnswerId() {
            return getAnswer().id;
        }

        @Override
        public boolean isLiveVideo() {
            return false;
        }

        @Override
        public int getIndexOfAnswer() {
            return answerIndex;
        }

        @Override
        public boolean isFullScreen() {
            return isFullscreen;
        }

        @Override
        public void requestVideo(OnVideoReady onVideoReady) {
            // The video is fetched through the app graph for this interview and answer index. The
            // result is delivered to onVideoReady.
            appState.getGraph().getVideo(interview, answerIndex, syncRequester, onVideoReady);
        }

        @Override
        public void requestBitmap(ImageView imageView, String bitmapUrl) {
            BitmapLoader bitmapLoader = appState.getBitmapLoader();
            // Thumbnails load with a loading animation and a candidate placeholder drawable, the
            // same way as for live playback.
            bitmapLoader.loadUrl(imageView, bitmapUrl,
                    R.drawable.anim_loading_video_thumb,
                    R.drawable.candidate_placeholder);
        }
    }

    /**  Implements {@link com.telvorio.manager.video.VideoViewWrapper.PlaybackDetails}
     */
    public static class LivePlaybackDetails implements VideoViewWrapper.PlaybackDetails {
        /**
         * Every live playback reports this single fixed answer id, whatever its index.
         */
        public static final String LIVE_VIDEO_ID = "live";

        final AppState appState = AppState.getInstance();
        final SyncRequester syncRequester = appState.getSyncRequester();
        final Session session;
        final int answerIndex;
        final boolean isFullScreen;

        public LivePlaybackDetails(Session session, int answerIndex, boolean isFullScreen) {
            this.session = session;
            this.answerIndex = answerIndex;
            this.isFullScreen = isFullScreen;
        }

        @Override
        public int getIndexOfAnswer() {
            return answerIndex;
        }

        @Override
        public boolean isFullScreen() {
            return isFullScreen;
        }

        @Override
        public void requestVideo(OnVideoReady onVideoReady) {
            // Without a session or session video, the callback's onError is called at once and the
            // graph is never asked.
            if (session != null && session.video != null) {
                appState.getGraph().refreshVideo(session.video, syncRequester, onVideoReady);
            } else {
                onVideoReady.onError();
            }
        }

        @Override
        public void requestBitmap(ImageView imageView, String bitmapUrl) {
            BitmapLoader bitmapLoader = appState.getBitmapLoader();
            bitmapLoader.loadUrl(imageView, bitmapUrl,
                    R.drawable.anim_loading_video_thumb,
                    R.drawable.candidate_placeholder);
        }

        @Override
        public String getAnswerId() {
            return LIVE_VIDEO_ID;
        }

        @Override
        public boolean isLiveVideo() {
            return true;
        }
    }

    /**
     * Each callback forwards to the auto-play manager or the UI state held by the AppState
     * singleton, which this instance reads once when it is created.
     */
    public static class DefaultAutoPlay implements VideoViewWrapper.AutoPlay {
        AppState appState = AppState.getInstance();

        @Override
        public void notifyAutoPlayOfPlayback(int answerIndex) {
            appState.getAutoPlayManager().initAutoPlayQuestion(answerIndex);
        }

        @Override
        public void continueAutoPlay() {
            appState.getAutoPlayManager().continueAutoPlay();
        }

        @Override
        public void playByQuestion() {
            appState.getUiState().setAutoPlayByQuestion(true);
        }

        @Override
        public void playByCandidate() {
            appState.getUiState().setAutoPlayByQuestion(false);
        }

        @Override
        public void stopAutoPlay() {
            appState.getAutoPlayManager().cancel();
        }

        @Override
        public boolean showPlaybackTypeButtons() {
            // The by-question and by-candidate buttons are offered only when the manager reports
            // more than one question.
            return appState.getAutoPlayManager().hasMultipleQuestions();
        }

        @Override
        public boolean showAutoPlayCountdown() {
            // The countdown is shown only while the manager reports auto-play as enabled.
            return appState.getAutoPlayManager().isEnabled();
        }
    }

    /** No-op implementation of {@link com.telvorio.manager.video.VideoViewWrapper.AutoPlay}
     */
    public static class DisabledAutoPlay implements VideoViewWrapper.AutoPlay {
        /**
         * All actions do nothing, and both show queries below return false, so setupVideoView uses
         * this class when auto-play is turned off.
         */
        @Override
        public void notifyAutoPlayOfPlayback(int answerIndex) {
        }

        @Override
        public void continueAutoPlay() {
        }

        @Override
        public void playByQuestion() {
        }

        @Override
        public void playByCandidate() {
        }

        @Override
        public void stopAutoPlay() {
        }

        @Override
        public boolean showPlaybackTypeButtons() {
            return false;
        }

        @Override
        public boolean showAutoPlayCountdown() {
            return false;
        }
    }

    public static int getNotesIcon(boolean isSmall, boolean isBlueFlag, int notes) {
        // Only a count of exactly zero picks an empty icon. The three flags select one of eight
        // drawables: for example small, not blue and 3 notes gives ic_notes_small, and large, blue
        // and 0 notes gives ic_notes_empty_blue.
        boolean isEmpty = (notes == 0);
        return isSmall ?
                ((isEmpty) ?
                        ((isBlueFlag) ? R.drawable.ic_notes_empty_small_blue : R.drawable.ic_notes_empty_small) :
                        ((isBlueFlag) ? R.drawable.ic_notes_small_blue : R.drawable.ic_notes_small)) :
                ((isEmpty) ?
                        ((isBlueFlag) ? R.drawable.ic_notes_empty_blue : R.drawable.ic_notes_empty) :
                        ((isBlueFlag) ? R.drawable.ic_notes_blue : R.drawable.ic_notes));
    }
}
