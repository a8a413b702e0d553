package com.telvorio.api.model.evaluator.completes;

import com.telvorio.api.model.JSONifiable;

/**
 * A child collection (a JSONifiableArray or JSONifiableMap) of parent was synced; listClass is
 * the class of its elements.
 */
public class ListSyncComplete extends SyncComplete {

    private final Class<?> listClass;

    public ListSyncComplete(Object list, Class<?> listClass, JSONifiable parent) {
        super(list, parent);
        this.listClass = listClass;
    }

    public Class getListClass() {
        return listClass;
    }
}
