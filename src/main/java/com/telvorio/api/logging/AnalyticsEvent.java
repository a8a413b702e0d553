/*
 * Holds an analytics event: a name, usually one of the string constants below, and a map of
 * properties. Callers create one, chain addProperty calls and hand it to Analytics, as
 * LiveQuestionsFragment does when a rating changes. Frameworks such as SegmentIOFramework read the
 * name and the properties; toString renders both for debugging.
 */
package com.telvorio.api.logging;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {
    /**
     * These strings are what frameworks receive. SegmentIOFramework matches names against its set
     * of handled events, so changing a value changes which events that framework lists.
     */
    public static final String LOG_IN_EVENT = "Log In";
    public static final String LOG_OUT_EVENT = "Log Out";

    public static final String RATING_EVENT = "Rating";
    public static final String NOTES_EVENT = "Notes";
    public static final String RECOMMENDATION_EVENT = "Recommendation";
    public static final String ADD_CANDIDATE_EVENT = "Add Candidate";
    public static final String ADD_EVALUATOR_EVENT = "Add Evaluator";
    public static final String DOWNLOAD_INTERVIEW_EVENT = "Download Interview";
    public static final String SHARE_INTERVIEW_EVENT = "Share Interview";
    public static final String DOWNLOAD_POSITION_EVENT = "Download Position";
    public static final String SORT_EVALUATIONS_EVENT = "Sort Evaluations";
    public static final String SORT_POSITIONS_EVENT = "Sort Positions";
    public static final String INTERVIEW_DOWNLOADED_EVENT = "Interview Downloaded";
    public static final String CANDIDATES_SCROLLED_EVENT = "Candidates Scrolled";
    public static final String CANDIDATE_SELECTED_EVENT = "Candidate Selected";
    public static final String CANDIDATE_DETAILS_EXPANDED_EVENT = "Candidate Details Expanded";
    public static final String SUBMIT_EVALUATION_EVENT = "Submit Evaluation";
    public static final String CUSTOM_STATUS_SET = "Custom Status Set";
    public static final String DOCUMENT_VIEWED = "Document Viewed";

    public static final String LIVE_INTERVIEW_JOINED = "Live Interview Joined";

    public static final String INTERVIEW_STARTED_EVENT = "Interview Started";
    public static final String INTERVIEW_COMPLETED_EVENT = "Interview Completed";
    public static final String INTERVIEW_ABANDONED_EVENT = "Interview Abandoned";
    public static final String PHONE_PRESSED_EVENT = "Phone Pressed";
    public static final String RESUME_VIEWED = "Resume Viewed";
    public static final String WEBSITE_PRESSED_EVENT = "Website Pressed";
    public static final String TAGS_PRESSED_EVENT = "Tags Pressed";
    public static final String MORE_DETAILS_PRESSED_EVENT = "More Details Pressed";
    public static final String MAIN_TAB_CHANGED_EVENT = "Main Tab Changed";

    public static final String KEY_UUID = "uuid";

    private String eventName;
    /**
     * A HashMap, so toString lists the properties in no fixed order.
     */
    private Map<String, Object> properties;

    public AnalyticsEvent(String name) {
        this.eventName = name;
        properties = new HashMap<>();
    }

    /**
     * A repeated key replaces the earlier value; returning this allows chains such as new
     * AnalyticsEvent(RATING_EVENT).addProperty("Scope", "Per Question").
     */
    public AnalyticsEvent addProperty(String key, Object object) {
        properties.put(key, object);
        return this;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, Object> getProperties() {
        // Returns the event's own map, so changes a caller makes to it change the event.
        return properties;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(eventName);
        // With no properties only the name is written, such as "Rating"; with one property it is
        // "Rating {", then a tab, "Scope : Per Question" and a newline, then "}".
        if (properties.size() > 0) {
            builder.append( " {\n");
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                builder.append("\t")
                        .append(entry.getKey())
                        .append(" : ")
                        .append(entry.getValue())
                        .append("\n");
            }
            builder.append("}");
        }
        return builder.toString();
    }
}
