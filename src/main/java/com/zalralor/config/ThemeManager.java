/*
 * Reads colours and background URLs from the theme object in the config through a singleton built
 * on first use, which needs ConfigManager to load. The nested Factory builds drawables from those
 * colours.
 */
package com.zalralor.config;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.zalralor.app_1977.R;
import com.zalralor.helpers.Keys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The theme part of the config: colours by theme key and the background images.
 */
public class ThemeManager {

    /**
     * A helper with no state of its own; its method looks up the ThemeManager singleton on every
     * call.
     */
    public static final Factory FACTORY = new Factory();
    private static ThemeManager instance;

    private final JSONObject theme;

    private ThemeManager(JSONObject theme) {
        this.theme = theme;
    }

    public static synchronized ThemeManager get() {
        if (instance == null) {
            instance = new ThemeManager(ConfigManager.get().getTheme());
        }
        return instance;
    }

    public int getColor(int keyRes) {
        // Theme keys are resolved from string resources through Keys, and a missing key falls back
        // to black.
        return Color.parseColor(theme.optString(Keys.get(keyRes), "#000000"));
    }

    public List<String> getBackgroundUrls() {
        List<String> urls = new ArrayList<>();
        JSONArray array = theme.optJSONArray("background_urls");
        // A missing array gives an empty list, never null.
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.optString(i));
        }
        return urls;
    }

    public static class Factory {

        /** The navigation bar's background in the theme's colour, at 60% opacity when translucent. */
        public Drawable newActionBarBackground(boolean translucent) {
            ColorDrawable drawable = new ColorDrawable(get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));
            drawable.setAlpha(translucent ? 0x99 : 0xFF);
            return drawable;
        }
    }
}
