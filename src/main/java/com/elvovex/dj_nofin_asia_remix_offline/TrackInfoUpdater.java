/*
 * Fills the player with only the item's name and path, blanking the other fields, then refreshes
 * the display and shows dialog 2.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

final class TrackInfoUpdater implements Runnable {
   private final Audioplayer_1578456099_b7a4f4912d_861e99a68c player;
   private final AudioItem item;

   TrackInfoUpdater(Audioplayer_1578456099_b7a4f4912d_861e99a68c player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run() {
      player.removeDialog(3);
      player.cancelPendingLoad();
      // Unlike TrackInfoCallback, resetTrackInfo runs before the fields are assigned here, not
      // after.
      player.resetTrackInfo();
      player.trackName = item.name;
      player.artist = "";
      player.album = "";
      player.genre = "";
      player.comment = "";
      player.trackPath = item.path;
      player.refreshTrackDisplay();
      player.infoReady = true;
      player.showDialog(2);
   }
}
