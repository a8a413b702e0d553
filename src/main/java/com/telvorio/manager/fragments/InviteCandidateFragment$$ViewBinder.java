/*
 * Binds the five input views of the candidate dialog layout to the matching package-private fields
 * of an InviteCandidateFragment, and clears them again on unbind. Each view is looked up by
 * resource id under the source view, then cast to the field's widget type. If an id is missing
 * from the layout, ButterKnife's findRequiredView reports the quoted field description in its
 * error.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class InviteCandidateFragment$$ViewBinder<T extends InviteCandidateFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The source is the inflated dialog root passed to ButterKnife.bind in
   * InviteCandidateFragment.inflateView, so each lookup searches only that layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.first_edit, "field 'firstName'");
    target.firstName = (EditText) finder.castView(view, R.id.first_edit, "field 'firstName'");
    view = finder.findRequiredView(source, R.id.last_edit, "field 'lastName'");
    target.lastName = (EditText) finder.castView(view, R.id.last_edit, "field 'lastName'");
    view = finder.findRequiredView(source, R.id.email_edit, "field 'email'");
    target.email = (EditText) finder.castView(view, R.id.email_edit, "field 'email'");
    view = finder.findRequiredView(source, R.id.phone_edit, "field 'phone'");
    target.phone = (EditText) finder.castView(view, R.id.phone_edit, "field 'phone'");
    view = finder.findRequiredView(source, R.id.positions_spinner, "field 'positionsSpinner'");
    target.positionsSpinner = (Spinner) finder.castView(view, R.id.positions_spinner, "field 'positionsSpinner'");
  }

  /**
   * Nulls every bound field so the fragment holds no references to views after teardown.
   */
  @Override public void unbind(T target) {
    target.firstName = null;
    target.lastName = null;
    target.email = null;
    target.phone = null;
    target.positionsSpinner = null;
  }
}
