package com.elvovex.dj_nofin_asia_remix_offline;

final class AudioplayerActivity$16 implements Downloader.DownloadListener {
    final/* synthetic */ Audioplayer_1578456099_b7a4f4912d_861e99a68c groupCellPlayer;
    final/* synthetic */ AudioItem item1;
    
    AudioplayerActivity$16(Audioplayer_1578456099_b7a4f4912d_861e99a68c cellPlayer, AudioItem audioItem) {
        groupCellPlayer = cellPlayer;
        item1 = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        // Hands the result, paired with the item this listener was created for, to the activity.
        groupCellPlayer.handleLoadResult(item1, result);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only these two status codes keep the path
        if (code == -3 || code == -1) {
            groupCellPlayer.pendingPath = message;
        }
    }
}
