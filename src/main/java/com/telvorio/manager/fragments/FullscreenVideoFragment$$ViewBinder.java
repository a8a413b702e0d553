/*
 * Copies the required answer_video TextureView into the fragment's textureView field on bind and
 * nulls it on unbind. findRequiredView fails the bind if the layout lacks that view.
 */
package com.telvorio.manager.fragments;

import android.view.TextureView;
import android.view.View;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class FullscreenVideoFragment$$ViewBinder<T extends FullscreenVideoFragment> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.answer_video, "field 'textureView'");
    target.textureView = (TextureView) finder.castView(view, R.id.answer_video, "field 'textureView'");
  }

  @Override public void unbind(T target) {
    target.textureView = null;
  }
}
