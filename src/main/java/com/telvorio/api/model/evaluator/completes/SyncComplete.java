package com.telvorio.api.model.evaluator.completes;

import com.telvorio.api.model.JSONifiable;

/**
 * The result of a sync, posted to the screens: what was modified, its parent and, for a single
 * field, the name of that field.
 */
public class SyncComplete {

    private final Object modified;
    private final JSONifiable parent;
    private final String description;

    public SyncComplete(Object modified) {
        this(modified, null, null);
    }

    public SyncComplete(Object modified, JSONifiable parent) {
        this(modified, parent, null);
    }

    public SyncComplete(Object modified, JSONifiable parent, String description) {
        this.modified = modified;
        this.parent = parent;
        this.description = description;
    }

    public Object getModifiedObject() {
        return modified;
    }

    public JSONifiable getParent() {
        return parent;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Whether the parent is o, or a model of the same class with the same id.
     */
    public boolean checkParent(Object o) {
        return same(parent, o);
    }

    /**
     * Whether the modified object is o, or a model of the same class with the same id.
     */
    public boolean checkObject(Object o) {
        return same(modified, o);
    }

    private static boolean same(Object mine, Object o) {
        if (mine == null || o == null) {
            return false;
        }
        if (mine == o) {
            return true;
        }
        if (mine instanceof JSONifiable && mine.getClass() == o.getClass()) {
            String id = ((JSONifiable) mine).getId();
            return id != null && id.equals(((JSONifiable) o).getId());
        }
        return false;
    }

    /**
     * How many results this holds; each is posted separately.
     */
    public int getNumberOfSyncCompletes() {
        return 1;
    }

    public SyncComplete getSyncComplete(int index) {
        return this;
    }
}
