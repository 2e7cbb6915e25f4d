/*
 * Parses config.json into a singleton on the first get. It copies base_url and the tabs array up
 * front and keeps the rest as JSON for later lookups. Building the singleton also stores in
 * preferences whether any tab opens the music section. Every URL getter goes through url, which
 * joins the non-null path segments with slashes after the base URL and appends only the query
 * pairs whose value is not null.
 */
package com.zalralor.config;

import com.zalralor.app_1977.R;
import com.zalralor.helpers.App;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.models.DataRow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The app's configuration, read once from the asset config.json: the backend's base URL, the tab
 * rows (one per section), the sharing and comment switches and the theme. Its URL builders put
 * what selects a feed in the path and paging values in the query.
 */
public class ConfigManager {

    /**
     * The suffix that marks the controller of a categories tab; getSectionForCategory strips it
     * off.
     */
    private static final String CATEGORIES_CONTROLLER = "CategoriesViewController";
    private static ConfigManager instance;

    private final JSONObject config;
    private final String baseUrl;
    private final List<DataRow> tabData = new ArrayList<>();

    private ConfigManager(JSONObject config) {
        this.config = config;
        baseUrl = config.optString("base_url");
        JSONArray tabs = config.optJSONArray("tabs");
        // A missing tabs array leaves tabData empty. An entry that is not an object is passed to
        // DataRow as the null that optJSONObject returns.
        for (int i = 0; tabs != null && i < tabs.length(); i++) {
            tabData.add(new DataRow(tabs.optJSONObject(i)));
        }
        // This must run after tabData is filled, because hasSection scans it. The flag is
        // rewritten each time the singleton is built, which happens once per process.
        PreferenceManager.get().setBoolean("has_music_section", hasSection("MusicViewController"));
    }

    /**
     * The method is synchronized, so concurrent first calls build only one instance. A failed read
     * throws from here and leaves instance null, so the next call tries again.
     */
    public static synchronized ConfigManager get() {
        if (instance == null) {
            instance = new ConfigManager(readAsset("config.json"));
        }
        return instance;
    }

    static JSONObject readAsset(String name) {
        try (InputStream in = App.get().getAssets().open(name); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // asset as one token.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            // Read and parse errors are turned into unchecked exceptions, so callers of get need
            // no try block.
            throw new IllegalStateException("Cannot read asset " + name, e);
        }
    }

    JSONObject getTheme() {
        return config.optJSONObject("theme");
    }

    /** Whether a tab opens the section with this controller. */
    public boolean hasSection(String controller) {
        for (DataRow row : tabData) {
            // The comparison starts from controller, so a tab with no controller value simply
            // fails to match instead of throwing.
            if (controller.equals(row.getValue(R.string.K_TAB_CONTROLLER))) return true;
        }
        return false;
    }

    public List<DataRow> getTabData() {
        return tabData;
    }

    /**
     * The section a categories tab lists: "ItemsCategoriesViewController" gives "items"; null for
     * a tab that lists no categories.
     */
    public static String getSectionForCategory(String tabController) {
        // Rejects null, controllers without the suffix, and the bare suffix itself, which would
        // leave an empty section name.
        if (tabController == null || !tabController.endsWith(CATEGORIES_CONTROLLER)
                || tabController.length() == CATEGORIES_CONTROLLER.length()) {
            return null;
        }
        // Example: "MenusCategoriesViewController" minus the 24-character suffix leaves "Menus",
        // which is lowercased to "menus".
        return tabController.substring(0, tabController.length() - CATEGORIES_CONTROLLER.length()).toLowerCase();
    }

    public boolean isSharingFeatureEnabled() {
        // optBoolean returns false when the key is absent, so each feature stays off unless the
        // config turns it on.
        return config.optBoolean("sharing_enabled");
    }

    public boolean isCommentFeatureEnabled() {
        return config.optBoolean("comments_enabled");
    }

