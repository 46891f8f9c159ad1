package com.zallador.core.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.widget.ImageView;

/**
 * Tints a drawable with a colour: newInstance(context).setColor(c).setDrawable(d).tint().applyTo(v).
 */
public final class DrawableHelper {

    @ColorInt
    private int color;

    private Drawable drawable;

    private DrawableHelper() {
    }

    public static DrawableHelper newInstance(@NonNull Context context) {
        return new DrawableHelper();
    }

    public DrawableHelper setColor(@ColorInt int color) {
        this.color = color;
        return this;
    }

    public DrawableHelper setDrawable(@NonNull Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    /**
     * Mutates the drawable, so drawables of the same resource keep their colour, then gives it
     * the colour while keeping its alpha.
     */
    public DrawableHelper tint() {
        drawable = drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return this;
    }

    public void applyTo(@NonNull ImageView imageView) {
        imageView.setImageDrawable(drawable);
    }
}
