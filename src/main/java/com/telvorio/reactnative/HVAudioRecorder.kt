/*
 * Records audio to an AAC file in an MPEG-4 container and streams smoothed level readings to
 * JavaScript. prepareRecordingAtPath stores the settings, builds and prepares a MediaRecorder
 * through initRecorder, and starts it. A timer then emits "onLevelsUpdate" every 100 ms until
 * stopRecording releases the recorder and emits "onRecordingStopped". The isRecording flag and the
 * recorder are shared with the timer thread, so stopping and each tick take the module's lock.
 */
package com.telvorio.reactnative

import android.media.MediaRecorder
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class HVAudioRecorder(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {


    private var isRecording: Boolean = false

    // Must be initialized before mSamples, which is sized from it
    private val SMOOTH_AMOUNT: Int = 3

    /**
     * Ring buffer of the latest amplitude readings; getAmplitude averages it, and initRecorder
     * zeroes it for each recording.
     */
    private var mSamples: IntArray = IntArray(SMOOTH_AMOUNT)

    private var lastAmplitude: Int = 0
    private var mSampleIndex: Int = 0

    /**
     * Must be set by initRecorder before startRecording, stopRecording or reset touch it.
     */
    private lateinit var recorder: MediaRecorder

    private var _recordingPath: String = ""
    private var _sampleRate: Int = 0
    private var _channels: Int = 1
    private var _meteringEnabled: Boolean = true

    private lateinit var timer: Timer


    override fun getName(): String {
        return "HVAudioRecorder"
    }

    /**
     * Builds and prepares, but does not start, a recorder from the stored settings. If a setter
     * throws, the recorder is released before the exception propagates.
     */
    @Throws(IOException::class)
    fun initRecorder() {
        recorder = MediaRecorder()

        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioSamplingRate(_sampleRate)
            recorder.setAudioChannels(_channels)
            recorder.setAudioEncodingBitRate(128000)
            recorder.setOutputFile(_recordingPath)
        } catch (e: Exception) {
            recorder.release()
            throw e
        }

        mSamples.forEachIndexed { index, _ -> mSamples[index] = 0 }

        recorder.prepare()
    }

    @ReactMethod
    @Throws(IOException::class)
    fun prepareRecordingAtPath(recordingPath: String, sampleRate: Int, channels: Int, quality: String, meteringEnabled: Boolean) {
        // An active recording is stopped first, which emits its own "onRecordingStopped" before
        // the new one is set up.
        if (isRecording) {
            stopRecording()
        }
        _recordingPath = recordingPath
        _sampleRate = sampleRate
        _channels = channels
        _meteringEnabled = meteringEnabled

        initRecorder()
        startRecording()
    }

    @ReactMethod
    fun startRecording() {
        if (isRecording) {
            return
        }

        recorder.start()
        isRecording = true
        startTimer()
    }

    @ReactMethod
    fun stopRecording() {
        if (!isRecording) {
            return
        }

        // The lock keeps a timer tick from reading a recorder that is being stopped or released.
        synchronized(this) {
            isRecording = false
            stopTimer()
            recorder.stop()
            recorder.release()
        }

        val event: WritableMap = Arguments.createMap()
        event.putString("file", "file://$_recordingPath")

        sendEvent("onRecordingStopped", event)

    }

    /**
     * Stops any recording without emitting an event, then releases the recorder and prepares a new
     * one with the last settings, leaving it unstarted.
     */
    @ReactMethod
    @Throws(IOException::class)
    fun reset() {
        if (isRecording) {
            synchronized(this) {
                isRecording = false
                stopTimer()
                recorder.stop()
            }
        }
        recorder.release()
        initRecorder()
    }

    private fun startTimer() {
        timer = Timer("levelsTimer")

        timer.schedule(object: TimerTask() {
            override fun run() {
                val amplitude = synchronized(this@HVAudioRecorder) {
                    // Non-local return from run: no levels event is sent once stopping has begun.
                    if (!isRecording) return
                    getAmplitude()
                }
                val levels: WritableMap = Arguments.createMap()

                levels.putDouble("currentMetering", amplitude)

                sendEvent("onLevelsUpdate", levels)
            }
        }, 100, 100)
    }

    private fun stopTimer() {
        timer.cancel()
        timer.purge()
    }

    /**
     * The peak amplitude since the last call (0 is replaced by the previous value) enters the ring
     * buffer. The integer average becomes 21 × log10(avg / 0.1), floored at 0. For example,
     * samples 100, 200 and 300 average 200, giving 21 × log10(2000) ≈ 69.3.
     */
    fun getAmplitude(): Double {
        var amp = recorder.maxAmplitude

        if (amp == 0) {
            amp = lastAmplitude
        }

        mSamples[mSampleIndex] = amp
        lastAmplitude = amp
        mSampleIndex = (mSampleIndex + 1) % SMOOTH_AMOUNT

        var avg = 0
        mSamples.forEach { sample ->
            avg += sample
        }

        avg /= mSamples.size
        var dB = 21 * Math.log10(avg / 0.1)
        if (dB > 0) {
            return dB
        }

        return 0.0
    }

    private fun sendEvent(eventName: String, params: Any?) {
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
    }
}
