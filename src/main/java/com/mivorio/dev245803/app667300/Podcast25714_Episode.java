/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * or delete it. The activity binds to AudioService for playback and to AudioCacheService for
 * download status and saved positions, and it listens for broadcasts from the player, the cache
 * and the file downloader. Those inputs all feed a small set of helpers: loadTrack fills the
 * header, syncSeekBar and progressUpdater move the slider, setStatusState writes the status line,
 * and updateDownloadMenu toggles the menu items. Bindings and receivers are created in onStart and
 * released in onStop, so the service fields are null outside that window and most uses check them
 * first. The episode shown is identified by trackIndex within playlist.
 */
package com.mivorio.dev245803.app667300;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev245803.app667300.AudioService.PlayerState;
import com.mivorio.dev245803.app667300.CacheItem.CacheState;

import java.util.Date;

public class Podcast25714_Episode extends MivorioActivity {

    /**
     * Nothing in this class assigns this flag. While it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and onCreateContextMenu leaves out the two download
     * entries.
     */
    private static boolean downloadsEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu instead of
     * pinning it to the toolbar.
     */
    private boolean showShareItem = false;

    /**
     * -1 means the index has not been looked up yet. onCreate resolves it once through
     * ActivityIndexHelper, and the value is used only to fetch an activity title.
     */
    int podcastId = -1;

    /**
     * Position of the shown episode in playlist, or -1 when none is loaded. Only loadTrack changes
     * it, and only for an index that has an item. onSaveInstanceState stores it under "Track" so
     * it survives recreation.
     */
    private int trackIndex = -1;
    /**
     * Playlist the screen reads from. It comes from Podcast25714_PlaylistManager, or it is
     * replaced by the service's own instance when audioConnection finds that the service already
     * holds the same list.
     */
    private Playlist playlist;
    private ProgressBar downloadProgress;
    private TextView statusView;
    /**
     * Shared by every instance and created once in the static block. isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper;

    static {
        navigationHelper = new MivorioActivity.NavigationHelper();
    }

    /**
     * Set in audioConnection.onServiceConnected and cleared on disconnect and in onStop. Any code
     * that runs between bindings sees null.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected and cleared on disconnect and in onStop. Download
     * status, saved positions and the download menus all depend on it.
     */
    private AudioCacheService audioCacheService;

    /**
     * True once bindService has been called, even before the connection arrives. onStart uses it
     * to avoid binding twice, and onStop uses it to unbind a bind that is still pending.
     */
    private boolean audioBindRequested;
    private boolean audioBound;

