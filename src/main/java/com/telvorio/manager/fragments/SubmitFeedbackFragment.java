/*
 * A frameless dialog in which the current user reviews and submits their own evaluation of the
 * interview and position currently selected in the UI state. onCreateView reads the position's
 * settings to show or hide the rating, recommendation and notes sections, and fills in any rating
 * and decision already stored. A rating change or a yes/maybe/no tap is queued at once on the sync
 * service, preceded by an add-evaluator request when the user is not yet an assigned evaluator.
 * Submit first checks the required rating, decision and per-question ratings, then queues one
 * compound request with this fragment as the callback. The callbacks re-enable the submit button
 * and then either refresh the interview and close the dialog, or fill the comment list after a
 * comments fetch.
 */
package com.telvorio.manager.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.Section;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.ViewUtils;
import com.telvorio.api.views.CheckableTextView;
import com.telvorio.manager.R;
import com.telvorio.manager.services.requests.AddCommentSyncRequest;
import com.telvorio.manager.services.requests.AddEvaluatorSyncRequest;
import com.telvorio.manager.services.requests.CommentsSyncRequest;
import com.telvorio.manager.services.requests.CompoundSyncRequest;
import com.telvorio.manager.services.requests.InterviewSyncRequest;
import com.telvorio.manager.services.requests.RatingInterviewSyncRequest;
import com.telvorio.manager.services.requests.RecommendationSyncRequest;
import com.telvorio.manager.services.requests.SubmitEvaluationSyncRequest;
import com.telvorio.manager.services.requests.SubmitFeedbackSyncRequest;
import com.telvorio.manager.utils.BitmapLoader;

import java.util.HashMap;

public class SubmitFeedbackFragment extends BaseDialogFragment implements RatingBar.OnRatingBarChangeListener, SyncResponse {

  /**
   * Decision last passed to refreshDecision, stored as given, so it may be null or a value that
   * matched none of the three buttons.
   */
  String lastRecommendation;
  /**
   * Copied from the position in onCreateView before refreshDecision first runs; refreshDecision
   * does nothing while this is false.
   */
  boolean isRecommendEnabled;

  /**
   * The arguments bundle stays empty because the interview and position come from the UI state,
   * not from arguments.
   */
  public static SubmitFeedbackFragment newInstance() {

    SubmitFeedbackFragment frag = new SubmitFeedbackFragment();
    Bundle args = new Bundle();
    frag.setArguments(args);

    return frag;
  }

  /**
   * These fields are filled by ButterKnife.bind in onCreateView and are null before it runs and
   * after unbind.
   */
  @Bind(R.id.close) View close;
  @Bind(R.id.feedback_portraits) View feedbackGroup;
  @Bind(R.id.feedback_from) ImageView feedbackFrom;
  @Bind(R.id.feedback_to) ImageView feedbackTo;
  @Bind(R.id.feedback_label) TextView feedbackLabel;
  @Bind(R.id.recipient_name) TextView recipientName;
  @Bind(R.id.position_name) TextView positionName;
  @Bind(R.id.rating) RatingBar ratingBar;
  @Bind(R.id.rating_spacer) View ratingSpacer;
  @Bind(R.id.yes) CheckableTextView yesButton;
  @Bind(R.id.maybe) CheckableTextView maybeButton;
  @Bind(R.id.no) CheckableTextView noButton;
  @Bind(R.id.decision_group) View decisionGroup;
  @Bind(R.id.decision_spacer) View decisionSpacer;
  @Bind(R.id.rating_label) TextView ratingLabel;
  @Bind(R.id.decision_label) TextView decisionLabel;
  @Bind(R.id.summary_label) TextView summaryLabel;
  @Bind(R.id.add_comment) Button addCommentButton;
  @Bind(R.id.commentSeparator) View commentSeparator;
  @Bind(R.id.comment_view) LinearLayout commentView;
  @Bind(R.id.summary_text) EditText summaryText;
  @Bind(R.id.background) View background;
  @Bind(R.id.submit_feedback) Button submitFeedback;

