/*
 * Exercises the download manager screen along three paths. It is opened from the ongoing
 * notification's content intent and from the dashboard menu; an incomplete position is continued
 * and then discarded; and the notification's Cancel action stops a download. The helpers chain:
 * dashboard() sets storage permission and Wi-Fi and logs in, and download() starts a position's
 * download from its row and returns the ongoing notification. notification() reads the
 * notification with id 0, and rows() joins each visible row's texts for regex checks. The server's
 * videoDelayMillis setting slows the videos so a download is still running when the test acts on
 * it. After each test all downloads are cancelled and the server rule is reset.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.CacheState;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.views.DonutProgress;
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
 * The download manager, opened from the ongoing download notification or the
 * dashboard menu, lists the positions stored for offline use; an incomplete one is continued or
 * discarded from its row; the notification's Cancel stops a running download.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @After
    public void stopDownloads() {
        // Downloads are cancelled before the server reset, so a slow download from one test cannot
        // keep requesting into the next test.
        AppState.getInstance().getDownloadManager().cancelAllDownloads(false);
        StandInServerRule.reset();
    }

    /** Logs Erin in on Wi-Fi with storage allowed; returns the dashboard. */
    private static Activity dashboard() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadPositionTest.network(ConnectivityManager.TYPE_WIFI);
        return DownloadPositionTest.logIn();
    }

    /** Downloads the position from its dashboard row; returns the ongoing notification once shown. */
    private static Notification download(Activity dashboard, String positionId) {
        AppHost.press(DownloadPositionTest.row(dashboard, positionId).findViewById(R.id.more));
        DownloadPositionTest.pick(dashboard.getString(R.string.download_position));
        AlertDialog confirm = (AlertDialog) DownloadPositionTest.dialog(dashboard, "frag_download_position").getDialog();
        AppHost.press(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // A one-element array lets the anonymous condition hand the notification back out, because
        // a local captured by it must be final.
        final Notification[] ongoing = new Notification[1];
        Dashboards.await("ongoing download notification", new AppHost.Condition() {
            @Override
            public boolean holds() {
                ongoing[0] = notification();
                // The FLAG_ONGOING_EVENT bit must be set; any other notification under id 0 keeps
                // the wait going.
                return ongoing[0] != null && (ongoing[0].flags & Notification.FLAG_ONGOING_EVENT) != 0;
            }
        });
        return ongoing[0];
    }

    private static Notification notification() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0, or null if there is none; every notification
        // check in this class relies on that id.
        return shadowOf(notifications).getNotification(0);
    }

    private static void awaitNoNotification() {
        Dashboards.await("download notification gone", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return notification() == null;
            }
        });
    }

    /** The texts of the manager's rows, title and subtitle each. */
    private static String rows(Activity manager) {
        ListView list = (ListView) manager.findViewById(R.id.listView);
        StringBuilder texts = new StringBuilder();
        // Only child views are read, so rows scrolled off screen are left out. Each row's texts
        // end with ';', as in "[Senior Android Engineer,  812.4 KB - 5 videos];".
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.append(AppHost.visibleTexts(list.getChildAt(i))).append(';');
        }
        return texts.toString();
    }

    @Test
    public void notificationAndMenuOpenTheManagerListingTheStoredPosition() {
        StandInServerRule.setting("videoDelayMillis", "400");
        final Activity dashboard = dashboard();
        Notification ongoing = download(dashboard, "2001");
        // getSavedIntent gives the intent inside the content PendingIntent, which must name
        // DownloadManagerActivity; the test launches that intent itself.
        Intent tapped = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(DownloadManagerActivity.class.getName(), tapped.getComponent().getClassName());
        final Activity fromNotification = AppHost.launch(tapped);
        // the header's download donut follows the running download
        final DonutProgress active = (DonutProgress) fromNotification.findViewById(R.id.progress_donut);
        Dashboards.await("active download donut", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return active.isShown();
            }
        });
        // The notification must go away once the download ends.
        awaitNoNotification();

        shadowOf(dashboard).clickMenuItem(R.id.action_manage_downloads);
        final Activity manager = AppHost.next(dashboard);
        assertTrue(String.valueOf(manager), manager instanceof DownloadManagerActivity);
        // its five videos, under 1 MB: in KB, as the header writes such sizes
        assertTrue(rows(manager), AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return rows(manager).matches("\\[Senior Android Engineer,  [0-9.]+ KB - 5 videos\\];");
            }
        }, Dashboards.WAIT));
        final TextView used = (TextView) manager.findViewById(R.id.used_size);
        final DonutProgress usage = (DonutProgress) manager.findViewById(R.id.download_header_progress);
        Dashboards.await("used and available space", new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The used-size text and the usage progress fill in some time after the screen
                // opens, so they are awaited; the available-size text is then only asserted.
                return used.getText().length() > 0 && usage.getProgress() > 0;
            }
        });
        assertTrue(((TextView) manager.findViewById(R.id.available_size)).getText().length() > 0);
        // Progress below max: the stored videos must not fill all of the space.
        assertTrue(usage.getMax() > usage.getProgress());
    }

    @Test
    public void cancelInTheNotificationStopsTheDownload() throws PendingIntent.CanceledException {
        // each video sent slowly: the download still runs when Cancel is tapped
        StandInServerRule.setting("videoDelayMillis", "400");
        final Activity dashboard = dashboard();
        Notification ongoing = download(dashboard, "2001");
        // Customer Support Specialist waits behind it: Cancel stops it too
        download(dashboard, "2002");
        // The first interview's cache folder gains a file once the first slowed video arrives,
        // which shows the download is part-way through.
        final File first = new File(Interview.getCacheDir(), "5001");
        Dashboards.await("first video stored", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return first.list() != null && first.list().length > 0;
            }
        });
        // The first action must be Cancel; its title is checked against the string resource before
        // its intent is sent.
        Notification.Action cancel = ongoing.actions[0];
        assertEquals(dashboard.getString(R.string.cancel), cancel.title.toString());
        // Sends the action's PendingIntent directly, as a tap on it would.
        cancel.actionIntent.send();
        awaitNoNotification();
        // past the time the rest of the videos took: the download stays stopped, no longer asked for
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Never true, so idleUntil runs the full 2500 ms, enough time for the remaining
                // slowed videos to arrive if they were still being requested.
                return false;
            }
        }, 2500);
        assertNull(notification());
        // Both the running download and the queued one must be stopped and no longer marked as
        // requested.
        for (String id : new String[] {"2001", "2002"}) {
            Position position = AppState.getInstance().getGraph().getPosition(id);
            assertFalse(id, AppState.getInstance().getDownloadManager().isDownloading(position));
            assertFalse(id, position.getCache().isRequested());
        }
    }

    @Test
    public void anIncompletePositionIsContinuedThenDiscardedFromItsRow() {
        // one candidate stored alone leaves her position incomplete
        final Activity dashboard = dashboard();
        // Opens the position from its dashboard row, reaching the evaluator screen for the first
        // candidate.
        View row = DownloadPositionTest.row(dashboard, "2001");
        ListView positions = (ListView) dashboard.findViewById(R.id.listView);
        int index = positions.getPositionForView(row);
        positions.performItemClick(row, index, index);
        assertTrue(AppHost.idleUntil(AppHost.started(dashboard), Dashboards.WAIT));
        final Activity evaluator = AppHost.next(dashboard);
        CandidateInterviewTest.tapCandidate(evaluator, "Alice Nguyen");
        // Holder for the offline button found inside the condition; the details view may not exist
        // yet, and a null view keeps the wait going.
        final View[] offline = new View[1];
        Dashboards.await("download action", new AppHost.Condition() {
            @Override
            public boolean holds() {
                View details = CandidateInterviewTest.detailsView(evaluator);
                offline[0] = details == null ? null : details.findViewById(R.id.make_available_offline);
                return offline[0] != null && offline[0].getVisibility() == View.VISIBLE;
            }
        });
        // Stores only this candidate's interview, which leaves the position incomplete.
        offline[0].performClick();
        // The donut inside the button shows storage progress; full progress and no notification
        // mean the candidate is stored.
        final DonutProgress stored = (DonutProgress) offline[0].findViewById(R.id.progress_donut);
        Dashboards.await("candidate stored", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return stored.getProgress() == stored.getMax() && notification() == null;
            }
        });
        evaluator.finish();

        shadowOf(dashboard).clickMenuItem(R.id.action_manage_downloads);
        final Activity manager = AppHost.next(dashboard);
        assertTrue(rows(manager), AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // "Incomplete" before the size and 2 videos, those of the one stored candidate;
                // the size may be in KB or MB.
                return rows(manager).matches("\\[Senior Android Engineer, Incomplete [0-9.]+ [KM]B - 2 videos\\];");
            }
        }, Dashboards.WAIT));
        ListView list = (ListView) manager.findViewById(R.id.listView);
        // The row's download button continues the position through the same confirmation dialog
        // the dashboard uses.
        AppHost.press(list.getChildAt(0).findViewById(R.id.download));
        AlertDialog confirm = (AlertDialog) DownloadPositionTest.dialog(manager, "frag_download_position").getDialog();
        AppHost.press(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        final Position position = AppState.getInstance().getGraph().getPosition("2001");
        // Twice the usual wait, because the remaining videos are fetched here.
        assertTrue("download continued to the end", AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return position.getCache().getState(AppState.getInstance().getGraph()) == CacheState.COMPLETE
                        && notification() == null;
            }
        }, 2 * Dashboards.WAIT));

        // The manager is reopened from the dashboard so its rows are read after the download has
        // ended.
        shadowOf(dashboard).clickMenuItem(R.id.action_manage_downloads);
        final Activity again = AppHost.next(dashboard);
        assertTrue(rows(again), AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return rows(again).matches("\\[Senior Android Engineer,  [0-9.]+ [KM]B - 5 videos\\];");
            }
        }, Dashboards.WAIT));
        list = (ListView) again.findViewById(R.id.listView);
        // A complete position no longer shows its download button.
        assertFalse(list.getChildAt(0).findViewById(R.id.download).isShown());
        AppHost.press(list.getChildAt(0).findViewById(R.id.discard));
        confirm = (AlertDialog) DownloadPositionTest.dialog(again, "frag_delete_cached_position").getDialog();
        AppHost.press(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        Dashboards.await("list refreshed without the position", new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The empty-list view shows once the only stored position is gone.
                return again.findViewById(R.id.empty_offline_videos).isShown();
            }
        });
        // The interview's cache folder is removed, not just emptied.
        assertFalse(new File(Interview.getCacheDir(), "5001").exists());
    }
}