    /** base URL + path segments (null ones left out) + the query's name=value pairs (null values left out). */
    private String url(String[] path, String... query) {
        StringBuilder sb = new StringBuilder(baseUrl);
        // separator starts out empty, so the first kept segment is appended straight after the
        // base URL, which is expected to end in a slash. Example: path("categories", null, "7")
        // gives base + "categories/7".
        String separator = "";
        for (String segment : path) {
            if (segment != null) {
                sb.append(separator).append(segment);
                separator = "/";
            }
        }
        // The first kept pair gets "?" and later pairs get "&". Names and values are appended as
        // given, with no URL encoding.
        separator = "?";
        // query holds names and values in turn. The test i + 1 < length drops a trailing name that
        // has no value. Example: ("last", null, "page", "2") gives "?page=2".
        for (int i = 0; i + 1 < query.length; i += 2) {
            if (query[i + 1] != null) {
                sb.append(separator).append(query[i]).append('=').append(query[i + 1]);
                separator = "&";
            }
        }
        return sb.toString();
    }

    /**
     * Only turns varargs into an array, so that url can take a path and a query as two separate
     * argument lists.
     */
    private static String[] path(String... segments) {
        return segments;
    }

    public String getCategoriesUrl(String section) {
        return url(path("categories", section));
    }

    public String getCategorizedSectionUrl(String section, String id) {
        return url(path("categories", section, id));
    }

    public String getAttendeesUrl(String last) {
        return url(path("attendees"), "last", last);
    }

    public String getFlagUrl(String country) {
        // The country code is lowercased and given a .png suffix, so "FR" asks for flags/fr.png.
        return url(path("flags", Strings.build(country.toLowerCase(), ".png")));
    }

    public String getNewsUrl(int page, String last) {
        // page is always sent and last is left out when it is null. Example: page 2 with no last
        // gives news?page=2.
        return url(path("news"), "page", String.valueOf(page), "last", last);
    }

    public String getNewsDetailUrl(String guid) {
        return url(path("news", guid));
    }

    public String getPhotosUrl(String last) {
        return url(path("photos"), "last", last);
    }

    public String getFeaturesUrl(String last) {
        return url(path("features"), "last", last);
    }

    public String getLocationsUrl(String latitude, String longitude, String last, String radius) {
        // Each of the four query values is left out on its own when it is null.
        return url(path("locations"), "lat", latitude, "lng", longitude, "last", last, "radius", radius);
    }

    public String getLocationsDetailUrl(String id) {
        return url(path("locations", id));
    }

    public String getFavoritesUrl(String action, String id) {
        return url(path("favorites", action, id));
    }

    public String getToursUrl(String last, int page, String from, String to) {
        return url(path("tours"), "last", last, "page", String.valueOf(page), "from", from, "to", to);
    }

    public String getToursDetailUrl(String guid) {
        return url(path("tours", guid));
    }

    public String getRosterUrl(String last) {
        return url(path("roster"), "last", last);
    }

    public String getDiscographyUrl(String last) {
        return url(path("discography"), "last", last);
    }

    public String getDiscographyDetailUrl(String guid) {
        return url(path("discography", guid));
    }

    public String getItemsUrl(int type, String last) {
        // type becomes a path segment. Example: type 3 with a null last gives items/3.
        return url(path("items", String.valueOf(type)), "last", last);
    }

    public String getItemsDetailUrl(String guid) {
        // The literal "detail" segment keeps this URL apart from the items/{type} listing.
        return url(path("items", "detail", guid));
    }

    public String getMenusUrl(String action, String id) {
        return url(path("menus", action, id));
    }

    public String getTopUsersUrl(String filter, int page) {
        return url(path("topusers", filter), "page", String.valueOf(page));
    }

    public String getMusicUrl(String last) {
        return url(path("music"), "last", last);
    }

    public String getMusicDetailUrl(String guid) {
        return url(path("music", guid));
    }

    public String getApplicationImageUrl(int width, int height) {
        // Width and height are always present, because ints are never null.
        return url(path("icon.png"), "width", String.valueOf(width), "height", String.valueOf(height));
    }

    public String getLikesUrl(String controller, String guid) {
        return url(path("likes", controller, guid));
    }

    public String getCommentsUrl(String controller, String guid) {
        return url(path("comments", controller, guid));
    }

    public String getShareUrl(String shareType, String guid) {
        return url(path("share", shareType, guid));
    }
}
