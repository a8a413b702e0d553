/*
 * Text field that gives up its focus when the back key reaches it before the input method does,
 * then lets the normal pre-IME handling go on.
 */
package com.telvorio.manager.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that, when focused and back button is pressed, will clear focus (and thereby hide keyboard)
 */
public class AdjustPanEditText extends EditText {

    public AdjustPanEditText(Context context) {
        super(context);
    }

    public AdjustPanEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustPanEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdjustPanEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Both the down and up back events clear focus, because the key action is not checked.
            // The superclass still receives the event and decides the return value, so the key is
            // not consumed here.
            clearFocus();
        } return super.onKeyPreIme(keyCode, event);
    }
}
