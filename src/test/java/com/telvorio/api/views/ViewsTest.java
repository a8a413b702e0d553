/*
 * Exercises the custom views CheckableFrameLayout, CheckableImageView, CheckableTextView,
 * DonutProgress, AspectRatioLayout and PopupHelper directly, without a layout file. Each test
 * changes a view through its public setters or a measure pass. It then asserts the visible result:
 * drawable state, clamped values, measured size or whether the popup is showing.
 */
package com.telvorio.api.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewsTest {

    @Test
    public void checkableViewsToggleAndShowCheckedState() {
        Application app = RuntimeEnvironment.getApplication();
        // All three checkable views are driven through the Checkable interface, so one loop covers
        // them.
        View[] views = {new CheckableFrameLayout(app), new CheckableImageView(app), new CheckableTextView(app)};
        for (View v : views) {
            android.widget.Checkable c = (android.widget.Checkable) v;
            assertFalse(c.isChecked());
            c.toggle();
            assertTrue(c.isChecked());
            // The state array is passed as the failure message so a miss shows what was present; a
            // checked view must include state_checked.
            assertTrue(Arrays.toString(v.getDrawableState()), contains(v.getDrawableState(), android.R.attr.state_checked));
            c.setChecked(false);
            assertFalse(contains(v.getDrawableState(), android.R.attr.state_checked));
        }
    }

    @Test
    public void donutClampsProgressAndWranglesText() {
        DonutProgress donut = new DonutProgress(RuntimeEnvironment.getApplication());
        donut.setMax(200);
        // Progress is clamped to the range 0 to max: 250 with max 200 reads back 200, and -5 reads
        // back 0.
        donut.setProgress(250);
        assertEquals(200, donut.getProgress());
        donut.setProgress(-5);
        assertEquals(0, donut.getProgress());
        donut.setMax(0); // ignored: nothing stored yet
        assertEquals(200, donut.getMax());
        donut.setProgress(150);
        // Lowering max to 100 pulls the stored 150 down to the new max.
        donut.setMax(100);
        assertEquals(100, donut.getProgress());

        donut.setText("7");
        assertEquals("7", donut.getText());
        // Once a wrangler is set, getText comes from transformText of the current progress instead
        // of the text set before.
        donut.setTextWranger(new DonutProgress.TextWrangler() {
            @Override
            public String transformText(int value) {
                return "v" + value;
            }
        });
        assertEquals("v100", donut.getText());
        // The wrangled text follows later progress changes.
        donut.setProgress(40);
        assertEquals("v40", donut.getText());
    }

    @Test
    public void aspectRatioLayoutSizesFromWidth() {
        AspectRatioLayout layout = new AspectRatioLayout(RuntimeEnvironment.getApplication());
        layout.setAspectRatio(16 / 9d);
        // With the width exact at 320 and the height at most 1000, the height is 320 / (16/9) =
        // 180.
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(320, layout.getMeasuredWidth());
        assertEquals(180, layout.getMeasuredHeight());
        // too little height: the width gives way
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.AT_MOST));
        // At most 90 high, the height caps at 90 and the width shrinks to 90 × 16/9 = 160.
        assertEquals(160, layout.getMeasuredWidth());
        assertEquals(90, layout.getMeasuredHeight());
    }

    @Test
    public void popupInflatesWithTheActivityAndReportsDismissal() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        final Object[] seen = new Object[2];
        // The anonymous helper names the layout to inflate and, in setupInnerView, records the
        // inner view's context only if popupView already refers to that same view.
        PopupHelper helper = new PopupHelper() {
            @Override
            protected int getResourceId() {
                return android.R.layout.simple_list_item_1;
            }

            @Override
            protected void setupInnerView(View innerView) {
                seen[0] = popupView == innerView ? innerView.getContext() : null;
            }
        };
        helper.dismiss(); // never shown: nothing happens
        helper.showPopup(activity, anchor, 0, 0);
        // The dismiss listener is attached after the popup is shown, and the dismiss below still
        // reaches it.
        helper.setOnPopupListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                seen[1] = "dismissed";
            }
        });
        // The inner view was inflated with the activity's context, not the application's.
        assertEquals(activity, seen[0]);
        assertTrue(helper.isPopupShowing());
        assertNotNull(helper.popupView.getLayoutParams());
        helper.dismiss();
        assertFalse(helper.isPopupShowing());
        assertEquals("dismissed", seen[1]);
        // The root of simple_list_item_1 is a TextView, so popupView holds the inflated layout's
        // root.
        assertTrue(helper.popupView instanceof TextView);
    }

    /**
     * A linear scan is enough for a drawable state array.
     */
    private static boolean contains(int[] states, int state) {
        for (int s : states) {
            if (s == state) return true;
        }
        return false;
    }
}
