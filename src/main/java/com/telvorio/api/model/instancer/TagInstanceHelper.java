/*
 * Creates tags from JSON for a JSONifiableMap, binding each to the account given at construction.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Tag;

import org.json.JSONObject;

/**
 * Builds an account's tags.
 */
public class TagInstanceHelper implements JSONifiableMap.InstanceHelper<Tag> {
    private final Account account;

    public TagInstanceHelper(Account account) {
        this.account = account;
    }

    @Override
    public Tag newInstance(JSONObject json) {
        return new Tag(account, json);
    }

    @Override
    public Class getInstanceType() {
        // Names the graph map that restored tags are looked up in and added to.
        return Tag.class;
    }
}
