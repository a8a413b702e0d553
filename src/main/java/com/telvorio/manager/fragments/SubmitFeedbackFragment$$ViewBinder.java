/*
 * Connects each view of a SubmitFeedbackFragment to its field and click handler once the layout
 * exists, and clears the same fields again on unbind. bind looks up each id in the source view and
 * narrows it to the field's type where that field is not a plain View. For the buttons, the same
 * looked-up view is both stored and given a debouncing click listener that forwards to the
 * matching fragment method. unbind nulls each of the 23 fields set in bind, so the fragment keeps
 * no view references once the binding is released.
 */
package com.telvorio.manager.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.telvorio.manager.R;

public class SubmitFeedbackFragment$$ViewBinder<T extends SubmitFeedbackFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the quoted description when an id is absent from the source, so a
   * layout missing any of these ids breaks binding at the first missing one instead of leaving a
   * null field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // close stays a plain View with no cast, and its clicks go to onClose.
    view = finder.findRequiredView(source, R.id.close, "field 'close' and method 'onClose'");
    target.close = view;
    // DebouncingOnClickListener drops a click that arrives while a previous click is still being
    // handled, which limits repeated taps on close or submit.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClose();
      }
    });
    target.feedbackGroup = finder.findRequiredView(source, R.id.feedback_portraits, "field 'feedbackGroup'");
    // castView narrows the found view to the field's declared type, here an ImageView, and reports
    // the field name if the view has a different type.
    target.feedbackFrom = finder.castView(finder.findRequiredView(source, R.id.feedback_from, "field 'feedbackFrom'"), R.id.feedback_from, "field 'feedbackFrom'");
    target.feedbackTo = finder.castView(finder.findRequiredView(source, R.id.feedback_to, "field 'feedbackTo'"), R.id.feedback_to, "field 'feedbackTo'");
    target.feedbackLabel = finder.castView(finder.findRequiredView(source, R.id.feedback_label, "field 'feedbackLabel'"), R.id.feedback_label, "field 'feedbackLabel'");
    target.recipientName = finder.castView(finder.findRequiredView(source, R.id.recipient_name, "field 'recipientName'"), R.id.recipient_name, "field 'recipientName'");
    target.positionName = finder.castView(finder.findRequiredView(source, R.id.position_name, "field 'positionName'"), R.id.position_name, "field 'positionName'");
    target.ratingBar = finder.castView(finder.findRequiredView(source, R.id.rating, "field 'ratingBar'"), R.id.rating, "field 'ratingBar'");
    target.ratingSpacer = finder.findRequiredView(source, R.id.rating_spacer, "field 'ratingSpacer'");
    // view is reused here so the one lookup serves both the typed field and the listener, and the
    // checkable button and its handler always refer to the same widget.
    view = finder.findRequiredView(source, R.id.yes, "field 'yesButton' and method 'onYesClicked'");
    target.yesButton = finder.castView(view, R.id.yes, "field 'yesButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onYesClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.maybe, "field 'maybeButton' and method 'onMaybeClicked'");
    target.maybeButton = finder.castView(view, R.id.maybe, "field 'maybeButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onMaybeClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.no, "field 'noButton' and method 'onNoClicked'");
    target.noButton = finder.castView(view, R.id.no, "field 'noButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNoClicked();
      }
    });
    target.decisionGroup = finder.findRequiredView(source, R.id.decision_group, "field 'decisionGroup'");
    target.decisionSpacer = finder.findRequiredView(source, R.id.decision_spacer, "field 'decisionSpacer'");
    target.ratingLabel = finder.castView(finder.findRequiredView(source, R.id.rating_label, "field 'ratingLabel'"), R.id.rating_label, "field 'ratingLabel'");
    target.decisionLabel = finder.castView(finder.findRequiredView(source, R.id.decision_label, "field 'decisionLabel'"), R.id.decision_label, "field 'decisionLabel'");
    target.summaryLabel = finder.castView(finder.findRequiredView(source, R.id.summary_label, "field 'summaryLabel'"), R.id.summary_label, "field 'summaryLabel'");
    // The add-comment button forwards to onAddCommentClicked, which switches the fragment from the
    // comment list back to the text field.
    view = finder.findRequiredView(source, R.id.add_comment, "field 'addCommentButton' and method 'onAddCommentClicked'");
    target.addCommentButton = finder.castView(view, R.id.add_comment, "field 'addCommentButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAddCommentClicked();
      }
    });
    target.commentSeparator = finder.findRequiredView(source, R.id.commentSeparator, "field 'commentSeparator'");
    target.commentView = finder.castView(finder.findRequiredView(source, R.id.comment_view, "field 'commentView'"), R.id.comment_view, "field 'commentView'");
    target.summaryText = finder.castView(finder.findRequiredView(source, R.id.summary_text, "field 'summaryText'"), R.id.summary_text, "field 'summaryText'");
    target.background = finder.findRequiredView(source, R.id.background, "field 'background'");
    // submit_feedback is bound last, together with onSubmitFeedback, the handler that validates
    // and sends the evaluation.
    view = finder.findRequiredView(source, R.id.submit_feedback, "field 'submitFeedback' and method 'onSubmitFeedback'");
    target.submitFeedback = finder.castView(view, R.id.submit_feedback, "field 'submitFeedback'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSubmitFeedback();
      }
    });
  }

  /**
   * Mirrors bind field for field; listeners stay on the views, but the fragment no longer reaches
   * them through these fields.
   */
  @Override public void unbind(T target) {
    target.close = null;
    target.feedbackGroup = null;
    target.feedbackFrom = null;
    target.feedbackTo = null;
    target.feedbackLabel = null;
    target.recipientName = null;
    target.positionName = null;
    target.ratingBar = null;
    target.ratingSpacer = null;
    target.yesButton = null;
    target.maybeButton = null;
    target.noButton = null;
    target.decisionGroup = null;
    target.decisionSpacer = null;
    target.ratingLabel = null;
    target.decisionLabel = null;
    target.summaryLabel = null;
    target.addCommentButton = null;
    target.commentSeparator = null;
    target.commentView = null;
    target.summaryText = null;
    target.background = null;
    target.submitFeedback = null;
  }
}
