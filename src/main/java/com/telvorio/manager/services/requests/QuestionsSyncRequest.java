/*
 * Fetches the question list of one position and parses it into that position's question array,
 * acting as the instance helper itself so that each Question is built with this position as its
 * parent. For each CODEVUE question it queues two non-recursive CodeVueSyncRequests per input
 * sample, one with the flag true and one with it false. It then saves the position's links and
 * returns a ListSyncComplete carrying the array, the Question class and the position.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.ListSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsSyncRequest extends BaseSyncRequest implements JSONifiableArray.ArrayInstanceHelper<Question> {
    final Position position;
    
    public QuestionsSyncRequest(Position position) {
        super(PRIORITY_VISIBLE);
        this.position = position;
    }
    
    /**
     * This generic constructor accepts any link parent but throws a RuntimeException unless the
     * parent is a Position.
     */
    public QuestionsSyncRequest(JSONifiable link_parent) {
        super(PRIORITY_VISIBLE);
        if (!(link_parent instanceof Position)) {
            throw new RuntimeException("Unexpected link parent.");
        }
        this.position = (Position) link_parent;
    }
    
    public Position getPosition() {
        return position;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester,
            AppState appState, TelvoRioApi.Response response) throws JSONException {
        final JSONArray array = new JSONArray(response.text);
        JSONifiableArray questions = position.getQuestionsArray();
        questions.parseIntoArray(array, this);
        // The value of questions.get() is cast to Question[], the array type that newArrayInstance
        // creates.
        for (Question q: (Question[]) questions.get()) {
            if (q.type == Question.Type.CODEVUE) {
                // request both variants for every sample
                for (int i=0; i<q.input.samples.length; i++) {
                    syncRequester.addSyncRequest(new CodeVueSyncRequest(q, true, i), false);
                    syncRequester.addSyncRequest(new CodeVueSyncRequest(q, false, i), false);
                }
            }
        }
        position.saveLinks(appState.getNetworkCache());
        return new ListSyncComplete(questions, Question.class, position);
    }
    
    @Override
    public Request getRequest(String baseUrl) {
        String url = getUrl(baseUrl);
        if(url == null) {
            return null;
        }
        
        return new GetRequest(url);
    }
    
    public String getUrl(String baseUrl) {
        return (baseUrl != null) ? Endpoints.questionsUrl(baseUrl, position.id) : null;
    }

    @Override
    public Question newInstance(JSONObject o) {
        return new Question(position, o);
    }

    @Override
    public Question[] newArrayInstance(int length) {
        return new Question[length];
    }

}
