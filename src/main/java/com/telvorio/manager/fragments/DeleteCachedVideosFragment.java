/*
 * Shows offline cache details for either one interview or a whole position. The mode depends on
 * whether the interview argument resolves to an interview. Video count and size arrive through the
 * OnCacheStatsAvailable callback, which hops to the UI thread, and free space is filled by a
 * CacheSizeAsyncTask. In position mode, an unfinished cache that is not downloading adds a footer
 * button to start or continue the download. OK deletes the matching downloads, and every dismissal
 * notifies the positions and download manager fragments.
 */
package com.telvorio.manager.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.model.evaluator.CacheState;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.utils.Utils;
import com.telvorio.manager.R;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.persist.AppState;

public class DeleteCachedVideosFragment extends BaseDialogFragment implements
		DialogInterface.OnClickListener, Interview.OnCacheStatsAvailable,
		View.OnClickListener {
	private static final String TAG = "DownloadPositionFragment";

	/**
	 * Argument keys; the interview id may be absent when the whole position is meant.
	 */
	private static final String ARG_POSITION = "position";
	private static final String ARG_INTERVIEW = "interview";

	@Bind(R.id.interview_count)
	TextView interviewCount;
	@Bind(R.id.estimated_size)
	TextView estimatedSize;
	@Bind(R.id.available_space)
	TextView availableSpace;
	@Bind(R.id.estimated_progress)
	View estimatedProgress;
	@Bind(R.id.line1)
	TextView numberOfVideos;
	@Bind(R.id.line2)
	TextView totalUsedSize;

	/**
	 * Stores both ids in the arguments Bundle so the getters below can resolve them again whenever
	 * they are needed.
	 */
	public static DeleteCachedVideosFragment getInstance(String positionId,
														 String interviewId) {
		DeleteCachedVideosFragment f = new DeleteCachedVideosFragment();
		Bundle args = new Bundle();
		args.putString(ARG_POSITION, positionId);
		args.putString(ARG_INTERVIEW, interviewId);
		f.setArguments(args);
		return f;
	}

	/**
	 * Returns the AppState singleton directly.
	 */
	@Override
	public AppState getState() {
		return AppState.getInstance();
	}

	public String getPositionId() {
		return getArguments().getString(ARG_POSITION);
	}

	public String getInterviewId() {
		return getArguments().getString(ARG_INTERVIEW);
	}

	public Position getPosition() {
		return getGraph().getPosition(getPositionId());
	}

	public Interview getInterview() {
		return getGraph().getInterview(getInterviewId());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context contextHack = new ContextThemeWrapper(getActivity(),
				getTheme());
		LayoutInflater inflater = getActivity().getLayoutInflater()
				.cloneInContext(contextHack);

		Position position = getPosition();
		Interview interview = getInterview();

		JsonGraph graph = getState().getGraph();

		// The mode is chosen by whether an interview was found; position-level stats also need the
		// graph.
		boolean deleteInterviews = interview != null;
		if (deleteInterviews) {
			interview.getCache().getStatsThreaded(this);
		} else {
			position.getCache().getStatsThreaded(graph, this);
		}

		// ButterKnife.bind inside inflateView fills the @Bind fields, so the setText calls that
		// follow depend on this line.
		View view = inflateView(inflater, null, savedInstanceState);

		numberOfVideos.setText(R.string.number_of_videos);
		totalUsedSize.setText(R.string.total_size_used);

		estimatedProgress.setVisibility(View.GONE);

		// The position is read in both modes, so the position id must resolve even when one
		// interview is targeted.
		CacheState state = position.getCache().getState(getGraph());

		boolean isPositionDownloading = getState().getDownloadManager()
				.isDownloading(position);
		// Adds the footer only in position mode, when the cache is unfinished and no download of
		// this position is running.
		if (state.isUnfinished() && !isPositionDownloading && !deleteInterviews) {
			// Example: COMPLETE_HAS_MORE shows the "has more now" text with a "download" button;
			// any other unfinished state shows "incomplete" with "continue download".
			boolean hasMore = state == CacheState.COMPLETE_HAS_MORE || state == CacheState.UNSTARTED_HAS_MORE;

			// Casts the inflated root, so the dialog layout's root must be a ViewGroup for the
			// footer to be appended.
			ViewGroup group = (ViewGroup) view;
			View footer = inflater.inflate(R.layout.view_cache_info_blurb, group, false);

			TextView text = (TextView) footer.findViewById(R.id.info_text);
			text.setText(hasMore ? R.string.position_downloaded_has_more_now
					: R.string.position_download_incomplete);

			TextView buttonDownload = (TextView) footer.findViewById(R.id.button_download);
			buttonDownload.setText(hasMore ? R.string.download : R.string.continue_download);
			buttonDownload.setOnClickListener(this);

			group.addView(footer);
		}

		// Writes the available storage figure into availableSpace once the task completes.
		Utils.CacheSizeAsyncTask cacheSizeAsyncTask = new Utils.CacheSizeAsyncTask(availableSpace);
		cacheSizeAsyncTask.execute();

		Dialog dialog = new AlertDialog.Builder(contextHack)
				.setView(view)
				.setTitle(R.string.offline_information)
				.setPositiveButton(R.string.delete_videos, this)
				.setNegativeButton(android.R.string.cancel, this)
				.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_download_position, container, false);
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Deletes the interview's downloads when one is targeted, otherwise the whole position's;
		// cancel does nothing.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Interview interview = getInterview();
			if (interview != null) {
				getState().getDownloadManager().deleteDownloads(interview);
			} else {
				getState().getDownloadManager().deleteDownloads(getPosition());
			}
		}
	}

	@Override
	public void onCacheStatsAvailable(final Interview.CacheStats stats) {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String s = Utils.prettyFileSize(stats.cacheSizeInBytes);
					// Concatenation turns the count into a String, since setText(int) would treat
					// the number as a resource id.
					interviewCount.setText("" + stats.videoCount);
					estimatedSize.setText(s);
				}
			});
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		FragmentManager manager = getFragmentManager();
		if (manager == null) {
			return;
		}

		PositionsFragment f = (PositionsFragment) manager
				.findFragmentByTag("frag_positions");
		if (f != null) {
			f.onDownloadDialogClosed();
		}

		DownloadManagerFragment downloadManagerFragment = (DownloadManagerFragment) manager
				.findFragmentByTag("frag_download_manager");
		if (downloadManagerFragment != null) {
			downloadManagerFragment.onDeleteComplete();
		}
	}

	@Override
	public void onClick(View v) {
		getState().getDownloadManager().downloadPosition(getActivity(),
				getPosition());
		dismiss();
	}
}
