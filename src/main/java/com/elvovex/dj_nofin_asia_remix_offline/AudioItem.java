package com.elvovex.dj_nofin_asia_remix_offline;

/**
 * One track of a playlist: its name, the URI of its file, and the description and track type
 * that the playlist's resources give it.
 */
final class AudioItem {
    final String name;
    final String path;
    final String description;
    final String trackType;

    AudioItem(String name, String path, String description, String trackType) {
        this.name = name;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
