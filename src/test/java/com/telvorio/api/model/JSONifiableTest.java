/*
 * Exercises JSONifiable through two small models. Item has fields covering strings, numbers, a
 * Boolean, an enum, an array and nested models; Owner holds an array and a map of items as
 * @JsonLink fields. The tests parse JSON into fields by declared type and merge repeated ids into
 * the objects already held. They also purge entries absent from a response, and save and load
 * models and their links through a NetworkCache built on named SharedPreferences.
 */
package com.telvorio.api.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.telvorio.api.model.evaluator.EvaluationInfo;
import com.telvorio.api.model.evaluator.Features;
import com.telvorio.api.persist.NetworkCache;
import com.telvorio.api.persist.ThrowAwayNetworkCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSONifiableTest {

    /**
     * BETA_TWO is what the lowercase, hyphenated value beta-two parses to.
     */
    public enum Kind { ALPHA, BETA_TWO }

    public static class Item extends JSONifiable {
        public String id;
        /**
         * This default survives parsing when the key is absent and is cleared by an explicit null.
         */
        public String name = "unnamed";
        public int count;
        public Boolean flag;
        public double score;
        public Kind kind;
        public String[] labels;
        public EvaluationInfo evaluationInfo;
        /**
         * Preset so that a features key merges into this instance; the second parse keeps the same
         * object.
         */
        public Features features = new Features(null);

        public Item(JSONObject obj) {
            super();
            // Parsing runs in the constructor body, after the field initializers, which Java runs
            // once super() returns. Parsing inside the superclass constructor would let defaults
            // such as name and features overwrite the parsed values.
            parseAllKeys(obj);
        }
    }

    public static class Owner extends JSONifiable {
        public String id;
        @JsonLink
        private final JSONifiableArray<Item> items = new JSONifiableArray<Item>(this, Item.class);
        @JsonLink
        private final JSONifiableMap<Item> byId = new JSONifiableMap<Item>(null, Item.class);

        public Owner(JSONObject obj) {
            super();
            parseAllKeys(obj);
        }
    }

    /**
     * With build false, newInstance returns null, which parseIntoMap skips, so the entry is not
     * added.
     */
    private static JSONifiableMap.InstanceHelper<Item> helper(final boolean build) {
        return new JSONifiableMap.InstanceHelper<Item>() {
            @Override
            public Item newInstance(JSONObject obj) {
                return build ? new Item(obj) : null;
            }

            @Override
            public Class getInstanceType() {
                return Item.class;
            }
        };
    }

    /**
     * Each new item gets the given parent, null included.
     */
    private static JSONifiableArray.ArrayInstanceHelper<Item> arrayHelper(final JSONifiable parent) {
        return new JSONifiableArray.ArrayInstanceHelper<Item>() {
            @Override
            public Item newInstance(JSONObject obj) {
                Item item = new Item(obj);
                item.setPrefParent(parent);
                return item;
            }

            @Override
            public Item[] newArrayInstance(int size) {
                return new Item[size];
            }
        };
    }

    /**
     * Each name opens its own preferences file. Opening store again later sees what was written
     * under that name.
     */
    private static NetworkCache cache(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return new NetworkCache(app, app.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    @Test
    public void parsesEachKeyByFieldTypeKeepingMissingKeysAndClearingNulls() throws Exception {
        // The number 7 lands in the String id as "7", the string "12" lands in the int count as
        // 12, and the integer 2 lands in the double score as 2.0.
        Item item = new Item(new JSONObject("{\"id\":7,\"count\":\"12\",\"flag\":true,\"score\":2,\"kind\":\"beta-two\","
                + "\"labels\":[\"x\",\"y\"],\"evaluationInfo\":{\"insightsStatus\":\"opt-out\",\"insightsRankingScaled\":80},"
                + "\"features\":{\"notes\":{\"allow\":true},\"ratings\":{\"allow\":false}}}"));
        assertEquals("7", item.id);
        assertEquals(12, item.count);
        assertEquals(Boolean.TRUE, item.flag);
        assertEquals(2.0, item.score, 0);
        assertEquals(Kind.BETA_TWO, item.kind);
        assertArrayEquals(new String[] {"x", "y"}, item.labels);
        assertEquals("unnamed", item.name);
        // nested object with a (parent, JSON) constructor and a custom parser on a field with a default
        assertEquals(EvaluationInfo.InsightsStatus.GDPR_OPT_OUT, item.evaluationInfo.insightsStatus);
        assertEquals(Integer.valueOf(80), item.evaluationInfo.insightsRankingScaled);
        assertSame(item, item.evaluationInfo.getPrefParent());
        assertTrue(item.features.isLoaded() && item.features.isNotesEnabled());
        assertFalse(item.features.isRatingsEnabled() || item.features.isTagsEnabled());

        Features features = item.features;
        // A second pass over the same item. Nulls clear the String and Boolean fields, while the
        // int count keeps 12. The unknown enum value gamma leaves BETA_TWO, and the features
        // object merges the tag right while keeping notes.
        item.parseAllKeys(new JSONObject("{\"name\":null,\"count\":null,\"flag\":null,\"kind\":\"gamma\","
                + "\"features\":{\"tags_accountadmin\":{\"allow\":true}}}"));
        assertNull(item.name);
        assertEquals(12, item.count);
        assertNull(item.flag);
        assertEquals(Kind.BETA_TWO, item.kind);
        assertSame(features, item.features);
        assertTrue(item.features.isTagsEnabled() && item.features.isNotesEnabled());

        // An empty evaluationInfo gives the SUCCESS default; the value new later maps to UNKNOWN.
        Item other = new Item(new JSONObject("{\"evaluationInfo\":{}}"));
        assertEquals(EvaluationInfo.InsightsStatus.SUCCESS, other.evaluationInfo.insightsStatus);
        other.parseAllKeys(new JSONObject("{\"evaluationInfo\":{\"insightsStatus\":\"new\"}}"));
        assertEquals(EvaluationInfo.InsightsStatus.UNKNOWN, other.evaluationInfo.insightsStatus);
        // Null input changes nothing and returns the item itself.
        assertSame(other, other.parseAllKeys(null));
    }

    @Test
    public void mergesUpdateHeldObjectsInPlace() throws Exception {
        JSONifiableMap<Item> map = new JSONifiableMap<Item>(null, Item.class);
        // Entries are keyed by each object's id.
        map.parseIntoMap(new JSONArray("[{\"id\":\"a\",\"count\":1},{\"id\":\"b\"}]"), helper(true));
        Item a = map.get("a");
        // A repeat of id a returns the held instance and updates it in place, with count going
        // from 1 to 2.
        assertSame(a, map.parseIntoMap(new JSONObject("{\"id\":\"a\",\"count\":2}"), helper(true)));
        assertEquals(2, a.count);
        map.parseIntoMap(new JSONArray("[{\"id\":\"c\"}]"), helper(false));
        // c was skipped because helper(false) built nothing.
        assertEquals(2, map.size());

        JSONifiableArray<Item> array = new JSONifiableArray<Item>(null, Item.class);
        // Before any parse the backing array is null and the size is 0.
        assertNull(array.get());
        assertEquals(0, array.size());
        array.parseIntoArray(new JSONArray("[{\"id\":\"x\"},{\"id\":\"y\"}]"), arrayHelper(null));
        Item x = array.get("x");
        // The second response swaps the order. x now sits at index 1 but is the same object,
        // updated to count 3.
        array.parseIntoArray(new JSONArray("[{\"id\":\"y\"},{\"id\":\"x\",\"count\":3}]"), arrayHelper(null));
        // Read through the raw type so the check sees a real Item[] from newArrayInstance, not an
        // Object[].
        Object raw = ((JSONifiableArray) array).get();
        assertTrue(raw instanceof Item[]);
        assertSame(x, array.get()[1]);
        assertEquals(3, x.count);
    }

    @Test
    public void purgeDropsEntriesMissingFromTheResponse() throws Exception {
        NetworkCache cache = cache("purge");
        JSONifiableMap<Item> map = new JSONifiableMap<Item>(null, Item.class);
        map.parseIntoMap(new JSONArray("[{\"id\":\"a\"},{\"id\":\"b\"}]"), helper(true));
        map.save(cache, false);
        Item a = map.get("a");
        // b is missing from the response, so it leaves both the map and the cache; a stays the
        // same instance.
        map.parseIntoMapPurgeOldValues(new JSONArray("[{\"id\":\"a\",\"count\":5}]"), helper(true), cache);
        assertEquals(Collections.singleton("a"), map.get().keySet());
        assertSame(a, map.get("a"));

        JSONifiableMap<Item> restored = new JSONifiableMap<Item>(null, Item.class);
        restored.load(cache, true, null);
        assertEquals(Collections.singleton("a"), restored.get().keySet());
        // Only a comes back, and with count 0. The cache still holds a as saved before the purge,
        // not the count 5 from the response.
        assertEquals(0, restored.get("a").count);
    }

    @Test
    public void savedObjectsAndLinksComeBackFromTheCache() throws Exception {
        NetworkCache cache = cache("store");
        // A key outside the models, written directly so the clear below can show that it survives.
        cache.getPrefs().edit().putString("username", "kept").commit();
        Owner owner = new Owner(new JSONObject("{\"id\":\"o1\"}"));
        owner.items.parseIntoArray(new JSONArray("[{\"id\":\"i1\",\"kind\":\"alpha\",\"evaluationInfo\":{\"insightsStatus\":\"opt-out\"}},"
                + "{\"id\":\"i2\"}]"), arrayHelper(owner));
        owner.byId.parseIntoMap(new JSONArray("[{\"id\":\"m1\",\"count\":4}]"), helper(true));
        owner.save(cache);
        // save stores the owner's own fields and saveLinks stores its @JsonLink fields. load below
        // needs both to rebuild the items and the map.
        owner.saveLinks(cache);
        // a local edit saved alone is what comes back
        owner.items.get("i1").count = 9;
        owner.items.get("i1").save(cache);

        Owner back = new Owner(new JSONObject("{\"id\":\"o1\"}"));
        // Loading rebuilds the links into back, and its items get back as their parent.
        back.load(cache);
        assertEquals(2, back.items.size());
        Item i1 = back.items.get("i1");
        assertEquals(9, i1.count);
        assertEquals(Kind.ALPHA, i1.kind);
        assertEquals(EvaluationInfo.InsightsStatus.GDPR_OPT_OUT, i1.evaluationInfo.insightsStatus);
        assertSame(back, i1.getPrefParent());
        assertEquals(4, back.byId.get("m1").count);

        final List<Object> loaded = new ArrayList<Object>();
        back.byId.load(cache, true, new JSONifiable.OnLinkLoaded() {
            @Override
            public void onLinkLoaded(JSONifiable object, Object linkIdentifier) {
                loaded.add(object);
                loaded.add(linkIdentifier);
            }
        });
        // One callback call, reporting the owner and the link object just loaded.
        assertEquals(2, loaded.size());
        assertSame(back, loaded.get(0));
        assertSame(back.byId, loaded.get(1));

        // Pending edits are applied before the same preferences file is opened again.
        cache.apply();
        NetworkCache reopened = cache("store");
        reopened.clear();
        // clear removes model records such as i1's key but leaves username in place.
        assertNull(reopened.getString(i1.getPrefKey()));
        assertEquals("kept", reopened.getPrefs().getString("username", null));

        new ThrowAwayNetworkCache(RuntimeEnvironment.getApplication()).putString("k", "v");
        // A second throw-away cache does not see what the first one stored.
        assertNull(new ThrowAwayNetworkCache(RuntimeEnvironment.getApplication()).getString("k"));
    }
}
