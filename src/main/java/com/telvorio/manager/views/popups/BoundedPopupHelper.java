package com.telvorio.manager.views.popups;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.telvorio.api.views.PopupHelper;
import com.telvorio.manager.R;
import com.telvorio.manager.animation.ExpandCollapseHelper;

/**
 * PopupHelper that anchors the popup on screen even if the view is off screen.
 */
public abstract class BoundedPopupHelper extends PopupHelper {

    int screenWidth, screenHeight;
    int xShift = 0;

    /**
     * screenWidth is the display width minus the popup padding, so the popups stay inside that
     * margin.
     */
    public BoundedPopupHelper(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int padding = (context.getResources().getDimensionPixelSize(R.dimen.popup_notes_width_padding));

        screenWidth = size.x - padding;
        screenHeight = size.y;
    }

    @Override
    public void showPopup(Context context, View anchorView, int x, int y) {
            // Worked example: screenWidth 1000, x 100 → width 900. With max_popup_width 600, the
            // popup is 600 wide and xShift = (900-600)/2 + 100 = 250, centring it in the remaining
            // space.
            int width = screenWidth - x;

            Resources resources = context.getResources();

            int maxPopupWidth = (int)Math.min(width, resources.getDimension(R.dimen.max_popup_width));

            xShift = (width - maxPopupWidth)/2 + x;

            // Anchor view on x-axis for calculations of maxheight
            super.showPopup(context, anchorView, xShift, y);
            // The width and height caps are applied to popupView after the popup has been shown.
            popupView.getLayoutParams().width = maxPopupWidth;

            Resources res = popupView.getContext().getResources();

            float maxPopupHeight = res.getDimension(R.dimen.popup_max_height);
            // The content is measured at full size, and the height is capped only if it exceeds
            // popup_max_height.
            new ExpandCollapseHelper().measureForExpansion(popupView, true);
            if (popupView.getMeasuredHeight() > (int) maxPopupHeight) {
                popupView.getLayoutParams().height = (int) maxPopupHeight;
            }
    }

    /**
     * Show the drop-down anchored at y position.
     *
     * @param context Context for the window
     * @param anchor The view to anchor it to
     * @param x The x offset relative to the full screen coordinate.
     * @param y The y offset relative to the full screen coordinate.
     */
    @Override
    protected void showAsDropDown(Context context, View anchor, int x, int y) {
        Rect frame = new Rect();
        anchor.getGlobalVisibleRect(frame);
        // The popup starts at the bottom edge of the anchor's visible part.
        int top = frame.bottom;

        Resources resources = context.getResources();

        float minHeight = resources.getDimension(R.dimen.popup_min_height);

        // Keeps at least popup_min_height on screen. For example, screenHeight 1920, bottom 1800,
        // min 300 → top 1620.
        if ((screenHeight - top) < minHeight) top = (int) (screenHeight - minHeight);

        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, top);
    }
}
