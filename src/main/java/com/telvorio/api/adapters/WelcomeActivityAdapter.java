package com.telvorio.api.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.model.Interview;

/**
 * The live interview's welcome screen: greets the user, names the interview, shows the terms and
 * calls transitionToNextState("accept_terms") when they are accepted. onCreate may run again on
 * the same activity and rebuilds the screen.
 */
public class WelcomeActivityAdapter implements View.OnClickListener {
    public static final String STATE_ACCEPT_TERMS = "accept_terms";

    private final Activity activity;
    private final AdapterListener listener;

    /** Only keeps the references: the activity may not have a context yet. */
    public WelcomeActivityAdapter(Activity activity, AdapterListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * @param isCandidate whether the user is the candidate rather than an evaluator
     */
    public void onCreate(Bundle savedInstanceState, Interview interview, boolean isCandidate, String userFullName) {
        activity.setContentView(R.layout.api_live_welcome);
        ((TextView) activity.findViewById(R.id.api_welcome_title)).setText(
                activity.getString(R.string.api_welcome_title, userFullName != null ? userFullName : ""));
        TextView title = (TextView) activity.findViewById(R.id.api_welcome_interview);
        title.setText(activity.getString(R.string.api_welcome_interview, interview.title != null ? interview.title : interview.code));
        activity.findViewById(R.id.api_welcome_accept).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        listener.transitionToNextState(STATE_ACCEPT_TERMS);
    }
}
