package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Erin opens the question "A hard bug" and its full text: its own video plays in the
 * video viewer (no error, no retry), its document opens in the document viewer (the document's
 * address, with her token). When the video's address can't be fetched, the viewer shows its error
 * and retry; when a retry then plays the stream, both go away.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionMediaTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** Opens the question and its full text; returns the question's row. */
    private static View fullQuestion(Activity evaluator, String title) {
        View row = OtherAnswerTypesTest.openQuestion(evaluator, title);
        while (row.findViewById(R.id.view_more) == null) {
            row = (View) row.getParent();
        }
        AppHost.press(row.findViewById(R.id.view_more));
        return row;
    }

    /** Waits for the dialog fragment with the tag; returns its view. */
    private static View dialog(final Activity evaluator, final String tag) {
        final View[] view = new View[1];
        assertTrue(tag, AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                Fragment dialog = ((FragmentActivity) evaluator).getSupportFragmentManager().findFragmentByTag(tag);
                view[0] = dialog == null ? null : dialog.getView();
                return view[0] != null && view[0].isShown();
            }
        }, PositionCandidatesTest.WAIT));
        return view[0];
    }

    private static void await(final View view, final boolean shown) {
        assertTrue(String.valueOf(view), AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return view.isShown() == shown;
            }
        }, PositionCandidatesTest.WAIT));
    }

    @Test
    public void theQuestionsOwnVideoAndDocumentOpenInTheirViewers() {
        Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        CandidateInterviewTest.tapCandidate(evaluator, "Alice Nguyen");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Alice Nguyen", "Q2: A hard bug"));

        View question = fullQuestion(evaluator, "Q2: A hard bug");
        AppHost.press(question.findViewById(R.id.question_video));
        View video = dialog(evaluator, "frag_video_viewer");
        await(video.findViewById(R.id.progress_bar), false);
        assertFalse(video.findViewById(R.id.errorText).isShown());
        assertFalse(video.findViewById(R.id.uploadErrorButtonRetry).isShown());
        AppHost.press(video.findViewById(R.id.btnClose));

        AppHost.press(question.findViewById(R.id.question_document));
        View document = dialog(evaluator, "FRAG_DOCUMENT_VIEWER");
        assertTrue(AppHost.visibleTexts(document).contains("bug-report-template.txt"));
        WebView web = (WebView) document.findViewById(R.id.api_document_web);
        assertEquals(SERVER.getBaseUrl() + "/api/v1/documents/9003/", shadowOf(web).getLastLoadedUrl());
        String authorization = shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization");
        assertTrue(authorization, authorization.matches("Bearer \\S+"));
        AppHost.press(document.findViewById(R.id.btnClose));

        // the video's address can't be had: the viewer shows the error and offers a retry
        StandInServerRule.setting("fail.video", "404");
        AppHost.press(question.findViewById(R.id.question_video));
        video = dialog(evaluator, "frag_video_viewer");
        await(video.findViewById(R.id.errorText), true);
        assertTrue(video.findViewById(R.id.uploadErrorButtonRetry).isShown());
        AppHost.press(video.findViewById(R.id.btnClose));

        StandInServerRule.setting("fail.video", "");

        // the stream fails, then a retry plays it: the error and the retry go away
        StandInServerRule.setting("fail.videoPlaylist", "404");
        AppHost.press(question.findViewById(R.id.question_video));
        video = dialog(evaluator, "frag_video_viewer");
        await(video.findViewById(R.id.errorText), true);
        StandInServerRule.setting("fail.videoPlaylist", "");
        AppHost.press(video.findViewById(R.id.uploadErrorButtonRetry));
        await(video.findViewById(R.id.progress_bar), false);
        assertFalse(video.findViewById(R.id.errorText).isShown());
        assertFalse(video.findViewById(R.id.uploadErrorButtonRetry).isShown());
    }
}
