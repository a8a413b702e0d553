package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * On a position with a CodeVue question, the sort dialog offers each candidate sort; sorting
 * by name or by completed date reorders the candidate list.
 */
@RunWith(RobolectricTestRunner.class)
public class SortCandidatesTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    private static List<String> sortBy(final Activity evaluator, String option, final List<String> expected) {
        shadowOf(evaluator).clickMenuItem(R.id.action_sort);
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }, PositionCandidatesTest.WAIT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> offered = new ArrayList<>();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            offered.add(String.valueOf(items.getItem(i)));
        }
        dialog.getListView().setItemChecked(offered.indexOf(option), true);
        AppHost.press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return PositionCandidatesTest.candidates(evaluator).equals(expected);
            }
        }, PositionCandidatesTest.WAIT);
        assertEquals(expected, PositionCandidatesTest.candidates(evaluator));
        return offered;
    }

    @Test
    public void eachOfferedSortReordersTheCandidates() {
        final Activity evaluator = PositionCandidatesTest.openSeniorAndroidEngineer();
        List<String> offered = sortBy(evaluator, "Name",
                Arrays.asList("Alice Nguyen", "Bob Martins", "Carla Diaz", "Dmitri Petrov"));
        // Score only because the position has a CodeVue question
        assertEquals(Arrays.asList("Random", "Name", "Completed date", "My rating", "Score", "Insights"), offered);
        // newest first, the date taken or else (Carla, invited 3 days ago) the date invited
        sortBy(evaluator, "Completed date",
                Arrays.asList("Carla Diaz", "Dmitri Petrov", "Bob Martins", "Alice Nguyen"));
    }
}
