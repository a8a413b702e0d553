/*
 * Checks how Analytics hands events, identify calls and log lines to the frameworks registered
 * with Analytics.with. It uses Recorder, which writes each call it receives into a list. Analytics
 * and the Log flags are static, so tearDown resets them after every test.
 */
package com.telvorio.api.logging;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {

    /** Records what reaches it, as a framework such as Segment would receive it. */
    static class Recorder extends Analytics.AnalyticsFramework {
        /**
         * The event names this recorder accepts; the test expects events outside this set not to
         * reach handleEvent.
         */
        final Set<String> handled;
        final boolean logs;
        final List<String> received = new ArrayList<>();

        Recorder(boolean logs, String... handled) {
            this.logs = logs;
            this.handled = new HashSet<>(Arrays.asList(handled));
        }

        @Override protected boolean supportsLogging() { return logs; }
        @Override protected void log(int priority, String tag, String msg) { received.add("log " + priority + " " + tag + " " + msg); }
        @Override protected Set<String> getHandledEvents() { return handled; }
        @Override protected void handleIdentify(String identifier) { received.add("identify " + identifier); }
        @Override public void handleEvent(AnalyticsEvent event) { received.add("event " + event.getEventName()); }
    }

    @After
    public void tearDown() {
        // Clears the registered frameworks so the next test starts with none.
        Analytics.reset();
        Log.USE_ANALYTICS_LOGS = false;
    }

    @Test
    public void eventsReachOnlyTheFrameworksThatHandleThemUntilReset() {
        Recorder segment = new Recorder(false, AnalyticsEvent.RATING_EVENT, AnalyticsEvent.NOTES_EVENT);
        Recorder other = new Recorder(false, AnalyticsEvent.NOTES_EVENT);
        Analytics.getInstance().logEvent(new AnalyticsEvent(AnalyticsEvent.RATING_EVENT)); // no framework yet: dropped
        Analytics.with(segment);
        Analytics.with(other);
        Analytics.with(segment); // added once only

        Analytics.getInstance().logEvent(new AnalyticsEvent(AnalyticsEvent.RATING_EVENT));
        Analytics.getInstance().logEvent(new AnalyticsEvent(AnalyticsEvent.NOTES_EVENT));
        // Neither recorder lists LOG_IN_EVENT, so it appears in neither list.
        Analytics.getInstance().logEvent(new AnalyticsEvent(AnalyticsEvent.LOG_IN_EVENT));
        // Identify reaches both recorders, whatever events they handle.
        Analytics.getInstance().identify("uuid-1");
        Analytics.reset();
        // Sent after reset, so no recorder receives it.
        Analytics.getInstance().logEvent(new AnalyticsEvent(AnalyticsEvent.NOTES_EVENT));

        assertEquals(Arrays.asList("event Rating", "event Notes", "identify uuid-1"), segment.received);
        assertEquals(Arrays.asList("event Notes", "identify uuid-1"), other.received);
    }

    @Test
    public void logLinesGoToLoggingFrameworksOnlyWithUseAnalyticsLogsAndAnOpenLevel() {
        Recorder logger = new Recorder(true);
        Recorder silent = new Recorder(false);
        Analytics.with(logger);
        Analytics.with(silent);
        // Log.isV is static, so its value is saved here and restored in finally.
        boolean wasV = Log.isV;
        try {
            // Sent before USE_ANALYTICS_LOGS is set, so no framework sees it.
            Log.e("T", "before");
            Log.USE_ANALYTICS_LOGS = true;
            Log.e("T", "after");
            Log.isV = false;
            // isV closes the verbose level, so this line is dropped even with analytics logs on.
            Log.v("T", "gated");
        } finally {
            Log.isV = wasV;
        }

        // Only the error line sent after the flag reaches the logging recorder. silent does not
        // support logging and gets nothing.
        assertEquals(Arrays.asList("log " + android.util.Log.ERROR + " T after"), logger.received);
        assertEquals(0, silent.received.size());
    }
}
