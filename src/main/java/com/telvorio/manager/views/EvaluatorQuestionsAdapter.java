/*
 * Backs an expandable, sticky-headered list of one interview's questions, showing each question's
 * title row and a type-specific body holding the candidate's answer. Questions come either flat or
 * from sections, where each section contributes the questions of one form; when answers exist, the
 * form per section is inferred from them. Bodies are built and refreshed by one helper per
 * question type, cached in a map and called on every bind and on the expand and collapse
 * callbacks. Each row moves between collapsed (0), partially expanded (1) and fully expanded (2).
 * Notes clicks open a popup, rating changes are queued on the sync requester, and video bodies
 * hand playback to the shared video manager.
 */
package com.telvorio.manager.views;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.EvaluationInfo;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.Question.MindXData.Item;
import com.telvorio.api.model.evaluator.Question.Type;
import com.telvorio.api.model.evaluator.Section;
import com.telvorio.api.model.evaluator.Section.Form;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.TypefaceTextView;
import com.telvorio.manager.CodeVueActivity;
import com.telvorio.manager.R;
import com.telvorio.manager.animation.ExpandCollapseHelper;
import com.telvorio.manager.animation.ExpandableListItemAdapter;
import com.telvorio.manager.fragments.CodeVueFragment;
import com.telvorio.manager.fragments.DocumentViewerFragment;
import com.telvorio.manager.fragments.EvaluatorDetailsFragment;
import com.telvorio.manager.fragments.VideoViewerFragment;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.requests.AddEvaluatorSyncRequest;
import com.telvorio.manager.services.requests.CompoundSyncRequest;
import com.telvorio.manager.services.requests.RatingQuestionSyncRequest;
import com.telvorio.manager.services.requests.VideoSyncRequest;
import com.telvorio.manager.utils.AnimUtils;
import com.telvorio.manager.utils.ListTagHandler;
import com.telvorio.manager.video.VideoManager;
import com.telvorio.manager.video.VideoPopoutFrame;
import com.telvorio.manager.video.VideoStealer;
import com.telvorio.manager.video.VideoViewWrapper;
import com.telvorio.manager.views.popups.NotesPopupHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Acts as the list adapter, the click and rating listener for the views it binds, the
 * expand/collapse listener it registers on itself, and the sticky header source. Row expansion
 * state is read through getVisibleState as 0 collapsed, 1 partially expanded and 2 fully expanded.
 */
