/*
 * Drives the evaluator screen through the header's More popup and a single-choice status dialog,
 * then checks the choice on the server and in the popup once it is opened again. openMore taps the
 * header's more button and returns the newest popup's content. choose taps a view, finds the
 * offered item by its text and confirms with OK. Both helpers are static and package-visible so
 * other tests can call them. The server rule serves the whole class and is reset before each test,
 * so neither test starts from a status the other saved.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Erin opens Bob's interview, taps More, then the status, picks "On hold" and OK: the
 * server keeps it, and reopened Bob's More shows "On hold".
 */
@RunWith(RobolectricTestRunner.class)
public class CustomStatusTest {

    /**
     * A class rule, so one server serves both tests; seed() resets it between them.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Before
    public void seed() {
        // Runs before each test, so each test starts from a reset server rule instead of whatever
        // status or setting the previous test left.
        StandInServerRule.reset();
    }

    /** Taps More in the candidate's header; returns the popup's content. */
    static View openMore(Activity evaluator) {
        AppHost.press(RateQuestionTest.largeHeader(evaluator).findViewById(R.id.more));
        // The popup is read from the application's shadow, so it must be the newest one shown; the
        // assertion fails early if the tap opened none or it has already closed.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        return popup.getContentView();
    }

    /** In the choice dialog the view opened, picks the item and presses OK. */
    static void choose(View opener, String item) {
        AppHost.press(opener);
        // The opener must raise an AlertDialog as the newest dialog, or the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        ListView list = dialog.getListView();
        int row = -1;
        // Rows are matched on their String.valueOf text; if several rows match, the last index
        // wins, and -1 means the item is not offered.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                row = i;
            }
        }
        assertTrue(item + " not offered", row >= 0);
        // performItemClick needs the row's child view, whose index is the adapter row minus the
        // first visible position: row 3 with row 1 first visible is child 2. OK is pressed only
        // after the item is selected.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getAdapter().getItemId(row));
        AppHost.press(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void aChosenStatusIsKeptAndShown() {
        Activity evaluator = RateQuestionTest.openInterview("Bob Martins");
        choose(openMore(evaluator).findViewById(R.id.status_group), "On hold");
        // Polls the interview's server JSON until its customState object has id "2"; a missing
        // customState counts as not yet saved.
        RateQuestionTest.awaitServer("/positions/2001/interviews/5002/", new RateQuestionTest.ServerCheck() {
            @Override
            public boolean holds(String json) throws JSONException {
                JSONObject state = new JSONObject(json).optJSONObject("customState");
                return state != null && "2".equals(state.optString("id"));
            }
        });

        // reopened, Bob's More shows the server's status
        RateQuestionTest.openAgain(evaluator, "Alice Nguyen");
        // Switching to another interview and back makes the next popup come from a fresh opening
        // of this interview.
        RateQuestionTest.openAgain(evaluator, "Bob Martins");
        List<String> texts = AppHost.visibleTexts(openMore(evaluator));
        assertTrue(texts.toString(), texts.contains("On hold"));
    }

    /** More closed at once, before the server's answer arrives. */
    @Test
    public void moreClosedBeforeTheAnswerStillShowsTheStatus() {
        Activity evaluator = RateQuestionTest.openInterview("Bob Martins");
        // Delays server responses by 500 ms, so the popup is dismissed while the save is still
        // pending.
        StandInServerRule.setting("responseDelayMillis", "500");
        choose(openMore(evaluator).findViewById(R.id.status_group), "On hold");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        AppHost.settle();
        // The status must show in a newly opened popup, not in the dismissed one that held the
        // choice.
        List<String> texts = AppHost.visibleTexts(openMore(evaluator));
        assertTrue(texts.toString(), texts.contains("On hold"));
    }
}
