/*
 * Sends analytics events to Segment. getInstance creates at most one instance for production and
 * one for dev/staging, each with a Segment client built from that environment's write key.
 * getHandledEvents lists the event names this framework accepts. handleEvent copies an event's
 * properties into Segment Properties and tracks it under a "Mobile - " prefix, and handleIdentify
 * forwards the user identifier to Segment. The class writes no log output: supportsLogging returns
 * false and log does nothing.
 */
package com.telvorio.api.logging;

import android.content.Context;

import com.segment.analytics.Properties;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SegmentIOFramework extends Analytics.AnalyticsFramework {
    public static final String TAG = "SegmentIOFramework";

    private static final String DEV_STG_WRITE_KEY = "YOUR_DEV_STG_WRITE_KEY";
    private static final String PROD_WRITE_KEY = "YOUR_PROD_WRITE_KEY";

    private static SegmentIOFramework devStgInstance;
    private static SegmentIOFramework prodInstance;

    /**
     * Only the first call for each environment uses its Context: getInstance(a, true) followed by
     * getInstance(b, true) returns the object built from a.
     */
    public static SegmentIOFramework getInstance(Context context, boolean isProduction) {
        if (isProduction) {
            if (prodInstance == null) {
                prodInstance = new SegmentIOFramework(context, isProduction);
            }

            return prodInstance;
        } else {
            if (devStgInstance == null) {
                devStgInstance = new SegmentIOFramework(context, isProduction);
            }

            return devStgInstance;
        }
    }

    /**
     * Filled on the first getHandledEvents call and returned unchanged after that.
     */
    private Set<String> handledEvents;
    private com.segment.analytics.Analytics segment;

    protected SegmentIOFramework(Context context, boolean isProduction) {
        // The flag chooses the write key, so production and dev/staging events are sent with
        // different keys.
        segment = new com.segment.analytics.Analytics.Builder(context, isProduction ? PROD_WRITE_KEY : DEV_STG_WRITE_KEY)
                .build();
    }

    @Override
    protected boolean supportsLogging() {
        return false;
    }

    @Override
    protected void log(int priority, String tag, String msg) {

    }

    @Override
    protected Set<String> getHandledEvents() {
        // Log in, log out, interview started, completed, abandoned and downloaded, custom status,
        // document viewed and resume viewed are not in this set.
        if (handledEvents == null) {
            handledEvents = new HashSet<>();

            handledEvents.add(AnalyticsEvent.RATING_EVENT);
            handledEvents.add(AnalyticsEvent.NOTES_EVENT);
            handledEvents.add(AnalyticsEvent.RECOMMENDATION_EVENT);
            handledEvents.add(AnalyticsEvent.ADD_CANDIDATE_EVENT);
            handledEvents.add(AnalyticsEvent.ADD_EVALUATOR_EVENT);
            handledEvents.add(AnalyticsEvent.DOWNLOAD_INTERVIEW_EVENT);
            handledEvents.add(AnalyticsEvent.DOWNLOAD_POSITION_EVENT);
            handledEvents.add(AnalyticsEvent.SORT_EVALUATIONS_EVENT);
            handledEvents.add(AnalyticsEvent.SORT_POSITIONS_EVENT);
            handledEvents.add(AnalyticsEvent.CANDIDATES_SCROLLED_EVENT);
            handledEvents.add(AnalyticsEvent.CANDIDATE_SELECTED_EVENT);
            handledEvents.add(AnalyticsEvent.CANDIDATE_DETAILS_EXPANDED_EVENT);
            handledEvents.add(AnalyticsEvent.SUBMIT_EVALUATION_EVENT);

            handledEvents.add(AnalyticsEvent.SHARE_INTERVIEW_EVENT);
            handledEvents.add(AnalyticsEvent.PHONE_PRESSED_EVENT);
            handledEvents.add(AnalyticsEvent.WEBSITE_PRESSED_EVENT);
            handledEvents.add(AnalyticsEvent.TAGS_PRESSED_EVENT);
            handledEvents.add(AnalyticsEvent.MORE_DETAILS_PRESSED_EVENT);
            handledEvents.add(AnalyticsEvent.MAIN_TAB_CHANGED_EVENT);
            handledEvents.add(AnalyticsEvent.LIVE_INTERVIEW_JOINED);
        }

        return handledEvents;
    }

    @Override
    protected void handleIdentify(String identifier) {
        segment.identify(identifier);
    }

    @Override
    public void handleEvent(AnalyticsEvent event) {
        // Each property is copied under its own key into the Segment Properties map.
        Properties properties = new Properties();
        for (Map.Entry<String, Object> entry : event.getProperties().entrySet()) {
            properties.putValue(entry.getKey(), entry.getValue());
        }

        // The event name gets a prefix, so "Rating" is tracked as "Mobile - Rating".
        segment.track("Mobile - " + event.getEventName(), properties);
    }
}
