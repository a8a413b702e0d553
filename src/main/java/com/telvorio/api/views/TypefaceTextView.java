package com.telvorio.api.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvorio.api.utils.TypefaceCache;

/**
 * TextView whose typeface can be set by the name of a font file in the assets.
 */
public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param assetFontFile e.g. "Roboto-Light.ttf"; loaded once per name through TypefaceCache
     */
    public void setTypefaceByName(String assetFontFile) {
        setTypeface(TypefaceCache.get(getContext().getAssets(), assetFontFile));
    }
}
