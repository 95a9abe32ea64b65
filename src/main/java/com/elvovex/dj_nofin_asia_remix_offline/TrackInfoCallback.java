/*
 * Handles a track-info result for one item: closes dialog 3, cancels the pending load, copies the
 * item and info fields into the player, then shows dialog 2.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

final class TrackInfoCallback implements DialogCallback {
   private final Audioplayer_1578456099_b7a4f4912d_861e99a68c player;
   private final AudioItem item;

   TrackInfoCallback(Audioplayer_1578456099_b7a4f4912d_861e99a68c player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      player.removeDialog(3);
      player.cancelPendingLoad();
      player.trackName = item.name;
      // A null info blanks artist, album and genre instead of leaving earlier values.
      if (info != null) {
         player.artist = info.artist;
         player.album = info.album;
         player.genre = info.genre;
      } else {
         player.artist = "";
         player.album = "";
         player.genre = "";
      }
      player.comment = "";
      player.trackPath = item.path;
      player.refreshTrackDisplay();
      player.infoReady = true;
      player.resetTrackInfo();
      player.showDialog(2);
   }
}
