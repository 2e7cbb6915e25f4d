/*
 * Shows a header from the intent's extras at once. getDetail then fetches the music detail feed
 * and replaces the header, thumbnail and blurred background with the feed's first row. The
 * comments tab exists only when the config enables comments. The play button plays every fetched
 * track and does nothing until the feed has arrived with at least one row.
 */
package com.zalralor.devpackage.music;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.zalralor.app_1977.R;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.framework.BaseMvpPresenter;
import com.zalralor.framework.BaseMvpView;
import com.zalralor.framework.TabPagerAdapter;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.mediaplayer.MediaPlayerHelper;
import com.zalralor.models.DataRow;

import java.util.List;

/**
 * A music item's detail screen (extras guid, artist, song): its header, its tracks' play control,
 * the action panel and the comments tab.
 */
public class MusicDetailActivity extends BaseDetailMvpActivity<BaseMvpView, BaseMvpPresenter<BaseMvpView>> {

    /**
     * Null until the answer to getDetail arrives; after that it holds every row of the detail
     * feed, each one treated as a track.
     */
    private List<DataRow> tracks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_detail);
        initConfigManager();
        // itemId must be set before getDetail, which builds the URL from it.
        itemId = getIntent().getStringExtra("guid");
        title = getIntent().getStringExtra("song");
        // The song and artist from the extras stay on screen until the feed's first row replaces
        // them.
        showHeader(title, getIntent().getStringExtra("artist"));
        init();
        initAppBar(false);

        viewPager = findViewById(R.id.view_pager);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        if (confMan.isCommentFeatureEnabled()) {
            adapter.addFragment(new CommentsListFragment(), getString(R.string.comments).toUpperCase());
        }
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Each tab gets a plain TextView with its title as a custom view, so the tab shows that
        // view instead of its default label.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            TextView tabView = new TextView(this);
            tabView.setText(tab.getText());
            tab.setCustomView(tabView);
        }

        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tracks != null && !tracks.isEmpty()) {
                    // Plays the whole list, not just the first row.
                    new MediaPlayerHelper().play(tracks);
                }
            }
        });
        getDetail();
    }

    private void showHeader(String song, String artist) {
        ((TextView) findViewById(R.id.toolbar_title)).setText(song);
        ((TextView) findViewById(R.id.news_title)).setText(song);
        ((TextView) findViewById(R.id.news_date)).setText(artist);
    }

    @Override
    public String getController() {
        // Used as the controller segment of the comments URL. It is the same value that
        // ConfigManager looks for when it sets has_music_section.
        return "MusicViewController";
    }

    @Override
    protected void getDetail() {
        DataAccess.newInstance().getFreshData(confMan.getMusicDetailUrl(itemId), AppSections.MUSIC_DETAIL, new OnDataReadyAdapter() {
            @Override
            public void onDataReady(Object model, String feedType, Object requestId) {
                tracks = ((AbstractDataRowModel) model).getData();
                // tracks is kept even when it is empty, so the play button stays inert. A
                // destroyed activity skips the view updates.
                if (tracks.isEmpty() || isDestroyed()) return;
                DataRow row = tracks.get(0);
                // title and imageUrl are base-class fields, replaced here with the values from the
                // feed.
                title = row.getValue(R.string.K_TITLE);
                imageUrl = UrlUtils.getDetailImageUrl(row);
                showHeader(title, row.getValue(R.string.K_ARTIST));
                // The thumbnail uses the row's list image, and the blurred header uses the detail
                // image of the same row.
                Glide.with(MusicDetailActivity.this).load(UrlUtils.getListImageUrl(row))
                        .placeholder(Utils.getPlaceholderId()).into(thumbnailIV);
                setBlurredHeaderImage(imageUrl);
            }
        }, null);
    }
}
