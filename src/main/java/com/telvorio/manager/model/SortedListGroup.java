/*
 * A map of sorted lists keyed by string that keeps one shared sort filter and sort type across all
 * its lists, along with the cache and graph they use.
 */
package com.telvorio.manager.model;

import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.sorted.AbstractSortedLists;
import com.telvorio.api.persist.NetworkCache;

import java.util.HashMap;

public class SortedListGroup<T extends AbstractSortedLists.AbstractSortedList> extends HashMap<String, T> {

	private String groupFilter;
	private ComparatorUtils.SortType groupSortType;
	private NetworkCache cache;
	private JsonGraphBase jsonGraph;
	
	/**
	 * Only stores the cache and graph for the getters; nothing is read from the cache here.
	 */
	public void load(NetworkCache cache, JsonGraphBase jsonGraph) {
		this.cache = cache;
		this.jsonGraph = jsonGraph;
	}
	
	public String getSortFilter() {
		return groupFilter;
	}

	public NetworkCache getCache() {
		return cache;
	}
	
	public JsonGraphBase getJsonGraph() {
		return jsonGraph;
	}
	
	/**
	 * Stores the filter for lists added later and pushes it to every list already in the map;
	 * setSortType works the same way.
	 */
	public void setSortFilter(String groupFilter) {
		this.groupFilter = groupFilter;
		for (T sortedList : values()) {
			sortedList.setSortFilter(groupFilter);
		}
	}
	
	public ComparatorUtils.SortType getSortType() {
		return groupSortType;
	}
	
	public void setSortType(ComparatorUtils.SortType sortType) {
		this.groupSortType = sortType;
		for (T sortedList : values()) {
			sortedList.setSortType(sortType);
		}
	}
	
	@Override
	public T put(String key, T value) {
		// Each added list takes the group's current filter and sort type, even while they are
		// still null; a null value is stored without either.
		if (value != null) {
			value.setSortFilter(groupFilter);
			value.setSortType(groupSortType);
		}
		return super.put(key, value);
	}
	
}
