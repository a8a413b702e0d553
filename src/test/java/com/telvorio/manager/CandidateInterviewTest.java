/*
 * Holds list and details helpers that the other tests call, plus one test of its own. tapCandidate
 * waits until a name is listed, then clicks its row. details and detailsView read the pane from
 * the group fragment tagged "frag_group_evaluator". detailsShow polls until given texts are
 * visible. Each wait polls through AppHost.idleUntil, bounded by PositionCandidatesTest.WAIT;
 * tapCandidate asserts on timeout while detailsShow returns false.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.telvorio.manager.fragments.EvaluatorDetailsFragment;
import com.telvorio.manager.fragments.EvaluatorGroupFragment;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On a position's candidate list Erin taps Alice: the details show her header (name)
 * and her interview's questions.
 */
@RunWith(RobolectricTestRunner.class)
public class CandidateInterviewTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** Taps the candidate's row in the list. */
    static void tapCandidate(final Activity evaluator, final String name) {
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return PositionCandidatesTest.candidates(evaluator).contains(name);
            }
        }, PositionCandidatesTest.WAIT));
        // The name's index in candidates() serves as the adapter position, so both must list the
        // same rows in the same order.
        int row = PositionCandidatesTest.candidates(evaluator).indexOf(name);
        ListView list = (ListView) evaluator.findViewById(R.id.listView);
        // getChildAt counts only the rows on screen; for example, row 7 with row 5 first visible
        // is child 2. A row scrolled off gives a null view.
        View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
        list.performItemClick(rowView, row, list.getAdapter().getItemId(row));
    }

    /** The texts the details pane shows. */
    static List<String> details(Activity evaluator) {
        View view = detailsView(evaluator);
        // An empty list rather than null lets callers poll contains before the pane exists.
        return view == null ? new ArrayList<String>() : AppHost.visibleTexts(view);
    }

    /** The details pane, null before it is made. */
    static View detailsView(Activity evaluator) {
        // The cast requires a FragmentActivity; group is null until the fragment with this tag is
        // added.
        EvaluatorGroupFragment group = (EvaluatorGroupFragment) ((FragmentActivity) evaluator)
                .getSupportFragmentManager().findFragmentByTag("frag_group_evaluator");
        EvaluatorDetailsFragment detailsFragment = group == null ? null : group.getEvaluatorDetailsFrag();
        return detailsFragment == null ? null : detailsFragment.getView();
    }

    /** Waits until the details pane shows all the texts. */
    static boolean detailsShow(final Activity evaluator, final String... texts) {
        return AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Order is ignored; with no texts given the condition holds at once.
                return details(evaluator).containsAll(Arrays.asList(texts));
            }
        }, PositionCandidatesTest.WAIT);
    }

    @Test
    public void tappingACandidateShowsHerHeaderAndAnswers() {
        Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        tapCandidate(evaluator, "Alice Nguyen");
        boolean shown = detailsShow(evaluator, "Alice Nguyen", "Q1: Introduction", "Q2: A hard bug", "Q3: Architecture");
        assertTrue(details(evaluator).toString(), shown);
    }
}
