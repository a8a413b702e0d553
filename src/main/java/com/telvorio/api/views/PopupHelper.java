package com.telvorio.api.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * Base of the app's popups. showPopup inflates getResourceId() with the context passed in (the
 * activity: subclasses cast their views' context to it), hands the view to setupInnerView and shows
 * it as a wrap-content PopupWindow that closes on an outside touch. The last inflated view stays in
 * popupView after the popup is dismissed.
 */
public abstract class PopupHelper implements PopupWindow.OnDismissListener {
    protected FragmentManager fragmentManager;
    protected PopupWindow popup;
    protected View popupView;

    private PopupWindow.OnDismissListener onPopupListener;

    protected abstract int getResourceId();

    protected abstract void setupInnerView(View innerView);

    public void showPopup(Context context, View anchorView, int x, int y) {
        // Inflated against a throw-away parent so the root keeps its layout params.
        popupView = LayoutInflater.from(context).inflate(getResourceId(), new FrameLayout(context), false);
        setupInnerView(popupView);

        popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOnDismissListener(this);
        showAsDropDown(context, anchorView, x, y);
    }

    protected void showAsDropDown(Context context, View anchor, int x, int y) {
        popup.showAsDropDown(anchor, x, y);
    }

    public void setOnPopupListener(PopupWindow.OnDismissListener listener) {
        this.onPopupListener = listener;
    }

    public boolean isPopupShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        if (onPopupListener != null) {
            onPopupListener.onDismiss();
        }
    }
}
