/*
 * Drives the player activity under Robolectric. Setup binds an AudioCacheService built ahead of
 * time, sets up the activity and runs its started services. It then lays out the track grid at
 * 1080 by 1920 and taps the first cell, which leaves progress dialog 3 open. Each test then takes
 * one path: serve the track on port 8000 so the tags dialog 2 appears, run the services with no
 * server so the download fails and a toast shows, or let 20 seconds of looper time pass so the
 * dialog shows only the name and path. The last two tests check the span count
 * ColumnGridLayoutManager computes for a grid twice the screen width, on a phone and on a large
 * screen.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * This URI names port 8000, so the stub server must bind that port, not a free one.
     */
    private static final String TRACK = "http://127.0.0.1:8000/track1.mp3";

    private Audioplayer_1578456099_b7a4f4912d_861e99a68c player;

    @Before
    public void startAndTapTheFirstTrack() throws Exception {
        Host.resetBroadcasts();
        Host.bindAudioCache();
        player = Robolectric.buildActivity(Audioplayer_1578456099_b7a4f4912d_861e99a68c.class).setup().get();
        Host.runStartedServices();
        RecyclerView grid = player.findViewById(R.id.track_grid);
        // The grid has no children until it is measured and laid out, and getChildAt(0) would then
        // return null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String dialogMessage() {
        Dialog dialog = shadowOf(player).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void tapShowsTheTagsOfTheDownloadedFile() throws Exception {
        // A map of capacity 1 gives the same download path the service will write to. That lets
        // metadata be registered for the path before the file exists, and the shadow retriever
        // returns it when reading that path.
        String file = new AudioCacheMap(1, null).newDownloadPath(TRACK);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub DJ");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Sessions");
        HttpServer server = Host.serveTracks(8000);
        try {
            Host.runStartedServices();
        } finally {
            // Stopped in finally, so a failed run does not leave port 8000 bound for later tests.
            server.stop(0);
        }
        assertTrue(new File(file).isFile());
        // Polls for up to 5 s for dialog 2, idling the main looper so the tags result can post and
        // show.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(player).getDialogById(2) == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        String message = dialogMessage();
        assertTrue(message, message.contains("Artist: Stub DJ\nAlbum: Stub Sessions"));
        assertTrue(message, message.contains("Path: " + TRACK));
    }

    @Test
    public void failedDownloadClosesTheProgressAndToasts() throws Exception {
        assertTrue(shadowOf(player).getDialogById(3).isShowing());
        Host.runStartedServices();
        // Once the failed download has run, the progress dialog is gone.
        assertNull(shadowOf(player).getDialogById(3));
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeOutShowsNameAndPathOnly() {
        // Advances the main looper by 20 seconds so the info timeout fires before any download has
        // run.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // Name, four empty tag fields, then the path: tags were never read.
        assertEquals(player.getString(R.string.track_info, "Opening Mix", "", "", "", "", TRACK), dialogMessage());
    }

    @Test
    public void gridKeepsTheDefaultSpanCountOnAPhone() {
        assertEquals(2, spanCountForTwiceTheScreenWidth());
    }

    @Test
    @Config(qualifiers = "large")
    public void gridWidensToTheColumnNearestTheReferenceOnATablet() {
        // The large qualifier makes isTablet true, so the span count widens from 2 to 4.
        assertEquals(4, spanCountForTwiceTheScreenWidth());
    }

    private static int spanCountForTwiceTheScreenWidth() {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        // Lays the view out at twice the screen width, so the tablet case has room for more
        // columns.
        view.layout(0, 0, 2 * ScreenUtils.getScreenWidth(view.getContext()), 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        // Sets the view reference directly, since no layout pass attaches the manager to the view.
        manager.recyclerViewRef = new WeakReference<>(view);
        return manager.computeSpanCount(2);
    }
}
