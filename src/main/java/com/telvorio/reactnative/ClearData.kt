/*
 * Wipes the app's local data on request from JavaScript. The React Native storage database is
 * cleared and closed, and the "RKStorage" database is deleted. Then every entry in the files
 * directory that the filter allows is deleted recursively, and each step is logged.
 */
package com.telvorio.reactnative

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.storage.ReactDatabaseSupplier
import java.io.File

class ClearData(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val TAG = "HVClearData"
    }

    override fun getName(): String {
        return TAG
    }

    @ReactMethod
    fun clearData() {
        ReactDatabaseSupplier.getInstance(reactContext).clearAndCloseDatabase()
        reactContext.deleteDatabase("RKStorage")
        reactContext.filesDir.list(this::shouldClear).forEach {
            Log.d(TAG, "Deleting $it")
            val deleted = File(reactContext.filesDir, it).deleteRecursively()
            if (!deleted) {
                Log.d(TAG, "Failed to delete $it")
            }
        }
        Log.d(TAG, "All files cleaned up")
    }

    /**
     * Filter for the files directory: ".js" files, dot-prefixed names and "FirstRun.txt" are kept,
     * and anything else, folders included, is removed.
     */
    private fun shouldClear(file: File, fileName: String): Boolean = !fileName.endsWith(".js") && !fileName.startsWith(".") && fileName != "FirstRun.txt"
}
