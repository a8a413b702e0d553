/*
 * Deletes the first note under an answer and checks the deletion on the server and in a reopened
 * notes view. The notes view comes from AnswerNotesTest.openNotes. The note is the first child of
 * its notes group, and its delete button raises an AlertDialog whose OK sends the deletion.
 * awaitServer polls the answer's comments JSON until the note's text is absent. Another candidate
 * is then opened and the first reopened, so the notes are read from a fresh view.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Erin opens the notes of Alice's first answer, taps delete on her note and confirms: the
 * server drops it, and reopened the answer's notes no longer list it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteNoteTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /**
     * The server path of the comments under the first answer; the poll reads this JSON.
     */
    private static final String ANSWER_NOTES = "/positions/2001/interviews/5001/answers/6001/comments/";

    @Test
    public void aConfirmedDeleteDropsTheNote() {
        Activity evaluator = RateQuestionTest.openInterview("Alice Nguyen");
        View notes = AnswerNotesTest.openNotes(evaluator, "Q1: Introduction");
        assertTrue(AppHost.visibleTexts(notes).contains("Good structure here."));
        // Takes child 0, so the checked note must be the first in the group.
        View note = ((ViewGroup) notes.findViewById(R.id.notes_group)).getChildAt(0);
        AppHost.press(note.findViewById(R.id.delete_note));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm != null && confirm.isShowing());
        AppHost.press(((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE));
        RateQuestionTest.awaitServer(ANSWER_NOTES, new RateQuestionTest.ServerCheck() {
            @Override
            public boolean holds(String json) {
                return !json.contains("Good structure here.");
            }
        });

        // reopened, the answer's notes no longer list it
        CandidateInterviewTest.tapCandidate(evaluator, "Bob Martins");
        // Moving to another candidate first makes the later reopening load the answer's notes
        // again.
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Bob Martins"));
        RateQuestionTest.openAgain(evaluator, "Alice Nguyen");
        List<String> texts = AppHost.visibleTexts(AnswerNotesTest.openNotes(evaluator, "Q1: Introduction"));
        assertFalse(texts.toString(), texts.contains("Good structure here."));
    }
}
