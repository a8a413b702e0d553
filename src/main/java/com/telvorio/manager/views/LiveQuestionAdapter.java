/*
 * Turns one interview session into an expandable list. When the position is live-recorded, row 0
 * is a video row built around a VideoViewWrapper and every later row is a question whose index is
 * one less than its row; otherwise every row is a question. Questions and answers are loaded from
 * the session at construction and replaced through the EvaluatorAdaptorInterface setters, which
 * all end in notifyDataSetChanged. Question rows are built by the ExpandableListItemAdapter base
 * through the title, content and onGetViewComplete overrides here. Star ratings go to the
 * SyncRequester and note taps open a NotesPopupHelper. An autoplay request made before the video
 * row exists is parked in delayedAutoPlayIdx and replayed on the next getView of that row.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.Section;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.TypefaceTextView;
import com.telvorio.manager.R;
import com.telvorio.manager.animation.ExpandCollapseHelper;
import com.telvorio.manager.animation.ExpandableListItemAdapter;
import com.telvorio.manager.fragments.EvaluatorDetailsFragment;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.requests.RatingQuestionSyncRequest;
import com.telvorio.manager.utils.AnimUtils;
import com.telvorio.manager.video.VideoViewWrapper;
import com.telvorio.manager.views.popups.NotesPopupHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LiveQuestionAdapter
        extends ExpandableListItemAdapter<Session>
        implements ExpandCollapseHelper.OnExpandCollapseListener, EvaluatorDetailsFragment.EvaluatorAdaptorInterface, View.OnClickListener, RatingBar.OnRatingBarChangeListener, StickyListHeadersAdapter {

    /**
     * Key handed to the video manager's takeIfAbandoned together with this adapter's wrapper.
     */
    public static final String LIVE_VIDEO_ID = "live";
    public static final String TAG = "EvaluatorQuestionsAdapter";
    public static final int TYPE_QUESTION = 0x01;
    public static final int TYPE_TITLE = 0x00;
    /**
     * Indexed by question index, not by row. It may be null; getAnswer treats null as "no answer".
     */
    List<Answer> answers;
    final LayoutInflater inflater;
    NotesPopupHelper notesPopupHelper;
    final Position position;
    /**
     * May be null, in which case getCount counts only the video row.
     */
    List<Question> questions;
    /**
     * Set through setSyncService; onRatingChanged queues rating updates on it.
     */
    SyncRequester sync;
    /**
     * Built lazily by getView. It stays null unless the interview type is LIVE_RECORDED, and
     * autoplay waits until it is non-null.
     */
    VideoViewWrapper videoViewWrapper;

    protected ExpandCollapseHelper helper = new ExpandCollapseHelper();
    /**
     * Toggled only by taps on view_more_text. It is separate from the per-row visible state read
     * in onGetViewComplete.
     */
    boolean isExpanded = false;
    /**
     * Autoplay fires only for a request whose index equals this value. With no session, only index
     * 0 falls back to the position's questions.
     */
    final int sessionIdx;
    final Session session;

    /**
     * -1 means no autoplay is waiting.
     */
    int delayedAutoPlayIdx = -1;

    final AppState appState = AppState.getInstance();
    final int collapsedHeight;
    /**
     * Consumed at most once by onGetViewComplete, which sets it back to null after scheduling the
     * restore.
     */
    Bundle toRestore = null;

    public LiveQuestionAdapter(Context context, Position position, Session session, int sessionIdx, @Nullable LiveQuestionAdapter previous) {
        // The base list holds the single session, which is why getItem returns it for every row.
        super(context,
                R.layout.item_question_root,
                R.id.item_title,
                R.id.item_body,
                Arrays.asList(session));
        this.inflater = LayoutInflater.from(context);
        this.position = position; this.session = session;

        collapsedHeight = (int) context.getResources().getDimension(R.dimen.question_item_live_height);
        // A rebuilt adapter inherits the previous adapter's pending autoplay so that the request
        // is not lost.
        delayedAutoPlayIdx = previous != null ? previous.getDelayedAutoPlayIdx() : -1;
        this.sessionIdx = sessionIdx;

        refreshQuestionsAndAnswersFromSession();
        setLimit(1);
        setOnExpandCollapseListener(this);
    }

    /**
     * Reloads the question and answer lists from the session. Without a session, answers are left
     * as they are and questions come from the position only for session index 0.
     */
    public void refreshQuestionsAndAnswersFromSession() {
        if (session != null) {
            setQuestions(session.getQuestions());
            setAnswers(session.getAnswers());
        } else {
            if (sessionIdx == 0) {
                setQuestions(position.getQuestions());
            }
        }
    }


    public int getDelayedAutoPlayIdx() {
        return delayedAutoPlayIdx;
    }

    @Override
    public int getCount() {
        // For example, 5 questions on a live-recorded position give 6 rows, and null questions
        // give 1 row (the video alone).
        int base = questions != null ? questions.size() : 0;
        return position.isLiveRecorded() ? base + 1 : base;
    }

    /**
     * TYPE_TITLE is the live video row and TYPE_QUESTION is a question row. Must stay in
     * step with getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        // The parameter shadows the field, so this.position is the Position while position is the
        // row.
        if (this.position.isLiveRecorded() && position == 0) {
            return TYPE_TITLE;
        } else {
            return TYPE_QUESTION;
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Every row reports header id -1, so an empty View is enough here.
        return new View(getContext());
    }

    @Override
    public Session getItem(int position) {
        // Ignores the row and always returns the only session, including when onRatingChanged
        // calls it with a question index.
        return super.getItem(0);
    }

    public int getQuestionIndex(int position) {
        // For example, on a live-recorded position row 3 maps to question 2, and row 0 maps to -1.
        return this.position.isLiveRecorded() ? position - 1 : position;
    }

    @Override
    public View getTitleView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_question_title, parent, false);
        }

        // A null entry is shown as "Question Syncing". Otherwise the title is preferred over the
        // text, giving for instance "Q1: ..." for question index 0; the large title copies the
        // same string.
        Question q = questions.get(getQuestionIndex(position));
        TextView v = (TextView) convertView.findViewById(R.id.title);
        String t = q != null ? (q.title != null ? q.title : q.text) : null;
        v.setText(q != null ? "Q" + (getQuestionIndex(position) + 1) + ": " + t : "Question Syncing");
        ((TextView) convertView.findViewById(R.id.title_large)).setText(v.getText());

        return convertView;
    }

    @Override
    public View getContentView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_question_body_live_question, parent, false);
        }

        // Notes need per-question rating as well, and ratings are turned off in per-interview
        // rating mode.
        boolean isNotesOn = this.position.isNotesEnabled() && this.position.isPerQuestionRating();
        boolean isRatingsOn = this.position.isRatingsEnabled();
        boolean isPerInterview = this.position != null && this.position.ratingMode == Position.RatingMode.PER_INTERVIEW;
        if (isRatingsOn && isPerInterview) {
            isRatingsOn = false;
        }

        // When both are off, the notes button is GONE; otherwise its visibility follows isNotesOn.
        boolean hideAll = !isNotesOn && !isRatingsOn;

        View v;
        if ((v = convertView.findViewById(R.id.answer_notes)) != null) {
            v.setVisibility(hideAll ? View.GONE : ViewUtils.visOrInvis(isNotesOn));
            // The tag holds the question index, which onClick passes to showNotesPopup to look up
            // the answer.
            v.setTag(getQuestionIndex(position));
            v.setOnClickListener(this);
        }

        convertView.findViewById(R.id.divider).setVisibility(isRatingsOn ? View.VISIBLE : View.GONE);

        if ((v = convertView.findViewById(R.id.answer_stars)) != null) {
            // onRatingChanged reads this question index back to find the answer to rate.
            v.setTag(getQuestionIndex(position));
            v.setVisibility(ViewUtils.visOrGone(isRatingsOn));
            ((RatingBar) v).setOnRatingBarChangeListener(this);
        }

        if ((v = convertView.findViewById(R.id.bottom_line)) != null) {
            Question q = questions.get(getQuestionIndex(position));
            // Shown for CODEVUE questions or whenever notes or ratings are on. onGetViewComplete
            // sets this line again from answer presence.
            boolean showBottomLine = q != null && q.type == Question.Type.CODEVUE;
            if (isNotesOn || isRatingsOn) {
                showBottomLine = true;
            }
            v.setVisibility(ViewUtils.visOrGone(showBottomLine));
        }

        // The body view is also tagged with the question index.
        convertView.setTag(getQuestionIndex(position));

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Question rows go through the base class; only the video row is built below.
        if (getItemViewType(position) == TYPE_QUESTION) {
            return super.getView(position, convertView, parent);
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_question_body_live, parent, false);
        }

        // When the session used the whiteboard, a warning is shown above the video.
        boolean mustDisablePlayback = session != null ? session.didLiveInterviewUsedWhiteboard() : false;
        convertView.findViewById(R.id.warning_text).setVisibility(ViewUtils.visOrGone(mustDisablePlayback));

        // Creation is retried on each call while the wrapper is null; once built, it is reused for
        // every later bind.
        if (videoViewWrapper == null) {
            ViewUtils.LivePlaybackDetails livePlaybackDetails = new ViewUtils.LivePlaybackDetails(session, sessionIdx, false);
            videoViewWrapper = this.position.interviewType == Position.InterviewType.LIVE_RECORDED ? new VideoViewWrapper(convertView.getContext(), appState.getVideoManager(), livePlaybackDetails, convertView.getContext().getClass().getName()) : null;
        }

        if (videoViewWrapper != null) {
            // A canceled session takes precedence over the audio-only overlay.
            VideoViewWrapper.OverlayType overlayType = VideoViewWrapper.OverlayType.NONE;
            if (session != null && session.isCanceled()) {
                overlayType = VideoViewWrapper.OverlayType.SESSION_CANCELED;
            } else if (session != null && !session.interview.videoEnabled) {
                overlayType = VideoViewWrapper.OverlayType.AUDIO;
            }

            videoViewWrapper.setOverlayType(overlayType);
            ViewUtils.setupVideoView(videoViewWrapper, convertView, true);
        }

        if (videoViewWrapper != null) {
            appState.getVideoManager().takeIfAbandoned(videoViewWrapper, LIVE_VIDEO_ID);
        }

        // The wrapper may have just been created, so a parked autoplay can now run.
        delayedAutoPlayCheck();
        return convertView;
    }

    // Returns true IFF we can autoplay now.
    private boolean isAutoPlayReady(int autoPlayIdx) {
        return session != null && videoViewWrapper != null && autoPlayIdx == sessionIdx;
    }

    // Checks if an autoplay was delayed and whether the video view is now ready for it.
    public void delayedAutoPlayCheck() {
        // The index is cleared after firing so the same request plays only once.
        if (delayedAutoPlayIdx != -1 && isAutoPlayReady(delayedAutoPlayIdx)) {
            autoPlay(delayedAutoPlayIdx);
            delayedAutoPlayIdx = -1;
        }
    }

    /**
     * Swaps between the small and large title based on the large title's current visibility, and
     * returns true when expanding. The large title expands to the parent's inner width; for
     * example, a 400px parent with 16px padding on each side gives 368.
     */
    private boolean onClickExpandText(View view) {
        boolean isExpanding = true;
        ViewGroup parent = (ViewGroup) view.getParent();
        TextView titleTextView = (TextView) parent.findViewById(R.id.title);
        TextView largeTitleTextView = (TextView) parent.findViewById(R.id.title_large);

        if (largeTitleTextView.getVisibility() == View.VISIBLE) {
            isExpanding = false;
        }

        if (isExpanding) {
            titleTextView.setVisibility(View.GONE);
            int width = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            AnimUtils.animateExpanding(largeTitleTextView, parent.getMeasuredHeight(), width, 0);
        } else {
            titleTextView.setVisibility(View.VISIBLE);
            AnimUtils.animateCollapsing(largeTitleTextView, 0, View.INVISIBLE);
        }

        ImageView imageView = (ImageView) ((ViewGroup) view.getParent()).findViewById(R.id.view_more);
        imageView.setImageResource(isExpanding ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand);

        return isExpanding;
    }

    @Override
    public void onExpandFinished(View view) {

    }

    @Override
    public void setSyncService(SyncRequester sync) {
        this.sync = sync;
        // Rebinds rows so they pick up the new sync service.
        notifyDataSetChanged();
    }

    @Override
    public void setComments(String s, String s1, String s2, JSONifiableArray<Comment> comments) {
        // Comments reach the popup only when its three ids match; otherwise they are dropped.
        if (notesPopupHelper != null && notesPopupHelper.isMatch(s, s1, s2)) {
            notesPopupHelper.setComments(comments);
        }
    }

    @Override
    public void setSections(Section[] sections) {
        throw new IllegalStateException("LiveQuestionsAdapter does not handle Sections (wrong type of adapter)");
    }

    private void setQuestions(List<Question> questions) {
        this.questions = questions;
        notifyDataSetChanged();
    }

    @Override
    public void autoPlay(int idx) {
        if (isAutoPlayReady(idx)) {
            // Posted, so playback starts from the view's message queue rather than during this
            // call.
            videoViewWrapper.post(new Runnable() {
                @Override
                public void run() {
                    videoViewWrapper.onPlayClicked();
                }
            });
        } else {
            // Delay until the video view is ready or a new autoPlay replaces it
            this.delayedAutoPlayIdx = idx;
        }
    }

    @Override
    public void setQuestions(Question[] questions) {
        // Copies the array into a mutable list, while null stays null.
        setQuestions(questions != null ? new ArrayList<>(Arrays.asList(questions)) : null);
    }

    @Override
    public void setAnswers(Section[] sections, Question[] questions, Answer[] answers, Session session) {
        // Only updates for this adapter's own session id are applied; with no session of its own,
        // every update is ignored.
        if (this.session != null && this.session.id.equals(session.id)) {
            setQuestions(questions);
            setAnswers(answers);
        }
    }

    private void setAnswers(Answer[] answers) {
        this.answers = answers != null ? new ArrayList<Answer>(Arrays.asList(answers)) : null;
        notifyDataSetChanged();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Expanding passes 0 to setLimitHeightTo and animates from collapsedHeight. Collapsing
            // passes collapsedHeight and animates from the current measured height.
            case R.id.view_more_text:
                View est = (View) view.getParent();
                if (!isExpanded) {
                    ((ImageView) view).setImageResource(R.drawable.ic_action_collapse);
                    helper.setLimitHeightTo(0);
                    helper.animateExpanding(est, collapsedHeight);
                } else {
                    ((ImageView) view).setImageResource(R.drawable.ic_action_expand);
                    helper.setLimitHeightTo(collapsedHeight);
                    helper.animateExpanding(est, est.getMeasuredHeight());
                }
                isExpanded = !isExpanded;
                break;

            case R.id.answer_notes:
                showNotesPopup(view);

                break;
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // setRating in onGetViewComplete also fires this listener with fromUser false, so only
        // user changes are logged and synced.
        if (fromUser) {
            AnalyticsEvent event = new AnalyticsEvent("Rating");
            event.addProperty("Scope", "Per Question");
            event.addProperty("Location", "Evaluator");
            Analytics.getInstance().logEvent(event);

            // The tag is the question index from getContentView; getItem ignores it and returns
            // the session.
            int idx = (int) ratingBar.getTag();
            Session s = getItem(idx);
            Answer a = getAnswer(idx);
            sync.addSyncRequest(new RatingQuestionSyncRequest(position.id, s.interview.id, a.id, rating));
        }
    }

    private Answer getAnswer(int posX) {
        // Out-of-range indexes, such as -1 for the video row, give null rather than throwing.
        return answers != null && posX >= 0 && posX < answers.size() ? answers.get(posX) : null;
    }

    private double getRating(int posX) {
        Answer a = getAnswer(posX);
        // A missing answer shows as 0 stars.
        return a != null ? a.getRating() : 0;
    }

    @Override
    public void onExpandBegin(View v) {
        final Long id = (Long) v.getTag();
        // A row already in visible state 2 is left untouched.
        if (getVisibleState(id) == 2) return;

        TextView largeTitleTextView = (TextView) ((View) v.getParent()).findViewById(R.id.title_large);
        largeTitleTextView.setVisibility(View.GONE);
        ImageView imageView = (ImageView) ((ViewGroup) v.getParent()).findViewById(R.id.view_more);
        imageView.setImageResource(R.drawable.ic_action_expand);

        setupQuestionTitle(v, true);
        // Records the expanded row's id as the selected question in shared UI state.
        appState.getUiState().setSelectedQuestion((int) (long) id);
        onClickExpandText(v);
    }

    @Override
    public void onCollapseFinished(View v) {
        ((View) v.getParent()).findViewById(R.id.item_title).setVisibility(View.VISIBLE);
        ((ImageView) ((ViewGroup) v.getParent()).findViewById(R.id.view_more)).setVisibility(View.GONE);

        setupQuestionTitle(v, false);
    }

    @Override
    public void onCollapseBegin(View v) {
        ViewGroup parent = (ViewGroup) v.getParent();
        TextView titleTextView = (TextView) parent.findViewById(R.id.title);
        TextView largeTitleTextView = (TextView) parent.findViewById(R.id.title_large);
        if (largeTitleTextView.getVisibility() == View.VISIBLE) {
            // Only a large title that is showing is animated back down to the small title's
            // height.
            AnimUtils.animateCollapsing(largeTitleTextView, titleTextView.getHeight(), View.INVISIBLE, titleTextView);
        }
    }

    /**
     * Switches the title font and border between the expanded and collapsed looks, and keeps the
     * view_more icon hidden with this adapter as its click listener.
     */
    public void setupQuestionTitle(View v, boolean isExpanding) {
        ViewGroup parent = (ViewGroup) v.getParent();
        TypefaceTextView titleTextView = (TypefaceTextView) ((ViewGroup) v.getParent()).findViewById(R.id.title);
        titleTextView.setTypefaceByName(isExpanding ? "Roboto-Black.ttf" : "Roboto-Light.ttf");
        parent.findViewById(R.id.item_title_layout).setBackgroundResource(isExpanding ? R.drawable.gray_border_white_top : R.drawable.gray_border_white_box);
        ImageView imageView = (ImageView) parent.findViewById(R.id.view_more);
        imageView.setOnClickListener(this);
        imageView.setVisibility(View.GONE);
    }

    @Override
    protected void onGetViewComplete(int position, View convertView, ViewGroup parent) {
        super.onGetViewComplete(position, convertView, parent);

        int visibleState = getVisibleState(this.getItemId(position));

        View titleView = convertView.findViewById(R.id.item_title);
        final View bodyView = convertView.findViewById(R.id.item_body);

        // Any non-zero visible state counts as expanded for title styling.
        boolean isExpanded = visibleState != 0;

        boolean isNotesOn = this.position.isNotesEnabled() && this.position.isPerQuestionRating();
        boolean isRatingsOn = this.position.isRatingsEnabled() && this.position.ratingMode != Position.RatingMode.PER_INTERVIEW;
        setupQuestionTitle(titleView, isExpanded);

        Answer a = getAnswer(getQuestionIndex(position));

        boolean hasAnswer = a != null;

        View v;
        if ((v = bodyView.findViewById(R.id.answer_notes)) != null) {
            Answer answer = getAnswer(getQuestionIndex(position));
            ViewUtils.refreshNotes(v, answer != null ? answer.getComments().size() : 0, false, notesPopupHelper != null ? notesPopupHelper.isPopupShowing() : false);
            // Notes and stars appear only for questions that already have an answer.
            v.setVisibility(hasAnswer && isNotesOn ? View.VISIBLE : View.GONE);
        }

        if ((v = bodyView.findViewById(R.id.answer_stars)) != null) {
            ((RatingBar) v).setNumStars(this.position.ratingMax);
            ((RatingBar) v).setStepSize(1);
            ((RatingBar) v).setRating((float) getRating(getQuestionIndex(position)));
            v.setVisibility(hasAnswer && isRatingsOn ? View.VISIBLE : View.GONE);
        }

        if ((v = bodyView.findViewById(R.id.bottom_line)) != null) {
            boolean showBottomLine = true;
            // Unlike getContentView, the line here also requires an answer.
            if (hasAnswer && (isNotesOn || isRatingsOn)) {
                showBottomLine = true;
            } else {
                showBottomLine = false;
            }
            v.setVisibility(showBottomLine ? View.VISIBLE : View.GONE);
        }

        // A pending popup restore applies only to a row whose visible state is at least 1.
        if (visibleState < 1 || toRestore == null) return;
        final Bundle restoreBundle = new Bundle();
        // The posted runnable keeps its own copy after toRestore is cleared below.
        restoreBundle.putAll(toRestore);
        // Posted so the popup opens after the row has been bound.
        bodyView.post(new Runnable() {
            @Override
            public void run() {
                if (restoreBundle != null && restoreBundle.getBoolean("response_is_showing", false)) {
                    showNotesPopup(bodyView.findViewById(R.id.answer_notes));
                    notesPopupHelper.onRestoreInstanceState(restoreBundle);
                }
            }
        });
        toRestore = null;
    }

    private void showNotesPopup(View view) {
        // idx is the row number (question index plus 1 on live-recorded positions) and is passed
        // to the helper only when it is first created. posX is the question index used for the
        // answer; for example, tag 2 gives idx 3 and posX 2.
        int idx = position.isLiveRecorded() ? ((int) (Integer) view.getTag()) + 1 : (int) (Integer) view.getTag();

        int posX = (int) (Integer) view.getTag();

        Utils.isSetSurfaceTextureEnabled();

        if (notesPopupHelper == null) {
            // The helper is created once and reconfigured on each later call.
            notesPopupHelper = new NotesPopupHelper(view.getContext(), true, false, idx);
        }

        Answer a = getAnswer(posX);
        notesPopupHelper.setVideoQuestionHelper(null);
        notesPopupHelper.setInitValues(true, false);
        notesPopupHelper.setIds(position.id, session.interview.id, a.id);
        notesPopupHelper.setComments(a.getComments());
        notesPopupHelper.showPopup(view.getContext(), view, 0, 0);
    }


    @Override
    public long getHeaderId(int position) {
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two view types returned by getItemViewType.
        return 2;
    }
}
