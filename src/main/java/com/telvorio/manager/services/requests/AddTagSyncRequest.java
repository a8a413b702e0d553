/*
 * Attaches a tag to an interview by POSTing either an existing tag's name and id or just the name
 * of a new tag to the interview's tag URL. Each constructor fills exactly one of tag and newTag
 * and leaves the other null. The position comes from the interview's parent at construction.
 * Success shows a toast and does not change the graph.
 */
package com.telvorio.manager.services.requests;

import android.widget.Toast;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.Tag;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTagSyncRequest extends BaseSyncRequest {

    final private String newTag;
    final private Position position;
    final private Interview interview;
    final private Tag tag;

    public AddTagSyncRequest(Interview interview, String tagName) {
        super(PRIORITY_UI_WAITING);
        this.interview = interview;
        this.position = interview.getPrefParent();
        this.newTag = tagName;
        this.tag = null;
    }

    public AddTagSyncRequest(Interview interview, Tag existingTag) {
        super(PRIORITY_UI_WAITING);
        this.interview = interview;
        this.position = interview.getPrefParent();
        this.newTag = null;
        this.tag = existingTag;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState appState, TelvoRioApi.Response response) throws JSONException {
        AppState.getInstanceIfExists().showGlobalToast(R.string.tag_added, Toast.LENGTH_SHORT);
        return new NoOpSyncComplete();
    }

    @Override
    public com.telvorio.api.network.requests.Request getRequest(String tokenId) {
        JSONObject json = new JSONObject();
        try {
            // An existing tag sends name and id, a new one only its name; if both are null, e.g. a
            // null tagName, the body is an empty object.
            if (tag != null) {
                json.put("name", tag.name);
                json.put("id", tag.id);
            } else if (newTag != null) {
                json.put("name", newTag);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Bad json format while creating interview add request.");
        }

        return new JsonPostRequest(getUrl(tokenId), json);
    }

    public String getUrl(String tokenId) {
        if (tokenId == null)
            return null;
        // Both the position id and the interview id scope the URL.
        return Endpoints.Tags.addTagUrl(tokenId, position.id, interview.id);
    }
}
