package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewRootImpl;
import android.support.v4.app.FragmentActivity;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * On Alice's interview Erin opens the tags, adds one: typing shows the server's matching
 * tags, she picks one and the server tags the interview with it.
 */
@RunWith(RobolectricTestRunner.class)
public class TagCandidateTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Before
    public void seed() {
        StandInServerRule.reset();
    }

    /** From the tags popup opens the add-tag dialog; returns it. */
    static Dialog openAddTag(final Activity evaluator) {
        AppHost.press(ShareLinksTest.popup().findViewById(R.id.add_tag));
        final DialogFragment[] dialog = new DialogFragment[1];
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                dialog[0] = (DialogFragment) ((FragmentActivity) evaluator).getSupportFragmentManager().findFragmentByTag("frag_tags");
                return dialog[0] != null && dialog[0].getDialog() != null && dialog[0].getDialog().isShowing();
            }
        }, PositionCandidatesTest.WAIT));
        return dialog[0].getDialog();
    }

    /**
     * Types the text into the field of the dialog and picks the first suggestion of the list that
     * comes down. The window manager shows a dialog's window and gives it the focus, as on a
     * device; Robolectric does neither, and the list comes down only in a focused, visible window
     * (made visible only meanwhile: a visible window is drawn each frame, slowly here).
     */
    static void pickSuggestion(Dialog dialog, final AutoCompleteTextView field, String text, final int count) {
        ViewRootImpl root = dialog.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.type(field, text);
        boolean shown = AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return field.isPopupShowing() && field.getAdapter().getCount() == count;
            }
        }, PositionCandidatesTest.WAIT);
        if (shown) {
            shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
        }
        root.dispatchAppVisibility(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no suggestions for " + text, shown);
    }

    /** The names of Alice's tags on the server. */
    static List<String> serverTags() throws Exception {
        String[] r = ShareLinksTest.call("GET", "/api/v1/positions/2001/interviews/5001/?tags=true");
        assertEquals(r[1], "200", r[0]);
        JSONArray tags = new JSONObject(r[1]).getJSONArray("tags");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            names.add(tags.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    public void aTagPickedFromTheServersSuggestionsIsAdded() throws Exception {
        Activity evaluator = ShareLinksTest.tapHeaderAction("Alice Nguyen", R.id.tags);
        Dialog dialog = openAddTag(evaluator);
        final AutoCompleteTextView field = (AutoCompleteTextView) dialog.findViewById(R.id.add_tag);
        pickSuggestion(dialog, field, "fol", 1);
        assertEquals("Follow up", field.getText().toString());

        AppHost.press(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.showedToast("Tag added");
            }
        }, PositionCandidatesTest.WAIT));
        assertEquals(Arrays.asList("Senior", "Java", "Follow up"), serverTags());
        // the interview fetched again: the tags popup opened anew lists the tag
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return AppState.getInstance().getGraph().getInterview("5001").hasTagString("Follow up");
            }
        }, PositionCandidatesTest.WAIT));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        AppHost.press(CandidateInterviewTest.detailsView(evaluator).findViewById(R.id.tags));
        assertEquals("Tags: Senior, Java, Follow up", ((TextView) ShareLinksTest.popup().findViewById(R.id.current_tags)).getText().toString());
    }

    @Test
    public void aTagOverThirtyCharactersOrOneSheHasIsRefused() throws Exception {
        Dialog dialog = openAddTag(ShareLinksTest.tapHeaderAction("Alice Nguyen", R.id.tags));
        AutoCompleteTextView field = (AutoCompleteTextView) dialog.findViewById(R.id.add_tag);
        for (String refused : new String[]{"A tag of thirty-one characters!", "senior"}) {
            AppHost.type(field, refused);
            AppHost.press(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals(refused, "This tag already exists", String.valueOf(field.getError()));
            assertTrue(dialog.isShowing());
        }
        assertEquals(Arrays.asList("Senior", "Java"), serverTags());
    }
}
