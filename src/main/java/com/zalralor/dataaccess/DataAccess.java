/*
 * Each request runs download on a new thread. download opens an HTTP connection, does a GET or a
 * POST, rejects any answer other than 200, writes the body to a cache file named after the
 * URL-encoded URL, and returns the body. The body is then parsed as UTF-8 JSON and wrapped in a
 * model chosen by feed type. After that the listener is called on the main looper with either the
 * model or the exception. The timeout and the toast setting belong to each instance, so set them
 * before calling getFreshData or postData.
 */
package com.zalralor.dataaccess;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalralor.constants.AppSections;
import com.zalralor.devpackage.music.MusicModel;
import com.zalralor.devpackage.news.NewsModel;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches feeds from the backend on a thread of its own, keeps each body in the app's cache
 * folder (one file per URL) and hands the feed's model to the listener on the main thread.
 */
public class DataAccess {

    public static final String TAG = DataAccess.class.getName();
    /**
     * 30 seconds, used for both the connect timeout and the read timeout unless extendTimeout
     * changes it.
     */
    public static final int DEFAULT_TIMEOUT = 30 * 1000;

    /**
     * Bound to the main looper, so listener callbacks and toasts run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private boolean suspendTimeoutNotifications;
    private int timeout = DEFAULT_TIMEOUT;

    public static DataAccess newInstance() {
        return new DataAccess();
    }

    /** When set, a timed-out request is reported to its listener only, not shown to the user. */
    public void setSuspendTimeoutNotifications(boolean suspend) {
        suspendTimeoutNotifications = suspend;
    }

    /**
     * Replaces the current timeout with ms instead of adding to it. The new value applies to both
     * connecting and reading.
     */
    public void extendTimeout(int ms) {
        timeout = ms;
    }

    /** Fetches url from the backend, not from the cache. */
    public void getFreshData(String url, String feedType, OnDataReadyAdapter listener, Object requestId) {
        // A null body makes request do a GET.
        request(url, null, feedType, listener, requestId);
    }

    /** Posts body to url; the backend answers with the feed as it is afterwards. */
    public void postData(String url, String body, String feedType, OnDataReadyAdapter listener, Object requestId) {
        request(url, body, feedType, listener, requestId);
    }

    /**
     * Every request gets its own thread, named after its URL, and nothing limits how many run at
     * once.
     */
    private void request(final String url, final String body, final String feedType, final OnDataReadyAdapter listener, final Object requestId) {
        ThreadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = download(url, body, timeout);
                    // Parsing happens on the worker thread, so a malformed body reaches the
                    // listener as an exception through onDataError.
                    final Object model = newModel(feedType, new JSONObject(new String(data, "UTF-8")));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataReady(model, feedType, requestId);
                        }
                    });
                } catch (final Exception e) {
                    // Every failure ends up here, including HTTP status errors, I/O errors and
                    // JSON errors.
                    L.w(TAG, Strings.build("Request failed: ", url), e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only socket timeouts show a toast, and only when notifications are
                            // not suspended. The listener is told about every failure either way.
                            if (e instanceof SocketTimeoutException && !suspendTimeoutNotifications) {
                                Toast.makeText(App.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            listener.onDataError(e, feedType, requestId);
                        }
                    });
                }
            }
        }, Strings.build(TAG, "->", url)).start();
    }

    /**
     * Unknown feed types, null included, get an anonymous subclass of the abstract row model.
     * Since both named models extend it too, callers can always cast the result to
     * AbstractDataRowModel.
     */
    private static Object newModel(String feedType, JSONObject json) {
        if (AppSections.NEWS.equals(feedType)) {
            return new NewsModel(json);
        } else if (AppSections.MUSIC.equals(feedType)) {
            return new MusicModel(json);
        }
        return new AbstractDataRowModel(json) {
        };
    }

    /**
     * GETs url, or POSTs body to it when body is not null, keeps the answer's body in the cache
     * and returns it.
     */
    public static byte[] download(String url, String body, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (body != null) {
                // With setDoOutput set, HttpURLConnection sends the request as a POST once the
                // body is written.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // getResponseCode sends the request and waits for the answer. Any status other than
            // 200 becomes an IOException before anything is read or cached.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(Strings.build("HTTP ", String.valueOf(connection.getResponseCode()), " for ", url));
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    result.write(buffer, 0, n);
                }
            }
            // Every successful answer overwrites the cache file, POST answers included, and it
            // uses the same file name that a GET of that URL would use.
            try (OutputStream out = new FileOutputStream(getCacheFile(url))) {
                result.writeTo(out);
            }
            return result.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static File getCacheFile(String url) throws UnsupportedEncodingException {
        // URL-encoding escapes slashes and other characters, so each URL maps to one flat file in
        // the cache directory.
        return new File(App.get().getCacheDir(), URLEncoder.encode(url, "UTF-8"));
    }

    /**
     * Reports only whether the file exists, not how old it is or whether it is complete; a null
     * URL gives false.
     */
    public static boolean isOnDisk(String url) {
        try {
            return url != null && getCacheFile(url).exists();
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }
}
