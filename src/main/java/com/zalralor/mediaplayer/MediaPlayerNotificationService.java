/*
 * Mirrors the shared media player's state in an ongoing custom notification and turns taps on that
 * notification's buttons back into player commands. State changes reach the inner observer, which
 * creates, rebuilds, clears or hides the notification. Button taps come back as PendingIntents to
 * this same service and are dispatched in onStartCommand. The builder, the built notification and
 * one reused RemoteViews are shared by all of these paths, and a non-null notification field is
 * the sign that one is showing. createNotification must run first, on the first PLAYING state,
 * because it is the only place the builder is created.
 */
package com.zalralor.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalralor.app_1977.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.framework.AbstractService;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

public class MediaPlayerNotificationService extends AbstractService{

	public static final String TAG = MediaPlayerNotificationService.class.getName();

	/**
	 * Actions that the notification's buttons send back to this service; onStartCommand matches on
	 * them.
	 */
	public static final String ACTION_PLAY = "com.zalralor.devpackage.ACTION_PLAY";
	public static final String ACTION_PAUSE = "com.zalralor.devpackage.ACTION_PAUSE";
	public static final String ACTION_NEXT = "com.zalralor.devpackage.ACTION_NEXT";
	public static final String ACTION_CANCEL = "com.zalralor.devpackage.ACTION_CANCEL";
	public static final String ACTION_REWIND_PLUS = "com.zalralor.devpackage.ACTION_PLUS";
	public static final String ACTION_REWIND_MINUS = "com.zalralor.devpackage.ACTION_MINUS";

	/**
	 * Created only in createNotification and reused for every later rebuild, so it is null until
	 * playback first reaches PLAYING.
	 */
	private NotificationCompat.Builder mBuilder;

	private static final String CHANNEL_ID = "channel_audio";

	/**
	 * Non-null only while a notification is posted; removeNotification sets it back to null, and
	 * most update paths check it before doing anything.
	 */
	private Notification notification;
	private NotificationManager notificationMan;
	/**
	 * A single layout, created lazily and then mutated in place, so visibility changes made
	 * between rebuilds carry over into the next build.
	 */
	private RemoteViews notificationPlayer;

	/**
	 * Acquired when the notification is created and released when it is removed.
	 */
	private WifiManager.WifiLock wifiLock;

	private MediaPlayerObserverImpl observer = new MediaPlayerObserverImpl();
	private MediaPlayerHelper mediaPlayerHelper;

	@Override
	public void onCreate() {
		super.onCreate();

		mediaPlayerHelper = new MediaPlayerHelper();
		// Registering here means every later player state change reaches the observer, which
		// drives the notification.
		mediaPlayerHelper.registerObserver(observer);
		notificationMan = (NotificationManager) App.get().getSystemService(NOTIFICATION_SERVICE);

		// Android O and later need a channel before the notification can post. Sound is turned
		// off, and the vibration pattern holds only a zero delay, so no vibration period follows.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getResources().getString(io.rover.R.string.app_name);

			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setVibrationPattern(new long[]{0});
			notificationChannel.enableVibration(true);
			notificationChannel.setSound(null, null);

			notificationMan.createNotificationChannel(notificationChannel);
		}

