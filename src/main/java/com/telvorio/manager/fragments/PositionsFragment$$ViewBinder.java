/*
 * Finds the required list view by id, casts it to ListView and assigns it to the fragment's
 * listView. unbind clears that field.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class PositionsFragment$$ViewBinder<T extends PositionsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = (ListView) finder.castView(view, R.id.listView, "field 'listView'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
  }
}
