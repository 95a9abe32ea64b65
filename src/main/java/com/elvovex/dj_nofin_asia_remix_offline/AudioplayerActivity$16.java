package com.elvovex.dj_nofin_asia_remix_offline;

final class AudioplayerActivity$16 implements AudioplayerListener.DownloadListener {
    final/* synthetic */ AudioplayerActivity groupCellPlayer;
    final/* synthetic */ AudioItem item1;
    
    AudioplayerActivity$16(AudioplayerActivity cellPlayer, AudioItem audioItem) {
        groupCellPlayer = cellPlayer;
        item1 = audioItem;
    }

    @Override
    public final void onLoadResult(final LoadResult result) {
        // Hands the result, paired with the item this listener was created for, to the activity.
        AudioplayerActivity.access$3300(groupCellPlayer, item1, result);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only these two error codes keep the message
        if (code == -3 || code == -1) {
            groupCellPlayer.lastErrorMessage = message;
        }
    }
}
