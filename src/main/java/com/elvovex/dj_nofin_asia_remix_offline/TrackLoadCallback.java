/*
 * Download listener for one item that passes load results to the player's handleLoadResult and
 * records the path for certain status codes.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

final class TrackLoadCallback implements Downloader.DownloadListener {
   private final Audioplayer_1578456099_b7a4f4912d_861e99a68c player;
   private final AudioItem item;

   TrackLoadCallback(Audioplayer_1578456099_b7a4f4912d_861e99a68c player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      player.handleLoadResult(this.item, result);
   }

   @Override
   public final void onStatus(String path, int status) {
      // Only statuses -3 and -1 store the path; every other status is ignored.
      if (status == -3 || status == -1) {
         player.pendingPath = path;
      }
   }
}
