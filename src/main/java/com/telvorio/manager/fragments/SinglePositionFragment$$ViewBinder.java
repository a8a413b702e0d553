/*
 * ButterKnife binder for SinglePositionFragment: bind looks up the list view, the left arrow and
 * the arrow group as required views and assigns them, failing when any one is absent; unbind sets
 * all three to null.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class SinglePositionFragment$$ViewBinder<T extends com.telvorio.manager.fragments.SinglePositionFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    // Only the list view is cast; the two arrow views stay plain Views.
    target.listView = finder.castView(view, R.id.listView, "field 'listView'");
    view = finder.findRequiredView(source, R.id.left_arrow, "field 'leftArrow'");
    target.leftArrow = view;
    view = finder.findRequiredView(source, R.id.left_arrow_group, "field 'leftArrowGroup'");
    target.leftArrowGroup = view;
  }

  @Override public void unbind(T target) {
    target.listView = null;
    target.leftArrow = null;
    target.leftArrowGroup = null;
  }
}
