/*
 * Two compile-time boolean flags: SLOW_CACHE is off and LOAD_CACHE is on.
 */
package com.telvorio.manager.utils;

public class DebugUtils {
    public static final boolean SLOW_CACHE = false;
    public static final boolean LOAD_CACHE = true;
}
