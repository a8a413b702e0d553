/*
 * Downloads a position, opens it with no network, then deletes its videos twice: first through the
 * row's offline icon (cancelled), then through the row's more menu (confirmed). downloaded is
 * shared with other tests. It grants storage permission, sets Wi-Fi, logs in and confirms the
 * download dialog. It then waits until the position's cache is complete and no download for it
 * runs. videoFiles counts the files in one interview's cache folder and reads a missing folder as
 * zero. The after hook settles the app so work from one test does not run on into the next.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import java.io.File;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Erin downloads "Senior Android Engineer"; with the
 * network off the position and Alice's interview still open; then the row's offline icon and its
 * "more" menu offer to delete the videos, and Delete removes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeletePositionVideosTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @After
    public void tearDown() {
        AppHost.settle();
    }

    /** Erin logs in and downloads the position from its row; returns the dashboard once it is saved. */
    static Activity downloaded(final String positionId) {
        // Storage permission and a connected Wi-Fi network are both set before login, ahead of the
        // download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadPositionTest.network(ConnectivityManager.TYPE_WIFI);
        Activity dashboard = Dashboards.logIn("erin.evaluator@acme.example", "Evaluate#2026");
        AppHost.press(DownloadPositionTest.row(dashboard, positionId).findViewById(R.id.more));
        DownloadPositionTest.pick(dashboard.getString(R.string.download_position));
        DialogFragment confirm = DownloadPositionTest.dialog(dashboard, "frag_download_position");
        AppHost.press(((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // A complete cache is not enough; the wait also requires the download manager to have
        // stopped for this position, so callers find it idle.
        Dashboards.await("the position was not saved", new AppHost.Condition() {
            @Override
            public boolean holds() {
                AppState state = AppState.getInstance();
                Position position = state.getGraph().getPosition(positionId);
                return position.getCache().isComplete(state.getGraph()) && !state.getDownloadManager().isDownloading(position);
            }
        });
        return dashboard;
    }

    private static int videoFiles(String interviewId) {
        // File.list returns null when the folder does not exist, which counts as 0 files.
        String[] files = new File(Interview.getCacheDir(), interviewId).list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void aSavedPositionOpensOfflineAndItsVideosAreDeletedFromItsRow() {
        final Activity dashboard = downloaded("2001");
        assertTrue(videoFiles("5001") > 0);

        // With no network, the position and its interview must still open from the saved data.
        WorkOfflineTest.network(dashboard, null);
        ListView list = (ListView) dashboard.findViewById(R.id.listView);
        int row = list.getPositionForView(DownloadPositionTest.row(dashboard, "2001"));
        // Clicks the position's row by adapter position; the child index is offset by the first
        // visible position, and the row index is also passed as the id.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        // Waits until the dashboard starts another activity, then takes that activity as the
        // evaluator screen.
        assertTrue(AppHost.idleUntil(AppHost.started(dashboard), Dashboards.WAIT));
        Activity evaluator = AppHost.next(dashboard);
        CandidateInterviewTest.tapCandidate(evaluator, "Alice Nguyen");
        // Both questions must show with no network, so the interview comes from the download.
        assertTrue(CandidateInterviewTest.details(evaluator).toString(),
                CandidateInterviewTest.detailsShow(evaluator, "Alice Nguyen", "Q1: Introduction", "Q2: A hard bug"));
        // Closes the evaluator so the test works on the dashboard rows again.
        evaluator.finish();

        // the offline icon opens the stats dialog; cancel keeps the videos
        AppHost.press(DownloadPositionTest.row(dashboard, "2001").findViewById(R.id.make_available_offline));
        // For a saved position, the offline icon raises this delete dialog; its negative button
        // must leave the files in place.
        DialogFragment delete = DownloadPositionTest.dialog(dashboard, "frag_delete_cached_position");
        assertNotNull(delete);
        AppHost.press(((AlertDialog) delete.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(videoFiles("5001") > 0);

        // a saved position's "more" menu offers only the deletion
        AppHost.press(DownloadPositionTest.row(dashboard, "2001").findViewById(R.id.more));
        // Counted through the newest ListPopupWindow's adapter; exactly one entry means the menu
        // no longer offers a download.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView().getAdapter().getCount());
        DownloadPositionTest.pick(dashboard.getString(R.string.delete_videos));
        delete = DownloadPositionTest.dialog(dashboard, "frag_delete_cached_position");
        AppHost.press(((AlertDialog) delete.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // Deleting the position must empty the folders of both of its interviews, 5001 and 5002.
        Dashboards.await("videos left", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return videoFiles("5001") == 0 && videoFiles("5002") == 0;
            }
        });
    }
}
