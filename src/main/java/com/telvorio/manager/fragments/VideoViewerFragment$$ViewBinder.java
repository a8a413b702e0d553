/*
 * Binds the seven views used by VideoViewerFragment by id and clears them again on unbind.
 * findRequiredView fails with a message that names the given field when an id is missing from the
 * layout. castView converts the view to the field type for the frame and player fields, while
 * plain View fields are assigned directly.
 */
package com.telvorio.manager.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class VideoViewerFragment$$ViewBinder<T extends VideoViewerFragment> implements ButterKnife.ViewBinder<T> {
    @Override 
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.player_frame, "field 'playerFrame'");
    target.playerFrame = finder.castView(view, R.id.player_frame, "field 'playerFrame'");
    view = finder.findRequiredView(source, R.id.player_view, "field 'playerView'");
    target.playerView = finder.castView(view, R.id.player_view, "field 'playerView'");
    view = finder.findRequiredView(source, R.id.btnClose, "field 'btnClose'");
    target.btnClose = view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = view;
    view = finder.findRequiredView(source, R.id.errorText, "field 'errorText'");
    target.errorText = view;
    view = finder.findRequiredView(source, R.id.uploadErrorButtonRetry, "field 'retryButton'");
    target.retryButton = view;
    view = finder.findRequiredView(source, R.id.hack_overlay, "field 'hackOverlay'");
    target.hackOverlay = view;
  }

  @Override 
  public void unbind(T target) {
    // Nulling every field lets the views be released after the layout is gone.
    target.playerFrame = null;
    target.playerView = null;
    target.btnClose = null;
    target.progressBar = null;
    target.errorText = null;
    target.retryButton = null;
    target.hackOverlay = null;
  }
}
