package com.elvovex.dj_nofin_asia_remix_offline;

/**
 * Receives the track info that the track info dialog shows; null if none was read.
 */
interface DialogCallback {
    void onTrackInfo(TrackInfo info);
}
