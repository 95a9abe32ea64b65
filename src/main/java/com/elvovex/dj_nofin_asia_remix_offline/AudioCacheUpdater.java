package com.elvovex.dj_nofin_asia_remix_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache it was requested for, which is no longer the current
 * one, saves that cache's file and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.elvovex.dj_nofin_asia_remix_offline.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.showNotification(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.elvovex.dj_nofin_asia_remix_offline.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            cache.setPath(key, intent.getStringExtra("com.elvovex.dj_nofin_asia_remix_offline.extra.PATH"));
            cache.setFlag(key, true);
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(
                "com.elvovex.dj_nofin_asia_remix_offline.AudioCacheUpdater.broadcast." + result, intent));
    }
}
