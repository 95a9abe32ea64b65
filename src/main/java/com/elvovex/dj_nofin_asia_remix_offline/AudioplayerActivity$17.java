/*
 * Callback that fills the player's track fields for one item once its track info arrives. It
 * copies the item's name and path, and the info's artist, album and genre, falling back to empty
 * strings when info is null. It clears the comment, refreshes the display, and marks the info
 * ready before resetTrackInfo and the dialog run.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

final class AudioplayerActivity$17 implements DialogCallback {
    final Audioplayer_1578456099_b7a4f4912d_861e99a68c player;
    final AudioItem item;
    
    AudioplayerActivity$17(Audioplayer_1578456099_b7a4f4912d_861e99a68c player, AudioItem audioItem) {
        this.player = player;
        item = audioItem;
    }

    // Swaps dialog 3 for dialog 2, filled with the fetched track info
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        player.removeDialog(3);
        player.cancelPendingLoad();
        player.trackName = item.name;
        if(info != null) {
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
