/*
 * Static helpers that each obtain a styled attribute array for one styleable, read a single value
 * at the given index with a fallback, and recycle the array in a finally block so it is released
 * even when the read throws. Every call obtains and recycles its own array, so reading several
 * attributes of one view costs one obtain per attribute.
 */
package com.zallador.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * Reads one attribute of a styleable; attrs may be null for a view made in code.
 */
public final class AttrHelper {

    /**
     * Only static methods are offered, so no instance can be made.
     */
    private AttrHelper() {
    }

    public static int resolveInt(@NonNull Context context, @Nullable AttributeSet attrs,
            @NonNull int[] styleable, int index) {
        // Delegates with 0 as the fallback for an absent attribute.
        return resolveInt(context, attrs, styleable, index, 0);
    }

    public static int resolveInt(@NonNull Context context, @Nullable AttributeSet attrs,
            @NonNull int[] styleable, int index, int defaultValue) {
        TypedArray array = context.obtainStyledAttributes(attrs, styleable);
        try {
            return array.getInt(index, defaultValue);
        } finally {
            array.recycle();
        }
    }

    /**
     * Returns 0 when the attribute is absent.
     */
    @ColorInt
    public static int resolveColor(@NonNull Context context, @Nullable AttributeSet attrs,
            @NonNull int[] styleable, int index) {
        TypedArray array = context.obtainStyledAttributes(attrs, styleable);
        try {
            return array.getColor(index, 0);
        } finally {
            array.recycle();
        }
    }

    /**
     * Returns a size in pixels; the size of defaultDimen when the attribute is absent.
     */
    public static int resolveDimension(@NonNull Context context, @Nullable AttributeSet attrs,
            @NonNull int[] styleable, int index, @DimenRes int defaultDimen) {
        TypedArray array = context.obtainStyledAttributes(attrs, styleable);
        try {
            // The fallback is looked up from resources on every call, even when the attribute is
            // present, and a defaultDimen that is not a dimension resource throws before
            // getDimensionPixelSize on the array runs; recycle still happens because the lookup
            // sits inside the try.
            return array.getDimensionPixelSize(index,
                    context.getResources().getDimensionPixelSize(defaultDimen));
        } finally {
            array.recycle();
        }
    }
}
