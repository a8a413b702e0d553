package com.telvorio.api.model;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.persist.NetworkCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model objects keyed by getId(), in the order they arrived. Parsing updates the objects already
 * held in place, so references that callers keep stay valid.
 */
public class JSONifiableMap<T extends JSONifiable> {

    private static final String TAG = "JSONifiableMap";

    /**
     * Builds the objects of a map from server JSON, wired to their parent or graph.
     */
    public interface InstanceHelper<T> {
        T newInstance(JSONObject obj);

        Class getInstanceType();
    }

    private final Class<T> type;
    private volatile JSONifiable parent;
    private volatile String linkName;
    /** Synchronized on itself, which is also getLock(). */
    private final Map<String, T> map = Collections.synchronizedMap(new LinkedHashMap<String, T>());

    public JSONifiableMap(JSONifiable parent, Class<T> type) {
        this.parent = parent;
        this.type = type;
    }

    /**
     * The live backing map.
     */
    public Map<String, T> get() {
        return map;
    }

    public T get(String id) {
        return id != null ? map.get(id) : null;
    }

    public int size() {
        return map.size();
    }

    /**
     * Held by callers around a lookup and insert that must not interleave with a parse.
     */
    public Object getLock() {
        return map;
    }

    public void parseIntoMap(JSONArray array, InstanceHelper<T> helper) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            parseIntoMap(array.getJSONObject(i), helper);
    }

    /**
     * Merges one object: the object already held under the same id is updated in place and
     * returned, otherwise the new one is added. Null if the helper builds nothing.
     */
    public T parseIntoMap(JSONObject obj, InstanceHelper<T> helper) throws JSONException {
        T fresh = helper.newInstance(obj);
        return fresh != null ? merge(fresh, obj, false) : null;
    }

    private T merge(T fresh, JSONObject obj, boolean fromCache) {
        String id = fresh.getId();
        if (id == null) {
            if (Log.isW) Log.w(TAG, "No id, not kept: " + obj);
            return fresh;
        }
        synchronized (map) {
            T existing = map.get(id);
            if (existing == null || existing == fresh) {
                map.put(id, fresh);
                return fresh;
            }
            existing.parseKeys(obj, fromCache);
            if (existing.getPrefParent() == null)
                existing.setPrefParent(fresh.getPrefParent());
            return existing;
        }
    }

    /**
     * Like parseIntoMap, but objects missing from array are dropped, from the map and from the
     * cache, and the id list is saved.
     */
    public void parseIntoMapPurgeOldValues(JSONArray array, InstanceHelper<T> helper, NetworkCache cache) throws JSONException {
        Set<String> kept = new HashSet<String>();
        for (int i = 0; i < array.length(); i++) {
            T t = parseIntoMap(array.getJSONObject(i), helper);
            if (t != null)
                kept.add(t.getId());
        }
        synchronized (map) {
            for (Iterator<Map.Entry<String, T>> it = map.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, T> entry = it.next();
                if (!kept.contains(entry.getKey())) {
                    cache.remove(entry.getValue().getPrefKey());
                    it.remove();
                }
            }
        }
        saveIds(cache);
    }

    // ---- cache

    void adopt(JSONifiable owner, String name) {
        if (parent == null || parent == owner) {
            parent = owner;
            linkName = name;
        }
    }

    private String getPrefKey() {
        JSONifiable p = parent;
        if (p == null)
            return "map/" + type.getName();
        return p.getPrefKey() + "/" + (linkName != null ? linkName : type.getSimpleName());
    }

    private List<T> snapshot() {
        synchronized (map) {
            return new ArrayList<T>(map.values());
        }
    }

    /**
     * Saves the id list, so the entries held now are the ones restored.
     */
    public void saveIds(NetworkCache cache) {
        JSONArray keys = new JSONArray();
        for (T t : snapshot())
            keys.put(t.getPrefKey());
        cache.putString(getPrefKey(), keys.toString());
    }

    /**
     * Saves every entry and the id list; with saveLinks, the entries' links too.
     */
    public void save(NetworkCache cache, boolean saveLinks) {
        for (T t : snapshot()) {
            t.save(cache);
            if (saveLinks)
                t.saveLinks(cache, true);
        }
        saveIds(cache);
    }

    /**
     * Restores the saved entries with their links, merging into the entries held now. The
     * callback hears of each restored link and then of this map. Media are not prefetched here
     * whatever skipMediaPrefetch says: entries hold only JSON.
     */
    public void load(NetworkCache cache, boolean skipMediaPrefetch, JSONifiable.OnLinkLoaded callback) {
        if (loadFrom(cache, callback, null) && callback != null)
            callback.onLinkLoaded(parent, this);
    }

    /**
     * As load above; an entry saved under a parent is re-linked to that parent found in the graph.
     */
    public void load(NetworkCache cache, boolean skipMediaPrefetch, JSONifiable.OnLinkLoaded callback, JsonGraphBase graph) {
        if (loadFrom(cache, callback, graph) && callback != null)
            callback.onLinkLoaded(parent, this);
    }

    boolean loadFrom(NetworkCache cache, JSONifiable.OnLinkLoaded callback, Object graph) {
        String text = cache.getString(getPrefKey());
        if (text == null)
            return false;
        JSONArray keys;
        try {
            keys = new JSONArray(text);
        } catch (JSONException e) {
            if (Log.isE) Log.e(TAG, "Bad id list under " + getPrefKey(), e);
            return false;
        }
        for (int i = 0; i < keys.length(); i++) {
            JSONObject obj = JSONifiable.readJson(cache, keys.optString(i));
            if (obj == null)
                continue;
            T t = JSONifiable.restore(type, obj, parent, graph);
            if (t == null)
                continue;
            t = merge(t, obj, true);
            t.loadLinks(cache, callback, graph);
        }
        return true;
    }
}
