package com.elvovex.dj_nofin_asia_remix_offline;

final class AudioplayerActivity$17 implements DialogCallback {
    final Audioplayer_1578456099_b7a4f4912d_861e99a68c groupCellPlayer;
    final AudioItem item1;
    
    AudioplayerActivity$17(Audioplayer_1578456099_b7a4f4912d_861e99a68c cellPlayer, AudioItem audioItem) {
        groupCellPlayer = cellPlayer;
        item1 = audioItem;
    }

    // Swaps dialog 3 for dialog 2, filled with the fetched track info
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // removeDialog discards dialog 3 entirely, so it is created afresh when shown again.
        groupCellPlayer.removeDialog(3);
        groupCellPlayer.cancelPendingLoad();
        groupCellPlayer.trackName = item1.name;
        if(info != null) {
            groupCellPlayer.artist = info.artist;
            groupCellPlayer.album = info.album;
            groupCellPlayer.genre = info.genre;
        } else {
            // Blanked rather than left as they were, so details from an earlier track never show
            // for this one.
            groupCellPlayer.artist = "";
            groupCellPlayer.album = "";
            groupCellPlayer.genre = "";
        }
        groupCellPlayer.comment = "";
        groupCellPlayer.trackPath = item1.path;
        groupCellPlayer.refreshTrackDisplay();
        // Set before showDialog(2) so the dialog finds the request flag already set when it is
        // built.
        groupCellPlayer.infoReady = true;
        groupCellPlayer.resetTrackInfo();
        groupCellPlayer.showDialog(2);
    }
}
