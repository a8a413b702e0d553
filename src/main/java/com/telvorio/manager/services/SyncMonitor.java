/*
 * Times each sync request from queueing to processing to a successful result. It adds the waiting
 * and running times to running totals and to per-class counts and costs. Compound requests are
 * tracked by their current inner request. Each public method is synchronized on the monitor, so
 * the maps are only updated under that lock.
 */
package com.telvorio.manager.services;

import static com.telvorio.api.logging.Log.doSM;
import static com.telvorio.api.logging.Log.i;
import static com.telvorio.api.logging.Log.isI;
import static com.telvorio.api.logging.Log.isV;
import static com.telvorio.api.logging.Log.v;

import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.network.TelvoRioApi.Response;
import com.telvorio.manager.services.requests.CompoundSyncRequest;

import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class SyncMonitor {

	public static final String TAG = "SyncMonitor";

	/**
	 * Open requests mapped to their timestamps; an entry is removed on a successful result or by
	 * resetRequest.
	 */
	final HashMap<SyncRequest, MonitorStats> requests;
	final HashMap<Class, Integer> requestCounts;
	final HashMap<Class, Long> requestCosts;
	final MonitorResult totalResult;
	/**
	 * Number of successful results counted so far; it is the divisor for the averages.
	 */
	int count;
	/**
	 * Zero means nothing has been queued yet; the first queued request sets it once.
	 */
	long startTime;

	public SyncMonitor() {
		requests = new HashMap<SyncRequest, SyncMonitor.MonitorStats>();
		requestCounts = new HashMap<Class, Integer>();
		requestCosts = new HashMap<Class, Long>();
		totalResult = new MonitorResult();
		startTime = 0;
	}

	public synchronized void resetRequest(SyncRequest request) {
		requests.remove(request);
	}

	/**
	 * Queueing a request that is already tracked replaces its stats, so its queue timer restarts
	 * from now.
	 */
	public synchronized void onQueueRequest(SyncRequest request) {
		boolean isCompound = (request instanceof CompoundSyncRequest);
		if (isCompound) {
			request = ((CompoundSyncRequest) request).getCurrentRequest();
		}
		if (request == null) {
			if (isV)
				v(TAG, "Not logging queue request: compound=" + isCompound);
			return;
		}
		if (requests.containsKey(request)) {
			i(TAG, "Restarting timer for request: " + request);
		}

		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}

		MonitorStats stats = new MonitorStats();
		stats.queuedAt = System.currentTimeMillis();
		requests.put(request, stats);
	}

	/**
	 * The request must have been queued first, because its stats entry is read and updated here.
	 */
	public synchronized void onProcessRequest(SyncRequest request) {
		if (request instanceof CompoundSyncRequest) {
			request = ((CompoundSyncRequest) request).getCurrentRequest();
		}
		if (request == null) {
			return;
		}
		MonitorStats stats = requests.get(request);
		stats.processedAt = System.currentTimeMillis();
	}

	/**
	 * Only HTTP 200 responses are counted. Other responses leave the request's entry in the map.
	 */
	public synchronized void onResult(SyncRequest request, Response response) {
		if (response == null || response.code != HttpsURLConnection.HTTP_OK) {
			if (doSM) v(TAG, "Ignoring response with code: " + (response != null ? response.code : null));
			return;
		}
		if (request instanceof CompoundSyncRequest) {
			request = ((CompoundSyncRequest) request).getCurrentRequest();
		}
		if (request == null) {
			return;
		}
		MonitorStats stats = requests.get(request);
		requests.remove(request);
		stats.resultAt = System.currentTimeMillis();
		// For example, queuedAt 1000, processedAt 1250 and resultAt 1900 give queuedCost 250 and
		// requestCost 650.
		MonitorResult result = new MonitorResult(stats);

		if (doSM)
			v(TAG, "Request cost to queue = " + result.queuedCost
					+ "  respond = " + result.requestCost);

		totalResult.add(result);
		count++;
		increaseCount(request.getClass(), result.requestCost);

		// Averages are over every successful result. After costs of 250 and 150 with count 2, the
		// queued average is 200.0.
		double averageQueued = (double) totalResult.queuedCost / (double) count;
		double averageRequest = (double) totalResult.requestCost / (double) count;
		if (doSM)
			v(TAG, "Average cost to queue = " + averageQueued + "  respond = "
					+ averageRequest);

		long timeSinceStart = System.currentTimeMillis() - startTime;

		if (doSM)
			v(TAG, "Time since first request = " + timeSinceStart);
	}

	/**
	 * The local count hides the field of the same name. Missing map keys start from 0.
	 */
	private synchronized void increaseCount(Class requestClass, long requestCost) {
		int count = 0;
		if (requestCounts.containsKey(requestClass)) {
			count = requestCounts.get(requestClass);
		}
		requestCounts.put(requestClass, count + 1);

		long totalCost = 0;
		if (requestCosts.containsKey(requestClass)) {
			totalCost = requestCosts.get(requestClass);
		}
		requestCosts.put(requestClass, totalCost + requestCost);
	}

	/**
	 * Logs only when info logging is on. The average cost per class is total requestCost divided
	 * by that class's count.
	 */
	public synchronized void printCounts() {
		if (!isI)
			return;
		i(TAG, "Total time to sync = " + (System.currentTimeMillis() - startTime));
		for (Class requestClass : requestCounts.keySet()) {
			float averageCost = (float) requestCosts.get(requestClass)
					/ (float) requestCounts.get(requestClass);
			i(TAG,
					"Total requests by: "
							+ requestClass.getSimpleName()
							+ " = "
							+ String.valueOf(requestCounts.get(requestClass))
							+ "  Average Cost = " + averageCost);
		}
	}

	private static class MonitorStats {
		public long queuedAt;
		public long processedAt;
		public long resultAt;
	}

	private static class MonitorResult {
		public long queuedCost;
		public long requestCost;

		/**
		 * All-zero accumulator used for totalResult.
		 */
		public MonitorResult() {
		}

		public MonitorResult(MonitorStats stats) {
			queuedCost = stats.processedAt - stats.queuedAt;
			requestCost = stats.resultAt - stats.processedAt;
		}

		public void add(MonitorResult result) {
			queuedCost += result.queuedCost;
			requestCost += result.requestCost;
		}
	}

	public int getTotalRequests() {
		return count;
	}
}
