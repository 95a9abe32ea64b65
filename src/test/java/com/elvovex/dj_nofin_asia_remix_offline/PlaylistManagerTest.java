/*
 * Runs the playlist manager intent services under Robolectric and checks the local broadcasts they
 * send and the status each one stores. The checks cover expanding resource arrays into a playlist,
 * saving it to a file and loading it back, across the four managers. Each manager is described by
 * an M record holding its service class, prefixes and accessors, so the shared helpers build
 * intents and receivers for any of them. Every service run goes through record, which registers a
 * receiver for the five broadcast names, runs the step, then idles the main looper so queued
 * broadcasts arrive before it unregisters. Every manager's playlist is cleared before each test.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Drives the four playlist managers through their intents, as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared middle of every extra key; EXAMPLE and ELVOVEX differ only in the leading segment,
     * and helpers append a name such as FILENAME or STATUS.
     */
    private static final String EXTRA = ".dj_nofin_asia_remix_offline.PlaylistManager.extra.";
    private static final String EXAMPLE = "com.example" + EXTRA;
    private static final String ELVOVEX = "com.elvovex" + EXTRA;
    /**
     * One day in milliseconds, the unit used both for file modification times and for the max-age
     * extra.
     */
    private static final long DAY = 86400000L;

    /**
     * Everything the tests need from one manager: its service class, its action and broadcast
     * prefix, its extra-key prefix, and functions to read its stored status and to get or set its
     * in-memory playlist.
     */
    private record M(Class<? extends IntentService> cls, String prefix, String extra,
                     Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> get, Consumer<Playlist> set) {
    }

    /**
     * Single-manager tests use PM alone and read its extras through the PlaylistManager constants
     * directly.
     */
    private static final M PM = new M(PlaylistManager.class, PlaylistManager.getActionPrefix(), EXAMPLE,
            PlaylistManager::readStatus, PlaylistManager::getCurrentPlaylist, PlaylistManager::setCurrentPlaylist);
    /**
     * Two managers take the com.example extra prefix and two the com.elvovex one, so every intent
     * and lookup goes through the record's own extra prefix.
     */
    private static final M[] ALL = {PM,
            new M(Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager.class,
                    Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager.getPrefix(), EXAMPLE,
                    Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager::readStatus,
                    Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1578446661_e836b8b787_ac1bcdba97_PlaylistManager::setCurrentPlaylist),
            new M(Audioplayer_1578456099_b7a4f4912d_861e99a68c_PlaylistManager.class,
                    Audioplayer_1578456099_b7a4f4912d_861e99a68c_PlaylistManager.getActionPrefix(), ELVOVEX,
                    Audioplayer_1578456099_b7a4f4912d_861e99a68c_PlaylistManager::readStatus,
                    Audioplayer_1578456099_b7a4f4912d_861e99a68c_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1578456099_b7a4f4912d_861e99a68c_PlaylistManager::setLoadedPlaylist),
            new M(Audioplayer_1598767728_31d106a55e_PlaylistManager.class,
                    Audioplayer_1598767728_31d106a55e_PlaylistManager.getActionPrefix(), ELVOVEX,
                    Audioplayer_1598767728_31d106a55e_PlaylistManager::readStatus,
                    Audioplayer_1598767728_31d106a55e_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1598767728_31d106a55e_PlaylistManager::setLoadedPlaylist)};

    /**
     * Like Runnable but allowed to throw checked exceptions, so record can wrap service calls
     * directly.
     */
    private interface Step {
        void run() throws Exception;
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears broadcast state held by Host and sets every manager's playlist to null, so no test
     * sees a playlist left by an earlier one.
     */
    @Before
    public void reset() throws Exception {
        Host.resetBroadcasts();
        for (M m : ALL) {
            m.set().accept(null);
        }
    }

    @Test
    public void expandSavesAndLoadReadsBack() throws Exception {
        // Expand fills the current playlist, so one must be set first; with the save flag on, one
        // run yields EXPANDED then SAVED in that order.
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        List<Intent> got = run(PM, expand(PM, "list.json"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(got));
        assertEquals("id", got.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        assertEquals(expected(), rows(PlaylistManager.getCurrentPlaylist()));
        assertTrue(app.getFileStreamPath("list.json").exists());

        // Clearing the playlist first makes the rows checked after loading come from the file, not
        // from memory.
        PlaylistManager.setCurrentPlaylist(null);
        got = run(PM, PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals(List.of("PLAYLIST_LOADED"), names(got));
        assertEquals("id", got.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertEquals(expected(), rows(PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void oldFileIsStale() throws Exception {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        run(PM, intent(PM, "SAVE", "old.json"));
        // Backdates the saved file by two days so it is older than the one-day max age passed to
        // the load below.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * DAY));
        List<Intent> got = run(PM, intent(PM, "LOAD", "old.json").putExtra(PlaylistManager.EXTRA_MAX_AGE, DAY));
        assertNotLoaded(got, PlaylistStatus.STALE);
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        assertNotLoaded(run(PM, PlaylistManager.createLoadIntent(app, "missing.json")), PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void saveWithoutPlaylistFails() throws Exception {
        // The playlist is still null from reset, so saving ends in ERROR, with ERROR_SAVING in
        // both the broadcast and the stored status.
        List<Intent> got = run(PM, intent(PM, "SAVE", "none.json"));
        assertEquals(List.of("ERROR"), names(got));
        assertEquals("ERROR_SAVING", got.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelBeforeExpand() throws Exception {
        for (M m : ALL) {
            m.set().accept(new Playlist.PlaylistExpander("id", "name").build());
            // The controller is built with the expand intent but only created, so the cancel
            // intent reaches onStartCommand first; handleIntent then processes the expand, which
            // must report CANCELLED_EXPANDING and write no file.
            IntentServiceController<? extends IntentService> c =
                    Robolectric.buildIntentService(m.cls(), expand(m, "cancelled.json")).create();
            List<Intent> got = record(m, () -> {
                c.get().onStartCommand(intent(m, "CANCEL", null), 0, 1);
                c.handleIntent();
            });
            assertEquals(List.of("ERROR"), names(got));
            // Keys are built from the record's extra prefix because the managers do not share one.
            assertEquals("id", got.get(0).getStringExtra(m.extra() + "PLAYLIST_ID"));
            assertEquals("CANCELLED_EXPANDING", got.get(0).getStringExtra(m.extra() + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status().apply(app));
            assertFalse(app.getFileStreamPath("cancelled.json").exists());
        }
    }

    @Test
    public void eachManagerLoadsWhatAnotherSaved() throws Exception {
        for (M saver : ALL) {
            // Naming both file and playlist id after the saver class keeps each round's file apart
            // and lets each loader prove by id that it read this saver's file.
            String file = saver.cls().getSimpleName() + ".json";
            saver.set().accept(new Playlist.PlaylistExpander(file, "name").build());
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(run(saver, expand(saver, file))));
            assertEquals(PlaylistStatus.SAVED, saver.status().apply(app));
            // After each saver's expand, the playlist reachable through AudioService must hold the
            // same rows.
            assertEquals(expected(), rows(AudioService.getPlaylist()));
            for (M loader : ALL) {
                if (loader != saver) {
                    // Clearing the loader's playlist forces the id and rows checked below to come
                    // from the saver's file.
                    loader.set().accept(null);
                    assertEquals(List.of("PLAYLIST_LOADED"), names(run(loader, intent(loader, "LOAD", file))));
                    assertEquals(PlaylistStatus.FRESH, loader.status().apply(app));
                    assertEquals(file, loader.get().get().id);
                    assertEquals(expected(), rows(loader.get().get()));
                }
            }
        }
    }

    /**
     * The action is prefix + "action." + name, so SAVE becomes the manager's prefix followed by
     * action.SAVE, sent explicitly to its class; a null file puts a null FILENAME extra.
     */
    private Intent intent(M m, String action, String file) {
        return new Intent(m.prefix() + "action." + action, null, app, m.cls()).putExtra(m.extra() + "FILENAME", file);
    }

    /**
     * Points the manager at the four parallel track arrays and asks it to save right after
     * expanding.
     */
    private Intent expand(M m, String file) {
        return intent(m, "EXPAND", file)
                .putExtra(m.extra() + "FILES_RES_ID", R.array.track_files)
                .putExtra(m.extra() + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(m.extra() + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(m.extra() + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(m.extra() + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Starts the service through the application and has Host run started services inside record,
     * so every broadcast sent is captured.
     */
    private List<Intent> run(M m, Intent intent) throws Exception {
        return record(m, () -> {
            app.startService(intent);
            Host.runStartedServices();
        });
    }

    /**
     * Collects the manager's broadcasts in arrival order and returns them once the step and the
     * looper have finished.
     */
    private List<Intent> record(M m, Step step) throws Exception {
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Android matches when the intent's categories are a subset of the filter's, so broadcasts
        // with or without DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : List.of("ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED")) {
            filter.addAction(m.prefix() + "broadcast." + name);
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, filter);
        try {
            step.run();
            // LocalBroadcastManager delivers sendBroadcast on the main looper, so idling it
            // flushes pending broadcasts into got before the receiver goes.
            ShadowLooper.idleMainLooper();
        } finally {
            // Unregistering in finally keeps a failing step from leaving a receiver that would
            // catch later tests' broadcasts.
            broadcasts.unregisterReceiver(receiver);
        }
        return got;
    }

    private static List<String> names(List<Intent> broadcasts) {
        // Keeps the text after the last dot, e.g. an action ending in broadcast.PLAYLIST_SAVED
        // yields PLAYLIST_SAVED.
        return broadcasts.stream().map(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).toList();
    }

    private void assertNotLoaded(List<Intent> got, PlaylistStatus status) {
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), names(got));
        assertEquals(status.name(), got.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(status, PlaylistManager.readStatus(app));
    }

    /**
     * Builds the expected rows by zipping the four arrays index by index in
     * title|file|description|type order, the same order rows() uses; the length check pins the
     * fixture at three tracks.
     */
    private List<String> expected() {
        Resources r = app.getResources();
        String[][] a = {r.getStringArray(R.array.track_titles), r.getStringArray(R.array.track_files),
                r.getStringArray(R.array.track_descriptions), r.getStringArray(R.array.track_types)};
        assertEquals(3, a[0].length);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a[0].length; i++) {
            rows.add(String.join("|", a[0][i], a[1][i], a[2][i], a[3][i]));
        }
        return rows;
    }

    private static List<String> rows(Playlist p) {
        return p.tracks.stream().map(t -> String.join("|", t.name, t.path, t.description, t.trackType)).toList();
    }
}
