/*
 * Every caller shares one process-wide instance holding a list of frameworks. with() adds
 * frameworks and reset() removes them all. Each dispatch method works on a copy of the list taken
 * under the list's lock, so a framework can be added or removed during dispatch without breaking
 * the loop. Events reach only frameworks that name them in getHandledEvents, while log lines reach
 * only frameworks that report supportsLogging.
 */
package com.telvorio.api.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Hands events, identities and (optionally) log lines to the registered analytics frameworks.
 * Usable before any framework is added: it then drops everything.
 */
public class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    private final List<AnalyticsFramework> frameworks = new ArrayList<>();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    /**
     * A framework already in the list (by equals) is not added again, so calling this twice does
     * not double its events; it returns the shared instance for chaining.
     */
    public static Analytics with(AnalyticsFramework framework) {
        synchronized (INSTANCE.frameworks) {
            if (!INSTANCE.frameworks.contains(framework)) {
                INSTANCE.frameworks.add(framework);
            }
        }
        return INSTANCE;
    }

    public static void reset() {
        synchronized (INSTANCE.frameworks) {
            INSTANCE.frameworks.clear();
        }
    }

    /**
     * The copy lets framework callbacks run outside the lock, so they may call with() or reset()
     * without blocking or changing the list being looped over.
     */
    private List<AnalyticsFramework> frameworks() {
        synchronized (frameworks) {
            return new ArrayList<>(frameworks);
        }
    }

    public void logEvent(AnalyticsEvent event) {
        for (AnalyticsFramework framework : frameworks()) {
            Set<String> handled = framework.getHandledEvents();
            // A framework returning null or an empty set receives no events.
            if (handled != null && handled.contains(event.getEventName())) {
                framework.handleEvent(event);
            }
        }
    }

    public void identify(String uuid) {
        for (AnalyticsFramework framework : frameworks()) {
            framework.handleIdentify(uuid);
        }
    }

    /**
     * Package-private; the Log class calls this when analytics logging is on.
     */
    void log(int priority, String tag, String msg) {
        for (AnalyticsFramework framework : frameworks()) {
            if (framework.supportsLogging()) {
                framework.log(priority, tag, msg);
            }
        }
    }

    public static abstract class AnalyticsFramework {
        protected abstract boolean supportsLogging();

        protected abstract void log(int priority, String tag, String msg);

        protected abstract Set<String> getHandledEvents();

        protected abstract void handleIdentify(String identifier);

        public abstract void handleEvent(AnalyticsEvent event);
    }
}
