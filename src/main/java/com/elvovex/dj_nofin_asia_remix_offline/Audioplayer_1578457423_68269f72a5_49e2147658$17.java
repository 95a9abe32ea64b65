package com.elvovex.dj_nofin_asia_remix_offline;

final class Audioplayer_1578457423_68269f72a5_49e2147658$17 implements DialogCallback {
    final AudioItem item;
    final Audioplayer_1578456099_b7a4f4912d_861e99a68c outer;

    Audioplayer_1578457423_68269f72a5_49e2147658$17(Audioplayer_1578456099_b7a4f4912d_861e99a68c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dismisses dialog 3 and clears the pending state first. When info is null, artist, album
        // and genre become empty, and the comment is always cleared. refreshTrackDisplay must run after
        // every field is set and before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.cancelPendingLoad();
        this.outer.trackName = this.item.name;
        if (info != null) {
            this.outer.artist = info.artist;
            this.outer.album = info.album;
            this.outer.genre = info.genre;
        } else {
            this.outer.artist = "";
            this.outer.album = "";
            this.outer.genre = "";
        }
        this.outer.comment = "";
        this.outer.trackPath = this.item.path;
        this.outer.refreshTrackDisplay();
        this.outer.infoReady = true;
        this.outer.resetTrackInfo();
        this.outer.showDialog(2);
    }
}
