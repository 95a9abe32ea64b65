package com.elvovex.dj_nofin_asia_remix_offline;

final class Audioplayer_1578457423_68269f72a5_49e2147658$17 implements DialogCallback {
    final AudioItem item;
    final Audioplayer_1578457423_68269f72a5_49e2147658 outer;

    Audioplayer_1578457423_68269f72a5_49e2147658$17(Audioplayer_1578457423_68269f72a5_49e2147658 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo info) {
        // Dismisses dialog 3 and clears the pending state first. When info is null, artist, album
        // and genre become empty, and the comment is always cleared. applyTrackInfo must run after
        // every field is set and before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audioplayer_1578457423_68269f72a5_49e2147658.clearPending(this.outer);
        this.outer.dialogTitle = this.item.title;
        if (info != null) {
            this.outer.dialogArtist = info.artist;
            this.outer.dialogAlbum = info.album;
            this.outer.dialogGenre = info.genre;
        } else {
            this.outer.dialogArtist = "";
            this.outer.dialogAlbum = "";
            this.outer.dialogGenre = "";
        }
        this.outer.dialogComment = "";
        this.outer.dialogPath = this.item.path;
        Audioplayer_1578457423_68269f72a5_49e2147658.applyTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        Audioplayer_1578457423_68269f72a5_49e2147658.updateDisplay(this.outer);
        this.outer.showDialog(2);
    }
}
