package com.telvorio.manager.testing;

import com.telvorio.manager.TelvorioProApplication;

import java.lang.reflect.Field;

/**
 * The app's application as Robolectric creates it for each test (robolectric.properties): each
 * test is a new process for the app. Robolectric keeps classes, and so the app's singletons,
 * across the tests of a JVM; the ones the application's onCreate makes once per process (app
 * state, network context with its token and cookies, the image cache) are dropped first, so they
 * are made again for this application and restore what it has saved.
 */
public class NewProcessApplication extends TelvorioProApplication {

    private static final String[][] SINGLETONS = {
            {"com.telvorio.manager.persist.AppState", "mInstance"},
            {"com.telvorio.manager.utils.AppInfoProvider", "networkContext"},
            {"com.telvorio.manager.utils.HvPicasso", "querylessLruCache"}};

    @Override
    public void onCreate() {
        try {
            for (String[] singleton : SINGLETONS) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
