/*
 * Checks that the native timer sends one onTick per interval, stops on stopTimer, ignores a stop
 * before any start, and keeps only one running timer when started twice. Each next call waits up
 * to the given milliseconds, and the test expects null when nothing arrives in that time.
 */
package com.telvorio.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        instrumentedPackages = {"com.facebook.soloader.SoLoader", "com.facebook.jni.Countable",
                "com.facebook.react.bridge.NativeMap", "com.facebook.react.bridge.WritableNativeMap"},
        shadows = {EventBridge.ShadowSoLoader.class, EventBridge.ShadowWritableNativeMap.class})
public class HVNativeTimerTest {

    @Test
    public void ticksOncePerIntervalUntilStopped() throws Exception {
        EventBridge bridge = new EventBridge();
        HVNativeTimer timer = new HVNativeTimer(bridge.newContext());

        // a stop before any start does nothing
        timer.stopTimer();
        long start = System.currentTimeMillis();
        // The interval is counted in seconds: two ticks must take at least 2000 ms, as the check
        // below requires.
        timer.startTimerWithInterval(1);
        assertEquals("onTick", bridge.next(3000).name);
        assertEquals("onTick", bridge.next(3000).name);
        long elapsed = System.currentTimeMillis() - start;
        timer.stopTimer();

        // At one tick per second with no tick at start, the second tick comes near 2000 ms. An
        // immediate first tick would end the wait near 1000 ms and fail here.
        assertTrue(elapsed >= 2000);
        // The 1.5 s wait is longer than one interval, so a timer still running would deliver a
        // tick and fail this check.
        assertNull(bridge.next(1500));

        // a second start replaces the first timer, so one stop ends the ticks
        timer.startTimerWithInterval(1);
        timer.startTimerWithInterval(1);
        assertEquals("onTick", bridge.next(3000).name);
        timer.stopTimer();
        // If the first timer had survived the second start, it would still tick within 1.5 s after
        // this single stop.
        assertNull(bridge.next(1500));
    }
}
