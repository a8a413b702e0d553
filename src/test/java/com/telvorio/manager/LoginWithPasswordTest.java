package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the launcher, a seeded user gives email, then a wrong password (invalid-credentials
 * message, still on the login screen), then the right one: the dashboard lists the user's
 * positions.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginWithPasswordTest {

    private static final long WAIT = 30000;

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void emailThenPasswordLogsInToThePositionsWrongPasswordStays() {
        final Activity login = AppHost.launch();
        assertTrue(login instanceof LoginActivity);
        final TextView password = (TextView) login.findViewById(R.id.password_edit);
        View button = login.findViewById(R.id.login_button);

        AppHost.type((TextView) login.findViewById(R.id.email_edit), "erin.evaluator@acme.example");
        AppHost.press(button);
        assertTrue("password field after the SSO check", AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return password.isShown();
            }
        }, WAIT));

        AppHost.type(password, "Wrong#2026");
        AppHost.press(button);
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return password.getError() != null;
            }
        }, WAIT));
        assertEquals(login.getString(R.string.invalid_credentials), password.getError().toString());
        assertTrue(password.isShown());
        assertFalse(login.isFinishing());
        assertNull(AppHost.next(login));

        AppHost.type(password, "Evaluate#2026");
        AppHost.press(button);
        assertTrue(AppHost.idleUntil(AppHost.started(login), WAIT));
        assertTrue(login.isFinishing());
        final Activity dashboard = AppHost.next(login);
        assertTrue(dashboard instanceof DashboardActivity);
        final List<String> titles = new ArrayList<>();
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                titles.clear();
                ListView list = (ListView) dashboard.findViewById(R.id.listView);
                ListAdapter adapter = list == null ? null : list.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    if (adapter.getItem(i) instanceof Position) {
                        titles.add(((Position) adapter.getItem(i)).title);
                    }
                }
                return titles.contains("Senior Android Engineer");
            }
        }, WAIT);
        assertTrue(titles.toString(), titles.contains("Senior Android Engineer"));
        assertTrue(titles.toString(), titles.contains("Customer Support Specialist"));
        assertTrue(titles.toString(), titles.contains("Engineering Manager (Live)"));
        // Sam's position and other accounts' positions are not Erin's
        assertFalse(titles.toString(), titles.contains("Data Analyst"));
        assertFalse(titles.toString(), titles.contains("Sales Lead"));
    }
}
