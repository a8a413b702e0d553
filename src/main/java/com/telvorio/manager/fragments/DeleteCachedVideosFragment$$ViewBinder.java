/*
 * Binds the six views of a DeleteCachedVideosFragment layout to its fields by resource id, and
 * clears them again on unbind. findRequiredView reports a missing view with the quoted field
 * description. castView converts the view to the field's declared type. The ids line1 and line2
 * feed numberOfVideos and totalUsedSize.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class DeleteCachedVideosFragment$$ViewBinder<T extends com.telvorio.manager.fragments.DeleteCachedVideosFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The finder hides whether the source is a view, activity or dialog, so the same lookups work
   * for any of them.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.interview_count, "field 'interviewCount'");
    target.interviewCount = finder.castView(view, R.id.interview_count, "field 'interviewCount'");
    view = finder.findRequiredView(source, R.id.estimated_size, "field 'estimatedSize'");
    target.estimatedSize = finder.castView(view, R.id.estimated_size, "field 'estimatedSize'");
    view = finder.findRequiredView(source, R.id.available_space, "field 'availableSpace'");
    target.availableSpace = finder.castView(view, R.id.available_space, "field 'availableSpace'");
    view = finder.findRequiredView(source, R.id.estimated_progress, "field 'estimatedProgress'");
    // Assigned without castView because the target field is declared as a plain View.
    target.estimatedProgress = view;
    view = finder.findRequiredView(source, R.id.line1, "field 'numberOfVideos'");
    target.numberOfVideos = finder.castView(view, R.id.line1, "field 'numberOfVideos'");
    view = finder.findRequiredView(source, R.id.line2, "field 'totalUsedSize'");
    target.totalUsedSize = finder.castView(view, R.id.line2, "field 'totalUsedSize'");
  }

  /**
   * Drops every bound reference so the target no longer holds views after unbinding.
   */
  @Override public void unbind(T target) {
    target.interviewCount = null;
    target.estimatedSize = null;
    target.availableSpace = null;
    target.estimatedProgress = null;
    target.numberOfVideos = null;
    target.totalUsedSize = null;
  }
}
