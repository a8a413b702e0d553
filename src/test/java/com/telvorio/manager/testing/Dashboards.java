package com.telvorio.manager.testing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.R;

import java.util.ArrayList;
import java.util.List;

/** Steps the dashboard tests share: a seeded user logs in from the launcher; list contents. */
public final class Dashboards {

    public static final long WAIT = 30000;

    private Dashboards() {
    }

    /** From the launcher: email, Login, password, Login; returns the dashboard the login opens. */
    public static Activity logIn(String email, String password) {
        return logIn(AppHost.launch(), email, password);
    }

    /** On the given login screen: email, Login, password, Login; returns the dashboard it opens. */
    public static Activity logIn(Activity login, String email, String password) {
        final TextView passwordField = (TextView) login.findViewById(R.id.password_edit);
        AppHost.type((TextView) login.findViewById(R.id.email_edit), email);
        AppHost.press(login.findViewById(R.id.login_button));
        if (!AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return passwordField.isShown();
            }
        }, WAIT)) {
            throw new AssertionError("no password field");
        }
        AppHost.type(passwordField, password);
        AppHost.press(login.findViewById(R.id.login_button));
        if (!AppHost.idleUntil(AppHost.started(login), WAIT)) {
            throw new AssertionError("login opened nothing");
        }
        return AppHost.next(login);
    }

    /** The titles of the positions the list shows, in order (its footer aside). */
    public static List<String> positionTitles(Activity dashboard) {
        ListView list = (ListView) dashboard.findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Position) {
                titles.add(((Position) adapter.getItem(i)).title);
            }
        }
        return titles;
    }

    /** The first view of the class under the window of the activity (action bar included). */
    public static <T extends View> T find(Activity activity, Class<T> cls) {
        return find(activity.getWindow().getDecorView(), cls);
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view) && view.isShown()) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the condition holds; fails with the message and the list's titles if not. */
    public static void await(Activity list, String message, AppHost.Condition condition) {
        if (!AppHost.idleUntil(condition, WAIT)) {
            throw new AssertionError(message + ": " + positionTitles(list));
        }
    }

    /** Waits until the condition holds; fails with the message if it does not. */
    public static void await(String message, AppHost.Condition condition) {
        if (!AppHost.idleUntil(condition, WAIT)) {
            throw new AssertionError(message);
        }
    }
}
