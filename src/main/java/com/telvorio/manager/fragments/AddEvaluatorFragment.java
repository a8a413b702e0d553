/*
 * Runs a dialog that adds an evaluator to a position and interview by email, stepping through
 * State values as the user types and as server lookups answer. Each email edit resets the state
 * and requests suggestions. The positive button first looks up the email to fill in the names,
 * then checks whether that user is already assigned, and a later press sends the add request.
 * Callbacks set state and post progress, refresh and text updates through one Handler. Lookup
 * answers are dropped once the email text differs from the one sent, and a successful add clears
 * the form for another entry.
 */
package com.telvorio.manager.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.model.evaluator.User;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.R;
import com.telvorio.manager.services.requests.AddEvaluatorSyncRequest;
import com.telvorio.manager.services.requests.BaseSyncRequest;
import com.telvorio.manager.views.UserAutoCompleteTextView;
import com.telvorio.manager.views.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEvaluatorFragment extends BaseDialogFragment implements View.OnClickListener, TextWatcher {

    private static final String ARG_POSITION = "position";
    private static final String ARG_INTERVIEW = "interview";
    private static final String TAG = "AddEvaluatorFragment";
    private static final String VAL_STATE = "state";
    private static final String VAL_FIRST = "first";
    private static final String VAL_LAST = "last";
    private static final String VAL_EMAIL = "email";

    /**
     * Sets no arguments; getInstance(String, String) is the form that supplies the ids read by
     * getPositionId and getInterviewId.
     */
    public static AddEvaluatorFragment getInstance() {
        return new AddEvaluatorFragment();
    }

    /**
     * The ids go into the arguments bundle, which the framework keeps across fragment recreation,
     * so the lookups and the add request can read them later.
     */
    public static AddEvaluatorFragment getInstance(String positionId, String interviewId) {
        AddEvaluatorFragment frag = new AddEvaluatorFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_POSITION, positionId);
        bundle.putString(ARG_INTERVIEW, interviewId);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * EMAIL_PROMPT and WAITING_FOR_EMAIL_CHECK show only the email field. NAME_PROMPT shows
     * editable names after a failed lookup. NAME_LOADED and ALREADY_ADDED show read-only names
     * with an information banner. WAITING_FOR_ADD_RESULT keeps the names shown while the add is in
     * flight.
     */
    enum State {
        EMAIL_PROMPT,
        WAITING_FOR_EMAIL_CHECK,
        NAME_PROMPT,
        NAME_LOADED,
        ALREADY_ADDED,
        WAITING_FOR_ADD_RESULT
    }

    @Bind(R.id.email_edit) AutoCompleteTextView email;
    @Bind(R.id.first_edit) EditText firstName;
    @Bind(R.id.last_edit) EditText lastName;
    @Bind(R.id.information_text) TextView information;
    @Bind(R.id.progress_bar) View progress;

    /**
     * Created on the first suggestion answer and reused after that; null until then.
     */
    SuggestionListAdapter suggestionListAdapter;

    /**
     * Stored by its name in onSaveInstanceState and read back with State.valueOf.
     */
    State state = State.EMAIL_PROMPT;

    /**
     * Set after the first successful add; from then on, refresh labels the buttons for adding
     * another evaluator and for finishing.
     */
    boolean hasAddedBefore = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(VAL_STATE, state.name());
        outState.putString(VAL_EMAIL, email.getText().toString());
        outState.putString(VAL_FIRST, firstName.getText().toString());
        outState.putString(VAL_LAST, lastName.getText().toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The saved state is applied here as well as in onCreateDialog; both read the same bundle
        // key.
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            state = State.valueOf(savedInstanceState.getString(VAL_STATE));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflating through a theme wrapper gives the content the dialog's theme rather than the
        // activity's.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), getTheme());
        LayoutInflater inflater = getActivity().getLayoutInflater().cloneInContext(contextThemeWrapper);
        // The views must be bound here, before the text listener is added and before refresh
        // touches them.
        View content = inflateView(inflater, null, savedInstanceState);

        email.addTextChangedListener(this);

        if (savedInstanceState != null) {
            state = State.valueOf(savedInstanceState.getString(VAL_STATE));
            email.setText(savedInstanceState.getString(VAL_EMAIL));
            firstName.setText(savedInstanceState.getString(VAL_FIRST));
            lastName.setText(savedInstanceState.getString(VAL_LAST));
        }
        // getDialog is still null at this point, so this first refresh sets only the fields and
        // the banner; button labels come from later refreshes.
        refresh();

        // Both buttons get null listeners here; the positive button is rewired in onShow.
        AlertDialog alertDialog = new AlertDialog.Builder(contextThemeWrapper)
                .setView(content)
                .setTitle(R.string.add_evaluator)
                .setPositiveButton(R.string.next, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Replacing the positive button's click listener once the dialog is shown keeps the dialog
        // open on press, so onClick can move through the states.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(AddEvaluatorFragment.this);
            }
        });
        return alertDialog;
    }

    public View inflateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflates without attaching to parent, then binds the @Bind fields to views in the
        // result.
        View view = inflater.inflate(R.layout.dialog_invite_evaluator, parent, false);
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Applies state and hasAddedBefore to the views. For example, NAME_PROMPT shows editable names
     * and an OK button, while EMAIL_PROMPT after one add shows add another and done.
     */
    private void refresh() {
        firstName.setVisibility(ViewUtils.visOrGone(isNameShowing()));
        firstName.setEnabled(state == State.NAME_PROMPT);
        lastName.setVisibility(ViewUtils.visOrGone(isNameShowing()));
        lastName.setEnabled(state == State.NAME_PROMPT);

        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(isNameShowing() ? android.R.string.ok : (hasAddedBefore ? R.string.add_another : R.string.next));
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(hasAddedBefore ? R.string.done : android.R.string.cancel);
        }

        // In states without a banner the information view is hidden but keeps its last text and
        // colours.
        information.setVisibility(ViewUtils.visOrGone(isInfoShowing()));
        if (state == State.ALREADY_ADDED) {
            information.setText(getString(R.string.user_already_assigned));
            information.setBackgroundColor(getResources().getColor(R.color.error_red));
            information.setTextColor(getResources().getColor(R.color.white));
        } else if (state == State.NAME_LOADED) {
            information.setText(getString(R.string.user_exists_can_add));
            information.setBackgroundColor(getResources().getColor(R.color.info_blue));
            information.setTextColor(getResources().getColor(R.color.info_blue_dark));
        }
    }

    public String getPositionId() {
        return getArguments().getString(ARG_POSITION);
    }

    public String getInterviewId() {
        return getArguments().getString(ARG_INTERVIEW);
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; view updates made from
     * request callbacks go through it.
     */
    Handler handler = new Handler();

    /**
     * One shared runnable, so each postRefresh queues the same object.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // A request may answer after the dialog is closed; a detached fragment has no
            // resources to refresh with.
            if (getActivity() != null) {
                refresh();
            }
        }
    };

    private void postRefresh() {
        handler.post(refreshRunnable);
    }

    /**
     * Posted so the progress bar changes in order with the refresh that the same setState queues.
     */
    private void postProgress(final boolean on) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(on ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The first answer creates the adapter and attaches it whatever the email text is by then.
     * Later answers replace the list only when search still equals the field, so a reply for "an"
     * is dropped once the field reads "ann".
     */
    private void postSuggestions(final String search, final ArrayList<UserAutoCompleteTextView.CustomUser> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (suggestionListAdapter == null) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        suggestionListAdapter = new SuggestionListAdapter(activity, R.layout.dialog_suggestion, result);
                        email.setAdapter(suggestionListAdapter);
                    }
                } else {
                    if (search.equals(email.getText().toString())) {
                        suggestionListAdapter.clear();
                        suggestionListAdapter.addAll(result);
                        suggestionListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * checkNameAndWait clears both names this way before the lookup fills them, and the handler
     * runs the two posts in that order.
     */
    private void setName(final String first, final String last) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                firstName.setText(first);
                lastName.setText(last);
            }
        });
    }

    /**
     * Setting the text fires afterTextChanged, which resets the state to EMAIL_PROMPT and requests
     * suggestions for the new text.
     */
    private void setEmail(final String e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                email.setText(e);
            }
        });
    }

    /**
     * The toast is skipped if the fragment has no activity by the time the post runs.
     */
    private void postToast(final int stringRes, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), stringRes, duration).show();
                }
            }
        });
    }

    /**
     * state changes at once on the calling thread, while the progress and refresh updates run
     * later on the handler. A check of state right after this call already sees the new value.
     */
    private void setState(final State newState, final boolean showProgress) {
        state = newState;
        postProgress(showProgress);
        postRefresh();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not Used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not Used
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The views may not be bound yet.
        if (email != null) {
            setState(State.EMAIL_PROMPT, false);
            getAutoComplete();
        }
    }

    /**
     * Rows use the dialog_suggestion layout. The base adapter fills android.R.id.text1, and
     * getView then overwrites it with the username.
     */
    private class SuggestionListAdapter extends ArrayAdapter<UserAutoCompleteTextView.CustomUser> {
        public SuggestionListAdapter(Context context, int textViewResourceId, List<UserAutoCompleteTextView.CustomUser> objects) {
            super(context, textViewResourceId, android.R.id.text1, objects);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public Filter getFilter() {
            return super.getFilter();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            final User user = getItem(position).getUser();

            TextView text2 = (TextView) view.findViewById(R.id.text2);
            // The full name is written only when both parts are present; otherwise text2 keeps
            // whatever the row view already held.
            if (user.firstName != null && user.lastName != null) {
                text2.setText(user.firstName + " " + user.lastName);
            }

            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            text1.setText(user.username);

            return view;
        }
    }

    /**
     * First action of the positive button: clears the names, shows progress and asks the server
     * for the user with the typed email. A match fills the names and continues to
     * checkAddedStatus; an error moves to NAME_PROMPT so the names can be typed by hand.
     */
    private void checkNameAndWait() {
        // The email is captured now so each callback can compare it with the field through
        // isStale.
        final String email  = AddEvaluatorFragment.this.email.getText().toString();
        setState(State.WAITING_FOR_EMAIL_CHECK, true);
        setName("", "");

        getSyncService().addSyncRequest(new BaseSyncRequest(300) {
            @Override
            public Request getRequest(String baseEndPoint) {
                return new GetRequest(Endpoints.userCheck(baseEndPoint, email));
            }
        }, false, new SyncResponse() {
            @Override
            public void onSuccess(SyncRequest request, TelvoRioApi.Response response) {
                // An answer for a closed dialog or for an email that has since been edited is
                // dropped.
                if (isStale(email)) {
                    return;
                }
                User user;
                try {
                    // response.text must be a JSON object; a parse failure is rethrown from the
                    // callback as a RuntimeException.
                    user = new User(new JSONObject(response.text));
                } catch (JSONException e) {
                    throw new RuntimeException("Bad json data.  Can't parse");
                }
                setName(user.firstName, user.lastName);
                checkAddedStatus();
            }

            @Override
            public void onError(SyncRequest request, int responseCode, String reasonPhrase, String errorDescription) {
                if (!isStale(email)) {
                    setState(State.NAME_PROMPT, false);
                }
            }
        });
    }

    /**
     * Fetches the evaluators for the position and interview and looks for an assigned one whose
     * username equals the email. A match gives ALREADY_ADDED. No match, or a failed request, gives
     * NAME_LOADED, so the add can still go ahead.
     */
    private void checkAddedStatus() {
        // Read again rather than passed in, so this is the field's text at the moment the first
        // lookup answered.
        final String email  = AddEvaluatorFragment.this.email.getText().toString();

        getSyncService().addSyncRequest(new BaseSyncRequest(300) {
            @Override
            public Request getRequest(String baseEndPoint) {
                return new GetRequest(Endpoints.evaluatorsUrl(baseEndPoint, getPositionId(), getInterviewId()));
            }
        }, false, new SyncResponse() {
            @Override
            public void onSuccess(SyncRequest request, TelvoRioApi.Response response) {
                if (isStale(email)) {
                    return;
                }
                boolean added = false;
                try {
                    JSONArray jsonArray = new JSONArray(response.text);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        User user = new User(jsonArray.getJSONObject(i));
                        // Both conditions must hold, so a listed but unassigned user does not
                        // block the add; the email comparison is case-sensitive.
                        if (user.interviewContext.isAssigned && email.equals(user.username)) {
                            added = true;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException("Cannot parse json array.");

                }
                setState(added ? State.ALREADY_ADDED : State.NAME_LOADED, false);
            }

            @Override
            public void onError(SyncRequest request, int responseCode, String reasonPhrase, String errorDescription) {
                if (!isStale(email)) {
                    setState(State.NAME_LOADED, false);
                }
            }
        });
    }


    /**
     * Logs an Add Evaluator event and sends the add request with the three field texts as typed.
     * Success sets hasAddedBefore and clears the form; failure returns to the state held before
     * the request.
     */
    private void addEvaluators() {
        final String email  = AddEvaluatorFragment.this.email.getText().toString();
        final String firstName  = AddEvaluatorFragment.this.firstName.getText().toString();
        final String lastName  = AddEvaluatorFragment.this.lastName.getText().toString();

        // onClick calls this only from NAME_PROMPT or NAME_LOADED, so a failure restores one of
        // those and re-enables the matching fields.
        final State origState = state;

        setState(State.WAITING_FOR_ADD_RESULT, true);
        AnalyticsEvent event = new AnalyticsEvent("Add Evaluator");
        Analytics.getInstance().logEvent(event);
        getSyncService().addSyncRequest(new AddEvaluatorSyncRequest(getPositionId(),
                getInterviewId(), firstName, lastName, email),
                false,
                new SyncResponse() {
            @Override
            public void onSuccess(SyncRequest request, TelvoRioApi.Response response) {
                hasAddedBefore = true;
                setEmail("");
                setName("", "");
                setState(State.EMAIL_PROMPT, false);
            }

            @Override
            public void onError(SyncRequest request, int responseCode, String reasonPhrase, String errorDescription) {
                setState(origState, false);
            }
        });
    }

    /**
     * Requests suggestions for the current email text and posts them with the text they were asked
     * for. It returns early when the views are not bound or there is no sync service.
     */
    private void getAutoComplete() {
        final SyncRequester syncService = getSyncService();
        if (email == null || syncService == null) {
            if (Log.isD) {
                Log.d(TAG, "Ignoring auto complete, null data.");
            }
            return;
        }
        final String email  = AddEvaluatorFragment.this.email.getText().toString();

        syncService.addSyncRequest(new BaseSyncRequest(0) {
            @Override
            public Request getRequest(String baseEndPoint) {
                return new GetRequest(Endpoints.evaluatorSuggestionsUrl(baseEndPoint, getPositionId(), email));
            }
        }, false, new SyncResponse() {
            @Override
            public void onSuccess(SyncRequest request, TelvoRioApi.Response response) {
                ArrayList<UserAutoCompleteTextView.CustomUser> result = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(response.text);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        User user = new User(jsonArray.getJSONObject(i));
                        result.add(new UserAutoCompleteTextView.CustomUser(user));
                    }
                } catch (JSONException e) {
                    // A parse error keeps the users read before it, and those are still posted.
                    e.printStackTrace();
                }
                postSuggestions(email, result);
            }

            @Override
            public void onError(SyncRequest request, int responseCode, String reasonPhrase, String errorDescription) {
            }
        });
    }

    /**
     * After trimming, the email must be non-blank and match Patterns.EMAIL_ADDRESS. Names are
     * required only when shown and not loaded from the server, that is in NAME_PROMPT,
     * ALREADY_ADDED and WAITING_FOR_ADD_RESULT. Every check runs, so several fields can get errors
     * in one pass.
     */
    private boolean validateForm() {
        Activity activity = getActivity();
        // Without an activity the error strings cannot be loaded, so the form counts as invalid.
        if (activity == null) {
            return false;
        }
        boolean valid = true;
        String first = fixup(firstName.getText().toString());
        String last = fixup(lastName.getText().toString());
        String email = fixup(this.email.getText().toString());
        if (!isValid(email)) {
            this.email.setError(activity.getString(R.string.required_field));
            valid = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            this.email.setError(activity.getString(R.string.invalid_email));
            valid = false;
        }

        if (state != State.NAME_LOADED) {
            // For example, a first name of "  " trims to "", fails isValid, and gets the required
            // error.
            if (!isValid(first) && isNameShowing()) {
                firstName.setError(activity.getString(R.string.required_field));
                valid = false;
            }
            if (!isValid(last) && isNameShowing()) {
                lastName.setError(activity.getString(R.string.required_field));
                valid = false;
            }
        }

        return valid;
    }

    private boolean isNameShowing() {
        return state == State.NAME_PROMPT ||
                state == State.NAME_LOADED ||
                state == State.ALREADY_ADDED ||
                state == State.WAITING_FOR_ADD_RESULT;
    }

    private boolean isInfoShowing() {
        return state == State.ALREADY_ADDED ||
                state == State.NAME_LOADED;
    }

    /**
     * Whether a lookup's answer comes too late: the dialog is closed, or the email field no longer
     * holds the email that it was sent for.
     */
    private boolean isStale(String lookedUp) {
        return getActivity() == null || !lookedUp.equals(email.getText().toString());
    }

    /**
     * Null and whitespace-only strings both count as empty.
     */
    private boolean isValid(String string) {
        return !(string == null || string.trim().isEmpty());
    }

    private String fixup(String string) {
        return string == null ? string : string.trim();
    }

    @Override
    public void onClick(View v) {
        if (validateForm()) {
            // Only a toast is shown; editing the email is the way out of ALREADY_ADDED, because
            // afterTextChanged resets the state.
            if (state == State.ALREADY_ADDED) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.user_already_assigned, Toast.LENGTH_SHORT).show();
                }
            } else if (state == State.EMAIL_PROMPT || state == State.WAITING_FOR_EMAIL_CHECK) {
                checkNameAndWait();
            } else if (state == State.NAME_PROMPT || state == State.NAME_LOADED) {
                // Add them.
                addEvaluators();
            }
        }
    }
}
