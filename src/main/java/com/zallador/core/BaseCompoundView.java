package com.zallador.core;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Horizontal row whose subclasses build their children once the view is inflated.
 */
public abstract class BaseCompoundView extends LinearLayout {

    public BaseCompoundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called from onFinishInflate, after the subclass constructor has read its attributes.
     */
    protected abstract void onLayoutInflated();

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onLayoutInflated();
    }

    /**
     * Inflates the layout as the next child of this view and returns that child.
     */
    protected View addView(Context context, @LayoutRes int layout) {
        View child = LayoutInflater.from(context).inflate(layout, this, false);
        addView(child);
        return child;
    }
}
