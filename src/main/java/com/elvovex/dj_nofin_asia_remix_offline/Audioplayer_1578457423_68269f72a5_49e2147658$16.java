/*
 * Download listener tied to one audio item: it forwards each load result to the outer player's
 * handleLoadResult and records the URL for two status codes.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

final class Audioplayer_1578457423_68269f72a5_49e2147658$16 implements Downloader.DownloadListener {
    final AudioItem item;
    final Audioplayer_1578456099_b7a4f4912d_861e99a68c outer;

    Audioplayer_1578457423_68269f72a5_49e2147658$16(Audioplayer_1578456099_b7a4f4912d_861e99a68c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult lr) {
        this.outer.handleLoadResult(this.item, lr);
    }

    @Override
    public final void onStatus(String url, int statusCode) {
        // Only codes -3 and -1 store the URL in pendingPath; any other code leaves it unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.outer.pendingPath = url;
        }
    }
}
