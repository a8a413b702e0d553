/*
 * Lists notes as "author: text" lines for an interview, or for one of its answers, as chosen by
 * the arguments set in getInstance. refresh builds the comments URL from those arguments and the
 * host captured in onAttach, then shows the progress view on the main thread. It fetches on a
 * shared background thread, parses each element as a Comment and posts the list to showNotes. A
 * failed request or bad JSON yields null, which shows the failure text and keeps the previous
 * entries. The host comes from LiveInfo when the activity is an AbstractLiveActivity, otherwise
 * from ApiState.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.webrtc.AbstractLiveActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The notes of the live interview, or of one answer of it, loaded from the server. "Add note"
 * opens the app's live add-note dialog, which calls refresh() (from any thread) once the note is
 * stored.
 */
public class LiveNotesFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "LiveNotesFragment";
    public static final String FRAG_TAG = "frag_live_notes";
    public static final String ARG_POSITION = "position";
    public static final String ARG_INTERVIEW = "interview";
    public static final String ARG_ANSWER = "answer";

    /**
     * Static single thread: refreshes from any instance queue up and run in order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View root;
    private ArrayAdapter<String> adapter;
    private Context appContext;
    /**
     * Set in onAttach, so refresh needs the fragment to be attached first; before that, host and
     * appContext are null.
     */
    private String host;

    /**
     * @param answerId null for the notes of the whole interview
     */
    public static LiveNotesFragment getInstance(String positionId, String interviewId, String answerId) {
        LiveNotesFragment f = new LiveNotesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_POSITION, positionId);
        args.putString(ARG_INTERVIEW, interviewId);
        // A null answerId reads back as null in refresh, which then picks the interview-wide URL.
        args.putString(ARG_ANSWER, answerId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
        host = (activity instanceof AbstractLiveActivity) ? ((AbstractLiveActivity) activity).getLiveInfo().host
                : ApiState.getInstance().getHost();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.api_live_notes, container, false);
        root.findViewById(R.id.api_live_notes_add).setOnClickListener(this);
        root.findViewById(R.id.api_live_notes_close).setOnClickListener(this);
        // Backed by a growable ArrayList so that clear and addAll in showNotes can change it.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) root.findViewById(R.id.api_live_notes_list)).setAdapter(adapter);
        // The first load starts while the view is being built.
        refresh();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Results posted after this point reach showNotes and are dropped.
        root = null;
        super.onDestroyView();
    }

    /**
     * Reloads the notes from the server; callable from any thread.
     */
    public void refresh() {
        // Only instances made by getInstance carry these arguments; any other instance has none.
        Bundle args = getArguments();
        final String positionId = args.getString(ARG_POSITION);
        final String interviewId = args.getString(ARG_INTERVIEW);
        final String answerId = args.getString(ARG_ANSWER);
        final Context context = appContext;
        final String url = answerId == null ? Endpoints.commentsUrl(host, positionId, interviewId)
                : Endpoints.commentsUrl(host, positionId, interviewId, answerId);
        // The progress view is toggled through the handler, so refresh can be called from a
        // background thread such as the add-note dialog's.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (root != null) {
                    root.findViewById(R.id.api_live_notes_progress).setVisibility(View.VISIBLE);
                }
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TelvoRioApi.Response response = new TelvoRioApi().executeRequest(context, new GetRequest(url),
                        new TelvoRioApi.IgnoreCallback());
                // Stays null on no network or a code of 300 and above, which showNotes reports as
                // a failure.
                List<String> notes = null;
                if (response != null && response.code < 300) {
                    try {
                        JSONArray array = new JSONArray(response.text);
                        notes = new ArrayList<String>();
                        for (int i = 0; i < array.length(); i++) {
                            // Built with a null parent: only author and text are read from it.
                            Comment comment = new Comment(null, array.getJSONObject(i));
                            // A missing author or author name gives the bare text; author "X" with
                            // text "ok" gives "X: ok".
                            String author = comment.author != null && comment.author.fullName != null ? comment.author.fullName + ": " : "";
                            notes.add(author + comment.text);
                        }
                    } catch (JSONException e) {
                        if (Log.isE) Log.e(TAG, "bad notes: " + e.getMessage());
                        // One bad element discards the whole list rather than showing part of it.
                        notes = null;
                    }
                }
                final List<String> loaded = notes;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNotes(loaded);
                    }
                });
            }
        });
    }

    /**
     * @param notes null when they could not be loaded
     */
    private void showNotes(List<String> notes) {
        if (root == null) {
            return;
        }
        root.findViewById(R.id.api_live_notes_progress).setVisibility(View.GONE);
        TextView empty = (TextView) root.findViewById(R.id.api_live_notes_empty);
        // On failure the adapter is left alone, so notes loaded earlier stay listed under the
        // failure text.
        if (notes == null) {
            empty.setText(R.string.api_live_notes_failed);
            empty.setVisibility(View.VISIBLE);
            return;
        }
        adapter.clear();
        adapter.addAll(notes);
        empty.setText(R.string.api_live_notes_empty);
        // The empty text shows only when the list loaded but holds no notes.
        empty.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.api_live_notes_add) {
            ApiState.PopupProvider provider = ApiState.getInstance().getPopupProvider();
            if (provider != null) {
                Bundle args = getArguments();
                DialogFragment dialog = provider.getLiveAddNote(args.getString(ARG_POSITION), args.getString(ARG_INTERVIEW),
                        args.getString(ARG_ANSWER));
                dialog.show(getFragmentManager(), "frag_live_add_note");
            }
        } else if (v.getId() == R.id.api_live_notes_close) {
            // Returns to the info panel when this fragment was added with addToBackStack, as
            // LiveManagerInfoFragment adds it.
            getFragmentManager().popBackStack();
        }
    }
}
