package com.telvorio.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Erin opens the notes of Alice's video answer and taps add: the notes screen opens over
 * the video (no good/bad buttons); she writes a note and submits: the screen closes and the server
 * keeps the note on that answer, which
 * lists it when reopened.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoNoteTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void aNoteWrittenOverTheVideoIsKeptOnTheAnswer() {
        final Activity evaluator = RateQuestionTest.openInterview("Alice Nguyen");
        AppHost.press(AnswerNotesTest.openNotes(evaluator, "Q1: Introduction").findViewById(R.id.add_note));
        assertTrue(AppHost.idleUntil(AppHost.started(evaluator), PositionCandidatesTest.WAIT));
        final Activity notes = AppHost.next(evaluator);
        assertTrue(String.valueOf(notes), notes instanceof NotesActivity);

        AppHost.type((TextView) notes.findViewById(R.id.notes), "Nice opening.");
        assertFalse(notes.findViewById(R.id.good_button).isShown() || notes.findViewById(R.id.bad_button).isShown());
        AppHost.press(notes.findViewById(R.id.submit));
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return notes.isFinishing();
            }
        }, PositionCandidatesTest.WAIT));
        String kept = RateQuestionTest.server("/positions/2001/interviews/5001/answers/6001/comments/");
        assertTrue(kept, kept.contains("Nice opening."));

        // reopened, the answer's notes list it
        RateQuestionTest.openAgain(evaluator, "Bob Martins");
        RateQuestionTest.openAgain(evaluator, "Alice Nguyen");
        List<String> texts = AppHost.visibleTexts(AnswerNotesTest.openNotes(evaluator, "Q1: Introduction"));
        assertTrue(texts.toString(), texts.contains("Nice opening."));
    }
}
