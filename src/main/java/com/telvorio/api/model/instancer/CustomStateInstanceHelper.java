/*
 * Creates the custom interview states of one account when a JSONifiableMap parses them, handing
 * each state the account given at construction.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Interview;

import org.json.JSONObject;

/**
 * Builds an account's custom interview states.
 */
public class CustomStateInstanceHelper implements JSONifiableMap.InstanceHelper<Interview.CustomState> {
    private final Account account;

    public CustomStateInstanceHelper(Account account) {
        this.account = account;
    }

    @Override
    public Interview.CustomState newInstance(JSONObject json) {
        return new Interview.CustomState(account, json);
    }

    @Override
    public Class getInstanceType() {
        // The class whose map in the graph receives the parsed states, as AbstractSortedLists.load
        // passes it to getMapForClass.
        return Interview.CustomState.class;
    }
}
