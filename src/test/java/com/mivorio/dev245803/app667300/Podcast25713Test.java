/*
 * Tests the Podcast25713 screens, covering the shared play-and-pause walk-through and a remote
 * download that breaks off midway. A local server fails the first request and serves the second in
 * full. The test checks that the failure reason is shown, that no partial file is kept, and that
 * the next play fetches the item again and plays it from cache.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Podcast25713Test {
    @Test
    public void tappedEpisodePlaysAndPausesWithItsStateShown() {
        Screens.playAndPauseTappedEpisode(Podcast25713.class, Podcast25713_Episode.class, "Market street");
    }

    @Test
    public void downloadBrokenOffShowsItsReasonAndIsFetchedAgainOnPlay() throws Exception {
        // Counts requests, so the handler can fail only the first one and the test can check that
        // a second one was made.
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/episode3.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer use chunked encoding, so the client cannot tell from
            // the headers how much data to expect.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[9000]);
            if (requests.incrementAndGet() == 1) {
                exchange.getResponseBody().flush();
                // Throwing after the flush ends the connection without the final chunk. The client
                // has already received the 9000 bytes and then meets an early end of stream.
                throw new IOException("connection lost");
            }
            exchange.close();
        });
        server.start();
        try {
            Host host = new Host();
            String uri = "http://localhost:" + server.getAddress().getPort() + "/episode3.mp3";
            Screens.saveRemotePlaylistToDownload(host, "Podcast25713", uri);
            Podcast25713 list = Screens.open(host, Podcast25713.class, null).get();
            Podcast25713_Episode episode = Screens.open(host, Podcast25713_Episode.class, Screens.tapRow(host, list, 1)).get();

            Screens.click(host, episode, R.id.play);
            AudioCacheService cache = host.service(AudioCacheService.class);
            AudioService service = host.service(AudioService.class);
            assertEquals("Premature EOF", ShadowToast.getTextOfLatestToast());
            assertEquals("Error: Premature EOF", Screens.text(episode, R.id.status_text));
            // A broken download must leave no file at the cache path, and playback must not start.
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(service.isPlaying());

            Screens.click(host, episode, R.id.play);
            // Exactly two requests show that the second play fetched the item again instead of
            // using a partial copy.
            assertEquals(2, requests.get());
            assertEquals(9000, new File(cache.getFilePath(uri)).length());
            assertTrue(service.isPlaying());
            assertTrue(service.isPlayingFromCache());
        } finally {
            server.stop(0);
        }
    }
}
