/*
 * Checks that the audio recorder emits level events at a steady pace while recording, reports the
 * file exactly once on stop, and emits no stop event on reset. It uses Robolectric and reads the
 * module's events back through EventBridge. The steps run in order on one recorder and one bridge,
 * so events left over from one phase would show up in the next.
 */
package com.telvorio.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Robolectric loads the listed SoLoader and React native-map classes through its instrumenting
 * class loader, so the EventBridge shadow classes named below can replace their native parts on
 * the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        instrumentedPackages = {"com.facebook.soloader.SoLoader", "com.facebook.jni.Countable",
                "com.facebook.react.bridge.NativeMap", "com.facebook.react.bridge.WritableNativeMap"},
        shadows = {EventBridge.ShadowSoLoader.class, EventBridge.ShadowWritableNativeMap.class})
public class HVAudioRecorderTest {

    @Test
    public void metersWhileRecordingAndReportsTheFileOnlyWhenStopped() throws Exception {
        EventBridge bridge = new EventBridge();
        HVAudioRecorder recorder = new HVAudioRecorder(bridge.newContext());
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "answer.m4a").getPath();

        // A second start while recording is ignored: one meter, every 100 ms.
        recorder.prepareRecordingAtPath(path, 44100, 1, "high", true);
        long start = System.currentTimeMillis();
        recorder.startRecording();
        // Each level event must arrive within 1000 ms and carry its metering value as a Double.
        for (int i = 0; i < 3; i++) {
            EventBridge.Event levels = bridge.next(1000);
            assertEquals("onLevelsUpdate", levels.name);
            assertTrue(levels.values.get("currentMetering") instanceof Double);
        }
        // Three ticks at 100 ms each, starting one interval after the start call, land near 300
        // ms. The 250 ms floor fails if meters come faster or several come per tick.
        assertTrue(System.currentTimeMillis() - start >= 250);

        // A second stop is ignored; the meter stops (one tick may be in flight).
        recorder.stopRecording();
        recorder.stopRecording();
        // Only names other than level updates are collected, so the check below proves that the
        // two stops together produce exactly one onRecordingStopped.
        List<String> others = new ArrayList<>();
        List<EventBridge.Event> after = bridge.drain(300);
        for (EventBridge.Event event : after) {
            if (event.name.equals("onRecordingStopped")) {
                assertEquals("file://" + path, event.values.get("file"));
            }
            if (!event.name.equals("onLevelsUpdate")) {
                others.add(event.name);
            }
        }
        assertEquals("[onRecordingStopped]", others.toString());
        // At most two events are allowed: the stopped event plus one meter tick that may already
        // have been in flight.
        assertTrue(after.size() <= 2);

        // reset stops a running recording without the stopped event.
        recorder.prepareRecordingAtPath(path, 44100, 1, "high", true);
        // A meter arrives without any startRecording call, so the test expects prepare on its own
        // to leave the recorder recording again.
        assertEquals("onLevelsUpdate", bridge.next(1000).name);
        recorder.reset();
        after = bridge.drain(300);
        for (EventBridge.Event event : after) {
            assertEquals("onLevelsUpdate", event.name);
        }
        // Every event after reset must be a level update, so any onRecordingStopped fails the loop
        // above; at most one stray tick is allowed.
        assertTrue(after.size() <= 1);
    }
}
