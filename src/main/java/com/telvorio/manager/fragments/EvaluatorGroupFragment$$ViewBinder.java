/*
 * Copies the optional evaluatorPager view into the fragment's viewPager field on bind and nulls it
 * on unbind. findOptionalView leaves the field null when the inflated layout has no such view.
 */
package com.telvorio.manager.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class EvaluatorGroupFragment$$ViewBinder<T extends EvaluatorGroupFragment> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.evaluatorPager, null);
    target.viewPager = (ViewPager) finder.castView(view, R.id.evaluatorPager, "field 'viewPager'");
  }

  @Override public void unbind(T target) {
    target.viewPager = null;
  }
}
