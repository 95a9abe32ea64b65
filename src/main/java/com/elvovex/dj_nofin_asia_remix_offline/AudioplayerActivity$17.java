package com.elvovex.dj_nofin_asia_remix_offline;

final class AudioplayerActivity$17 implements DialogCallback {
    final AudioplayerActivity groupCellPlayer;
    final AudioItem item1;
    
    AudioplayerActivity$17(AudioplayerActivity cellPlayer, AudioItem audioItem) {
        groupCellPlayer = cellPlayer;
        item1 = audioItem;
    }

    // Swaps dialog 3 for dialog 2, filled with the fetched track info
    @Override
    public final void onDialogResult(final TrackInfo info) {
        // removeDialog discards dialog 3 entirely, so it is created afresh when shown again.
        groupCellPlayer.removeDialog(3);
        AudioplayerActivity.access$5300(groupCellPlayer);
        groupCellPlayer.infoTitle = item1.title;
        if(info != null) {
            groupCellPlayer.infoArtist = info.artist;
            groupCellPlayer.infoAlbum = info.album;
            groupCellPlayer.infoGenre = info.genre;
        } else {
            // Blanked rather than left as they were, so details from an earlier track never show
            // for this one.
            groupCellPlayer.infoArtist = "";
            groupCellPlayer.infoAlbum = "";
            groupCellPlayer.infoGenre = "";
        }
        groupCellPlayer.infoComment = "";
        groupCellPlayer.infoPath = item1.path;
        AudioplayerActivity.access$5100(groupCellPlayer);
        // Set before showDialog(2) so the dialog finds the request flag already set when it is
        // built.
        groupCellPlayer.infoDialogRequested = true;
        AudioplayerActivity.access$5500(groupCellPlayer);
        groupCellPlayer.showDialog(2);
    }
}
