package com.elvovex.dj_nofin_asia_remix_offline;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests what Android does for the app: runs the intent services it starts and
 * delivers the broadcasts; also serves stubs/tracks as the track server.
 */
final class Host {
    private Host() {
    }

    /**
     * Drops the broadcast manager that Robolectric keeps between tests, and with it the receivers
     * of the activities and services that earlier tests left running.
     */
    static void resetBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Creates the audio cache service and hands it to whoever binds it, as Android would.
     */
    static void bindAudioCache() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), service.onBind(null));
    }

    /**
     * Runs every started intent service, in order, until none is left (a bound service, which
     * Robolectric lists too, is passed over).
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /**
     * Serves stubs/tracks on 127.0.0.1 at the port (0 for any); /page.html answers as HTML.
     */
    static HttpServer serveTracks(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File("stubs/tracks", name);
            byte[] body = name.equals("page.html") ? "<html></html>".getBytes()
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
