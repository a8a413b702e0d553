package com.telvorio.api.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A recorded video (an answer, a session or a question's own video).
 *
 * JSON keys (the field names): id, hlsUrl (streaming playlist), mp4Url, thumbnailUrl,
 * downloadUrls {mp4} and downloadHeadUrls {mp4} (GET and HEAD URLs of the file, only when asked
 * for).
 */
public class Video extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public String id;
    public String hlsUrl;
    public String mp4Url;
    public String thumbnailUrl;
    public Urls downloadUrls;
    public Urls downloadHeadUrls;

    public Video(JSONObject obj) {
        super();
        parseAllKeys(obj);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Video.class, jsonKeys, null);
    }

    /**
     * The streaming URL when there is one, else the plain file URL.
     */
    public String getBestVideoUrl() {
        if (hlsUrl != null && !hlsUrl.isEmpty()) {
            return hlsUrl;
        }
        if (mp4Url != null && !mp4Url.isEmpty()) {
            return mp4Url;
        }
        return downloadUrls != null ? downloadUrls.mp4 : null;
    }

    public static class Urls extends JSONifiable {
        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        public String mp4;

        public Urls(JSONObject obj) {
            super();
            parseAllKeys(obj);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        static {
            generateJsonVariables(Urls.class, jsonKeys, null);
        }

        @Override
        public String getId() {
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "Video$Urls";
        }
    }
}
