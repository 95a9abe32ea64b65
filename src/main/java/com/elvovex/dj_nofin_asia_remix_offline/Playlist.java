/*
 * Holds one playlist: its id, name, four optional text fields and a read-only list of tracks.
 * There are two ways to obtain one. PlaylistLoader reads a playlist from a JSON file in the app's
 * private files, or writes its own playlist back; it records progress in a volatile state that
 * goes from PENDING to RUNNING and then to FINISHED or FAILED. PlaylistExpander gathers tracks
 * from parallel string arrays and hands out a Playlist from build, and its cancel stops further
 * rows being added. Both helpers use the LoaderState enum.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist of tracks, saved as plain JSON in the app's files.
 */
final class Playlist {
    final String id;
    final String name;
    final String details;
    final String extras;
    final String options;
    final String settings;
    final List<AudioItem> tracks;

    private Playlist(String id, String name, String details, String extras, String options,
                     String settings, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.details = details;
        this.extras = extras;
        this.options = options;
        this.settings = settings;
        // The list is wrapped in a read-only view, not copied. The constructor is private, and its
        // callers build and fromJson each pass a list that nothing else keeps, so the view cannot
        // change under a reader.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads a playlist from a file in the app's files, or writes one there.
     */
    static final class PlaylistLoader {
        /**
         * PlaylistLoader never sets CANCELLED itself; among these classes, only the expander's
         * cancel does.
         */
        enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile, so a thread polling isRunning or hasFailed sees the writes that load or save
         * make on another thread.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * The file's last-modified time in milliseconds, set only after a successful parse; it
         * stays 0 until then, and save leaves it unchanged.
         */
        long timestamp;
        /**
         * Null when the no-argument constructor is used, until a load succeeds.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and sets timestamp to its last modification time. A missing file throws
         * FileNotFoundException.
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read returns -1 at end of file.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decodes as UTF-8, the same encoding save writes; text that is not valid JSON
                // throws JSONException into the catch below.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = file.lastModified();
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are wrapped so that callers handle a single checked type. The state
                // is already FAILED when the exception leaves.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Moves to FINISHED only if nothing changed the state during the read, so a CANCELLED
            // written meanwhile by another thread is kept.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // FileOutputStream truncates an existing file, so the previous playlist is replaced,
            // not appended to.
            try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Unlike load, save sets FINISHED without checking, so a CANCELLED written during the
            // write is overwritten.
            state = LoaderState.FINISHED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.tracks) {
                // org.json drops a key whose value is null. A track with a null name is therefore
                // saved without "name" and comes back from fromJson as "" through optString.
                tracks.put(new JSONObject().put("name", item.name).put("path", item.path)
                        .put("description", item.description).put("trackType", item.trackType));
            }
            return new JSONObject().put("id", p.id).put("name", p.name).put("details", p.details)
                    .put("extras", p.extras).put("options", p.options).put("settings", p.settings)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // A missing "tracks" array throws, which fails the whole load.
            JSONArray array = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                tracks.add(new AudioItem(track.optString("name"), track.optString("path"),
                        track.optString("description"), track.optString("trackType")));
            }
            // The id is required: its absence throws and the load fails. A missing name becomes
            // "". The other four fields fall back to null, so a null details value survives a save
            // and reload as null.
            return new Playlist(json.getString("id"), json.optString("name"),
                    json.optString("details", null), json.optString("extras", null),
                    json.optString("options", null), json.optString("settings", null), tracks);
        }
    }

    /**
     * Builds a playlist from rows of track resources; cancel stops it between rows.
     */
    static final class PlaylistExpander {
        private final String id;
        private final String name;
        /**
         * These four fields are set directly by the caller before build; they are not part of the
         * constructor.
         */
        String details;
        String extras;
        String options;
        String settings;
        /**
         * Accumulates across every addTracks call until build.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Takes effect whatever the current state. The addTracks loop checks it before each row,
         * and build keeps the CANCELLED state but still returns the rows added so far.
         */
        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Adds one track a row: its file, title, description and track type.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            // Only PENDING becomes RUNNING, so an expander cancelled before its first call stays
            // cancelled and adds nothing.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // Rows are indexed by files, so each other array must be at least as long. With three
            // files and two titles, two tracks are added and then index 2 throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Can be called more than once; each call returns an independent snapshot.
         */
        Playlist build() {
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            // Copies the track list so that later addTracks calls do not change a playlist already
            // built.
            return new Playlist(id, name, details, extras, options, settings, new ArrayList<>(tracks));
        }
    }
}
