/*
 * Checks that the Robolectric-built application boots as its manifest declares. The application
 * class must be TelvorioProApplication, and AppState must be built and tied to that application
 * before any test code touches it. SyncService must resolve from its action and share the same
 * AppState. The single MAIN/LAUNCHER activity must be LoginActivity, showing only the email field
 * and login button. Components are found through the package manager rather than named directly,
 * so a manifest that loses a filter or renames a component fails here.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.ServiceSyncRequester;
import com.telvorio.manager.services.SyncService;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * The app boots through its manifest: TelvorioProApplication builds AppState with its Dagger
 * component, SyncService starts from its manifest action, and the launcher activity named by the
 * manifest's MAIN/LAUNCHER filter opens on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBootTest {

    @ClassRule
    public static final StandInServerRule server = new StandInServerRule();

    @Test
    @SuppressWarnings("unchecked")
    public void appBootsAndTheLauncherShowsTheLoginScreen() throws Exception {
        // Robolectric instantiates the application class named in the manifest, so this instanceof
        // checks the manifest entry itself.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TelvorioProApplication);

        // No setup precedes this call, so a non-null state means the application built it during
        // startup.
        AppState state = AppState.getInstance();
        assertNotNull(state);
        assertSame(app, state.getApplicationContext());
        assertNotNull(state.getGraph());
        assertNotNull(state.getUiState());
        assertNotNull(state.getNetworkCache());
        assertNotNull(state.getDownloadManager());
        // The state must hold the process-wide requester singleton itself, not a separate
        // instance.
        assertSame(ServiceSyncRequester.getInstance(), state.getSyncRequester());
        // Nobody is logged in right after boot.
        assertNull(state.getUsername());

        // setPackage confines resolution to this app's own components.
        Intent sync = new Intent(SyncService.ACTION_SYNC).setPackage(app.getPackageName());
        // If no service filter matches, resolveService returns null and the next line fails with a
        // NullPointerException instead of an assertion message.
        ResolveInfo service = app.getPackageManager().resolveService(sync, 0);
        assertEquals(SyncService.class.getName(), service.serviceInfo.name);
        // Loading the class by its resolved name exercises the manifest entry; create() runs the
        // service's onCreate.
        ServiceController<SyncService> syncService = Robolectric.buildService(
                (Class<SyncService>) Class.forName(service.serviceInfo.name), sync).create();
        assertSame(state, syncService.get().getState());
        // the requester outlives this test's application: unhook it from this service
        syncService.destroy();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        String launcher = launchers.get(0).activityInfo.name;
        assertEquals(LoginActivity.class.getName(), launcher);
        // setup() drives the activity through create, start and resume, so the layout is inflated
        // before views are read.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher),
                new Intent(main).setClassName(app, launcher)).setup().get();

        TextView email = (TextView) activity.findViewById(R.id.email_edit);
        assertEquals(View.VISIBLE, email.getVisibility());
        assertEquals(app.getString(R.string.email), email.getHint().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
        // No password until the SSO check has ruled SSO out; no progress without auto login.
        assertEquals(View.GONE, activity.findViewById(R.id.password_edit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
    }
}
