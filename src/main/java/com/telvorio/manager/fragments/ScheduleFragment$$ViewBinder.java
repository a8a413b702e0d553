/*
 * ButterKnife binder for ScheduleFragment: bind looks up the required listView in the source and
 * assigns it, failing when the view is absent; unbind clears the field.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class ScheduleFragment$$ViewBinder<T extends com.telvorio.manager.fragments.ScheduleFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = finder.castView(view, R.id.listView, "field 'listView'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
  }
}
