package com.telvorio.manager.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvorio.manager.EvaluatorActivity;
import com.telvorio.manager.services.ServiceSyncRequester;
import com.telvorio.manager.services.SyncService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part and a person's part under Robolectric, for the start command and the tests
 * that run the app from its launcher: opens the manifest's launcher activity and the activities it
 * starts, creates SyncService as Android does for the first activity that binds it, runs the main
 * looper (its clock following real time) until a screen shows what is expected (giving shown
 * TextureViews their SurfaceTexture as the renderer does), types into fields,
 * presses buttons and reads the texts on a screen.
 */
public final class AppHost {

    /** What a screen is waited for. */
    public interface Condition {
        boolean holds();
    }

    private static final List<String> INSTALL_TIME_PERMISSIONS = Arrays.asList(Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);

    private static Application servicesOf;
    private static ServiceController<SyncService> syncService;
    private static boolean syncServiceCreated;

    private AppHost() {
    }

    /** Starts the manifest's launcher activity with its MAIN intent, as the home screen does. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new AssertionError("the manifest has no launcher activity");
        }
        return launch(intent);
    }

    /** Starts the activity of the app an intent from outside names (a link the system resolved). */
    public static Activity launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // a device set not to show the last typed password character, so none is drawn or printed
        Settings.System.putInt(app.getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, 0);
        // Android grants the install-time permissions the manifest asks for; Robolectric grants none
        try {
            for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (INSTALL_TIME_PERMISSIONS.contains(permission)) {
                    shadowOf(app).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return open(intent);
    }

    /** True once the activity has started another one. */
    public static Condition started(final Activity activity) {
        return new Condition() {
            @Override
            public boolean holds() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        };
    }

    /**
     * Opens the activity of the app that the given one started last; null when it started none.
     * An intent for outside the app (a browser) stays for the caller to read.
     */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !from.getPackageName().equals(intent.getComponent().getPackageName())) {
            return null;
        }
        return open(shadowOf(from).getNextStartedActivity());
    }

    private static Activity open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Intent sync = new Intent(SyncService.ACTION_SYNC, null, app, SyncService.class);
        if (servicesOf != app) {
            // Robolectric connects a bindService only to a binder it was given beforehand
            // A new application is a new process: a sync service an earlier test created is gone
            ServiceSyncRequester.getInstance().onDestroySyncService();
            servicesOf = app;
            syncServiceCreated = false;
            syncService = Robolectric.buildService(SyncService.class, sync);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sync, sync.getComponent(), syncService.get().onBind(sync));
        }
        Activity activity;
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity class " + intent.getComponent(), e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (!syncServiceCreated && started.filterEquals(sync)) {
                // Android creates the service when an activity first starts it, not before; here
                // once the activity's connection has run, so the requests it lets run report to it
                syncServiceCreated = true;
                syncService.create();
            }
        }
        return activity;
    }

    /**
     * Runs the main looper, whose clock moves with real time, until the condition holds or the
     * timeout passes; results of network calls arrive from worker threads meanwhile.
     */
    public static boolean idleUntil(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            for (View root : rootViews()) {
                if (root.getContext().getApplicationContext() == RuntimeEnvironment.getApplication()) {
                    giveSurfaceTextures(root);
                }
            }
            if (condition.holds()) {
                return true;
            }
            if (now > end) {
                return false;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The root views of the windows on the screen. */
    @SuppressWarnings("unchecked")
    private static List<View> rootViews() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Android's renderer gives a TextureView its SurfaceTexture when it first draws it on a shown
     * window, and tells its listener; Robolectric draws none, so each shown one of the evaluator
     * screen (the answer player, its full screen and pop-out) without gets it here.
     */
    private static void giveSurfaceTextures(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextureView && view.getContext() instanceof EvaluatorActivity
                && !((TextureView) view).isAvailable() && view.isAttachedToWindow()) {
            TextureView textureView = (TextureView) view;
            SurfaceTexture texture = new SurfaceTexture(false);
            textureView.setSurfaceTexture(texture);
            if (textureView.getSurfaceTextureListener() != null) {
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaceTextures(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Waits until the app's sync requests have all run and their results are shown (three looks in
     * a row find none): one still running when a test ends would report to its screens while the
     * next test runs, and an interview's rows are bound again as its requests come in.
     */
    public static void settle() {
        final ThreadPoolExecutor pool = ServiceSyncRequester.getInstance().getThreadPoolExecutor();
        final int[] quiet = {0};
        if (!idleUntil(new Condition() {
            @Override
            public boolean holds() {
                quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
                return quiet[0] >= 3;
            }
        }, 30000)) {
            throw new AssertionError("the app's sync requests keep running");
        }
    }

    /** Types into a field on the screen as a person does: it takes the focus and holds the text. */
    public static void type(TextView field, String text) {
        reachable(field);
        field.requestFocus();
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button on the screen as a person does. */
    public static void press(View button) {
        reachable(button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void reachable(View view) {
        if (!view.isShown() || !view.isEnabled()) {
            throw new AssertionError("not on the screen or not enabled: " + view);
        }
    }

    /**
     * The texts a person sees under the view, in drawing order: password characters as drawn, a
     * hint in brackets when its field is empty, an error after its field.
     */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence text = t.getText();
            if (text.length() > 0 && t.getTransformationMethod() != null) {
                text = t.getTransformationMethod().getTransformation(text, t);
            }
            if (text.length() > 0) {
                texts.add(text.toString());
            } else if (t.getHint() != null) {
                texts.add("[" + t.getHint() + "]");
            }
            if (t.getError() != null) {
                texts.add("(" + t.getError() + ")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
