/*
 * Binds the required webview view to WebViewFragment.webView, failing if the layout lacks that id,
 * and nulls the field again on unbind.
 */
package com.telvorio.manager.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class WebViewFragment$$ViewBinder<T extends WebViewFragment> implements ButterKnife.ViewBinder<T> {
    @Override 
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webview, "field 'webView'");
    target.webView = finder.castView(view, R.id.webview, "field 'webView'");
  }

  @Override 
  public void unbind(T target) {
    target.webView = null;
  }
}
