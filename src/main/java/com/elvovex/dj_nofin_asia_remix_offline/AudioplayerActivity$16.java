/*
 * Listener for one audio item's download: a finished load goes to the player's handleLoadResult
 * together with that item, and the status callback saves the reported path into the player's
 * pendingPath for two particular codes.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

final class AudioplayerActivity$16 implements Downloader.DownloadListener {
    final Audioplayer_1578456099_b7a4f4912d_861e99a68c player;
    final AudioItem item;
    
    AudioplayerActivity$16(Audioplayer_1578456099_b7a4f4912d_861e99a68c player, AudioItem audioItem) {
        this.player = player;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        player.handleLoadResult(item, result);
    }

    @Override
    public final void onStatus(final String path, final int code) {
        // Only these two status codes keep the path
        if (code == -3 || code == -1) {
            player.pendingPath = path;
        }
    }
}
