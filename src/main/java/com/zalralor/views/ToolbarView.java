/*
 * Toolbar layout whose background can be swapped and whose image children can all be tinted at
 * once.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The detail screen's toolbar: its layout gives it an up icon and a title.
 */
public class ToolbarView extends LinearLayout {

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBg(Drawable background) {
        setBackground(background);
    }

    /** Tints every icon the toolbar holds. */
    public void setIconsColor(int color) {
        // Only direct children are visited, so icons nested inside a child layout keep their
        // colour; other view types are skipped.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(color);
            }
        }
    }
}
