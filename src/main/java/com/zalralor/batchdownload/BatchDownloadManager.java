/*
 * Downloads the app's content in the background, as feed and image transactions for each
 * configured section, and shows a progress notification while it works. The single instance from
 * get() starts a low-priority runner thread. For each section group, that thread fills firstLevel
 * with top feeds, then runs firstLevel, secondLevel and thirdLevel in turn, each on a fresh
 * download thread, and polls until every transaction in the level is complete. Feeds answer
 * asynchronously through onDataReady and onDataError, whose finished runnables append follow-up
 * feeds and images to the next level and grow totalWork, while images load synchronously on the
 * download thread. workDone over totalWork drives the notification percentage, and stop() or a
 * lost network interrupts both threads to end the run early.
 */
package com.zalralor.batchdownload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalralor.app_1977.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicModel;
import com.zalralor.devpackage.news.NewsModel;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.App;
import com.zalralor.helpers.DownloadManager;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.L;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * The manager is itself the listener passed to every getFreshData call, so all feed results and
 * errors come back through the two overrides at the end of this class.
 */
public class BatchDownloadManager extends OnDataReadyAdapter {

    public static final String TAG = BatchDownloadManager.class.getName();
    /**
     * Eager singleton: the constructor runs when the class loads, which performs the injection and
     * registers the notification channel once per process.
     */
    private static final BatchDownloadManager INSTANCE = new BatchDownloadManager();

    /**
     * Width and height passed to getApplicationImageUrl for the app icon queued in
     * prepareMiscellaneous.
     */
    private static int IMG_WIDTH = 80;
    private static int IMG_HEIGHT = 80;

    /**
     * 1000 * 60 * 5 = 300,000 ms, so each feed request is allowed five minutes before it times
     * out.
     */
    private static final int TRANSACTION_TIMEOUT = 1000 * 60 * 5;
    /**
     * The same id is used to create the channel in the constructor and to attach each notification
     * to it on API 26 and above.
     */
    private static final String CHANNEL_ID = "channel_batch_download";

    /**
     * States passed to sendNotification; each selects a different text, progress style and dismiss
     * behaviour.
     */
    private static final int DOWNLOAD_STARTING = 0;
    private static final int DOWNLOAD_FINISHED = 1;
    private static final int DOWNLOAD_INTERRUPTED = 2;

    /**
     * True from the moment the runner thread begins until stop(), a lost network or the finished
     * notification clears it; stop() does nothing while it is false.
     */
    private boolean isRunning;

    private long startTimeMs;

    /**
     * Counts feeds answered through onDataReady and images that loaded or were already on disk;
     * images whose load threw and feeds that failed twice are not counted.
     */
    private volatile int workDone;
    /**
     * Grows whenever a transaction is queued, including from finished runnables in the middle of a
     * level, so the shown percentage can drop as new work is found.
     */
    private volatile int totalWork = 0;

    private Thread runnerThread;
    /**
     * Replaced by a new thread for every level; stop() and checkNetwork interrupt whichever one is
     * current.
     */
    private Thread downloadThread;

    private ConfigManager confMan;

    /**
     * The same three lists serve every section group in a run: prepare methods and finished
     * runnables fill them, and clearTransactions empties them once the third level is done.
     */
    private volatile List<Transaction> firstLevel;
    private volatile List<Transaction> secondLevel;
    private volatile List<Transaction> thirdLevel;

    /**
     * The level being run; both callbacks look a feed up by using its request id as a position in
     * this list, and buildLevelLogString compares against it by identity.
     */
    private volatile List<Transaction> activeLevel;

    private volatile List<Transaction> running;
    /**
     * Feeds that have already failed once; a second failure completes them instead of retrying.
     */
    private volatile List<Transaction> retries;

