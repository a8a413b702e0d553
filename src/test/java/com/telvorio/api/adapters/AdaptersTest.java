/*
 * Runs two adapters inside a bare Robolectric activity and records, through listener, each state
 * name they ask to move to. The welcome check is purely local. The survey check sends a real
 * request to the SERVER rule and waits for the submit state by idling the main looper.
 */
package com.telvorio.api.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.model.Interview;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.NetworkContext;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdaptersTest {
    /**
     * A class rule, so one server serves every test here and is shut down after the last one.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /**
     * JUnit builds a new test instance for each test, so each test starts with an empty list.
     */
    private final List<String> states = new ArrayList<String>();
    private final AdapterListener listener = new AdapterListener() {
        @Override
        public void transitionToNextState(String nextState) {
            states.add(nextState);
        }
    };

    @Test
    public void welcomeRebuildsOnEveryCreateAndAcceptsTheTerms() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WelcomeActivityAdapter adapter = new WelcomeActivityAdapter(activity, listener);
        Interview interview = new Interview(activity, "{\"code\":\"K3Q8XZP-4B7T2M\",\"title\":\"Engineering Manager (Live)\"}");
        adapter.onCreate(null, interview, false, "Erin Evans");
        // A second onCreate, this time with a saved-state bundle. The texts checked below must
        // still carry the user name and interview title after it.
        adapter.onCreate(new Bundle(), interview, false, "Erin Evans");
        assertTrue(((TextView) activity.findViewById(R.id.api_welcome_title)).getText().toString().contains("Erin Evans"));
        assertTrue(((TextView) activity.findViewById(R.id.api_welcome_interview)).getText().toString().contains("Engineering Manager (Live)"));
        activity.findViewById(R.id.api_welcome_accept).performClick();
        // Accepting the terms leads to exactly one transition.
        assertEquals("[accept_terms]", states.toString());
    }

    @Test
    public void surveyIsPostedAndThenSubmitted() throws Exception {
        HttpConnectionNetworkContext session = new HttpConnectionNetworkContext(RuntimeEnvironment.getApplication());
        session.setAuthToken("seed-token-erin-0123456789abcdef");
        // The session with its auth token is installed as the NetworkContext instance before the
        // adapter is created.
        NetworkContext.setInstance(session);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoQualityAdapter adapter = new VideoQualityAdapter(activity, listener);
        // The adapter is pointed at the SERVER rule's base URL.
        adapter.onCreate(null, SERVER.getBaseUrl(), new Interview(activity, "{\"code\":\"K3Q8XZP-4B7T2M\"}"), false);
        ((RatingBar) activity.findViewById(R.id.api_quality_video)).setRating(4);
        activity.findViewById(R.id.api_quality_submit).performClick();
        activity.findViewById(R.id.api_quality_submit).performClick(); // sent once
        // Polls for up to 500 rounds of 10 ms, about five seconds, and stops as soon as a state
        // arrives. The main looper is idled each round so that results posted back to it get
        // delivered.
        for (int i = 0; i < 500 && states.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[submit]", states.toString());
    }
}
