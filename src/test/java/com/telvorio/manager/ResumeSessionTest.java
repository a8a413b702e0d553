/*
 * Each test writes a saved session into the secured preference store and has AppState reload it,
 * then launches the login screen and checks where it leads. A token the server knows leads online
 * to the dashboard listing a position. With no active network, the dashboard opens in offline
 * mode. An unknown token leaves the login screen open with the password field shown. One server
 * rule serves the whole class and is reset before each test.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A session saved by an earlier run (host, user, token) resumes at start: the launcher
 * goes straight to the dashboard with the user's positions; offline it opens the offline
 * dashboard; a token the server no longer knows asks for the password.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeSessionTest {

    /**
     * Bound passed to every AppHost.idleUntil wait here; ResetPasswordTest uses it too.
     */
    static final long WAIT = 30000;

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Before
    public void seed() {
        // Runs before every test, so each one starts from the rule's reset state rather than what
        // an earlier test left on the server.
        StandInServerRule.reset();
    }

    /** Stores the session as an earlier run's AppState.quickSave did and restores it as a start does. */
    static void savedSession(String token) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the quickRestore call below reads these values; the
        // token is the only value that differs between the tests.
        SecuredPreferenceStore.getSharedInstance(app).edit()
                .putString("host", SERVER.getBaseUrl())
                .putString("username", "erin.evaluator@acme.example")
                .putString("auth_token", token)
                .putString("auth_token_id", "1001")
                .putBoolean("auto_login", true)
                .commit();
        // Loads the stored keys into the AppState singleton before the launcher starts, so the
        // launch sees the session.
        AppState.getInstance().quickRestore();
    }

    static boolean showsPosition(final Activity dashboard, final String title) {
        return AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The list or its adapter can still be null while the dashboard is loading; the
                // loop then finds nothing, returns false and idleUntil polls again.
                ListView list = (ListView) dashboard.findViewById(R.id.listView);
                ListAdapter adapter = list == null ? null : list.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    // Items that are not Position objects are skipped, so other rows in the list
                    // never match a title.
                    if (adapter.getItem(i) instanceof Position && title.equals(((Position) adapter.getItem(i)).title)) {
                        return true;
                    }
                }
                return false;
            }
        }, WAIT);
    }

    @Test
    public void storedTokenResumesToTheDashboard() throws Exception {
        savedSession("seed-token-erin-0123456789abcdef");
        Activity login = AppHost.launch();
        // The e-mail field already holds the restored username right after launch, before any
        // waiting.
        assertEquals("erin.evaluator@acme.example", ((TextView) login.findViewById(R.id.email_edit)).getText().toString());
        // Waits until the login screen has started another activity, which AppHost.next then
        // returns.
        assertTrue(AppHost.idleUntil(AppHost.started(login), WAIT));
        Activity dashboard = AppHost.next(login);
        assertTrue(dashboard instanceof DashboardActivity);
        assertTrue(showsPosition(dashboard, "Senior Android Engineer"));
        assertFalse(AppState.getInstance().isOfflineMode());
    }

    @Test
    public void offlineStartOpensTheOfflineDashboard() throws Exception {
        savedSession("seed-token-erin-0123456789abcdef");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the launch see no connection, which the test expects to
        // switch the app to offline mode.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity login = AppHost.launch();
        assertTrue(AppHost.idleUntil(AppHost.started(login), WAIT));
        assertTrue(AppHost.next(login) instanceof DashboardActivity);
        assertTrue(AppState.getInstance().isOfflineMode());
    }

    @Test
    public void expiredTokenAsksForThePassword() throws Exception {
        savedSession("expired-token-0000");
        final Activity login = AppHost.launch();
        final TextView password = (TextView) login.findViewById(R.id.password_edit);
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return password.isShown();
            }
        }, WAIT));
        // The login screen must stay open rather than finish when the token is refused.
        assertFalse(login.isFinishing());
    }
}
