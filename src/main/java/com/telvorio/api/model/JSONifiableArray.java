package com.telvorio.api.model;

import com.telvorio.api.logging.Log;
import com.telvorio.api.persist.NetworkCache;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ordered list of model objects, held as the typed array its helper makes (callers cast get()
 * to, for example, Question[]). A parse replaces the contents, reusing the objects already held
 * under the same id so references that callers keep stay valid. Callers lock on the array.
 */
public class JSONifiableArray<T extends JSONifiable> {

    private static final String TAG = "JSONifiableArray";

    /**
     * Builds the elements and the typed array that holds them.
     */
    public interface ArrayInstanceHelper<T> {
        T newInstance(JSONObject obj);

        T[] newArrayInstance(int size);
    }

    private final Class<T> type;
    private volatile JSONifiable parent;
    private volatile String linkName;
    private volatile T[] array;

    public JSONifiableArray(JSONifiable parent, Class<T> type) {
        this.parent = parent;
        this.type = type;
    }

    /**
     * Null until the first parse or load.
     */
    public T[] get() {
        return array;
    }

    public T get(String id) {
        T[] current = array;
        if (current == null || id == null)
            return null;
        for (T t : current) {
            if (t != null && id.equals(t.getId()))
                return t;
        }
        return null;
    }

    public int size() {
        T[] current = array;
        return current != null ? current.length : 0;
    }

    /**
     * Replaces the contents with the objects helper builds from jsonArray (null ones left out).
     */
    public void parseIntoArray(JSONArray jsonArray, final ArrayInstanceHelper<T> helper) throws JSONException {
        List<T> items = new ArrayList<T>();
        List<JSONObject> sources = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            T t = helper.newInstance(obj);
            if (t != null) {
                items.add(t);
                sources.add(obj);
            }
        }
        replace(items, sources, helper.newArrayInstance(items.size()), false);
    }

    private synchronized void replace(List<T> items, List<JSONObject> sources, T[] result, boolean fromCache) {
        for (int i = 0; i < items.size(); i++) {
            T fresh = items.get(i);
            T existing = get(fresh.getId());
            if (existing != null && existing != fresh) {
                existing.parseKeys(sources.get(i), fromCache);
                result[i] = existing;
            } else {
                result[i] = fresh;
            }
        }
        array = result;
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
        String name = linkName != null ? linkName : type.getSimpleName() + "[]";
        return p != null ? p.getPrefKey() + "/" + name : "array/" + type.getName();
    }

    /**
     * Saves the elements: one with an id under its own key (so saving it alone later is what a
     * restore reads), one without inline; then the list. With saveLinks, the elements' links too.
     */
    public void save(NetworkCache cache, boolean saveLinks) {
        T[] current = array;
        if (current == null)
            return;
        JSONArray list = new JSONArray();
        for (T t : current) {
            if (t.getId() != null) {
                t.save(cache);
                list.put(t.getPrefKey());
            } else {
                try {
                    list.put(t.toJson());
                } catch (JSONException e) {
                    if (Log.isE) Log.e(TAG, "Can't save an element of " + getPrefKey(), e);
                }
            }
            if (saveLinks)
                t.saveLinks(cache, true);
        }
        cache.putString(getPrefKey(), list.toString());
    }

    /**
     * Restores what save() stored, with the elements' links. False when nothing was saved.
     */
    @SuppressWarnings("unchecked")
    boolean load(NetworkCache cache, JSONifiable.OnLinkLoaded callback, Object graph) {
        String text = cache.getString(getPrefKey());
        if (text == null)
            return false;
        JSONArray list;
        try {
            list = new JSONArray(text);
        } catch (JSONException e) {
            if (Log.isE) Log.e(TAG, "Bad list under " + getPrefKey(), e);
            return false;
        }
        List<T> items = new ArrayList<T>();
        List<JSONObject> sources = new ArrayList<JSONObject>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.optJSONObject(i);
            if (obj == null)
                obj = JSONifiable.readJson(cache, list.optString(i));
            if (obj == null)
                continue;
            T t = JSONifiable.restore(type, obj, parent, graph);
            if (t == null)
                continue;
            items.add(t);
            sources.add(obj);
        }
        replace(items, sources, (T[]) Array.newInstance(type, items.size()), true);
        for (T t : array)
            t.loadLinks(cache, callback, graph);
        return true;
    }
}
