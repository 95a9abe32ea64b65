package com.elvovex.dj_nofin_asia_remix_offline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The player's client of AudioCacheService: loads items' files into the cache of the current
 * playlist and reports each one to its listener.
 */
final class Downloader {

    interface DownloadListener {
        void onLoaded(LoadResult result);

        /**
         * -3 once the download is queued, -1 while it runs.
         */
        void onStatus(String path, int status);
    }

    private static final String CACHE_SUFFIX = ".cache";

    private final Context context;
    private final Map<String, DownloadListener> listeners = new HashMap<>();
    private AudioCacheService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((ServiceBinder<AudioCacheService>) binder).getService();
            for (String uri : new ArrayList<>(listeners.keySet())) {
                request(uri);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(action)) {
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                if (CacheItem.Status.ERROR.name().equals(status)
                        || CacheItem.Status.CANCELLED.name().equals(status)) {
                    finish(intent.getStringExtra(AudioCacheService.EXTRA_FILE), null);
                }
                return;
            }
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (AudioCacheService.BROADCAST_DOWNLOADING.equals(action)) {
                DownloadListener listener = listeners.get(uri);
                if (listener != null) {
                    listener.onStatus(uri, -1);
                }
            } else {
                finish(uri, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            }
        }
    };

    Downloader(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_DOWNLOADING);
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.bindService(new Intent(context, AudioCacheService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Loads the item's file; the listener hears of it until it is loaded, fails or is cancelled.
     */
    void load(AudioItem item, DownloadListener listener) {
        listeners.put(item.path, listener);
        if (service != null) {
            request(item.path);
        }
    }

    void cancel(String uri) {
        listeners.remove(uri);
        if (service != null) {
            service.cancelDownload(uri);
        }
    }

    void close() {
        listeners.clear();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
        service = null;
    }

    private void request(String uri) {
        Playlist playlist = AudioService.getPlaylist();
        if (playlist != null) {
            service.switchCache(playlist.id + CACHE_SUFFIX);
        }
        if (!service.download(uri)) {
            finish(uri, null);
            return;
        }
        DownloadListener listener = listeners.get(uri);
        if (listener != null) {
            listener.onStatus(uri, -3);
        }
    }

    private void finish(String uri, String path) {
        DownloadListener listener = listeners.remove(uri);
        if (listener != null) {
            listener.onLoaded(new LoadResult(path));
        }
    }
}
