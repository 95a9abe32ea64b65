/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that serves stubs/tracks.
 * It checks the broadcasts and cache state left by downloads, cancels, deletes, cache switches and
 * merges. Each test gets a fresh LocalBroadcastManager and a receiver that records every broadcast
 * of six actions. A test calls the service and then uses Host.runStartedServices to execute the
 * intent services it started, such as FileDownloader. Work done off those services is polled with
 * await. tearDown destroys each service a test built so their receivers leave the shared manager.
 * The last test exercises AudioCacheMap on its own: its capacity and least-recently-used eviction.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.elvovex.dj_nofin_asia_remix_offline.AudioCacheService.*;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every recorded intent in arrival order; extras filters it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller a test builds, kept so that tearDown can destroy them.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must precede registerReceiver: the reset discards the old manager, and a receiver
        // registered on it would be lost with it.
        Host.resetBroadcasts();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{BROADCAST_LOADED, BROADCAST_SAVED, BROADCAST_DOWNLOADED,
                BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // Lets broadcasts that carry the default category match; intents with no category match in
        // any case.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Port 0 lets the system choose a free port, so base is built from the port actually
        // bound.
        server = Host.serveTracks(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // unregister the receivers of this test's services from the static LocalBroadcastManager
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // A delay of 0 closes the server at once.
        server.stop(0);
    }

    private AudioCacheService newService() {
        // Only created, neither started nor bound; the test calls its methods directly.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    /** A new service switched to the named cache, whose load of the missing file has run. */
    private AudioCacheService serviceOn(String cache) throws Exception {
        AudioCacheService service = newService();
        service.switchCache(cache);
        // switchCache starts a loader for the cache file, and this runs it. The clear then drops
        // whatever that load broadcast, so assertions see only the test's own broadcasts.
        Host.runStartedServices();
        broadcasts.clear();
        return service;
    }

    /** A service on the named cache that has downloaded the URI. */
    private AudioCacheService downloadedOn(String cache, String uri) throws Exception {
        AudioCacheService service = serviceOn(cache);
        service.download(uri);
        Host.runStartedServices();
        broadcasts.clear();
        return service;
    }

    /** The extra of each recorded broadcast with the action. */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 5 s and idles the main looper on each pass, so callbacks
        // that background threads post to it get to run.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void downloadsEachUriThenSavesTheCacheOnce() throws Exception {
        AudioCacheService service = serviceOn("a.cache");
        String uri1 = base + "track1.mp3", uri2 = base + "track2.mp3";
        assertTrue(service.download(uri1));
        assertTrue(service.download(uri2));
        // Both downloads are queued before either runs, and a single SAVED broadcast follows for
        // the pair.
        Host.runStartedServices();
        assertEquals(Arrays.asList(uri1, uri2), extras(BROADCAST_DOWNLOADED, EXTRA_FROM_URI));
        for (String uri : Arrays.asList(uri1, uri2)) {
            assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
            assertTrue(service.isFileCached(uri));
            // The served file is stubs/tracks/<fileNameOf(uri)>, so the cached copy must match it
            // byte for byte.
            assertArrayEquals(bytes(new File("stubs/tracks", AudioCacheService.fileNameOf(uri))),
                    bytes(new File(service.getFilePath(uri))));
        }
        assertEquals(singletonList("a.cache"), extras(BROADCAST_SAVED, EXTRA_FILENAME));
        // Reads the saved file back with a capacity of 10, proving that both entries reached disk.
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("a.cache"), 10);
        assertTrue(saved.isCached(uri1) && saved.isCached(uri2));
    }

    @Test
    public void aCachedUriIsAlreadyInCacheAndNotDownloadedAgain() throws Exception {
        String uri = base + "track3.mp3";
        AudioCacheService service = downloadedOn("b.cache", uri);
        assertTrue(service.download(uri));
        // A cached URI is answered without starting any service.
        assertNull(shadowOf(app).peekNextStartedService());
        // LocalBroadcastManager delivers on the main looper, so the already-in-cache broadcast
        // arrives only after this idle.
        ShadowLooper.idleMainLooper();
        assertEquals(singletonList(uri), extras(BROADCAST_ALREADY_IN_CACHE, EXTRA_FROM_URI));
        assertEquals(singletonList(service.getFilePath(uri)), extras(BROADCAST_ALREADY_IN_CACHE, EXTRA_TO_PATH));
        // a cached request started no download, so the next one still ends in a save
        service.download(base + "track1.mp3");
        Host.runStartedServices();
        assertEquals(singletonList("b.cache"), extras(BROADCAST_SAVED, EXTRA_FILENAME));
        // with overwrite, the cached URI is downloaded again and the downloader is told to overwrite
        assertTrue(service.requestDownload(uri, true, false, null));
        // The overwrite request does start a service, and its intent carries EXTRA_OVERWRITE set
        // to true.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(EXTRA_OVERWRITE, false));
    }

    @Test
    public void anHtmlOrMissingAnswerEndsInError() throws Exception {
        AudioCacheService service = serviceOn("c.cache");
        List<String> uris = Arrays.asList(base + "page.html", base + "missing.mp3");
        for (String uri : uris) {
            service.download(uri);
        }
        Host.runStartedServices();
        assertEquals(uris, extras(BROADCAST_ERROR, EXTRA_FILE));
        // Each error message is the URI, a colon, and the reason: a rejected content type for the
        // HTML page, and the HTTP status for the missing file.
        assertEquals(Arrays.asList(uris.get(0) + ": unacceptable content type text/html",
                uris.get(1) + ": 404 Not Found"), extras(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE));
        assertTrue(extras(BROADCAST_DOWNLOADED, EXTRA_FROM_URI).isEmpty());
        for (String uri : uris) {
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            assertFalse(service.isFileCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            // Neither the final file nor the partial download is left on disk after an error.
            assertFalse(new File(service.getPartialPath(uri)).exists());
        }
    }

    @Test
    public void aCancelBeforeTheDownloadRunsCancelsIt() throws Exception {
        AudioCacheService service = serviceOn("d.cache");
        String uri = base + "track1.mp3";
        service.download(uri);
        // Both calls run before any service does, so the queue holds the download intent and then
        // the cancel intent, in that order.
        service.cancelDownload(uri);
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.elvovex.dj_nofin_asia_remix_offline.FileDownloader.action.CANCEL", cancel.getAction());
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        // Hands the cancel to the same downloader instance before handleIntent runs the download,
        // the order in which a running IntentService would receive them.
        downloader.get().onStartCommand(cancel, 0, 1);
        downloader.handleIntent().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(service.isFileCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(extras(BROADCAST_DOWNLOADED, EXTRA_FROM_URI).isEmpty());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedFlag() throws Exception {
        String uri = base + "track2.mp3";
        AudioCacheService service = downloadedOn("e.cache", uri);
        String path = service.getFilePath(uri);
        assertTrue(new File(path).exists());
        assertTrue(service.deleteCache(uri));
        // The delete finishes away from the intent services, so the test polls instead of running
        // the queue.
        await(() -> !extras(BROADCAST_DELETED, EXTRA_TO_PATH).isEmpty());
        assertEquals(singletonList(path), extras(BROADCAST_DELETED, EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(uri));
        // The entry remains, back at READY, once its file and cached flag are gone.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String uri = base + "track3.mp3";
        AudioCacheService service = downloadedOn("f.cache", uri);
        String path = service.getFilePath(uri);
        assertTrue(service.deleteCache(uri));
        // Destroys the only service straight after the request, yet the delete still completes and
        // broadcasts. The static getCache shows the entry gone.
        services.remove(0).destroy();
        await(() -> !extras(BROADCAST_DELETED, EXTRA_TO_PATH).isEmpty());
        assertFalse(new File(path).exists());
        assertFalse(AudioCacheService.getCache("f.cache").isCached(uri));
    }

    @Test
    public void switchingToASavedCacheLoadsItsEntries() throws Exception {
        String uri = base + "track1.mp3";
        AudioCacheService first = downloadedOn("x.cache", uri);
        first.switchCache("y.cache");
        Host.runStartedServices();
        // Switching away from x.cache saved it, so its file exists for the new service to load.
        assertTrue(app.getFileStreamPath("x.cache").exists());
        // Clears the in-memory registration of x.cache, so the new service must read the entries
        // from the file.
        AudioCacheService.registerCache("x.cache", null);
        broadcasts.clear();
        AudioCacheService service = newService();
        service.switchCache("x.cache");
        // Not cached yet, because the loader has only been started, not run.
        assertFalse(service.isFileCached(uri));
        Host.runStartedServices();
        assertEquals(singletonList("x.cache"), extras(BROADCAST_LOADED, EXTRA_FILENAME));
        assertTrue(service.isFileCached(uri));
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void mergeAndDeleteTakesTheEntriesOfASavedCacheAndDeletesItsFile() throws Exception {
        // This URI is never fetched; the entry is written by hand through setPath and setFlag.
        String uri = "http://tracks.example/m.mp3";
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setPath(uri, "/music/m.mp3");
        saved.setFlag(uri, true);
        File file = app.getFileStreamPath("m.cache");
        saved.save(file);
        AudioCacheService service = serviceOn("n.cache");
        service.mergeAndDeleteCache("m.cache");
        Host.runStartedServices();
        assertEquals(singletonList("m.cache"), extras(BROADCAST_LOADED, EXTRA_FILENAME));
        assertTrue(service.isFileCached(uri));
        assertEquals("/music/m.mp3", service.getFilePath(uri));
        // After the merge, m.cache is no longer registered and its entries live in n.cache.
        assertNull(AudioCacheService.getCache("m.cache"));
        assertTrue(AudioCacheService.getCache("n.cache").isCached(uri));
        // The file is deleted off the main thread, so the test polls for it.
        await(() -> !file.exists());
        // merged once: a second request for the name starts no loader
        service.mergeAndDeleteCache("m.cache");
        // A second merge of the same name starts nothing.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForACacheSwitchedAwayIsRecordedInItsFile() throws Exception {
        AudioCacheService service = serviceOn("p.cache");
        String uri = base + "track2.mp3";
        service.download(uri);
        // Switches before the queued download runs. The result still lands in the p.cache file,
        // and the service now on q.cache has no entry for the URI.
        service.switchCache("q.cache");
        Host.runStartedServices();
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("p.cache"), 10);
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertArrayEquals(bytes(new File("stubs/tracks/track2.mp3")), bytes(new File(saved.getFilePath(uri))));
        assertEquals(singletonList(uri), extras(BROADCAST_DOWNLOADED, EXTRA_FROM_URI));
        assertFalse(service.hasCacheEntry(uri));
    }

    @Test
    public void aFullMapDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, and a listener that records each eviction as key, path and ok.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getFilesDir(), "t" + i + ".mp3");
            Files.write(files[i].toPath(), new byte[]{1});
            if (i == 2) {
                // Touching k0 before k2 is added makes k1 the least recently used. Adding k2 then
                // exceeds the capacity of 2, which evicts k1 and deletes t1.mp3.
                map.getItem("k0"); // k0 is now used more recently than k1
            }
            map.setPath("k" + i, files[i].getPath());
            map.setFlag("k" + i, true);
        }
        // The eviction and its file delete finish asynchronously, so the test polls for the
        // callback.
        await(() -> !deleted.isEmpty());
        assertEquals(singletonList("k1 " + files[1].getPath() + " true"), deleted);
        assertFalse(map.hasEntry("k1"));
        assertFalse(files[1].exists());
        assertTrue(map.hasEntry("k0") && map.hasEntry("k2"));
        assertTrue(files[0].exists() && files[2].exists());
    }
}
