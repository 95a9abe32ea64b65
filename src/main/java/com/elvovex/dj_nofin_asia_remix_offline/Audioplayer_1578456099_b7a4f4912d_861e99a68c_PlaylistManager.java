/*
 * Runs playlist jobs on the IntentService worker thread: a LOAD intent reads a playlist file and
 * checks its age, an EXPAND intent builds a larger playlist from the currently loaded one plus
 * four string-array resources, and a SAVE intent writes the loaded playlist to a file. Results
 * travel through the process-wide static loadedPlaylist and through local broadcasts carrying a
 * filename, a playlist id or a status. Every status change goes both to a volatile field and to
 * SharedPreferences, so static helpers can query progress from any context. CANCEL is acted on in
 * onStartCommand on the main thread, where it sets a flag and cancels the loader or expander that
 * the worker checks after each step.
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

public class Audioplayer_1578456099_b7a4f4912d_861e99a68c_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of this service in the process; set by a successful load or expand
	 * and by setLoadedPlaylist, and read by EXPAND, SAVE and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL intent sets it, it stays true for the life of this service instance; nothing
	 * in this class resets it.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1578456099_b7a4f4912d_861e99a68c_PlaylistManager() {
		super("Audioplayer_1578456099_b7a4f4912d_861e99a68c_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here rather than in onHandleIntent because the worker runs queued intents
			// one at a time, so a queued cancel would only arrive after the job it means to stop.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					// Marks the loader cancelled by setting its state directly; the LOAD branch
					// and loadPlaylist check isCancelled after load returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, so onHandleIntent receives it later and
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader left by savePlaylist is not cancelled while status is SAVING; in any other
		// status a running or pending loader is cancelled.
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
		String action;
		String file;
		Playlist playlist = null;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load playlist (in the background)
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent sends 0, which turns
				// the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				// A missing or empty filename ends the job with ERROR_LOADING and an error
				// broadcast, which carries no filename extra when the name is null.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the load returns, so a cancel that arrives mid-load still yields
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// broadcast result
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers that call getLoadedPlaylist see the
						// new playlist; the broadcast itself carries only the filename and id.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the loader ended up cancelled or
					// failed.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the loaded playlist (in the background)
				setStatus(PlaylistStatus.EXPANDING);

				// Read once, so the whole expansion works from one playlist even if
				// setLoadedPlaylist runs meanwhile.
				final Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					playlist = null;
					final String basePlaylistId = basePlaylist.id;
					// Each id defaults to 0 when absent; all four must name string-array
					// resources, since getStringArray throws Resources.NotFoundException for an
					// unknown id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: with the save extra true and no filename, filename is null, the
					// empty-string check passes, and savePlaylist then rejects the null name with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					// expand
					} else if (basePlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
	                        // build finished playlist
	                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
	                        if (expander != null) {
	    						// load resources
	    						final String[] files = res.getStringArray(filesResId);
	    						final String[] titles = res.getStringArray(titlesResId);
	    						final String[] descriptions = res.getStringArray(descriptionsResId);
	    						final String[] trackTypes = res.getStringArray(trackTypesResId);

	                            // The expanded playlist keeps the base playlist's details, extras,
	                            // options and settings.
	                            expander.details = basePlaylist.details;
	                            expander.extras = basePlaylist.extras;
	                            expander.options = basePlaylist.options;
	                            expander.settings = basePlaylist.settings;

	    						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                        }
						}
					}

					// A cancel during addTracks or build is caught here and wins over a playlist
					// that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, not the base one.
                        AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
	                        // broadcast result
	                        final Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Replacing the base playlist means a later SAVE intent writes the
	                        // expanded version.
	                        loadedPlaylist = playlist;
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	                    }
	                    if (saveAfterExpanding) {
	                        // Runs after the EXPANDED broadcast, so status moves on to SAVING and
	                        // then to SAVED or ERROR_SAVING, each with its own broadcast.
	                        savePlaylist(playlist, filename);
	    				}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// No playlist has been loaded or set yet, so there is nothing to expand and
					// the error broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save playlist (in the background)
				setStatus(PlaylistStatus.SAVING);
				final Playlist basePlaylist = loadedPlaylist;
				file = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever loadedPlaylist holds at this moment; a null playlist or a
				// missing filename gives ERROR_SAVING.
				savePlaylist(basePlaylist, file);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
        long now;
        long age;

        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    age = now - loader.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a timestamp 25 hours old
                    // gives an age of 90,000,000, above the limit, so status becomes STALE and
                    // null is returned. A timestamp in the future gives a negative age and is also
                    // stale. A limit of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
				x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist basePlaylist, String file) {
		if (basePlaylist == null || file == null || "".equals(file)) {
			// input error
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for the save, and onDestroy leaves it running while status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(basePlaylist);
		if (loader != null) {
			try {
				loader.save(this, file);
				setStatus(PlaylistStatus.SAVED);
                broadcastSaved(file);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(file, null);
			}
		}
	}

    private void setStatus(PlaylistStatus status) {
        this.status = status;
		// Stored in SharedPreferences so the static read helpers can see progress from any
		// context.
		writeStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String file, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status current at send time, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			broadcast.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
    }

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static Intent createLoadIntent(Context context, String file) {
		Intent intent;

		intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578456099_b7a4f4912d_861e99a68c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		// A max age of 0 disables the staleness check in loadPlaylist, so an old file still loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String PREFS_NAME = "com.elvovex.dj_nofin_asia_remix_offline.Audioplayer_1578456099_b7a4f4912d_861e99a68c.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Actions and broadcasts share the prefix from getActionPrefix; extras use a separate
	 * package-based prefix.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.elvovex.dj_nofin_asia_remix_offline.PlaylistManager" + ".extra.STATUS";
	private static final String EXTRA_FILENAME = "com.elvovex.dj_nofin_asia_remix_offline.PlaylistManager" + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvovex.dj_nofin_asia_remix_offline.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.elvovex.dj_nofin_asia_remix_offline.PlaylistManager" + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.elvovex.dj_nofin_asia_remix_offline.PlaylistManager" + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elvovex.dj_nofin_asia_remix_offline.PlaylistManager" + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvovex.dj_nofin_asia_remix_offline.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvovex.dj_nofin_asia_remix_offline.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvovex.dj_nofin_asia_remix_offline.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the int product fits without overflow before
	 * it widens to long.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	public static String getActionPrefix() {
		return "com.elvovex.dj_nofin_asia_remix_offline.Audioplayer_1578456099_b7a4f4912d_861e99a68c.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName;
		SharedPreferences prefs;

		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so a readStatus right after
				// setStatus sees the new value.
				editor.commit();
			}
		}
	}

}
