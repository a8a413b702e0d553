/*
 * Shows a dialog where the user types a new tag for one interview, suggests tags fetched from the
 * server while they type, and queues a sync request that adds the tag. When the is_live argument
 * is set, the interview comes from the live activity; otherwise it is looked up in the graph by
 * interview id. The same flag decides whether an add-evaluator request goes in front of the tag
 * request, and what runs on success. onCreateDialog inflates and binds the views before
 * refreshTags and the adapter setup write to the bound fields, and it rewires the OK button after
 * the dialog shows so that invalid input keeps the dialog open.
 */
package com.telvorio.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.fragments.LiveManagerInfoFragment;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.model.evaluator.Tag;
import com.telvorio.api.model.instancer.TagInstanceHelper;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.manager.LiveInterviewActivity;
import com.telvorio.manager.R;
import com.telvorio.manager.services.requests.AddEvaluatorSyncRequest;
import com.telvorio.manager.services.requests.AddTagSyncRequest;
import com.telvorio.manager.services.requests.CompoundSyncRequest;
import com.telvorio.manager.services.requests.InterviewSyncRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AddTagFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Bundle keys for the factory arguments, which are read back through getArguments() so they
     * survive the fragment being re-created.
     */
    private static final String ARG_POSITION_ID = "position";
    private static final String ARG_INTERVIEW_ID = "interview";
    private static final String ARG_LIVE_INTERVIEW = "is_live";

	@Bind(R.id.tags)
	TextView tags;
	@Bind(R.id.add_tag)
	AutoCompleteTextView addTag;
	/**
	 * The formatted tag line that refreshTags last put on the tags view.
	 */
	String currentTags;

	/**
	 * Use this factory rather than the constructor, so the ids and the live flag travel in the
	 * arguments bundle that the system keeps when it re-creates the fragment.
	 */
	public static AddTagFragment getInstance(String positionId, String interviewId, boolean isLive) {
		AddTagFragment frag = new AddTagFragment();

		Bundle args = new Bundle();
		args.putString(AddTagFragment.ARG_POSITION_ID, positionId);
		args.putString(AddTagFragment.ARG_INTERVIEW_ID, interviewId);
        args.putBoolean(AddTagFragment.ARG_LIVE_INTERVIEW, isLive);
		frag.setArguments(args);

		return frag;
	}

    /**
     * Read from the arguments on every call rather than cached; getArguments() must be non-null,
     * which holds for instances built by getInstance.
     */
    public boolean isLiveInterview() {
        return getArguments().getBoolean(ARG_LIVE_INTERVIEW);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Wraps the activity in the dialog's theme so the inflated layout and the builder both use
		// the dialog's styling.
		final Context themedContext = new ContextThemeWrapper(getActivity(), getTheme());
		LayoutInflater themedLayoutInflater = getActivity().getLayoutInflater().cloneInContext(themedContext);
		// Binding happens inside inflateView, so tags and addTag are set before refreshTags and
		// setAdapter below use them.
		View dialogView = inflateView(themedLayoutInflater, null, savedInstanceState);
        refreshTags();

		// add autocomplete to dialog
		TagSearchAdapter tagAdapter = new TagSearchAdapter(themedContext, android.R.layout.simple_list_item_1);
		addTag.setAdapter(tagAdapter);
		showSoftKeyboard(addTag);

		// add dialog
		AlertDialog dialog = new AlertDialog.Builder(themedContext)
				.setView(dialogView)
				.setTitle(R.string.add_tag)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();

		// override button clicks for error checking
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The AlertDialog buttons exist only after the dialog is shown, so their listeners are
		// swapped here. A View.OnClickListener on the button replaces the dialog's own handler,
		// which would dismiss on every click, so OK closes the dialog only when validateForm
		// passes.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog alertDialog = (AlertDialog) dialog;
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(AddTagFragment.this);
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideSoftKeyboard(addTag);
						dismiss();
					}
				});
			}
		});

		return dialog;
	}

	/**
	 * Formats the interview's tag string into the tags_ resource and renders it as HTML, so markup
	 * in the resource shows as styled text; getInterview must return a non-null interview.
	 */
	private void refreshTags() {
		Interview interview = getInterview();
		String tagsString = interview.getTagString();

		currentTags = getActivity().getString(R.string.tags_, tagsString);
		tags.setText(Html.fromHtml(currentTags));
	}

	public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_add_tag, container, false);
        ButterKnife.bind(this, view);
        return view;
	}

	/**
	 * Rejects text longer than 30 characters (a 31-character tag fails, a 30-character one
	 * passes), or text the interview already has according to hasTagString. Either case sets an
	 * error on the field and returns false, which leaves the dialog open. The length check runs
	 * first, so a long duplicate gets only one error.
	 */
	private boolean validateForm() {
		boolean valid = true;

		if (addTag.getText().toString().length() > 30) {
			addTag.setError(getString(R.string.tag_must_be_unique));
			valid = false;

		} else if (getInterview().hasTagString(addTag.getText().toString())) {
			addTag.setError(getString(R.string.tag_must_be_unique));
			valid = false;
		}

		return valid;
	}

	private void addTag(String tag) {
        final FragmentActivity activity = getActivity(); // used inside anonymous SyncResponse
        final Interview interview = getInterview();
		final SyncRequester syncService = getSyncService();
		SyncRequest request = new AddTagSyncRequest(getInterview(), tag);

        // For a non-live interview where the user has no evaluation, or one that is not assigned,
        // the tag request is wrapped in a compound request with an add-evaluator request for the
        // current user added ahead of it. Live interviews always send the bare tag request.
        if (!isLiveInterview() && (interview.myEvaluation == null || !interview.myEvaluation.isAssigned)) {
            CompoundSyncRequest compound = new CompoundSyncRequest();
            compound.addRequest(new AddEvaluatorSyncRequest(
                    interview.positionId, interview.id, getState().getGraph().getUser()));
            compound.addRequest(request);
            request = compound;
        }

		// The callback uses the captured activity, interview and syncService, not fragment calls,
		// because onClick dismisses the fragment right after this method queues the request.
		syncService.addSyncRequest(request, false, new SyncResponse() {
            @Override
            public void onSuccess(SyncRequest request, TelvoRioApi.Response response) {
                if (isLiveInterview() && activity != null) {
                    LiveManagerInfoFragment fragment = (LiveManagerInfoFragment)
                            activity.getSupportFragmentManager().findFragmentByTag("frag_live_info");
                    // This cast requires the host activity to be an AbstractLiveActivity whenever
                    // the live flag is set.
                    AbstractLiveActivity liveActivity = (AbstractLiveActivity) activity;
                    fragment.requestTagsSync(liveActivity.getLiveInfo());
                } else {
                    // re-fetch the interview
                    InterviewSyncRequest syncInterview = new InterviewSyncRequest(interview);
                    syncService.addSyncRequest(syncInterview);
                }
            }

            @Override
            public void onError(SyncRequest request, int errorCode, String errorMsg, String explanation) {

            }
        });
	}

	@Override
	public void onClick(View v) {
		// Nothing is sent unless validation passes; the text is read again here, so the tag sent
		// is the same text validateForm just checked.
		if (validateForm()) {
			hideSoftKeyboard(addTag);
			addTag(addTag.getText().toString());
			dismiss();
		}
	}

    /**
     * Picks the interview source by the live flag, so every caller sees the same interview for the
     * lifetime of the arguments.
     */
    private Interview getInterview() {
        if (isLiveInterview())
            return getInterviewFromApiState();
        else
            return getInterviewFromGraph();
    }

    /**
     * Requires the host to be a LiveInterviewActivity, and returns its live info's
     * interviewForTags.
     */
    private Interview getInterviewFromApiState() {
        return ((LiveInterviewActivity) getActivity()).getLiveInfo().interviewForTags;
    }

    /**
     * The lookup uses only the interview id argument.
     */
    private Interview getInterviewFromGraph() {
        String interviewId = getArguments().getString(ARG_INTERVIEW_ID);
        return getGraph().getInterview(interviewId);
    }

    /* UTILS */

	// open keyboard
	public void showSoftKeyboard(final View view) {
		// Posting defers focus and the keyboard to the view's message queue, and the keyboard is
		// requested only if the view actually takes focus.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (view.requestFocus()) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, 0);
				}
			}
		});
	}

	// close keyboard
	public void hideSoftKeyboard(View view) {
		// Closes the keyboard for the window that holds the given view, using that view's window
		// token.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/* AUTOCOMPLETE */

	private class TagSearchAdapter extends ArrayAdapter<Tag> implements Filterable {

		public final String TAG = TagSearchAdapter.class.getSimpleName();
		/**
		 * The suggestion list behind getCount and getItem. publishResults replaces it as a whole,
		 * and it starts empty, so the dropdown shows nothing until a search returns.
		 */
		private List<Tag> tags;

		TagSearchAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			tags = new ArrayList<>();
		}

		/**
		 * Overridden together with getItem so the adapter reports this list and not ArrayAdapter's
		 * own storage, which nothing here fills.
		 */
		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Tag getItem(int index) {
			return tags.get(index);
		}

		@NonNull
		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					if (constraint != null && constraint.length() != 0) {
						// request tags
						GetRequest request = new GetRequest(Endpoints.Tags.searchTags(
								getState().getHost(),
								getState().getGraph().getAccount().id,
								constraint.toString()));
						TelvoRioApi.Response response =
								new ApiProvider().getInstance().executeRequest(
										getContext(), request, new TelvoRioApi.IgnoreCallback());

						// Any status of 300 or above, for example 404, returns results whose
						// values are null, so publishResults keeps the previous suggestions but
						// invalidates the list.
						if (response.code >= 300) {
							return new FilterResults();
						}

						// parse tags
						List<Tag> found = new ArrayList<>();
						// The list starts empty, so a parse error leaves it empty.
						try {
							JSONArray arr = new JSONArray(response.text);
							JSONifiableMap<Tag> map = new JSONifiableMap<>(null, Tag.class);
							Account account = getState().getGraph().getAccount();
							TagInstanceHelper tagHelper = new TagInstanceHelper(account);

							// Parses the array twice: into a local map for the suggestions, and
							// into the account's own tag map, whose links are then saved to the
							// network cache. Searched tags are therefore also kept on the account.
							map.parseIntoMap(arr, tagHelper);
							found = new ArrayList<>(map.get().values());
							account.getTags().parseIntoMap(arr, tagHelper);
							account.saveLinks(getState().getNetworkCache());

						} catch (JSONException e) {
							Log.e(TAG, "Error parsing autocomplete tags", e);
						}

						// return results set
						FilterResults results = new FilterResults();
						// A JSON error leaves found empty, so count becomes 0 and the dropdown is
						// invalidated.
						results.count = found.size();
						results.values = found;

						Log.d(TAG, "Returning " + results.count + " results");

						return results;

					} else {
						return new FilterResults();
					}
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// publishResults runs on the UI thread. A null values field keeps the old
					// list, and a count of 0 calls notifyDataSetInvalidated instead of
					// notifyDataSetChanged.
					if (results != null && results.values != null) {
						tags = (List<Tag>) results.values;
					}
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}
	}
}
