/*
 * Runs an Android service that holds the active in-memory audio cache map and coordinates separate
 * helper services that load, save and update cache files and download audio. Requests arrive as
 * start intents in onStartCommand or as direct calls through the binder. Work is handed to the
 * loader, saver, updater or downloader service by intent, and their results come back as local
 * broadcasts to four inner receivers registered in onCreate. Those receivers update the current
 * map, the pending-URL set and the active download count, then re-broadcast status to the app. A
 * static registry maps cache file names to maps, so the saver can find a map by name and switching
 * or merging can reuse one without reading storage.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps in-memory caches of downloaded audio files, loads and saves them through helper
 * services and tracks the downloads requested for the current cache.
 * <p>
 * Caches are registered statically by file name so they can be swapped and merged.
 */
public class AudioCacheService extends Service
        implements CacheStatusListener {

    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are matched there but
     * do nothing.
     */
    static final String ACTION_START = "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.action.START";
    static final String ACTION_LOAD_CACHE = "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SAVE_CACHE = "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.action.SAVE_CACHE";
    static final String ACTION_SET_ITEM = "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.action.DELETE";

    /**
     * Local broadcasts sent by this service; each carries CATEGORY_DEFAULT, so a listener's
     * IntentFilter must include that category or it will not match.
     */
    static final String BROADCAST_LOADED =
            "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.broadcast.LOADED";
    static final String BROADCAST_SAVED =
            "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.broadcast.SAVED";
    static final String BROADCAST_STATUS_CHANGE =
            "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_DOWNLOADING =
            "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED =
            "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_ALREADY_IN_CACHE =
            "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_DELETED =
            "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.broadcast.DELETED";
    static final String BROADCAST_CANCELLED =
            "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_ERROR =
            "com.elvovex.dj_nofin_asia_remix_offline.AudioCache.broadcast.ERROR";

    /**
     * EXTRA_FILE holds the entry key, which is the source URI, in status and error broadcasts
     * rather than a file path; it is an empty string when an error has no known key.
     */
    static final String EXTRA_STATUS = "com.elvovex.dj_nofin_asia_remix_offline.extra.STATUS";
    static final String EXTRA_FILE = "com.elvovex.dj_nofin_asia_remix_offline.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "com.elvovex.dj_nofin_asia_remix_offline.extra.ERROR_MESSAGE";

    /**
     * EXTRA_FILENAME names a cache file for load, save and cancel messages, while
     * EXTRA_AUDIO_CACHE_FILENAME tags a download with the cache file that was current when it was
     * requested, so its result can be routed back to that cache.
     */
    static final String EXTRA_FILENAME = "com.elvovex.dj_nofin_asia_remix_offline.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elvovex.dj_nofin_asia_remix_offline.extra.AUDIO_CACHE_FILENAME";

    /**
     * Download request extras; EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT are read again from the
     * downloader's DOWNLOADED broadcast and from the updater's SAVED broadcast.
     */
    static final String EXTRA_FROM_URI = "com.elvovex.dj_nofin_asia_remix_offline.extra.FROM_URI";
    static final String EXTRA_OVERWRITE = "com.elvovex.dj_nofin_asia_remix_offline.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = "com.elvovex.dj_nofin_asia_remix_offline.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.elvovex.dj_nofin_asia_remix_offline.extra.AUTOPLAY_INTENT";

    /**
     * EXTRA_TIMESTAMP is set to the current time on download and cancel requests;
     * EXTRA_MERGE_AND_DELETE marks a loader run whose result is merged into the current cache and
     * then removed.
     */
    static final String EXTRA_TO_PATH = "com.elvovex.dj_nofin_asia_remix_offline.extra.TO_PATH";
    static final String EXTRA_TIMESTAMP = "com.elvovex.dj_nofin_asia_remix_offline.extra.TIMESTAMP";
    static final String EXTRA_MERGE_AND_DELETE = "com.elvovex.dj_nofin_asia_remix_offline.extra.MERGE_AND_DELETE";

    /**
     * With ACTION_SAVE_CACHE, a true value skips the save unless isCacheChanged reports unsaved
     * changes.
     */
    static final String EXTRA_ONLY_IF_CHANGED = "com.elvovex.dj_nofin_asia_remix_offline.extra.ONLY_IF_CHANGED";

    /**
     * Name of the private preferences file; NOTFOUND_PREFIX is joined to a cache file name to form
     * a boolean key, so the file "music" is tracked under "notfound_music".
     */
    private static final String SERVICE_SHARED_PREFERENCES_NAME = "AudioCacheService";
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * URIs whose downloads this service has started or seen start; it is set back to null once
     * empty, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * File name under which cacheMap is saved; while it is empty, saveCurrentCache does nothing
     * because startSaving ignores empty names.
     */
    private String currentFileName = "";
    /**
     * Millisecond times; the cache counts as changed only while lastChangeTime is greater than
     * lastSavedTime. Both start at 0, so a new instance reports no change until a status callback
     * or a load sets lastChangeTime.
     */
    private long lastSavedTime, lastChangeTime;
    /**
     * Number of downloads that hold the foreground notification; showNotification raises it and
     * activeDownloadDone lowers it, clamping at 0.
     */
    private int activeDownloads;
    /**
     * Name of a cache file to load once the running save ends; the saver receiver loads it and
     * clears it, and loadCache clears it when loading that name directly.
     */
    private String queuedFileName = "";
    /**
     * Name of the cache file whose load is running, empty when idle; loadCache skips a request for
     * the same name, and loader results for other names are ignored.
     */
    private String loadingFileName;
    /**
     * Name of the cache file whose save is running, empty when idle; startSaving skips a request
     * for the same name, and saver results for other names are ignored.
     */
    private String savingFileName;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate; the broadcast helpers and receivers all send and receive through this local
     * manager, so nothing here leaves the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static registry keyed by cache file name, created on the first registerCache call; being
     * static it outlives each service instance, so maps registered before onDestroy stay available
     * to a later instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // callback to report status of items in cache by key
    private CacheStatusCallback statusListener;
    // reports the result of deleting the file that is associated with an entry
    private AudioCacheMap.FileDeleteCallback deleteListener = new AudioCacheMap.FileDeleteCallback() {
        // Attached as the delete callback of each map this service creates or adopts, so a file
        // deletion the map finishes is reported as DELETED or as ERROR with a localized message.
        @Override
        public final void onFileDeleted(String key, String path, boolean ok) {
            // ok tells whether the file at path was removed; key is the entry's source URI and
            // goes out under EXTRA_FROM_URI or EXTRA_FILE.
            if (ok) {
                broadcastDeleted(key, path);
            } else {
                String errorMsg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, errorMsg);
            }
        }
    };
    // cache that is currently in use
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Size argument passed to each AudioCacheMap this service constructs, in the field
     * initializer, onCreate and selectCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Reports that a download was skipped because the entry is cached and its file exists at
     * toPath; sent only from requestDownload.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent status = new Intent();
        status.setAction(BROADCAST_ALREADY_IN_CACHE);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_FROM_URI, fromUri);
        status.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(status);
    }

    /**
     * Reports that the downloader has begun transferring fromUri to toPath; sent when the
     * downloader's DOWNLOADING broadcast is accepted.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent status = new Intent();
        status.setAction(BROADCAST_DOWNLOADING);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_FROM_URI, fromUri);
        status.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(status);
    }

    /**
     * Reports that the stored file for an entry was removed, from either deleteCache or the map's
     * delete callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent status = new Intent();
        status.setAction(BROADCAST_DELETED);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_FROM_URI, fromUri);
        status.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(status);
    }

    /**
     * Reports a finished download; sent both from the downloader receiver and, for downloads
     * recorded in another cache, from the updater receiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent status = new Intent();
        status.setAction(BROADCAST_DOWNLOADED);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_FROM_URI, fromUri);
        status.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(status);
    }

    /**
     * Sends ERROR with EXTRA_FILE set to an empty string and no EXTRA_ERROR_MESSAGE; used for
     * loader and saver failures and for download errors that carry no message.
     */
    final void broadcastError() {
        Intent status = new Intent();
        status.setAction(BROADCAST_ERROR);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(status);
    }

    /**
     * Puts fromUri under EXTRA_FILE, the same extra the status broadcasts use for the key, so
     * listeners can match errors to entries.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent status = new Intent();
        status.setAction(BROADCAST_ERROR);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        status.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(status);
    }

    /**
     * Keyed by cache file name, not by URI; sent when a load or save of that file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent status = new Intent();
        status.setAction(BROADCAST_CANCELLED);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(status);
    }

    /**
     * Sent after a plain load of the current cache file or after a merge-and-delete load has been
     * merged in.
     */
    final void broadcastLoaded(String filename) {
        Intent status = new Intent();
        status.setAction(BROADCAST_LOADED);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(status);
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance, through which clients call
     * the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * These setters forward to the current map and are ignored while cacheMap is null, which is
     * the case after onDestroy.
     */
    public final void setEntryInt(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setEntryInt(key, value);
        }
    }

    public final void setEntryStatus(String key, int intValue, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setEntryStatus(key, intValue, status);
        }
    }

    public final void setEntryFlag(String key, boolean newFlag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, newFlag);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    /**
     * Returns an empty string rather than null when no map is in use.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Null or empty names are ignored; a non-null cache replaces any map held under the name and a
     * null cache removes the name. For example, registerCache("a", m) then registerCache("a",
     * null) leaves no entry for "a".
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is held
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0
                && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * The builder is created once and reused, so any setting made by one caller, such as content
     * text or progress, stays on it for the next build unless overwritten. The channel id
     * "audio_cache" must match the channel created in onCreate for Android 8.0 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more download and calls startForeground with the same notification id,
     * which updates the single notification instead of adding a second one.
     */
    private void showNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Counts one download down; with two started downloads the first completion leaves 1 and does
     * nothing more, the second reaches 0, saves the cache if changed and removes the foreground
     * notification. Clamping to 0 keeps extra completions from driving the count negative.
     */
    private void activeDownloadDone() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // save the cache once no more downloads are running
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * False when no map is in use; otherwise asks the map whether it holds an entry for the key.
     */
    public final boolean hasCacheEntry(String key) {
        return cacheMap != null && cacheMap.hasEntry(key);
    }

    /**
     * For example, a status change at 2000 after a save at 1500 makes this true until the next
     * successful save sets lastSavedTime later than 2000.
     */
    private boolean isCacheChanged() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Asks the map about the entry's cached state only; requestDownload separately checks that the
     * file exists on storage.
     */
    public final boolean isFileCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    /**
     * Sets up broadcasting, the notification channel, the current map's callbacks and the four
     * result receivers; each receiver is created only while its field is null and is unregistered
     * in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast helper runs, since all of
        // them use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 and later drop notifications posted to a channel that does not exist; low
        // importance keeps the download notification silent, and secret visibility hides it on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // need to create channel for new status bar notification on Android 8.0
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The map built by the field initializer gets no status callback there, because
        // statusBroadcaster is declared later and is still null at that point; this block replaces
        // a null or EMPTY map and the next line attaches the callback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // broadcast status whenever changed in the cache
        cacheMap.statusCallback = statusBroadcaster;
        // Receives the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR
        // results; the filter includes CATEGORY_DEFAULT so broadcasts carrying that category
        // match.
        if (downloaderReceiver == null) {
            IntentFilter fileFilter =
                    new IntentFilter("com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.broadcast.DOWNLOADING");
            fileFilter.addAction("com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver, fileFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter fileFilter =
                    new IntentFilter("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheSaver.broadcast.SAVED");
            fileFilter.addAction("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheSaver.broadcast.CANCELLED");
            fileFilter.addAction("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheSaver.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Starts idle, so the first startSaving call for any name is not skipped.
            savingFileName = "";
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver, fileFilter);
            }
        }
        if (loaderReceiver == null) {
            // broadcasts when specific files were loaded
            IntentFilter fileFilter =
                    new IntentFilter("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheLoader.broadcast.LOADED");
            fileFilter.addAction("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            fileFilter.addAction("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheLoader.broadcast.CANCELLED");
            fileFilter.addAction("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheLoader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Starts idle, so the first loadCache call for any name is not skipped.
            loadingFileName = "";
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver, fileFilter);
            }
        }
        // The updater records downloads in a cache that was not current when they finished; its
        // results reach AudioCacheUpdaterReceiver.
        if (updaterReceiver == null) {
            // receives results from updater
            IntentFilter fileFilter =
                    new IntentFilter("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheUpdater.broadcast.SAVED");
            fileFilter.addAction("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheUpdater.broadcast.CANCELLED");
            fileFilter.addAction("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheUpdater.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver, fileFilter);
            }
        }
    }

    /**
     * Strips everything up to the last separator: "/data/music/song.mp3" gives "song.mp3",
     * "C:\a\b.mp3" gives "b.mp3", a name with no separator is returned as is and null gives an
     * empty string.
     */
    static String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        // A backslash is searched for only when the path has no forward slash.
        int ix = filePath.lastIndexOf('/');
        if (ix < 0) {
            ix = filePath.lastIndexOf('\\');
        }
        if (ix >= 0) {
            filePath = filePath.substring(ix + 1);
        }
        return filePath;
    }

    /**
     * Saves only when isCacheChanged is true, and startSaving then also needs a non-empty
     * currentFileName.
     */
    private void saveCurrentCache() {
        if (isCacheChanged()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the current map under fileName regardless of whether it changed, so a name other than
     * currentFileName stores the current entries under that name.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Ignores a null or empty name and a null cache; a request for the name already being saved is
     * dropped until the saver receiver clears savingFileName.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 &&
                cache != null) {
            if (!fileName.equals(savingFileName)) {
                // the saver looks up the cache registered under the file name
                Intent aSaverIntent = new Intent(this, AudioCacheSaver.class);
                // The saver is given only the file name, so the map must be registered under that
                // name before the saver starts.
                registerCache(fileName, cache);
                aSaverIntent.putExtra(EXTRA_FILENAME,
                        fileName);
                savingFileName = fileName;
                // Android 8.0 and later require a service started this way to call startForeground
                // shortly after it starts.
                ContextCompat.startForegroundService(this, aSaverIntent);
            }
        }
    }

    /**
     * Created on first use because activeDownloadsRemove sets the set back to null when it
     * empties; adding a URI already present has no effect.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Null-safe: false when the set is null or fromUri is null.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null &&
                pendingUrls.contains(fromUri);
    }

    /**
     * Ignores empty names and a name already loading; the loader reports back through
     * AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                // launch intent for the loader to handle task
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME,
                        fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                // Loading the queued name directly here means the saver receiver will not start
                // the same load again.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Makes the cache for fileName current. If none is registered, a fresh empty map is registered
     * under the name and a load is started; the LOADED result later calls this again with
     * loadCurrent true. If one is registered, it is adopted and, with loadCurrent, the current
     * map's entries are merged into it first. Either way currentFileName becomes fileName.
     */
    private void selectCache(String fileName, boolean loadCurrent) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            // not found among static caches
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusCallback = statusBroadcaster;
            registerCache(fileName, cacheMap);
            loadCache(fileName);
        } else {
            // The adopted map may have been registered by other code or left by an earlier
            // instance, so both callbacks are pointed at this service.
            cache.deleteCallback = deleteListener;
            cache.statusCallback = statusBroadcaster;
            if (loadCurrent) {
                if (cacheMap != null && cache != cacheMap) {
                    // copy current cache before swapping out
                    cache.mergeFrom(cacheMap);
                }
            }
            // The map that was current until now stays in the registry only if it was registered
            // earlier, for example by switchCache.
            cacheMap = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Folds a cache file loaded in merge mode into the current cache: the current entries are
     * merged into the loaded map, which then becomes current under currentFileName. The other name
     * is removed from the registry, its stored file is deleted in the background and it is marked
     * not found so mergeAndDeleteCache skips it later. Returns true only when a map is registered
     * under a name other than the current one.
     */
    private boolean mergeCache(String fileName) {
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(currentFileName)) {
            // A name that was never registered, or already removed by an earlier merge, returns
            // null and the method reports false.
            AudioCacheMap cache = getCache(fileName);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteCallback = deleteListener;
                    cache.statusCallback = statusBroadcaster;
                    if (cache != cacheMap && cacheMap != null) {
                        // copy current cache before swapping out
                        cache.mergeFrom(cacheMap);
                    }
                    // use the merged cache under the current file name
                    cacheMap = cache;
                    // registerCache ignores an empty currentFileName, so with no current file name
                    // the merged map is current but not registered.
                    registerCache(currentFileName, cacheMap);
                }
                // delete the merged file from device storage
                File cacheFile = getFileStreamPath(fileName);
                // getFileStreamPath resolves the name inside the app's private files directory.
                String fname = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    // The delete result is not used; the not-found mark below is set whether or
                    // not the delete succeeds.
                    FileDeleteTask dTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                        @Override
                        public final void onResult(boolean ok) {
                            // don't do anything
                        }
                    });
                    // asynch executes to delete the file
                    dTask.execute(fname);
                }
                // Marking the name means mergeAndDeleteCache will not start another merge load for
                // it.
                markNotFound(this, fileName);
                // remove from static list
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    // Removing the name drops the registry's reference, so only the current-name
                    // registration points at the merged map.
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads without overwriting or autoplay; the boolean result is that of requestDownload.
     */
    public final boolean download(String fromUri) {
        // transfers in background under service, returns status in broadcasts
        // by default, don't overwrite
        return requestDownload(fromUri, false, false,null);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download is started; returns false with no map, an empty or null URI, or when
     * ConnectivityChecker reports offline. Only a started download raises the active count and
     * joins the pending set.
     */
    public final boolean requestDownload(String fromUri, boolean overwrite,
                                   boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true at once, so repeated requests do not start a second
        // transfer.
        if (isPending(fromUri)) {
            // already downloading
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite the cached check is skipped and a fresh download path is used even if
            // a file exists.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // don't download duplicates that are already on device
                String toPath = cacheMap.getFilePath(fromUri);
                // also required to be confirmed on storage because reports in-memory status
                if (new File(toPath).exists()) {
                    // A cached entry whose file has been removed from storage falls through and is
                    // downloaded again.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // requires internet access
            if (ConnectivityChecker.isOnline()) {
                // The entry is marked QUEUED before the downloader starts, so cancelDownload can
                // already cancel it.
                cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                // create directory for music files if non-existent
                new File(cacheMap.getDirectory()).mkdirs();
                // set default path for the new download with a filename
                String toPath = cacheMap.newDownloadPath(fromUri);
                // remember path before done
                cacheMap.setPath(fromUri, toPath);
                // The path is stored in the map before the intent is built, so getFilePath returns
                // the new download path for EXTRA_TO_PATH.
                Intent audioHttpIntent = new Intent(this, FileDownloader.class);
                audioHttpIntent.putExtra(EXTRA_FROM_URI, fromUri);
                audioHttpIntent.putExtra(EXTRA_TO_PATH,
                        cacheMap.getFilePath(fromUri));
                // set expected content type explicitly for file downloads
                audioHttpIntent.putExtra("com.elvovex.dj_nofin_asia_remix_offline.extra.ACCEPT_HEADER", "audio/*");
                audioHttpIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                audioHttpIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                        currentFileName);
                // EXTRA_AUDIO_CACHE_FILENAME, set just above, lets the receivers tell whether a
                // result belongs to the cache that is current when it arrives.
                audioHttpIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    // included only if may need to be used (makes payload bigger)
                    audioHttpIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                audioHttpIntent.putExtra(EXTRA_OVERWRITE, overwrite);
                // undesired mime types are passed with the intent
                ArrayList<String> unacceptableContentTypes = new ArrayList<>();
                // no wrappers
                unacceptableContentTypes.add("text/html");
                audioHttpIntent.putStringArrayListExtra("com.elvovex.dj_nofin_asia_remix_offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);
                // show the download notification while downloading; only a started download is
                // counted, since only its broadcast counts it down again
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count is raised and the notification shown before the downloader starts; the
                // matching count-down comes from a DOWNLOADED, CANCELLED or ERROR result, or from
                // the updater for another cache.
                showNotification(notification);
                startService(audioHttpIntent);
                // The URI is added after the start, and the DOWNLOADING result adds it again,
                // which the set ignores.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only asks the downloader to cancel; the status change and the count-down happen when its
     * CANCELLED broadcast arrives. Entries in any other status are left alone.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // getStatus is read from the current map, so a download requested for another cache
            // can only be cancelled here if its key is also in the current map.
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            // only queued or running downloads can be cancelled
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // The intent carries the cancel action explicitly and targets FileDownloader by
                // class.
                Intent cancelIntent = new Intent("com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the entry is cached, even when its stored path is empty and nothing is
     * deleted; when a file exists, the outcome arrives later as a DELETED or ERROR broadcast.
     * Returns false when there is no map, the URI is null or empty, or the entry is not cached.
     */
    public final boolean deleteCache(String fromUri) {
        // delete by URI so no need to specify target path (cached entry already knows custom path)
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                cacheMap.isCached(fromUri)) {
            // the cache that the delete was asked of, since the service may be destroyed or
            // switched to another cache before the delete ends
            final AudioCacheMap map = cacheMap;
            // The stored path is read before the delete starts; the same value is used in the
            // callback's broadcast.
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                // delete the local cached file if exists
                if (new File(path).exists()) {
                    // confirm delete file on storage asynchronously before updating cache
                    FileDeleteTask fileDelete = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                        @Override
                        public final void onResult(boolean ok) {
                            // On success the cached flag is cleared and the status set to READY on
                            // the captured map, even if another map is current by then.
                            if (ok) {
                                map.setFlag(fromUri, false);
                                map.setItemStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                // on error callback instead
                                String errorMsg = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(fromUri, errorMsg);
                            }
                        }
                    });
                    // asynch executes to delete the file
                    fileDelete.execute(path);
                } else {
                    // not on device, update the cache immediately
                    cacheMap.setFlag(fromUri, false);
                    // No file to remove, so the flag and status change at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                }
            }
            // The caller gets true before an asynchronous delete has finished.
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is in use.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    public final String getPartialPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPartialPath(fromUri) : "";
    }

    /**
     * Handles loader results. A plain LOADED for the current file adopts the loaded cache; a
     * LOADED in merge mode merges that file into the current cache. Cancel, not-found and error
     * results for the name in loadingFileName clear it and notify listeners; in merge mode a
     * not-found file is marked so it is not tried again, and an error is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // broadcast completion of certain commands
            String action = intent.getAction();
            // Loader broadcasts carry the cache file name under EXTRA_FILENAME; without one a
            // LOADED result is dropped.
            if ("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge loads are started by mergeAndDeleteCache without setting
                    // loadingFileName, so that branch leaves it alone.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // lastChangeTime is raised only when the merge happened, so the next
                        // saveCurrentCache writes the merged result.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load result for any file other than the current one is ignored
                        // here.
                        if (filename.equals(currentFileName)) {
                            // selectCache with loadCurrent true merges the entries held until now
                            // into the loaded map before adopting it.
                            selectCache(filename,true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // consider as changed since last saved
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last so a new load of the same name is accepted from now on.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancellation is matched against loadingFileName, so merge loads, which do not
                // set it, are not reported here.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // In merge mode a missing file is only marked, and mergeAndDeleteCache checks that
                // mark to avoid loading it again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // An error during a merge load sends nothing and leaves no state to clear.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the name in savingFileName. SAVED records the save time and
     * re-broadcasts SAVED; CANCELLED and ERROR notify listeners. All three clear savingFileName
     * and then start any load waiting in queuedFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // broadcast completion of certain commands
            String action = intent.getAction();
            if ("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a name other than the one being saved are ignored, including those
                // of an earlier save whose name was replaced by a later startSaving call.
                if (filename != null && filename.equals(savingFileName)) {
                    // consider as saved
                    lastSavedTime = System.currentTimeMillis();
                    Intent status = new Intent();
                    status.setAction(BROADCAST_SAVED);
                    status.addCategory(Intent.CATEGORY_DEFAULT);
                    status.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(status);
                    // Clearing the name lets a later save of the same file start.
                    savingFileName = "";
                    // check if queued a filename to load after finished saving
                    if (queuedFileName != null &&
                            queuedFileName.length() > 0) {
                        // The waiting load starts only after the save ends, so the file is not
                        // read while it is being written.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save leaves lastSavedTime unchanged, so the cache still counts as
                // changed and the next saveCurrentCache tries again.
                if (filename != null && filename.equals(savingFileName)) {
                    // consider as task is done (so not to hold up others)
                    broadcastCancelled(filename);
                    // Cleared so later saves of this file are not skipped.
                    savingFileName = "";
                    // check if queued a filename to load after finished saving
                    if (queuedFileName != null &&
                            queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // As with cancellation, a failed save leaves lastSavedTime unchanged.
                if (filename != null && filename.equals(savingFileName)) {
                    // consider as task is done (so not to hold up others)
                    broadcastError();
                    savingFileName = "";
                    // check if queued a filename to load after finished saving
                    if (queuedFileName != null &&
                            queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader results. Each branch acts only when the download was requested for the
     * current cache or its key is an entry in the current map. A result for another cache that is
     * not in the current map gets no handling, except that DOWNLOADED is forwarded to
     * AudioCacheUpdater to record it in its own cache. These calls use cacheMap without a null
     * check; onDestroy unregisters this receiver before it sets cacheMap to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Compared with currentFileName at arrival, so after switchCache a result for the
            // previous cache is no longer current.
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // whether the download was requested for the current cache
            boolean isCurrentCache = audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFileName);
            // The branches are separate if statements, but an intent has one action, so only one
            // of them runs.
            if ("com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // only handle if for current cache or the item is already in the cache
                    if (isCurrentCache || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // A download from another cache whose key is in the current map also
                        // becomes pending here, so its completion counts down the active count.
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Marks the entry cached and DOWNLOADED, sends the autoplay intent if asked, counts
            // the download down if this service counted it, and re-broadcasts DOWNLOADED.
            if ("com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String toPath = "";
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // only handle if for current cache or the item is already in the cache
                    if (isCurrentCache || cacheMap.hasEntry(fromUri)) {
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag and status are set from the broadcast alone; the file is not
                        // checked on storage here.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // A PendingIntent that has been cancelled throws CanceledException on
                        // send, which is caught and ignored.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cx) {
                                    // handle case where already discarded
                                }
                            }
                        }
                        // only downloads counted for this service finish the count
                        boolean wasRequested = isCurrentCache || isPending(fromUri);
                        // wasRequested is computed first because removing the URI makes isPending
                        // return false.
                        activeDownloadsRemove(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasRequested) {
                            activeDownloadDone();
                        }
                    }
                    // Runs whether or not the block above handled the key, so a key found in the
                    // current map is also recorded in the cache the download was requested for.
                    if (!isCurrentCache) {
                        // record the download in the cache it was requested for
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater needs the cache name, the key and the stored path; a result
                        // missing any of them is not forwarded.
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0
                        ) {
                            Intent updaterIntent = new Intent(
                                    "com.elvovex.dj_nofin_asia_remix_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // include all extras
                            if (intent != null) {
                                // All extras are copied, so the updater receives EXTRA_AUTOPLAY
                                // and EXTRA_AUTOPLAY_INTENT and can return them in its SAVED
                                // broadcast.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                                    audioCacheFilename);
                            updaterIntent.putExtra("com.elvovex.dj_nofin_asia_remix_offline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.elvovex.dj_nofin_asia_remix_offline.extra.PATH", toPath);
                            // The updater's outcome returns through AudioCacheUpdaterReceiver,
                            // which counts the download down only if the key is still pending.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Updates the single foreground notification with the file name and a progress bar;
            // for example 512000 of 1024000 bytes shows a half-filled bar.
            if ("com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // only handle if for current cache or the item is already in the cache
                    if (isCurrentCache || cacheMap.hasEntry(fromUri)) {
                        // Both values default to 0 when the downloader omits them.
                        long bytes = intent.getLongExtra(
                                "com.elvovex.dj_nofin_asia_remix_offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                                "com.elvovex.dj_nofin_asia_remix_offline.extra.TOTAL_BYTES", 0);
                        // display filename in the notification
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // fileNameOf keeps only the last path segment so the notification shows a
                        // short name.
                        String filename =
                                toPath != null ? fileNameOf(toPath) : "";
                        // show progress indicator while downloading
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // Posting under the id used by startForeground replaces the foreground
                        // notification instead of adding another.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                }
            }
            // Sets the status to CANCELLED and counts the download down if this service counted
            // it; no CANCELLED broadcast is sent from here.
            if ("com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // only handle if for current cache or the item is already in the cache
                    if (isCurrentCache || cacheMap.hasEntry(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Downloads neither requested for the current cache nor pending here were
                        // never counted, so they do not count down.
                        boolean wasRequested = isCurrentCache || isPending(fromUri);
                        if (wasRequested) {
                            activeDownloadsRemove(fromUri);
                            activeDownloadDone();
                        }
                    }
                }

            }
            // Sets the status to ERROR, forwards the downloader's message if it has one, and
            // counts the download down if this service counted it.
            if ("com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // only handle if for current cache or the item is already in the cache
                    if (isCurrentCache || cacheMap.hasEntry(fromUri)) {
                        // The status is set before the error broadcast, so a listener reading the
                        // item on ERROR sees the new status.
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // report error back to caller
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            // report error without a message
                            broadcastError();
                        }
                        // Same rule as for cancellation: only counted downloads count down.
                        boolean wasRequested = isCurrentCache || isPending(fromUri);
                        if (wasRequested) {
                            activeDownloadsRemove(fromUri);
                            activeDownloadDone();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache that was not current.
     * SAVED sends the autoplay intent if asked and broadcasts DOWNLOADED; SAVED, CANCELLED and
     * ERROR each count the download down only if its key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // broadcast completion of certain commands
            String action = intent.getAction();
            // The updater returns the key and path under the extras it was given, KEY and PATH.
            if ("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elvovex.dj_nofin_asia_remix_offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elvovex.dj_nofin_asia_remix_offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // A cancelled PendingIntent throws CanceledException on send, which is caught
                    // and ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cx) {
                                // handle case where already discarded
                            }
                        }
                    }
                    // A key the downloader receiver already removed from the pending set is only
                    // reported, so the active count is not lowered twice for one download.
                    if (isPending(key)) {
                        activeDownloadsRemove(key);
                        broadcastDownloaded(key, path);
                        activeDownloadDone();
                    } else {
                        // not counted as an active download, only report it
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elvovex.dj_nofin_asia_remix_offline.extra.KEY");
                // No broadcast is sent for an updater cancel or error; only the pending set and
                // the count change.
                if (key != null && key.length() > 0 && isPending(key)) {
                    activeDownloadsRemove(key);
                    activeDownloadDone();
                }
            } else if ("com.elvovex.dj_nofin_asia_remix_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elvovex.dj_nofin_asia_remix_offline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    activeDownloadsRemove(key);
                    activeDownloadDone();
                }
            }
        }
    }

    /**
     * Makes another cache file current. The name must not be null. The same name does nothing;
     * with no current name the current entries are kept by merging them into the selected cache.
     * Otherwise the current map is registered and saved under its old name, then the new one is
     * selected without merging. For example, from "a" to an unregistered "b": "a" is saved, a
     * fresh map becomes current and "b" starts loading. Switching back to "a" adopts its map from
     * the registry without reading storage.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                // Reached only when a map is in use and the new name differs from the current one.
                if (currentFileName == null ||
                        currentFileName.length() <= 0) {
                    // no current file, keep the current entries in the selected cache
                    selectCache(filename, true);
                    return;
                }
                // else save the current map before replacing
                registerCache(currentFileName, cacheMap);
                // The save runs in the saver service while the switch continues; the registry
                // entry keeps the old map reachable for it.
                saveCache(currentFileName);
            }
            // then assign the selected one
            // without deleting the existing one
            selectCache(filename, false);
        }
    }

    /**
     * Asks the loader to load filename in merge mode; the LOADED result then calls mergeCache,
     * which folds it into the current cache, deletes the file and marks it not found. The name
     * must not be null.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            // A file already marked not found, or the current file itself, is never merged.
            if (!isFileInNotFoundList(filename)
                    && !filename.equals(currentFileName)) {
                // the loader loads the file, then it is merged into the current cache and deleted
                Intent aLoaderIntent = new Intent(this,
                        AudioCacheLoader.class);
                aLoaderIntent.putExtra(EXTRA_FILENAME,
                        filename);
                // The loader is expected to echo this flag back; the loader receiver picks the
                // merge path by it.
                aLoaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                // Unlike loadCache, this neither checks nor sets loadingFileName, so the same
                // merge can be requested again while one is running.
                startService(aLoaderIntent);
            }
        }
    }

    /**
     * Reads the action from the start intent, so the intent and its action must be non-null.
     * START_NOT_STICKY keeps the system from restarting the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are compared with equals on the string, so an unknown action falls through every
        // branch and does nothing.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do, the service is started
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // save the cache associated with a specific filename
            String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);
            // When neither a name nor a current file exists, fileName stays null or empty and
            // startSaving ignores it.
            if (fileName == null || fileName.length() == 0) {
                // asume current if not specified
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // only trigger the save if the cache has been changed since last saved
            boolean onlyIfChanged = intent.getBooleanExtra(
                    EXTRA_ONLY_IF_CHANGED, false);
            // save the map to storage if changed (or always save if not checking)
            if (!onlyIfChanged || isCacheChanged()) {
                // saveCache always writes the current map, whichever name it is given.
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);
            // With no name and no current file, loadCache ignores the request.
            if (fileName == null || fileName.length() == 0) {
                // re-load current if not specified
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // A load of the name already loading is dropped by loadCache.
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // A missing URI reaches requestDownload as null, which returns false without doing
            // anything.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // don't bother checking for fromUri, leave it to the checker
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,
                    false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
                    false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result is not used; outcomes go out as broadcasts.
            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // delete a single entry from local storage and in-memory cache
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // deleteCache ignores URIs that are null, empty or not cached.
            deleteCache(fromUri);
        }
        // The service stays running after each command until it is stopped or unbound; nothing
        // here calls stopSelf.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before cacheMap is set to null, since their handlers use cacheMap
     * without a null check.
     */
    @Override
    public void onDestroy() {
        // After this no result from the helper services reaches this instance, including the save
        // started below.
        if (downloaderReceiver != null) {
            // stop receiving results when the service dies
            broadcastManager.unregisterReceiver(
                    downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            // stop receiving results when the service dies
            broadcastManager.unregisterReceiver(
                    saverReceiver);
            saverReceiver = null;
            // Cleared with the receiver so a later instance is not blocked by a save this one
            // started.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            // stop receiving results when the service dies
            broadcastManager.unregisterReceiver(
                    loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            // stop receiving results when the service dies
            broadcastManager.unregisterReceiver(
                    updaterReceiver);
            updaterReceiver = null;
        }
        // save the cache in case changed
        saveCurrentCache();
        // Detaching both callbacks keeps a map still held in the static registry from calling back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        // leave the cache in memory
        cacheMap = null;
        // The static registry is not cleared, so a later instance can adopt these maps through
        // getCache.
        super.onDestroy();
    }

    /**
     * Records in the service preferences that the cache file with the given name was not found.
     */
    private static void markNotFound(Context context, String filename) {
        // Static so it needs only a Context; apply writes the marker in the background and there
        // is no call here that clears it, so a marked name stays skipped by mergeAndDeleteCache.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    SERVICE_SHARED_PREFERENCES_NAME, MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if (sharedPreferencesEditor != null) {
                    // record the marker for the specific key
                    sharedPreferencesEditor.putBoolean(NOTFOUND_PREFIX + filename, true);
                    // apply returns at once and writes to storage later, so this never blocks the
                    // calling thread.
                    sharedPreferencesEditor.apply();
                }
            }
        }
    }

    private boolean isFileInNotFoundList(String filename) {
        // The name must not be null; an empty name is never considered marked.
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    SERVICE_SHARED_PREFERENCES_NAME, MODE_PRIVATE);
            // Reads the same prefixed key markNotFound writes and defaults to false when it is
            // absent.
            return sharedPreferences != null &&
                    sharedPreferences.getBoolean(NOTFOUND_PREFIX + filename, false);
        }
        return false;
    }

    /**
     * Removes the URI from the pending set; it does not change activeDownloads, which callers
     * lower separately through activeDownloadDone.
     */
    private void activeDownloadsRemove(String fromUri) {
        if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            // Setting the empty set back to null frees it; addPendingUrl creates a new one on the
            // next download.
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Installed as the status callback of each map this service makes current. Every status change
     * marks the cache as changed, broadcasts STATUS_CHANGE with the status name and the key, then
     * forwards the change to statusListener if one is set.
     */
    private CacheStatusCallback statusBroadcaster = new CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // This is what makes isCacheChanged true, so status changes are what saveCurrentCache
            // and the EXTRA_ONLY_IF_CHANGED check react to.
            lastChangeTime = System.currentTimeMillis();
            // call back local broadcast to notify that there was a change
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(statusIntent);
            // statusListener is optional; without it only the local broadcast is sent.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

}
