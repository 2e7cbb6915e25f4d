/*
 * Creates action buttons tinted with the theme's icon colour and lays a set of them out in equal
 * shares of the panel's width.
 */
package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zalralor.app_1977.R;
import com.zalralor.config.ThemeManager;

/**
 * A row of action buttons of equal width.
 */
public class ActionPanel extends LinearLayout {

    public ActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionButton createDefaultActionButton(ActionButton.Type type, View.OnClickListener listener) {
        ActionButton button = new ActionButton(getContext(), type, ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
        button.setOnClickListener(listener);
        return button;
    }

    public void setUpActionButtons(ActionButton[] buttons) {
        // Clearing first makes each call replace the previous buttons instead of adding to them.
        removeAllViews();
        for (ActionButton button : buttons) {
            // Width 0 with weight 1 splits the width evenly: four buttons each get a quarter, and
            // an empty array leaves the panel empty.
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }
}
