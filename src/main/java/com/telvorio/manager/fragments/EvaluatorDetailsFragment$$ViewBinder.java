/*
 * Generated ButterKnife binder: bind looks up the required listView in the source and casts it
 * into the fragment's field, and unbind clears that field.
 */
package com.telvorio.manager.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.telvorio.manager.R;
import com.telvorio.manager.views.PullOutListView;

public class EvaluatorDetailsFragment$$ViewBinder<T extends EvaluatorDetailsFragment> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    target.listView = (PullOutListView) finder.castView((View) finder.findRequiredView(source, R.id.listView, "field 'listView'"), R.id.listView, "field 'listView'");
  }

  @Override
  public void unbind(T target) {
    // Leaves no view from the unbound layout held by the fragment.
    target.listView = null;
  }

}
