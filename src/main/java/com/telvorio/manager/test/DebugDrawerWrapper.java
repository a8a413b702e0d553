/*
 * Supplies empty lifecycle hooks: init always returns null and onStart, onStop and notifyOfRefresh
 * do nothing.
 */
package com.telvorio.manager.test;

import android.app.Activity;

public class DebugDrawerWrapper {
    public Object init(final Activity activity) { return null; }
    public void onStart() { }
    public void onStop() { }
    public void notifyOfRefresh() { }
}
