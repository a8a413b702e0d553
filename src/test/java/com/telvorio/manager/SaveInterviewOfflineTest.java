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

import com.telvorio.api.model.evaluator.Interview;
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
 * On mobile data Erin saves Alice's interview from its header: the app warns that it
 * waits for Wi-Fi, and saves her videos once Wi-Fi is there; the same header action then offers
 * to delete them, and Delete does.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveInterviewOfflineTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @After
    public void tearDown() {
        AppHost.settle();
    }

    private static int videoFiles() {
        String[] files = new File(Interview.getCacheDir(), "5001").list();
        return files == null ? 0 : files.length;
    }

    private static void tapSave(Activity evaluator) {
        AppHost.press(WorkOfflineTest.largeHeader(evaluator).findViewById(R.id.make_available_offline));
    }

    @Test
    public void anInterviewIsSavedOnWifiAndDeletedFromItsHeader() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadPositionTest.network(ConnectivityManager.TYPE_MOBILE);
        final Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        CandidateInterviewTest.tapCandidate(evaluator, "Alice Nguyen");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Alice Nguyen", "Q1: Introduction"));

        tapSave(evaluator);
        DialogFragment warning = DownloadPositionTest.dialog(evaluator, "frag_wifi_warning");
        assertNotNull(warning);
        AppHost.press(((AlertDialog) warning.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, videoFiles());

        WorkOfflineTest.network(evaluator, ConnectivityManager.TYPE_WIFI);
        final Interview alice = AppState.getInstance().getGraph().getInterview("5001");
        Dashboards.await("the interview was not saved", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return alice.getCache().isCached() && !AppState.getInstance().getDownloadManager().isDownloading(alice);
            }
        });
        assertTrue(videoFiles() > 0);

        tapSave(evaluator);
        DialogFragment delete = DownloadPositionTest.dialog(evaluator, "frag_delete_cached_videos");
        assertNotNull(delete);
        AppHost.press(((AlertDialog) delete.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Dashboards.await("videos left", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return videoFiles() == 0;
            }
        });
    }
}
