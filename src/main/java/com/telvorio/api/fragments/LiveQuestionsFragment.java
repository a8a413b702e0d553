/*
 * Shows the live session's questions inside an AbstractLiveActivity, each row with a star rating
 * and a notes button. On view creation it builds a QuestionsAdapter and then sends two
 * asynchronous requests through a TelvoRio.Live client. One stores the position on the activity's
 * LiveInfo so the adapter can re-check whether per-question controls apply; the other loads the
 * session's answers into LiveInfo under the room id. Rows pair question i with answer i by index.
 * A rating change is sent to the server and copied into the local answer only after success, and
 * tapping notes opens LiveNotesFragment for that row's answer.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.TelvoRio;
import com.telvorio.api.R;
import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.posts.Rating;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.LiveInfo;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveQuestionsFragment extends Fragment implements View.OnClickListener {
    public static final String ARG_POSITION = "position";
    public static final String ARG_INTERVIEW = "interview";
    public static final String TAG = "LiveQuestionsFragment";

    /**
     * The ids travel in the arguments Bundle, which the platform keeps when it recreates the
     * fragment; getPosition and getInterview read them from there, so an instance built without
     * this method has no arguments and those getters fail.
     */
    public static LiveQuestionsFragment getInstance(String positionId, String interviewId) {
        LiveQuestionsFragment frag = new LiveQuestionsFragment();
        Bundle b = new Bundle();
        b.putString(ARG_POSITION, positionId);
        b.putString(ARG_INTERVIEW, interviewId);
        frag.setArguments(b);
        return frag;
    }

    public String getPosition() {
        return getArguments().getString(ARG_POSITION);
    }

    public String getInterview() {
        return getArguments().getString(ARG_INTERVIEW);
    }

    /**
     * Built in onCreateView and reused by onRatingChanged, so it exists before any row can be
     * rated.
     */
    TelvoRio.Live hv;
    QuestionsAdapter adapter;
    View root;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every other method casts getActivity() to AbstractLiveActivity without checking, so a
        // wrong host is rejected here at attach time.
        if (!(activity instanceof AbstractLiveActivity)) {
            throw new RuntimeException("This requires an AbstractLiveActivity.");
        }
    }

    public String getSessionId() {
        // The active room id serves as the session id, both for the rating request and as the key
        // for answers in LiveInfo.
        return getLiveActivity().getActiveRoomId();
    }

    public AbstractLiveActivity getLiveActivity() {
        // Returns null while the fragment is detached, because getActivity() does; onRatingChanged
        // and refreshIsPerQuestion check for that.
        return (AbstractLiveActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_live_questions, container, false);
        root.findViewById(R.id.close).setOnClickListener(this);
        // The adapter must exist before the requests below are queued, since both callbacks redraw
        // it.
        adapter = new QuestionsAdapter(getLiveActivity().getLiveInfo());
        ((ListView)root.findViewById(R.id.listView)).setAdapter(adapter);
        final String positionId = getPosition();
        final String interviewId = getInterview();
        final String sessionId = getSessionId();
        hv = TelvoRio.create(TelvoRio.Live.class, getActivity(), getLiveActivity().getLiveInfo().host);
        // Both callbacks write through this captured reference instead of calling
        // getLiveActivity() when the response arrives.
        final AbstractLiveActivity activity = getLiveActivity();
        hv.getPosition(positionId).enqueue(new Callback<Position>() {
            @Override
            public void onResponse(Call<Position> call, Response<Position> response) {
                // An unsuccessful response is dropped, so the adapter keeps the per-question flag
                // it read at construction.
                if (!response.isSuccessful()) return;
                activity.getLiveInfo().positionOnSync = response.body();
                // isPerQuestion() is read again now that the position is stored; the list is
                // redrawn only if the value changed.
                adapter.refreshIsPerQuestion();
            }

            @Override
            public void onFailure(Call<Position> call, Throwable t) {
                if (Log.isE) {
                    Log.e(TAG, "getPosition Failure: " + t.getMessage());
                }
            }
        });
        hv.getRating(positionId, interviewId, sessionId).enqueue(new Callback<List<Answer>>() {
            @Override
            public void onResponse(Call<List<Answer>> call, Response<List<Answer>> response) {
                if (!response.isSuccessful()) return;
                // Stored under the room id read when the view was created, the same key that
                // getView and the click handlers look up.
                activity.getLiveInfo().sessionAnswers.put(sessionId, response.body());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<Answer>> call, Throwable t) {
                if (Log.isE) {
                    Log.e(TAG, "getRating Failure: " + t.getMessage());
                }
            }
        });
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * One adapter instance listens to every rating bar and every notes button, and it finds the
     * row through the view's tag.
     */
    private class QuestionsAdapter extends BaseAdapter implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
        final LayoutInflater inflater;
        final LiveInfo liveInfo;
        /**
         * Cached copy of LiveInfo.isPerQuestion(); when false, getView hides both the rating bar
         * and the notes button in every row.
         */
        private boolean isPerQuestion;

        public QuestionsAdapter(LiveInfo liveInfo) {
            inflater = LayoutInflater.from(getActivity());
            this.liveInfo = liveInfo;
            isPerQuestion = LiveQuestionsFragment.this.getLiveActivity().getLiveInfo().isPerQuestion();
        }

        public void refreshIsPerQuestion(){
            AbstractLiveActivity activity = LiveQuestionsFragment.this.getLiveActivity();
            // The activity is null if the response arrives after detach; the flag is flipped and
            // the list redrawn only when the value differs.
            if (activity != null && activity.getLiveInfo().isPerQuestion() != isPerQuestion) {
                isPerQuestion = !isPerQuestion;
                notifyDataSetChanged();
            }
        }

        public boolean isPerQuestion() {
            return isPerQuestion;
        }

        private List<Question> getQuestions() {
            // Read from the active session on every call, so the count and the items follow that
            // list as it is at draw time.
            return LiveQuestionsFragment.this.getLiveActivity().getActiveSession().questions;
        }

        @Override
        public int getCount() {
            return getQuestions().size();
        }

        @Override
        public Question getItem(int position) {
            return getQuestions().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so every property below is set again on each bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_live_question_api, parent, false);
            }
            final TextView questionNumber = (TextView) convertView.findViewById(R.id.liveQuestionNumber);
            final TextView questionText = (TextView) convertView.findViewById(R.id.liveQuestionText);
            final boolean interviewStarted = getLiveActivity().isInterviewStarted();
            final List<Answer> answers = liveInfo.getAnswers(getSessionId());
            // Stays 0 when no answer exists at this index: with 5 questions and 3 answers loaded,
            // rows 4 and 5 show empty bars.
            float rating = 0f;
            if (position < answers.size()) {
                rating = (float)answers.get(position).getRating();
            }

            final RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.rating);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the bar is
            // shown.
            ratingBar.setVisibility((getLiveActivity().isRatingsAllowed() && isPerQuestion)? View.VISIBLE : View.INVISIBLE);
            ratingBar.setOnRatingBarChangeListener(this);
            // A recycled bar still carries its previous row's tag, and onRatingChanged finds the
            // row only through the tag, so it is reset on every bind.
            ratingBar.setTag(position);
            ratingBar.setNumStars(getLiveActivity().getGradingScale());
            // This programmatic change reaches the listener with fromUser false, and
            // onRatingChanged ignores it.
            ratingBar.setRating(rating);
            ratingBar.setEnabled(interviewStarted);

            final View notes = convertView.findViewById(R.id.notes);
            notes.setVisibility((getLiveActivity().isNotesAllowed() && isPerQuestion)? View.VISIBLE : View.INVISIBLE);
            notes.setOnClickListener(this);
            notes.setTag(position);
            notes.setEnabled(interviewStarted);
            // Dims the notes button until the interview has started, matching its disabled state.
            notes.setAlpha(interviewStarted? 1f : .2f);

            final int displayedPosition = position + 1;
            // Pads to two digits: index 0 shows "01", index 9 shows "10", index 99 shows "100".
            final String position_string_prefix = (displayedPosition < 10) ? "0" : "";
            questionNumber.setText(position_string_prefix + String.valueOf(displayedPosition));
            questionText.setText(getItem(position).text);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            final int position = (Integer)v.getTag();
            final List<Answer> answers = liveInfo.getAnswers(getSessionId());
            String answerId = null;
            // answerId stays null when no answer is loaded for this row, and a notes tap then does
            // nothing.
            if (position < answers.size()) {
                answerId = answers.get(position).id;
            }
            if (v.getId() == R.id.notes) {
                if (answerId != null) {
                    // Added to the back stack, so the close button of the fragment shown in that
                    // container can pop back to this list.
                    getFragmentManager().beginTransaction().setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                            .replace(R.id.live_info_frag, LiveNotesFragment.getInstance(getPosition(), getInterview(), answerId), "frag_live_notes")
                            .addToBackStack(null).commit();
                }
            }
        }

        @Override
        public void onRatingChanged(final RatingBar ratingBar, final float rating, boolean fromUser) {
            // Skips changes made by setRating in getView, so redrawing never sends a request.
            if (!fromUser) {
                return;
            }

            final int position = (Integer)ratingBar.getTag();
            final List<Answer> answers = liveInfo.getAnswers(getSessionId());
            // Nothing is sent while detached or when this row has no loaded answer to rate.
            if (getLiveActivity() == null || position >= answers.size()) {
                return;
            }

            AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.RATING_EVENT);
            event.addProperty("Scope", "Per Question");
            event.addProperty("Location", "In Live");

            Analytics.getInstance().logEvent(event);

            // Rounds half up to a whole star: 3.5 becomes (int)4.0 = 4, and 2.4 becomes (int)2.9 =
            // 2.
            Rating ratingObj = new Rating((int)(rating + .5f));
            hv.setRating(getPosition(), getInterview(), answers.get(position).id, ratingObj).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The index is checked again against the captured list before writing, and the
                    // local answer takes the unrounded value, not the one sent.
                    if (response.isSuccessful() && position < answers.size()) {
                        answers.get(position).setRating(rating);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The toast needs a context, so it is skipped once the fragment has left its
                    // activity.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.cannot_set_rating_now, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
