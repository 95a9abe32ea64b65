package com.elvovex.dj_nofin_asia_remix_offline;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity groupCellPlayer;
    final AudioItem item1;
    
    AudioplayerActivity$18(AudioplayerActivity cellPlayer, AudioItem audioItem) {
        groupCellPlayer = cellPlayer;
        item1 = audioItem;
    }
    @Override
    public final void run() {
        // Same outcome as a null TrackInfo in the dialog callback, except access$5500 runs before
        // the info fields are set rather than after.
        groupCellPlayer.removeDialog(3);
        AudioplayerActivity.access$5300(groupCellPlayer);
        AudioplayerActivity.access$5500(groupCellPlayer);
        groupCellPlayer.infoTitle = item1.title;
        groupCellPlayer.infoArtist = "";
        groupCellPlayer.infoAlbum = "";
        groupCellPlayer.infoGenre = "";
        groupCellPlayer.infoComment = "";
        groupCellPlayer.infoPath = item1.path;
        AudioplayerActivity.access$5100(groupCellPlayer);
        // Set before showDialog(2), as in the dialog callback.
        groupCellPlayer.infoDialogRequested = true;
        groupCellPlayer.showDialog(2);
    }
}
