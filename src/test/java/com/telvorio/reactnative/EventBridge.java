/*
 * Plays a React Native bridge for module tests: a ReactApplicationContext built on it gives
 * modules an event emitter whose emit copies the emitted map's values into a queue the test reads.
 * Only getJSModule and getReactQueueConfiguration do work; every other bridge call throws. The two
 * shadows let WritableNativeMap and SoLoader run on the JVM, and emit relies on the map shadow to
 * read what a module put.
 */
package com.telvorio.reactnative;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.MemoryPressure;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.soloader.SoLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Test stand-in for the host's bridge (react-native 0.20.1's CatalystInstance): it hands the modules
 * a device event emitter that queues what they emit. The shadows play the JNI half that can't load on
 * the JVM: SoLoader loads nothing and WritableNativeMap keeps its values in a Java map. Test classes
 * using it name both shadows and instrument those two classes, NativeMap and Countable (whose native
 * methods then do nothing).
 */
public class EventBridge implements CatalystInstance {

    /**
     * One emitted event: its name and a copy of the values put into its map.
     */
    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    /**
     * Filled from whatever thread a module emits on; tests take events out with next or drain.
     */
    public final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    /**
     * Each call gives a new context bound to this bridge, so every context made here emits into
     * the same queue.
     */
    public ReactApplicationContext newContext() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.initializeWithInstance(this);
        return context;
    }

    /**
     * Returns null when no event arrives within the timeout.
     */
    public Event next(long timeoutMs) throws InterruptedException {
        return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Waits, then returns what came in. */
    public List<Event> drain(long waitMs) throws InterruptedException {
        // A fixed wait, not a wait for a count: drain returns whatever came in by then, possibly
        // nothing.
        Thread.sleep(waitMs);
        List<Event> drained = new ArrayList<>();
        events.drainTo(drained);
        return drained;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        // Whatever type is asked for, the same emitter is returned; type.cast throws a
        // ClassCastException for any module type it does not implement.
        return type.cast(new DeviceEventManagerModule.RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                // The data has to be a WritableNativeMap built under ShadowWritableNativeMap; its
                // values are copied, so puts made after the emit leave the queued event unchanged.
                ShadowWritableNativeMap map = Shadow.extract(data);
                events.add(new Event(eventName, new HashMap<>(map.values)));
            }
        });
    }

    @Override
    public ReactQueueConfiguration getReactQueueConfiguration() {
        // The modules run no work on the host's queues.
        return new ReactQueueConfiguration() {
            // Null queues: a module that posted work to one of them would fail with a
            // NullPointerException.
            @Override public MessageQueueThread getUIQueueThread() { return null; }
            @Override public MessageQueueThread getNativeModulesQueueThread() { return null; }
            @Override public MessageQueueThread getJSQueueThread() { return null; }
        };
    }

    // The rest of the bridge is beyond what the modules reach.
    @Override public void runJSBundle() { throw new UnsupportedOperationException(); }
    @Override public void invokeCallback(int callbackId, NativeArray arguments) { throw new UnsupportedOperationException(); }
    @Override public void destroy() { throw new UnsupportedOperationException(); }
    @Override public boolean isDestroyed() { throw new UnsupportedOperationException(); }
    @Override public void initialize() { throw new UnsupportedOperationException(); }
    @Override public <T extends NativeModule> T getNativeModule(Class<T> type) { throw new UnsupportedOperationException(); }
    @Override public Collection<NativeModule> getNativeModules() { throw new UnsupportedOperationException(); }
    @Override public void handleMemoryPressure(MemoryPressure level) { throw new UnsupportedOperationException(); }
    @Override public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) { throw new UnsupportedOperationException(); }
    @Override public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) { throw new UnsupportedOperationException(); }
    @Override public boolean supportsProfiling() { throw new UnsupportedOperationException(); }
    @Override public void startProfiler(String title) { throw new UnsupportedOperationException(); }
    @Override public void stopProfiler(String title, String filename) { throw new UnsupportedOperationException(); }
    @Override public void setGlobalVariable(String propName, String jsonValue) { throw new UnsupportedOperationException(); }

    /**
     * Makes every native library load a no-op, so classes that load one on first use can
     * initialize on the JVM.
     */
    @Implements(SoLoader.class)
    public static class ShadowSoLoader {
        @Implementation
        protected static void loadLibrary(String shortName) {
        }
    }

    @Implements(WritableNativeMap.class)
    public static class ShadowWritableNativeMap {
        /**
         * Package-private so the emitter can read it.
         */
        final Map<String, Object> values = new HashMap<>();

        /**
         * The double is stored boxed as a Double; only puts of doubles and strings are shadowed
         * here.
         */
        @Implementation
        protected void putDouble(String key, double value) {
            values.put(key, value);
        }

        @Implementation
        protected void putString(String key, String value) {
            values.put(key, value);
        }
    }
}
