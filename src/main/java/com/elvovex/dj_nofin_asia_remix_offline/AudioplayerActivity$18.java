package com.elvovex.dj_nofin_asia_remix_offline;

final class AudioplayerActivity$18 implements Runnable {
    final Audioplayer_1578456099_b7a4f4912d_861e99a68c player;
    final AudioItem item;
    
    AudioplayerActivity$18(Audioplayer_1578456099_b7a4f4912d_861e99a68c player, AudioItem audioItem) {
        this.player = player;
        item = audioItem;
    }
    @Override
    public final void run() {
        // Same outcome as a null TrackInfo in the dialog callback, except resetTrackInfo runs before
        // the info fields are set rather than after.
        player.removeDialog(3);
        player.cancelPendingLoad();
        player.resetTrackInfo();
        player.trackName = item.name;
        player.artist = "";
        player.album = "";
        player.genre = "";
        player.comment = "";
        player.trackPath = item.path;
        player.refreshTrackDisplay();
        // Set before showDialog(2), as in the dialog callback.
        player.infoReady = true;
        player.showDialog(2);
    }
}
