/*
 * Downloads one sample for a question at low priority, from the inputs or the outputs as isInput
 * chooses, at position idx. The trimmed response text goes into the matching sampleResults slot,
 * and the question is then saved to the network cache.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.manager.persist.AppState;

import org.json.JSONException;

public class CodeVueSyncRequest extends BaseSyncRequest {

    final Question question;
    final int idx;
    final boolean isInput;

    public CodeVueSyncRequest(Question question, boolean isInput, int idx) {
        super(PRIORITY_LOW);
        this.question = question;
        this.idx = idx;
        this.isInput = isInput;
    }

    public Question getQuestion() {
        return question;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState state, TelvoRioApi.Response response) throws JSONException {
        if (isInput) {
            // idx must be a valid index into both samples and sampleResults of the chosen side, or
            // an ArrayIndexOutOfBoundsException is thrown.
            question.input.sampleResults[idx] = response.text.trim();
        } else {
            question.output.sampleResults[idx] = response.text.trim();
        }
        question.save(state.getNetworkCache());
        return new SyncComplete(question);
    }

    @Override
    public Request getRequest(String baseUrl) {
        // With a null baseUrl no request is built at all.
        if (baseUrl == null) return null;
        return new GetRequest(getUrl(baseUrl));
    }

    public String getUrl(String baseUrl) {
        if (baseUrl == null) return null;
        // Appends the sample path to the base URL directly. For example, isInput true and idx 0
        // give baseUrl + question.input.samples[0].
        return baseUrl + (isInput ? question.input.samples[idx] : question.output.samples[idx]);
    }
}