    /**
     * Same roles as the audio pair, but for the cache service binding.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;

    /**
     * Overwritten from PodcastPreferences on every onStart. The play button and context item 15
     * use it, while context item 14 always streams.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Created on the thread that builds the activity. Its only use is to delay the status refresh
     * that follows a delete broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Default tint, used until applyTint replaces it with the toolbar theme colour or the swatch
     * tint.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Created once so updatePlayPauseButtons can swap the same two listener instances onto the
     * buttons container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * The four menu fields are captured in onCreateOptionsMenu and stay null until the menu
     * exists, so every updater checks them before use.
     */
    private MenuItem gotoTrackMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * Header background colour received from onToolbarSwatchReady.
     */
    private int swatchColor;
    private SeekBar seekBar;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts false, so the first tick after startBlinking hides the time, the next one shows it,
     * and so on.
     */
    private boolean blinkVisible;
    /**
     * Flashes the current-time label while this track is paused. Each run applies blinkVisible and
     * then flips it. stopBlinking stops the task and leaves the label visible.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flip comes after the visibility is applied, so consecutive runs alternate
                // between shown and hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms through seekBar.postDelayed while the service is playing. The
     * loop ends on its own once the service pauses or stops, or when onStop has set seekBar to
     * null, because the first check then fails and nothing is reposted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Only move the slider if this is the track the service is playing.
                boolean isCurrentTrack = isPlaylistActive() && audioService.currentTrackIndex == trackIndex;
                // When the service is busy with another track, the slider keeps this episode's
                // position, but the loop still continues while the service plays.
                if (isCurrentTrack) {
                    int progress = audioService.getPosition();
                    // A position of zero or below is shown as the start of the track, 0:00.
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // If playing, keep updating the position.
                if (audioService.isPlaying()) {
                    // syncSeekBar makes the first post. From then on, this line keeps the loop
                    // going.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether Up navigation reaches a parent is decided by the shared helper under the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling runs.
        this.finish();
        super.onBackPressed();
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist accepts, whichever track it
     * is on. Stop and rewind use this looser test.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        } else
            return false;
    }

    /**
     * Stricter than isPlaylistActive: the service's currentTrackIndex must also equal the shown
     * trackIndex. Play, pause and blinking decisions depend on this test.
     */
    private boolean isCurrentTrackActive() {
        boolean trackMatches = (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

        return trackMatches;
    }

    /**
     * Without a cache service the answer is false. Otherwise any status other than QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING counts as downloadable, so NONE, CANCELLED, ERROR and
     * PAUSED all return true.
     */
    private boolean isDownloadable(String fileUrl) {
        if (audioCacheService != null) {
            CacheState cs = audioCacheService.getStatus(fileUrl);

            if (cs != CacheState.QUEUED && cs != CacheState.DOWNLOADING && cs != CacheState.DOWNLOADED
                    && cs != CacheState.PLAYING) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for QUEUED or DOWNLOADING, and always false when the cache service is unbound.
     */
    private boolean isDownloading(String fileUrl) {
        if (audioCacheService != null) {
            CacheState cs = audioCacheService.getStatus(fileUrl);

            if (cs == CacheState.QUEUED || cs == CacheState.DOWNLOADING) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null or empty URLs never match. Because getCurrentFileUrl returns "" when no track is
     * loaded, broadcasts without a file are ignored even on an empty screen.
     */
    private boolean isCurrentFile(String fileUrl) {
        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
            return true;

        return false;
    }

    /**
     * Returns the uri of the item at trackIndex. It gives "" rather than null when the playlist or
     * the item is missing, so callers can pass the result straight to the cache service.
     */
    private String getCurrentFileUrl() {
        AudioItem item = (playlist != null) ? playlist.getItem(this.trackIndex) : null;
        return (item != null) ? item.uri : "";
    }

    /**
     * Prefers the cache's own status and falls back only on NONE or when unbound. For example, a
     * playing track whose cache status is DOWNLOADING shows DOWNLOADING, while one with status
     * NONE shows the given PLAYING.
     */
    private CacheState resolveCacheState(String fileUrl, CacheState defaultState) {
        CacheState cacheState = (audioCacheService != null) ? audioCacheService.getStatus(fileUrl) : CacheState.NONE;
        return (cacheState == CacheState.NONE) ? defaultState : cacheState;
    }

    private void applyTint(int color) {
        // -1 selects the colour of the toolbar_theme attribute. If that attribute resolves to 0,
        // the previous tintColor is kept.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tintColor = ThemeUtils.getColor(ThemeUtils.getStyle(this, themeResId));
            }
        } else {
            tintColor = color;
        }

        // Tint the main buttons and the time and status labels
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(tintColor);

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(tintColor);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(tintColor);

        // Tint the header labels
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(tintColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25714_activity_title);

        // Cached in the field so updatePlayPauseButtons can toggle the same views later.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play button, the pause button and their container are all registered, so a long
            // press on any of them opens the same context menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Retrieve the activity index from the activities list
        if (podcastId == -1) {
            // Runs only once per instance, because after a successful lookup podcastId is no
            // longer -1.
            podcastId = ActivityIndexHelper.findActivityIndexByName(this,
                    "com.mivorio.dev245803.app667300.Podcast25714");
        }

        if (savedInstanceState != null) {
            // getInt returns 0 if the key is absent, but onSaveInstanceState always writes it,
            // possibly as -1. onStart reloads this index once the playlist has been fetched.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent i = getIntent();
            if (i != null) {
                int i2 = i.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast25714_PlaylistManager.getCurrentPlaylist();

                loadTrack(i2);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad layout with a banner.
        AdLoader.loadBanner(this, adLayout);

        // While this screen is in front, the volume keys adjust the music stream rather than the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyTint read the colour from the toolbar theme until a swatch arrives.
        applyTint(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist persists across stop and start, so it is fetched only when missing.
        if (playlist == null) {
            playlist = Podcast25714_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast25714_PlaylistManager.getCurrentPlaylist();
        }

        // If the track wasn't reloaded from a savedInstanceState, check the intent
        if (playlist != null) {
            // An index restored from saved state takes priority over the launch intent. A
            // TRACK_INDEX extra of -1 or an absent extra loads nothing.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent i = getIntent();
                if (i != null) {
                    int i2 = i.getIntExtra("TRACK_INDEX", -1);
                    if (i2 != -1) {
                        loadTrack(i2);
                    }
                }
            }
        }

        // Read on each start so that a preference changed in PodcastPreferences applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            // Marked before calling bindService so a second onStart cannot bind again while the
            // connection is still pending.
            audioBindRequested = true;

            Intent i = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            // The player-type extra carries the same value, 2, that this screen writes to
            // audioService.playerType and compares in its receivers.
            i.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed. The result arrives later through
            // audioConnection.onServiceConnected.
            this.bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent j = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            this.bindService(j, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters each receiver and sets it to null, so every start registers fresh
        // instances for the player's broadcasts.
        if (audioReceiver == null) {
            IntentFilter iff = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
            iff.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iff.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
            iff.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
            iff.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
            // The default category is added to each filter.
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, iff);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter iff = new IntentFilter("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED");
            iff.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS");
            iff.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED");
            iff.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, iff);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter iff = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
            iff.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
            iff.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
            iff.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING");
            iff.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
            iff.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
            iff.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
            iff.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, iff);
            }
        }

        // Binding finishes asynchronously, so the audio service is normally still null at this
        // point. The call then only caches the seek bar, and audioConnection repeats it once
        // connected.
        syncSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Stops the repeating task so it no longer toggles the label after the activity is gone.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the audio cache if it is bound. If not, send an intent to have the
        // service save the audio cache.
        if (audioCacheService != null) {
            // Saving comes before the unbind below, while the direct reference still works. When
            // the service is unbound, a SAVE_CACHE intent naming the same file asks the service to
            // save instead.
            audioCacheService.saveCache("Podcast25714_cache.dat");
        } else {
            Intent j = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            j.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", "Podcast25714_cache.dat");
            this.startService(j);
        }

        // Unbinds even if the connection never arrived, which cancels a pending bind. Both flags
        // are cleared so the next onStart binds again.
        if (audioBound || audioBindRequested) {
            this.unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Receivers are released together with the bindings, so broadcasts stop reaching the
        // stopped screen.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing seekBar ends the progressUpdater loop, and both views are looked up again the
        // next time they are used.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The value written here is what onCreate reads back under "Track".
        savedInstanceState.putInt("Track", trackIndex);
    }

    private void stopBlinking() {
        // Does nothing until the time label has been looked up. In that state the blinker is also
        // left running, but its runnable skips a null label.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // A swatch of -1 leaves the default backgrounds, but the tint below is still applied. A
        // tint of -1 makes applyTint fall back to the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                // Set the color of the header and controls
                musicControls.setBackgroundColor(this.swatchColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                // Set the color of the header and controls
                episodeHeader.setBackgroundColor(this.swatchColor);
            }
        }

        // Apply the tint color
        applyTint(tintColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the base activity inflates.
        setContentView(R.layout.audio_episode_main);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. If get() returns null, the screen
            // stays unbound and nothing else happens.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if (audioService != null) {
                audioBound = true;
                // The service is present now, so the slider, times and buttons can reflect its
                // live state.
                syncSeekBar();

                // Hand this playlist to the service unless it is busy with another one.
                if (playlist != null) {
                    Playlist currentList = audioService.getPlaylist();
                    // Hand-off rules: an empty service gets this playlist; a matching list
                    // replaces ours so the current index and state agree; a different list is
                    // replaced only when its player state is not Preparing, Playing or Paused.
                    // Otherwise the service keeps its list, and this screen's controls treat its
                    // track as inactive.
                    if (currentList == null || currentList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(currentList)) {
                        // Adopting the service's instance means later getCurrentIndex calls
                        // reflect what the service is actually doing.
                        playlist = currentList;
                    } else if (currentList.playerState != PlayerState.Preparing
                            && currentList.playerState != PlayerState.Playing
                            && currentList.playerState != PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update the menu so that header will match the audioService
                    supportInvalidateOptionsMenu();

                    // Blink the position if this track is paused in the service.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == PlayerState.Paused) {
                        // Compare the currentItem in the playlist (which may have been updated)
                        // with the currentItem in the audioService.
                        AudioItem currentItem = playlist.getCurrentItem();
                        // The playlist index can match while the item differs, so the items
                        // themselves are compared before blinking starts.
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // Even if this activity has no playlist loaded, it may take over the
                    // playlist the service is already playing for this activity.
                    Playlist currentList = audioService.getPlaylist();
                    if (currentList != null && currentList.size() > 0) {
                        // Only get involved with the audioService if it is playing a podcast.
                        if (audioService.getPlayerType() == 2) {
                            String listName = getClass().getName();
                            if (listName.equals(currentList.activityClassName)
                                    || listName.contains(currentList.activityName)) {
                                playlist = currentList;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // audioBindRequested stays true, so onStart does not rebind, but onStop still unbinds.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Marked bound even if the reference is null, in which case none of the refresh below
            // runs.
            cacheBound = true;
            if (audioCacheService != null) {
                // Load the contents of an existing cache file
                audioCacheService.playAudio("Podcast25714_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Shows the cache status for the episode as soon as the cache is
                        // reachable.
                        refreshCacheState(item.uri);

                        if (audioService != null) {
                            boolean isCurrentTrack = (playlist.isSamePlaylist(audioService
                                    .getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                            // When the service is on this very track, its live position wins, so
                            // the stored position is not applied over it.
                            if (!isCurrentTrack) {
                                // Sync the cached progress if it isn't marked as current.
                                updateCachedProgress(item.uri);
                            }
                        } else {
                            // Sync the cached progress since there is no audioService.
                            updateCachedProgress(item.uri);
                        }
                    }

                    // Runs even when the item is missing, which hides all three download items
                    // because getCurrentFileUrl returns "".
                    updateDownloadMenu();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Looks the view up lazily and keeps it in the field. Callers then read seekBar directly,
     * which is valid because this method has just assigned it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void syncSeekBar() {
        // Always looks the view up again, because onStop sets the field to null.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isSameList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isCurrentTrack = (isSameList && audioService.currentTrackIndex == trackIndex);
        // Two sources feed the slider. When the service is unprepared or on another track, it uses
        // the cache's stored position for this episode. For example, if the service is prepared on
        // track 3 while this screen shows track 5, the slider shows track 5's saved position.
        if (!audioService.isPrepared() || !isCurrentTrack) {
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            // Display position from AudioCacheService
            if (audioCacheService != null && item != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                // Without a cache or an item, only the slider is reset. The time text keeps its
                // previous value.
                seekBar.setProgress(0);
            }
        } else {
            // The maximum comes from the service here. On the cached path it stays at what
            // loadTrack set, which is the feed duration times 1000.
            seekBar.setMax(audioService.getDuration());

            int progress = audioService.getPosition();
            if (progress > 0) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int dur = audioService.getDuration();
            if (dur > 0) {
                setTotalTimeText(TimeFormatter.formatTime(dur));
            } else {
                setTotalTimeText("0:00");
            }

            // Start things off, if playing.
            if (audioService.isPlaying()) {
                // Starts the progressUpdater loop, which then reposts itself while playback
                // continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        // Replaced on every sync. Only user drags act: the service seeks only when it is on this
        // track, but the time text and the cached position always update. A later play of this
        // episode therefore starts from the dragged point through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seek, int position, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isSameList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentTrack = (isSameList && audioService.currentTrackIndex == trackIndex);

                    // Jump to the specific position in the music file.
                    if (isCurrentTrack) {
                        audioService.seekTo(position);
                    }

                    setCurrentTimeText(TimeFormatter.formatTime(position));

                    // Save the progress
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUrl(), position);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seek) {
            }

            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        // Uses the outer isCurrentTrack. The pause button shows only when the service is playing
        // this very episode.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }

    private void setCurrentTimeText(String time) {
        // Looked up on first use and reused afterwards. Nothing resets this field, unlike
        // statusView and seekBar.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Returns the slider to zero and the label to 0:00 but leaves the maximum and the total time
     * unchanged.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Returns 0 when the seek bar cannot be found. playWithMode sends this value as SEEK_TO and
     * stores it as the cached progress.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Returns without changes when the playlist is null or the index has no item, so trackIndex
     * keeps its old value. Otherwise it fills the header and description, restores the cached
     * status and position, and mirrors the service state for this track.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        // Use the trackIndex to load the item
        AudioItem item = playlist.getItem(trackIndex);

        // Ignore indexes that have no item in the playlist
        if (item == null) {
            return;
        }

        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String dateText;
        // A date that parses is shown as relative time with abbreviated units, counted in whole
        // minutes at the smallest. A date that fails to parse is shown as its raw string, and an
        // empty date hides the label.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        } else {
            dateText = "";
        }

        // Populate the information for the Podcast
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The position is shown one-based. Track index 0 in a 12-item list passes 1 and 12 to
            // the x_of_y string.
            String positionText = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(positionText);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText2 = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateText2 != null) {
                dateText2.setText(dateText);
                dateText2.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText2 != null) {
                dateText2.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // Only null falls back to the no_description string. An empty description is shown as
            // empty.
            if (description != null) {
                descriptionText.setText(description);
            } else {
                descriptionText.setText(getString(R.string.no_description));
            }
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        // A null artist is treated as empty, which hides the heading, the divider line and the
        // text together.
        String artistString = item.artist != null ? item.artist : "";

        if (artistString.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText(artistString);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }

            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // The cached status goes first, then the stored position. The state switch below may
        // override both when the service is on this track.
        refreshCacheState(item.uri);

        updateCachedProgress(item.uri);

        // Show the duration from the feed
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoTrackMenu();
        updateDownloadMenu();

        // When the track is not active, state stays null and no branch runs, so the status from
        // refreshCacheState remains.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackActive());
            PlayerState state = isCurrentTrackActive() ? audioService.getPlayerState() : null;
            if (state == PlayerState.Playing) {
                syncSeekBar();
                stopBlinking();
                setStatusState(resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING));
            } else if (state == PlayerState.Paused) {
                startBlinking();
                setStatusState(CacheState.PAUSED);
            } else if (state == PlayerState.Stopped) {
                resetProgress();
                stopBlinking();
                setStatusState(resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED));
            } else if (state == PlayerState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(this.trackIndex);
                    // Buffering text appears only for a downloadable item that is not yet in the
                    // cache, which is therefore being read from its remote source.
                    boolean isPreparingTracker = (currentItem != null && currentItem.isDownloadable());
                    if (isPreparingTracker && (audioCacheService == null ||
                            !audioCacheService.isDownloaded(currentItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }

        // The title text is built here but not applied
        new StringBuilder("Podcast (").append(ActivityIndexHelper.getActivityTitle(this, podcastId)).append(")");
    }

    /**
     * Exactly one of play and pause is visible. The buttons container also gets the matching
     * listener, so a tap anywhere on it acts like the visible button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Mirrors the player's broadcasts: state changes, position updates, track changes and errors.
     * The now-playing text action is received but left unused.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            String intentAction = i.getAction();

            if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String stateCode = i.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
                final int playerType = i.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE",
                        0);
                final AudioItem audioItem = i.getParcelableExtra("com.mivorio.dev245803.app667300.extra.CURRENT_ITEM");

                // The state applies to this screen only if the player type is 2, a playlist and an
                // item exist, this screen's track is the playlist's current index, and the
                // broadcast item matches the current item.
                boolean samePlaylist = playerType == 2
                        && (playlist != null && audioItem != null);
                if (samePlaylist) {
                    samePlaylist = (playlist.getCurrentIndex() == trackIndex);
                }

                if (samePlaylist) {
                    samePlaylist = audioItem.isSameAs(playlist.getCurrentItem());
                }

                if (samePlaylist) {
                    // valueOf needs an exact enum constant name. An unknown name throws
                    // IllegalArgumentException, and a missing extra throws NullPointerException.
                    PlayerState state = PlayerState.valueOf(stateCode);

                    updatePlayPauseButtons(state == PlayerState.Playing);

                    if (state == PlayerState.Playing) {
                        syncSeekBar();
                        stopBlinking();

                        setStatusState(resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING));
                    } else if (state == PlayerState.Paused) {
                        startBlinking();
                        setStatusState(CacheState.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED));
                    } else if (state == PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            boolean isPreparingTracker = (item != null && item.isDownloadable());
                            if (isPreparingTracker && (audioCacheService == null ||
                                    !audioCacheService.isDownloaded(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // The goto menu is refreshed only on Playing, when the service's current track
                    // can change visibility.
                    if (PlayerState.valueOf(stateCode) == PlayerState.Playing) {
                        updateGotoTrackMenu();
                    }
                } else {
                    // If the service is playing something else, reset this view's controls
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The FILE extra holds the playing file's URL despite the local name. Updates for
                // any other file are ignored.
                final String position = i.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
                if (!isCurrentFile(position)) {
                    return;
                }
                final int seekPosition = i.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION",
                        0);

                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }

                // Copying each position into the cache means the slider can be restored later
                // without the service.
                if (audioCacheService != null)
                    audioCacheService.setProgress(position, seekPosition);
            } else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // The now-playing text is not shown here
            } else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // This local shadows the field, hence the qualified comparison. loadTrack ignores
                // an index with no item, including the default -1.
                final int trackIndex = i.getIntExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast25714_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(intentAction)) {
                // The error state is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Visibility is recomputed, and the menu is invalidated only when an item actually changed.
     * The invalidation reruns onPrepareOptionsMenu, which applies downloadsEnabled on top of these
     * results.
     */
    private void updateDownloadMenu() {
        boolean menuChanged = false;

        if (audioCacheService == null || playlist == null) {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                menuChanged = true;
            }

            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                menuChanged = true;
            }

            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                menuChanged = true;
            }
        } else {
            String fileUrl = getCurrentFileUrl();
            AudioItem itemToCheck = playlist.getItem(trackIndex);
            // This local shadows the isDownloadable method. Download needs both: a downloadable
            // item not yet in the cache, and a status the method accepts.
            boolean isDownloadable = (itemToCheck != null && itemToCheck.isDownloadable() && !audioCacheService
                    .isDownloaded(fileUrl));
            if (downloadMenuItem != null) {
                boolean previousVisible = downloadMenuItem.isVisible();
                boolean currentVisible = (isDownloadable && isDownloadable(fileUrl));
                if (previousVisible != currentVisible) {
                    downloadMenuItem.setVisible(currentVisible);
                    menuChanged = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean previousVisible = cancelDownloadMenuItem.isVisible();
                // Only DOWNLOADING shows cancel here. onPrepareOptionsMenu also accepts QUEUED
                // through isDownloading.
                boolean currentVisible = (isDownloadable && audioCacheService != null
                        && audioCacheService.getStatus(fileUrl) == CacheState.DOWNLOADING);

                if (previousVisible != currentVisible) {
                    cancelDownloadMenuItem.setVisible(currentVisible);
                    menuChanged = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean previousVisible = deleteMenuItem.isVisible();
                // Delete follows the cache alone: it is visible whenever the current file is
                // downloaded.
                boolean currentVisible = audioCacheService.isDownloaded(getCurrentFileUrl());
                if (previousVisible != currentVisible) {
                    deleteMenuItem.setVisible(currentVisible);
                    menuChanged = true;
                }
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoTrackMenu() {
        if (gotoTrackMenuItem != null) {
            boolean prev = gotoTrackMenuItem.isVisible();

            // Visible only when the service holds this playlist and its current index differs from
            // the shown track. For example, with the service on index 2 and this screen on index
            // 4, the item appears.
            boolean canVisit = (audioService != null && trackIndex != -1 && isPlaylistActive());
            if (canVisit) {
                int playedTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;
                canVisit = (playedTrackIndex != trackIndex);
            }

            if (prev != canVisit) {
                gotoTrackMenuItem.setVisible(canVisit);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void pausePlayback() {
        if (audioService == null || playlist == null)
            return;

        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // Acts only when the service is on this very track. The cache is marked PAUSED first, then
        // a PAUSE intent goes to the service through startService rather than a direct call.
        if (sameList && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
            }

            final Intent p = new Intent("com.mivorio.dev245803.app667300.audio.action.PAUSE", null,
                    Podcast25714_Episode.this.getApplicationContext(), AudioService.class);
            startService(p);
        }
    }

    private void setStatusText(String text) {
        // Looked up lazily, because onStop sets statusView to null.
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(text);
        }
    }

    private void setStatusState(CacheState cacheState) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            // STOPPED and READY clear the line. Every other state shows its own label from
            // getLabel.
            CharSequence text = (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) ? "" : cacheState
                    .getLabel(this);

            statusView.setText(text);
        }
    }

    private void refreshCacheState(String fileUrl) {
        // Does nothing while the cache is unbound, leaving the current status text in place.
        if (audioCacheService != null) {
            final CacheState cacheState = audioCacheService.getStatus(fileUrl);
            setStatusState(cacheState);
        }
    }

    private void updateCachedProgress(String fileUrl) {
        if (audioCacheService != null) {
            // Only a positive stored position is applied. Zero leaves the slider and label as they
            // are.
            int pos = audioCacheService.getProgress(fileUrl);
            if (pos > 0 && getSeekBar() != null) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.formatTime(pos));
            }
        }
    }

    private void playWithMode(PlaybackMode playbackMode) {
        // Requires a playlist and a valid trackIndex. When the service is bound, it gets this
        // playlist, player type 2 and autoplay before the PLAY intent is sent.
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        final Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
        // The intent names the track and player type. The branches below decide whether it is sent
        // at all and with which SEEK_TO.
        intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);

        // Local or already downloaded items are played directly
        if (!item.isLocal() && !item.isAsset()) {
            if (!item.isStreamOnly() && item.isDownloadable()) {
                if (audioCacheService != null) {
                    boolean cacheReady = audioCacheService.isDownloaded(item.uri);
                    if (cacheReady) {
                        // Playback resumes from wherever the slider stands, and that position is
                        // also written to the cache.
                        int progress = getSeekPosition();
                        intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", progress);
                        audioCacheService.setProgress(item.uri, progress);

                        boolean isStreamingCurrent = (audioService != null && isCurrentFile(audioService
                                .getCurrentItem().uri))
                                && audioService.isStreaming();
                        // Shows STREAMING only when the service is already streaming this same
                        // file, and PLAYING otherwise.
                        setStatusState(isStreamingCurrent ? CacheState.STREAMING : CacheState.PLAYING);
                        startAndBindAudio(intent);
                    } else if (playbackMode == PlaybackMode.STREAM) {
                        int progress = getSeekPosition();
                        intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", progress);
                        audioCacheService.setProgress(item.uri, progress);

                        boolean isStreamingCurrent = (audioService != null && isCurrentFile(audioService
                                .getCurrentItem().uri))
                                && audioService.isPlayingFromCache();
                        // The labels are inverted relative to the branch above. PLAYING appears
                        // only when the service is playing this file from the cache.
                        setStatusState(isStreamingCurrent ? CacheState.PLAYING : CacheState.STREAMING);
                        startAndBindAudio(intent);
                    } else if (isDownloadable(item.uri)) {
                        String fileUrl = item.uri;
                        if (fileUrl != null && fileUrl.length() > 0) {
                            // Without available storage, a toast is shown and no download is
                            // requested.
                            if (StorageChecker.isAvailable()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());

                                boolean downloading = audioCacheService.requestDownload(fileUrl, false, true);
                                // A false result from requestDownload is reported to the user with
                                // a long toast.
                                if (!downloading) {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // Remote downloadable items cannot be played while the cache service is
                    // unbound.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else {
            int progress = getSeekPosition();
            intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", progress);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, progress);
            }
            setStatusState(CacheState.PLAYING);
            startAndBindAudio(intent);
        }
    }

    private void startAndBindAudio(Intent audioIntent) {
        // Starting the service first keeps it running independently of this screen's binding.
        this.startService(audioIntent);
        // When unbound, the connection callback syncs the slider once it arrives. When already
        // bound, the sync happens immediately.
        if (!audioBound) {
            audioBindRequested = true;
            this.bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);
        // The four items kept in fields are the ones the updaters toggle later.
        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        // The share item is pinned to the toolbar with an icon when enabled and removed from the
        // menu otherwise.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Delegates to the base activity's three-argument variant.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item needs the service on this playlist and a current index that is neither -1
        // nor the shown track.
        if (gotoTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean canVisit = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                canVisit = (canVisit && (currentTrackIndex != -1 && currentTrackIndex != trackIndex));

                gotoTrackMenuItem.setVisible(canVisit);
            } else {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        // Unless downloads are enabled and both the cache and a playlist are available, all three
        // download items are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem itemToCheck = playlist.getItem(trackIndex);
            boolean isDownloadable = (itemToCheck != null && itemToCheck.isDownloadable() && !audioCacheService
                    .isDownloaded(fileUrl));
            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(isDownloadable && isDownloadable(fileUrl));

            if (cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(isDownloadable && isDownloading(fileUrl));

            if (deleteMenuItem != null)
                deleteMenuItem.setVisible(isDownloadable && audioCacheService.isDownloaded(getCurrentFileUrl()));
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));

                return true;
            // Builds text of the form "title (author, channel, date) url", leaving out absent
            // parts. For example, an item titled "Ep 1" with only an author "A" becomes "Ep 1 (A)
            // " plus its uri. Without a playlist the activity title is shared, and with a missing
            // item the text is empty.
            case R.id.share:
                CharSequence titleChars = this.getTitle();
                String title = titleChars.toString();
                Playlist playedPlaylist = playlist;
                String trackTitle;
                if (playedPlaylist != null) {
                    AudioItem currentItem = playedPlaylist.getItem(trackIndex);
                    if (currentItem != null) {
                        trackTitle = currentItem.title;

                        String author = currentItem.artist;
                        String channel = currentItem.album;
                        String date = currentItem.date;

                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasChannel = (channel != null && channel.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        if (hasAuthor || hasChannel || hasDate) {
                            trackTitle += " (";
                            if (hasAuthor) {
                                trackTitle += author;
                                if (hasChannel) {
                                    trackTitle += ", " + channel;
                                }

                                if (hasDate) {
                                    Date parsedPostDate = DateParser.parse(date);
                                    // A date that fails to parse is left out of the text.
                                    if (parsedPostDate != null) {
                                        trackTitle += ", "
                                                + DateUtils.formatDateTime(this, parsedPostDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasChannel) {
                                trackTitle += channel;
                                if (hasDate) {
                                    Date parsedPostDate = DateParser.parse(date);
                                    if (parsedPostDate != null) {
                                        trackTitle += ", "
                                                + DateUtils.formatDateTime(this, parsedPostDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedPostDate = DateParser.parse(date);
                                if (parsedPostDate != null) {
                                    trackTitle += DateUtils.formatDateTime(this, parsedPostDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            trackTitle += ")";
                        }

                        trackTitle += " ";

                        String url = currentItem.uri;
                        trackTitle += url;
                    } else {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = title;
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                // The assembled title is inserted into the listening_to string, which is sent as
                // plain text.
                String listeningTo = this.getString(R.string.listening_to, trackTitle);
                share.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(share);
                return true;
            case R.id.download:
                // Requests a download without autoplay. When unbound, a DOWNLOAD intent with
                // AUTOPLAY false is sent instead.
                if (audioCacheService != null)
                    audioCacheService.requestDownload(getCurrentFileUrl(), false, false);
                else {
                    Intent j = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    j.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFileUrl());
                    j.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                    this.startService(j);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling works only while bound. There is no intent fallback.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                return true;
            case R.id.delete:
                // Deletes directly when bound, or through a DELETE intent carrying the file URI.
                if (audioCacheService != null)
                    audioCacheService.deleteDownload(getCurrentFileUrl());
                else {
                    Intent j = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    j.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFileUrl());
                    this.startService(j);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current index. A value of -1 produces a toast
                    // instead.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.stop:
                // Sends STOP whenever the service holds this playlist, even if it is on another
                // track.
                if (isPlaylistActive()) {
                    final Intent t = new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null,
                            Podcast25714_Episode.this.getApplicationContext(), AudioService.class);
                    startService(t);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Seeks the service to zero, even if it is on another track of this playlist.
                    // The stored position that is cleared belongs to the playlist's current item,
                    // while the slider resets only when the shown track is the active one.
                    audioService.seekTo(0);

                    // Mark progress (could be paused)
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // These ids match the addMenuItem calls in onCreateContextMenu: 11 download and play, 12
        // download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId()) {
            case 11:
                if (audioCacheService != null) {
                    // The third argument true mirrors the AUTOPLAY true sent by the intent
                    // fallback.
                    audioCacheService.requestDownload(getCurrentFileUrl(), false, true);
                } else {
                    Intent j = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    j.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFileUrl());
                    j.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
                    this.startService(j);
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentFileUrl(), false, false);
                } else {
                    Intent j = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    j.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFileUrl());
                    j.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                    this.startService(j);
                }

                return true;
            case 14:
                // Always streams, whatever the preferred playMode.
                playWithMode(PlaybackMode.STREAM);
                return true;
            case 19:
                if (audioCacheService != null)
                    audioCacheService.deleteDownload(getCurrentFileUrl());
                else {
                    Intent j = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    j.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFileUrl());
                    this.startService(j);
                }
                return true;
            case 15:
                // Plays using the preferred mode, exactly like the play button.
                playWithMode(playMode);
                return true;
            case 17:
                if (isPlaylistActive()) {
                    final Intent t = new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null,
                            Podcast25714_Episode.this.getApplicationContext(), AudioService.class);
                    startService(t);
                }
                return true;
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                return true;
            case 16:
                // Pause is sent only when the service is on this very track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // Same rewind steps as the options-menu item.
                    audioService.seekTo(0);

                    // Mark progress (could be paused)
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replacing the stored intent means later getIntent calls see the new TRACK_INDEX.
            setIntent(intent);

            // The manager's playlist replaces the current one only when it is non-null. A missing
            // or -1 index leaves the shown track unchanged.
            Playlist currentList = Podcast25714_PlaylistManager.getCurrentPlaylist();
            if (currentList != null) {
                playlist = currentList;
            }

            int trackToLoad = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackToLoad != -1) {
                loadTrack(trackToLoad);
            }
        }
    }

    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Play button taps follow the preferred mode.
            playWithMode(playMode);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Rebuilt on each long press. Beyond the header, nothing is added unless both the cache
        // service and the playlist are present.
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem itemToCheck = playlist.getItem(trackIndex);

                // First branch: a downloadable item not yet in the cache. It may offer download
                // entries, cancel, stream, pause and stop.
                if (itemToCheck != null && itemToCheck.isDownloadable() &&
                        !audioCacheService.isDownloaded(getCurrentFileUrl())) {
                    if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
                        addMenuItem(menu, 11,
                                R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12,
                                R.string.audio_context_menu_download);
                    }

                    if (isDownloading(getCurrentFileUrl())) {
                        addMenuItem(menu, 13,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheState cs = null;
                    String fileUrl = getCurrentFileUrl();
                    // The status is captured in cs inside the condition. Stream is offered unless
                    // the file is already streaming, downloading, downloaded, playing or paused.
                    boolean downloadable = (audioCacheService != null && (cs = audioCacheService
                            .getStatus(fileUrl)) != CacheState.STREAMING
                            && cs != CacheState.DOWNLOADING && cs != CacheState.DOWNLOADED
                            && cs != CacheState.PLAYING && cs != CacheState.PAUSED);

                    if (downloadable) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    // Second branch, with the service bound: play unless this exact track is
                    // playing, and pause or stop depending on the live state.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // audioService is null here, so the track can't be active
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }

                // Offer rewind once the position has moved past the start.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Check whether the currently selected file is cached so we can
                // show the delete option.
                if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int titleRsrc) {
        // Skips an id that is already present, so repeated calls for the same entry add it only
        // once.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRsrc);
        }
    }

    private class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The pause button shares the guard in pausePlayback, so it does nothing unless the
            // service is on this track.
            pausePlayback();
        }
    }

    /**
     * Each branch acts only for this episode's file URL, except LOADED, which matches the cache
     * filename this screen saves and loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            final String intentAction = i.getAction();

            if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(intentAction)) {
                final String filename = i.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
                if (filename != null && filename.equals("Podcast25714_cache.dat")) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                final String fromUri = i.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String fromUri = i.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                        // The progress bar is hidden once the file is present, whether it was
                        // freshly downloaded or already in the cache.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) Podcast25714_Episode.this
                                    .findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateDownloadMenu();

                        final boolean autoPlay = i.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY",
                                false);
                        // With autoplay, PLAY is sent for this track, and the cache records
                        // PLAYING. If the service is bound, its position is recorded too; for
                        // example, a position of 42000 is stored with PLAYING. -1 marks an unbound
                        // service, in which case only the status is set.
                        if (autoPlay) {
                            final Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null,
                                    Podcast25714_Episode.this.getApplicationContext(), AudioService.class);

                            setStatusState(CacheState.PLAYING);
                            if (fromUri != null && audioCacheService != null && playlist != null) {
                                int currentPosition = (audioService != null) ? audioService.getPosition() : -1;
                                if (currentPosition != -1) {
                                    audioCacheService.setStatusAndProgress(fromUri, currentPosition, CacheState.PLAYING);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheState.PLAYING);
                                }

                            }

                            // Parameters for playing the downloaded file.
                            intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                            startAndBindAudio(intent);
                        } else {
                            // Without autoplay, the file is marked DOWNLOADED, with the service
                            // position recorded when it is bound.
                            setStatusState(CacheState.DOWNLOADED);
                            if (fromUri != null && audioCacheService != null && playlist != null) {
                                int currentPosition = (audioService != null) ? audioService.getPosition() : -1;
                                if (currentPosition != -1) {
                                    audioCacheService.setStatusAndProgress(fromUri, currentPosition, CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(intentAction)) {
                final String fromUri = i.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // "Deleted" stays visible for 4500 ms. The delayed runnable then recomputes
                    // the status from the service, falling back to the cache, and refreshes the
                    // menu. Its null checks cover it running after onStop.
                    setStatusText(c.getString(R.string.status_deleted));
                    if (!(handler == null)) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
                                }

                                updateDownloadMenu();
                            }
                        }, 4500);
                    }

                    // Add a toast in case the user is not looking at the shown "Deleted" value.
                    Toast.makeText(Podcast25714_Episode.this, c.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                final String fromUri = i.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // A cancel from the cache shows CANCELLED and lets the download items
                    // reappear.
                    setStatusState(CacheState.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(intentAction)) {
                final String fromUri = i.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    final String errorMessage = i.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through the error_message string. Otherwise the
                    // generic ERROR label appears.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(c.getString(R.string.error_message, errorMessage));
                    } else
                        setStatusState(CacheState.ERROR);

                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                final String file = i.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    final String status = i.getStringExtra("com.mivorio.dev245803.app667300.extra.STATUS");

                    if (status != null) {
                        // valueOf needs an exact CacheState name and throws
                        // IllegalArgumentException for any other value.
                        CacheState cacheStateValue = CacheState.valueOf(status);
                        setStatusState(cacheStateValue);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Reports the downloader's raw progress, cancellations and errors for this episode's file
     * only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            final String intentAction = i.getAction();

            if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                final String fromUri = i.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri == null)
                    return;
                if (fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUrl()))
                    return;

                final long downloaded = i.getLongExtra("com.mivorio.dev245803.app667300.extra.PROGRESS_BYTES", 0);
                final long total = i.getLongExtra("com.mivorio.dev245803.app667300.extra.TOTAL_BYTES", 0);

                // Report data received in real-time
                if (total > 0) {
                    final String progressString = c.getString(R.string.downloading_x_of_y_bytesize);
                    setStatusText(TimeFormatter.formatProgress(c, downloaded, total, progressString));

                    int downloaded32 = TimeFormatter.scaleBytes(downloaded);
                    int total32 = TimeFormatter.scaleBytes(total);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) Podcast25714_Episode.this
                                .findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setMax(total32);
                        downloadProgress.setProgress(downloaded32);
                        // Show the progress bar only while the download is incomplete.
                        downloadProgress.setVisibility((downloaded32 < total32) ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // With an unknown total, only the byte count is shown and the progress bar is
                    // left untouched.
                    final String progressString = c.getString(R.string.downloading_x_bytesize);
                    setStatusText(TimeFormatter.formatSize(c, downloaded, progressString));
                }

                updateDownloadMenu();
            } else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                final String fromUri = i.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // A cancelled download shows CANCELLED, hides the bar and refreshes the menu.
                    setStatusState(CacheState.CANCELLED);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) Podcast25714_Episode.this
                                .findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                final String fromUri = i.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    final String errorMessage = i.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through the error_message string. Otherwise the
                    // generic ERROR label appears, and the progress bar is hidden either way.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(c.getString(R.string.error_message, errorMessage));
                    } else
                        setStatusState(CacheState.ERROR);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) Podcast25714_Episode.this
                                .findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenu();
                }
            }
        }
    }
}
