/*
 * Saves a position through DeletePositionVideosTest.downloaded, switches the dashboard to
 * saved-only, then clears every download from the download manager's settings dialog. cachedBytes
 * sums the sizes of the files one level under Interview.getCacheDir(), the per-interview folders.
 * Its result is the precondition (above zero) and the end check (zero). The dialogs are found by
 * fragment tag through DownloadPositionTest.dialog, so the settings dialog is awaited before it is
 * used. The test ends by requiring that clearing also switched off the saved-only flag in UiState.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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

/**
 * With a position saved and only saved interviews shown, Erin opens the download
 * manager's settings, taps clear and confirms: every saved video is gone, the manager lists no
 * position and all interviews show again.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAllVideosTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @After
    public void tearDown() {
        // Settles the app after the test so that work the test started is not left pending.
        AppHost.settle();
    }

    private static long cachedBytes() {
        long bytes = 0;
        // listFiles returns null for a missing directory, and both loops treat null as no files,
        // so an absent cache counts as 0 bytes.
        File[] dirs = Interview.getCacheDir().listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            File[] files = dirs[i].listFiles();
            for (int j = 0; files != null && j < files.length; j++) {
                bytes += files[j].length();
            }
        }
        return bytes;
    }

    @Test
    public void clearingInTheSettingsDeletesEverySavedVideo() {
        Activity dashboard = DeletePositionVideosTest.downloaded("2001");
        shadowOf(dashboard).clickMenuItem(R.id.action_show_offline_only);
        assertTrue(AppState.getInstance().getUiState().getShowOnlySavedInterviews());
        assertTrue(cachedBytes() > 0);

        // clickMenuItem returns false when the item is not handled, so the assertion catches a
        // menu entry that does nothing.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_manage_downloads));
        final Activity manager = AppHost.next(dashboard);
        assertTrue(String.valueOf(manager), manager instanceof DownloadManagerActivity);
        // The message names the failure; the condition waits until the saved position is listed in
        // the manager.
        Dashboards.await(manager, "the saved position is not listed", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return Dashboards.positionTitles(manager).contains("Senior Android Engineer");
            }
        });

        assertTrue(shadowOf(manager).clickMenuItem(R.id.action_settings));
        // The settings dialog is a fragment shown after the click, so it is waited for rather than
        // read at once.
        Dashboards.await("no settings dialog", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return DownloadPositionTest.dialog(manager, "frag_download_settings") != null;
            }
        });
        DialogFragment settings = DownloadPositionTest.dialog(manager, "frag_download_settings");
        AppHost.press(settings.getDialog().findViewById(R.id.clear_group));
        // Pressing the clear row opens a second confirmation under its own tag, and only its
        // positive button deletes.
        DialogFragment confirm = DownloadPositionTest.dialog(manager, "frag_delete_all_cached_position");
        AppHost.press(((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        Dashboards.await(manager, "videos or positions left", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return cachedBytes() == 0 && Dashboards.positionTitles(manager).isEmpty();
            }
        });
        // Clearing everything must also switch the dashboard back from saved-only to all
        // interviews.
        assertFalse(AppState.getInstance().getUiState().getShowOnlySavedInterviews());
    }
}
