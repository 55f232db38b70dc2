/*
 * Tests the audio cache service against a local HTTP server: one path returns a short body with an
 * audio content type, the other returns 404 with no body. Each call on the service is followed by
 * Host.run, so that the started intents and main-looper work complete. The receiver registered in
 * setUp captures, in order, the broadcasts the service sends. Assertions then read the newest
 * broadcast of an action and the service's status for each URI.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.mivorio.dev245803.app667300.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev245803.app667300.extra.";
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free loopback port; url reads it back, so no test
        // depends on a fixed port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/episode.mp3", exchange -> {
            byte[] body = "not really mp3 data".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/gone.mp3", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent matches only if every category it carries is in the filter, so adding the
        // default category lets broadcasts tagged with it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Searches from the end so the newest broadcast of that action wins; when none matches, the
     * error message lists every captured intent.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(BROADCAST + action)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + action + " in " + broadcasts);
    }

    @Test
    public void downloadsIntoTheCacheThenDeletesTheFile() throws Exception {
        String uri = url("/episode.mp3");
        // Only the third argument is true, and the DOWNLOADED broadcast's AUTOPLAY extra reads
        // true, so that argument is carried through to it.
        assertTrue(cache.requestDownload(uri, false, true));
        host.run();

        Intent downloaded = last("DOWNLOADED");
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // TO_PATH names the local copy, whose bytes must equal the server's body exactly.
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("not really mp3 data", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isDownloaded(uri));

        assertTrue(cache.deleteDownload(uri));
        host.run();
        assertEquals(uri, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        // After deletion the URI goes back to READY instead of losing its entry.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void serverErrorMarksTheDownloadFailed() {
        String uri = url("/gone.mp3");
        // The 404 response has no body (length -1); it must surface as an ERROR broadcast whose
        // message contains the status code.
        cache.requestDownload(uri, false, false);
        host.run();

        Intent error = last("ERROR");
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void positionsAndStatesSurviveSwitchingCacheFiles() throws Exception {
        // A file that cannot be read (a state this app does not know) loads as an empty cache.
        Parcel unknown = Parcel.obtain();
        unknown.writeInt(1);
        unknown.writeString("track");
        unknown.writeString("UNKNOWN_STATE");
        // The raw parcel bytes are written into the files directory under the same name that is
        // passed to playAudio below.
        Files.write(new File(host.app.getFilesDir(), "A_cache.dat").toPath(), unknown.marshall());
        cache.playAudio("A_cache.dat");
        host.run();
        assertEquals("A_cache.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // This position and state for "track" exist only in memory for file A until switching
        // files saves them.
        cache.setStatusAndProgress("track", 42000, CacheItem.CacheState.PAUSED);

        cache.playAudio("B_cache.dat");
        host.run();
        // Switching to B first saves A, then loads B; B has no entry for the track, so its
        // progress reads -1.
        assertEquals("A_cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("B_cache.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(-1, cache.getProgress("track"));

        cache.playAudio("A_cache.dat");
        host.run();
        // Loading A again restores 42000 and PAUSED, which shows that the switch to B wrote them
        // out.
        assertEquals(42000, cache.getProgress("track"));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus("track"));
    }
}
