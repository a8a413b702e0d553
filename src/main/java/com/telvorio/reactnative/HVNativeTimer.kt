/*
 * Emits an empty "onTick" event to JavaScript at a fixed interval on a background timer thread
 * until stopTimer cancels it. Starting again replaces the previous timer.
 */
package com.telvorio.reactnative

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Timer
import java.util.TimerTask

class HVNativeTimer(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private lateinit var timer: Timer

    override fun getName(): String {
        return "HVNativeTimer"
    }

    @ReactMethod
    fun startTimerWithInterval(seconds: Int) {
        // A cancelled Timer cannot be rescheduled, so each start cancels any old timer and builds
        // a new one.
        if (::timer.isInitialized) timer.cancel()
        timer = Timer("intervalTimer")

        // Converts seconds to milliseconds, used as both the first delay and the period; 5 gives
        // 5000. java.util.Timer rejects a period of 0 or less, so seconds must be positive.
        val interval = seconds * 1000L

        timer.schedule(object: TimerTask() {
            override fun run() {
                val event: WritableMap = Arguments.createMap()
                sendEvent("onTick", event)
            }
        }, interval, interval)
    }

    @ReactMethod
    fun stopTimer() {
        if (!::timer.isInitialized) return
        timer.cancel()
        timer.purge()
    }

    private fun sendEvent(eventName: String, params: Any?) {
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
    }
}
