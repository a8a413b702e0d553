/*
 * Settings dialog for offline downloads. onCreateDialog binds the views, shows the stored
 * Wi-Fi-only choice and starts a CacheSizeAsyncTask that fills the used-size text from the cache
 * directory. Toggling the switch, directly or by tapping its row, writes the choice to the UI
 * state through onCheckedChanged; tapping the clear row opens the delete-all confirmation and
 * closes this dialog.
 */
package com.telvorio.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.utils.Utils;
import com.telvorio.manager.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class DownloadSettingsFragment extends BaseDialogFragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private static final String TAG = "DownloadSettingsFragment";

    @Bind(R.id.download_on_wifi_only)
    CompoundButton wifiOnly;
    @Bind(R.id.download_on_wifi_group)
    View wifiGroup;
    @Bind(R.id.clear_group)
    View clearGroup;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        ContextThemeWrapper contexthemewrapper = new ContextThemeWrapper(getActivity(), getTheme());
        LayoutInflater layoutinflater = getActivity().getLayoutInflater().cloneInContext(contexthemewrapper);

        View view = layoutinflater.inflate(R.layout.dialog_download_settings, null, false);
        ButterKnife.bind(this, view);

        // The stored value is set before the listener is attached, so the initial check does not
        // write back to the UI state.
        wifiOnly.setChecked(getState().getUiState().getDownloadOnWifiOnly());
        wifiOnly.setOnCheckedChangeListener(this);
        wifiGroup.setOnClickListener(this);
        clearGroup.setOnClickListener(this);
        new CacheSizeAsyncTask((TextView) view.findViewById(R.id.used_size)).execute();

        // The Done button has no listener; pressing it only closes the dialog.
        AlertDialog dialog = (new android.app.AlertDialog.Builder(contexthemewrapper)).setView(view).setTitle(R.string.offline_information).setPositiveButton(R.string.done, null).create();
        dialog.requestWindowFeature(1);

        return dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean flag) {
        int id = compoundButton.getId();
        if (id == R.id.download_on_wifi_only) {
            getState().getUiState().setDownloadOnWifiOnly(flag);
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.clear_group:
                (new DeleteAllCachedVideosFragment()).show(getFragmentManager(), "frag_delete_all_cached_position");
                dismiss();
                break;
            case R.id.download_on_wifi_group:
                // Flipping the switch fires onCheckedChanged, which saves the new value.
                wifiOnly.setChecked(!wifiOnly.isChecked());
                break;
        }
    }

    public static class CacheSizeAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly, so the task does not keep the text view alive after the dialog closes.
         */
        final WeakReference<TextView> weakHeaderView;

        long usedCacheSize;

        public CacheSizeAsyncTask(TextView headerView) {
            weakHeaderView = new WeakReference<>(headerView);
        }

        @Override
        protected Void doInBackground(Void... params) {
            File dirCache = Interview.getCacheDir();
            // Runs off the main thread; only the used size is measured here, not free space.
            usedCacheSize = Utils.getSizeOfFile(dirCache);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            TextView headerView;
            // If the view was collected before the task finished, the result is dropped.
            if ((headerView = weakHeaderView.get()) != null) {
                headerView.setText(Utils.prettyFileSizeVariableSizes(usedCacheSize));
            }
        }
    }
}