		L.d(TAG, "onCreate()");
	}

	@Override
	public void onDestroy() {
		// Drops foreground status, cancels the notification and releases the Wi-Fi lock before the
		// observer is detached.
		removeNotification();
		mediaPlayerHelper.unRegisterObserver(observer);
		stopSelf();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The intent is null when the system restarts this sticky service without a pending
		// command; in that case nothing is dispatched.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				// Play and pause toggle only when the current state differs, so a stale button tap
				// cannot flip playback the wrong way. Only a real start is tracked.
				if (!mediaPlayerHelper.isPlaying()) {
					mediaPlayerHelper.togglePlay();
					GATrackingHelper.trackPlayTrack();
				}
			} else if (ACTION_PAUSE.equals(action)) {
				if (mediaPlayerHelper.isPlaying())
					mediaPlayerHelper.togglePlay();
			} else if (ACTION_NEXT.equals(action)) {
				mediaPlayerHelper.playNextItem();
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel pauses playback and removes the notification but leaves the service
				// running.
				mediaPlayerHelper.pause();
				removeNotification();
			} else if (ACTION_REWIND_PLUS.equals(action)) {
				mediaPlayerHelper.rewindPlus();
			} else if (ACTION_REWIND_MINUS.equals(action)) {
				mediaPlayerHelper.rewindMinus();
			}
		}
		return START_STICKY;
	}

	/**
	 * Changes only the layout; a caller must still rebuild and post, for example through
	 * updateNotification.
	 */
	private void showPlay() {
		if (notificationPlayer != null) {
			notificationPlayer.setViewVisibility(R.id.pause_button, View.GONE);
			notificationPlayer.setViewVisibility(R.id.play_button, View.VISIBLE);
		}
	}

	private void showPause() {
		if (notificationPlayer != null) {
			notificationPlayer.setViewVisibility(R.id.play_button, View.GONE);
			notificationPlayer.setViewVisibility(R.id.pause_button, View.VISIBLE);
		}
	}

	private void buildNotification() {
		DataRow rootRow = mediaPlayerHelper.getCurrentPlayingItem();
		// With no current item the method returns early, and the notification field keeps its
		// earlier value.
		if (rootRow == null) {
			return;
		}
		String trackGuid = rootRow.getValue(R.string.K_GUID);
		String title = rootRow.getValue(R.string.K_TITLE);
		String artist = rootRow.getValue(R.string.K_ARTIST);
		String trackImageUrl = UrlUtils.getListImageUrl(rootRow);
		// For title "Song" and artist "Band" this gives the now-playing string, then " Song -
		// Band".
		String tickerText = buildTickerText(artist, title);
		mBuilder.setTicker(tickerText);

		mBuilder.setCustomBigContentView(
				buildNotificationPlayer(artist, title, trackImageUrl));

		Class clazz  = prefMan.getBoolean("has_music_section") ? MusicDetailActivity.class : HomeActivity.class;

		Intent trackInfo = new Intent(this, clazz);
		trackInfo.putExtra("guid", trackGuid);
		trackInfo.putExtra("artist", artist);
		trackInfo.putExtra("song", title);
		trackInfo.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT swaps the extras on the existing PendingIntent with request code 0,
		// so a tap always opens the track that is playing now.
		PendingIntent innerIntent = PendingIntent.getActivity(this, 0, trackInfo, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(innerIntent);

		notification = mBuilder.build();
	}

	/**
	 * Maps each player state onto notification work. Most branches change nothing until a
	 * notification exists.
	 */
	private class MediaPlayerObserverImpl extends MediaPlayerObserverAdapter {
		@Override
		public void handleStateChanged(MediaPlayerStates state) {
			L.d(TAG, "********* New Play State "+ state.toString());
			switch (state) {
				case PLAYING:
					makeControlsForPlayingState();
					break;
				// Loading, and any state not listed, swaps the content for the loading text
				// instead of hiding the notification.
				case LOADING:
					makeControlsForLoadingState();
					break;
				case PAUSED:
				case COMPLETED:
				case IDLE:
					makeControlsForPausedState();
					break;
				case REFRESH_TITLE:
					updatePlayerContent(false);
					break;
				// Destroyed also shows the loading layout and does not remove the notification.
				case DESTROYED:
					updatePlayerContent(true);
					break;
				case SHOW_NEXT:
					showNextControls();
					break;
				case HIDE_NEXT:
					hideNextControls();
					break;
				case REWIND_PLUS:
					rewindPlus();
					break;
				case REWIND_MINUS:
					rewindMinus();
					break;
				default:
					makeControlsForLoadingState();
					break;
			}
		}

		private void hideNextControls() {
			if (notificationPlayer != null) {
				notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
				updateNotification();
			}
		}

		private void showNextControls() {
			if (notificationPlayer != null) {
				notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
				updateNotification();
			}
		}

		private void updatePlayerContent(boolean destroy){
			if(notification != null) {
				if(destroy) {
					clearNotification();
				} else {
					buildNotification();
					updateNotification();
				}
			}
		}

		private void makeControlsForLoadingState() {
			updatePlayerContent(true);
		}

		private void makeControlsForPausedState() {
			if(notification != null) {
				showPlay();
				updateNotification();
			}
		}

		/**
		 * The first PLAYING state creates and starts the foreground notification. Later ones
		 * switch to the pause button and rebuild from the current item.
		 */
		private void makeControlsForPlayingState() {
			if(notification == null) {
				createNotification();
			} else {
				showPause();
				updatePlayerContent(false);
			}
		}

		@Override
		public void handleNetworkStateChanged(boolean isOnline) {
			// Runs for both going online and going offline: playback is paused, as on cancel, and
			// the notification removed.
			mediaPlayerHelper.pause();
			// This runs while the notification is still set, so it posts the play button. The
			// removal that follows then cancels it.
			makeControlsForPausedState();
			removeNotification();
		}

		public void rewindPlus() {

		}

		public void rewindMinus() {

		}
	}

	/**
	 * Reuses the same RemoteViews that was set as the big content view, so both views show the
	 * loading title with no artist and the default thumbnail.
	 */
	private void clearNotification() {
		mBuilder.setContent(buildNotificationPlayer("", getString(R.string.loading), null));
		notification = mBuilder.build();
		updateNotification();
	}

	private String buildTickerText(String artist, String title){
		return Strings.build(getResources().getString(R.string.now_playing), " ", title, " ", "-", " ", artist);
	}

	/**
	 * Each call resets the thumbnail to the default icon before any image loads. When the Glide
	 * load finishes later, it swaps in the bitmap and reposts, which does nothing if the
	 * notification was removed in the meantime.
	 */
	private RemoteViews buildNotificationPlayer(String artist, String title, String imageUrl){
		if(notificationPlayer == null) {
			notificationPlayer = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_player);
		}

		notificationPlayer.setTextViewText(R.id.track, title);
		notificationPlayer.setTextViewText(R.id.artist, artist);
		notificationPlayer.setImageViewResource(R.id.thumbnail, R.drawable.notification_icon);
		if (!Utils.isEmpty(imageUrl)) {
			Glide.with(getApplicationContext()).load(imageUrl).asBitmap().centerCrop().skipMemoryCache(true)
					.error(Utils.getPlaceholderId()).diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>() {
				@Override
				public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
					notificationPlayer.setImageViewBitmap(R.id.thumbnail, resource);
					updateNotification();
				}
			});
		}
		Intent serviceIntent;
		PendingIntent pendingServiceIntent;
		boolean isPlaying = mediaPlayerHelper.isPlaying();

		// Button visibility follows the player's live state, not the state that triggered the
		// rebuild.
		if (isPlaying) {
			showPause();
		} else {
			showPlay();
		}

		// Next is shown only when the playlist holds two or more items. A count of 1 or 0 hides
		// it.
		if (mediaPlayerHelper.getPlaylistCount() > 1) {
			notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
		} else {
			notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
		}

		// All these PendingIntents share request code 0, but each carries a different action, so
		// the system keeps them apart and each button sends its own command.
		serviceIntent = new Intent(this, MediaPlayerNotificationService.class);
		serviceIntent.setAction(ACTION_PLAY);
		pendingServiceIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
		notificationPlayer.setOnClickPendingIntent(R.id.play_button, pendingServiceIntent);

		serviceIntent = new Intent(this, MediaPlayerNotificationService.class);
		serviceIntent.setAction(ACTION_PAUSE);
		pendingServiceIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
		notificationPlayer.setOnClickPendingIntent(R.id.pause_button, pendingServiceIntent);

		serviceIntent = new Intent(this, MediaPlayerNotificationService.class);
		serviceIntent.setAction(ACTION_NEXT);
		pendingServiceIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
		notificationPlayer.setOnClickPendingIntent(R.id.next_button, pendingServiceIntent);

		serviceIntent = new Intent(this, MediaPlayerNotificationService.class);
		serviceIntent.setAction(ACTION_CANCEL);
		pendingServiceIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
		notificationPlayer.setOnClickPendingIntent(com.facebook.login.R.id.cancel_button, pendingServiceIntent);

		serviceIntent = new Intent(this, MediaPlayerNotificationService.class);
		serviceIntent.setAction(ACTION_REWIND_PLUS);
		pendingServiceIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
		notificationPlayer.setOnClickPendingIntent(R.id.forward_plus, pendingServiceIntent);

		serviceIntent = new Intent(this, MediaPlayerNotificationService.class);
		serviceIntent.setAction(ACTION_REWIND_MINUS);
		pendingServiceIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
		notificationPlayer.setOnClickPendingIntent(R.id.forward_minus, pendingServiceIntent);

		return notificationPlayer;
	}

	/**
	 * The builder is set up, then filled by buildNotification, then posted through
	 * startForeground. It uses the same id that notify and cancel use later, so those calls
	 * replace or remove this one notification. Any exception is logged, and the service is then
	 * left out of the foreground.
	 */
	private void createNotification() {
		try {
			mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setSmallIcon(R.drawable.notification_icon);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setOngoing(true);
			mBuilder.setVibrate(new long[]{0});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mBuilder.setChannelId(CHANNEL_ID);
			}
			buildNotification();
			startForeground(TAG.hashCode(), notification);
			// A full Wi-Fi lock keeps Wi-Fi active while playback runs in the foreground.
			wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaPlayerServiceLock");
			if(!wifiLock.isHeld()) {
				wifiLock.acquire();
			}

		} catch (Exception e) {
			L.e(TAG, "Error in createNotification", e);
		}
	}

	private void removeNotification() {
		// Removing foreground status with true also takes the notification down. Clearing the
		// field afterwards stops late state changes or image loads from posting it again.
		stopForeground(true);
		notificationMan.cancel(TAG.hashCode());
		notification = null;

		// The lock is released only if it is held, because releasing a lock that is not held
		// throws.
		if(wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	/**
	 * Requires mBuilder, which only createNotification() sets. Does nothing while no notification
	 * is shown, so a late next-button toggle or image load cannot post it again.
	 */
	private void updateNotification() {
		if(notification != null) {
			// Building again captures the current RemoteViews changes in a fresh Notification,
			// which is posted under the foreground id so it replaces the old one.
			notification = mBuilder.build();
			notificationMan.notify(TAG.hashCode(), notification);
		}
	}
}
