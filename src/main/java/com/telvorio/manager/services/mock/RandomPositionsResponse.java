/*
 * Fills the app graph with generated positions whenever a positions request passes through this
 * mock, reading the first index and the count from the request's URL instead of calling a server.
 */
package com.telvorio.manager.services.mock;

import android.net.Uri;

import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.requests.PositionsSyncRequest;

public class RandomPositionsResponse implements MockSyncResponse {


    @Override
    public boolean canRespondTo(SyncRequest request) {
        return request instanceof PositionsSyncRequest;
    }

    @Override
    public void respondTo(SyncRequest request) {
        if (canRespondTo(request)) {
            JsonGraph graph = AppState.getInstanceIfExists().getGraph();
            // The request is built against a fixed test host only so that its URL, and the query
            // parameters in it, can be read back.
            String url = request.getRequest("test://android-sync-test.example").getUrl();
            Uri uri = Uri.parse(url);
            // Integer.parseInt throws NumberFormatException if qi or qr is absent or not numeric,
            // so both must be present in the URL.
            int index = Integer.parseInt(uri.getQueryParameter("qi"));
            int range = Integer.parseInt(uri.getQueryParameter("qr"));

            // Example: qi=10 and qr=3 give ids "10", "11" and "12", titled Position 00010 to
            // Position 00012; qr=0 adds nothing.
            for (int i = index; i < index + range; i++) {
                Position p = new Position(null);
                p.id = i + "";
                p.title = "Position " + String.format("%05d", i);
                graph.getPositions().get().put(p.id, p);
            }
        }
    }
}
