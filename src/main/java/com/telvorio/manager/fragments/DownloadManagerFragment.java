/*
 * Shows the offline download list under a header of cache usage. onCreateView inflates the layout,
 * binds listView through Butter Knife and calls refreshAll, which onDeleteComplete calls again.
 * refreshAll tells a SyncActivity host of a full refresh, rebuilds the adapter from the sorted
 * positions in the shared state, and starts a CacheSizeAsyncTask that measures the cache directory
 * off the main thread and fills the header afterwards. listView also marks whether the view
 * exists: onDestroyView nulls it, and refreshAll stops early while it is null.
 */
package com.telvorio.manager.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.DonutProgress;
import com.telvorio.manager.R;
import com.telvorio.manager.SyncActivity;
import com.telvorio.manager.model.SortedPositions;
import com.telvorio.manager.views.DownloadManagerAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class DownloadManagerFragment extends SyncFragment {
    public static String TAG = "DownloadManagerFragment";

    @Bind(R.id.listView)
    ListView listView;

    DownloadManagerAdapter downloadAdapter;

    View headerView;
    View emptyView;

    /**
     * Sync completion events are ignored here; the list is rebuilt only from onCreateView and
     * onDeleteComplete.
     */
    public void onSyncComplete(SyncComplete event) {
    }


    /**
     * Data counts as available once the sorted positions have finished their first load.
     */
    @Override
    protected boolean isDataAvailable() {
        return !getGraph().getSortedLists().getSortedPositions().isLoadingForFirstTime();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_manager, container,
                false);
        ButterKnife.bind(this, view);
        headerView = view.findViewById(R.id.download_manager_header);
        emptyView = view.findViewById(R.id.empty_offline_videos);

        listView.setEmptyView(emptyView);

        refreshAll();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling listView makes later refreshAll calls, such as from onDeleteComplete, return
        // before touching the old views.
        listView = null;
    }

    public void onDeleteComplete() {
        refreshAll();
    }

    private void refreshAll() {
        // something could call this before onCreateView is called
        FragmentActivity activity = getActivity();
        // The host is notified before the null checks, so it hears of the refresh even when this
        // fragment has no view yet.
        if (activity instanceof SyncActivity)
            ((SyncActivity) activity).notifyOfFullRefresh();

        if (activity == null || listView == null)
            return;

        showProgressBarIfDataIsNotReady();

        new CacheSizeAsyncTask(headerView).execute();

        // The header donut is handed to the download manager as its download notification listener
        // on every refresh.
        DonutProgress progressDonut = (DonutProgress) headerView.findViewById(R.id.progress_donut);
        getState().getDownloadManager().setDownloadNotificationListener(progressDonut);

        SortedPositions sortedPositions = getState().getGraph().getSortedLists().getSortedPositions();
        List model = sortedPositions.getSortedList(getState().getSortMode(false));
        boolean hasMore = sortedPositions.hasMoreObjectsOnline();
        if (Log.isV) Log.v(TAG, "PositionFragment.refreshAll:  count=" + model.size() + " hasMore=" + hasMore);
        emptyView.setVisibility(model.size() > 0 ? View.GONE : View.VISIBLE);
        // A new adapter is built over the current list on each refresh, and its filter is run with
        // an empty constraint before it is attached to listView.
        downloadAdapter = new DownloadManagerAdapter(getActivity(), this, model);
        downloadAdapter.getFilter().filter("");
        listView.setAdapter(downloadAdapter);

    }

    protected String getDataAvailableTag() {
        return "frag_positions";
    }


    public static class CacheSizeAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Only a weak reference to the header is held, so a task still running after the view is
         * gone does not keep it alive and just skips the update.
         */
        final WeakReference<View> weakHeaderView;

        long availableCacheSize;
        long usedCacheSize;

        public CacheSizeAsyncTask(View headerView) {
            weakHeaderView = new WeakReference<>(headerView);
        }

        @Override
        protected Void doInBackground(Void... params) {
            File dirCache = Interview.getCacheDir();
            availableCacheSize = Utils.getBytesAvailable(dirCache);
            // A cache directory that does not exist counts as 0 bytes used.
            usedCacheSize = dirCache.exists() ? Utils.getSizeOfFile(dirCache) : 0;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            View headerView;
            // onPostExecute runs on the main thread; if the header was collected meanwhile,
            // nothing is updated.
            if ((headerView = weakHeaderView.get()) != null) {
                TextView availableSpace = (TextView) headerView.findViewById(R.id.available_size);
                TextView usedSpace = (TextView) headerView.findViewById(R.id.used_size);
                DonutProgress progressDonut = (DonutProgress) headerView.findViewById(R.id.download_header_progress);

                availableSpace.setText(Utils.prettyFileSizeVariableSizes(availableCacheSize));
                usedSpace.setText(Utils.prettyFileSizeVariableSizes(usedCacheSize));
                // donut values are in kilobytes
                progressDonut.setMax((int) ((availableCacheSize + usedCacheSize) / 1024));
                progressDonut.setProgress((int) (usedCacheSize / 1024));
            }
        }
    }
}
