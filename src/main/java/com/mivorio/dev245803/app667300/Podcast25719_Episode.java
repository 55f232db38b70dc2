/*
 * Shows one podcast episode from a playlist and controls its playback and download through two
 * bound services: an AudioService that plays tracks and an AudioCacheService that keeps per-uri
 * download status and saved playback positions. onStart fetches the playlist, shows the track
 * named by saved state or the TRACK_INDEX extra, binds both services and registers three broadcast
 * receivers. onStop saves the cache file, unbinds and unregisters, so the service references,
 * receivers, seek bar and status view are acquired again on the next start. The connection
 * callbacks reconcile the activity's playlist with the service's and resync the seek bar.
 * Play/pause buttons, their context menu and the options menu either call the bound services
 * directly or fall back to start-service intents. Player, downloader and cache broadcasts then
 * drive the status line, seek bar, blinking time label and menu visibility for the displayed
 * track, which is identified by trackIndex and its item's uri.
 */
package com.mivorio.dev245803.app667300;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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

import com.mivorio.dev245803.app667300.MivorioActivity.NavigationHelper;
import com.mivorio.dev245803.app667300.AudioService.PlayerState;
import com.mivorio.dev245803.app667300.CacheItem.CacheState;

import java.util.Date;

/**
 * Extends the app's base activity, supplying its layout through setContentView() and reacting to
 * the base class's toolbar colour callback in onToolbarSwatchReady(); most other overrides return
 * constants or resources that the base class asks for.
 */
public class Podcast25719_Episode extends MivorioActivity {
    /**
     * Index of this screen in the app's activity list. It is -1 until onCreate looks it up by
     * class name, and showTrack() passes it to ActivityIndexHelper.
     */
    int activityId;
    private AudioService audioService;
    /**
     * True only between onServiceConnected with a live service and the next disconnect or onStop.
     * audioBindRequested is set as soon as bindService is called, so onStart and startAudioService
     * do not issue a second bind while the first is pending, and onStop unbinds whenever either
     * flag is set. onServiceDisconnected clears this flag but not the request flag, so the
     * existing binding is the one released in onStop.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ProgressBar downloadProgress;
    private Playlist playlist;
    /**
     * Position of the displayed item in playlist, -1 while nothing is shown. After construction
     * only onCreate's restore and showTrack() assign it, and showTrack() does so only for an index
     * whose item exists. It is saved under the "Track" key and compared with the service's
     * currentTrackIndex to decide whether live playback belongs to this screen.
     */
    private int trackIndex;
    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * created, so every method that toggles them null-checks first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioCacheService cacheService;
    /**
     * Set when the cache connection arrives, even if its reference yields no service; paired with
     * cacheBindRequested the same way as the audio flags.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private boolean shareEnabled;
    /**
     * Shared by all instances. When false, the context menu offers no download or
     * download-and-play entries, and onPrepareOptionsMenu hides download, cancel and delete
     * whatever the cache state.
     */
    private static boolean downloadEnabled;
    /**
     * Default action for the play button and context id 15. The constructor sets STREAM, and
     * onStart replaces it with the user's preference each time the screen starts.
     */
    private PlaybackMode playMode;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private static NavigationHelper parentChecker;
    private AudioServiceReceiver audioReceiver;
    /**
     * Created during construction, so it posts to the thread that builds the activity; it is used
     * for the delayed status restore after a DELETED broadcast.
     */
    private final Handler handler;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Colour for the play/pause icons and text labels. The constructor's value holds until
     * applyToolbarColor() replaces it from an explicit colour or the toolbar theme.
     */
    private int iconColor;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView statusText;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    /**
     * Phase of the time-label blink: each blinker tick shows the label when true, hides it when
     * false, then flips it.
     */
    private boolean blinkOn;
    private RepeatingTask blinker;
    /**
     * Self-rescheduling position poller. Each run posts itself again after 1000 ms on the seek bar
     * while the service is playing, so the loop ends by itself once playback pauses or stops, and
     * syncPlayerState() restarts it.
     */
    private Runnable seekUpdater;
    
