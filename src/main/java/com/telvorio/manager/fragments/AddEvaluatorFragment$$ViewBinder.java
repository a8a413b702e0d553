/*
 * Connects the fragment's five view fields to views found by id in the inflated layout, and
 * disconnects them again. bind looks up each required view in source through the finder and casts
 * it to the field's type. unbind sets every field back to null, so the fragment holds no reference
 * to the old views.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

/**
 * Generated class from Butter Knife.  Do not modify!
 */
public class AddEvaluatorFragment$$ViewBinder<T extends AddEvaluatorFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    target.email = (AutoCompleteTextView) finder.castView((View) finder.findRequiredView(source, R.id.email_edit, "field 'email'"), R.id.email_edit, "field 'email'");
    target.firstName = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.first_edit, "field 'firstName'"), R.id.first_edit, "field 'firstName'");
    target.lastName = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.last_edit, "field 'lastName'"), R.id.last_edit, "field 'lastName'");
    target.information = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.information_text, "field 'information'"), R.id.information_text, "field 'information'");
    // No cast step is needed because the progress field is declared as a plain View.
    target.progress = (View) finder.findRequiredView(source, R.id.progress_bar, "field 'progress'");
  }

  @Override public void unbind(T target) {
    target.email = null;
    target.firstName = null;
    target.lastName = null;
    target.information = null;
    target.progress = null;
  }
}
