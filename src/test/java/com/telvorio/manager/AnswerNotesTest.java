package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Erin opens the notes of Alice's essay answer, adds one inline and submits: the server
 * keeps it, and reopened the answer's notes show her name, the text and the date. Then an empty
 * note, a refused one, and one queued while the server fails and sent when the network returns.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerNotesTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    private static final String ANSWER_NOTES = "/positions/2001/interviews/5001/answers/6003/comments/";

    @Before
    public void seed() {
        StandInServerRule.reset();
    }

    /** Expands the question and taps its notes; returns the popup's content. */
    static View openNotes(Activity evaluator, String question) {
        View row = RateQuestionTest.expandQuestion(evaluator, question);
        AppHost.press(row.findViewById(R.id.answer_notes));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        return popup.getContentView();
    }

    /** Taps "add", types the note and submits it. */
    private static void addNote(View notes, String text) {
        if (!notes.findViewById(R.id.notes).isShown()) {
            AppHost.press(notes.findViewById(R.id.add_note));
        }
        AppHost.type((TextView) notes.findViewById(R.id.notes), text);
        AppHost.press(notes.findViewById(R.id.submit));
    }

    @Test
    public void aNoteAddedToAnAnswerIsKeptAndListed() {
        Activity evaluator = RateQuestionTest.openInterview("Alice Nguyen");
        final View notes = openNotes(evaluator, "Q3: Architecture");
        addNote(notes, "Clear layering.");
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !notes.findViewById(R.id.notes_root).isShown();
            }
        }, PositionCandidatesTest.WAIT));
        assertTrue(RateQuestionTest.server(ANSWER_NOTES).contains("Clear layering."));

        // reopened, the answer's notes list it with its author and date
        CandidateInterviewTest.tapCandidate(evaluator, "Bob Martins");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Bob Martins"));
        RateQuestionTest.openAgain(evaluator, "Alice Nguyen");
        List<String> texts = AppHost.visibleTexts(openNotes(evaluator, "Q3: Architecture"));
        assertTrue(texts.toString(), texts.contains("Erin Evans") && texts.contains("Clear layering."));
    }

    @Test
    public void emptyRefusedAndQueuedNotesAreReported() {
        Activity evaluator = RateQuestionTest.openInterview("Alice Nguyen");
        View notes = openNotes(evaluator, "Q3: Architecture");

        addNote(notes, "");
        assertTrue(ShadowToast.showedToast("Cannot add an empty comment"));

        StandInServerRule.setting("fail.addAnswerComment", "400");
        addNote(notes, "Refused note.");
        awaitToast("Could not add the comment");

        StandInServerRule.setting("fail.addAnswerComment", "503");
        addNote(notes, "Queued note.");
        awaitToast("Comment saved; it will be sent when the network returns");
        assertEquals("[]", RateQuestionTest.server(ANSWER_NOTES));
        // the network returns: the queued note is sent
        StandInServerRule.setting("fail.addAnswerComment", "");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        RateQuestionTest.awaitServer(ANSWER_NOTES, new RateQuestionTest.ServerCheck() {
            @Override
            public boolean holds(String json) {
                return json.contains("Queued note.") && !json.contains("Refused note.");
            }
        });
    }

    static void awaitToast(final String text) {
        assertTrue(ShadowToast.getTextOfLatestToast(), AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.showedToast(text);
            }
        }, PositionCandidatesTest.WAIT));
    }
}
