package com.elvovex.dj_nofin_asia_remix_offline;

final class AudioplayerActivity$18 implements Runnable {
    final Audioplayer_1578456099_b7a4f4912d_861e99a68c groupCellPlayer;
    final AudioItem item1;
    
    AudioplayerActivity$18(Audioplayer_1578456099_b7a4f4912d_861e99a68c cellPlayer, AudioItem audioItem) {
        groupCellPlayer = cellPlayer;
        item1 = audioItem;
    }
    @Override
    public final void run() {
        // Same outcome as a null TrackInfo in the dialog callback, except resetTrackInfo runs before
        // the info fields are set rather than after.
        groupCellPlayer.removeDialog(3);
        groupCellPlayer.cancelPendingLoad();
        groupCellPlayer.resetTrackInfo();
        groupCellPlayer.trackName = item1.name;
        groupCellPlayer.artist = "";
        groupCellPlayer.album = "";
        groupCellPlayer.genre = "";
        groupCellPlayer.comment = "";
        groupCellPlayer.trackPath = item1.path;
        groupCellPlayer.refreshTrackDisplay();
        // Set before showDialog(2), as in the dialog callback.
        groupCellPlayer.infoReady = true;
        groupCellPlayer.showDialog(2);
    }
}
