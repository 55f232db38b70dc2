/*
 * Tests the Podcast25711 list screen and its episode screen under Robolectric, covering playlist
 * loading and saving, row context menus, the options menu, player buttons, streaming with seeking,
 * title contrast and icons, the paused position shown on return, and download-and-play from a
 * local HTTP server. Each test drives the screens through Screens helpers, which run the host
 * after every open, click or tap. The helpers titles, statuses and contextMenu turn menus and rows
 * into strings, so one assertion can check a whole menu or list.
 */
package com.mivorio.dev245803.app667300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Podcast25711JobsTest {
    /**
     * Receivers strip this prefix, so broadcasts are compared by short names such as
     * PLAYLIST_SAVED.
     */
    private static final String MANAGER = "com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.";
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets a fresh host and an
     * empty broadcast list.
     */
    private final Host host = new Host();
    private final List<String> managerBroadcasts = new ArrayList<>();

    /**
     * Joins the item titles in menu order in List.toString form, for example "[Pause, Stop,
     * Rewind]". An empty menu gives "[]".
     */
    private String titles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles.toString();
    }

    /**
     * Screens.list measures and lays out the recycler first, so the rows exist as children. Only
     * laid-out children are read, and an empty status shows as an empty slot, as in "[, Playing,
     * ]".
     */
    private String statuses(Podcast25711 list) {
        RecyclerView rows = Screens.list(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(Screens.text(rows.getChildAt(i), R.id.status));
        }
        return texts.toString();
    }

    /**
     * Builds the menu a long press on the row would show, by letting the row fill a fresh
     * ContextMenuBuilder tied to the activity.
     */
    private ContextMenuBuilder contextMenu(Podcast25711 list, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        Screens.list(list).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    @Test
    public void playlistIsExpandedSavedThenLoadedAndRefreshed() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(MANAGER + action);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so broadcasts sent with CATEGORY_DEFAULT would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only the four MANAGER actions, so every action here starts
                // with the prefix and the substring is the short name.
                managerBroadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
        ActivityController<Podcast25711> first = Screens.open(host, Podcast25711.class, null);
        // With no saved file, the order must be not-loaded, then expanded, then saved.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        assertTrue(new File(host.app.getFilesDir(), "Podcast25711_playlist.json").exists());
        // The first screen is destroyed and the host run before the second opens, so the second
        // open reads the file the first one saved.
        first.pause().stop().destroy();
        host.run();

        managerBroadcasts.clear();
        Podcast25711 again = Screens.open(host, Podcast25711.class, null).get();
        // Only the first broadcast is checked, since loading is the step that must come before
        // anything else.
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        assertEquals(3, Screens.list(again).getAdapter().getItemCount());

        managerBroadcasts.clear();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Toolbar actionBar = (Toolbar) again.findViewById(R.id.action_bar);
        // This is checked before host.run(), while the refresh is still pending, so the action
        // view must already be showing.
        assertTrue(MenuItemCompat.getActionView(actionBar.getMenu().findItem(R.id.refresh)).isShown());
        host.run();
        // A refresh expands and saves again but sends no load broadcast.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        assertEquals(3, Screens.list(again).getAdapter().getItemCount());
    }

    @Test
    public void rowContextMenuPlaysAndStopsTheItem() {
        Podcast25711 list = Screens.open(host, Podcast25711.class, null).get();
        AudioService service = host.service(AudioService.class);
        // Row 0 is idle here, so its menu offers only Play.
        ContextMenuBuilder menu = contextMenu(list, 0);
        assertEquals("Waking up early", menu.getHeaderTitle().toString());
        assertEquals("[Play]", titles(menu));

        list.onContextItemSelected(menu.getItem(0));
        host.run();
        assertTrue(service.isPlaying());
        RecyclerView rows = Screens.list(list);
        assertEquals(android.view.View.VISIBLE, rows.getChildAt(0).findViewById(R.id.play_marker).getVisibility());

        // The menu is rebuilt because its items depend on the player state. Item 1 of "[Pause,
        // Stop, Rewind]" is Stop.
        menu = contextMenu(list, 0);
        assertEquals("[Pause, Stop, Rewind]", titles(menu));
        list.onContextItemSelected(menu.getItem(1));
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void optionsMenuAndPlayerButtons() {
        Podcast25711 list = Screens.open(host, Podcast25711.class, null).get();
        AudioService service = host.service(AudioService.class);
        Screens.click(host, list, R.id.play);
        assertTrue(service.isPlaying());
        Screens.click(host, list, R.id.next);
        assertEquals(1, service.currentTrackIndex);
        // Next moves the service to index 1, and only that row shows Playing.
        assertEquals("[, Playing, ]", statuses(list));
        Screens.click(host, list, R.id.pause);
        Screens.click(host, list, R.id.prev);
        assertEquals(0, service.currentTrackIndex);
        // After pause and prev, row 0 plays again and row 1 keeps Paused.
        assertEquals("[Playing, Paused, ]", statuses(list));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // getNextStartedActivity removes the intent it returns, so each later check reads the
        // activity started by the item just selected. The default of -1 makes a missing extra
        // fail.
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(service.isStopped());
        // Stop clears row 0's status, but row 1 keeps Paused.
        assertEquals("[, Paused, ]", statuses(list));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(LauncherActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void streamedEpisodeShowsStreamingAndKeepsTheSoughtPosition() {
        // Row 2 is remote; the default play mode streams it.
        Podcast25711 list = Screens.open(host, Podcast25711.class, null).get();
        // The intent returned by tapping row 2 is used to open the episode screen.
        Podcast25711_Episode episode = Screens.open(host, Podcast25711_Episode.class, Screens.tapRow(host, list, 2)).get();
        Screens.click(host, episode, R.id.play);
        assertEquals("Streaming", Screens.text(episode, R.id.status_text));
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.buttons).createContextMenu(menu);
        // While the item is streaming, the buttons' context menu offers no Stream entry.
        assertFalse(titles(menu).contains("Stream"));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser set to true stands for a user drag to 30000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, seekBar.getProgress());
        // The sought position is stored in the cache service under the current item's uri.
        assertEquals(30000, host.service(AudioCacheService.class).getProgress(host.service(AudioService.class).getCurrentItem().uri));
    }

    /**
     * A Drawable's bounds start out empty, so setBounds is needed before draw. Rendering both
     * icons to the same 24 by 24 size lets sameAs compare them pixel by pixel.
     */
    private static Bitmap icon(Activity activity, int id) {
        Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 24, 24);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void episodeTitleIsReadableAndTintedPlayAndPauseDiffer() {
        Podcast25711 list = Screens.open(host, Podcast25711.class, null).get();
        Podcast25711_Episode episode = Screens.open(host, Podcast25711_Episode.class, Screens.tapRow(host, list, 0)).get();
        int header = ((ColorDrawable) episode.findViewById(R.id.episode_header).getBackground()).getColor();
        int title = ((TextView) episode.findViewById(R.id.title_text)).getCurrentTextColor();
        // ColorUtils.calculateContrast throws if the background is translucent, so the header
        // colour must be opaque. The value 4.5 is the WCAG AA minimum for normal text.
        assertTrue(ColorUtils.calculateContrast(title, header) >= 4.5);
        assertFalse(icon(episode, R.id.play).sameAs(icon(episode, R.id.pause)));
    }

    @Test
    public void pausedPositionShowsOnTheListAfterReturning() {
        ActivityController<Podcast25711> list = Screens.open(host, Podcast25711.class, null);
        Screens.pauseFirstEpisodeAtHalfAMinute(host, list, Podcast25711_Episode.class);
        assertEquals("Paused at 0:30", Screens.text(Screens.list(list.get()).getChildAt(0), R.id.status));
    }

    @Test
    public void downloadAndPlayFetchesTheRemoteItemThenPlaysIt() throws Exception {
        // Port 0 lets the system pick a free port on loopback. A backlog of 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/episode3.mp3", exchange -> {
            byte[] body = new byte[2048];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length matches the body, so the client reads exactly 2048 bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://localhost:" + server.getAddress().getPort() + "/episode3.mp3";
            // Saves a playlist with one asset and one remote item at this uri, and sets the play
            // mode to DOWNLOAD_AND_PLAY before the list opens.
            Screens.saveRemotePlaylistToDownload(host, "Podcast25711", uri);

            Podcast25711 list = Screens.open(host, Podcast25711.class, null).get();
            assertEquals("Remote", Screens.text(Screens.list(list).getChildAt(1), R.id.title));
            Podcast25711_Episode episode = Screens.open(host, Podcast25711_Episode.class, Screens.tapRow(host, list, 1)).get();
            assertEquals("No description", Screens.text(episode, R.id.description_text));
            Screens.click(host, episode, R.id.play);

            AudioService service = host.service(AudioService.class);
            AudioCacheService cache = host.service(AudioCacheService.class);
            assertTrue(cache.isDownloaded(uri));
            assertTrue(new File(cache.getFilePath(uri)).exists());
            assertTrue(service.isPlaying());
            assertEquals(uri, service.getCurrentItem().uri);
            // Playing from cache and not streaming show that the download finished before playback
            // began.
            assertTrue(service.isPlayingFromCache());
            assertFalse(service.isStreaming());
        } finally {
            // Runs even when an assertion fails, so the port is freed.
            server.stop(0);
        }
    }
}
