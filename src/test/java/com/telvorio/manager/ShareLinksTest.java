package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * On Alice's interview Erin opens the public links: switching a link on gives the code the
 * server sends in its header, switching one off deletes it on the server, the link button copies
 * the viewer URL.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLinksTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    private static final String ALICE = "/api/v1/positions/2001/interviews/5001/";

    @Before
    public void seed() {
        StandInServerRule.reset();
    }

    /** Opens the candidate's interview and taps the header action with the id; returns the evaluator screen. */
    static Activity tapHeaderAction(String candidate, final int id) {
        final Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        CandidateInterviewTest.tapCandidate(evaluator, candidate);
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, candidate, "Q1: Introduction"));
        // the small header opens the large one, which holds the actions; tapped again if the
        // pane changed meanwhile (the candidate it showed before hers)
        final View[] action = new View[1];
        final long[] tapped = {0};
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                View details = CandidateInterviewTest.detailsView(evaluator);
                action[0] = details.findViewById(id);
                View small = details.findViewById(R.id.header_small);
                if (!action[0].isShown() && small.isShown() && System.currentTimeMillis() - tapped[0] > 3000) {
                    tapped[0] = System.currentTimeMillis();
                    AppHost.press(small);
                }
                return action[0].isShown();
            }
        }, PositionCandidatesTest.WAIT));
        AppHost.press(action[0]);
        return evaluator;
    }

    /** The popup shown last. */
    static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(window);
        return window.getContentView();
    }

    /** The row of the popup's list with the title. */
    static View row(String title) {
        ViewGroup rows = (ViewGroup) popup().findViewById(R.id.public_links);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = (TextView) rows.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.equals(t.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + ": " + AppHost.visibleTexts(popup()));
    }

    /** Waits until the row's link button is shown or gone. */
    static boolean linkShown(final String title, final boolean shown) {
        return AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return row(title).findViewById(R.id.public_link).isShown() == shown;
            }
        }, PositionCandidatesTest.WAIT);
    }

    /** Sends a request to the stand-in server as Erin; returns the status and body. */
    static String[] call(String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer seed-token-erin-0123456789abcdef");
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        c.disconnect();
        return new String[]{String.valueOf(status), body.toString("UTF-8")};
    }

    /** The public code the server keeps for the path, null if none. */
    static String serverCode(String path) throws Exception {
        String[] r = call("GET", path);
        assertEquals(r[1], "200", r[0]);
        JSONObject json = new JSONObject(r[1]);
        return json.isNull("code") ? null : json.getString("code");
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void switchingLinksOnAndOffReachesTheServerAndTheLinkIsCopied() throws Exception {
        tapHeaderAction("Alice Nguyen", R.id.public_link);
        assertTrue(linkShown("Interview", true));
        assertTrue(linkShown("Q1: Tell us about yourself.", false));

        // on: the code the server answers with in its header gives the row its link
        AppHost.press(row("Q1: Tell us about yourself.").findViewById(R.id.on_off_switch));
        assertTrue(linkShown("Q1: Tell us about yourself.", true));
        String code = serverCode(ALICE + "answers/6001/public-code/");
        assertNotNull(code);
        AppHost.press(row("Q1: Tell us about yourself.").findViewById(R.id.public_link));
        assertEquals(SERVER.getBaseUrl() + "/public/answers/" + code + "/", clipboard());
        assertTrue(ShadowToast.showedToast("Link copied to the clipboard"));

        AppHost.press(row("Interview").findViewById(R.id.public_link));
        assertEquals(SERVER.getBaseUrl() + "/public/interviews/PUB5001AAA/", clipboard());

        // off: the server forgets the interview's code
        AppHost.press(row("Interview").findViewById(R.id.on_off_switch));
        assertTrue(linkShown("Interview", false));
        assertEquals(null, serverCode(ALICE + "public-code/"));
    }

    @Test
    public void eachAnswerIsListedUnderItsOwnQuestion() {
        // Bob skipped Q5: his fifth answer is to Q6
        tapHeaderAction("Bob Martins", R.id.public_link);
        assertTrue(linkShown("Q6: Read two integers and print their sum.", false));
    }

    @Test
    public void aLinkTheServerNoLongerHasCannotBeSwitchedOff() throws Exception {
        tapHeaderAction("Alice Nguyen", R.id.public_link);
        assertTrue(linkShown("Q2: Describe the hardest bug you fixed.", true));
        // someone else switched it off meanwhile
        assertEquals("204", call("DELETE", ALICE + "answers/6002/public-code/")[0]);

        AppHost.press(row("Q2: Describe the hardest bug you fixed.").findViewById(R.id.on_off_switch));
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.showedToast("Could not change the public link");
            }
        }, PositionCandidatesTest.WAIT));
        assertEquals(null, serverCode(ALICE + "answers/6002/public-code/"));
    }
}
