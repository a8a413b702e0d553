/*
 * Copies the two views that the dialog layout binds to AddTagFragment into its tags and addTag
 * fields, and fails with a named error if either id is missing. Unbind clears both fields so the
 * fragment no longer holds those views.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class AddTagFragment$$ViewBinder<T extends AddTagFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tags, "field 'tags'");
    target.tags = finder.castView(view, R.id.tags, "field 'tags'");
    view = finder.findRequiredView(source, R.id.add_tag, "field 'addTag'");
    target.addTag = finder.castView(view, R.id.add_tag, "field 'addTag'");
  }

  @Override public void unbind(T target) {
    target.tags = null;
    target.addTag = null;
  }
}
