/*
 * A Scroller that can force every scroll to a fixed duration read from a resource integer. It can
 * be installed into a ViewPager in place of the pager's own scroller.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.telvorio.api.logging.Log;
import com.telvorio.manager.R;

import java.lang.reflect.Field;

public class FixedSpeedScroller extends Scroller {

	private int mDuration;
	/**
	 * False by default, so the scroller acts like a plain Scroller until overrideDuration(true) is
	 * called.
	 */
	private boolean doOverride;
	public static final String TAG = "FixedSpeedScroller";

	/**
	 * @see Scroller#Scroller(Context)
	 */
	public FixedSpeedScroller(Context context) {
		super(context);
		init(context);
	}

	/**
	 * @see Scroller#Scroller(Context, Interpolator)
	 */
	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
		init(context);
	}

	/**
	 * @see Scroller#Scroller(Context, Interpolator, boolean)
	 */
	public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
		super(context, interpolator, flywheel);
		init(context);
	}

	private void init(Context context) {
		mDuration = context.getResources().getInteger(R.integer.horizontal_scroll_duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// When overriding, the caller's duration is replaced by the resource value.
		super.startScroll(startX, startY, dx, dy, doOverride ? mDuration : duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		// The four-argument form normally uses Scroller's default duration; when overriding, it
		// uses the resource value instead.
		if (doOverride)
			super.startScroll(startX, startY, dx, dy, mDuration);
		else
			super.startScroll(startX, startY, dx, dy);
	}

	public void overrideDuration(boolean val) {
		doOverride = val;
	}

	public void addToViewPagerHack(ViewPager viewPager) {

		Field f = null;
		try {
			// Uses reflection to reach ViewPager's private mScroller field and set it to this
			// instance, so the pager's page animations go through this scroller.
			f = ViewPager.class.getDeclaredField("mScroller");
			f.setAccessible(true);
			f.set(viewPager, this); // replace mScroller with self
		} catch (NoSuchFieldException e) {
			// Each failure is only logged, and only when error logging is on; the pager then keeps
			// its own scroller and no error reaches the caller.
			if (Log.isE)
				Log.e(TAG, "addToViewPagerHack failed A", e);
		} catch (IllegalArgumentException e) {
			if (Log.isE)
				Log.e(TAG, "addToViewPagerHack failed B", e);
		} catch (IllegalAccessException e) {
			if (Log.isE)
				Log.e(TAG, "addToViewPagerHack failed C", e);
		}
	}
}
