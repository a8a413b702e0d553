package com.telvorio.api.model;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.logging.Log;
import com.telvorio.api.persist.NetworkCache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every model object. The public fields of a subclass are its JSON keys (same spelling);
 * each subclass builds its key map once, in a static block, with generateJsonVariables. Fields
 * marked @JsonLink hold child collections (JSONifiableMap or JSONifiableArray) that are saved and
 * loaded under their own cache keys, apart from the object's own keys.
 */
public abstract class JSONifiable {

    private static final String TAG = "JSONifiable";

    /**
     * Key under which save() records the pref parent (class name and id), so a restore can link
     * the object to its parent again.
     */
    static final String PARENT_KEY = "_prefParent";

    /** Key maps built by reflection for classes that don't keep their own. */
    private static final Map<Class<?>, Map<String, JsonKey>> reflectedKeys = new HashMap<Class<?>, Map<String, JsonKey>>();
    private static final Map<Class<?>, Map<String, JsonKey>> reflectedLinks = new HashMap<Class<?>, Map<String, JsonKey>>();

    private volatile JSONifiable prefParent;

    /**
     * For keys read by a custom parser: the JSON value and what the parser made of it, so toJson
     * can write the value back in the form the parser reads while the field is unchanged.
     */
    private Map<String, Object[]> parsedRaw;

    public JSONifiable() {
    }

    /**
     * Sets the parent and parses at once. Field initialisers of the subclass run after this
     * returns and overwrite what was parsed into those fields, so a subclass whose JSON fields have
     * initialisers parses again after construction (the collections and nested parsing here do).
     */
    public JSONifiable(JSONifiable parent, JSONObject obj) {
        this.prefParent = parent;
        parseAllKeys(obj);
    }

    /**
     * One JSON key: the field it fills, and an optional parser for values the default conversion
     * doesn't handle. The JSON key is the field name.
     */
    public static class JsonKey {
        final Field field;
        volatile JsonObjectParser<?> parser;

        JsonKey(Field field) {
            this.field = field;
            field.setAccessible(true);
        }

        public String getName() {
            return field.getName();
        }

        public void setJsonParser(JsonObjectParser<?> parser) {
            this.parser = parser;
        }

        void read(JSONifiable self, JSONObject obj, boolean fromCache) throws Exception {
            String name = getName();
            Class<?> type = field.getType();
            Object raw = obj.opt(name);
            // Enum values are cached by constant name, which the server's parser may not know.
            boolean cachedEnum = fromCache && type.isEnum() && enumConstant(type, raw, true) != null;
            if (parser != null && !cachedEnum) {
                Object value = parser.parseObject(self, obj, name);
                field.set(self, value);
                self.rememberRaw(name, raw, value);
                return;
            }
            Object value = fromJsonValue(self, raw, type, field.getGenericType(), field.get(self), fromCache);
            if (value == SKIP || (value == null && type.isPrimitive()))
                return;
            field.set(self, value);
        }
    }

    /**
     * Marks a field holding a child collection (JSONifiableMap or JSONifiableArray).
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface JsonLink {
    }

    /**
     * Parses one key of obj. Called only when obj has the key (its value may be JSON null); the
     * result is stored into the key's field.
     */
    public interface JsonObjectParser<T> {
        T parseObject(Object self, JSONObject obj, String key) throws ParseException;
    }

    /**
     * Told about each object or collection restored from the cache.
     */
    public interface OnLinkLoaded {
        void onLinkLoaded(JSONifiable object, Object linkIdentifier);
    }

    // ---- key maps

    protected static void generateJsonVariables(Class<?> clazz, Map<String, JsonKey> keys, Map<String, JsonKey> links) {
        generateJsonVariables(clazz, keys, links, null);
    }

