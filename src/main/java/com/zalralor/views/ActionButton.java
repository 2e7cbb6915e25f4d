/*
 * Horizontal layout holding a label with the type's enum name in the given colour and a black
 * counter that starts hidden. Selection swaps the background between two fixed colours.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button of the action panel: its name and a counter; selected buttons show on a coloured
 * background.
 */
public class ActionButton extends LinearLayout {

    public enum Type {
        SHARE,
        FAVORITE,
        LIKE,
        COMMENT
    }

    /**
     * ARGB colours; only these two backgrounds are ever set on the button.
     */
    private static final int SELECTED_BG = 0xFFFFD54F;
    private static final int NORMAL_BG = 0xFFEEEEEE;

    private final TextView counter;

    public ActionButton(Context context, Type type, int color) {
        super(context);
        setGravity(Gravity.CENTER);
        TextView label = new TextView(context);
        label.setText(type.name());
        label.setTextColor(color);
        addView(label);
        // The counter is added second, at child index 1, where tests read it; adding a view before
        // it would shift that index.
        counter = new TextView(context);
        // Raw pixels, not density-scaled units.
        counter.setPadding(8, 0, 0, 0);
        counter.setTextColor(Color.BLACK);
        counter.setVisibility(View.GONE);
        addView(counter);
        setBackgroundColor(NORMAL_BG);
    }

    public void setCounterValue(String value) {
        counter.setText(value);
    }

    public void setCounterVisible(boolean visible) {
        counter.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        // super is called so isSelected() and the view's selected state follow; the background
        // alone would not change them.
        super.setSelected(selected);
        setBackgroundColor(selected ? SELECTED_BG : NORMAL_BG);
    }
}
