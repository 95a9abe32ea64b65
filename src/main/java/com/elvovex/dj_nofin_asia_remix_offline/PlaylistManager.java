/*
 * Background service that loads, expands and saves the app's current playlist, handling one queued
 * intent at a time on a worker thread. onHandleIntent sends LOAD to a PlaylistLoader, EXPAND to a
 * PlaylistExpander fed from string-array resources, and SAVE back through a PlaylistLoader that
 * wraps the playlist. Results go out as local broadcasts, and loaded or expanded playlists are
 * stored in the static currentPlaylist just before their broadcast. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, which the static
 * readStatus helpers read from other components. A CANCEL intent is acted on in onStartCommand,
 * which raises the cancelled flag and stops any running loader or expander while the worker thread
 * is still busy.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the current playlist in the background.
 */
public class PlaylistManager extends IntentService {
    /**
     * Set in onCreate, and every broadcast method sends through it, so the broadcasts stay inside
     * this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written by onStartCommand and onDestroy on the main thread while
     * onHandleIntent reads them on the worker thread. savePlaylist reuses loader, so it can hold a
     * saving loader as well as a loading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Nothing sets this back to false, so after a CANCEL, any later LOAD or EXPAND handled by the
     * same service instance that reaches its cancel check ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status written to preferences; broadcastError reads it for EXTRA_STATUS, so
     * the status must be set before that broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist; EXPAND and SAVE both use whatever it holds when their intent is
     * handled.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager(){
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1578457423_68269f72a5_49e2147658_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as no expiry, so the file is used however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context context, final String playlistFile){
        Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFile);
        i.putExtra(EXTRA_MAX_AGE, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(

                PLAYLIST_MANAGER_SHARED_PREFS
                        , Context.MODE_PRIVATE);
        if(sp != null && sp.contains(STATUS)){
            status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts here and in isSaving as well, so during an expansion both isLoading and
     * isSaving return true.
     */
    static boolean isLoading(ContextWrapper c){
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c){
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c){
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Only swaps the static reference; unlike the load and expand paths, no broadcast is sent.
     */
    static void setCurrentPlaylist(Playlist p){
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while saving, because in that state this field holds the
        // loader that is writing the file.
        if(status != PlaylistStatus.SAVING && loader != null){
            if(loader.isRunning() || loader.isPending()){
                // stop loading
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(builder != null){
            if(builder.isRunning() || builder.isPending()){
                // stop expanding
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the stored status unchanged.
        if(intent != null){
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without EXTRA_MAX_AGE the default of 86,400,000 ms (one day) applies;
                // createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                if(filename != null && !"".equals(filename)){
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel that lands during loading
                    // replaces PLAYLIST_LOADED with CANCELLED_LOADING and BROADCAST_ERROR. For a
                    // fresh file, AudioService.onPlaylistLoaded has already run by this point.
                    if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(playlist != null){
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // With no cancel, a null playlist means loadPlaylist set STALE, NOT_FOUND
                        // or ERROR_LOADING, or left LOADING when the loader failed or was
                        // cancelled. That name goes out as EXTRA_STATUS; an expired file, for
                        // example, sends "STALE".
                        broadcastLoadError(filename, this.status.name());
                    }
                } else {
                    // A null or empty filename gives ERROR_LOADING without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                // Read once into a local so the whole expansion works on a single playlist, even
                // if the static field is replaced in the meantime.
                final Playlist current = currentPlaylist;

                // This needs to have already been set
                if(current != null){
                    String currentPlaylistId = current.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a CANCEL already handled in
                    // onStartCommand skips the expansion entirely.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if(current != null && (resources = getResources()) != null){
                        // The builder is stored in the field before the work starts, so
                        // onStartCommand and onDestroy can cancel it during addTracks or build.
                        builder = new Playlist.PlaylistExpander(current.id, current.name);
                        if(builder != null){
                            // Missing resource-id extras default to 0, and getStringArray(0) then
                            // throws Resources.NotFoundException, which nothing here catches.
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // Carry the current playlist's settings over to the expanded one
                            builder.details = current.details;
                            builder.extras = current.extras;
                            builder.options = current.options;
                            builder.settings = current.settings;

                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that reaches the builder during addTracks or build takes priority
                    // over any playlist that was built.
                    if(this.builder != null){
                        if(this.builder.isCancelled()){
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                            return;
                        }
                    }
                    if(playlist != null){
                        // EXPANDED is written before the broadcast, so a receiver calling
                        // readStatus already sees it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist; the broadcast below then
                        // replaces currentPlaylist with it.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs after the broadcast, so receivers get PLAYLIST_EXPANDED
                        // first and then PLAYLIST_SAVED or BROADCAST_ERROR, while the status moves
                        // through SAVING to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding){
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)){
                // Saves whatever currentPlaylist holds; a null playlist or an empty or null
                // filename gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent would only see it after the current work finishes, so cancelling
            // happens here.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // stop loading
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(builder != null){
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and builder
                // again if they are still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String playlistFile, final long expiry){
        Playlist playlist = null;

        // A new loader is made for each call and kept in the field so onStartCommand and onDestroy
        // can cancel it.
        loader = new Playlist.PlaylistLoader();
        if(loader != null){
            try{
                // Captured before load, so the age is measured from when loading started.
                long loadTime = System.currentTimeMillis();
                loader.load(this, playlistFile);
                // A cancelled or failed load returns null without setting a status, leaving it at
                // LOADING.
                if(!loader.isCancelled() && !loader.hasFailed()){
                    // loader.timestamp has been set by loader.load(Context, String)
                    long age = loadTime - loader.timestamp;
                    // With an expiry of 86,400,000 and a timestamp 90,000,000 ms before loadTime,
                    // age exceeds expiry, so the result is STALE and null is returned. A timestamp
                    // later than loadTime gives a negative age, which is also STALE; an expiry of
                    // 0 skips both checks.
                    if(expiry > 0 && (age < 0 || age > expiry)){
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException e){
                // FileNotFoundException is a subclass of IOException, so catching it first maps a
                // missing file to NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename){
        if(playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field with one that wraps the playlist, so a later CANCEL
            // targets the save, while onDestroy leaves it alone during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null){
                try{
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch(IOException e){
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void writeStatus(final String name, final PlaylistStatus status){
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, MODE_PRIVATE);
        if(sp != null){
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null){
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference
     * equal.
     */
    private void setStatus(final PlaylistStatus newStatus){
        status = newStatus;

        writeStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if(playlist != null){
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist
            // already get the new playlist.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * The status comes in as a name string chosen by the caller, not read from the field.
     */
    private void broadcastLoadError(final String filename, final String status) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status first; the filename and
     * id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if(playlist != null){
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastPlaylistLoaded, the static playlist is replaced before receivers are
            // told.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    // Default maximum playlist age when the load intent doesn't give one
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Strings
    private static final String MANAGER_PREFIX
            = "com.example.dj_nofin_asia_remix_offline.Audioplayer_1578457423_68269f72a5_49e2147658.PlaylistManager.";
    private static final String ACTION_PREFIX
            = MANAGER_PREFIX + "action.";
    private static final String ACTION_LOAD
            = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND
            = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE
            = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL
            = ACTION_PREFIX + "CANCEL";

    /**
     * Extra keys use a different prefix from actions and broadcasts, so getActionPrefix does not
     * cover them.
     */
    private static final String EXTRA_PREFIX =
            "com.example.dj_nofin_asia_remix_offline.PlaylistManager.extra.";
    static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS
            = EXTRA_PREFIX + "STATUS";

    /**
     * Key of the status entry inside the preferences file named by PLAYLIST_MANAGER_SHARED_PREFS,
     * shared by writeStatus and readStatus.
     */
    static final String STATUS
            = "STATUS";

    // Broadcasts
    static final String BROADCAST_PREFIX
            = MANAGER_PREFIX + "broadcast.";
    static final String BROADCAST_ERROR
            = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Preferences
    private static final String PLAYLIST_MANAGER_SHARED_PREFS
            = "com.example.dj_nofin_asia_remix_offline.Audioplayer_1578457423_68269f72a5_49e2147658.PlaylistManager";

    // Prefix shared by the actions and broadcasts of this service
    public static String getActionPrefix(){
        return MANAGER_PREFIX;
    }
}
