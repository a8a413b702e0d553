/*
 * Butter Knife view binder for DownloadSettingsFragment: bind stores the required Wi-Fi switch as
 * a CompoundButton and its row and the clear row as plain Views, and unbind nulls the three
 * fields.
 */
package com.telvorio.manager.fragments;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class DownloadSettingsFragment$$ViewBinder<T extends DownloadSettingsFragment>
    implements ButterKnife.ViewBinder<T>
{

    public void bind(ButterKnife.Finder finder, final T target, Object source)
    {
        target.wifiOnly = (CompoundButton)finder.castView((View)finder.findRequiredView(source, R.id.download_on_wifi_only, "field 'wifiOnly'"), R.id.download_on_wifi_only, "field 'wifiOnly'");
        // The two rows only need click listeners, so they stay plain Views.
        target.wifiGroup = (View)finder.findRequiredView(source, R.id.download_on_wifi_group, "field 'wifiGroup'");
        target.clearGroup = (View)finder.findRequiredView(source, R.id.clear_group, "field 'clearGroup'");
    }

    public void unbind(T target)
    {
        target.wifiOnly = null;
        target.wifiGroup = null;
        target.clearGroup = null;
    }
}
