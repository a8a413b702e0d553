/*
 * Shows a dialog for entering a candidate's first name, last name, email and phone, with a
 * position spinner when no position id was supplied. On OK it builds an Interview and queues an
 * AddInterviewSyncRequest through the sync service, then closes. onCreateDialog inflates and binds
 * the views through inflateView and fills the spinner. It then hooks the positive button in
 * onShow, so onClick runs validateForm before addInterview and dismiss. selectedPosition, read
 * from the arguments, decides both whether the spinner is shown and where addInterview gets its
 * Position.
 */
package com.telvorio.manager.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.R;
import com.telvorio.manager.interfaces.SyncServiceProvider;
import com.telvorio.manager.services.requests.AddInterviewSyncRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class InviteCandidateFragment extends BaseDialogFragment implements View.OnClickListener, SyncServiceProvider {

    @Bind(R.id.first_edit)
    EditText firstName;
    @Bind(R.id.last_edit)
    EditText lastName;
    @Bind(R.id.email_edit)
    EditText email;
    @Bind(R.id.phone_edit)
    EditText phone;
    @Bind(R.id.positions_spinner)
    Spinner positionsSpinner;

    private static final String ARG_POSITION = "position";
    String selectedPosition;
    List<Position> positions;
    /**
     * Returned to the sync service through SyncServiceProvider; it starts empty and nothing in
     * this class adds to it.
     */
    private Set<String> requestedSet = new HashSet<>();

    public static InviteCandidateFragment getInstance() {
        return new InviteCandidateFragment();
    }

    /**
     * With a position id stored, the spinner is hidden and validateForm no longer requires a
     * spinner selection.
     */
    public static InviteCandidateFragment getInstance(String positionId) {
        InviteCandidateFragment instance = new InviteCandidateFragment();

        Bundle args = new Bundle();
        args.putString(ARG_POSITION, positionId);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The inflater is cloned with this themed wrapper so the inflated content uses the dialog
        // theme instead of the activity's.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), getTheme());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        inflater = inflater.cloneInContext(wrapper);
        View content = inflateView(inflater, null, savedInstanceState);

        selectedPosition = getArguments() != null ? getArguments().getString(ARG_POSITION) : null;
        if (null == selectedPosition) {
            // it.remove() below changes the list object returned by getLastSortedList in place; no
            // copy is made here.
            positions = getState().getGraph().getSortedLists().getSortedPositions().getLastSortedList();

            Iterator<Position> it = positions.iterator();
            while (it.hasNext()) {
                Position position = it.next();
                if (position.isLiveInterview()) {
                    it.remove();
                }
            }

            // Titles are added in the same order as the filtered positions, so a spinner index
            // maps directly to positions: for [A(live), B, C], A is removed, and choosing index 1
            // gives C in addInterview.
            List list = new ArrayList(positions.size());
            for (Position position : positions) {
                list.add(position.title);
            }
            ArrayAdapter adapter =
                    new ArrayAdapter(wrapper, android.R.layout.simple_spinner_dropdown_item, list);
            positionsSpinner.setAdapter(adapter);
        } else {
            positionsSpinner.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper).setView(content).setTitle(R.string.add_candidate);
        // The OK button gets a null listener here because AlertDialog would dismiss on its own
        // click; the View listener set in onShow replaces it, so the dialog stays open while
        // validation fails.
        builder.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null);
        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(InviteCandidateFragment.this);
            }
        });

        return dialog;
    }

    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_invite_candidate, container, false);
        ButterKnife.bind(this, v);

        return v;
    }

    /**
     * Must run only after validateForm succeeds, which ensures a valid spinner index when
     * selectedPosition is null; otherwise the Position comes from the graph by id.
     */
    private void addInterview() {
        Position position;
        if (null == selectedPosition) {
            int pos = positionsSpinner.getSelectedItemPosition();
            position = positions.get(pos);
        } else {
            position = getGraph().getPosition(selectedPosition);
        }

        Interview interview = new Interview(position, null);
        interview.firstName = fixup(firstName.getText().toString());
        interview.lastName = fixup(lastName.getText().toString());
        interview.email =fixup(email.getText().toString());
        interview.phone = fixup(phone.getText().toString());

        AnalyticsEvent event = new AnalyticsEvent("Add Candidate");
        Analytics.getInstance().logEvent(event);

        getSyncService().addSyncRequest(new AddInterviewSyncRequest(interview));
    }

    /**
     * Checks every field without stopping at the first failure, so all bad fields show their
     * errors at once; phone is not checked. Returns false when the fragment has no activity.
     */
    private boolean validateForm() {
        Activity activity = getActivity();
        if (null == activity) {
            return false;
        }
        boolean result = true;

        String first = fixup(firstName.getText().toString());
        String last = fixup(lastName.getText().toString());
        String mail = fixup(email.getText().toString());
        int selected = positionsSpinner.getSelectedItemPosition();

        if (!isValid(first)) {
            firstName.setError(activity.getString(R.string.required_field));
            result = false;
        }
        if (!isValid(last)) {
            lastName.setError(activity.getString(R.string.required_field));
            result = false;
        }

        // An empty email gets the required-field error; only a non-empty one is tested against the
        // email pattern.
        if (!isValid(mail)) {
            email.setError(activity.getString(R.string.required_field));
            result = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            email.setError(activity.getString(R.string.invalid_email));
            result = false;
        }

        // An empty spinner, for example when every position has a live interview, reports
        // INVALID_POSITION and fails here.
        if (null == selectedPosition && !isValid(selected)) {
            Toast.makeText(getActivity(), activity.getString(R.string.required_field_position), Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    /**
     * Null or whitespace-only text is invalid, so "  " fails while " a " passes.
     */
    private boolean isValid(String text) {
        return null != text && !text.trim().isEmpty();
    }

    /**
     * Trims surrounding whitespace and passes null through unchanged.
     */
    private String fixup(String text) {
        return null != text ? text.trim() : text;
    }

    private boolean isValid(int position) {
        return AdapterView.INVALID_POSITION != position;
    }

    @Override
    public Set<String> getRequestedSet() {
        return requestedSet;
    }

    /**
     * Runs for the positive button only, through the listener set in onShow; the dialog is
     * dismissed only after a valid form has been queued.
     */
    @Override
    public void onClick(View v) {
        if (validateForm()) {
            addInterview();
            this.dismiss();
        }
    }
}
