package com.elvovex.dj_nofin_asia_remix_offline;

/**
 * One entry of an audio cache: where its file is, whether it is on the device, its status and a
 * number that callers keep with it.
 */
final class CacheItem {
    enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    boolean cached;
    Status status = Status.READY;
    int intValue;

    static CacheItem empty() {
        return new CacheItem();
    }
}
