/*
 * Fetches the feature flags for exactly one of an account, a team or a position, set by whichever
 * constructor was used. The parsed keys are stored and saved on that owner. Both parsing and URL
 * building check account first, then team, and otherwise assume a position.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Features;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.Team;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.BetaEndpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesSyncRequest extends BaseSyncRequest{
	private final Account account;
	private final Team team;
	private final Position position;
	
	public FeaturesSyncRequest(Account acct){
		super(PRIORITY_UI_WAITING);
		this.account = acct;
		this.team = null;
		this.position = null;
	}
	
	public FeaturesSyncRequest(Team team){
		super(PRIORITY_UI_WAITING);
		this.account = null;
		this.team = team;
		this.position = null;
	}
	
	public FeaturesSyncRequest(Position pos){
		super(PRIORITY_UI_WAITING);
		this.account = null;
		this.team = null;
		this.position = pos;
	}

	@Override
	public SyncComplete parseResponse(SyncRequester requester, AppState appState, TelvoRioApi.Response res) throws JSONException {
		JSONObject data = new JSONObject(res.text);
		Features features;
		if (account != null) {
			// Account-level features live on the graph itself rather than on an account object,
			// and are saved there.
			features = appState.getGraph().getFeatures();
			features.parseAllKeys(data);
			features.save(appState.getNetworkCache());
		} else if (team != null){
			// Team and position features are fields of their owner, so the owner itself is saved
			// after parsing.
			features = team.features;
			features.parseAllKeys(data);
			team.save(appState.getNetworkCache());
		} else {
			features = position.features;
			features.parseAllKeys(data);
			position.save(appState.getNetworkCache());
		}
		// The completion carries the updated Features object whichever owner it came from.
		return new SyncComplete(features);
	}

	@Override
	public Request getRequest(String baseUrl) {
		if (baseUrl == null) { return null; }
		return new GetRequest(getUrl(baseUrl));
	}
	
	public String getUrl(String baseUrl){
		if (baseUrl == null) { return null; }
		if(account != null){
			return BetaEndpoints.accountFeaturesUrl(baseUrl, account.id);
		}else if(team != null){
			return BetaEndpoints.teamFeaturesUrl(baseUrl, team.id);
		}else{
			return BetaEndpoints.positionFeaturesUrl(baseUrl, position.id);
		}
	}
}
