/*
 * Resolves each required view by id in the source, casts it to the field's type where needed, and
 * assigns it to the matching NotesFragment field. unbind sets the same four fields back to null.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.telvorio.api.views.CheckableImageView;
import com.telvorio.manager.R;

public class NotesFragment$$ViewBinder<T extends NotesFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The progress view is stored as a plain View with no cast. The other three views are cast, so
   * the layout must give each of those ids a view of the matching type for binding to succeed.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.notes, "field 'notes'");
    target.notes = (EditText) finder.castView(view, R.id.notes, "field 'notes'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = view;
    view = finder.findRequiredView(source, R.id.good_button, "field 'goodButton'");
    target.goodButton = (CheckableImageView) finder.castView(view, R.id.good_button, "field 'goodButton'");
    view = finder.findRequiredView(source, R.id.bad_button, "field 'badButton'");
    target.badButton = (CheckableImageView) finder.castView(view, R.id.bad_button, "field 'badButton'");
  }

  /**
   * Nulls every bound field so the fragment drops its references to the old view tree.
   */
  @Override public void unbind(T target) {
    target.notes = null;
    target.progressBar = null;
    target.goodButton = null;
    target.badButton = null;
  }
}
