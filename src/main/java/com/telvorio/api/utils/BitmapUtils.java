package com.telvorio.api.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class BitmapUtils {
    /**
     * Scales src to cover a width x height bitmap (centred, cropping the longer side) and keeps
     * only a centred circle whose radius is the given fraction of half the shorter side; the rest
     * is transparent. Returns a new bitmap; src is left as it is.
     */
    public static Bitmap cropCircleBitmap(Bitmap src, int width, int height, float radius) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float scale = Math.max(width / (float) src.getWidth(), height / (float) src.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - src.getWidth() * scale) / 2f, (height - src.getHeight() * scale) / 2f);

        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);

        new Canvas(result).drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f * radius, paint);
        return result;
    }
}
