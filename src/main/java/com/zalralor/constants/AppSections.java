/*
 * Names the feed type sent with each DataAccess request. DataAccess picks a model class by it and
 * hands the same string back to the listener, so each value must stay distinct.
 */
package com.zalralor.constants;

/**
 * Feed types: DataAccess builds each feed's model by them.
 */
public final class AppSections {

    public static final String CATEGORIES = "Categories";
    public static final String ATTENDEES = "Attendees";
    /**
     * NEWS and MUSIC get their own model classes in DataAccess.newModel; every other type gets the
     * plain row model.
     */
    public static final String NEWS = "News";
    public static final String NEWS_DETAIL = "NewsDetail";
    public static final String PHOTOS = "Photos";
    public static final String FEATURES = "Features";
    public static final String LOCATIONS = "Locations";
    public static final String LOCATIONS_DETAIL = "LocationsDetail";
    public static final String FAVORITES = "Favorites";
    public static final String TOUR = "Tour";
    public static final String TOUR_DETAIL = "TourDetail";
    public static final String ROSTER = "Roster";
    public static final String DISCOGRAPHY = "Discography";
    public static final String ITEMS_DETAIL = "ItemsDetail";
    public static final String MENUS = "Menus";
    public static final String MENUS_SECTION = "MenusSection";
    public static final String MENUS_ITEM_DETAIL = "MenusItemDetail";
    public static final String TOP_USERS = "TopUsers";
    public static final String MUSIC = "Music";
    public static final String MUSIC_DETAIL = "MusicDetail";
    /**
     * The comments screen uses this type both for loading comments and for posting them.
     */
    public static final String COMMENTS = "Comments";
    public static final String LIKES = "Likes";

    private AppSections() {
    }
}
