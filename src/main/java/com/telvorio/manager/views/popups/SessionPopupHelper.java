/*
 * Lists the sessions of the interview given to update, with one row per session showing its name.
 * Tapping a row records that session's id as the selected session in the app-wide UI state and
 * dismisses the popup. update must run before the inner view is built, because setupInnerView
 * reads interview.getSessions() directly.
 */
package com.telvorio.manager.views.popups;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;

/**
 * Get list of sessions from the interview and allow the user to select from them.
 */
public class SessionPopupHelper extends BoundedPopupHelper implements AdapterView.OnItemClickListener {

    private Interview interview;

    /**
     * positionUid is accepted but not stored or used.
     */
    public SessionPopupHelper(Context context, String positionUid) {
        super(context);
    }

    public void update(Interview interview) {
        this.interview = interview;
    }

    @Override
    protected int getResourceId() {
        return R.layout.popup_sessions;
    }

    @Override
    protected void setupInnerView(View innerView) {
        ListView listView = (ListView) innerView.findViewById(R.id.listView);
        // The adapter wraps the array returned by getSessions. Each row is inflated from
        // view_popup_session, and its R.id.session text view receives the text.
        ArrayAdapter<Session> viewPositionAdapter = new ArrayAdapter<Session>(innerView.getContext(), R.layout.view_popup_session, R.id.session, interview.getSessions()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row and fills it with the item's
                // toString(). The session name then overwrites that text.
                convertView = super.getView(position, convertView, parent);

                TextView questionView = (TextView) convertView.findViewById(R.id.session);
                Session session = getItem(position);
                questionView.setText(session.name);
                return convertView;
            }
        };
        listView.setAdapter(viewPositionAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The session is taken from the adapter at the clicked position, so the selection matches
        // what the row displayed.
        Session session = (Session) ((ArrayAdapter) parent.getAdapter()).getItem(position);
        AppState.getInstance().getUiState().setSelectedSession(session.id);

        dismiss();
    }
}
