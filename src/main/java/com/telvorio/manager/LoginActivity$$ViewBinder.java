/*
 * Binds LoginActivity's view fields to layout views by id and connects the login and
 * reset-password buttons to their click handlers, while unbind clears the same six fields again.
 */
package com.telvorio.manager;

import android.view.View;

public class LoginActivity$$ViewBinder<T extends com.telvorio.manager.LoginActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is missing from the layout, and the quoted text names the
    // field in that failure message.
    view = finder.findRequiredView(source, R.id.login_layout, "field 'loginLayout'");
    // No cast is needed because loginLayout is declared as a plain View.
    target.loginLayout = view;
    view = finder.findRequiredView(source, R.id.email_edit, "field 'emailEdit'");
    target.emailEdit = finder.castView(view, R.id.email_edit, "field 'emailEdit'");
    view = finder.findRequiredView(source, R.id.password_edit, "field 'passwordEdit'");
    target.passwordEdit = finder.castView(view, R.id.password_edit, "field 'passwordEdit'");
    view = finder.findRequiredView(source, R.id.login_button, "field 'loginButton' and method 'onLoginButtonClicked'");
    target.loginButton = finder.castView(view, R.id.login_button, "field 'loginButton'");
    // The debouncing listener drops clicks that arrive straight after one it has just handled, so
    // a quick double tap starts only one login.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View clicked
      ) {
        target.onLoginButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.reset_password_button, "field 'resetPasswordButton' and method 'onResetPasswordButtonClicked'");
    target.resetPasswordButton = finder.castView(view, R.id.reset_password_button, "field 'resetPasswordButton'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View clicked
      ) {
        target.onResetPasswordButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.login_progress, "field 'loginProgress'");
    target.loginProgress = finder.castView(view, R.id.login_progress, "field 'loginProgress'");
  }

  /**
   * Only the fields are nulled here; the click listeners stay attached to the views themselves.
   */
  @Override public void unbind(T target) {
    target.loginLayout = null;
    target.emailEdit = null;
    target.passwordEdit = null;
    target.loginButton = null;
    target.resetPasswordButton = null;
    target.loginProgress = null;
  }
}
