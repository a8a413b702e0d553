/*
 * Binds the required list view from the inflated layout into the fragment's listView field and
 * nulls it again on unbind; findRequiredView throws if the layout lacks that id.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class EvaluationListFragment$$ViewBinder<T extends com.telvorio.manager.fragments.EvaluationListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = finder.castView(view, R.id.listView, "field 'listView'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
  }
}
