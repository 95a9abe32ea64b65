package com.elvovex.dj_nofin_asia_remix_offline;

/**
 * The outcome of loading a track's file: the path of the loaded file, or null if it failed.
 */
final class LoadResult {
    final String path;

    LoadResult(String path) {
        this.path = path;
    }

    boolean isLoaded() {
        return path != null;
    }
}
