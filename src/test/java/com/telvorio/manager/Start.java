/*
 * Runs the app from its launcher through login and keeps a numbered PNG and the visible texts of
 * each screen it reaches. start() clears old screens, launches, and stops after the first screen
 * unless both the email and password properties are set. With them it types the email, presses
 * login and waits for an answer; if a password field then shows, it does the same with the
 * password and waits for the dashboard's list to fill. show() draws the window and any open
 * dialogs into one image, and outside() reports an intent that left the app.
 */
package com.telvorio.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README, `mvn -q test -Pstart`), not a test: runs the app from its launcher
 * under Robolectric against the stand-in server, saves each screen it reaches under target/screens/
 * and prints its texts. With -Demail= and -Dpassword= it logs in as a person would and shows the
 * dashboard. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * The limit handed to every AppHost.idleUntil wait below.
     */
    private static final long WAIT = 30000;
    /**
     * A relative path, so it lands under the directory the build runs in.
     */
    private static final File SCREENS = new File("target/screens");

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /**
     * Raised before each file is named, so files come out 01, 02, 03 in the order screens are
     * shown.
     */
    private int screens;

    @Test
    public void start() throws IOException {
        // listFiles returns null while the directory does not exist yet, as on a first run, so the
        // loop's null check skips the cleanup.
        File[] earlier = SCREENS.listFiles();
        for (int i = 0; earlier != null && i < earlier.length; i++) {
            earlier[i].delete();
        }
        System.out.println("Stand-in server: " + SERVER.getBaseUrl());
        final Activity login = AppHost.launch();
        show(login, "launcher");
        String email = System.getProperty("email");
        String password = System.getProperty("password");
        // Without both properties only the launcher screen is kept.
        if (email == null || password == null) {
            System.out.println("Give -Demail=... -Dpassword=... to log in (seeded: erin.evaluator@acme.example / Evaluate#2026).");
            return;
        }
        final View progress = login.findViewById(R.id.login_progress);
        final TextView passwordEdit = (TextView) login.findViewById(R.id.password_edit);
        // The same progress view serves the email step and the password step, so one condition
        // covers both answers. It holds once the spinner is hidden or once login has started
        // another activity.
        AppHost.Condition answered = new AppHost.Condition() {
            @Override
            public boolean holds() {
                return progress.getVisibility() != View.VISIBLE || AppHost.started(login).holds();
            }
        };

        AppHost.type((TextView) login.findViewById(R.id.email_edit), email);
        AppHost.press(login.findViewById(R.id.login_button));
        AppHost.idleUntil(answered, WAIT);
        show(login, "email checked");
        // No password field after the email step means the app answered some other way; outside()
        // prints where it went, if anywhere.
        if (!passwordEdit.isShown()) {
            outside(login);
            return;
        }

        AppHost.type(passwordEdit, password);
        AppHost.press(login.findViewById(R.id.login_button));
        AppHost.idleUntil(answered, WAIT);
        // A null here means login started no activity, as when the password is refused, so the
        // login screen is kept instead.
        final Activity dashboard = AppHost.next(login);
        if (dashboard == null) {
            show(login, "login answered");
            outside(login);
            return;
        }
        // The list is looked up on every check because it may not be in place yet; the wait's
        // result is not checked, so the dashboard is saved even on timeout.
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) dashboard.findViewById(R.id.listView);
                return list != null && list.isShown() && list.getChildCount() > 0;
            }
        }, WAIT);
        show(dashboard, "dashboard");
    }

    /** Prints where the app sent the person outside itself (browser, store), if it did. */
    private static void outside(Activity activity) {
        // Takes the next started intent off the shadow's queue.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent != null) {
            System.out.println("The app opened outside itself: " + intent.getAction() + " " + intent.getData());
        }
    }

    /** Saves the screen with its showing dialogs as PNG and prints its texts. */
    private void show(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        StringBuilder texts = new StringBuilder();
        for (String text : AppHost.visibleTexts(screen)) {
            texts.append("\n  ").append(text);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown-dialogs list can still hold dialogs that have since been dismissed.
            if (!dialog.isShowing()) {
                continue;
            }
            View window = dialog.getWindow().getDecorView();
            // Dims the whole image before each dialog with black at alpha 0x99 (153 of 255); a
            // second dialog darkens it again.
            canvas.drawARGB(0x99, 0, 0, 0);
            // save and restore keep one dialog's translation from shifting the next.
            canvas.save();
            // Centres the dialog: a 720-wide image and a 600-wide dialog give an x offset of 60.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
            texts.append("\n  dialog:");
            for (String text : AppHost.visibleTexts(window)) {
                texts.append("\n    ").append(text);
            }
        }
        SCREENS.mkdirs();
        // The third screen, "dashboard", becomes 03-dashboard.png.
        File file = new File(SCREENS, String.format("%02d-%s.png", ++screens, name.replace(' ', '-')));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screens + ", " + name + " (" + activity.getClass().getSimpleName() + ", " + file + "):" + texts);
    }
}
