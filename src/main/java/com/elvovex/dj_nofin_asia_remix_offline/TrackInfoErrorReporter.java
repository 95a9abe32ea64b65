/*
 * Closes dialog 3 and shows a long toast saying track info could not be read, using the given
 * player as the context.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

import android.widget.Toast;

final class TrackInfoErrorReporter implements Runnable {
   private final Audioplayer_1578456099_b7a4f4912d_861e99a68c player;

   TrackInfoErrorReporter(Audioplayer_1578456099_b7a4f4912d_861e99a68c player) {
      this.player = player;
   }

   @Override
   public final void run() {
      player.removeDialog(3);
      Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
