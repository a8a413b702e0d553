/*
 * Butter Knife view binder for DownloadPositionFragment: bind looks up four required views in
 * source, casting three to TextView for the count, estimated size and available space fields, and
 * unbind nulls all four.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class DownloadPositionFragment$$ViewBinder<T extends DownloadPositionFragment>
    implements ButterKnife.ViewBinder<T>
{

    public void bind(ButterKnife.Finder finder, final T target, Object source)
    {
        target.interviewCount = (TextView)finder.castView((View)finder.findRequiredView(source, R.id.interview_count, "field 'interviewCount'"), R.id.interview_count, "field 'interviewCount'");
        target.estimatedSize = (TextView)finder.castView((View)finder.findRequiredView(source, R.id.estimated_size, "field 'estimatedSize'"), R.id.estimated_size, "field 'estimatedSize'");
        target.availableSpace = (TextView)finder.castView((View)finder.findRequiredView(source, R.id.available_space, "field 'availableSpace'"), R.id.available_space, "field 'availableSpace'");
        // The estimate spinner is kept as a plain View, so no cast is needed.
        target.estimatedProgress = (View)finder.findRequiredView(source, R.id.estimated_progress, "field 'estimatedProgress'");
    }

    public void unbind(T target)
    {
        // Clearing the fields lets the fragment drop its references to the old dialog views.
        target.interviewCount = null;
        target.estimatedSize = null;
        target.availableSpace = null;
        target.estimatedProgress = null;
    }
}
