/*
 * Loads a playlist file on a background worker thread, can expand the loaded playlist with tracks
 * taken from string-array resources, and can save it back to a file, reporting each outcome as a
 * local broadcast. The playlist is held in a static field, so a LOAD has to store one before an
 * EXPAND or SAVE has anything to work on, and an EXPAND replaces it with the expanded result. Each
 * status change goes both to a volatile field and to SharedPreferences, so other components can
 * query progress through the static read helpers. CANCEL is handled in onStartCommand on the main
 * thread, where it sets flags that the worker thread checks between steps.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Initialize and expand playlists in the background
public class Audioplayer_1598767728_31d106a55e_PlaylistManager extends IntentService {

	private static final String TAG = "Audioplayer_1598767728_31d106a55e_PlaylistManager";
	
	private static final Class<?> CLS = Audioplayer_1598767728_31d106a55e_PlaylistManager.class;
	private static final String PLAYER_PACKAGE = "com.elvovex.dj_nofin_asia_remix_offline" + ".Audioplayer_1598767728_31d106a55e";
	private static final String ACTION_PREFIX = PLAYER_PACKAGE + ".PlaylistManager.";
	/**
	 * Drops the trailing dot from ACTION_PREFIX, so "...PlaylistManager." becomes the preferences
	 * file name "...PlaylistManager".
	 */
	private static final String STATUS_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS_PREFERENCES_KEY = "STATUS";
	private static final String PACKAGE_PREFIX = "com.elvovex.dj_nofin_asia_remix_offline" + ".";
	
	// Extra fields
	public static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extra fields for expansion resources IDs
	public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts
	public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// Keep a loaded playlist between instances
	private static Playlist loadedPlaylist = null;
	
	// Status of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a CANCEL intent and never reset afterwards, so any LOAD or EXPAND
	 * this instance handles later reports a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * A max age of 0 turns off the age check, so any successfully read file counts as fresh; an
	 * intent without this extra falls back to one day in onHandleIntent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, CLS);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored text is an enum name written by
	 * saveStatus, which is what lets valueOf map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCES_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so other components see the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCES_KEY, status);
	}

	/** Loads a playlist.
	 * 
	 * @param filename
	 * The bundled playlist file to load.
	 * @param maxAge
	 * The maximum age of a valid playlist, in milliseconds.
	 * If zero or negative, age has no effect.
	 * @return The playlist that was loaded; otherwise null. */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
		}
		else try {
			// Taken before the load, so the age is measured from the start of the call. For
			// example, a timestamp 2 hours old with a one-day limit gives 7,200,000 ≤ 86,400,000,
			// which is FRESH; a timestamp in the future gives a negative age, which is STALE.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// If the loader is cancelled or failed, the playlist stays null and the status is left
			// at LOADING for the caller to report.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long playlistAge = now - loader.timestamp;
				if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent stores the playlist and
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e2) {
			e2.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	public Audioplayer_1598767728_31d106a55e_PlaylistManager() {
		super(TAG);
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a CANCEL takes effect while the
	 * worker is still busy with an earlier intent; the CANCEL is still queued through super and is
	 * a no-op in onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is not cancelled while the status is SAVING, because savePlaylist reuses the
	 * loader field to write the file.
	 */
	@Override public void onDestroy() {
		
		// If a loader is in progress, cancel it
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// If an expander is in progress, cancel it
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/** Handles an intent in a background thread.
	 * 
	 * @param intent
	 * The intent defining the action to take.  This may be null? */
	@Override protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String loadedFilename = null;
				
				loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent has no max-age extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename ends with ERROR_LOADING without any load being
				// tried.
				if (loadedFilename == null || "".equals(loadedFilename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(loadedFilename, null);

				}
				else {
					
					Playlist loadedPlaylist = loadPlaylist(loadedFilename, maxAge);
					
					// The cancel check comes before the null check, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(loadedFilename, null);

					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast, so a receiver can fetch the playlist at
							// once through getLoadedPlaylist.
							setLoadedPlaylist(loadedPlaylist);
							
							loadedIntent.putExtra(EXTRA_FILENAME, loadedFilename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						
						// Broadcast a PLAYLIST_NOT_LOADED message
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a failed loader.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, loadedFilename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist result = null;
				boolean saveAfterExpanding = false;
				String filename = null;
				
				Playlist loadedPlaylist = getLoadedPlaylist();
				
				if (loadedPlaylist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);

				}
				else {
					String playlistId = loadedPlaylist.id;
					// Each ID defaults to 0 when its extra is missing, so the caller has to supply
					// all four for getStringArray to find arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename lets the flag through,
					// and savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename))? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					// Let's expand this thing!
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, loadedPlaylist.id);
						return;

					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources == null) {
						}
						else {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carries the loaded playlist's details, extras, options and
								// settings over to the expanded build.
								expander.details = loadedPlaylist.details;
								expander.extras = loadedPlaylist.extras;
								expander.options = loadedPlaylist.options;
								expander.settings = loadedPlaylist.settings;
								result = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build()
								;
							}
						}
					}
				
					// A null expander here means no expansion was tried; with a null result it
					// falls through to ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (result == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
						else {
							
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(result);
							
							if (result != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces the stored one, so a later SAVE
								// writes the expanded version.
								setLoadedPlaylist(result);
								
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							
							// Runs on the same worker thread after the EXPANDED broadcast and
							// sends its own SAVED or ERROR broadcast.
							if (saveAfterExpanding) {
								savePlaylist(result, filename);
							}
						}
					}
					else {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);

					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				Playlist loadedPlaylist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
				
			}
			else if (ACTION_CANCEL.equals(action)) {
				
				// Nothing to do; cancelled in onStartCommand()
				
			}
		}
	}
	
	/**
	 * The status extra lets receivers tell which stage failed; the filename and ID extras are
	 * added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			
		}
		else {
			setStatus(PlaylistStatus.SAVING);
		
			boolean error = false;
			// Assigning the field lets onDestroy see this loader, and the SAVING status keeps
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
			}
			else try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				error = true;
			}

			if (error) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
