/*
 * Confirmation dialog for downloading one position, whose id is kept in the fragment arguments.
 * onCreateDialog inflates and binds the views. It then either restores the three texts saved by
 * onSaveInstanceState or, on a fresh start, starts a cache-size task and asks the download manager
 * for a size estimate. The estimate returns through onSyncComplete, which posts the size text and
 * spinner change to the Handler. The positive button starts the position download and the negative
 * one calls cancelAllDownloads.
 */
package com.telvorio.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.utils.Utils;
import com.telvorio.manager.R;
import com.telvorio.manager.model.SortedInterviews;

public class DownloadPositionFragment extends SyncDialogFragment
    implements DialogInterface.OnClickListener
{

    public DownloadPositionFragment()
    {
        // The Handler is bound to the looper of the thread that constructs the fragment, and
        // onSyncComplete posts its size update to it.
        handler = new Handler();
    }

    /**
     * Use this factory instead of the constructor: the id goes into the arguments, which the
     * system keeps when it recreates the fragment.
     */
    public static DownloadPositionFragment getInstance(String positionId)
    {
        DownloadPositionFragment fragment = new DownloadPositionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("position", positionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public String getPositionId()
    {
        // Needs the arguments set by getInstance; without them getArguments() returns null and
        // this call throws.
        return getArguments().getString("position");
    }

    public Position getPosition()
    {
        return getGraph().getPosition(getPositionId());
    }

    public String getUserAgent()
    {
        return RestClient.getUserAgent(getActivity());
    }

    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The views exist only after onCreateDialog has bound them; saving their texts lets a
        // recreated dialog skip a new estimate.
        if (interviewCount != null)
        {
            bundle.putString("interview_count", interviewCount.getText().toString());
            bundle.putString("estimated_size", estimatedSize.getText().toString());
            bundle.putString("available_space", availableSpace.getText().toString());
        }
    }

    public Dialog onCreateDialog(Bundle bundle)
    {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), getTheme());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater().cloneInContext(contextThemeWrapper);
        String interviewCountText = "";
        String estimatedSizeText = "";
        String availableSpaceText = "";
        // restore the texts shown before the dialog was recreated
        boolean restored = false;
        if (bundle != null)
        {
            // Only interview_count is checked, since onSaveInstanceState writes all three keys
            // together.
            boolean hasSavedState = bundle.containsKey("interview_count");
            restored = false;
            if (hasSavedState)
            {
                restored = true;
                interviewCountText = bundle.getString("interview_count");
                estimatedSizeText = bundle.getString("estimated_size");
                availableSpaceText = bundle.getString("available_space");
            }
        }
        // inflateView binds the Butter Knife fields, so the setText calls must come after it.
        View view = inflateView(layoutInflater, null, bundle);
        interviewCount.setText(interviewCountText);
        estimatedSize.setText(estimatedSizeText);
        availableSpace.setText(availableSpaceText);
        int visibility;
        // A restored size text longer than one character means the estimate already arrived, so
        // the spinner is hidden (8 is View.GONE); otherwise it shows (0 is View.VISIBLE).
        if (estimatedSizeText.length() > 1)
            visibility = 8;
        else
            visibility = 0;
        estimatedProgress.setVisibility(visibility);
        if (!restored)
        {
            (new Utils.CacheSizeAsyncTask(availableSpace)).execute(new Void[0]);
            // The result is expected back in onSyncComplete as an event described as
            // "file_size_estimate".
            getState().getDownloadManager().estimateDownloadSize(getActivity(), getPosition());
        }
        AlertDialog alertDialog = (new AlertDialog.Builder(contextThemeWrapper)).setView(view).setTitle(R.string.position_download_title).setPositiveButton(R.string.download, this).setNegativeButton(android.R.string.cancel, this).create();
        alertDialog.requestWindowFeature(1);
        return alertDialog;
    }

    public View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        View view = layoutInflater.inflate(R.layout.dialog_download_position, viewGroup, false);
        ButterKnife.bind(this, view);
        return view;
    }

    public void onClick(DialogInterface dialogInterface, int which)
    {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
            getState().getDownloadManager().downloadPosition(getActivity(), getPosition());
            break;

        case DialogInterface.BUTTON_NEGATIVE: 
            // Cancel calls cancelAllDownloads(true) on the download manager rather than anything
            // tied to this position.
            getState().getDownloadManager().cancelAllDownloads(true);
            break;
        }
    }

    public void onSyncComplete(SyncComplete syncComplete)
    {
        // checkParent limits this branch to events for this position; the modified object must
        // then be a Long byte count or the cast throws.
        if (syncComplete.checkParent(getPosition()) && "file_size_estimate".equals(syncComplete.getDescription()))
        {
            final long size = ((Long)syncComplete.getModifiedObject()).longValue();
            handler.post(new Runnable() {

                public void run()
                {
                    estimatedSize.setText(Utils.prettyFileSize(size));
                    // INVISIBLE, so the spinner keeps its layout space.
                    estimatedProgress.setVisibility(View.INVISIBLE);
                }

            });
        } else
        if (syncComplete.getModifiedObject() instanceof SortedInterviews)
        {
            SortedInterviews sortedInterviews = (SortedInterviews)syncComplete.getModifiedObject();
            // The positions are compared by reference, so the count changes only when the event
            // carries the same Position object the graph returns.
            if (getPosition() == sortedInterviews.getPosition())
                interviewCount.setText("" + sortedInterviews.getLastSortedList().size());
        }
    }

    public void onSyncQueuedUpForLater(SyncRequest syncRequest)
    {
    }

    private static final String ARG_POSITION = "position";
    private static final String TAG = "DownloadPositionFragment";
    @Bind(R.id.available_space)
    TextView availableSpace;
    @Bind(R.id.estimated_progress)
    View estimatedProgress;
    @Bind(R.id.estimated_size)
    TextView estimatedSize;
    Handler handler;
    @Bind(R.id.interview_count)
    TextView interviewCount;
}
