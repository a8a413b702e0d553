/*
 * Creates the user's scheduled interviews from JSON for a JSONifiableMap; each entry is built from
 * its own JSON alone, so the helper keeps no state.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.ScheduledInterview;

import org.json.JSONObject;

/**
 * Builds entries of the user's schedule.
 */
public class ScheduleInstanceHelper implements JSONifiableMap.InstanceHelper<ScheduledInterview> {

    @Override
    public ScheduledInterview newInstance(JSONObject json) {
        return new ScheduledInterview(json);
    }

    @Override
    public Class getInstanceType() {
        return ScheduledInterview.class;
    }
}
