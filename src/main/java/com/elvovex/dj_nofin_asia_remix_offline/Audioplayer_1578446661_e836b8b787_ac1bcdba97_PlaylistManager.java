/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome through local broadcasts. Every step goes
 * through setStatus, which keeps the status in a field and commits it to shared preferences, so
 * the static is* helpers can query it from any context. The static currentPlaylist hands work from
 * one job to the next: a successful load or expand replaces it, and expand and save read it. A
 * CANCEL intent is caught in onStartCommand on the main thread, so it can flag the loader and
 * expander while a job is still running.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager extends IntentService {
    /**
     * getPrefix() only returns a constant, so calling it from these static initializers does not
     * depend on initialization order.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Public broadcast actions; NOT_LOADED and ERROR also carry EXTRA_STATUS with the status name
     * at the moment of sending.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = getPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.example.dj_nofin_asia_remix_offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.example.dj_nofin_asia_remix_offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.example.dj_nofin_asia_remix_offline.PlaylistManager.extra.STATUS";
    /**
     * Zero or negative turns off the freshness check in loadPlaylist; when the extra is absent,
     * LOAD uses one day (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dj_nofin_asia_remix_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.dj_nofin_asia_remix_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.dj_nofin_asia_remix_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dj_nofin_asia_remix_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dj_nofin_asia_remix_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string; a null filename still reads it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dj_nofin_asia_remix_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate; every broadcast goes through it, so delivery stays inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * from onStartCommand and onDestroy on the main thread. loader is replaced by each load and
     * each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared in this instance, so later LOAD and EXPAND jobs
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, a read fails, the loader is already cancelled or failed,
     * or the file is too old. The status field records which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus status = null;
        if (loader != null) {
            try {
                // Taken before load(), so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    ; //do nothing
                }
                else {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp written one hour ago, age is
                    // 3600000, which is in range, so the playlist is FRESH. A timestamp in the
                    // future makes age negative and gives STALE. A maxAge of zero or less accepts
                    // any age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and sends any broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fe) {
                // FileNotFoundException is caught first because it is a subclass of IOException.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe) {
                status = PlaylistStatus.ERROR_LOADING;
                ioe.printStackTrace();
            }
            // The local status only carries exception outcomes. If the loader was cancelled or failed,
            // no status is set here and the field stays LOADING.
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        try {
            // A null playlist, a null filename or an empty filename skips to the ERROR_SAVING path
            // below, the same as an IOException.
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The save reuses the loader field, which onDestroy does not mark cancelled while
                // status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                // Returning on success keeps the error status and broadcast below from running.
                return;
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public static String getPrefix() {
        return "com.example.dj_nofin_asia_remix_offline.Audioplayer_1578446661_e836b8b787_ac1bcdba97.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check, so a saved playlist of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status last committed by writeStatus from the same preferences file, or UNKNOWN
     * when nothing is stored. valueOf throws IllegalArgumentException for a name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.example.dj_nofin_asia_remix_offline.Audioplayer_1578446661_e836b8b787_ac1bcdba97.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return readStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status rather than the field, so any component can call them
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcastManager is set before the
        // first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is under way, so a loader
        // doing a save is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the intent has no max-age extra, the default of 86400000 ms is 24 hours;
                // createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // update status, and broadcast either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                if (filename == null || "".equals(filename)) {
                    // A missing or empty filename fails at once with ERROR_LOADING, without
                    // touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked before the success branch, so a cancel that lands during load()
                    // yields CANCELLED_LOADING and an ERROR broadcast instead of LOADED, even if a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist == null) {
                        // LOAD FAILED
                        // ------------
                        Intent loadFailedIntent = new Intent();
                        loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status field set inside loadPlaylist: NOT_FOUND,
                        // ERROR_LOADING or STALE, or still LOADING when the loader was cancelled
                        // or failed.
                        loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadFailedIntent);
                    }
                    else {
                        // LOAD SUCCEEDED
                        // --------------
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers can read
                            // it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                boolean saveAfterExpanding = false;
                // Expanding needs a playlist from an earlier load or expand; with none, the job
                // ends with ERROR_EXPANDING.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts below still carry the id.
                String playlistId = playlist.id;
                // Four ids of string-array resources that addTracks takes together; each defaults
                // to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                }

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops the job before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before work starts so onStartCommand and onDestroy
                        // can cancel it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander starts from the current playlist's details, extras,
                            // options and settings, so the built playlist carries them over.
                            expander.details = playlist.details;
                            expander.extras = playlist.extras;
                            expander.options = playlist.options;
                            expander.settings = playlist.settings;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks() is only noticed here, after addTracks has returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDING SUCCEEDED
                    // --------------------
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // EXPANDING FAILED
                    // -----------------
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;

            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes the current playlist; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so this
                // takes effect while onHandleIntent is still busy with an earlier job.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() stops the service, and onDestroy then repeats the cancel checks on
                // the loader and expander.
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super, so it is queued and reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS takes the status field, so each caller sets the failure status before
        // calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.example.dj_nofin_asia_remix_offline.Audioplayer_1578446661_e836b8b787_ac1bcdba97.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
}
