package com.telvorio.manager.testing;

import com.telvorio.manager.TelvorioProApplication;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's application as Robolectric creates it for each test (robolectric.properties): each
 * test is a new process for the app. Robolectric keeps classes, and so the app's singletons,
 * across the tests of a JVM; the ones the application's onCreate makes once per process (app
 * state, network context with its token and cookies, the image cache, the analytics client) are dropped first, so they
 * are made again for this application and restore what it has saved.
 */
public class NewProcessApplication extends TelvorioProApplication {

    private static final String[][] SINGLETONS = {
            {"com.telvorio.manager.persist.AppState", "mInstance"},
            {"com.telvorio.manager.utils.AppInfoProvider", "networkContext"},
            {"com.telvorio.manager.utils.HvPicasso", "querylessLruCache"},
            {"com.telvorio.api.logging.SegmentIOFramework", "devStgInstance"},
            {"com.telvorio.api.logging.SegmentIOFramework", "prodInstance"}};

    @Override
    public void onCreate() {
        try {
            for (String[] singleton : SINGLETONS) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            // the analytics client of an earlier test ran on its own threads, now gone: its tag is free again
            Field clients = Class.forName("com.segment.analytics.Analytics").getDeclaredField("INSTANCES");
            clients.setAccessible(true);
            ((java.util.List<?>) clients.get(null)).clear();
            com.telvorio.api.logging.Analytics.reset();
            // the live room server drops the connections of the process that is gone
            Field sessions = Class.forName("com.telvorio.liveroom.LiveRoomEngine").getDeclaredField("sessions");
            sessions.setAccessible(true);
            ((Map<?, ?>) sessions.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