    /**
     * Bound to the main looper, so notification updates from the runner, download and callback
     * threads all happen on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds the builder from the most recent sendNotification call; updateProgress only changes
     * its progress and re-posts it.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager notificationMan;

    @Inject DownloadManager downloadManager;

    /**
     * Example: workDone 37 and totalWork 80 give 37/80 = 0.4625, rounded half-up to two places as
     * 0.46, times 100 = 46 percent.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            BigDecimal m = new BigDecimal(workDone);
            BigDecimal n = new BigDecimal(totalWork);
            int percentComplete = m.divide(n, 2,  RoundingMode.HALF_UP).multiply(new BigDecimal(100)).intValue();
            // Percentages above 95 are not shown, so the bar stays at or below 95 until the
            // finished notification replaces it; a null builder means no notification has been
            // built yet.
            if (percentComplete <= 95 && mBuilder != null) {
                mBuilder.setProgress(100, percentComplete, false);
                // Uses the same notification id as sendNotification, so the progress replaces the
                // current download notification instead of adding another.
                notificationMan.notify(TAG.hashCode(), mBuilder.build());
            }
        }
    };

    private BatchDownloadManager() {
        L.i(TAG, "BatchDownloadManager() construction");
        ((App) App.get()).getComponent().inject(this);
        confMan = ConfigManager.get();
        notificationMan =  (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and a notification posted there without a
        // registered channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = App.get().getResources().getString(io.rover.R.string.app_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationMan.createNotificationChannel(channel);
        }
    }

    public static BatchDownloadManager get() {
        return INSTANCE;
    }

    /**
     * Does nothing when the network is down; otherwise the whole run happens on a new runner
     * thread and this method returns at once.
     */
    public void start(Activity activity) {
        if (Utils.isNetworkUp()) {
            runnerThread = ThreadFactory.newThread(new Runnable() {
                public void run() {
                    startTimeMs = System.currentTimeMillis();
                    // The starting notification is posted to the main thread, not built on the
                    // runner thread.
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            sendNotification(DOWNLOAD_STARTING);
                        }
                    });
                    L.d(TAG, "Batch Download Starting");
                    // Set only after the starting notification is queued; a stop() before this
                    // line finds isRunning false and returns.
                    isRunning = true;
                    try {
                        // Blocks the runner thread for the whole run, level by level.
                        setupTransactions();
                    } catch (InterruptedException e) {
                        // stop() or a lost network ended the run, and has posted its notification.
                    }
                }
            }, Strings.build(TAG, "->runnerThread.start()"));
            // Minimum priority keeps the batch work behind the app's foreground threads.
            runnerThread.setPriority(Thread.MIN_PRIORITY);
            runnerThread.start();
        }
    }

    /**
     * Ends a run that is in progress; calling it while no run is active has no effect.
     */
    public void stop() {
        if (isRunning) {
            // Progress updates still queued are dropped before the interrupted notification is
            // posted, so none of them can overwrite it.
            handler.removeCallbacks(updateProgress);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendNotification(DOWNLOAD_INTERRUPTED);
                }
            });
            // No download thread exists yet when stop() comes before the first level.
            if (downloadThread != null) downloadThread.interrupt();
            // Interrupting the runner makes the monitor's Thread.sleep throw, which unwinds
            // setupTransactions before it can post the finished notification.
            runnerThread.interrupt();
            isRunning = false;
        }
    }

    /**
     * Runs the section groups one after another in a fixed order, each through all three levels
     * before the next group is prepared, then records completion and posts the finished
     * notification.
     */
    private void setupTransactions() throws InterruptedException {

        // New lists for every run, so nothing left over from an earlier run can be picked up.
        firstLevel = new ArrayList<>();
        secondLevel = new ArrayList<>();
        thirdLevel = new ArrayList<>();

        // Feed callbacks remove from it on other threads while the download thread adds and counts.
        running = Collections.synchronizedList(new ArrayList<Transaction>());
        retries = new ArrayList<>();

        // Category feeds come from the tab configuration rather than a section check, and their
        // levels run only if at least one tab maps to a section.
        prepareCategories();
        if (!firstLevel.isEmpty()) startTransactions();

        //Speakers
        if (confMan.hasSection("SpeakersViewController")) {
            // The same item pipeline runs with the item types 5, 6 and 1 for three separate
            // sections.
            prepareItems(5);
            startTransactions();
        }

        //Directory
        if (confMan.hasSection("DirectoryViewController")) {
            prepareItems(6);
            startTransactions();
        }

        //Items
        if (confMan.hasSection("ItemsViewController")) {
            prepareItems(1);
            startTransactions();
        }

        //Activities  -Tour  OR  Sessions
        if (confMan.hasSection("TourBusViewController") || confMan.hasSection("SessionsViewController")) {
            // One tour feed covers both the tour section and the sessions section.
            prepareTour();
            startTransactions();
        }

        //Attendees
        if (confMan.hasSection("AttendeesViewController")) {
            prepareAttendees();
            startTransactions();
        }

        //Discography
        if (confMan.hasSection("DiscViewController")) {
            prepareDiscography();
            startTransactions();
        }

        //Favorites
        if (confMan.hasSection("FavoritesViewController")) {
            prepareFavorites();
            startTransactions();
        }

        //Features
        if (confMan.hasSection("FeaturesViewController")) {
            prepareFeatures();
            startTransactions();
        }

        //Music
        if (confMan.hasSection("MusicViewController")) {
            prepareMusic();
            startTransactions();
        }

        //News
        if (confMan.hasSection("NewsViewController")) {
            prepareNews();
            startTransactions();
        }

        //Photos
        if (confMan.hasSection("PhotosViewController")) {
            preparePhotos();
            startTransactions();
        }

        //Locations
        if (confMan.hasSection("LocationsViewController")) {
            prepareLocations();
            startTransactions();
        }

        //App Icon
        //Background images
        prepareMiscellaneous();
        startTransactions();

        // The flag is stored only when every queued transaction was counted, so one failed image
        // or twice-failed feed leaves it unset.
        if (workDone == totalWork) {
            PreferenceManager.get().setBoolean("batchDownloadFinished", true);
        }
        // Example: a run of 185,000 ms reports 185000 / 60000 = 3 minutes and 5000 / 1000 = 5
        // seconds.
        long duration = System.currentTimeMillis() - startTimeMs;
        long minutes = duration / (60 * 1000);
        long remainderMs = duration % (60 * 1000);
        L.i(TAG, Strings.build("Batch download has finished in -> ", String.valueOf(minutes), " minutes, ", String.valueOf(remainderMs / 1000), " seconds"));
        // Queued progress updates are removed so they cannot post after the finished notification.
        handler.removeCallbacks(updateProgress);
        handler.post(new Runnable(){
            @Override
            public void run() {
                sendNotification(DOWNLOAD_FINISHED);
                // Cleared on the main thread after the notification is posted, so a stop() before
                // then still sees the run as active.
                isRunning = false;
            }
        });
    }

    /**
     * Levels must run in this order: a level's transactions are only queued by the finished
     * runnables of the level before, so a later level is not complete until its predecessor has
     * finished.
     */
    private void startTransactions() throws InterruptedException {
        activeLevel = firstLevel;
        beginLevelAndMonitor(activeLevel);
        activeLevel = secondLevel;
        beginLevelAndMonitor(activeLevel);
        activeLevel = thirdLevel;
        beginLevelAndMonitor(activeLevel);
        // Empties all three lists so the next group starts with a clean firstLevel and does not
        // rerun this group's work.
        clearTransactions();
    }

    private void clearTransactions() {
        firstLevel.clear();
        secondLevel.clear();
        thirdLevel.clear();
    }

    private void beginLevelAndMonitor(final List<Transaction> list) throws InterruptedException {

        // Returns as soon as the download thread has started; completion is detected by the
        // polling below.
        runTransactions(list);

        // The level has finished only when every transaction is flagged complete, including failed
        // images and twice-failed feeds. The list is polled every three seconds, and an
        // interrupted sleep ends the whole run.
        while(!isLevelFinished(list)) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                L.w(TAG, "Batch download manager interrupted", e);
                throw e;
            }
        }
    }

    /**
     * An empty list counts as finished right away, so a group with no follow-ups moves past its
     * second and third levels without waiting.
     */
    private boolean isLevelFinished(List<Transaction> list) {
        for(Transaction trx : list) {
            if (!trx.isComplete()) return false;
        }
        return true;
    }

    /**
     * Dispatches a level on its own minimum-priority thread: images load in place, feeds are sent
     * and answered later through the callbacks.
     */
    private void runTransactions(final List<Transaction> list) {

        // Resets Factory's id generator each time a level starts; the callbacks rely on a feed's
        // request id as its position in activeLevel.
        Factory.resetIdGenerator();

        downloadThread = ThreadFactory.newThread(new Runnable() {
            @Override
            public void run() {

                for(Transaction trx : list) {

                    // Checked before every transaction, so an interrupt from stop() or
                    // checkNetwork ends dispatch at the next item.
                    if (downloadThread.isInterrupted()) {
                        break;
                    }

                    // Waits while more than five feeds are outstanding, so a new feed is sent only
                    // when five or fewer are pending.
                    while(running.size() > 5) {
                        Utils.sleep(250);
                    }

                    executeTransaction(trx);
                    // Runs after every transaction, so a network loss is noticed within one item.
                    checkNetwork();
                }
            }
        }, Strings.build(TAG, "-> runTransactions().downloadThread"));
        downloadThread.setPriority(Thread.MIN_PRIORITY);
        downloadThread.start();

    }

    /**
     * Synchronized because it runs on the download thread and also from onDataError when a feed is
     * retried.
     */
    private synchronized void executeTransaction(Transaction trx) {
        String url = trx.getUrl();

        switch (trx.getType()) {

            case DataFeed :
                // Added before the request goes out so the throttle in runTransactions counts it;
                // the callbacks remove it.
                running.add(trx);
                DataAccess da = DataAccess.newInstance();
                // Timeout notices are suppressed and the timeout extended, so slow feeds in a long
                // batch do not raise timeout notifications or fail at the default timeout.
                da.setSuspendTimeoutNotifications(true);
                da.extendTimeout(TRANSACTION_TIMEOUT);
                // The transaction id is the request id handed back to onDataReady or onDataError.
                da.getFreshData(url, trx.getFeedType(), BatchDownloadManager.this, trx.getId());
                break;

            case Image :
                // An image already on disk is counted as done without downloading it again.
                if (!DataAccess.isOnDisk(trx.getUrl())) {
                    try {
                        downloadManager.loadImage(trx.getUrl());
                        // Counted only when loadImage returns without throwing; a failed load is
                        // still completed below so the level can finish.
                        workDone++;
                        // Progress is posted every fifth unit of work, not on every unit.
                        if (workDone % 5 == 0) {
                            handler.post(updateProgress);
                        }
                    } catch (Exception e) {
                        L.e(TAG, e.getMessage());
                    }
                    trx.setComplete(true);
                } else {
                    trx.setComplete(true);
                    workDone++;
                    if (workDone % 5 == 0) {
                        handler.post(updateProgress);
                    }
                }
                break;
        }
    }

    /**
     * Gives the network one five-second grace period; if it is still down after that, the run is
     * ended.
     */
    private void checkNetwork() {
        if (!Utils.isNetworkUp()) {
            Utils.sleep(5000);
        }
        if (!Utils.isNetworkUp()) {
            handler.removeCallbacks(updateProgress);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendNotification(DOWNLOAD_INTERRUPTED);
                    // Cleared on the main thread together with the notification, matching how the
                    // finished path clears it.
                    isRunning = false;
                }
            });
            // Interrupting both threads stops dispatch and makes the runner's monitor sleep throw,
            // ending setupTransactions early.
            downloadThread.interrupt();
            runnerThread.interrupt();
        }
    }

    @SuppressLint("InlinedApi")
    private void sendNotification(int state) {

        Context context = App.get();

        // A new builder each call; storing it in mBuilder lets updateProgress keep changing the
        // starting notification.
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_download);
        int largeIconWidth = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
        // The large icon is scaled to the platform's large-icon width.
        mBuilder.setLargeIcon(GraphicsHelper.getScaledBitmap(R.drawable.icon, largeIconWidth));
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setContentTitle(context.getString(R.string.content_download));
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        String ticker = context.getString(R.string.downloading_all_content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(CHANNEL_ID);
        }
        // Starting is ongoing and high priority with an indeterminate bar; updateProgress later
        // turns the bar determinate.
        if (state == DOWNLOAD_STARTING) {
            mBuilder.setOngoing(true);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            mBuilder.setProgress(100, 0, true);
        } else if (state == DOWNLOAD_FINISHED) {
            ticker = context.getString(R.string.downloading_content_finished);
            mBuilder.setAutoCancel(true);
            // A zero maximum and progress remove the bar; finished and interrupted states can be
            // dismissed by tapping.
            mBuilder.setProgress(0, 0, false);
        } else if (state == DOWNLOAD_INTERRUPTED) {
            ticker = context.getString(R.string.downloading_content_interrupted);
            mBuilder.setAutoCancel(true);
            mBuilder.setProgress(0, 0, false);
        }
        mBuilder.setTicker(ticker);
        mBuilder.setContentText(ticker);

        Intent dismissIntent = new Intent(context, HomeActivity.class);
        // Tapping reuses an existing HomeActivity on the task instead of stacking a new one.
        dismissIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent dismissPendingIntent = PendingIntent.getActivity(context, 0, dismissIntent, 0);
        mBuilder.setContentIntent(dismissPendingIntent);

        notificationMan.notify(TAG.hashCode(), mBuilder.build());
    }

    /**
     * Each tab whose controller maps to a section gets a categories feed; each category row then
     * queues its images and, where possible, a feed of that category's items.
     */
    private void prepareCategories() {
        List<DataRow> tabData = confMan.getTabData();
        List<String> appSections = new ArrayList<>();
        for(DataRow row : tabData) {
            String value = row.getValue(R.string.K_TAB_CONTROLLER);
            String rowSection = ConfigManager.getSectionForCategory(value);
            // Tabs with no matching section are skipped.
            if (!Utils.isEmpty(rowSection)) appSections.add(rowSection);
        }
        for(final String section : appSections) {
            final Transaction trx = Factory.newTransaction(confMan.getCategoriesUrl(section), AppSections.CATEGORIES);
            firstLevel.add(trx);
            totalWork++;
            // Runs from onDataReady once the categories feed answers; the second-level work it
            // queues is in place before the feed is marked complete.
            trx.setFinishedRunnable(new Runnable() {
                @Override
                public void run() {
                    for(DataRow row : trx.getResults()) {
                        String url = row.getValue(R.string.K_FEATURED_IMAGE);
                        // The featured image is optional and only queued when the row has one.
                        if (!Utils.isEmpty(url)) {
                            secondLevel.add(Factory.newTransaction(url, Type.Image));
                            totalWork++;
                        }
                        // The row image is queued for every category row with no empty check.
                        secondLevel.add(Factory.newTransaction(row.getValue(R.string.K_ROW_IMAGE), Type.Image));
                        totalWork++;
                        String id = row.getValue(R.string.K_ID);
                        String dataFeedUrl = confMan.getCategorizedSectionUrl(section, id);
                        // The items feed is queued only when both the category id and the built
                        // URL are non-empty.
                        if (!Utils.isEmpty(id) && !Utils.isEmpty(dataFeedUrl)) {
                            Transaction t = Factory.newTransaction(dataFeedUrl, "Items");
                            secondLevel.add(t);
                            totalWork++;
                        }
                    }
                }
            });
        }
    }

    /**
     * Attendees feed, then one list image per attendee and a flag image for each attendee with a
     * country.
     */
    private void prepareAttendees() {
        final Transaction trx = Factory.newTransaction(confMan.getAttendeesUrl("0"), AppSections.ATTENDEES);
        firstLevel.add(trx);
        totalWork++;
        trx.setFinishedRunnable(new Runnable() {
                @Override
                public void run() {
                    for(DataRow row : trx.getResults()) {
                        Transaction t = Factory.newTransaction(UrlUtils.getListImageUrl(row), Type.Image);
                        secondLevel.add(t);
                        totalWork++;

                        String country = row.getValue(R.string.K_COUNTRY);
                        // The flag URL is built from the country value, so rows without a country
                        // get no flag.
                        if (!Utils.isEmpty(country)) {
                            String flagUrl = confMan.getFlagUrl(country);
                            secondLevel.add(Factory.newTransaction(flagUrl, Type.Image));
                            totalWork++;
                        }
                    }
                }
        });
    }


    private void prepareNews() {

        final Transaction trx = Factory.newTransaction(confMan.getNewsUrl(1, "0"), AppSections.NEWS);
        firstLevel.add(trx);
        totalWork++;

        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                //Get featured Image
                NewsModel dm = (NewsModel) trx.getDataModel();
                for (DataRow row : trx.getResults()) {
                    String url = dm.getFeaturedImageUrl();
                    if (!Utils.isEmpty(url)) {
                        secondLevel.add(Factory.newTransaction(url, Type.Image));
                        totalWork++;
                    }

                    // Twitter rows use the detail image URL and other rows the list image URL.
                    boolean isTwitter = NewsModel.NewsTypes.twitter.toString().equals(dm.getType(row));
                    String imageUrl = isTwitter ? UrlUtils.getDetailImageUrl(row) : UrlUtils.getListImageUrl(row);
                    secondLevel.add(Factory.newTransaction(imageUrl, Type.Image));
                    totalWork++;

                    // Every news row gets a detail feed, queued at the second level.
                    final Transaction t = Factory.newTransaction(confMan.getNewsDetailUrl(row.getValue(R.string.K_GUID)), AppSections.NEWS_DETAIL);
                    secondLevel.add(t);
                    totalWork++;

                    // Only Twitter items queue the image from their detail feed, as a third-level
                    // image.
                    if (isTwitter) {
                        t.setFinishedRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the first detail row; a detail feed with no rows throws
                                // here, and onDataReady still completes the transaction.
                                String url = UrlUtils.getListImageUrl(t.getResults().get(0));
                                Transaction trx = Factory.newTransaction(url, Type.Image);
                                thirdLevel.add(trx);
                                totalWork++;
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Photos feed, then both the detail and list image for each photo.
     */
    private void preparePhotos() {
        final Transaction trx = Factory.newTransaction(confMan.getPhotosUrl("0"), AppSections.PHOTOS);
        firstLevel.add(trx);
        totalWork++;
        trx.setFinishedRunnable(new Runnable() {
                @Override
                public void run() {
                    for(DataRow row : trx.getResults()) {
                        String url = UrlUtils.getDetailImageUrl(row);
                        // Rows without a detail image are skipped entirely, so their list image is
                        // not queued either.
                        if (Utils.isEmpty(url)) {
                            continue;
                        }
                        secondLevel.add(Factory.newTransaction(url, Type.Image));
                        totalWork++;
                        secondLevel.add(Factory.newTransaction(UrlUtils.getListImageUrl(row), Type.Image));
                        totalWork++;
                    }
                }
        });
    }

    /**
     * Features feed, then one image per row from its image URL field.
     */
    private void prepareFeatures() {
        final Transaction trx = Factory.newTransaction(confMan.getFeaturesUrl("0"), AppSections.FEATURES);
        firstLevel.add(trx);
        totalWork++;
        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for(DataRow row : trx.getResults()) {
                    secondLevel.add(Factory.newTransaction(row.getValue(R.string.K_IMGURL), Type.Image));
                    totalWork++;
                }
            }
        });
    }

    /**
     * Locations feed, then each location's icon and detail feed at the second level and the
     * detail's image at the third.
     */
    private void prepareLocations() {
        final Transaction trx = Factory.newTransaction(confMan.getLocationsUrl(null, null, "0", null), AppSections.LOCATIONS);
        firstLevel.add(trx);
        totalWork++;
        trx.setFinishedRunnable(new Runnable() {
                @Override
                public void run() {
                    for(DataRow row : trx.getResults()) {
                        secondLevel.add(Factory.newTransaction(row.getValue(R.string.K_ICON_IMGURL), Type.Image));
                        totalWork++;
                        final Transaction t = Factory.newTransaction(confMan.getLocationsDetailUrl(row.getValue(R.string.K_ID)), AppSections.LOCATIONS_DETAIL);
                        secondLevel.add(t);
                        totalWork++;
                        t.setFinishedRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Takes the image from the first row of the detail feed's results.
                                String url = t.getResults().get(0).getValue(R.string.K_IMGURL);
                                thirdLevel.add(Factory.newTransaction(url, Type.Image));
                                totalWork++;
                            }
                        });
                    }
                }
            });
    }

    /**
     * Favorites index feed, then one image per row.
     */
    private void prepareFavorites() {
        final Transaction trx = Factory.newTransaction(confMan.getFavoritesUrl("index", null), AppSections.FAVORITES);
        firstLevel.add(trx);
        totalWork++;
        trx.setFinishedRunnable(new Runnable() {
                @Override
                public void run() {
                    for (DataRow row : trx.getResults()) {
                        secondLevel.add(Factory.newTransaction(row.getValue(R.string.K_IMGURL), Type.Image));
                        totalWork++;
                    }
                }
            });
    }

    /**
     * Tours feed, then a detail feed per tour and each tour's flyer image at the third level.
     */
    private void prepareTour() {

        final Transaction trx = Factory.newTransaction(confMan.getToursUrl("0", 1, "", ""), AppSections.TOUR);
        firstLevel.add(trx);
        totalWork++;
        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (DataRow row : trx.getResults()) {
                    String guid = row.getValue(R.string.K_GUID);
                    final Transaction tour = Factory.newTransaction(confMan.getToursDetailUrl(guid), AppSections.TOUR_DETAIL);
                    secondLevel.add(tour);
                    totalWork++;
                    tour.setFinishedRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // The flyer image comes from the first row of the tour detail results.
                            String url = tour.getResults().get(0).getValue(R.string.K_FLYER_IMAGE);
                            thirdLevel.add(Factory.newTransaction(url, Type.Image));
                            totalWork++;
                        }
                    });
                }
            }
        });
    }

    private void prepareRoster() {
        final Transaction trx = Factory.newTransaction(confMan.getRosterUrl("0"), AppSections.ROSTER);
        firstLevel.add(trx);
        totalWork++;
        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for(DataRow row : trx.getResults()) {
                    secondLevel.add(Factory.newTransaction(row.getValue(R.string.K_HEADSHOT), Type.Image));
                    totalWork++;
                }
            }
        });
    }

    /**
     * Discography feed, then each entry's image and detail feed at the second level and the
     * detail's image at the third.
     */
    private void prepareDiscography() {
        final Transaction trx = Factory.newTransaction(confMan.getDiscographyUrl("0"), AppSections.DISCOGRAPHY);
        firstLevel.add(trx);
        totalWork++;
        trx.setFinishedRunnable(new Runnable() {
                @Override
                public void run() {
                    for(DataRow row : trx.getResults()) {
                        secondLevel.add(Factory.newTransaction(row.getValue(R.string.K_CFIMAGE), Type.Image));
                        totalWork++;
                        // The feed type here is a string literal, not an AppSections constant.
                        final Transaction t = Factory.newTransaction(confMan.getDiscographyDetailUrl(row.getValue(R.string.K_GUID)), "DiscographyDetailActivity");
                        secondLevel.add(t);
                        totalWork++;
                        t.setFinishedRunnable(new Runnable() {
                            @Override
                            public void run() {
                                String url = t.getResults().get(0).getValue(R.string.K_CFIMAGE);
                                thirdLevel.add(Factory.newTransaction(url, Type.Image));
                                totalWork++;
                            }
                        });
                    }
                }
            });
    }

    /**
     * Items feed for the given item type, then each item's image and detail feed at the second
     * level, and the detail's image plus every image in its description at the third.
     */
    private void prepareItems(final int itemsType) {
        final Transaction trx = Factory.newTransaction(confMan.getItemsUrl(itemsType, "0"), "Items");
        firstLevel.add(trx);
        totalWork++;
        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for (final DataRow row : trx.getResults()) {
                    secondLevel.add(Factory.newTransaction(row.getValue(R.string.K_IMG), Type.Image));
                    totalWork++;
                    final Transaction t = Factory.newTransaction(confMan.getItemsDetailUrl(row.getValue(R.string.K_GUID)), AppSections.ITEMS_DETAIL);
                    secondLevel.add(t);
                    totalWork++;
                    t.setFinishedRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Both the image and the description come from the first row of the
                            // detail results.
                            String image = t.getResults().get(0).getValue(R.string.K_IMG);
                            thirdLevel.add(Factory.newTransaction(image, Type.Image));
                            totalWork++;
                            String description = t.getResults().get(0).getValue(R.string.K_DESCRIPTION);
                            if (!TextUtils.isEmpty(description)) {
                                // Queue every image referenced by an <img src="..."> tag in the description
                                Pattern imagePattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*(?:>.*?</img>|>)" );
                                Matcher m = imagePattern.matcher(description);
                                while(m.find()) {
                                    // Empty captures are skipped, so only non-empty src values are
                                    // queued.
                                    if (!TextUtils.isEmpty(m.group(1))) {
                                        thirdLevel.add(Factory.newTransaction(m.group(1), Type.Image));
                                        totalWork++;
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void prepareMenus() {

        final Transaction trx = Factory.newTransaction(confMan.getMenusUrl("index", null), AppSections.MENUS);
        firstLevel.add(trx);
        totalWork++;
        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for(final DataRow row : trx.getResults()) {
                    final Transaction t = Factory.newTransaction(confMan.getMenusUrl("section", row.getValue(R.string.K_GUID)), AppSections.MENUS_SECTION);
                    firstLevel.add(t);
                    totalWork++;
                    t.setFinishedRunnable(new Runnable() {
                        @Override
                        public void run() {
                            for(DataRow row : trx.getResults()) {
                                Transaction t = new Transaction();
                                t.setFeedType(AppSections.MENUS_ITEM_DETAIL);
                                String url = confMan.getMenusUrl("itemDetail", row.getValue(R.string.K_GUID));
                                t.setUrl(url);
                                firstLevel.add(t);
                                totalWork ++;
                            }
                        }
                    });
                }
            }
        });
    }

    private void prepareTopUsers() {
        //top users display
        prepareTopUserFiltered(R.string.ALL);
        prepareTopUserFiltered(R.string.MONTHLY);
        prepareTopUserFiltered(R.string.WEEKLY);
        prepareTopUserFiltered(R.string.DAILY);
    }

    private void prepareTopUserFiltered(int pid) {
        String filter = Keys.get(pid);
        final Transaction trx = Factory.newTransaction(confMan.getTopUsersUrl(filter, 1), AppSections.TOP_USERS);
        firstLevel.add(trx);
        totalWork++;
        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                for(DataRow row : trx.getResults()) {
                    secondLevel.add(Factory.newTransaction(row.getValue(R.string.K_PROFILE_IMAGE), Type.Image));
                    totalWork++;
                }
            }
        });
    }

    /**
     * Music feed, then the model's header image and each track's detail feed at the second level
     * and the detail's list image at the third.
     */
    private void prepareMusic() {
        final Transaction trx = Factory.newTransaction(confMan.getMusicUrl("0"), AppSections.MUSIC);
        firstLevel.add(trx);
        totalWork++;
        trx.setFinishedRunnable(new Runnable() {
            @Override
            public void run() {
                MusicModel dm = (MusicModel) trx.getDataModel();
                // The header image is queued only when the result is a music model with a
                // non-empty header.
                if (dm != null && !Utils.isEmpty(dm.getHeader())) {
                    secondLevel.add(Factory.newTransaction(dm.getHeader(), Type.Image));
                    totalWork++;
                }
                for(DataRow row : trx.getResults()) {
                    final Transaction t = Factory.newTransaction(confMan.getMusicDetailUrl(row.getValue(R.string.K_GUID)), AppSections.MUSIC_DETAIL);
                    secondLevel.add(t);
                    totalWork++;
                    t.setFinishedRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // The list image is taken from the first row of the track's detail
                            // results.
                            String url = UrlUtils.getListImageUrl(t.getResults().get(0));
                            thirdLevel.add(Factory.newTransaction(url, Type.Image));
                            totalWork++;
                        }
                    });
                }
            }
        });
    }

    /**
     * Images only, all at the first level with no follow-ups, so the final group finishes after
     * one level.
     */
    private void prepareMiscellaneous() {
        //App Icon
        String src = confMan.getApplicationImageUrl(IMG_WIDTH, IMG_HEIGHT);
        firstLevel.add(Factory.newTransaction(src, Type.Image));
        totalWork++;
        //Background images
        for(String url : ThemeManager.get().getBackgroundUrls()) {
            firstLevel.add(Factory.newTransaction(url, Type.Image));
            totalWork++;
        }
    }

    /**
     * Identifies the active level by reference; since the level lists keep the same objects for
     * the whole run, the comparison holds, and with no match only the prefix is returned.
     */
    private String buildLevelLogString() {
        StringBuilder result = new StringBuilder("Active Level: ");
        if (activeLevel == firstLevel) {
            result.append("1st level");
        } else if (activeLevel == secondLevel) {
            result.append("2nd level");
        } else if (activeLevel == thirdLevel) {
            result.append("3rd level");
        }
        return result.toString();
    }

    /**
     * Builds a "done of total" line from the two counters for debug output.
     */
    private void logWork() {
        L.d(TAG, Strings.build("Batch work done: ", String.valueOf(workDone), " of ", String.valueOf(totalWork)));
    }

    @Override
    public void onDataError(Exception exception, String feedType, Object requestId) {
        try {
            int id = (int) requestId;
            // The request id is used as the transaction's position in the level now running.
            Transaction trx = activeLevel.get(id);
            // Removing it from running frees a slot for the throttle in runTransactions.
            running.remove(trx);
            if (!retries.contains(trx)) {
                L.w(TAG, "Retrying batch transaction: " + trx.getUrl());
                retries.add(trx);
                // The retry reuses the same request id, so its answer finds this transaction
                // again.
                executeTransaction(trx);
            } else {
                L.e(TAG, "Batch transaction failed: " + trx.getUrl());
                logWork();
                // Completing it lets the level finish; workDone is not raised, so the run's
                // finished flag stays unset.
                trx.setComplete(true);
                L.e(TAG, buildLevelLogString(), exception);
                if (workDone % 5 == 0) {
                    handler.post(updateProgress);
                }
            }
        } catch (Exception e) {
            L.e(TAG, buildLevelLogString(), e);
        }
    }

    @Override
    public void onDataReady(Object o, String feedType, Object requestId) {
        try {
            // Counted before the lookup, so a failed lookup still raises workDone.
            workDone++;
            logWork();
            int id = (int) requestId;
            Transaction trx = activeLevel.get(id);
            running.remove(trx);
            AbstractDataRowModel dm;
            // Only models with data rows fill getResults(); any other result leaves the result
            // list unchanged but is still stored as the data model.
            if (o instanceof AbstractDataRowModel) {
                dm = (AbstractDataRowModel) o;
                List<DataRow> list = dm.getData();
                trx.getResults().addAll(list);
                L.v(TAG, "Model count: type=" + feedType + ", count=" + trx.getResults().size());
            }
            trx.setDataModel(o);
            // Results and the data model are stored before the finished runnable runs, because
            // follow-up runnables read them through getResults() and getDataModel(). The
            // transaction is marked complete only after the runnable has queued its next-level
            // transactions, so that level is fully populated before the monitor sees this one as
            // done.
            // A runnable that throws, say on a detail feed with no rows, still completes the
            // transaction, so its level can finish.
            Runnable onFinished = trx.getFinishedRunnable();
            try {
                if (onFinished != null) onFinished.run();
            } finally {
                trx.setComplete(true);
            }
            // Progress is posted every fifth unit, the same rule the image path uses.
            if (workDone % 5 == 0) {
                handler.post(updateProgress);
            }
        } catch (Exception e) {
            // A failure is only logged. Before the lookup, it leaves the transaction incomplete.
            L.e(TAG, buildLevelLogString(), e);
        }
    }
}
