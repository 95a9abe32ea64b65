package com.elvovex.dj_nofin_asia_remix_offline;

/**
 * Hears of every status change of an audio cache's entries, by key.
 */
interface CacheStatusCallback {
    void onStatusChanged(String key, CacheItem.Status status);
}
