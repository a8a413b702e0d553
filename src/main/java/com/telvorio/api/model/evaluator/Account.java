/*
 * Account data is parsed from JSON through the JSONifiable key tables, along with the account's
 * tag and custom-state maps linked by @JsonLink. The static block fills the shared jsonKeys map
 * once with generateJsonVariables, and the base class reads it through getJsonKeyArray.
 * isMainAccount decides whether the preference key uses the account id, and isTagAdmin reads the
 * nested Features flag.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Account extends JSONifiable {
    /**
     * Declared above the static block so the map exists when generateJsonVariables fills it. Every
     * Account shares it.
     */
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public String id;
    public Features features;
    public String notificationBanner;
    @JsonLink
    private final JSONifiableMap<Interview.CustomState> customStates = new JSONifiableMap<Interview.CustomState>(null, Interview.CustomState.class);
    @JsonLink
    private final JSONifiableMap<Tag> tags = new JSONifiableMap<Tag>(null, Tag.class);

    private final boolean isMainAccount;


    public Account(JSONObject object, boolean isMainAccount) {
        super();
        this.isMainAccount = isMainAccount;
        parseAllKeys(object);
    }
    
    public Account(JSONObject object) {
        super();
        this.isMainAccount = false;
        parseAllKeys(object);
    }

    /**
     * Resets only id and features. The banner, tags and custom states keep their values.
     */
    public void clear() {
        id = null;
        features = null;
    }

    @Override
    public synchronized JSONifiable parseAllKeys(JSONObject object) {
        return super.parseAllKeys(object);
    }

    @Override
    protected boolean useIdForPrefKey() {
        // Only a non-main account uses its id in the preference key.
        return !isMainAccount;
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Account.class, jsonKeys, null, null);
    }

    public JSONifiableMap<Tag> getTags() {
        return tags;
    }

    public JSONifiableMap<Interview.CustomState> getCustomStates() {
        return customStates;
    }

    public boolean isTagAdmin() {
        // Returns false when features or its flag is missing.
        return features != null && features.tagsAccountAdmin != null ? features.tagsAccountAdmin : false;
    }

    public static class Features extends JSONifiable {

        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        public Boolean tagsAccountAdmin;

        static {
            generateJsonVariables(Features.class, jsonKeys, null);
        }

        public Features(JSONObject obj) {
            super();
            parseAllKeys(obj);
        }

        @Override
        public String getId() {
            // Always returns "self", so every Features instance gets the same id.
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "Account$Features";
        }
    }
}
