/*
 * Tests the dashboard's download path from a position's more menu and supplies helpers that other
 * tests call: logIn, row, pick, network and dialog. row polls the dashboard's list for the visible
 * child whose adapter item is the Position with the given id. pick clicks the popup entry whose
 * adapter item equals the label. network sets the active network info on the ConnectivityManager
 * shadow, and dialog finds a support DialogFragment by tag. Each test sets permission and network
 * before logIn and keeps the dashboard in a field, so the after hook can log out from it. The
 * cases are a full download, a cancelled estimate that keeps saved videos, a video answered with
 * 404, and a mobile network that gets the Wi-Fi estimate warning.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * From the dashboard, a position's "more" menu, Download, and the download dialog's
 * Download button: the position's video answers land in the app's storage while the ongoing
 * download notification shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadPositionTest {

    /**
     * Upper bound of 30 s for the row lookup and for this class's logout wait.
     */
    private static final long WAIT = 30000;

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    static Activity logIn() {
        return Dashboards.logIn("erin.evaluator@acme.example", "Evaluate#2026");
    }

    /** The row view of the position on the dashboard's list, once listed. */
    static View row(final Activity dashboard, final String positionId) {
        final View[] row = new View[1];
        // The list fills some time after login, so the lookup is retried until the row appears or
        // WAIT runs out; the assertion fails if it never appears.
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) dashboard.findViewById(R.id.listView);
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    // Child i shows adapter item firstVisible + i, so the id is checked on that
                    // adapter item rather than on the view.
                    Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                    if (item instanceof Position && positionId.equals(((Position) item).id)) {
                        row[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        }, WAIT));
        return row[0];
    }

    /** Picks the labelled entry of the popup menu last shown. */
    static void pick(String label) {
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertNotNull(popup);
        ListAdapter adapter = popup.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches with equals on the adapter item, so the items must be the label strings
            // themselves.
            if (label.equals(adapter.getItem(i))) {
                popup.performItemClick(i);
                // An always-true condition and a 0 ms limit, so nothing is waited for after the
                // click.
                AppHost.idleUntil(new AppHost.Condition() {
                    @Override
                    public boolean holds() {
                        return true;
                    }
                }, 0);
                return;
            }
        }
        // Reached only when no entry matches; the failure names the missing label.
        throw new AssertionError("no " + label + " in the menu");
    }

    /** Puts the device on a connected network of the type (ConnectivityManager.TYPE_*), or on none. */
    static void network(Integer type) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null clears the active network; any other value gives a connected network of that type,
        // such as TYPE_MOBILE in the Wi-Fi warning test.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static DialogFragment dialog(Activity activity, String tag) {
        // Returns null when no fragment has the tag, which lets tests check that a dialog was not
        // shown; the cast requires a FragmentActivity.
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * AppState outlives Robolectric's application as a process singleton: the user logs out and
     * is forgotten, so the next test's application starts as a new process does.
     */
    private Activity dashboard;

    @After
    public void logOut() {
        // The reset and the cancellation come before logout, so neither a server setting nor a
        // download outlasts the test.
        StandInServerRule.reset();
        final AppState state = AppState.getInstance();
        state.getDownloadManager().cancelAllDownloads(false);
        // Logs out from this test's dashboard, then waits up to WAIT for the auth token to become
        // null.
        state.logout(dashboard);
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return state.getAuthToken() == null;
            }
        }, WAIT);
        // Clears the stored login credentials only after the logout has completed.
        state.setLoginCredentials(null);
    }

    @Test
    public void downloadingAPositionStoresItsVideosAndShowsTheNotification() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        network(ConnectivityManager.TYPE_WIFI);
        dashboard = logIn();
        // A login on Wi-Fi must land on the dashboard.
        assertTrue(dashboard instanceof DashboardActivity);
        View row = row(dashboard, "2001");
        AppHost.press(row.findViewById(R.id.more));
        pick(dashboard.getString(R.string.download_position));

        DialogFragment confirm = dialog(dashboard, "frag_download_position");
        assertNotNull(confirm);
        AppHost.press(((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        // The flag accumulates: once any ongoing notification is seen, notified stays true even if
        // that notification is gone by the time the files show.
        final NotificationManager notifications = (NotificationManager) dashboard.getSystemService(Context.NOTIFICATION_SERVICE);
        final boolean[] notified = new boolean[1];
        // The first interview's folder under the cache directory must gain files.
        final File dir = new File(Interview.getCacheDir(), "5001");
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                for (Notification n : shadowOf(notifications).getAllNotifications()) {
                    notified[0] |= (n.flags & Notification.FLAG_ONGOING_EVENT) != 0;
                }
                String[] files = dir.list();
                return files != null && files.length > 0 && notified[0];
            }
        }, WAIT));
    }

    @Test
    public void cancellingTheEstimateOfAPartlySavedPositionKeepsItsSavedVideos() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        network(ConnectivityManager.TYPE_WIFI);
        dashboard = logIn();
        View row = row(dashboard, "2001");
        ListView list = (ListView) dashboard.findViewById(R.id.listView);
        // Opens the position from its row to reach the first candidate's interview.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Activity evaluator = AppHost.next(dashboard);
        CandidateInterviewTest.tapCandidate(evaluator, "Alice Nguyen");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Alice Nguyen", "Q1: Introduction"));
        // her second video is still on its way when the dialog opens
        StandInServerRule.setting("videoDelayMillis", "3000");
        // Starts saving this candidate's interview from the large header's offline button.
        AppHost.press(WorkOfflineTest.largeHeader(evaluator).findViewById(R.id.make_available_offline));
        final Interview alice = AppState.getInstance().getGraph().getInterview("5001");
        Dashboards.await("no video saved", new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Waits until video 0 is saved; the await's message names the failure.
                return alice.getCache().isVideoCached(0);
            }
        });
        // and the dialog's estimate still runs when Cancel is pressed
        StandInServerRule.setting("responseDelayMillis", "300");
        AppHost.press(row.findViewById(R.id.more));
        pick(dashboard.getString(R.string.download_position));
        final AlertDialog confirm = (AlertDialog) dialog(dashboard, "frag_download_position").getDialog();
        Dashboards.await("no interview count", new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Showing the dialog is not enough: its interview count must be filled in before
                // Cancel.
                return ((TextView) confirm.findViewById(R.id.interview_count)).length() > 0;
            }
        });
        AppHost.press(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
        // Cancelling the estimate must leave the already saved video 0 in place.
        assertTrue("the saved videos were deleted", alice.getCache().isVideoCached(0));
    }

    @Test
    public void aVideoTheServerAnswers404IsNotStored() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        network(ConnectivityManager.TYPE_WIFI);
        // The server answers 404 for video files; the download must end without storing them.
        StandInServerRule.setting("fail.videoFile", "404");
        dashboard = logIn();
        AppHost.press(row(dashboard, "2001").findViewById(R.id.more));
        pick(dashboard.getString(R.string.download_position));
        AppHost.press(((AlertDialog) dialog(dashboard, "frag_download_position").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        final Position position = AppState.getInstance().getGraph().getPosition("2001");
        // Waits for the download to stop before the cache is checked.
        Dashboards.await("the download does not end", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !AppState.getInstance().getDownloadManager().isDownloading(position);
            }
        });
        assertFalse("the 404 answer was stored as a video",
                AppState.getInstance().getGraph().getInterview("5001").getCache().isVideoCached(0));
    }

    @Test
    public void wifiOnlyWithoutWifiGivesTheEstimateUnavailableDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Connected over mobile only, with no Wi-Fi network.
        network(ConnectivityManager.TYPE_MOBILE);
        dashboard = logIn();
        AppHost.press(row(dashboard, "2001").findViewById(R.id.more));
        pick(dashboard.getString(R.string.download_position));
        // The warning fragment must exist and the download dialog's tag must be absent.
        assertNotNull(dialog(dashboard, "frag_wifi_estimate_warning"));
        assertNull(dialog(dashboard, "frag_download_position"));
    }
}
