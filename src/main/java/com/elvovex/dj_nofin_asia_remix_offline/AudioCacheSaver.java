package com.elvovex.dj_nofin_asia_remix_offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache registered under a file name to that file in the app's files and broadcasts
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache's helpers are started as foreground services, so each must show a notification.
     */
    static void showNotification(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showNotification(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (cache == null) {
                throw new IOException("no cache registered as " + filename);
            }
            cache.save(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(
                "com.elvovex.dj_nofin_asia_remix_offline.AudioCacheSaver.broadcast." + result, intent));
    }
}
