/*
 * Logs in, waits for the positions list, then clicks options menu items directly through the
 * activity shadow and checks their effects. Autoplay is read back from a new UiState over the
 * AppState singleton, so the test checks the stored value rather than any check mark on the menu.
 * The saved-only item is toggled twice. After each toggle the test waits on the list's titles
 * instead of asserting at once, because the list changes some time after the click.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.UiState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard menu turns autoplay off and on (stored); "show saved interviews"
 * leaves only cached positions (none here), "show all" brings the list back.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardMenuTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void autoplayAndSavedOnlyToggle() {
        // The list loads after login, so the toggles wait for a known title before acting.
        final Activity dashboard = Dashboards.logIn("erin.evaluator@acme.example", "Evaluate#2026");
        Dashboards.await(dashboard, "positions", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return Dashboards.positionTitles(dashboard).contains("Senior Android Engineer");
            }
        });

        // The first click must turn autoplay off, which assumes it starts enabled; the second
        // click turns it back on.
        shadowOf(dashboard).clickMenuItem(R.id.action_auto_play);
        assertFalse(new UiState(AppState.getInstance()).getAutoPlayEnabled());
        shadowOf(dashboard).clickMenuItem(R.id.action_auto_play);
        assertTrue(new UiState(AppState.getInstance()).getAutoPlayEnabled());

        shadowOf(dashboard).clickMenuItem(R.id.action_show_offline_only);
        Dashboards.await(dashboard, "saved only", new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Nothing is saved for offline use in this test, so the saved-only list must be
                // empty.
                return Dashboards.positionTitles(dashboard).isEmpty();
            }
        });
        shadowOf(dashboard).clickMenuItem(R.id.action_show_offline_only);
        Dashboards.await(dashboard, "all again", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return Dashboards.positionTitles(dashboard).contains("Senior Android Engineer");
            }
        });
    }
}
