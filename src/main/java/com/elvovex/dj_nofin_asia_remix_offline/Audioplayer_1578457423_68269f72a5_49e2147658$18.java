package com.elvovex.dj_nofin_asia_remix_offline;

final class Audioplayer_1578457423_68269f72a5_49e2147658$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1578457423_68269f72a5_49e2147658 outer;

    Audioplayer_1578457423_68269f72a5_49e2147658$18(Audioplayer_1578457423_68269f72a5_49e2147658 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as the null-info path of the track info callback, except updateDisplay runs
        // before the fields are set and before showingTrackInfo is turned on.
        this.outer.removeDialog(3);
        Audioplayer_1578457423_68269f72a5_49e2147658.clearPending(this.outer);
        Audioplayer_1578457423_68269f72a5_49e2147658.updateDisplay(this.outer);
        this.outer.dialogTitle = this.item.title;
        this.outer.dialogArtist = "";
        this.outer.dialogAlbum = "";
        this.outer.dialogGenre = "";
        this.outer.dialogComment = "";
        this.outer.dialogPath = this.item.path;
        Audioplayer_1578457423_68269f72a5_49e2147658.applyTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
