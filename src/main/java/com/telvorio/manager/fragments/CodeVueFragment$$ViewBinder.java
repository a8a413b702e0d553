/*
 * Looks up the required code_vue_code view, which fails with a named error if the layout lacks it,
 * casts it into CodeVueFragment's codeVueCode field, and clears that field again on unbind.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class CodeVueFragment$$ViewBinder<T extends CodeVueFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.code_vue_code, "field 'codeVueCode'");
    target.codeVueCode = finder.castView(view, R.id.code_vue_code, "field 'codeVueCode'");
  }

  @Override public void unbind(T target) {
    target.codeVueCode = null;
  }
}
