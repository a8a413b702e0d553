package com.telvorio.api.logging;

/**
 * The library's logger: wraps android.util.Log behind level gates that callers read before
 * building a message, and topic flags for noisy parts. When USE_ANALYTICS_LOGS is set, each line
 * that passes its gate also goes to the analytics frameworks that support logging.
 */
public final class Log {
    public static boolean isV = false;
    public static boolean isD = true;
    public static boolean isI = true;
    public static boolean isW = true;
    public static boolean isE = true;

    /** Sync monitor, cache links, request queue, UI and bitmap cache topics. */
    public static boolean doSM = false;
    public static boolean doCS = false;
    public static boolean doNQ = false;
    public static boolean doUI = false;
    public static boolean doBC = false;

    public static boolean USE_ANALYTICS_LOGS = false;

    private Log() {
    }

    public static void v(String tag, String msg) {
        if (isV) {
            android.util.Log.v(tag, msg);
            toAnalytics(android.util.Log.VERBOSE, tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isD) {
            android.util.Log.d(tag, msg);
            toAnalytics(android.util.Log.DEBUG, tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isI) {
            android.util.Log.i(tag, msg);
            toAnalytics(android.util.Log.INFO, tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isW) {
            android.util.Log.w(tag, msg);
            toAnalytics(android.util.Log.WARN, tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isW) {
            android.util.Log.w(tag, msg, tr);
            toAnalytics(android.util.Log.WARN, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        }
    }

    public static void e(String tag, String msg) {
        if (isE) {
            android.util.Log.e(tag, msg);
            toAnalytics(android.util.Log.ERROR, tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isE) {
            android.util.Log.e(tag, msg, tr);
            toAnalytics(android.util.Log.ERROR, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
        }
    }

    private static void toAnalytics(int priority, String tag, String msg) {
        if (USE_ANALYTICS_LOGS) {
            Analytics.getInstance().log(priority, tag, msg);
        }
    }
}
