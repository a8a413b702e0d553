/*
 * Butter Knife view binder for DownloadManagerFragment: bind finds the required R.id.listView view
 * in source, casts it to ListView and stores it in target.listView, and unbind clears that field
 * again.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class DownloadManagerFragment$$ViewBinder<T extends DownloadManagerFragment>
    implements ButterKnife.ViewBinder<T>
{

    public void bind(ButterKnife.Finder finder, final T target, Object source)
    {
        target.listView = (ListView)finder.castView((View)finder.findRequiredView(source, R.id.listView, "field 'listView'"), R.id.listView, "field 'listView'");
    }

    public void unbind(T target)
    {
        target.listView = null;
    }
}
