/*
 * Base activity for MVP detail screens that sets up a collapsing app bar header, an action panel
 * of share, favorite, like and comment buttons, and tabs that can hold a comments page. init()
 * builds the click listeners, and it has to run before initAppBar(), which themes the header
 * views, installs the scroll-driven toolbar fade and creates the action buttons from those
 * listener fields. onStart() restores the favorite state from preferences and requests the like
 * count, which comes back through onLikedSuccess because this activity is the like listener's
 * callback. Posting a comment and pressing the comment button both find the comments page in a
 * TabPagerAdapter by its uppercased title.
 */
package com.zalralor.framework;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultEvent;
import com.zalralor.app_1977.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.ga.GAScreen;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.TwitterHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.useractions.OnFavoriteClickListener;
import com.zalralor.useractions.OnLikeClickListener;
import com.zalralor.useractions.OnShareClickListener;
import com.zalralor.useractions.OnUserActionCommentPost;
import com.zalralor.useractions.OnUserActionFavorite;
import com.zalralor.useractions.OnUserActionLiked;
import com.zalralor.views.ActionButton;
import com.zalralor.views.ActionPanel;
import com.zalralor.views.ToolbarView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDetailMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>>
        extends BaseMvpActivity<V, P> implements OnUserActionLiked, OnUserActionCommentPost {
    /**
     * Header background alpha, 0x99 = 153 of 255. Only the RGB channels come from the theme color,
     * so any alpha in that color is replaced.
     */
    public static final int BG_ALPHA = 0x99;
    /**
     * Radius handed to GraphicsHelper.blur when the header image is transformed.
     */
    public static final int BLUR_RADIUS = 5;
    /**
     * Alpha, out of 255, applied to the blurred header drawable before it becomes the app bar
     * background.
     */
    public static final int ALPHA = 80;

    protected AppBarLayout appBarLayout;
    protected CollapsingToolbarLayout collapsingToolBar;
    protected RelativeLayout itemDataLayout;
    protected ImageView thumbnailIV;
    protected TextView titleTV;
    protected TextView descriptionTV;
    protected TextView additionalInfoTV;
    /**
     * Filled by the ButterKnife binder rather than by initAppBar. It must be bound first, because
     * initCollapsingEffects reads it without a null check.
     */
    @BindView(R.id.toolbar_view)
    protected ToolbarView toolbar;
    protected String imageUrl;
    protected String itemId;
    protected String guid;
    protected String title;
    protected String commentType;
    protected ActionButton actionShare;
    protected ActionButton actionFavorite;
    protected ActionButton actionLike;
    protected ActionButton actionComment;
    protected PreferenceManager prefMan;
    protected ConfigManager confMan;
    protected ActionPanel actionPanel;
    protected View buyButton;
    protected ViewPager viewPager;
    protected TabLayout tabLayout;
    /**
     * Shared with the offset listener. It is true once the non-permanent title fade-in has
     * started, so repeated fully collapsed offsets do not restart the animation.
     */
    private boolean isToolbarTextAppearing;
    protected LinearLayout frameLayout;
    protected OnShareClickListener shareClickListener;
    protected OnFavoriteClickListener favoriteClickListener;
    protected OnLikeClickListener likeClickListener;
    /**
     * Opens the full-screen photo view with the current imageUrl and title. The id extra is always
     * an empty string.
     */
    private View.OnClickListener showPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(App.get(), PhotoViewActivity.class);
            intent.putExtra("thumbnail", imageUrl);
            intent.putExtra("id", "");
            intent.putExtra("title", title);
            startActivity(intent);
        }
    };

    /**
     * Fills prefMan and confMan, which setUpActionPanel and onStart read. The second get() runs
     * only when the first returned null.
     */
    protected void initConfigManager() {
        prefMan = PreferenceManager.get();
        confMan = ConfigManager.get();
        if (confMan == null) {
            confMan = ConfigManager.get();
        }
    }

    /**
     * Thumbnail and text views are optional and null-checked. The tab layout, app bar, collapsing
     * toolbar, its fading backdrop and the toolbar title are used unchecked, here or later, so the
     * layout must contain them.
     */
    protected void initAppBar(final boolean isToolbarTextPermanent) {
        tabLayout = findViewById(R.id.tabs);
        appBarLayout = findViewById(R.id.appbar);
        collapsingToolBar = findViewById(R.id.collapsing_toolbar);
        int headerBgColor = ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR);
        // Example: a theme color of 0xFF2040A0 becomes argb(153, 0x20, 0x40, 0xA0), a partly
        // transparent header.
        collapsingToolBar.setBackgroundColor(Color.argb(BG_ALPHA, Color.red(headerBgColor), Color.green(headerBgColor), Color.blue(headerBgColor)));

        itemDataLayout = findViewById(R.id.item_data_layout);

        thumbnailIV = findViewById(R.id.thumbnail_iv);
        if (thumbnailIV != null) {
            thumbnailIV.setOnClickListener(showPhotoClickListener);
        }

        titleTV = findViewById(R.id.news_title);
        descriptionTV = findViewById(R.id.news_date);
        additionalInfoTV = findViewById(R.id.add_info);
        if (titleTV != null) {
            titleTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_TITLE_COLOR));
            titleTV.setLinkTextColor(ThemeManager.get().getColor(R.string.K_ACCENT_TEXT_COLOR));
        }
        if (descriptionTV != null) {
            descriptionTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
        }
        if (additionalInfoTV != null) {
            additionalInfoTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
        }
        frameLayout = findViewById(R.id.linear_layout);

        // The collapsing effects are set up before the action panel. The panel step reads the
        // listener fields, so init() must already have filled them.
        initCollapsingEffects(isToolbarTextPermanent);

        initActionPanel();
    }

    /**
     * Reloads the comments page after a post. The page is looked up by the uppercased comments
     * string, so the adapter's titles must be in that form. Nothing happens without a pager, a
     * TabPagerAdapter or a comments fragment.
     */
    @Override
    public void onCommentPostedSuccessfully(String newComment) {
        ViewPager viewPager = getViewPager();

        if (viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter() instanceof TabPagerAdapter) {
            Fragment fragment = ((TabPagerAdapter) viewPager.getAdapter()).getFragmentByTitle(getString(R.string.comments).toUpperCase());
            if (fragment != null && fragment instanceof CommentsListFragment) {
                ((CommentsListFragment) fragment).getComments(true, false);
            }
        }
    }

    /**
     * The action panel is optional. Without it no action buttons are created and actionFavorite,
     * actionLike and actionComment stay null, which the null checks in onStart, onLikedSuccess and
     * updateCommentsCount rely on.
     */
    protected void initActionPanel() {
        actionPanel = findViewById(R.id.action_panel);
        if (actionPanel != null) {
            initGeneralButtons();
            setUpActionPanel();
        }
    }

    protected void setUpActionPanel() {
        // Buttons go in the order share, favorite, like, comment. Favorite and like are always
        // added, while share and comment depend on their config features, so the array holds two
        // to four buttons.
        initConfigManager();

        List<ActionButton> actionButtons = new ArrayList<>();
        if (confMan.isSharingFeatureEnabled()) {
            actionButtons.add(actionShare);
        }
        actionButtons.add(actionFavorite);
        actionButtons.add(actionLike);
        if (confMan.isCommentFeatureEnabled()) {
            actionButtons.add(actionComment);
        }

        actionPanel.setUpActionButtons(actionButtons.toArray(new ActionButton[0]));
    }

    /**
     * The share, favorite and like listener fields are read at this moment, so those buttons get
     * listeners only if init() ran before. The comment button builds its own listener here.
     */
    protected void initGeneralButtons() {
        actionShare = actionPanel.createDefaultActionButton(ActionButton.Type.SHARE, shareClickListener);
        actionFavorite = actionPanel.createDefaultActionButton(ActionButton.Type.FAVORITE, favoriteClickListener);
        actionLike = actionPanel.createDefaultActionButton(ActionButton.Type.LIKE, likeClickListener);

        // set up comments button listener
        actionComment = actionPanel.createDefaultActionButton(ActionButton.Type.COMMENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GATrackingHelper.trackComment(GATrackingHelper.getDetailScreenByController(getController()));
                ViewPager viewPager = getViewPager();

                // Returns quietly when the tabs are not backed by a TabPagerAdapter.
                if (viewPager == null || viewPager.getAdapter() == null || !(viewPager.getAdapter() instanceof TabPagerAdapter)) {
                    return;
                }
                TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
                // -1 means no tab carries the uppercased comments title, so the tabs are left as
                // they are.
                int position = adapter.getPositionByTitle(getString(R.string.comments).toUpperCase());
                if (position == -1) {
                    return;
                }
                // Marks only the comments tab's custom view as selected. Each tab needs a custom
                // view, because getCustomView() is dereferenced directly.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    tabLayout.getTabAt(i).getCustomView().setSelected(i == position);
                }
                // The tab and the pager are both moved so they agree before the keyboard is opened
                // on the comments fragment.
                tabLayout.getTabAt(position).select();
                viewPager.setCurrentItem(position);

                Fragment fragment = adapter.getFragmentByTitle(getString(R.string.comments).toUpperCase());
                if (fragment != null && fragment instanceof CommentsListFragment) {
                    ((CommentsListFragment) fragment).showKeyboard();
                }
            }
        });
    }

    /**
     * Scrims are cleared so the header color comes only from the fading backdrop and the toolbar
     * background set below. A permanent title starts in the action panel icon color; otherwise it
     * starts invisible and fades in only when the bar is fully collapsed.
     */
    private void initCollapsingEffects(final boolean isToolbarTextPermanent) {
        collapsingToolBar.setContentScrim(null);
        collapsingToolBar.setStatusBarScrim(null);

        final View fadingBackdrop = collapsingToolBar.findViewById(R.id.fading_backdrop);
        fadingBackdrop.setBackgroundColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));

        final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));
        if (isToolbarTextPermanent) {
            toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
        } else {
            toolbarTitle.setAlpha(0);
        }

        toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
        toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // isShow records whether the collapsed look is applied. The expanded look is then
            // restored once, when the bar leaves the collapsed position, instead of on every
            // offset.
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int toolbarHeight = toolbar.getMeasuredHeight();
                float visibleAnchorHeight = appBarLayout.getMeasuredHeight() - toolbarHeight;
                // The offset runs from 0 when expanded toward minus the scroll range. Example: app
                // bar 300 and toolbar 100 give 200. Offset 0 gives alpha 255, so the backdrop is
                // fully transparent. Offset -100 gives 127.5, rounded to 128, so the backdrop
                // alpha is 127. Offset -200 gives 0, so the backdrop alpha is 255, fully opaque.
                float alpha = (visibleAnchorHeight + verticalOffset) / visibleAnchorHeight * 255;
                fadingBackdrop.getBackground().setAlpha(255 - Math.round(alpha));
                fadingBackdrop.setVisibility(View.VISIBLE);
                scrollRange = appBarLayout.getTotalScrollRange();
                // Fully collapsed means the offset equals minus the total scroll range. The
                // toolbar then takes the navigation bar icon color and the themed action bar
                // background.
                if (scrollRange + verticalOffset == 0) {
                    if (isToolbarTextPermanent) {
                        isToolbarTextAppearing = false;
                        toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));
                    } else {
                        if (!isToolbarTextAppearing) {
                            toolbarTitle.animate().alpha(1).setDuration(500);
                        }
                        isToolbarTextAppearing = true;
                    }
                    toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_ICON_COLOR));
                    toolbar.setBg(ThemeManager.FACTORY.newActionBarBackground(false));
                    isShow = true;
                } else if (isShow) {
                    isToolbarTextAppearing = false;
                    if (isToolbarTextPermanent) {
                        toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
                    } else {
                        toolbarTitle.animate().alpha(0).setDuration(250);
                    }
                    toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
                    toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
                    isShow = false;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initListeners creates each listener only while its field is null, so calling it after
        // init() builds nothing twice.
        initListeners();
        //set check to favorites button
        String guid = Strings.build("favortie", "_", getController(), "_", getGuid());
        // The favorite state is a preference boolean whose key joins the literal prefix, the
        // controller and the guid with underscores. A non-null actionFavorite means
        // setUpActionPanel has run, so prefMan is already set.
        if (actionFavorite != null) {
            actionFavorite.setSelected(prefMan.getBoolean(guid));
        }

        // The result reaches the like button through onLikedSuccess, since this activity was
        // passed to the like listener as its callback.
        likeClickListener.getLikesCount();
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 140 goes to TwitterHelper. Every other result is posted to the
        // ActivityResultBus queue for its subscribers.
        if (requestCode == 140) {
            TwitterHelper.proceedTwitterOperation(requestCode, resultCode, data);
        } else {
            ActivityResultBus.getInstance().postQueue(
                    new ActivityResultEvent(requestCode, resultCode, data));
        }
    }

    public String getCommentType() {
        return commentType;
    }

    /**
     * These are default share and item types for subclasses to override. getShareType feeds the
     * share listener built in initListeners.
     */
    protected String getShareType() {
        return "app";
    }

    public int getItemType() {
        return 0;
    }

    public abstract String getController();

    /**
     * The item's identity is itemId. It goes into the favorite preference key and to all three
     * listeners.
     */
    public String getGuid() {
        return itemId;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    protected void hideTabLayout() {
        // Shrinks the app bar by the tab strip height before hiding the strip. Example: an
        // expanded height of 400 and tabs of 48 give a bar of 352. Both heights must be fixed
        // layout values, not wrap or match constants.
        int tabsHeight = tabLayout.getLayoutParams().height;
        int expandedHeight = appBarLayout.getLayoutParams().height;
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, expandedHeight - tabsHeight);
        appBarLayout.setLayoutParams(params);
        tabLayout.setVisibility(View.GONE);
    }

    protected void showGradient() {
        findViewById(R.id.gradient_layout).setVisibility(View.VISIBLE);
    }

    protected void setBlurredHeaderImage(final String url) {
        // Waits for a layout pass so the app bar and tab heights are known. The listener removes
        // itself, so the image loads only once.
        ViewTreeObserver vto = appBarLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int height = appBarLayout.getLayoutParams().height;
                    // With one tab or none the strip is not counted. Example: a bar of 400 with
                    // three tabs of height 48 gives drawableHeight 352, and with a single tab it
                    // gives 400.
                    final int tabsHeight = tabLayout.getTabCount() <= 1 ? 0 : tabLayout.getLayoutParams().height;
                    final int drawableHeight = height - tabsHeight;
                    // The memory cache is skipped and the transformed result is cached on disk.
                    // getId returns the url, so the blurred result is cached under that URL.
                    Glide.with(App.get()).load(url)
                            .centerCrop()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .bitmapTransform(new BitmapTransformation(App.get()) {
                                @Override
                                protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
                                    return GraphicsHelper.blur(App.get(), toTransform, BLUR_RADIUS, Utils.getDeviceWidth(),
                                            drawableHeight, 0, tabsHeight);
                                }

                                @Override
                                public String getId() {
                                    return url;
                                }

                            }).into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(final GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            // The drawable is made mostly transparent, 80 of 255, before it
                            // replaces the app bar background.
                            resource.setAlpha(ALPHA);
                            appBarLayout.setBackground(resource);
                        }
                    });
                }
            });
        }
    }

    public void expandAppbarLayout(boolean expanded) {
        appBarLayout.setExpanded(expanded, true);
    }

    protected void getDetail() {
    }

    /**
     * Builds the click listeners. It must run before initAppBar so the share, favorite and like
     * buttons receive them.
     */
    protected void init() {
        initListeners();
    }


    /**
     * The counter text always holds the count, but the counter shows only above zero. For example,
     * 0 likes hides it and 3 shows "3". Nothing changes when there is no action panel.
     */
    @Override
    public void onLikedSuccess(int likesCount, boolean isLiked) {
        if (actionLike != null) {
            actionLike.setCounterValue(likesCount + "");
            actionLike.setSelected(isLiked);
            actionLike.setCounterVisible(likesCount > 0);
        }
    }

    /**
     * Each listener is built only once. Later calls keep the existing instances, which the buttons
     * already hold.
     */
    private void initListeners() {
        if (shareClickListener == null) {
            GAScreen screen = GATrackingHelper.getDetailScreenByController(getController());
            shareClickListener = new OnShareClickListener(this, getGuid(), getShareType(), screen);
        }

        if (favoriteClickListener == null) {
            favoriteClickListener = new OnFavoriteClickListener(this, getGuid(),
                    getController(), new OnUserActionFavorite() {
                @Override
                public void onFavoriteSuccess(boolean isFavorite) {
                    actionFavorite.setSelected(isFavorite);
                }
            });
        }

        if (likeClickListener == null) {
            likeClickListener = new OnLikeClickListener(this, getGuid(),
                    getController(), this);
        }
    }

    /**
     * Follows the same rule as likes: the counter shows only for a positive count, and nothing
     * happens when no action panel was built.
     */
    public void updateCommentsCount(int count) {
        if (actionComment != null) {
            actionComment.setCounterValue(count + "");
            actionComment.setCounterVisible(count > 0);
        }
    }
}
