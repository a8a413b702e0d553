/*
 * Binds the two tab views and the view pager into the group fragment and routes clicks on either
 * tab to onTabClicked through a debouncing listener, which ignores rapid repeat clicks; unbind
 * nulls all three fields.
 */
package com.telvorio.manager.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.telvorio.manager.R;

public class EvaluationListGroupFragment$$ViewBinder<T extends com.telvorio.manager.fragments.EvaluationListGroupFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.todo, "field 'todo' and method 'onTabClicked'");
    target.todo = view;
    // Both tabs share one handler, which tells them apart by view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.onTabClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.completed, "field 'completed' and method 'onTabClicked'");
    target.completed = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.onTabClicked(clickedView);
      }
    });
    // castView throws if the view under this id is not a ViewPager.
    view = finder.findRequiredView(source, R.id.evaluationPager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.evaluationPager, "field 'viewPager'");
  }

  @Override public void unbind(T target) {
    target.todo = null;
    target.completed = null;
    target.viewPager = null;
  }
}