public class EvaluatorQuestionsAdapter extends ExpandableListItemAdapter<Question> implements View.OnClickListener,
         ExpandCollapseHelper.OnExpandCollapseListener, RatingBar.OnRatingBarChangeListener, EvaluatorDetailsFragment.EvaluatorAdaptorInterface,
        StickyListHeadersAdapter {

    public static final String TAG = "EvaluatorQuestionsAdapter";

    /**
     * One tag handler, shared by every essay body, is passed to the interview when it renders
     * response text.
     */
    final ListTagHandler tagHandler = new ListTagHandler();
    final AppState appState;
    final LayoutInflater inflater;
    final Position position;
    final Interview interview;

    /**
     * Partial-expansion heights in pixels, read once from resources and rounded to the nearest
     * pixel in getLimitHeight.
     */
    final float          essayMediumHeight;
    final float          videoMediumHeight;

    /**
     * Null until setSyncService is called; video clicks and rating changes queue their requests on
     * it.
     */
    SyncRequester sync;
    /**
     * Only one of the two header views is visible at a time. Both come from setHeaderView, which
     * must run before anything that shows, hides or toggles the header.
     */
    View          headerViewSm;
    View          headerViewLg;

    /**
     * Created on the first notes click and reused for later ones; dropped after its state is saved
     * so the next click builds a new one.
     */
    NotesPopupHelper popupHelper;

    /**
     * Each question type gets one helper, created on first use. MULTIPLE_CHOICE and
     * MULTIPLE_SELECTION each get their own instance of the same class, as do VIDEO and
     * SCREEN_SHARE; autoplay only ever looks up the VIDEO entry.
     */
    final HashMap<Type, QuestionHelper> questionHelpers = new HashMap<>();

    /**
     * Holds saved popup state only while the popup was showing. The first body refresh of a row at
     * visState 1 or more consumes it and reopens the popup there.
     */
    Bundle toRestore = null;

    /**
     * formIndexes[k] is the chosen form of sections[k]. It stays null until answers have been
     * matched to forms, and while it is null every section falls back to form 0.
     */
    Section[] sections;
    int[] formIndexes;

    /**
     * Row colours used by the multiple-choice bodies: a background for a correct pick, one for a
     * wrong pick, and one for an essay with no response.
     */
    int colorCorrect;
    int colorIncorrect;
    int colorEssayIncorrect;
    /**
     * Format strings, each filled with one argument by String.format. The code-test strings then
     * pass through Html.fromHtml, and noResponse is filled with the candidate's full name.
     */
    String textCorrect;
    String textIncorrect;
    String codeVueScore;
    String codeVueDifficulty;
    String codeVueTimeLimit;
    String codeVueDescription;
    String codeVueTestNum;
    String noLimit;
    String noResponse;

    public EvaluatorQuestionsAdapter(Context context, Position p, Interview i) {
        super(context, R.layout.item_question_root, R.id.item_title, R.id.item_body);
        
        // Runs before position and interview are assigned. It only reads its own arguments and the
        // question-helper map, which the field initializer has already created.
        fill(p, i);
        
        this.appState = AppState.getInstance();

        inflater = LayoutInflater.from(context);

        position = p;
        interview = i;

        // Video and essay bodies are clipped to these heights when partially expanded; code-test
        // bodies read their own dimension on demand.
        essayMediumHeight = context.getResources().getDimension(R.dimen.question_item_essay_partial_height);
        videoMediumHeight = context.getResources().getDimension(R.dimen.question_item_video_partial_height);

        colorCorrect = context.getResources().getColor(R.color.background_correct);
        colorIncorrect = context.getResources().getColor(R.color.background_incorrect);
        colorEssayIncorrect = context.getResources().getColor(R.color.no_response_color);
        textCorrect = context.getResources().getString(R.string.correct_caps);
        textIncorrect = context.getResources().getString(R.string.incorrect_caps);
        codeVueScore = context.getString(R.string.score_);
        codeVueDifficulty = context.getString(R.string.difficulty_);
        codeVueTimeLimit = context.getString(R.string.time_limit_);
        codeVueDescription = context.getString(R.string.description_);
        codeVueTestNum = context.getString(R.string.test_num);
        noLimit = context.getString(R.string.no_limit);
        noResponse = context.getString(R.string.no_response);

        super.setLimit(1);
        // The adapter listens to its own expand and collapse events, so the onExpand and
        // onCollapse callbacks below run for every row.
        setOnExpandCollapseListener(this);
    }

    /**
     * Fills the list as the constructor does; a refresh of the same interview fills it again.
     */
    public void fill(Position p, Interview i) {
        // Answers take priority: they decide the form per section. Otherwise non-empty sections
        // are used, then flat questions. If none of these exist, the list is left as it was and
        // not cleared.
        if (i.getAnswers() != null) {
            setAnswers(p.getSections(), p.getQuestions(), i.getAnswers(), null);
        } else if (p.getSections() != null && p.getSections().length > 0) {
            setSections(p.getSections());
        } else if (p.getQuestions() != null) {
            setQuestions(p.getQuestions());
        }
    }

    /**
     * Only VIDEO counts, even though SCREEN_SHARE bodies use the same helper class.
     */
    private boolean isAutoPlayCapable(int pos) {
        return getQuestionType(pos) == Type.VIDEO;
    }

    @Override
    public void autoPlay(int pos) {
        // The cast below depends on this check, because getQuestionHelper returns a
        // VideoQuestionHelper for VIDEO rows.
        if (!isAutoPlayCapable(pos)) {
            throw new RuntimeException("Don't request auto-play on non-recorded questions.");
        }

        ((VideoQuestionHelper) getQuestionHelper(pos)).autoPlay(pos);
    }


    /**
     * A restore bundle that no row has used yet is written out again, so a second save before any
     * row expands does not lose it. A showing popup saves its own state and is then dismissed and
     * forgotten.
     */
    public void onSaveInstanceState(Bundle outState) {
        if(toRestore != null) {
            outState.putAll(toRestore);
        }

        if (popupHelper != null && popupHelper.isPopupShowing()) {
            popupHelper.onSaveInstanceState(outState);
            popupHelper.dismiss();
            popupHelper = null;
        }
    }

    /**
     * Only a bundle flagged as having its response popup showing is kept; anything else clears
     * earlier pending state.
     */
    public void onRestoreInstanceState(Bundle state) {
        if (state != null && state.getBoolean("response_is_showing", false)) {
            toRestore = state;
        } else {
            toRestore = null;
        }
    }

    @Override
    public void setSyncService(SyncRequester s) {
        this.sync = s;

        // Rebinding every row makes views bound before the requester existed pick it up.
        notifyDataSetChanged();
    }

    /**
     * The header layout must contain both header_large and header_small. Clicks on either one
     * arrive in onClick, which toggles between them.
     */
    public void setHeaderView(View headerView) {
        headerViewLg = headerView.findViewById(R.id.header_large);
        headerViewSm = headerView.findViewById(R.id.header_small);
        headerViewLg.setOnClickListener(this);
        headerViewSm.setOnClickListener(this);
    }

    /**
     * An index of -1 means no question is active, so the large header shows and the small one is
     * gone; any other index reverses this.
     */
    public void setActiveItemWithoutAnimation(int idx) {
        setActiveId(idx);
        headerViewSm.setVisibility(idx == -1 ? View.GONE : View.VISIBLE);
        headerViewLg.setVisibility(idx != -1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the question type's ordinal, so a recycled view is only reused for a
        // row of the same question type. Empty adapters and untyped rows map to INVALID.
        return getQuestionType(position).ordinal();
    }

    @Override
    public void setSections(Section[] sections) {
        // Questions are appended section by section in array order, each from the chosen form.
        // Example: with formIndexes {0, 2}, all of section 0's form 0 comes first, then section
        // 1's form 2. Sections with no forms add nothing, and null sections leave the list empty.
        clear();

        this.sections = sections;
        if (sections != null) {
            for(int k = 0; k < sections.length; k++) {
                Section section = sections[k];
                if (section.forms.length > 0) {
                    int defaultForm = 0;
                    if (formIndexes != null) {
                        defaultForm = formIndexes[k];
                    } else {
                        com.telvorio.api.logging.Log.d(TAG, "Using default form! This should be updated soon");
                    }

                    Form form = section.forms[defaultForm];
                    addAll(form.questions);
                }
            }
        }
    }

    @Override
    public void setQuestions(Question[] questions) {
        // A null array leaves the list empty.
        clear();

        if (questions != null) {
            addAll(questions);
        }
    }

    @Override
    public void setAnswers(Section[] sections, Question[] questions, Answer[] answers, Session session) {
        if (sections != null && sections.length > 0) {
            // formIndexes must be computed before setSections, because setSections reads it to
            // pick each section's form.
            determineFormIndexes(sections, answers);
            setSections(sections);
        } else if (questions != null) {
            setQuestions(questions);
        }
        
        // Any autoplay requested before the data arrived is retried now, in case a video wrapper
        // already exists for that row.
        VideoQuestionHelper vh = (VideoQuestionHelper) questionHelpers.get(Type.VIDEO);
        if (vh != null) {
            vh.delayedAutoPlayCheck();
        }
    }

    /**
     * Matches up the answers with the form for each section and saves
     * the chosen form of each section to the formIndexes array, for
     * when the header views ask for this info.
     */
    private void determineFormIndexes(Section[] sections, Answer[] answers) {
        // Assumes the answers are ordered section by section, with as many answers per section as
        // its chosen form has questions. ai walks the answers and si the sections. A single-form
        // section takes form 0 and skips its question count. Otherwise, the form whose first
        // question id matches the current answer wins. Example: section A has one form of 3
        // questions; section B has forms X (first question q10) and Y (first question q20), 2
        // questions each. Answers [a, b, c, answer to q20, d] give A form 0 with ai becoming 3; at
        // ai 3, X fails and Y matches, so formIndexes[1] = 1 and ai becomes 5, ending the loop.
        Log.d(TAG, "Determining form indices");
        formIndexes = new int[sections.length];
        int ai = 0; int si = 0;
        horizontalBreak: while (ai < answers.length) {
            Answer a = answers[ai];
            Section section = sections[si];

            if (section.forms.length <= 1) {
                formIndexes[si] = 0;
                si++;
                ai += section.forms[0].questions.length;
                continue;
            }

            for(int k = 0; k < section.forms.length; k++) {
                Form form = section.forms[k];

                // Only the first question of each form is compared, so forms must start with
                // distinct question ids.
                if (form.questions[0].id.equals(a.question.id)) {
                    formIndexes[si] = k;
                    si++;
                    ai += form.questions.length;
                    continue horizontalBreak;
                }
            }

            // got to the end... didn't match up correctly
            Log.e(TAG, "Couldn't match up section forms and answers; can't display correct evaluator information");
            // Sections not reached by the walk keep the int array default of 0, which means their
            // first form.
            break;
        }
    }

    @Override
    public void setComments(String position, String interview, String answer, JSONifiableArray<Comment> comments) {
        // Comments are applied only when the open popup was set up for this exact position,
        // interview and answer id.
        if(popupHelper != null && popupHelper.isMatch(position, interview, answer)) {
            popupHelper.setComments(comments);
        }
    }

    @Override
    protected int getLimitHeight(Long id, int visState) {
        switch (visState) {
        case 0: // collapsed
            return 0;
        case 1: // partially expanded
            switch (getQuestionType((int) id.longValue())) {
            case VIDEO:
                return (int) (videoMediumHeight + 0.5f);
            case CODEVUE:
                return (int) (getContext().getResources().getDimension(R.dimen.question_item_code_vue_partial_height));
            default:
                return (int) (essayMediumHeight + 0.5f);
            }
        }

        return 0;
    }

    @Override
    protected int getCollapseToHeight(View view) {
        // A body that embeds its own title layout collapses down to that title's height. If the
        // title has not been measured yet, it is measured first so the height is not 0.
        if (isEmbedded(view)) {
            View parent = (View) view.getParent();
            View title = parent.findViewById(R.id.item_title_layout);

            if (title.getMeasuredHeight() == 0) {
                helper.measureForExpansion(title, true);
            }

            return title.getMeasuredHeight();
        }
        
        return super.getCollapseToHeight(view);
    }


    /**
     * Helpers are created on first use and cached per type. Types with no case here, INVALID
     * included, get the empty placeholder helper.
     */
    public QuestionHelper getQuestionHelper(int position) {
        Type t = getQuestionType(position);
        if (questionHelpers.containsKey(t)) {
            return questionHelpers.get(t);
        }

        QuestionHelper qh;

        switch (t) {
        case MULTIPLE_CHOICE:
        case MULTIPLE_SELECTION:
            qh = new MultipleChoiceQuestionHelper();
            break;
        case ESSAY:
            qh = new EssayQuestionHelper();
            break;
        case CODEVUE:
            qh = new CodeVueQuestionHelper();
            break;
        case VIDEO:
        case SCREEN_SHARE:
            qh = new VideoQuestionHelper();
            break;
        case RANKING:
            qh = new RankingQuestionHelper();
            break;
        case MINDX_ASSESSMENT:
            qh = new MindXQuestionHelper();
            break;
        default:
            qh = new NoContentQuestionHelper();
        }

        questionHelpers.put(t, qh);
        return qh;
    }

    @Override
    public int getViewTypeCount() {
        return Question.QUESTION_TYPE_COUNT;
    }

    @Override
    public long getHeaderId(int pos) {
        Section s = getItem(pos) == null ? null : (Section) getItem(pos).getPrefParent().getPrefParent();
        return s != null ? Long.parseLong(s.id) : 0;
    }

    @Override
    public View getHeaderView(int pos, View v, ViewGroup parent) {
        // Returns an empty placeholder view when there are no sections, or when there is exactly
        // one single-form section named "Section 1", so no header is drawn.
        if(sections == null || sections.length == 0) {
            // no sections
            return v == null ? new View(getContext()) : v;
        }
        
        if(sections.length == 1 && sections[0].forms.length == 1 && sections[0].name.equals("Section 1")) {
            // we're using default section names; no headers please!
            return v == null ? new View(getContext()) : v;
        }
        
        // A recycled placeholder is not a RelativeLayout, so it fails this check and a real header
        // is inflated instead.
        if(v == null || !(v instanceof RelativeLayout)) {
            v = inflater.inflate(R.layout.item_section_header, parent, false);
        }

        Section section = (Section) getItem(pos).getPrefParent().getPrefParent();

        if(section == null) {
            // Whoa - section not found. Get out of here.
            return v;
        }

        TextView name = (TextView) v.findViewById(R.id.section_name);
        
        // For multi-form sections the chosen form's name is appended, for example "Part A - Form
        // 2". The section is found in the array by equals, and its form index defaults to 0 when
        // formIndexes is null.
        if (section.forms.length > 1) {
            // we have multiple forms, so add their name to the section name
            List<Section> asList = Arrays.asList(sections);
            int i = asList.indexOf(section);
            int formIndex = 0;
            if (formIndexes != null) {
                formIndex = formIndexes[i];
            }
            name.setText(section.name + " - " + section.forms[formIndex].name);
        } else {
            name.setText(section.name);
        }
        
        TextView score = (TextView) v.findViewById(R.id.section_score);
        // The section score view is always hidden.
        score.setVisibility(View.GONE);

        return v;
    }

    @Override
    public View getTitleView(int pos, View v, ViewGroup parent) {
        if(v == null) {
            v = inflater.inflate(R.layout.item_question_title, parent, false);
        }

        Question item = getItem(pos);
        TextView title = (TextView) v.findViewById(R.id.title);
        
        // A question with no title shows its text instead; a null item is a row whose question is
        // still syncing.
        String questionTitle = item == null ? null : (item.title == null ? item.text : item.title);

        // Game questions list their item names separated by ", ". The trailing separator is then
        // cut from its last occurrence, so names A and B become "A, B".
        if(item != null && item.type == Type.MINDX_ASSESSMENT) {
            StringBuilder sb = new StringBuilder();
            Item[] games = item.mindxData.items;
            for(Item game : games) {
                sb.append(game.name);
                sb.append(", ");
            }
            sb.delete(sb.lastIndexOf(", "), sb.length());
            title.setText(getContext().getString(R.string.games_title, sb.toString()));
        } else {
            // Titles are numbered from 1 by list position, so position 0 reads "Q1: ...".
            title.setText(item != null ? ("Q" + (pos + 1) + ": " + questionTitle) : "Question Syncing");
        }

        TextView large = (TextView) v.findViewById(R.id.title_large);
        // The large title always mirrors the short one; it is the version shown when the title
        // text is expanded.
        large.setText(title.getText());

        return v;
    }

    @Override
    public View getContentView(int pos, View v, ViewGroup parent) {

        // compute
        final QuestionHelper questionHelper = getQuestionHelper(pos);
        // The helper builds the body first; the notes, stars and bottom line shared by the body
        // layouts are then wired up here.
        View contentView = questionHelper.getContentView(pos, v, parent);

        final boolean hasNotes = position.isNotesEnabled();
        final boolean hasStars = position.isRatingsEnabled();
        // Per-interview rating hides the per-question stars even when ratings are enabled.
        final boolean perInterview = (position != null) && position.ratingMode == Position.RatingMode.PER_INTERVIEW ;
        final boolean showStars = hasStars && !perInterview;
        final boolean isCodeVue = getQuestionType(pos) == Type.CODEVUE;
        final boolean hideNotesAndStars = !hasNotes && !showStars;

        // notes
        View notes = contentView.findViewById(R.id.answer_notes);
        
        if(notes != null) {
            // Notes are removed when neither notes nor stars show. Otherwise their visibility
            // follows hasNotes, and the list position in their tag lets onClick find the row.
            notes.setVisibility(hideNotesAndStars ? View.GONE : ViewUtils.visOrInvis(hasNotes));
            notes.setTag(pos);
            notes.setOnClickListener(this);
        }
        
        // stars
        RatingBar stars = (RatingBar) contentView.findViewById(R.id.answer_stars);
        
        if (stars != null) {
            stars.setTag(pos);
            // The position tag lets onRatingChanged find the question that was rated.
            stars.setVisibility(ViewUtils.visOrGone(showStars));
            stars.setOnRatingBarChangeListener(this);
        }

        View bottomLine = contentView.findViewById(R.id.bottom_line);
        if(bottomLine != null) {
            // The divider shows for code-test bodies, or whenever notes or stars are present.
            bottomLine.setVisibility(ViewUtils.visOrGone(isCodeVue || hasNotes || showStars));
        }
        contentView.setTag(pos);
        return contentView;
    }

    @Override
    protected void onGetViewComplete(int pos, View v, final ViewGroup parent) {
        super.onGetViewComplete(pos, v, parent);

        // State 0 is collapsed; anything else means the question title is styled as expanded and
        // the body is refreshed for that state.
        final int visState = getVisibleState(getItemId(pos));
        final View title = v.findViewById(R.id.item_title);
        final View content = v.findViewById(R.id.item_body);

        // anything but collapsed
        final boolean fullyVisible = visState != 0;

        setupQuestionTitle(title, fullyVisible);
        getQuestionHelper(pos).refreshQuestionBody(content, visState);
        // For bodies that embed their own title, the outer title shows only while the row is
        // collapsed.
        showTitleIfEmbedded(title, content, !fullyVisible);

        // allow this guy to copy the stuff from the title into the body,
        // if necessary to support expanding forms
        copyTitleIfEmbedded(title, content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        case R.id.question_video:
            final Question question = getItem((Integer) v.getTag());
            // The viewer opens at once and only receives the video or an error when the sync
            // response arrives.
            VideoViewerFragment.openView((FragmentActivity) v.getContext());

            sync.addSyncRequest(new VideoSyncRequest(question.video), false, new SyncResponse(){

                @Override
                public void onError(SyncRequest req, int errorCode, String errorMsg, String message) {
                    VideoViewerFragment.showError((FragmentActivity) v.getContext());
                }

                @Override
                public void onSuccess(SyncRequest req, TelvoRioApi.Response response) {
                    VideoViewerFragment.showVideo((FragmentActivity) v.getContext(), question.video);
                }
                
            });
            break;
        case R.id.question_document:
            Question item = getItem((Integer) v.getTag());
            // Documents open against the host held in app state.
            DocumentViewerFragment.openDocument((FragmentActivity) v.getContext(), appState.getHost(), item.document);
            break;
        case R.id.answer_notes:
            showNotesPopup(v);
            break;
        case R.id.header_small:
            // show header option
            Analytics.getInstance().logEvent(new AnalyticsEvent("Candidate Details Expanded"));
            // Opening the large header collapses all rows and clears the selected question.
            showHeader();
            break;
        case R.id.header_large:
            // hide header option
            hideHeader();
            break;
        case R.id.view_more:
            // view_more here is the chevron in the title row; video bodies handle their embedded
            // chevron themselves.
            onClickExpandText(v);
            break;
        }
    }

    private void showNotesPopup(View v) {
        final int pos = (Integer) v.getTag();
        // isVideo and surface-texture support decide the flags passed to the popup helper, both
        // when it is built and on each later show.
        final boolean isVideo = getQuestion(pos).type == Type.VIDEO;
        final boolean setSurfaceSupported = Utils.isSetSurfaceTextureEnabled();

        if (popupHelper == null) {
            popupHelper = new NotesPopupHelper(v.getContext(), !isVideo || !setSurfaceSupported, false, pos);
        }

        Answer a = interview.getAnswerForQuestion(getQuestion(pos));
        // Questions without an answer open no popup, although the helper may already have been
        // created above.
        if (a != null) {
            popupHelper.setVideoQuestionHelper(isVideo 
                    ? (VideoQuestionHelper) getQuestionHelper(pos) 
                    : null);
            popupHelper.setInitValues(!isVideo || !setSurfaceSupported, false);
            // These ids are what setComments later matches against before updating the popup.
            popupHelper.setIds(position.id, interview.id, a.id);
            popupHelper.setComments(a.getComments());
            popupHelper.showPopup(v.getContext(), v, 0, 0);
        }
    }

    private boolean onClickExpandText(View v) {
        // v is the chevron, so its parent is the title row that holds both title views.
        ViewGroup itemContent = (ViewGroup) v.getParent();
        final TextView title = (TextView) itemContent
                .findViewById(R.id.title);
        final TextView titleExpanded = (TextView) itemContent
                .findViewById(R.id.title_large);

        // if we're currently shown, then we need to correctly
        // hide up the expanded text.
        boolean isShown = titleExpanded.getVisibility() == View.VISIBLE;

        // Document and video buttons are shown only while the expanded text is shown.
        refreshDocument(itemContent, !isShown);
        refreshVideo(itemContent, !isShown);

        if (isShown) {
            // show title, animate out expanded text
            title.setVisibility(View.VISIBLE);
            AnimUtils.animateCollapsing(titleExpanded, 0, View.INVISIBLE);
        } else {
            // hide title and animate in expanded text
            title.setVisibility(View.GONE);

            // Have to manually measure the view, since the title is invisible,
            // we haven't called onMeasure() on it and so the height is 0 and it won't work with the animation.
            int questionTextWidth = itemContent.getMeasuredWidth() - itemContent.getPaddingLeft()
                    - itemContent.getPaddingRight();

            AnimUtils.animateExpanding(titleExpanded, itemContent.getMeasuredHeight(), questionTextWidth, 0);
        }

        ViewGroup parent = (ViewGroup) v.getParent();
        ImageView viewMoreIcon = (ImageView) parent.findViewById(R.id.view_more);
        if (!isShown) {
            viewMoreIcon.setImageResource(R.drawable.ic_action_collapse);
        } else {
            viewMoreIcon.setImageResource(R.drawable.ic_action_expand);
        }

        // Returns the new expanded state of the title text.
        return !isShown;
    }

    @Override
    public void onExpandBegin(View content) {
        // The body's tag holds its item id, which is then used both as a list position and to look
        // up the visible state.
        Long pos = (Long) content.getTag();

        // already fully expanded
        if (getVisibleState(pos) == 2) {
            return;
        }

        View title = (View) content.getParent();
        // Each new expansion starts with the short title and the expand icon, whatever state the
        // title text was left in.
        title.findViewById(R.id.title_large).setVisibility(View.GONE);
        ((ImageView) title.findViewById(R.id.view_more)).setImageResource(R.drawable.ic_action_expand);
        
        showTitleIfEmbedded(null, content, false);
        // allow this guy to copy the stuff from the title into the body,
        // if necessary to support expanding forms
        copyTitleIfEmbedded(null, content);
        setupQuestionTitle(content, true);
        getQuestionHelper(pos.intValue()).refreshQuestionBody(content, getVisibleState(pos));
        // Expanding a row closes the large header, and the row's position is recorded in the UI
        // state.
        hideHeader();

        appState.getUiState().setSelectedQuestion(pos.intValue());
    }

    @Override
    public void onExpandFinished(View content) {
        final Long pos = (Long) content.getTag();

        // time to show some content, once partially expanded.
        if (getVisibleState(pos) == 1) {
            // call show video if appropriate
            getQuestionHelper(getPositionFromItemId(pos)).onQuestionShown(content);
        }
    }

    @Override
    public void onCollapseBegin(View content) {
        final ViewGroup parent = (ViewGroup) content.getParent();
        final TextView title = (TextView) parent.findViewById(R.id.title);
        final TextView titleLarge = (TextView) parent.findViewById(R.id.title_large);
        
        // if we're currently shown, then we need to correctly
        // hide up the expanded text.
        boolean isShown = titleLarge.getVisibility() == View.VISIBLE;

        // The large title is collapsed down to the short title's height, so the row shrinks back
        // to a one-line title.
        if (isShown) {
            AnimUtils.animateCollapsing(titleLarge, title.getHeight(), View.INVISIBLE, title);
        }
    }

    @Override
    public void onCollapseFinished(View content) {
        final ViewGroup parent = (ViewGroup) content.getParent();
        // The outer title reappears for embedded bodies, and the chevron is removed until the next
        // expansion.
        parent.findViewById(R.id.item_title).setVisibility(View.VISIBLE);
        ((ImageView) parent.findViewById(R.id.view_more)).setVisibility(View.GONE);
        setupQuestionTitle(content, false);

        // The helper can now release what it was showing; video bodies may stop or pop out their
        // playback.
        getQuestionHelper(getPositionFromItemId((Long) content.getTag())).onQuestionHidden(content);
    }

    /**
     * content is the row body, so its parent is the row that holds the title views.
     */
    private void setupQuestionTitle(View content, final boolean expanded) {
        ViewGroup itemContent = (ViewGroup) content.getParent();
        final TypefaceTextView title = (TypefaceTextView) ((ViewGroup) content.getParent()).findViewById(R.id.title);

        // Expanded rows get the Black typeface and a border open at the bottom; collapsed rows get
        // the Light typeface and a closed box.
        title.setTypefaceByName(expanded ? "Roboto-Black.ttf" : "Roboto-Light.ttf");
        itemContent.findViewById(R.id.item_title_layout).setBackgroundResource(
                expanded ? R.drawable.gray_border_white_top : R.drawable.gray_border_white_box);

        // Both calls pass false, so the document and video buttons are hidden. A chevron is wanted
        // only when the question has an attachment and the row is expanded, so a collapsed row
        // always ends up with its chevron gone.
        boolean hasChevron = refreshDocument(itemContent, false);
        hasChevron |= refreshVideo(itemContent, false);
        hasChevron &= expanded;

        final ImageView viewMore = (ImageView) itemContent.findViewById(R.id.view_more);
        viewMore.setOnClickListener(this);

        // ... otherwise set it to show if the question text is too long
        if (!expanded && !hasChevron) {
            viewMore.setVisibility(View.GONE);
        } else {
            showChevronIfNeeded(title, viewMore, hasChevron);
        }
    }

    /**
     * The chevron shows when the first line of text is ellipsized, or when forced. If the text has
     * not been laid out yet, the check waits for one global layout pass and then removes its
     * listener, using the method name that matches the API level. If there is still no layout
     * then, the chevron is left as it was.
     */
    private void showChevronIfNeeded(final TextView text, final View chevron, final boolean forceChevron) {
        if (text == null) {
            return;
        }

        if (text.getLayout() == null) {
            // the text hasn't been laid out yet, so check for ellipsis once it is.
            ViewTreeObserver observer = text.getViewTreeObserver();

            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressLint("NewApi")
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if(Build.VERSION.SDK_INT >= 16) {
                        text.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    if (text.getLayout() != null) {
                        boolean big = text.getLayout().getEllipsisCount(0) != 0;
                        chevron.setVisibility(big || forceChevron ? View.VISIBLE : View.GONE);
                    }
                }
            });
        } else {
            boolean big = text.getLayout().getEllipsisCount(0) != 0;
            chevron.setVisibility(big || forceChevron ? View.VISIBLE : View.GONE);
        }

    }
    
    private void hideHeader() {
        // The large header shrinks to the small header's height before the small one is shown.
        AnimUtils.animateCollapsing(headerViewLg, headerViewSm.getHeight(), View.INVISIBLE);
        headerViewSm.setVisibility(View.VISIBLE);
    }

    private void showHeader() {
        // Rows are collapsed before the large header expands, and a selected question of -1
        // records that no question is active.
        collapseAllViews();
        headerViewSm.setVisibility(View.INVISIBLE);
        AnimUtils.animateExpanding(headerViewLg, headerViewSm.getHeight());
        appState.getUiState().setSelectedQuestion(-1);
    }

    @Override
    public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
        // Programmatic rating changes from binding are ignored; only the user's own changes are
        // logged and synced.
        if (fromUser) {
            AnalyticsEvent event = new AnalyticsEvent("Rating");
            event.addProperty("Scope", "Per Question");
            event.addProperty("Location", "Evaluator");
            Analytics.getInstance().logEvent(event);

            int pos = (Integer) bar.getTag();
            // An evaluator who is not yet assigned is added and the rating sent as one compound
            // request, so the add is queued ahead of the rating.
            if (interview.myEvaluation != null && interview.myEvaluation.isAssigned) {
                sync.addSyncRequest(new RatingQuestionSyncRequest(position.id, interview.id,
                        interview.getAnswerForQuestion(getQuestion(pos)).id, rating));
            } else {
                // not assigned yet, so add ourselves as evaluator before rating
                CompoundSyncRequest request = new CompoundSyncRequest();
                request.addRequest(new AddEvaluatorSyncRequest(position.id, interview.id, appState.getGraph().getUser()));
                request.addRequest(new RatingQuestionSyncRequest(position.id, interview.id,
                        interview.getAnswerForQuestion(getQuestion(pos)).id, rating));
                sync.addSyncRequest(request);
            }
        }
    }

    /**
     * getContentView binds a new or recycled body for a position. refreshQuestionBody runs after
     * every bind and at the start of an expansion, with the current visible state. onQuestionShown
     * runs when a partial expansion finishes, and onQuestionHidden runs after a collapse.
     */
    private interface QuestionHelper {
        View getContentView(int pos, View v, ViewGroup parent);

        void onQuestionHidden(View content);

        void onQuestionShown(View content);

        void refreshQuestionBody(View content, int visState);
    }

    /**
     * Refreshes the notes count and the stars shared by most body layouts, and reopens a notes
     * popup that was showing when state was saved.
     */
    private abstract class BaseQuestionHelper implements QuestionHelper {
        @Override
        public void refreshQuestionBody(final View content, int visState) {
            final View notes = content.findViewById(R.id.answer_notes);

            if(notes != null) {
                int idx = getPosition(content);
                Question question = getQuestion(idx);
                Answer answer = interview.getAnswerForQuestion(question);
                // A question without an answer shows zero comments.
                int commentCount = answer != null ? answer.getComments().size() : 0;
                boolean isPopupShowing = popupHelper != null ? popupHelper.isPopupShowing() : false; 
                ViewUtils.refreshNotes(notes, commentCount, false, isPopupShowing);
            }
            
            RatingBar stars = (RatingBar) content.findViewById(R.id.answer_stars);
            
            if(stars != null) {
                int idx = getPosition(content);
                // Stars allow whole steps up to the position's maximum. They are gone when ratings
                // are off or per interview, invisible but still taking space for questions that
                // cannot be rated, and visible otherwise.
                stars.setNumStars(position.ratingMax);
                stars.setStepSize(1);
                stars.setRating((float) interview.getRating(idx));
                stars.setVisibility(!position.isRatingsEnabled() || position.ratingMode == Position.RatingMode.PER_INTERVIEW
                        ? View.GONE : (!getQuestion(idx).isRatable ? View.INVISIBLE : View.VISIBLE));
            }

            // restore a notes popup that was showing, once the item is at least partially expanded
            if (visState >= 1 && toRestore != null) {
                // The bundle is copied because toRestore is cleared below, before the posted
                // runnable runs. Clearing it means only one row reopens the popup.
                final Bundle restoreBundle = new Bundle();
                restoreBundle.putAll(toRestore);
                // Posting defers the popup until after the current binding, once the row is in
                // place to anchor it.
                content.post(new Runnable() {
                    @Override
                    public void run() {
                        if (restoreBundle != null && restoreBundle.getBoolean("response_is_showing", false)) {
                            showNotesPopup(content.findViewById(R.id.answer_notes));
                            popupHelper.onRestoreInstanceState(restoreBundle);
                        }
                    }
                });
                toRestore = null;
            }
        }
        
        /**
         * Bodies carry their item id as a Long tag, which is converted back to a list position.
         */
        public int getPosition(View content) {
            return getPositionFromItemId((Long) content.getTag());
        }
    }

    /**
     * Adds a view_more_text button to the body that toggles between partial and full expansion.
     */
    private abstract class ExpandBaseQuestionHelper extends BaseQuestionHelper implements View.OnClickListener {

        protected void setupExpander(View content) {
            content.findViewById(R.id.view_more_text).setOnClickListener(this);
        }

        protected void onClickExpandQuestion(View v) {
            View content = getContentViewFromParent(v);
            ImageView viewMoreIcon = (ImageView) ((View) v .getParent()).findViewById(R.id.view_more_text);

            // collapsed or partially expanded -> fully expanded, else back to partially expanded
            final boolean toFullExpansion = getVisibleState((Long) content.getTag()) <= 1;
            animateToState(content, toFullExpansion ? 2 : 1);
            viewMoreIcon.setImageResource(toFullExpansion ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            default:
                break;
            case R.id.view_more_text:
                onClickExpandQuestion(v);
                break;
            }
        }

        @Override
        public void refreshQuestionBody(View content, int visState) {
            super.refreshQuestionBody(content, visState);

            // The expand icon shows for states 0 and 1, and the collapse icon for state 2.
            boolean shouldExpand = visState <= 1;
            final ImageView expand = (ImageView) content.findViewById(R.id.view_more_text);

            expand.setImageResource(shouldExpand ? R.drawable.ic_action_expand : R.drawable.ic_action_collapse);

            // collapsed, shouldn't be shown, return
            if (visState == 0) {
                return;
            }

            if (Log.isD) {
                Log.d(TAG, "refreshQuestionBody: " + content.getTag() + "  visState = " + visState);
            }

            // The body is measured twice, first unclipped and then at the partial limit, with the
            // button hidden, to decide whether the button is needed. Example: a full height of 400
            // against a limit of 180 shows it; text of 150 measures 150 both times, so it stays
            // gone. When it does show, both measurements are repeated so the heights include the
            // button.
            if (visState == 1) {
                // make sure we measure the rendered question body
                getExpandCollapseHelper().setLimitHeightTo(
                        getLimitHeight((Long) content.getTag(), visState));
                getExpandCollapseHelper().setExpandedWithoutAnimation(content, false);

                // first, measure with it fully visible
                expand.setVisibility(View.GONE);
                getExpandCollapseHelper().measureForExpansion(content, true);
                int expandedHeight = content.getMeasuredHeight();

                // then, measure with it partially displayed
                // (with the limit height set too)
                getExpandCollapseHelper().measureForExpansion(content, false);

                final boolean bigger = expandedHeight > content.getMeasuredHeight();

                // now, we can show the expand button if the full height is
                // bigger than the partial height
                expand.setVisibility(bigger ? View.VISIBLE : View.GONE);

                // and, then, measure again with the expand button shown
                if (bigger) {
                    getExpandCollapseHelper().measureForExpansion(content, true);
                    getExpandCollapseHelper().measureForExpansion(content, false);
                }
            } else if (visState == 2) {
                expand.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onQuestionHidden(View content) {
        }

        @Override
        public void onQuestionShown(View content) {
        }
    }

    private class EssayQuestionHelper extends ExpandBaseQuestionHelper {

        @Override
        public View getContentView(int pos, View v, ViewGroup parent) {
            if (v == null) {
                v = inflater.inflate(R.layout.item_question_body_essay, parent, false);
            }
            
            TextView text = (TextView) v.findViewById(R.id.essay_response);
            TextView noResponseText = (TextView) v.findViewById(R.id.no_response_text);

            Question question = getQuestion(pos);
            Answer response = interview.getAnswerForQuestion(question);
            
            // -1 is passed to getResponseText when the question has no answer.
            int i = -1;
            
            if (response != null) {
                i = Arrays.asList(interview.getAnswers()).indexOf(response);
            }
            
            // An answer string of "no-response" means the candidate gave none. The name-filled
            // message then shows in place of the response, and the response view keeps its space
            // but is hidden and tinted.
            final boolean HACK_isNoResponse = response != null
                    && "no-response".equals(response.answer);
            if (HACK_isNoResponse) {
                noResponseText.setText(String.format(noResponse, interview.fullName));
            } else {
                text.setText(interview.getResponseText(i, tagHandler));
            }
            
            noResponseText.setVisibility(HACK_isNoResponse ? View.VISIBLE : View.GONE);
            text.setVisibility(HACK_isNoResponse ? View.INVISIBLE : View.VISIBLE);
            text.setBackgroundColor(HACK_isNoResponse ? colorEssayIncorrect : 0);
            text.setGravity(HACK_isNoResponse ? Gravity.CENTER : Gravity.LEFT | Gravity.TOP);

            setupExpander(v);
            return v;
        }
    }

    /**
     * Game bodies have no expander, notes or stars, and do not restore a notes popup. Both binding
     * and refreshing pick the status text from the interview's insights status, falling back to
     * the not-supported text.
     */
    private class MindXQuestionHelper implements QuestionHelper {
        @Override
        public View getContentView(int pos, View v, ViewGroup parent) {
            if (v == null) {
                v = inflater.inflate(R.layout.item_question_body_mindx, parent, false);
            }
            TextView responseType = (TextView) v.findViewById(R.id.games_response_type);
            if (interview != null && interview.evaluationInfo != null &&
                    interview.evaluationInfo.insightsStatus == EvaluationInfo.InsightsStatus.ACCOMMODATIONS) {
                responseType.setText(R.string.games_accommodation);
            } else if (interview != null && interview.evaluationInfo != null &&
                    interview.evaluationInfo.insightsStatus == EvaluationInfo.InsightsStatus.GDPR_OPT_OUT) {
                responseType.setText(R.string.games_opt_out);
            } else {
                responseType.setText(R.string.games_not_supported);
            }
            return v;
        }

        @Override
        public void refreshQuestionBody(View content, int visState) {
            TextView responseType = (TextView) content.findViewById(R.id.games_response_type);
            if (interview != null && interview.evaluationInfo != null &&
                    interview.evaluationInfo.insightsStatus == EvaluationInfo.InsightsStatus.ACCOMMODATIONS) {
                responseType.setText(R.string.games_accommodation);
            } else if (interview != null && interview.evaluationInfo != null &&
                    interview.evaluationInfo.insightsStatus == EvaluationInfo.InsightsStatus.GDPR_OPT_OUT) {
                responseType.setText(R.string.games_opt_out);
            } else {
                responseType.setText(R.string.games_not_supported);
            }
        }

        @Override
        public void onQuestionHidden(View content) {
        }

        @Override
        public void onQuestionShown(View content) {
        }
    }

    /**
     * Shows a code test's answer score and language, the question's details, and its sample cases,
     * with a button that opens the candidate's code.
     */
    private class CodeVueQuestionHelper extends ExpandBaseQuestionHelper {

        int expanderParentId = R.id.test_linear_layout;
        int col1 = R.id.column1;
        int col2 = R.id.column2;

        @Override
        public View getContentView(int pos, View v, ViewGroup parent) {
            if (v == null) {
                v = inflater.inflate(R.layout.item_question_body_codevue, parent, false);
            }

            setupExpander(v);
            Answer response = interview.getAnswerForQuestion(getQuestion(pos));

            // score and language
            if (response != null) {
                ((TextView) v.findViewById(R.id.score)).setText(format(codeVueScore, sanitize(response.score)));
                ((TextView) v.findViewById(R.id.language)).setText(sanitize(response.language));
            }

            // difficulty, timelimit, and description
            Question question = getItem(pos);
            if (question != null) {
                ((TextView) v.findViewById(R.id.difficulty_title)).setText(format(codeVueDifficulty,
                        sanitize(question.category)));
                ((TextView) v.findViewById(R.id.time_limit)).setText(question.maxDuration != 0 ?
                        format(codeVueTimeLimit, sanitize(question.maxDuration))
                        : format(codeVueTimeLimit, sanitize(noLimit)));
                ((TextView) v.findViewById(R.id.description)).setText(format(codeVueDescription,
                        sanitize(question.description)));
            }

            // input / output per test case
            setupSamples(v, pos);

            // The position tag lets onClick find the answer whose code should open.
            View view = v.findViewById(R.id.view_candidates_code);
            view.setTag(pos);
            view.setOnClickListener(this);

            return v;
        }

        @Override
        public void onClick(View v) {
            // The base class handles the expand button; this override adds the open-code button.
            super.onClick(v);
            switch (v.getId()) {
            default:
                break;
            case R.id.view_candidates_code:
                // start activity
                int pos = (Integer) v.getTag();
                Question question = getQuestion(pos);
                Answer response = interview.getAnswerForQuestion(question);

                // The code screen gets the answer text, language and score, and scales up from the
                // button's bounds. Nothing opens when there is no answer.
                if (response != null) {
                    Intent intent = new Intent(getContext(), CodeVueActivity.class);
                    intent.putExtras(CodeVueFragment.getBundleFromParts(response.answer, response.language,
                            response.score));
                    getContext().startActivity(intent, ActivityOptions.makeScaleUpAnimation(v, 0, 0,
                            v.getWidth(), v.getHeight()).toBundle());
                }

                break;
            }

        }

        /**
         * Inflates {@link R.layout.view_codevue_test} for each test. Adds them
         * to the linear layouts {@link R.id.column1} and {@link R.id.column2}
         * into the parent linear layout {@link R.id.test_linear_layout}.
         */
        private void setupSamples(View content, int pos) {
            // Returns early, leaving earlier rows untouched, if the question or any of the four
            // sample arrays is missing. The samples arrays only give the test count; the shown
            // input and output text comes from the sampleResults arrays.
            Question question = getItem(pos);
            if (question == null)
                return;

            Question.Input inputs = question.input;
            Question.Output outputs = question.output;

            if (inputs == null || outputs == null)
                return;

            String[] inputSamples = inputs.samples;
            String[] outputSamples = outputs.samples;

            if (inputSamples == null || outputSamples == null)
                return;

            String[] inputStrings = inputs.sampleResults;
            String[] outputStrings = outputs.sampleResults;

            if (inputStrings == null || outputStrings == null)
                return;

            LinearLayout parent = (LinearLayout) content.findViewById(expanderParentId);
            LinearLayout column1 = (LinearLayout) parent.findViewById(col1);
            LinearLayout column2 = (LinearLayout) parent.findViewById(col2);
            final Context context = parent.getContext();
            // The column count is a resource, so it can differ by configuration. One column hides
            // the second; more than two throws.
            int numColumns = context.getResources().getInteger(R.integer.codevue_test_column_count);

            // Only supporting 1 or 2 columns
            if (numColumns == 1) {
                column2.setVisibility(View.GONE);
            }
            if (numColumns > 2) {
                throw new RuntimeException("No support for more than 2 columns");
            }

            int numTests = inputSamples.length;
            boolean hasTests = inputSamples.length != 0;

            // inflate views
            if (numColumns == 1) {
                inflateAndAddChildren(column1, numTests);
            } else if (numColumns == 2) {
                // Rounds up: 5 tests give 3 rows per column.
                int numTestsPerColumn = (numTests + 1) / 2;
                inflateAndAddChildren(column1, numTestsPerColumn);
                inflateAndAddChildren(column2, numTestsPerColumn);
            }
            // Counted after inflating, so the loop at the end hides every row this bind leaves
            // unused.
            int numInflatedViews = column1.getChildCount() + column2.getChildCount();

            // We inflate rows for each test input. Afterwards, we hide any
            // views remaining from a previous inflation with a bigger number
            // of tests (2a-2b below).

            for (int i = 0; i < numTests && hasTests; i++) {
                // Tests alternate between columns. With 2 columns and 5 tests, tests 0, 2 and 4
                // fill column 1 rows 0 to 2, and tests 1 and 3 fill column 2 rows 0 and 1.
                int row = i / numColumns;
                ViewGroup container = (i % numColumns == 0) ? column1 : column2;

                // same as i, since i < numTests
                int index = i % inputSamples.length;

                String input = inputStrings[index];
                String output = outputStrings[index];

                View test = container.getChildAt(row);

                // 2a. element was already inflated. update text and make sure
                // it's showing
                test.setVisibility(View.VISIBLE);
                ((TextView) test.findViewById(R.id.input)).setText(input);
                ((TextView) test.findViewById(R.id.output)).setText(output);
            }

            // Continuing that example, 6 rows exist, so i = 5 hides column 2's row 2.
            for (int i = numTests; i < numInflatedViews; i++) {
                ViewGroup container = (i % numColumns == 0) ? column1 : column2;
                int row = i / numColumns;

                View test = container.getChildAt(row);

                // 2b. element was inflated due to previous instantiation, but
                // we want it GONE
                test.setVisibility(View.GONE);
            }
        }

        /**
         * Helper method to inflate and add newly-circumstantiated views to a
         * parent layout if not already inflated.
         * 
         * @param parent
         *            the parent layout to put the testcase views
         * @param numTestcases
         *            total number of testcases should be added
         */
        private void inflateAndAddChildren(ViewGroup parent, int numTestcases) {
            // Only the missing rows are inflated, so rows from an earlier bind are reused. Titles
            // are set at inflation from the child index, numbered from 1 within each column.
            int childCount = parent.getChildCount();
            for (int i = childCount; i < numTestcases; i++) {
                ViewGroup test = (ViewGroup) inflater.inflate(R.layout.view_codevue_test,
                        parent, false);

                ((TextView) test.findViewById(R.id.title)).setText(format(codeVueTestNum,
                        sanitizeAnd1(i)));
                parent.addView(test);
            }
        }

        /**
         * The format string is filled first, and the result is parsed as HTML, so templates may
         * carry markup.
         */
        private Spanned format(String string, String str) {
            return Html.fromHtml(String.format(string, str));
        }

        private String sanitize(Integer i) {
            return i != null ? String.valueOf(i) : "";
        }

        /**
         * Converts a 0-based index to a 1-based label, for example 0 gives "1".
         */
        private String sanitizeAnd1(Integer i) {
            return i != null ? String.valueOf(i + 1) : "";
        }

        private String sanitize(String str) {
            return str == null ? "" : str;
        }
    }

    /**
     * The answer is fetched by list position here, not by matching the question. Each selected
     * option and target pair fills one row, in answer order.
     */
    private class RankingQuestionHelper extends ExpandBaseQuestionHelper {

        @Override
        public View getContentView(int pos, View v, ViewGroup parent) {
            if (v == null) {
                v = inflater.inflate(R.layout.item_question_body_ranking, parent, false);
            }

            Question question = getQuestion(pos);
            Answer response = interview.getAnswer(pos);

            TextView scoreLabel = (TextView) v.findViewById(R.id.score_label);
            TextView noResponseText = (TextView) v.findViewById(R.id.no_response_text);
            LinearLayout targetsLayout = (LinearLayout) v.findViewById(R.id.ranking_group);

            // An answer with an empty, non-null selection list counts as no response.
            final boolean isUnanswered = response != null && response.selectedOptionsAndTargets != null
                    && response.selectedOptionsAndTargets.length == 0;

            // target labels
            if (isUnanswered) {
                noResponseText.setText(String.format(noResponse, interview.fullName));
            } else if (question.optionTargets.length > 0 && response != null) {
                // create enough labels
                while (targetsLayout.getChildCount() < question.optionTargets.length) {
                    targetsLayout.addView(inflater.inflate(R.layout.view_ranking_option, targetsLayout, false));
                }

                if (response.selectedOptionsAndTargets != null) {
                    for (int k = 0; k < response.selectedOptionsAndTargets.length; k++) {
                        Answer.OptionTargetPair optTarget = response.selectedOptionsAndTargets[k];
                        View labelParent = targetsLayout.getChildAt(k);
                        labelParent.setVisibility(View.VISIBLE);

                        ((TextView) labelParent.findViewById(R.id.ranking_target))
                                .setText(question.optionTargets[optTarget.optionTarget].toUpperCase());

                        ((TextView) labelParent.findViewById(R.id.ranking_option)).setText(question.options[optTarget.option]);
                    }

                }

                // Rows beyond the number of targets, left from longer questions, are hidden.
                for (int k = question.optionTargets.length; k < targetsLayout.getChildCount(); k++) {
                    View labelParent = targetsLayout.getChildAt(k);
                    if (labelParent != null) {
                        labelParent.setVisibility(View.GONE);
                    }
                }
            }

            // visibility
            noResponseText.setVisibility(isUnanswered ? View.VISIBLE : View.GONE);
            targetsLayout.setVisibility(isUnanswered ? View.GONE : View.VISIBLE);

            setupExpander(v);
            return v;
        }

    }

    private class MultipleChoiceQuestionHelper extends ExpandBaseQuestionHelper {

        @Override
        public View getContentView(int pos, View v, ViewGroup parent) {
            if (v == null) {
                v = inflater.inflate(R.layout.item_question_body_multiple_choice, parent, false);
            }

            LinearLayout optionsLayout = (LinearLayout) v.findViewById(R.id.options);

            // options
            setupChoices(v, pos);
            // Questions without options hide the options block entirely.
            optionsLayout.setVisibility(getItem(pos).options == null ? View.GONE : View.VISIBLE);

            // expander
            setupExpander(v);
            return v;
        }

        private void setupChoices(View content, int pos) {

            // needed for response coloring
            Question question = getItem(pos);
            Answer response = interview.getAnswerForQuestion(getQuestion(pos));
            // Without both a question and an answer, nothing is rebound and the recycled rows keep
            // their old content.
            if(question == null || response == null) {
                return;
            }

            TextView noResponseText = (TextView) content.findViewById(R.id.no_response_text);
            noResponseText.setVisibility(isUnanswered(question, response) ? View.VISIBLE : View.GONE);
            noResponseText.setText(String.format(noResponse, interview.fullName));

            LinearLayout optionsLayout = (LinearLayout) content.findViewById(R.id.options);
            if (question.options == null)
                return;

            // create enough children
            while (optionsLayout.getChildCount() < question.options.length) {
                optionsLayout.addView(inflater.inflate(R.layout.view_single_choice, optionsLayout, false));
            }

            // Selected options are listed first, keeping their original order, and then the
            // unselected ones. Example: options A to D with B and D selected give two selected, so
            // rows read B, D, A, C.
            int numSelectedOptions = 0;
            for (int k = 0; k < question.options.length; k++) {
                if (isSelected(question, response, k)) {
                    numSelectedOptions++;
                }
            }

            // lay out the selections first
            int od = 0, ud = 0, op = 0, up = 0;
            while (od < question.options.length) {
                String option = question.options[od];
                View optionParent;

                if (isSelected(question, response, od)) {
                    optionParent = optionsLayout.getChildAt(op);
                    op++;
                } else {
                    optionParent = optionsLayout.getChildAt(numSelectedOptions + up);
                    up++;
                }

                optionParent.setVisibility(View.VISIBLE);
                ((TextView) optionParent.findViewById(R.id.option_text)).setText(option);
                setupResponseColoring(question, response, optionParent, od);

                od++;
            }

            // hide the rest
            for (int k = question.options.length; k < optionsLayout.getChildCount(); k++) {
                View optionParent = optionsLayout.getChildAt(k);
                if (optionParent != null) {
                    optionParent.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A single-choice answer is unanswered when its index is null or -1. A multi-select answer
         * is unanswered only when its index array is present but empty.
         */
        private boolean isUnanswered(Question question, Answer response) {
            switch (question.type) {
            case MULTIPLE_CHOICE:
                return !(response.selectedOptionIndex != null && response.selectedOptionIndex != -1);
            case MULTIPLE_SELECTION:
                return response.selectedOptionIndices != null && response.selectedOptionIndices.length == 0;
            default:
                break;
            }
            return false;
        }

        private boolean isSelected(Question question, Answer response, int option) {
            switch (question.type) {
            case MULTIPLE_CHOICE:
                int optionIndex = response.selectedOptionIndex != null ? response.selectedOptionIndex : -1;
                return optionIndex == option;
            case MULTIPLE_SELECTION:
                if(response.selectedOptionIndices == null) {
                    return false;
                }
                for (int i = 0; i < response.selectedOptionIndices.length; i++) {
                    if (option == response.selectedOptionIndices[i]) {
                        return true; 
                    }
                }
                return false;
            default:
                break;
            }
            return false;
        }

        private void setupResponseColoring(Question question, Answer response, View optionContentView, int option) {
            switch (question.type) {
            case MULTIPLE_CHOICE:
                setupResponseColoringMultiChoice(question, response, optionContentView, option);
                break;
            case MULTIPLE_SELECTION:
                setupResponseColoringMultiSelection(question, response, optionContentView, option);
                break;
            default:
                break;
            }
        }

        /**
         * Multi-select has no answer key: every selected option gets the correct colour, white
         * text and a check.
         */
        private void setupResponseColoringMultiSelection(Question question, Answer response,
                View optionParent, int optionPosition) {

            if (response.selectedOptionIndices == null) {
                return;
            }

            boolean match = isSelected(question, response, optionPosition);
            int colorBackground = match ? colorCorrect : 0;
            int colorText = match ? Color.WHITE : Color.BLACK;

            optionParent.findViewById(R.id.backgrounder).setBackgroundColor(colorBackground);
            ((TextView) optionParent.findViewById(R.id.option_text)).setTextColor(colorText);

            showCheck(optionParent, match);
        }

        private void setupResponseColoringMultiChoice(Question question, Answer response,
                View optionParent, int optionPosition) {

            // A null answer key becomes -1, meaning there is no key.
            int correctOptionIndex = question.correctOptionIndex != null ? question.correctOptionIndex : -1;

            // With no key, every selected option counts as selectedAndCorrect.
            // Example: key 2 and choice 1. Option 1 gets the incorrect color and the incorrect
            // label. Option 2 keeps no background and black text but gets the correct label.
            boolean selected = isSelected(question, response, optionPosition);
            boolean selectedAndCorrect = selected && (optionPosition == correctOptionIndex || correctOptionIndex == -1);
            boolean missedCorrect = !selected && optionPosition == correctOptionIndex && correctOptionIndex != -1;

            int colorBackground = selectedAndCorrect ? colorCorrect : (selected ? colorIncorrect : 0);
            // A background of 0 is transparent.
            int colorText = selected ? Color.WHITE : Color.BLACK;

            optionParent.findViewById(R.id.backgrounder).setBackgroundColor(colorBackground);
            ((TextView) optionParent.findViewById(R.id.option_text)).setTextColor(colorText);

            // With a key, the label shows on the chosen option and on a correct option that was
            // missed, and the check image is always hidden.
            if (correctOptionIndex == -1) {
                // if the correct option is not set, show the user's response
                showCheck(optionParent, selected);
            } else {
                // shows text indicating the correctness of the user's response
                TextView correctIncorrectView = (TextView) optionParent.findViewById(R.id.correct_text);
                View correctIncorrectCheck = optionParent.findViewById(R.id.correct_image);

                int visibility = selected || missedCorrect ? View.VISIBLE : View.INVISIBLE;
                correctIncorrectView.setVisibility(visibility);
                correctIncorrectView.setTextColor(colorText);
                correctIncorrectView.setText(selectedAndCorrect || missedCorrect ? textCorrect : textIncorrect);

                correctIncorrectCheck.setVisibility(View.INVISIBLE);
            }

        }

        /**
         * Hides the correct/incorrect label and shows the check image only when requested.
         */
        private void showCheck(View parent, boolean show) {
            TextView correctIncorrectView = (TextView) parent.findViewById(R.id.correct_text);
            correctIncorrectView.setVisibility(View.INVISIBLE);
            View correctIncorrectCheck = parent.findViewById(R.id.correct_image);
            correctIncorrectCheck.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Unknown or invalid types show an empty placeholder body and skip the notes, stars and popup
     * refresh.
     */
    private class NoContentQuestionHelper implements QuestionHelper {

        @Override
        public View getContentView(int pos, View v, ViewGroup parent) {
            if (v == null) {
                v = inflater.inflate(R.layout.item_question_body_unknown, parent, false);
            }
            return v;
        }

        @Override
        public void onQuestionHidden(View content) {
        }

        @Override
        public void onQuestionShown(View content) {
        }

        @Override
        public void refreshQuestionBody(View content, int visState) {
        }

    }
    
    /**
     * Binds recorded answers to video views, keeps one wrapper per list position, and hands
     * playback between rows and the shared video manager.
     */
    public class VideoQuestionHelper extends BaseQuestionHelper implements View.OnClickListener {

        /**
         * Keyed by list position; a wrapper is reused when the same position is bound again.
         */
        SparseArray<VideoViewWrapper> wrappers = new SparseArray<>();
        
        /**
         * The position waiting for autoplay, or -1 when none is waiting.
         */
        int delayedAutoPlayIdx = -1;

        @Override
        public View getContentView(int pos, View v, final ViewGroup parent) {
            if (v == null) {
                v = inflater.inflate(getLayoutId(), parent, false);
            }

            TextureView t = (TextureView) v.findViewById(R.id.answer_video);
            t.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Log.d(TAG, "New surface texture available");
                }

                // Returning true lets the TextureView release the surface when it is destroyed.
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    Log.d(TAG, "New surface texture destroyed");
                    return true;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
                
            });

            final VideoManager videoManager = appState.getVideoManager();
            Answer answer = interview.getAnswerForQuestion(getQuestion(pos));
            // The answer's index in the interview's answers selects the video. A row without an
            // answer gets no wrapper, so an autoplay request for it stays pending.
            int videoIdx = answer != null
                    ? Arrays.asList(interview.getAnswers()).indexOf(answer)
                    : -1;
            if (videoIdx == -1) {
                // no video data.
                return v;
            }

            VideoViewWrapper wrapper = getVideoViewWrapper(pos);
            if (wrapper == null) {
                wrapper = new VideoViewWrapper(v.getContext(),
                        videoManager, getVideoServiceProvider(videoIdx), v.getContext().getClass().getName());
            }

            wrapper.setOverlayType(isAudioOnly() ? VideoViewWrapper.OverlayType.AUDIO : VideoViewWrapper.OverlayType.NONE);
            ViewUtils.setupVideoView(wrapper, v, true);
            // The wrapper is also stored on the aspect-ratio layout so onQuestionShown can find it
            // from the body.
            v.findViewById(R.id.aspect_ratio_layout).setTag(wrapper);
            wrappers.put(pos, wrapper);
            wrapper.setThumbnailUri(interview.getThumbnailUri(videoIdx));

            String answerId = answer.id;
            VideoStealer.getInstance().stealIfNeeded(videoManager, wrapper, answerId, v, true);
            // The wrapper stored above may be the one a pending autoplay was waiting for.
            this.delayedAutoPlayCheck();
            return v;
        }

        /**
         * Plays and clears the pending position once its wrapper exists; otherwise the request
         * keeps waiting.
         */
        public void delayedAutoPlayCheck() {
            if (delayedAutoPlayIdx != -1 && isAutoPlayReady(delayedAutoPlayIdx)) {
                autoPlay(delayedAutoPlayIdx);
                delayedAutoPlayIdx = -1;
            }
        }

        private boolean isAutoPlayReady(int pos) {
            return getVideoViewWrapper(pos) != null;
        }
        
        private VideoViewWrapper.PlaybackDetails getVideoServiceProvider(int videoIdx) {
            return new ViewUtils.OnDemandPlaybackDetails(interview, videoIdx, false);
        }

        /**
         * A ready wrapper gets its play click posted, so it runs after the current UI work.
         * Otherwise the position is stored, and a later request replaces an earlier one.
         */
        public void autoPlay(int pos) {
            if (isAutoPlayReady(pos)) {
                final VideoViewWrapper wrapper = getVideoViewWrapper(pos);
                wrapper.post(new Runnable(){
                    @Override
                    public void run() {
                        wrapper.onPlayClicked();
                    }
                });
            } else {
                delayedAutoPlayIdx = pos;
            }
        }
        
        public VideoViewWrapper getVideoViewWrapper(int pos) {
            return wrappers.get(pos);
        }

        @Override
        public void refreshQuestionBody(View content, int visState) {
            super.refreshQuestionBody(content, visState);

            // Only bodies that embed their own title layout get the title-click toggle, the
            // document and video buttons, and the chevron check.
            if (content.findViewById(R.id.item_title_layout) != null) {
                View more = content.findViewById(R.id.view_more);
                more.setOnClickListener(this);
                content.findViewById(R.id.title).setOnClickListener(this);
                refreshDocument(content, true);
                refreshVideo(content, true);

                // first, measure with it fully visible
                getExpandCollapseHelper().measureForExpansion(content, true);
                int expandedHeight = content.getMeasuredHeight();

                // then, measure with it partially displayed
                // (with the limit height set too)
                getExpandCollapseHelper().measureForExpansion(content, false);
                int partExpandedHeight = content.getMeasuredHeight();

                // The chevron needs the full height to exceed the partial height by more than 10
                // px. Example: 310 against 300 shows none, while 311 shows one.
                int fudge = 10;
                boolean hasChevron = expandedHeight > partExpandedHeight + fudge;
                more.setVisibility(hasChevron ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onQuestionHidden(View content) {
            int pos = getPosition(content);
            // Only the row whose answer owns the active video acts. A paused video is stopped and
            // released; a playing one moves to a pop-out frame when surface textures can be
            // reassigned, and is otherwise stopped.
            if ( isActiveVideo(pos)) {
                // if we're animating out, pop it out to the PIP view
                if (!appState.getVideoManager().isPlaying()) {
                    appState.getVideoManager().stopAndRelease();
                } else if (Utils.isSetSurfaceTextureEnabled()) {
                        new VideoPopoutFrame().takeControlFrom(appState.getVideoManager().getActiveViewGroup());
                } else {
                    appState.getVideoManager().stopAndRelease();
                }
            }
        }

        @Override
        public void onQuestionShown(View content) {
            int pos = getPosition(content);
            final View parent = content.findViewById(R.id.aspect_ratio_layout);
            // If the active video belongs to this row but is drawn elsewhere, the manager is
            // pointed back at this row's wrapper.
            if (isActiveVideo(pos)) {
                // show it, grab it out from the PIP, if needed.
                VideoViewWrapper parentWrapper = (VideoViewWrapper) parent.getTag();
                if (appState.getVideoManager().getActiveViewGroup() != parentWrapper) {
                    appState.getVideoManager().setActiveViewGroup(parentWrapper, true);
                }
            }
        }

        /**
         * The active view group matches when it plays this question's answer, compared by answer
         * id.
         */
        private boolean isActiveVideo(int pos) {
            final VideoManager videoManager = appState.getVideoManager();
            VideoViewWrapper activeView = videoManager.getActiveViewGroup();
            Answer answer = interview.getAnswerForQuestion(getQuestion(pos));

            return answer != null && activeView != null
                    && activeView.isMatchingVideo(answer.id, false);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.title:
                ViewGroup itemContent = (ViewGroup) getContentViewFromParent(v);
                // Clicking the embedded title acts like clicking the row.
                onItemClick(itemContent);

                break;
            case R.id.view_more:
                onClickExpandQuestionTitle(v);
                break;
            }
        }

        /**
         * Toggles partial and full expansion like onClickExpandQuestion, but with the embedded
         * title's view_more chevron.
         */
        private void onClickExpandQuestionTitle(View v) {
            ViewGroup content = (ViewGroup) getContentViewFromParent(v);
            ImageView viewMoreIcon = (ImageView) ((View) v .getParent()).findViewById(R.id.view_more);

            // collapsed or partially expanded -> fully expanded, else back to partially expanded
            final boolean toFullExpansion = getVisibleState((Long) content.getTag()) <= 1;
            animateToState(content, toFullExpansion ? 2 : 1);
            viewMoreIcon.setImageResource(toFullExpansion ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand);
        }
        
        public int getLayoutId() {
            return R.layout.item_question_body_video;
        }
    }

    /**
     * content can be any view inside the row: the climb to question_root reads the body's item id.
     * A document counts when its id is non-empty. It is shown only if show is also true, yet its
     * validity is returned either way, and the position tag lets onClick open the right document.
     */
    private boolean refreshDocument(View content, boolean show) {
        int pos = getPositionFromItemId((Long) getContentViewFromParent(content).getTag());
        Question question = getItem(pos);
        boolean docValid = question.document != null && question.document.id != null && !question.document.id.isEmpty();

        View document = content.findViewById(R.id.question_document);
        document.setOnClickListener(this);
        document.setEnabled(docValid);
        document.setVisibility(show && docValid ? View.VISIBLE : View.GONE);
        document.setTag(pos);

        return docValid;
    }

    /**
     * Same rules as refreshDocument, but for the question's video; the button is not disabled when
     * there is no video.
     */
    private boolean refreshVideo(View content, boolean show) {
        int pos = getPositionFromItemId((Long) getContentViewFromParent(content).getTag());
        Question question = getItem(pos);
        boolean videoValid = question.video != null && question.video.id != null && !question.video.id.isEmpty();

        View videoView = content.findViewById(R.id.question_video);
        videoView.setOnClickListener(this);
        videoView.setVisibility(show && videoValid ? View.VISIBLE : View.GONE);
        videoView.setTag(pos);

        return videoValid;
    }

    private Question getQuestion(int pos) {
        return getItem(pos);
    }

    private Type getQuestionType(int pos) {
        // An empty adapter, a missing item or an untyped item all give INVALID, which maps to the
        // placeholder helper.
        if (getCount() == 0) {
            return Type.INVALID;
        }

        Question q = getItem(pos);
        if (q == null || q.type == null) {
            return Type.INVALID;
        }

        return q.type;
    }

    private boolean isAudioOnly() {
        return position != null ? position.isAudioOnly() : false;
    }

    /**
     * Only bodies that embed their own title layout contain item_title_layout.
     */
    private boolean isEmbedded(View content) {
        return content.findViewById(R.id.item_title_layout) != null;
    }

    /**
     * Copies the outer title's text, large text and chevron background into the embedded title, in
     * the bold typeface. A null title is looked up from the row, and the return value reports
     * whether the body embeds a title.
     */
    private boolean copyTitleIfEmbedded(View title, View content) {
        View embedded = null;
        if ((embedded = content.findViewById(R.id.item_title_layout)) != null) {

            if (title == null) {
                title = ((View) content.getParent()).findViewById(R.id.item_title);
            }

            TextView normal = (TextView) title.findViewById(R.id.title);
            TextView large = (TextView) title.findViewById(R.id.title_large);
            ImageView chevron = (ImageView) title.findViewById(R.id.view_more);

            TypefaceTextView embeddedNormal = (TypefaceTextView) embedded.findViewById(R.id.title);
            TextView embeddedLarge = (TextView) embedded.findViewById(R.id.title_large);
            ImageView embeddedChevron = (ImageView) embedded.findViewById(R.id.view_more);

            embeddedNormal.setText(normal.getText());
            embeddedNormal.setTypefaceByName("Roboto-Black.ttf");

            if (embeddedLarge != null) {
                embeddedLarge.setText(large.getText());
            }

            // and copy the chevron states from the original title to the embedded one.
            if(Build.VERSION.SDK_INT >= 16) {
                embeddedChevron.setBackground(chevron.getBackground());
            } else {
                embeddedChevron.setBackgroundDrawable(chevron.getBackground());
            }
            
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the outer title when b is true and hides it otherwise, but only for bodies that embed
     * a title; returns whether they do.
     */
    private boolean showTitleIfEmbedded(View title, View content, boolean b) {
        boolean ret = content.findViewById(R.id.item_title_layout) != null;
        if (ret) {

            if (title == null) {
                title = ((View) content.getParent()).findViewById(R.id.item_title);
            }

            title.setVisibility(b ? View.VISIBLE : View.GONE);
        }

        return ret;
    }

    /**
     * Climbs from any descendant to the row root and returns its body, or null when no
     * question_root is found.
     */
    public View getContentViewFromParent(View v) {
        while(v != null && v.getId() != R.id.question_root) {
            v = (View) v.getParent();
        }

        return v != null ? v.findViewById(R.id.item_body) : null;
    }
}
