package com.elvovex.dj_nofin_asia_remix_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URI over HTTP to a path, writing a partial file first and renaming it when done.
 * Every broadcast carries the request's extras back.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.elvovex.dj_nofin_asia_remix_offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elvovex.dj_nofin_asia_remix_offline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.elvovex.dj_nofin_asia_remix_offline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.elvovex.dj_nofin_asia_remix_offline.extra.TOTAL_BYTES";
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    // URIs whose download is to stop; written on the main thread, read on the worker thread
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, on the main thread, so that it reaches a download that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (cancelledUris.remove(fromUri)) {
            broadcastManager.sendBroadcast(reply(BROADCAST_PREFIX + "CANCELLED", intent));
            return;
        }
        broadcastManager.sendBroadcast(reply(BROADCAST_PREFIX + "DOWNLOADING", intent));
        File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException(fromUri + ": unacceptable content type " + contentType);
            }
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelledUris.remove(fromUri)) {
                        partial.delete();
                        broadcastManager.sendBroadcast(reply(BROADCAST_PREFIX + "CANCELLED", intent));
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastManager.sendBroadcast(reply(BROADCAST_PREFIX + "PROGRESS", intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            if (!partial.renameTo(new File(toPath))) {
                throw new IOException("unable to rename " + partial + " to " + toPath);
            }
            broadcastManager.sendBroadcast(reply(BROADCAST_PREFIX + "DOWNLOADED", intent));
        } catch (IOException e) {
            partial.delete();
            broadcastManager.sendBroadcast(reply(BROADCAST_PREFIX + "ERROR", intent)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of the action that carries the request's extras back.
     */
    static Intent reply(String action, Intent request) {
        Intent status = new Intent(action);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtras(request);
        return status;
    }
}