  @Nullable @Override public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.frag_submit_feedback, container, false);
    // Binding must happen before any field below is touched.
    ButterKnife.bind(this, view);

    // Compute state
    Position position = getPosition();
    Interview interview = getInterview();
    isRecommendEnabled = position.isRecommendationsEnabled();
    boolean isRatingEnabled = position.isRatingsEnabled();
    recipientName.setText(interview.fullName.toUpperCase());
    positionName.setText(position.title);

    BitmapLoader bitmapLoader = getState().getBitmapLoader();
    bitmapLoader.loadThumbnail(interview, feedbackTo);
    String username = getState().getUsername();
    String webThumbUrl = Endpoints.userThumbnailUrl(getState().getHost(), username);
    bitmapLoader.loadUrl(feedbackFrom, webThumbUrl, R.drawable.anim_loading_thumb_sm, R.drawable.candidate_placeholder);
    // The number of stars follows the position's ratingMax, so a position with ratingMax 10 shows
    // a ten-star bar.
    ratingBar.setNumStars(position.ratingMax);

    Evaluation evaluation = interview.myEvaluation;
    // With no evaluation, the bar keeps its default rating and no decision button is checked.
    if ((evaluation != null)) {
      // The stored rating is set before any listener is attached, so preloading it never reaches
      // onRatingChanged or the sync service.
      ratingBar.setRating(evaluation.getRating());
      refreshDecision(evaluation.getDecisionRaw(null));
    }

    // Whether feedback for the interview was already submitted; if so, the submit action becomes an update.
    boolean submitted = (evaluation != null) && evaluation.isComplete;

    // With per-question rating the bar only shows an average and is read-only, so no change
    // listener is attached; otherwise user changes go to onRatingChanged.
    if (position.isPerQuestionRating()) {
      ratingLabel.setText(R.string.average_rating);
      ratingBar.setIsIndicator(true);
    } else {
      ratingBar.setOnRatingBarChangeListener(this);
    }

    ratingLabel.setVisibility(isRatingEnabled ? View.VISIBLE : View.GONE);
    ratingBar.setVisibility(isRatingEnabled ? View.VISIBLE : View.GONE);
    ratingSpacer.setVisibility(isRatingEnabled ? View.VISIBLE : View.GONE);

    decisionLabel.setVisibility(isRecommendEnabled ? View.VISIBLE : View.GONE);
    decisionGroup.setVisibility(isRecommendEnabled ? View.VISIBLE : View.GONE);
    decisionSpacer.setVisibility(isRecommendEnabled ? View.VISIBLE : View.GONE);
    // Only the maybe button is hidden here, so that decision group can show just yes and no.
    if (!position.isMaybeEnabled()) maybeButton.setVisibility(View.GONE);

    // The notes editor is hidden when notes are off, or when a live interview is rated per
    // question; showAllCommentsUI checks the same condition and returns early.
    if (!getPosition().isNotesEnabled() || (getPosition().isLiveInterview() && getPosition().isPerQuestionRating())) {
      summaryText.setVisibility(View.GONE);
      summaryLabel.setVisibility(View.GONE);
    }

    // These settings apply in every case: red background and submit text, with the portraits,
    // recipient name and position name always hidden.
    background.setBackgroundColor(getResources().getColor(R.color.vue_red));
    feedbackGroup.setVisibility(View.GONE);
    submitFeedback.setTextColor(getResources().getColor(R.color.vue_red));
    // The header string takes Update or Confirm and send as its argument, matching the label the
    // submit button gets below.
    feedbackLabel.setText(getString(R.string.eval_header_info, submitted ? getString(R.string.update) : getString(R.string.confirm_and_send)));
    recipientName.setVisibility(View.GONE);
    positionName.setVisibility(View.GONE);

    // An already submitted evaluation opens on the existing comments, which load asynchronously,
    // instead of the empty summary field.
    if (submitted) {
      // Show the previous comments first
      showAllCommentsUI(true);
      submitFeedback.setText(R.string.update);
    }

    return view;
  }

  /**
   * Switches between two modes: shown=true shows the add-comment button, the separator and the
   * comment list and starts a comment fetch, while false shows the summary text field instead.
   */
  private void showAllCommentsUI(boolean shown) {

    if (!getPosition().isNotesEnabled() || (getPosition().isLiveInterview() && getPosition().isPerQuestionRating())) {
      return;
    }

    addCommentButton.setVisibility(shown ? View.VISIBLE : View.GONE);
    commentSeparator.setVisibility(shown ? View.VISIBLE : View.GONE);
    // The summary field and the comment list are never visible together.
    summaryText.setVisibility(shown ? View.GONE : View.VISIBLE);

    commentView.setVisibility(shown ? View.VISIBLE : View.GONE);
    if (shown) {
      loadComments();
    }
  }

  private void loadComments() {
    // The fragment passes itself as the callback, so a successful fetch arrives in onSuccess,
    // which calls populateComments on the UI thread.
    getSyncService().addSyncRequest(new CommentsSyncRequest(getInterview()), false, this);
  }

  private void populateComments() {

    // The comments are read from the interview held in the graph, which the comments sync is
    // expected to have refreshed.
    Comment[] comments = getInterview().getComments().get();

    // With no earlier comments, the dialog falls back to the text field instead of showing an
    // empty list.
    if (comments.length <= 0) {
      showAllCommentsUI(false);
    } else {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      // The list is cleared first, so a repeated fetch replaces the rows instead of appending
      // duplicates.
      commentView.removeAllViews();

      for (Comment comment : comments) {
        // The row is inflated against commentView to get matching layout params, but is added
        // explicitly because attachToRoot is false.
        View row = inflater.inflate(R.layout.view_single_note, commentView, false);
        commentView.addView(row);

        row.findViewById(R.id.note_divider).setBackgroundColor(getResources().getColor(R.color.white_66));

        TextView tv = ((TextView) row.findViewById(R.id.title));
        tv.setTextColor(Color.WHITE);
        tv.setText(comment.author.fullName);
        tv = (TextView) row.findViewById(R.id.note);
        tv.setTextColor(Color.WHITE);
        tv.setText(comment.text);
        // The delete control and the category icon are hidden, so each row is read-only and shows
        // only author, text and date.
        row.findViewById(R.id.delete_note).setVisibility(View.GONE);

        ((ImageView) row.findViewById(R.id.category)).setVisibility(View.GONE);

        tv = (TextView) row.findViewById(R.id.date);
        tv.setTextColor(Color.WHITE);
        tv.setText(ViewUtils.makeDate(getContext(), comment.createDate));
      }

    }
  }

  /**
   * Checks exactly one of the three buttons for a recognised decision and clears the others. The
   * constant is on the left side of each comparison, so a null decision simply unchecks all three.
   * For example, "Maybe" checks only maybe, while null or an unknown value checks none.
   */
  private void refreshDecision(String decision) {
    if (!isRecommendEnabled) {
      return;
    }

    boolean shouldYes = false;
    boolean shouldMaybe = false;
    boolean shouldNo = false;

    if ("yes".equalsIgnoreCase(decision)) {
      shouldYes = true;
    } else if ("maybe".equalsIgnoreCase(decision)) {
      shouldMaybe = true;
    } else if ("no".equalsIgnoreCase(decision)) {
      shouldNo = true;
    }

    yesButton.setChecked(shouldYes);
    maybeButton.setChecked(shouldMaybe);
    noButton.setChecked(shouldNo);

    lastRecommendation = decision;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // STYLE_NO_FRAME removes the dialog frame, so the Holo theme and the inflated layout fill the
    // window content.
    setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo);
  }

  /**
   * Resolved from the graph on every call, so each caller gets the graph's current object for the
   * selected id instead of a copy kept by the fragment.
   */
  private Interview getInterview() {
    String interviewId = getUiState().getSelectedInterview();
    return getGraph().getInterview(interviewId);
  }

  private Position getPosition() {
    String positionId = getUiState().getSelectedPosition();
    return getGraph().getPosition(positionId);
  }

  /**
   * Only changes made by the user are synced; calls to setRating from code arrive with fromUser
   * false and are ignored.
   */
  @Override public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
    if (fromUser) {
      AnalyticsEvent event = new AnalyticsEvent("Rating");
      event.addProperty("Scope", "Per Interview");
      event.addProperty("Location", "Submit Evaluation");
      Analytics.getInstance().logEvent(event);
      Position position = getPosition();
      Interview interview = getInterview();
      // When the user is not yet an assigned evaluator, the add-evaluator request goes ahead of
      // the rating inside one compound request. No callback is passed, so these results never
      // reach onSuccess or onError.
      if (interview.myEvaluation == null || !interview.myEvaluation.isAssigned) {
        CompoundSyncRequest request = new CompoundSyncRequest();
        request.addRequest(new AddEvaluatorSyncRequest(position.id, interview.id, getState().getGraph().getUser()));
        request.addRequest(new RatingInterviewSyncRequest(position.id, interview.id, rating));
        getSyncService().addSyncRequest(request);

      } else {
        getSyncService().addSyncRequest(new RatingInterviewSyncRequest(position.id, interview.id, rating));
      }
    }
  }

  /**
   * The decision is sent in lower case along with the localised label. The buttons are updated
   * right away through refreshDecision, without waiting for the server.
   */
  private void syncDecision(String decision, String label) {
    Position position = getPosition();
    Interview interview = getInterview();
    AnalyticsEvent event = new AnalyticsEvent("Recommendation");
    Analytics.getInstance().logEvent(event);
    // This uses the same rule as ratings: add the user as evaluator first when there is no
    // evaluation or it is not assigned.
    if (interview.myEvaluation == null || !interview.myEvaluation.isAssigned) {
      CompoundSyncRequest request = new CompoundSyncRequest();
      request.addRequest(new AddEvaluatorSyncRequest(position.id, interview.id, getGraph().getUser()));
      request.addRequest(new RecommendationSyncRequest(position.id, interview.id, decision.toLowerCase(), label));
      getSyncService().addSyncRequest(request);
    } else {
      getSyncService().addSyncRequest(new RecommendationSyncRequest(position.id, interview.id, decision.toLowerCase(), label));
    }

    refreshDecision(decision);
  }

  @SuppressWarnings("unused")
  @OnClick(R.id.yes) public void onYesClicked() {
    syncDecision("yes", getString(R.string.recommend_yes));
  }

  @SuppressWarnings("unused")
  @OnClick(R.id.maybe) public void onMaybeClicked() {
    syncDecision("maybe", getString(R.string.recommend_maybe));
  }

  @SuppressWarnings("unused")
  @OnClick(R.id.no) public void onNoClicked() {
    syncDecision("no", getString(R.string.recommend_no));
  }

  @SuppressWarnings("unused")
  @OnClick(R.id.add_comment) public void onAddCommentClicked() {
    // Switches back to the text field and hides the existing comments, so a new comment can be
    // typed and sent with the submit.
    showAllCommentsUI(false);
  }

  @SuppressWarnings("unused")
  @OnClick(R.id.close) public void onClose() {
    // dismissAllowingStateLoss still closes the dialog when the activity has already saved its
    // state.
    dismissAllowingStateLoss();
  }

  @SuppressWarnings("unused")
  @OnClick(R.id.submit_feedback) public void onSubmitFeedback() {
    // The button stays disabled until the validation error path, onError or onSuccess enables it
    // again, which blocks double submissions.
    submitFeedback.setEnabled(false);
    boolean ratingRequired = getPosition().isRatingRequired();
    boolean ratingRequiredForAllQuestions = getPosition().isRatingRequiredForAllQuestions();
    boolean perInterviewRating = getPosition().ratingMode == Position.RatingMode.PER_INTERVIEW;

    // Check if any question is ratable and has an empty rating
    boolean atLeastOneRatableQuestion = false;
    boolean unratedQuestionExists = false;
    // Answers are indexed by question id, and a later answer to the same question replaces an
    // earlier one.
    if (getInterview().getAnswers() != null) {
      HashMap<String,Answer> answerMap = new HashMap<>();
      for (Answer answer : getInterview().getAnswers()) {
        answerMap.put(answer.question.id, answer);
      }

      if (getPosition().getSections() != null) {
        Section[] sections = getPosition().getSections();
        for (Section s : sections) {

          // A section with a single form checks each ratable question in that form.
          if (s.forms.length == 1) {
            // not grouped let's do a simple test
            for (Question question : s.forms[0].questions) {
              // check only rate-able questions
              if (question.isRatable) {
                atLeastOneRatableQuestion = true;
                if (answerMap.get(question.id).getRating() == 0) {
                  unratedQuestionExists = true;
                }
              }
            }
          } else {
            // grouped: only check the form whose first question was answered
            for (Section.Form f : s.forms) {
              if (answerMap.keySet().contains(f.questions[0].id)) {
                for (Question question :f.questions) {
                  if (question.isRatable) {
                    atLeastOneRatableQuestion = true;

                    if (answerMap.get(question.id).getRating() == 0) {
                      unratedQuestionExists = true;
                    }
                  }
                }
                break;
              }
            }
          }
        }
      } else {
        // With no sections, the position's flat question list is checked the same way.
        for (Question question : getPosition().getQuestions()) {
          // check only rate-able questions
          if (question.isRatable) {
            atLeastOneRatableQuestion = true;
            if (answerMap.get(question.id).getRating() == 0) {
              unratedQuestionExists = true;
            }
          }
        }
      }
    }
    //  A non-zero overall rating is needed when the position requires a rating, unless rating
    //  is not per interview and there is no rate-able question.
    boolean neededRatingPerInterview = (!perInterviewRating && !atLeastOneRatableQuestion)
            || !ratingRequired || (ratingRequired && getInterview().myEvaluation != null && getInterview().myEvaluation.getRating() > 0);

    //  If for the position decision is required as part of the evaluation, then we should
    //  have a non-null decision value set.
    boolean neededDecision = !getPosition().isRecommendationRequired()
            || (getInterview().myEvaluation != null && getInterview().myEvaluation.getDecisionRaw(null) != null);

    //  If for the position non-zero rating is required as part of the evaluation per question,
    //  then we should not have any unrated question value set.
    boolean neededRatingPerQuestion = !ratingRequiredForAllQuestions || !unratedQuestionExists;
    // Any failed check builds a list of HTML bullets, shows it in an alert, enables the button
    // again and returns without sending anything.
    if (!neededRatingPerInterview || !neededDecision || !neededRatingPerQuestion) {

      String errorMessage = "";

      if (!neededRatingPerInterview) {
        errorMessage += String.format("&#8226; %1$s<br/>", getString(R.string.rating));
      }

      if (!neededDecision) {
        errorMessage += String.format("&#8226; %1$s<br/>", getString(R.string.decision));
      }

      if (!neededRatingPerQuestion) {
        errorMessage += String.format("&#8226; %1$s<br/>", getString(R.string.require_rate_all_responses));
      }

      // The title is placed ahead of the bullets, separated by a blank line; Html.fromHtml renders
      // the breaks and the bullet entities.
      errorMessage = getString(R.string.submit_eval_error_title) + "<br><br>" + errorMessage;

      new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
              .setMessage(Html.fromHtml(errorMessage))
              .setPositiveButton(android.R.string.ok, null)
              .show();

      submitFeedback.setEnabled(true);
      return;
    }

    Analytics analytics = Analytics.getInstance();
    AnalyticsEvent event = new AnalyticsEvent("Submit Evaluation");
    analytics.logEvent(event);

    // The order inside the compound is: add evaluator (only when needed), then the summary as a
    // general comment (only when it is non-empty), then the submit request last.
    CompoundSyncRequest compoundRequest = new CompoundSyncRequest();
    if (getInterview().myEvaluation == null || !getInterview().myEvaluation.isAssigned) {
      compoundRequest.addRequest(new AddEvaluatorSyncRequest(getPosition().id, getInterview().id, getGraph().getUser()));
    }

    if (summaryText.getText().length() > 0) {
      compoundRequest.addRequest(new AddCommentSyncRequest(
        getPosition().id, getInterview().id, summaryText.getText().toString(), Comment.CommentCategory.GENERAL, 0L
      ));
    }
    compoundRequest.addRequest(new SubmitEvaluationSyncRequest(getPosition().id, getInterview().id, getState().getUsername()));

    // This is the one compound request in this class queued with the fragment as its callback, so
    // success or failure is reported back here.
    getSyncService().addSyncRequest(compoundRequest, false, this);
  }

  /**
   * A toast reports the failure and the button is enabled again on the UI thread, so the user can
   * retry; nothing happens if the fragment is no longer attached.
   */
  @Override public void onError(SyncRequest request, int status, String code, String message) {
    getState().showGlobalToast(R.string.error_sending_feedback, Toast.LENGTH_SHORT);
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          submitFeedback.setEnabled(true);
        }
      });
    }
  }

  /**
   * Nothing happens while the fragment has no activity. After a submit, the interview is fetched
   * again and the dialog closes. After a comments fetch, the list is filled on the UI thread.
   */
  @Override public void onSuccess(SyncRequest request, TelvoRioApi.Response response) {
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          submitFeedback.setEnabled(true);
        }
      });

      if (request instanceof SubmitFeedbackSyncRequest
              || (request instanceof SubmitEvaluationSyncRequest)
              || (request instanceof CompoundSyncRequest)) {
        getSyncService().addSyncRequest(new InterviewSyncRequest(getPosition(), getInterview()), false);

        dismissAllowingStateLoss();

      } else if (request instanceof CommentsSyncRequest) {
        if (getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
              populateComments();
            }
          });
        }
      }
    }
  }
}