    /**
     * Fills keys with the JSON fields of clazz and its superclasses below JSONifiable: every field
     * that is not static, transient, final or @JsonLink. @JsonLink fields go into links (if
     * given). Fields named in excluded are left out of both.
     */
    protected static void generateJsonVariables(Class<?> clazz, Map<String, JsonKey> keys, Map<String, JsonKey> links, Set<String> excluded) {
        for (Class<?> c = clazz; c != null && c != JSONifiable.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                String name = f.getName();
                if (Modifier.isStatic(mod) || f.isSynthetic() || (excluded != null && excluded.contains(name)))
                    continue;
                if (f.isAnnotationPresent(JsonLink.class)) {
                    if (links != null && !links.containsKey(name))
                        links.put(name, new JsonKey(f));
                } else if (keys != null && !Modifier.isFinal(mod) && !Modifier.isTransient(mod) && !keys.containsKey(name)) {
                    keys.put(name, new JsonKey(f));
                }
            }
        }
    }

    private static Map<String, JsonKey> reflect(Class<?> clazz, boolean wantLinks) {
        synchronized (reflectedKeys) {
            Map<Class<?>, Map<String, JsonKey>> cache = wantLinks ? reflectedLinks : reflectedKeys;
            Map<String, JsonKey> map = cache.get(clazz);
            if (map == null) {
                map = new LinkedHashMap<String, JsonKey>();
                if (wantLinks)
                    generateJsonVariables(clazz, null, map, null);
                else
                    generateJsonVariables(clazz, map, null, null);
                cache.put(clazz, map);
            }
            return map;
        }
    }

    /**
     * The JSON keys of this class. Subclasses return their static map; the default is built once
     * per class by reflection.
     */
    protected Map<String, JsonKey> getJsonKeyArray() {
        return reflect(getClass(), false);
    }

    /**
     * The @JsonLink fields of this class. The default is built once per class by reflection.
     */
    protected Map<String, JsonKey> getJsonLinkArray() {
        return reflect(getClass(), true);
    }

    // ---- identity

    /**
     * The value of the "id" key, or null.
     */
    public String getId() {
        Map<String, JsonKey> keys = getJsonKeyArray();
        JsonKey key = keys != null ? keys.get("id") : null;
        if (key == null)
            return null;
        try {
            Object id = key.field.get(this);
            return id != null ? id.toString() : null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    protected String getLogTag() {
        return getClass().getSimpleName();
    }

    /**
     * Whether the cache key includes the id. Objects that must be restored before their id is
     * known return false.
     */
    protected boolean useIdForPrefKey() {
        return true;
    }

    String getPrefKey() {
        return useIdForPrefKey() ? getLogTag() + "/" + getId() : getLogTag();
    }

    public JSONifiable getPrefParent() {
        return prefParent;
    }

    public void setPrefParent(JSONifiable parent) {
        this.prefParent = parent;
    }

    // ---- parsing

    /**
     * Fills the fields from obj. Keys missing from obj leave their fields as they are; a JSON null
     * clears a reference field. A null obj changes nothing.
     */
    public JSONifiable parseAllKeys(JSONObject obj) {
        parseKeys(obj, false);
        return this;
    }

    synchronized void parseKeys(JSONObject obj, boolean fromCache) {
        getLinks();
        Map<String, JsonKey> keys = getJsonKeyArray();
        if (obj == null || keys == null)
            return;
        for (JsonKey key : keys.values()) {
            if (!obj.has(key.getName()))
                continue;
            try {
                key.read(this, obj, fromCache);
            } catch (Exception e) {
                if (Log.isE) Log.e(getLogTag(), "Can't parse key " + key.getName(), e);
            }
        }
    }

    /** Marks a value that can't be converted: the field keeps its value. */
    private static final Object SKIP = new Object();

    private static Object fromJsonValue(JSONifiable owner, Object json, Class<?> type, Type generic, Object current, boolean fromCache) {
        if (json == null || json == JSONObject.NULL)
            return null;
        if (type == Object.class || type.isInstance(json) && !JSONifiable.class.isAssignableFrom(type))
            return json;
        if (type == String.class)
            return json.toString();
        if (type == boolean.class || type == Boolean.class) {
            if (json instanceof Number)
                return ((Number) json).doubleValue() != 0;
            if ("true".equalsIgnoreCase(json.toString()) || "false".equalsIgnoreCase(json.toString()))
                return Boolean.valueOf(json.toString());
            return SKIP;
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            Number n = toNumber(json);
            if (n == null)
                return SKIP;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            return SKIP;
        }
        if (type.isEnum()) {
            Object constant = enumConstant(type, json, false);
            return constant != null ? constant : SKIP;
        }
        if (JSONifiable.class.isAssignableFrom(type)) {
            if (!(json instanceof JSONObject))
                return SKIP;
            if (type.isInstance(current)) {
                ((JSONifiable) current).parseKeys((JSONObject) json, fromCache);
                return current;
            }
            Object created = create(type.asSubclass(JSONifiable.class), (JSONObject) json, fromCache, owner, null);
            return created != null ? created : SKIP;
        }
        if (type.isArray() || List.class.isAssignableFrom(type) || type == Collection.class) {
            if (!(json instanceof JSONArray))
                return SKIP;
            JSONArray array = (JSONArray) json;
            Class<?> elementType = type.isArray() ? type.getComponentType() : Object.class;
            Type elementGeneric = elementType;
            if (!type.isArray() && generic instanceof ParameterizedType) {
                elementGeneric = ((ParameterizedType) generic).getActualTypeArguments()[0];
                if (elementGeneric instanceof Class)
                    elementType = (Class<?>) elementGeneric;
            }
            Object result = type.isArray() ? Array.newInstance(elementType, array.length()) : null;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                Object element = fromJsonValue(owner, array.opt(i), elementType, elementGeneric, null, fromCache);
                if (element == SKIP)
                    element = null;
                if (result != null) {
                    if (element != null || !elementType.isPrimitive())
                        Array.set(result, i, element);
                } else {
                    list.add(element);
                }
            }
            return result != null ? result : list;
        }
        if (Log.isW) Log.w(TAG, "No conversion from JSON to " + type.getName());
        return SKIP;
    }

    private static Number toNumber(Object json) {
        if (json instanceof Number)
            return (Number) json;
        try {
            return Long.parseLong(json.toString().trim());
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(json.toString().trim());
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    /**
     * The constant named by json: exact name, or (unless exact) ignoring case with '-' and ' ' read
     * as '_'. Null when none matches.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(Class<?> type, Object json, boolean exact) {
        if (!(json instanceof String))
            return null;
        String name = (String) json;
        String loose = name.replace('-', '_').replace(' ', '_');
        for (Object constant : type.getEnumConstants()) {
            String constantName = ((Enum) constant).name();
            if (constantName.equals(name) || !exact && constantName.equalsIgnoreCase(loose))
                return constant;
        }
        return null;
    }

    /**
     * Rebuilds a cached object of type under the parent save() recorded (see savedParent), which
     * it takes when its constructor set none. Null if type can't be built.
     */
    static <T extends JSONifiable> T restore(Class<T> type, JSONObject obj, JSONifiable near, Object graph) {
        JSONifiable owner = savedParent(obj, near, graph);
        T t = create(type, obj, true, owner, graph);
        if (t != null && t.getPrefParent() == null && owner != null)
            t.setPrefParent(owner);
        return t;
    }

    /**
     * Creates a type from obj with the best constructor: (P, JSONObject) where P takes the parent
     * or the graph, then (JSONObject), then (P, JSONObject) with a null parent, then the
     * no-argument one. Parses again after a two-argument constructor (see the constructor note),
     * and after any constructor when reading the cache. Null if type can't be built.
     */
    static <T extends JSONifiable> T create(Class<T> type, JSONObject obj, boolean fromCache, JSONifiable parent, Object graph) {
        Constructor<?> withContext = null, single = null, withNull = null, none = null;
        Object context = null;
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            Class<?>[] params = c.getParameterTypes();
            if (params.length == 0) {
                none = c;
            } else if (params.length == 1 && params[0] == JSONObject.class) {
                single = c;
            } else if (params.length == 2 && params[1] == JSONObject.class && !params[0].isPrimitive()) {
                Object candidate = params[0].isInstance(parent) ? parent : params[0].isInstance(graph) ? graph : null;
                if (candidate != null && (withContext == null
                        || withContext.getParameterTypes()[0].isAssignableFrom(params[0]))) {
                    withContext = c;
                    context = candidate;
                } else if (candidate == null) {
                    withNull = c;
                }
            }
        }
        try {
            T instance;
            boolean reparse = fromCache;
            if (withContext != null) {
                withContext.setAccessible(true);
                instance = type.cast(withContext.newInstance(context, obj));
                reparse = true;
            } else if (single != null) {
                single.setAccessible(true);
                instance = type.cast(single.newInstance(obj));
            } else if (withNull != null) {
                withNull.setAccessible(true);
                instance = type.cast(withNull.newInstance(null, obj));
                reparse = true;
            } else if (none != null) {
                none.setAccessible(true);
                instance = type.cast(none.newInstance());
                reparse = true;
            } else {
                if (Log.isE) Log.e(TAG, "No JSON constructor in " + type.getName());
                return null;
            }
            if (reparse)
                instance.parseKeys(obj, fromCache);
            return instance;
        } catch (Exception e) {
            if (Log.isE) Log.e(TAG, "Can't create " + type.getName(), e);
            return null;
        }
    }

    private synchronized void rememberRaw(String name, Object raw, Object value) {
        if (parsedRaw == null)
            parsedRaw = new HashMap<String, Object[]>();
        parsedRaw.put(name, new Object[] {raw, value});
    }

    // ---- serialising

    /**
     * The JSON keys with their current values (null values as JSON null).
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        Map<String, JsonKey> keys = getJsonKeyArray();
        if (keys == null)
            return obj;
        for (JsonKey key : keys.values()) {
            try {
                Object value = key.field.get(this);
                Object[] raw = key.parser != null && parsedRaw != null ? parsedRaw.get(key.getName()) : null;
                if (raw != null && (value == null ? raw[1] == null : value.equals(raw[1])))
                    obj.put(key.getName(), raw[0] != null ? raw[0] : JSONObject.NULL);
                else
                    obj.put(key.getName(), toJsonValue(value));
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            } catch (JSONException e) {
                // a value JSON can't hold (NaN) is left out
                if (Log.isW) Log.w(getLogTag(), "Can't write key " + key.getName() + ": " + e);
            }
        }
        return obj;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null)
            return JSONObject.NULL;
        if (value instanceof JSONifiable)
            return ((JSONifiable) value).toJson();
        if (value instanceof Enum)
            return ((Enum<?>) value).name();
        if (value instanceof String || value instanceof Boolean || value instanceof Number
                || value instanceof JSONObject || value instanceof JSONArray)
            return value;
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++)
                array.put(toJsonValue(Array.get(value, i)));
            return array;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) value)
                array.put(toJsonValue(o));
            return array;
        }
        return value.toString();
    }

    // ---- cache

    /**
     * Saves the current values of the JSON keys (not the links) under this object's key.
     */
    public void save(NetworkCache cache) {
        try {
            JSONObject obj = toJson();
            JSONifiable parent = prefParent;
            if (parent != null)
                obj.put(PARENT_KEY, new JSONArray().put(parent.getClass().getName()).put(parent.getId()));
            cache.putString(getPrefKey(), obj.toString());
        } catch (JSONException e) {
            if (Log.isE) Log.e(getLogTag(), "Can't save " + getPrefKey(), e);
        }
    }

    /**
     * Restores the JSON keys saved by save(), then the links.
     */
    public void load(NetworkCache cache) {
        JSONObject obj = readJson(cache, getPrefKey());
        if (obj != null)
            parseKeys(obj, true);
        loadLinks(cache, null, null);
    }

    public void saveLinks(NetworkCache cache) {
        saveLinks(cache, false);
    }

    /**
     * Saves each child collection. With recursive, the children's own links are saved too.
     */
    public void saveLinks(NetworkCache cache, boolean recursive) {
        for (Object link : getLinks()) {
            if (link instanceof JSONifiableMap)
                ((JSONifiableMap<?>) link).save(cache, recursive);
            else if (link instanceof JSONifiableArray)
                ((JSONifiableArray<?>) link).save(cache, recursive);
        }
    }

    /**
     * Restores each child collection (and, through them, the children's links), telling callback
     * about each collection found in the cache.
     */
    void loadLinks(NetworkCache cache, OnLinkLoaded callback, Object graph) {
        for (Object link : getLinks()) {
            boolean found = false;
            if (link instanceof JSONifiableMap)
                found = ((JSONifiableMap<?>) link).loadFrom(cache, callback, graph);
            else if (link instanceof JSONifiableArray)
                found = ((JSONifiableArray<?>) link).load(cache, callback, graph);
            if (found && callback != null)
                callback.onLinkLoaded(this, link);
        }
    }

    /**
     * The child collections. A collection with no parent yet is adopted: its cache key then
     * follows this object's key and the field name.
     */
    List<Object> getLinks() {
        List<Object> result = new ArrayList<Object>();
        Map<String, JsonKey> links = getJsonLinkArray();
        if (links == null)
            return result;
        for (JsonKey key : links.values()) {
            Object link;
            try {
                link = key.field.get(this);
            } catch (IllegalAccessException e) {
                continue;
            }
            if (link instanceof JSONifiableMap)
                ((JSONifiableMap<?>) link).adopt(this, key.getName());
            else if (link instanceof JSONifiableArray)
                ((JSONifiableArray<?>) link).adopt(this, key.getName());
            if (link != null)
                result.add(link);
        }
        return result;
    }

    static JSONObject readJson(NetworkCache cache, String key) {
        String text = cache.getString(key);
        if (text == null)
            return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            if (Log.isE) Log.e(TAG, "Bad cached JSON under " + key, e);
            return null;
        }
    }

    /**
     * The parent recorded by save(): found among near and its parents, else in graph (a
     * JsonGraphBase) by class and id; null when not found. Without a record, near.
     */
    static JSONifiable savedParent(JSONObject obj, JSONifiable near, Object graph) {
        JSONArray parent = obj.optJSONArray(PARENT_KEY);
        if (parent == null)
            return near;
        String className = parent.optString(0);
        String id = parent.isNull(1) ? null : parent.optString(1);
        for (JSONifiable p = near; p != null; p = p.getPrefParent()) {
            if (p.getClass().getName().equals(className) && (id == null ? p.getId() == null : id.equals(p.getId())))
                return p;
        }
        if (graph == null)
            return null;
        try {
            Object map = graph.getClass().getMethod("getMapForClass", Class.class).invoke(graph, Class.forName(className));
            return map instanceof JSONifiableMap ? ((JSONifiableMap<?>) map).get(id) : null;
        } catch (Exception e) {
            // classes the graph keeps no map for
            return null;
        }
    }
}
