/*
 * Robolectric tests of the music detail screen, launched for guid m1 with artist and song extras
 * against the stub backend. Each test gets a fresh backend and activity from open, and close stops
 * the backend. They cover the themed header and its collapse colours, the thumbnail opening the
 * photo view, share, favourite, like, comments and the routing of activity results.
 */
package com.zalralor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.android.material.appbar.AppBarLayout;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultEvent;
import com.squareup.otto.Subscribe;
import com.zalralor.app_1977.R;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.stubs.Backend;
import com.zalralor.stubs.Host;
import com.zalralor.views.ActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicDetailActivityTest {

    private Backend backend;
    private MusicDetailActivity activity;

    @Before
    public void open() throws Exception {
        backend = new Backend(new File("stubs/content"));
        // launch has already waited for the screen's data, so every test starts with the screen
        // loaded.
        activity = launch().get();
    }

    @After
    public void close() {
        backend.stop();
    }

    private ActivityController<MusicDetailActivity> launch() {
        Intent intent = new Intent().putExtra("guid", "m1").putExtra("artist", "The Band").putExtra("song", "First Song");
        ActivityController<MusicDetailActivity> controller = Robolectric.buildActivity(MusicDetailActivity.class, intent).setup();
        // The image URL shows that the detail data has arrived, and the likes path shows that the
        // like count has been requested.
        assertTrue(Host.idleUntil(() -> controller.get().imageUrl != null && backend.requests.contains("/likes/MusicViewController/m1"), 10000));
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static TextView counter(ActionButton button) {
        // Index 1 is the counter that ActionButton adds after its label.
        return (TextView) button.getChildAt(1);
    }

    @Test
    public void showsTheDetailInTheThemeAndCollapses() throws Exception {
        assertEquals("First Song", text(activity, R.id.news_title));
        assertEquals("The Band", text(activity, R.id.news_date));
        assertEquals(0xFF212121, activity.titleTV.getCurrentTextColor());
        assertEquals(0x993366CC, ((ColorDrawable) activity.collapsingToolBar.getBackground()).getColor());
        assertTrue(activity.thumbnailIV.getDrawable() != null);
        // The app bar background is loaded asynchronously, so it is polled for instead of checked
        // at once.
        assertTrue(Host.idleUntil(() -> activity.appBarLayout.getBackground() instanceof GlideDrawable, 10000));

        // dispatchOffsetUpdates is private, so reflection drives the bar fully collapsed (minus
        // the total scroll range) and then fully expanded (0).
        Method dispatch = AppBarLayout.class.getDeclaredMethod("dispatchOffsetUpdates", int.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity.appBarLayout, -activity.appBarLayout.getTotalScrollRange());
        assertEquals(0xFF3366CC, ((ColorDrawable) activity.toolbar.getBackground()).getColor());
        dispatch.invoke(activity.appBarLayout, 0);
        // Colour 0 is fully transparent, so the expanded toolbar lets the header show through.
        assertEquals(0, ((ColorDrawable) activity.toolbar.getBackground()).getColor());
    }

    @Test
    public void thumbnailOpensThePhotoView() {
        activity.thumbnailIV.performClick();

        // Robolectric records the started intent without running it, so the photo view is then
        // built from that intent by hand.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://localhost:18077/images/m1.png", started.getStringExtra("thumbnail"));
        assertEquals("First Song", text(Robolectric.buildActivity(PhotoViewActivity.class, started).setup().get(), R.id.photo_title));
    }

    @Test
    public void shareOpensTheChooserWithTheItemsLink() {
        activity.actionShare.performClick();

        // The chooser wraps the share intent in EXTRA_INTENT, so the link is read from the inner
        // intent.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost:18077/share/app/m1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favouriteTogglesAndIsKept() {
        activity.actionFavorite.performClick();

        assertTrue(activity.actionFavorite.isSelected());
        assertTrue(PreferenceManager.get().getBoolean("favortie_MusicViewController_m1"));
        // A second launch for the same item shows that the favourite state comes from the stored
        // preference, not from the first activity's view.
        assertTrue(launch().get().actionFavorite.isSelected());
    }

    @Test
    public void likeShowsTheBackendsCountAndLikes() {
        // The count was requested at launch, yet the counter stays hidden before any click.
        assertEquals(View.GONE, counter(activity.actionLike).getVisibility());

        activity.actionLike.performClick();

        // The like answer comes back from the backend, so selection is polled; after it the count
        // reads 1 and the counter is shown.
        assertTrue(Host.idleUntil(() -> activity.actionLike.isSelected(), 10000));
        assertEquals("1", counter(activity.actionLike).getText().toString());
        assertEquals(View.VISIBLE, counter(activity.actionLike).getVisibility());
    }

    @Test
    public void commentsAreListedCountedFocusedAndPosted() {
        LinearLayout list = activity.findViewById(R.id.comments_list);
        // Waits for the count to load as 0 before interacting, so the later 1 can only come from
        // the post.
        assertTrue(Host.idleUntil(() -> "0".equals(counter(activity.actionComment).getText().toString()), 10000));
        EditText input = activity.findViewById(R.id.comment_input);

        activity.actionComment.performClick();
        assertTrue(input.hasFocus());
        // Clicking comment also selects the first tab, besides focusing the input.
        assertTrue(activity.tabLayout.getTabAt(0).getCustomView().isSelected());

        input.setText("Great song");
        activity.findViewById(R.id.comment_send).performClick();

        // Posting goes through the backend, so the list's single new row is polled for.
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 1, 10000));
        assertEquals("Great song", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("1", counter(activity.actionComment).getText().toString());
    }

    @Test
    public void activityResultsGoToTwitterOrTheBus() {
        List<Integer> received = new ArrayList<>();
        // Collects the request code of every ActivityResultEvent posted on the bus.
        Object subscriber = new Object() {
            @Subscribe
            public void onResult(ActivityResultEvent event) {
                received.add(event.getRequestCode());
            }
        };
        ActivityResultBus.getInstance().register(subscriber);

        // Only request code 7 may reach the bus; 140 must be handled without being posted.
        activity.onActivityResult(140, Activity.RESULT_OK, null);
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        // Runs any work the two calls queued on the main looper before received is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(7), received);
        // The bus is a shared instance, so the subscriber is removed at the end.
        ActivityResultBus.getInstance().unregister(subscriber);
    }
}
