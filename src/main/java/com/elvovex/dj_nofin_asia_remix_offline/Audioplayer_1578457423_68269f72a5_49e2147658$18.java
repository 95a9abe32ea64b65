package com.elvovex.dj_nofin_asia_remix_offline;

final class Audioplayer_1578457423_68269f72a5_49e2147658$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1578456099_b7a4f4912d_861e99a68c outer;

    Audioplayer_1578457423_68269f72a5_49e2147658$18(Audioplayer_1578456099_b7a4f4912d_861e99a68c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as the null-info path of the track info callback, except resetTrackInfo runs
        // before the fields are set and before infoReady is turned on.
        this.outer.removeDialog(3);
        this.outer.cancelPendingLoad();
        this.outer.resetTrackInfo();
        this.outer.trackName = this.item.name;
        this.outer.artist = "";
        this.outer.album = "";
        this.outer.genre = "";
        this.outer.comment = "";
        this.outer.trackPath = this.item.path;
        this.outer.refreshTrackDisplay();
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