    /**
     * Receives the AudioService binding and reconciles playlists between the activity and the
     * service before refreshing the display.
     */
    private final class ServiceConnectionImpl implements ServiceConnection
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries a reference to the service rather than the service itself. If the
            // reference yields null, audioBound stays false and no other state changes.
            Podcast25719_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (Podcast25719_Episode.this.audioService != null) {
                Podcast25719_Episode.this.audioBound = true;
                Podcast25719_Episode.this.syncPlayerState();
                // With its own playlist, the activity keeps one playlist shared with the service.
                // An equal service playlist is adopted, so its current index and player state are
                // seen here. An unequal one is replaced only when the service is not preparing,
                // playing or paused, and an empty or missing one is replaced outright. Replacing
                // marks the service with player type 2, the value this screen also sends with its
                // START and PLAY intents and expects in STATE_CHANGED broadcasts.
                if (Podcast25719_Episode.this.playlist != null) {
                    final Playlist servicePlaylist = Podcast25719_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Podcast25719_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Podcast25719_Episode.this.playlist = servicePlaylist;
                        }
                        else if (servicePlaylist.playerState != PlayerState.Preparing && servicePlaylist.playerState != PlayerState.Playing && servicePlaylist.playerState != PlayerState.Paused) {
                            Podcast25719_Episode.this.audioService.setPlaylist(Podcast25719_Episode.this.playlist);
                            Podcast25719_Episode.this.audioService.playerType = 2;
                        }
                    }
                    else {
                        Podcast25719_Episode.this.audioService.setPlaylist(Podcast25719_Episode.this.playlist);
                        Podcast25719_Episode.this.audioService.playerType = 2;
                    }
                    // Playlist identity may have changed, so the options menu is prepared again,
                    // which recomputes the go-to-current-track item in onPrepareOptionsMenu.
                    Podcast25719_Episode.this.supportInvalidateOptionsMenu();
                    // When the service is paused on this very item, the time label resumes
                    // blinking, the same cue the Paused state broadcast gives. syncPlayerState()
                    // above has already placed the bar at the paused position.
                    if (Podcast25719_Episode.this.audioService != null && Podcast25719_Episode.this.playlist.getCurrentIndex() == Podcast25719_Episode.this.trackIndex && Podcast25719_Episode.this.audioService.state == PlayerState.Paused) {
                        final AudioItem currentItem = Podcast25719_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(Podcast25719_Episode.this.audioService.getCurrentItem())) {
                            Podcast25719_Episode.this.startBlinking();
                        }
                    }
                }
                else {
                    // Without a playlist of its own, the screen adopts the service's playlist only
                    // if a player of type 2 built it and it records this activity, either by exact
                    // class name or by activityName being contained in the class name. It then
                    // displays the service playlist's current track.
                    final Playlist servicePlaylist = Podcast25719_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast25719_Episode.this.audioService.getPlayerType() == 2) {
                        final String activityClassName = Podcast25719_Episode.this.getClass().getName();
                        if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityName)) {
                            Podcast25719_Episode.this.playlist = servicePlaylist;
                            Podcast25719_Episode.this.showTrack(Podcast25719_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the references are cleared. audioBindRequested stays set, so onStart does not
            // bind again, and the binding is released in onStop.
            Podcast25719_Episode.this.audioBound = false;
            Podcast25719_Episode.this.audioService = null;
        }
    }
    
    /**
     * Receives the AudioCacheService binding, loads this screen's cache file, and brings status,
     * saved position and menu items up to date for the displayed item.
     */
    private final class CacheServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            Podcast25719_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Podcast25719_Episode.this.cacheBound = true;
            if (Podcast25719_Episode.this.cacheService != null) {
                // Uses the same cache file name that onStop saves and that the LOADED broadcast is
                // matched against.
                Podcast25719_Episode.this.cacheService.playAudio("Podcast25719_cache.dat");
                if (Podcast25719_Episode.this.playlist != null) {
                    final AudioItem item = Podcast25719_Episode.this.playlist.getItem(Podcast25719_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast25719_Episode.this.refreshCacheStatus(item.uri);
                        if (Podcast25719_Episode.this.audioService != null) {
                            // The saved position is restored only when the service is not on this
                            // same track. On the same track, syncPlayerState() and seekUpdater
                            // show the live position, and the stored value would replace it. With
                            // no audio service bound, the stored position is restored.
                            final boolean onDisplayedTrack = Podcast25719_Episode.this.playlist.isSamePlaylist(Podcast25719_Episode.this.audioService.getPlaylist()) && Podcast25719_Episode.this.audioService.currentTrackIndex == Podcast25719_Episode.this.trackIndex;
                            if (!onDisplayedTrack) {
                                Podcast25719_Episode.this.restoreCachedProgress(item.uri);
                            }
                        }
                        else {
                            Podcast25719_Episode.this.restoreCachedProgress(item.uri);
                        }
                    }
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Podcast25719_Episode.this.cacheBound = false;
            Podcast25719_Episode.this.cacheService = null;
        }
    }

    /**
     * Sets the no-track and default-mode values and builds the two UI runnables. The instance
     * initializer near the end of the class has already created both service connections by the
     * time this body runs, since Java runs instance initializers before the constructor body.
     */
    public Podcast25719_Episode() {
        this.activityId = -1;
        this.trackIndex = -1;
        this.shareEnabled = false;
        this.playMode = PlaybackMode.STREAM;
        this.handler = new Handler();
        this.iconColor = -536870913;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        // Blink step that RepeatingTask runs between startBlinking() and stopBlinking(). It does
        // nothing until the time label has been looked up; after that, successive ticks alternate
        // visible and invisible.
        this.blinker = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                if (Podcast25719_Episode.this.timeCurrent != null) {
                    if (Podcast25719_Episode.this.blinkOn) {
                        Podcast25719_Episode.this.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    else {
                        Podcast25719_Episode.this.timeCurrent.setVisibility(View.INVISIBLE);
                    }
                    Podcast25719_Episode.this.blinkOn = !Podcast25719_Episode.this.blinkOn;
                }
            }
        });
        this.seekUpdater = new Runnable() {
            @Override
            public void run() {
                // Updates only while the service is playing or paused. On another track it leaves
                // the bar alone but still reschedules while playing, which keeps the loop alive
                // while the displayed track differs.
                if (Podcast25719_Episode.this.seekBar != null && Podcast25719_Episode.this.audioService != null && (Podcast25719_Episode.this.audioService.isPlaying() || Podcast25719_Episode.this.audioService.isPaused())) {
                    final boolean onDisplayedTrack = Podcast25719_Episode.this.playlist != null && Podcast25719_Episode.this.playlist.isSamePlaylist(Podcast25719_Episode.this.audioService.getPlaylist()) && Podcast25719_Episode.this.audioService.currentTrackIndex == Podcast25719_Episode.this.trackIndex;
                    if (onDisplayedTrack) {
                        final int position = Podcast25719_Episode.this.audioService.getPosition();
                        // A non-positive position resets the bar to 0 and the label to 0:00
                        // instead of going through the formatter.
                        if (position > 0) {
                            Podcast25719_Episode.this.seekBar.setProgress(position);
                            Podcast25719_Episode.this.setTimeCurrent(TimeFormatter.formatTime(position));
                        }
                        else {
                            Podcast25719_Episode.this.seekBar.setProgress(0);
                            Podcast25719_Episode.this.setTimeCurrent("0:00");
                        }
                    }
                    if (Podcast25719_Episode.this.audioService.isPlaying()) {
                        Podcast25719_Episode.this.seekBar.postDelayed(Podcast25719_Episode.this.seekUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Looks the bar up once and caches it. onStop clears the cached reference, so after a restart
     * the next call finds the view again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }
    
    /**
     * Prefers the cache's own status for the file. For example, if the cache reports DOWNLOADED,
     * that is returned even when the default is PLAYING. If it reports NONE, or no cache service
     * is bound, defaultState is returned.
     */
    private CacheState resolveCacheStatus(final String fileUri, final CacheState defaultState) {
        CacheState cachedState;
        if (this.cacheService != null) {
            cachedState = this.cacheService.getStatus(fileUri);
        }
        else {
            cachedState = CacheState.NONE;
        }
        CacheState result;
        if ((result = cachedState) == CacheState.NONE) {
            result = defaultState;
        }
        return result;
    }
    
    /**
     * color of -1 takes the primary color of the toolbar_theme attribute; if that attribute isn't
     * set, the previous iconColor stays. The result tints both buttons and colors every label.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.iconColor = ThemeUtils.getColor(ThemeUtils.getStyle(this, toolbarTheme));
            }
        }
        else {
            this.iconColor = color;
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTimeLabel = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.iconColor);
        }
        final TextView statusLabel = (TextView)this.findViewById(R.id.status_text);
        if (statusLabel != null) {
            statusLabel.setTextColor(this.iconColor);
        }
        final TextView totalTimeLabel = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.iconColor);
        }
        final TextView trackLabel = (TextView)this.findViewById(R.id.track_text);
        if (trackLabel != null) {
            trackLabel.setTextColor(this.iconColor);
        }
        final TextView dateLabel = (TextView)this.findViewById(R.id.date_text);
        if (dateLabel != null) {
            dateLabel.setTextColor(this.iconColor);
        }
    }

    /**
     * startService keeps the service running independently of this screen's binding, and the
     * intent reaches it either way. A fresh bind then triggers onServiceConnected, which syncs the
     * UI. An existing binding needs the explicit syncPlayerState() because no connection callback
     * will arrive.
     */
    private void startAudioService(final Intent intent) {
        this.startService(intent);
        if (!this.audioBound) {
            this.audioBindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.syncPlayerState();
        }
    }
    
    /**
     * Adds an entry only if its id is not already in the menu, so the same id is never listed
     * twice.
     */
    private static void addMenuItem(final ContextMenu contextMenu, final int id, final int resourceId) {
        if (contextMenu.findItem(id) == null) {
            contextMenu.add(0, id, 0, resourceId);
        }
    }
    
    /**
     * STOPPED and READY clear the line; every other state shows its own label, such as the PAUSED
     * label while paused.
     */
    private void setStatusText(final CacheState state) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                this.statusText.setText((CharSequence)state.getLabel(this));
            }
            else {
                this.statusText.setText((CharSequence)"");
            }
        }
    }

    /**
     * Starts or queues playback of the displayed item, given a valid trackIndex. First, a bound
     * service receives this playlist with player type 2 and autoplay on. Local files and assets
     * are played straight away. Remote downloadable items need the cache service, and a toast
     * reports its absence. A downloaded file plays, STREAM mode sends the PLAY intent for the
     * remote item, and any other mode asks the cache to download with autoplay, provided the file
     * is not already queued, downloading, downloaded or playing.
     */
    private void playOrDownload(final PlaybackMode mode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setAutoPlay(true);
            }
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                if (!item.isLocal() && !item.isAsset()) {
                    if (!item.isStreamOnly() && item.isDownloadable()) {
                        if (this.cacheService != null) {
                            if (this.cacheService.isDownloaded(item.uri)) {
                                final Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, this.getApplicationContext(), (Class)AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                                // The resume point is whatever the seek bar shows, so a position
                                // dragged while stopped or restored from the cache is where
                                // playback starts. It is also written back to the cache for the
                                // next visit.
                                final int position = this.getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", position);
                                this.cacheService.setProgress(item.uri, position);
                                // If the service is already streaming this same file, the line
                                // says STREAMING; otherwise the downloaded copy is what will play,
                                // so it says PLAYING.
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                                    this.setStatusText(CacheState.STREAMING);
                                }
                                else {
                                    this.setStatusText(CacheState.PLAYING);
                                }
                                this.startAudioService(intent);
                            }
                            else if (mode == PlaybackMode.STREAM) {
                                final Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, this.getApplicationContext(), (Class)AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                                final int position = this.getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", position);
                                this.cacheService.setProgress(item.uri, position);
                                // Mirror of the downloaded case: STREAMING unless the service
                                // reports playing this file from the cache.
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingFromCache()) {
                                    this.setStatusText(CacheState.PLAYING);
                                }
                                else {
                                    this.setStatusText(CacheState.STREAMING);
                                }
                                this.startAudioService(intent);
                            }
                            else if (this.isStreamable(item.uri)) {
                                final String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageChecker.isAvailable()) {
                                        // The seek position is stored before the download is
                                        // requested, so it is kept as the file's resume point
                                        // meanwhile.
                                        this.cacheService.setProgress(item.uri, this.getSeekPosition());
                                        if (!this.cacheService.requestDownload(uri, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    final Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, this.getApplicationContext(), (Class)AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                    final int position = this.getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", position);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(item.uri, position);
                    }
                    this.setStatusText(CacheState.PLAYING);
                    this.startAudioService(intent);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible at a time. A click on the button container does
     * what the visible button would: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }
    
    /**
     * True only when a cache service is bound and the file is not QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. With no cache service it is false, which hides the download entries and skips
     * the download branch of playOrDownload().
     */
    private boolean isStreamable(final String fileUri) {
        boolean result = false;
        if (this.cacheService != null) {
            final CacheState status = this.cacheService.getStatus(fileUri);
            if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Displays the item at the given index. An index for which getItem finds no item leaves the
     * screen and trackIndex unchanged. After filling the text views, it restores the cached status
     * and position, sizes the bar from the item's duration and refreshes the menus. When the
     * service is on this track, it also matches buttons, blinking and status to the player's
     * state.
     */
    private void showTrack(final int trackIndex) {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                final String title = item.title;
                final String description = item.description;
                String dateAdded;
                // The date is shown relative to now at minute resolution (a 60000 ms minimum for
                // getRelativeTimeSpanString). If DateParser cannot parse it, the raw string is
                // shown, and an empty date hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    final Date date = DateParser.parse(item.date);
                    if (date != null) {
                        dateAdded = DateUtils.getRelativeTimeSpanString(date.getTime(), new Date().getTime(), 60000L, 327680).toString();
                    } else {
                        dateAdded = item.date;
                    }
                } else {
                    dateAdded = "";
                }
                final TextView titleText = (TextView)this.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((CharSequence)title);
                }
                final TextView trackText = (TextView)this.findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // Shown one-based: trackIndex 2 in a playlist of 10 is formatted with 3 and 10
                    // through the x_of_y string.
                    final String currentAndTotal = this.getString(R.string.x_of_y, new Object[]{this.trackIndex + 1, this.playlist.size()});
                    if (trackText != null) {
                        trackText.setText((CharSequence)currentAndTotal);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                final TextView publishedText = (TextView)this.findViewById(R.id.date_text);
                if (dateAdded != null && dateAdded.length() > 0) {
                    if (publishedText != null) {
                        publishedText.setText((CharSequence)dateAdded);
                        publishedText.setVisibility(View.VISIBLE);
                    }
                }
                else if (publishedText != null) {
                    publishedText.setVisibility(View.GONE);
                }
                // A null description shows the no_description text; any non-null description, even
                // an empty one, is shown as given.
                final TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText((CharSequence)description);
                    }
                    else {
                        descriptionText.setText(this.getString(R.string.no_description));
                    }
                }
                final TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
                final View artistLine = this.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.findViewById(R.id.artist_text);
                // A missing or empty artist hides the heading, divider and text together, so no
                // empty artist section remains.
                final String artist = item.artist != null ? item.artist : "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText((CharSequence)artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                // Cache status and saved position come first, so the player-state block below can
                // override them when this track is the one playing.
                this.refreshCacheStatus(item.uri);
                this.restoreCachedProgress(item.uri);
                // The bar's maximum is the item duration times 1000, so 90 becomes 90000. A
                // duration of 0 or less leaves both the total label and the maximum as they were.
                // syncPlayerState() later replaces the maximum with the service's own duration
                // once the track is prepared.
                if (item.duration > 0) {
                    this.setTimeTotal(TimeFormatter.formatDuration(item.duration));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                this.updateGotoTrackItem();
                this.updateMenuItems();
                if (this.audioService != null) {
                    this.updatePlayPauseButtons(this.audioService.isPlaying() && this.isCurrentTrack());
                    // The player's state counts only for the track it is on. For any other track,
                    // state is null, no branch runs, and the buttons show play.
                    final PlayerState state = this.isCurrentTrack() ? this.audioService.getPlayerState() : null;
                    if (state == PlayerState.Playing) {
                        this.syncPlayerState();
                        this.stopBlinking();
                        this.setStatusText(this.resolveCacheStatus(this.getCurrentFileUri(), CacheState.PLAYING));
                    }
                    else if (state == PlayerState.Paused) {
                        this.startBlinking();
                        this.setStatusText(CacheState.PAUSED);
                    }
                    else if (state == PlayerState.Stopped) {
                        this.resetProgress();
                        this.stopBlinking();
                        this.setStatusText(this.resolveCacheStatus(this.getCurrentFileUri(), CacheState.STOPPED));
                    }
                    else if (state == PlayerState.Preparing) {
                        this.stopBlinking();
                        if (this.playlist != null) {
                            final AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                            // Buffering is shown only for downloadable items the cache does not
                            // yet hold; other items prepare without that message.
                            if (currentItem != null && currentItem.isDownloadable() && (this.cacheService == null || !this.cacheService.isDownloaded(currentItem.uri))) {
                                this.setStatusMessage(this.getString(R.string.buffering));
                            }
                        }
                    }
                }
                new StringBuilder("Podcast (").append(ActivityIndexHelper.getActivityTitle(this, this.activityId)).append(")");
            }
        }
    }
    
    /**
     * Compares playlists only, ignoring which track the service is on; isCurrentTrack()
     * additionally requires the service's index to equal trackIndex.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * False when the cache is unbound. It decides whether cancel is offered in the context menu
     * and the options menu.
     */
    private boolean isQueuedOrDownloading(final String fileUri) {
        boolean result;
        if (this.cacheService != null) {
            final CacheState status = this.cacheService.getStatus(fileUri);
            result = (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
        }
        else {
            result = false;
        }
        return result;
    }
    
    /**
     * A null or empty uri never counts as current, so the empty result that getCurrentFileUri()
     * gives without an item never matches a broadcast.
     */
    private boolean isCurrentFile(final String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(this.getCurrentFileUri());
    }

    private boolean isCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Acts only for the displayed track. The cache is marked PAUSED before the PAUSE intent goes
     * out, so a status read in between already shows the pause; the player's Paused broadcast then
     * starts the blinking.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(this.getCurrentFileUri(), CacheState.PAUSED);
            }
            this.startService(new Intent("com.mivorio.dev245803.app667300.audio.action.PAUSE", null, this.getApplicationContext(), (Class)AudioService.class));
        }
    }
    
    /**
     * Free-text variant of setStatusText(), used for download progress, buffering, deletion and
     * error messages that no CacheState label covers.
     */
    private void setStatusMessage(final String text) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText((CharSequence)text);
        }
    }
    
    /**
     * Reads the bar's current value, or 0 when the bar is not in the layout. This is the SEEK_TO
     * value sent with each PLAY intent from playOrDownload().
     */
    private int getSeekPosition() {
        if (this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void refreshCacheStatus(final String fileUri) {
        if (this.cacheService != null) {
            this.setStatusText(this.cacheService.getStatus(fileUri));
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; otherwise the
     * uri of the item at trackIndex is read.
     */
    private String getCurrentFileUri() {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            return (item != null) ? item.uri : "";
        }
        return "";
    }
    
    /**
     * Only a stored position above 0 is applied. A stored 0, or no cache service, leaves the bar
     * and label where they are.
     */
    private void restoreCachedProgress(final String fileUri) {
        if (this.cacheService != null) {
            final int progress = this.cacheService.getProgress(fileUri);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setTimeCurrent(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Shown when the service plays this playlist but is on a different index from the displayed
     * one. The menu is invalidated only when the visibility actually flips, which avoids needless
     * re-preparation.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            final boolean visible = this.gotoTrackItem.isVisible();
            final boolean shouldBeVisible = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && this.playlist.getCurrentIndex() != this.trackIndex;
            if (visible != shouldBeVisible) {
                this.gotoTrackItem.setVisible(shouldBeVisible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTimeTotal(final String text) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText((CharSequence)text);
        }
    }

    /**
     * Called from receivers and service callbacks to bring the download, cancel and delete items
     * in line with the cache. Each item is changed, and the menu invalidated, only on a real
     * change. Invalidation reruns onPrepareOptionsMenu(), which applies the same rules with the
     * downloadEnabled gate and includes queued downloads. Without a cache service or playlist, all
     * three items are hidden.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (this.cacheService != null && this.playlist != null) {
            final String currentFileUri = this.getCurrentFileUri();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            // Shared precondition for the download and cancel items: a playable item that is not
            // downloaded yet.
            final boolean downloadable = item != null && item.isDownloadable() && !this.cacheService.isDownloaded(currentFileUri);
            if (this.downloadItem != null) {
                final boolean downloadVisible = this.downloadItem.isVisible();
                final boolean showDownload = downloadable && this.isStreamable(currentFileUri);
                if (downloadVisible != showDownload) {
                    this.downloadItem.setVisible(showDownload);
                    invalidate = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                final boolean cancelVisible = this.cancelDownloadItem.isVisible();
                // Here cancel appears only while DOWNLOADING; onPrepareOptionsMenu() also shows it
                // for QUEUED.
                final boolean showCancel = downloadable && this.cacheService != null && this.cacheService.getStatus(currentFileUri) == CacheState.DOWNLOADING;
                if (cancelVisible != showCancel) {
                    this.cancelDownloadItem.setVisible(showCancel);
                    invalidate = true;
                }
            }
            if (this.deleteItem != null) {
                final boolean deleteVisible = this.deleteItem.isVisible();
                final String deleteFileUri = this.getCurrentFileUri();
                // Delete is the counterpart of download: it is shown for a downloadable item the
                // cache already holds, so download and delete are never visible together.
                final boolean showDelete = item != null && item.isDownloadable() && this.cacheService.isDownloaded(deleteFileUri);
                if (deleteVisible != showDelete) {
                    this.deleteItem.setVisible(showDelete);
                    invalidate = true;
                }
            }
        }
        else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                invalidate = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            this.supportInvalidateOptionsMenu();
        }
    }
    
    private void setTimeCurrent(final String text) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText((CharSequence)text);
        }
    }
    
    /**
     * Finds and caches the bar directly rather than through getSeekBar(). The label goes to 0:00
     * even when no bar is in the layout.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeCurrent("0:00");
    }

    /**
     * Brings the seek bar, time labels, play/pause buttons and seek listener into line with the
     * service. If the track is prepared and is this track, the service's duration and position are
     * used, and while playing the poller is started. Otherwise the cache's saved position is
     * shown, or 0. Nothing happens while the service is unbound, which is why onServiceConnected
     * calls this again after onStart's call.
     */
    private void syncPlayerState() {
        // The bar is always looked up again here, since onStop drops the cached reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            final boolean onDisplayedTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            if (this.audioService.isPrepared() && onDisplayedTrack) {
                // In this branch the bar's range is the service's duration, replacing the
                // item-duration range set in showTrack(), so progress and getPosition() share one
                // scale.
                this.seekBar.setMax(this.audioService.getDuration());
                final int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    this.setTimeCurrent(TimeFormatter.formatTime(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setTimeCurrent("0:00");
                }
                final int duration = this.audioService.getDuration();
                if (duration > 0) {
                    this.setTimeTotal(TimeFormatter.formatTime(duration));
                }
                else {
                    this.setTimeTotal("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekUpdater, 1000L);
                }
            }
            else {
                AudioItem item = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }
                if (this.cacheService != null && item != null) {
                    final int progress = this.cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        this.setTimeCurrent(TimeFormatter.formatTime(progress));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
            }
            // Each sync installs a fresh listener, replacing the previous one on the bar. A user
            // drag seeks the service only when it is on this track, but the label and the cache's
            // stored position follow the drag either way. Dragging on a track that is not playing
            // therefore sets where the next play starts through getSeekPosition().
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast25719_Episode.this.audioService != null) {
                        final boolean onDisplayedTrack = Podcast25719_Episode.this.playlist != null && Podcast25719_Episode.this.playlist.isSamePlaylist(Podcast25719_Episode.this.audioService.getPlaylist()) && Podcast25719_Episode.this.audioService.currentTrackIndex == Podcast25719_Episode.this.trackIndex;
                        if (onDisplayedTrack) {
                            Podcast25719_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast25719_Episode.this.setTimeCurrent(TimeFormatter.formatTime(progress));
                        if (Podcast25719_Episode.this.cacheService != null) {
                            Podcast25719_Episode.this.cacheService.setProgress(Podcast25719_Episode.this.getCurrentFileUri(), progress);
                        }
                    }
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying() && onDisplayedTrack);
        }
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    /**
     * Stopping also forces the label visible, since the blinker may stop during its hidden phase.
     * If the label was never found, the blinker is left alone, and its ticks do nothing without a
     * label.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrent != null) {
            this.blinker.stop();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Podcast25719_Episode.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Finishes explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }
    
    /**
     * Handles the entries that onCreateContextMenu() builds: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play in the preferred mode, 16 pause, 17 stop, 18 rewind and 19
     * delete. Any other id goes to the superclass, and its result is returned.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = super.onContextItemSelected(menuItem);
                break;
            }
            case 14: {
                this.playOrDownload(PlaybackMode.STREAM);
                break;
            }
            case 15: {
                this.playOrDownload(this.playMode);
                break;
            }
            case 16: {
                if (this.isCurrentTrack()) {
                    this.pausePlayback();
                    break;
                }
                break;
            }
            case 17: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, this.getApplicationContext(), (Class)AudioService.class));
                    break;
                }
                break;
            }
            // Rewind sends the service to 0 and clears the stored position of the playlist's
            // current item, which can differ from the displayed track. The bar and label are reset
            // only when the displayed track is that current one.
            case 18: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                        break;
                    }
                    break;
                }
                break;
            }
            // With the cache bound, the request goes straight to it. Otherwise a DOWNLOAD intent
            // with the file uri and AUTOPLAY true starts the cache service to do the same. Case 12
            // differs only in AUTOPLAY false, delete in case 19 follows the same pattern, and
            // cancel in case 13 has no intent fallback.
            case 11: {
                if (this.cacheService != null) {
                    this.cacheService.requestDownload(this.getCurrentFileUri(), false, true);
                    break;
                }
                final Intent downloadIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", this.getCurrentFileUri());
                downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
                this.startService(downloadIntent);
                break;
            }
            case 12: {
                if (this.cacheService != null) {
                    this.cacheService.requestDownload(this.getCurrentFileUri(), false, false);
                    break;
                }
                final Intent downloadIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", this.getCurrentFileUri());
                downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                break;
            }
            case 13: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFileUri());
                    break;
                }
                break;
            }
            case 19: {
                if (this.cacheService != null) {
                    this.cacheService.deleteDownload(this.getCurrentFileUri());
                    break;
                }
                final Intent deleteIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", this.getCurrentFileUri());
                this.startService(deleteIntent);
                break;
            }
        }
        return handled;
    }
    
    /**
     * Attaches the click listeners to the play and pause buttons and registers both, plus their
     * container, for the context menu, so a long press opens the playback menu. A saved bundle
     * restores trackIndex for onStart to display; it is 0 if the "Track" key is absent. The
     * activity index is looked up once, and the theme colour is applied to icons and labels.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Podcast25719_activity_title);
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this.playClickListener);
            this.registerForContextMenu((View)this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this.pauseClickListener);
            this.registerForContextMenu((View)this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }
        if (this.activityId == -1) {
            this.activityId = ActivityIndexHelper.findActivityIndexByName(this, "com.mivorio.dev245803.app667300.Podcast25719");
        }
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                final int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast25719_PlaylistManager.getCurrentPlaylist();
                this.showTrack(requestedIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        this.setVolumeControlStream(3);
        // -1 asks applyToolbarColor() to take the toolbar theme's colour; onToolbarSwatchReady()
        // may later recolour everything.
        this.applyToolbarColor(-1);
    }
    
    /**
     * The menu is rebuilt from current state on every open. For a downloadable item not yet in the
     * cache, it offers download entries when downloadEnabled is set and the cache is idle for the
     * file, cancel while queued or downloading, stream when nothing is under way, and pause/stop
     * for the playing track. Otherwise it offers play unless this track is already playing, plus
     * pause and stop. Rewind needs the bar past 0, and delete needs a downloaded file.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.cacheService != null && this.playlist != null) {
                final AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null && item.isDownloadable() && !this.cacheService.isDownloaded(this.getCurrentFileUri())) {
                    if (Podcast25719_Episode.downloadEnabled && this.isStreamable(this.getCurrentFileUri())) {
                        addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                    }
                    if (this.isQueuedOrDownloading(this.getCurrentFileUri())) {
                        addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    final String currentFileUri = this.getCurrentFileUri();
                    boolean canStream = false;
                    if (this.cacheService != null) {
                        final CacheState status = this.cacheService.getStatus(currentFileUri);
                        // Stream is withheld while the file is streaming, downloading, downloaded,
                        // playing or paused; unlike isStreamable(), QUEUED does not block it.
                        canStream = (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED);
                    }
                    if (canStream) {
                        addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                    }
                    if (this.isCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (this.isCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (this.audioService != null) {
                    if (!this.isCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                    if (this.isCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (this.isCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (!this.isCurrentTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                // Rewind is offered as soon as the bar is past 0, whether or not the service is on
                // this track.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                }
                if (this.cacheService.isDownloaded(this.getCurrentFileUri())) {
                    addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Inflates the episode menu and keeps references to the four items whose visibility other
     * methods toggle. Share is removed unless shareEnabled is set, and the constructor sets it
     * false.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * For a new intent delivered to an existing instance, the manager's current playlist replaces
     * the held one when present. The requested track is shown only when TRACK_INDEX is given;
     * without it the screen keeps its current track.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            final Playlist currentPlaylist = Podcast25719_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            final int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedIndex != -1) {
                this.showTrack(requestedIndex);
            }
        }
    }

    /**
     * Options counterpart of the context menu, with preferences and share added. Stop, download,
     * cancel, rewind and delete behave like context ids 17, 12, 13, 18 and 19.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
            case R.id.preferences:
                this.startActivity(new Intent(this, (Class)PodcastPreferences.class));
                break;
            case R.id.share:
                String shareText = "";
                final String currentPageTitle = this.getTitle().toString();
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        final String title = item.title;
                        final String artist = item.artist;
                        final String album = item.album;
                        final String date = item.date;
                        int artistFlag = 0;
                        if (artist != null && artist.length() > 0) {
                            artistFlag = 1;
                        }
                        int albumFlag = 0;
                        if (album != null && album.length() > 0) {
                            albumFlag = 1;
                        }
                        int dateFlag = 0;
                        if (date != null && date.length() > 0) {
                            dateFlag = 1;
                        }
                        String carrier;
                        String fullTitle;
                        // The title is followed by the non-empty parts in parentheses, in the
                        // order artist, album, formatted date, separated by commas. For example,
                        // title T, artist A, album B and a parseable date give "T (A, B, <short
                        // date>)", and title T with only album B gives "T (B)". A date that
                        // DateParser cannot parse is left out. The item uri follows after a space.
                        if (artistFlag == 0 && albumFlag == 0 && dateFlag == 0) {
                            fullTitle = title;
                        }
                        else {
                            final String prefix = title + " (";
                            if (artistFlag != 0) {
                                String withArtist = prefix + artist;
                                if (albumFlag != 0) {
                                    withArtist = withArtist + ", " + album;
                                }
                                if (dateFlag != 0) {
                                    final Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        withArtist = withArtist + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                carrier = withArtist;
                            }
                            else {
                                carrier = prefix;
                                if (albumFlag != 0) {
                                    carrier = prefix + album;
                                    if (dateFlag != 0) {
                                        final Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null) {
                                            carrier = carrier + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            String carrierWithDate = carrier;
                            if (dateFlag != 0 && artistFlag == 0 && albumFlag == 0) {
                                final Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    carrierWithDate = carrier + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            fullTitle = carrierWithDate + ")";
                        }
                        shareText = (fullTitle + " ") + item.uri;
                    }
                }
                else {
                    shareText = currentPageTitle;
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                // The assembled text is wrapped in the listening_to string and sent as plain text
                // through ACTION_SEND.
                shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[] { shareText }));
                this.startActivity(shareIntent);
                break;
            case R.id.stop:
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, this.getApplicationContext(), (Class)AudioService.class));
                    break;
                }
                break;
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.requestDownload(this.getCurrentFileUri(), false, false);
                    break;
                }
                final Intent downloadIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", this.getCurrentFileUri());
                downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                break;
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFileUri());
                    break;
                }
                break;
            // Moves the display to the playlist's current index. A current index of -1, or no
            // playlist, is reported with a toast instead.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }
                    break;
                }
                break;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteDownload(this.getCurrentFileUri());
                    break;
                }
                final Intent deleteIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", this.getCurrentFileUri());
                startService(deleteIntent);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the options menu is prepared, including after every invalidation, and sets
     * visibility outright rather than comparing. Go-to is visible when both sides hold the same
     * playlist, that playlist has a current index, and the index is not the displayed one. The
     * download items follow the downloadEnabled gate and are all hidden without a cache service or
     * playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(matches && currentIndex != -1 && currentIndex != this.trackIndex);
            }
            else {
                this.gotoTrackItem.setVisible(false);
            }
        }
        if (Podcast25719_Episode.downloadEnabled && this.cacheService != null && this.playlist != null) {
            final String currentFileUri = this.getCurrentFileUri();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean downloadable = item != null && item.isDownloadable() && !this.cacheService.isDownloaded(currentFileUri);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && this.isStreamable(currentFileUri));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(currentFileUri));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isDownloadable() && this.cacheService.isDownloaded(this.getCurrentFileUri()));
            }
        }
        else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only trackIndex is saved; onStart fetches the playlist again from the playlist manager.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", this.trackIndex);
    }

    /**
     * Restores the displayed track, re-reads the preferred play mode, requests both service
     * bindings once, registers the player, downloader and cache receivers, and syncs the bar. The
     * services bind asynchronously, so the final syncPlayerState() does nothing until
     * onServiceConnected calls it again. A track already chosen takes priority over the intent's
     * TRACK_INDEX.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast25719_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast25719_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
            else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    final int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedIndex != -1) {
                        this.showTrack(requestedIndex);
                    }
                }
            }
        }
        this.playMode =  PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type 2
            // travel on the bind intent, while this screen's PLAY intents all go through
            // startAudioService().
            final Intent startIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, this.getApplicationContext(), (Class)AudioService.class);
            startIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, this.getApplicationContext(), (Class)AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears all three, so registrations stay paired across start/stop cycles.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.registerReceiver(this.audioReceiver = new AudioServiceReceiver(), intentFilter);
        }
        if (this.fileDownloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.registerReceiver(this.fileDownloaderReceiver = new FileDownloaderReceiver(), intentFilter);
        }
        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.registerReceiver(this.cacheReceiver = new AudioCacheServiceReceiver(), intentFilter);
        }
        this.syncPlayerState();
    }

    /**
     * Saves this screen's cache file, directly or through a SAVE_CACHE intent when unbound. It
     * then releases both bindings (even a pending one), the three receivers, and the cached bar
     * and status views. Resetting the request flags lets the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.cacheService != null) {
            this.cacheService.saveCache("Podcast25719_cache.dat");
        }
        else {
            final Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), (Class)AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", "Podcast25719_cache.dat");
            this.startService(intent);
        }
        if (this.audioBound || this.audioBindRequested) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * bgColor is the background color for the controls and header, with -1 meaning none.
     * titleColor is passed through, so -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int titleColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            final LinearLayout episodeHeader = (LinearLayout)this.findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(titleColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }
    
    /**
     * The mode is read at click time, so a preference change picked up by a later onStart applies
     * without replacing the listener.
     */
    private class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view) {
            Podcast25719_Episode.this.playOrDownload(Podcast25719_Episode.this.playMode);
        }
    }
    
    private class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view) {
            Podcast25719_Episode.this.pausePlayback();
        }
    }

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    static {
        // Shared defaults for every instance: download entries off, and one NavigationHelper that
        // isParentReachable() consults.
        Podcast25719_Episode.downloadEnabled = false;
        Podcast25719_Episode.parentChecker = new NavigationHelper();
    }

    {
        // Both connections exist before the constructor body and any lifecycle method run, so
        // onStart and startAudioService can bind with them immediately.
        this.audioConnection = (ServiceConnection)new ServiceConnectionImpl();
        this.cacheConnection = (ServiceConnection)new CacheServiceConnection();
    }

    /**
     * Reacts only to downloader broadcasts for the displayed file, matched by FROM_URI against
     * getCurrentFileUri(). Progress updates the status line and progress bar, cancellation or an
     * error hides the bar, and each path ends in a menu refresh.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    final long progress = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows "x of y" and the bar takes both counts
                    // in scaleBytes units. For example, 500 of 2000 keeps it visible and 2000 of
                    // 2000 hides it. An unknown total (0) shows the size only and leaves the bar
                    // untouched.
                    if (total > 0L) {
                        Podcast25719_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int progressK = TimeFormatter.scaleBytes(progress);
                        final int totalK = TimeFormatter.scaleBytes(total);
                        if (Podcast25719_Episode.this.downloadProgress == null) {
                            Podcast25719_Episode.this.downloadProgress = (ProgressBar)Podcast25719_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast25719_Episode.this.downloadProgress != null) {
                            Podcast25719_Episode.this.downloadProgress.setMax(totalK);
                            Podcast25719_Episode.this.downloadProgress.setProgress(progressK);
                            Podcast25719_Episode.this.downloadProgress.setVisibility((progressK < totalK) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        Podcast25719_Episode.this.setStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    Podcast25719_Episode.this.setStatusText(CacheState.CANCELLED);
                    if (Podcast25719_Episode.this.downloadProgress == null) {
                        Podcast25719_Episode.this.downloadProgress = (ProgressBar)Podcast25719_Episode.this.findViewById(R.id.download_progress);
                    }
                    if (Podcast25719_Episode.this.downloadProgress != null) {
                        Podcast25719_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    // A non-empty ERROR_MESSAGE is shown inside the error_message string;
                    // otherwise the generic ERROR label appears.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast25719_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[] { errorMessage }));
                    }
                    else {
                        Podcast25719_Episode.this.setStatusText(CacheState.ERROR);
                    }
                    if (Podcast25719_Episode.this.downloadProgress == null) {
                        Podcast25719_Episode.this.downloadProgress = (ProgressBar)Podcast25719_Episode.this.findViewById(R.id.download_progress);
                    }
                    if (Podcast25719_Episode.this.downloadProgress != null) {
                        Podcast25719_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
        }
    }
    
    /**
     * Reacts to player broadcasts about state changes, position changes, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.CURRENT_ITEM");
                // A state applies to this screen only for player type 2, with an item in the
                // broadcast, when the playlist's current index is the displayed track and holds
                // the same item. Any other state broadcast, including one for a different track or
                // player, resets the bar, shows play and stops the blink.
                if (playerType == 2 && Podcast25719_Episode.this.playlist != null && audioItem != null && Podcast25719_Episode.this.playlist.getCurrentIndex() == Podcast25719_Episode.this.trackIndex && audioItem.isSameAs(Podcast25719_Episode.this.playlist.getCurrentItem())) {
                    final PlayerState playerState = PlayerState.valueOf(state);
                    Podcast25719_Episode.this.updatePlayPauseButtons(playerState == PlayerState.Playing);
                    if (playerState == PlayerState.Playing) {
                        Podcast25719_Episode.this.syncPlayerState();
                        Podcast25719_Episode.this.stopBlinking();
                        Podcast25719_Episode.this.setStatusText(Podcast25719_Episode.this.resolveCacheStatus(Podcast25719_Episode.this.getCurrentFileUri(), CacheState.PLAYING));
                    }
                    else if (playerState == PlayerState.Paused) {
                        Podcast25719_Episode.this.startBlinking();
                        Podcast25719_Episode.this.setStatusText(CacheState.PAUSED);
                    }
                    else if (playerState == PlayerState.Stopped) {
                        Podcast25719_Episode.this.resetProgress();
                        Podcast25719_Episode.this.stopBlinking();
                        Podcast25719_Episode.this.setStatusText(Podcast25719_Episode.this.resolveCacheStatus(Podcast25719_Episode.this.getCurrentFileUri(), CacheState.STOPPED));
                    }
                    else if (playerState == PlayerState.Preparing) {
                        Podcast25719_Episode.this.stopBlinking();
                        if (Podcast25719_Episode.this.playlist != null) {
                            final AudioItem item = Podcast25719_Episode.this.playlist.getItem(Podcast25719_Episode.this.trackIndex);
                            if (item != null && item.isDownloadable() && (Podcast25719_Episode.this.cacheService == null || !Podcast25719_Episode.this.cacheService.isDownloaded(item.uri))) {
                                Podcast25719_Episode.this.setStatusMessage(Podcast25719_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }
                    // In this branch the current index equals trackIndex, so on Playing this call
                    // hides the go-to item if it was showing.
                    if (PlayerState.valueOf(state) == PlayerState.Playing) {
                        Podcast25719_Episode.this.updateGotoTrackItem();
                    }
                }
                else {
                    Podcast25719_Episode.this.resetProgress();
                    Podcast25719_Episode.this.updatePlayPauseButtons(false);
                    Podcast25719_Episode.this.stopBlinking();
                }
            }
            else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the displayed file move the bar and label and are stored in
                // the cache as the file's resume point.
                final String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
                if (Podcast25719_Episode.this.isCurrentFile(fileUri)) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
                    if (Podcast25719_Episode.this.getSeekBar() != null) {
                        Podcast25719_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast25719_Episode.this.setTimeCurrent(TimeFormatter.formatTime(seekPosition));
                    }
                    if (Podcast25719_Episode.this.cacheService != null) {
                        Podcast25719_Episode.this.cacheService.setProgress(fileUri, seekPosition);
                    }
                }
            }
            else if (!"com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)) {
                    // A new index is shown only if it differs from the displayed one; if getItem
                    // finds no item for it, showTrack() changes nothing.
                    final int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", -1);
                    if (newTrackIndex != Podcast25719_Episode.this.trackIndex) {
                        Podcast25719_Episode.this.showTrack(newTrackIndex);
                    }
                }
                else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action) && Podcast25719_Episode.this.audioService != null) {
                    Podcast25719_Episode.this.setStatusText(CacheState.ERROR);
                }
            }
        }
    }
    
    /**
     * Reacts to cache broadcasts for this screen's cache file or the displayed file. Loading and
     * download start refresh the menus. Completion hides the progress bar and then either starts
     * playback (AUTOPLAY) or marks the file downloaded. Deletion, cancellation, errors and status
     * changes update the status line.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast25719_cache.dat")) {
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    if (Podcast25719_Episode.this.downloadProgress == null) {
                        Podcast25719_Episode.this.downloadProgress = (ProgressBar)Podcast25719_Episode.this.findViewById(R.id.download_progress);
                    }
                    if (Podcast25719_Episode.this.downloadProgress != null) {
                        Podcast25719_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }
                    Podcast25719_Episode.this.updateMenuItems();
                    if (intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false)) {
                        final Intent playIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, Podcast25719_Episode.this.getApplicationContext(), (Class)AudioService.class);
                        Podcast25719_Episode.this.setStatusText(CacheState.PLAYING);
                        if (fromUri != null && Podcast25719_Episode.this.cacheService != null && Podcast25719_Episode.this.playlist != null) {
                            // The player's current position, if bound, is stored together with the
                            // new status; -1 stands for an unbound player, and then only the
                            // status is written. Playback then starts at the displayed track
                            // through startAudioService(), without a SEEK_TO extra.
                            int position = -1;
                            if (Podcast25719_Episode.this.audioService != null) {
                                position = Podcast25719_Episode.this.audioService.getPosition();
                            }
                            if (position != -1) {
                                Podcast25719_Episode.this.cacheService.setStatusAndProgress(fromUri, position, CacheState.PLAYING);
                            }
                            else {
                                Podcast25719_Episode.this.cacheService.setStatus(fromUri, CacheState.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", Podcast25719_Episode.this.trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                        Podcast25719_Episode.this.startAudioService(playIntent);
                    }
                    else {
                        Podcast25719_Episode.this.setStatusText(CacheState.DOWNLOADED);
                        if (fromUri != null && Podcast25719_Episode.this.cacheService != null && Podcast25719_Episode.this.playlist != null) {
                            int position = -1;
                            if (Podcast25719_Episode.this.audioService != null) {
                                position = Podcast25719_Episode.this.audioService.getPosition();
                            }
                            if (position != -1) {
                                Podcast25719_Episode.this.cacheService.setStatusAndProgress(fromUri, position, CacheState.DOWNLOADED);
                            }
                            else {
                                Podcast25719_Episode.this.cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    // The deleted message stays for 4500 ms. After that, the line returns to
                    // PLAYING or PAUSED if the player is in that state, or otherwise to the
                    // cache's status for the file, and the menus are refreshed.
                    Podcast25719_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast25719_Episode.this.handler != null) {
                        Podcast25719_Episode.this.handler.postDelayed((Runnable)new Runnable() {
                            @Override
                            public void run() {
                                if (Podcast25719_Episode.this.audioService != null) {
                                    if (Podcast25719_Episode.this.audioService.isPlaying()) {
                                        Podcast25719_Episode.this.setStatusText(CacheState.PLAYING);
                                    }
                                    else if (Podcast25719_Episode.this.audioService.isPaused()) {
                                        Podcast25719_Episode.this.setStatusText(CacheState.PAUSED);
                                    }
                                    else if (Podcast25719_Episode.this.cacheService != null) {
                                        Podcast25719_Episode.this.setStatusText(Podcast25719_Episode.this.cacheService.getStatus(Podcast25719_Episode.this.getCurrentFileUri()));
                                    }
                                }
                                else if (Podcast25719_Episode.this.cacheService != null) {
                                    Podcast25719_Episode.this.setStatusText(Podcast25719_Episode.this.cacheService.getStatus(Podcast25719_Episode.this.getCurrentFileUri()));
                                }
                                Podcast25719_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast25719_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    Podcast25719_Episode.this.setStatusText(CacheState.CANCELLED);
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast25719_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[] { errorMessage }));
                    }
                    else {
                        Podcast25719_Episode.this.setStatusText(CacheState.ERROR);
                    }
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    final String statusName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra carries a CacheState constant name, which valueOf()
                        // converts back before display.
                        final CacheState status = CacheState.valueOf(statusName);
                        Podcast25719_Episode.this.setStatusText(status);
                        Podcast25719_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }
}
