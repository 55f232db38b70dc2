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

public class Podcast25719_Episode extends MivorioActivity {
    int activityId;
    private AudioService audioService;
    private boolean audioBound;
    private boolean audioBindRequested;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ProgressBar downloadProgress;
    private Playlist playlist;
    private int trackIndex;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private boolean shareEnabled;
    private static boolean downloadEnabled;
    private PlaybackMode playMode;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private static NavigationHelper parentChecker;
    private AudioServiceReceiver audioReceiver;
    private final Handler handler;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private int iconColor;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView statusText;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private boolean blinkOn;
    private RepeatingTask blinker;
    private Runnable seekUpdater;
    
    /**
     * Binds this screen to the shared AudioService and decides whose playlist wins. The service's
     * copy is kept when it matches this one. This activity's copy is handed over when the service
     * is empty or idle. A playlist that is preparing, playing or paused in the service is never
     * replaced.
     */
    private final class ServiceConnectionImpl implements ServiceConnection
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            Podcast25719_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (Podcast25719_Episode.this.audioService != null) {
                Podcast25719_Episode.this.audioBound = true;
                Podcast25719_Episode.this.syncPlayerState();
                if (Podcast25719_Episode.this.playlist != null) {
                    final Playlist playlist = Podcast25719_Episode.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Podcast25719_Episode.this.playlist.isSamePlaylist(playlist)) {
                            // The service's instance of the matching playlist is adopted. That way
                            // getCurrentIndex and the player state reflect what the service is
                            // actually doing, not a stale local copy.
                            Podcast25719_Episode.this.playlist = playlist;
                        }
                        else if (playlist.playerState != PlayerState.Preparing && playlist.playerState != PlayerState.Playing && playlist.playerState != PlayerState.Paused) {
                            Podcast25719_Episode.this.audioService.setPlaylist(Podcast25719_Episode.this.playlist);
                            // Every hand-over of a playlist to the service is paired with
                            // playerType 2. AudioServiceReceiver ignores state broadcasts whose
                            // PLAYER_TYPE is not 2.
                            Podcast25719_Episode.this.audioService.playerType = 2;
                        }
                    }
                    else {
                        Podcast25719_Episode.this.audioService.setPlaylist(Podcast25719_Episode.this.playlist);
                        Podcast25719_Episode.this.audioService.playerType = 2;
                    }
                    Podcast25719_Episode.this.supportInvalidateOptionsMenu();
                    if (Podcast25719_Episode.this.audioService != null && Podcast25719_Episode.this.playlist.getCurrentIndex() == Podcast25719_Episode.this.trackIndex && Podcast25719_Episode.this.audioService.state == PlayerState.Paused) {
                        final AudioItem currentItem = Podcast25719_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(Podcast25719_Episode.this.audioService.getCurrentItem())) {
                            Podcast25719_Episode.this.startBlinking();
                        }
                    }
                }
                else {
                    // Without a playlist of its own, the activity takes over the service's
                    // playlist only under three conditions. It must be non-empty, it must have
                    // been started with player type 2, and it must name this class exactly or by a
                    // hint contained in the class name. The service's current track is then shown.
                    final Playlist playlist2 = Podcast25719_Episode.this.audioService.getPlaylist();
                    if (playlist2 != null && playlist2.size() > 0 && Podcast25719_Episode.this.audioService.getPlayerType() == 2) {
                        final String name2 = Podcast25719_Episode.this.getClass().getName();
                        if (name2.equals(playlist2.activityClassName) || name2.contains(playlist2.activityName)) {
                            Podcast25719_Episode.this.playlist = playlist2;
                            Podcast25719_Episode.this.showTrack(Podcast25719_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Podcast25719_Episode.this.audioBound = false;
            Podcast25719_Episode.this.audioService = null;
        }
    }
    
    private final class CacheServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            Podcast25719_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            // The flag is set even when the reference resolves to null, so onStop still unbinds.
            Podcast25719_Episode.this.cacheBound = true;
            if (Podcast25719_Episode.this.cacheService != null) {
                // This is the same file name that onStop saves the cache to and that the LOADED
                // broadcast is matched against.
                Podcast25719_Episode.this.cacheService.playAudio("Podcast25719_cache.dat");
                if (Podcast25719_Episode.this.playlist != null) {
                    final AudioItem item = Podcast25719_Episode.this.playlist.getItem(Podcast25719_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast25719_Episode.this.refreshCacheStatus(item.uri);
                        if (Podcast25719_Episode.this.audioService != null) {
                            // When the service is already on the displayed track, syncPlayerState
                            // shows its live position. Cached progress is restored only otherwise,
                            // so it never overwrites a live value.
                            final boolean b = Podcast25719_Episode.this.playlist.isSamePlaylist(Podcast25719_Episode.this.audioService.getPlaylist()) && Podcast25719_Episode.this.audioService.currentTrackIndex == Podcast25719_Episode.this.trackIndex;
                            if (!b) {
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
     * trackIndex -1 means no track is shown yet. activityId -1 is resolved in onCreate.
     * PlaybackMode.STREAM applies until onStart reads the preference.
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
        // Refreshes the seek bar from the service once a second. It re-posts itself only while the
        // service is playing, so pausing or stopping ends the loop. syncPlayerState starts it
        // again.
        this.seekUpdater = new Runnable() {
            @Override
            public void run() {
                if (Podcast25719_Episode.this.seekBar != null && Podcast25719_Episode.this.audioService != null && (Podcast25719_Episode.this.audioService.isPlaying() || Podcast25719_Episode.this.audioService.isPaused())) {
                    // Only the position of the displayed track is written to the bar. When the
                    // service plays another track the bar is left alone, but the loop continues
                    // while playing.
                    final boolean b = Podcast25719_Episode.this.playlist != null && Podcast25719_Episode.this.playlist.isSamePlaylist(Podcast25719_Episode.this.audioService.getPlaylist()) && Podcast25719_Episode.this.audioService.currentTrackIndex == Podcast25719_Episode.this.trackIndex;
                    if (b) {
                        final int position = Podcast25719_Episode.this.audioService.getPosition();
                        // Zero or negative positions are shown as 0:00.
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
                        // Posting through the seek bar runs the update on the UI thread.
                        Podcast25719_Episode.this.seekBar.postDelayed(Podcast25719_Episode.this.seekUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Lazily caches the seek bar; onStop clears the field, so it is looked up again after a
     * restart.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }
    
    /**
     * The cache service's status for the uri wins. The fallback is used when the service is
     * unbound or reports NONE. For example, a PLAYING fallback with a cached DOWNLOADED status
     * shows DOWNLOADED.
     */
    private CacheState resolveCacheStatus(final String s, final CacheState cacheState) {
        CacheState cacheState2;
        if (this.cacheService != null) {
            cacheState2 = this.cacheService.getStatus(s);
        }
        else {
            cacheState2 = CacheState.NONE;
        }
        CacheState cacheState3;
        if ((cacheState3 = cacheState2) == CacheState.NONE) {
            cacheState3 = cacheState;
        }
        return cacheState3;
    }
    
    /**
     * n of -1 takes the primary color of the toolbar_theme attribute; if that attribute isn't set,
     * the previous iconColor stays. The result tints both buttons and colors every label.
     */
    private void applyToolbarColor(final int n) {
        if (n == -1) {
            final int attributeResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attributeResource != 0) {
                this.iconColor = ThemeUtils.getColor(ThemeUtils.getStyle(this, attributeResource));
            }
        }
        else {
            this.iconColor = n;
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.status_text);
        if (textView2 != null) {
            textView2.setTextColor(this.iconColor);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.iconColor);
        }
        final TextView textView4 = (TextView)this.findViewById(R.id.track_text);
        if (textView4 != null) {
            textView4.setTextColor(this.iconColor);
        }
        final TextView textView5 = (TextView)this.findViewById(R.id.date_text);
        if (textView5 != null) {
            textView5.setTextColor(this.iconColor);
        }
    }

    /**
     * startService keeps playback running after onStop unbinds. The bind is only requested when
     * not already bound; otherwise the state is re-synced directly.
     */
    private void startAudioService(final Intent intent) {
        this.startService(intent);
        if (!this.audioBound) {
            // The flag is set before bindService, so onStart doesn't issue a second bind before
            // onServiceConnected runs.
            this.audioBindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.syncPlayerState();
        }
    }
    
    /**
     * An item is added only if its id is not in the menu yet, so several branches can add the same
     * item without duplicates. Ids 11 to 19 are handled in onContextItemSelected.
     */
    private static void addMenuItem(final ContextMenu contextMenu, final int n, final int n2) {
        if (contextMenu.findItem(n) == null) {
            contextMenu.add(0, n, 0, n2);
        }
    }
    
    /**
     * STOPPED and READY clear the text; every other state shows its label.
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
     * Decides how a play request is served. Local and embedded items play at once. Remote live or
     * unplayable items do nothing. Other remote items need the bound cache service: they play from
     * cache if downloaded, stream in STREAM mode, and otherwise start a download that plays once
     * finished.
     */
    private void playOrDownload(final PlaybackMode mode) {
        // Nothing happens without a playlist or with an invalid trackIndex.
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                // Before every play the service receives this activity's playlist, replacing any
                // other. It is then marked active before the PLAY intent arrives.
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
                                // The bar position is sent as SEEK_TO and also stored as cached
                                // progress. Playback starts where the bar sits, and the same spot
                                // comes back if the screen reopens.
                                final int position = this.getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", position);
                                this.cacheService.setProgress(item.uri, position);
                                // The label follows the source the service is actually using for
                                // this file. If it is already streaming it, STREAMING is shown
                                // even though a downloaded copy exists.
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
                                // Mirror case: if the service already plays this file from a local
                                // source, PLAYING is shown instead of STREAMING.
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
                                        // The position is stored first, so playback after the
                                        // download starts from it.
                                        this.cacheService.setProgress(item.uri, this.getSeekPosition());
                                        // These are the same arguments as the download-and-play
                                        // context item (id 11).
                                        if (!this.cacheService.requestDownload(uri, false, true)) {
                                            Toast.makeText((Context)this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText((Context)this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else {
                            // Remote non-live items can be neither streamed nor downloaded without
                            // the bound cache service.
                            Toast.makeText((Context)this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // Local and embedded items skip all cache checks. The cache service only
                    // records their progress, and only when it is bound.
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
     * The buttons container toggles as well: while playing a click pauses, otherwise it plays.
     * Exactly one of the play and pause buttons is visible.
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
     * True only with a bound cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Decides whether a download may be offered or started.
     */
    private boolean isStreamable(final String s) {
        boolean b = false;
        if (this.cacheService != null) {
            final CacheState status = this.cacheService.getStatus(s);
            if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING) {
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Renders the item at the given index. An index with no item leaves both the screen and
     * this.trackIndex unchanged.
     */
    private void showTrack(final int trackIndex) {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                final String title = item.title;
                final String description = item.description;
                String s;
                if (item.date != null && item.date.length() > 0) {
                    final Date parse = DateParser.parse(item.date);
                    if (parse != null) {
                        // The relative span is measured against now with a one-minute minimum
                        // resolution (60000 ms). An unparseable date is shown verbatim, and an
                        // empty one hides the date view.
                        s = DateUtils.getRelativeTimeSpanString(parse.getTime(), new Date().getTime(), 60000L, 327680).toString();
                    } else {
                        s = item.date;
                    }
                } else {
                    s = "";
                }
                final TextView textView = (TextView)this.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((CharSequence)title);
                }
                final TextView textView2 = (TextView)this.findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // trackIndex is 0-based and the text is 1-based: index 0 in a 12-item playlist
                    // gives the arguments 1 and 12.
                    final String string = this.getString(R.string.x_of_y, new Object[]{this.trackIndex + 1, this.playlist.size()});
                    if (textView2 != null) {
                        textView2.setText((CharSequence)string);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
                final TextView textView3 = (TextView)this.findViewById(R.id.date_text);
                if (s != null && s.length() > 0) {
                    if (textView3 != null) {
                        textView3.setText((CharSequence)s);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
                final TextView textView4 = (TextView)this.findViewById(R.id.description_text);
                if (textView4 != null) {
                    if (description != null) {
                        textView4.setText((CharSequence)description);
                    }
                    else {
                        textView4.setText(this.getString(R.string.no_description));
                    }
                }
                final TextView textView5 = (TextView)this.findViewById(R.id.artist_heading);
                final View viewById = this.findViewById(R.id.artist_line);
                final TextView textView6 = (TextView)this.findViewById(R.id.artist_text);
                final String artist = item.artist != null ? item.artist : "";
                if (artist.length() > 0) {
                    if (textView5 != null) {
                        textView5.setVisibility(View.VISIBLE);
                    }
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText((CharSequence)artist);
                        textView6.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                // Cache status comes first, then cached progress. The player-state block below may
                // overwrite both when the service is bound.
                this.refreshCacheStatus(item.uri);
                this.restoreCachedProgress(item.uri);
                if (item.duration > 0) {
                    this.setTimeTotal(TimeFormatter.formatDuration(item.duration));
                    if (this.getSeekBar() != null) {
                        // The bar's scale is item.duration times 1000, so a duration of 1800 gives
                        // a max of 1,800,000. syncPlayerState replaces it with the service's
                        // duration while that track is playing.
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                this.updateGotoTrackItem();
                this.updateMenuItems();
                if (this.audioService != null) {
                    this.updatePlayPauseButtons(this.audioService.isPlaying() && this.isCurrentTrack());
                    // The status follows the service state. With the service unbound, the cache
                    // status set above stays.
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
                            final AudioItem item2 = this.playlist.getItem(this.trackIndex);
                            // Buffering is shown only for playable items that are not downloaded
                            // yet.
                            if (item2 != null && item2.isDownloadable() && (this.cacheService == null || !this.cacheService.isDownloaded(item2.uri))) {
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
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(final String s) {
        boolean b;
        if (this.cacheService != null) {
            final CacheState status = this.cacheService.getStatus(s);
            b = (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
        }
        else {
            b = false;
        }
        return b;
    }
    
    /**
     * A null or empty uri never counts as the current file.
     */
    private boolean isCurrentFile(final String s) {
        return s != null && s.length() > 0 && s.equals(this.getCurrentFileUri());
    }

    /**
     * True only when the service holds this playlist and is positioned on the displayed track.
     */
    private boolean isCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Pauses only when the service is on the displayed track. The cache entry is marked PAUSED
     * before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(this.getCurrentFileUri(), CacheState.PAUSED);
            }
            this.startService(new Intent("com.mivorio.dev245803.app667300.audio.action.PAUSE", null, this.getApplicationContext(), (Class)AudioService.class));
        }
    }
    
    private void setStatusMessage(final String text) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText((CharSequence)text);
        }
    }
    
    /**
     * Returns the bar value, or 0 when the layout has no seek bar. Every play request uses this as
     * its start position.
     */
    private int getSeekPosition() {
        if (this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void refreshCacheStatus(final String s) {
        if (this.cacheService != null) {
            this.setStatusText(this.cacheService.getStatus(s));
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
     * Only positive cached progress moves the bar; 0 leaves the current value.
     */
    private void restoreCachedProgress(final String s) {
        if (this.cacheService != null) {
            final int progress = this.cacheService.getProgress(s);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setTimeCurrent(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Shows the go-to-current-track item when the service holds this playlist and its current
     * index differs from the displayed track. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            final boolean visible = this.gotoTrackItem.isVisible();
            final boolean b = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && this.playlist.getCurrentIndex() != this.trackIndex;
            if (visible != b) {
                this.gotoTrackItem.setVisible(b);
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
     * Recomputes visibility of the download, cancel and delete items. The options menu is
     * invalidated only when one of them actually changed, because receivers call this on every
     * download progress broadcast.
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
                final boolean visible = this.downloadItem.isVisible();
                final boolean b2 = downloadable && this.isStreamable(currentFileUri);
                if (visible != b2) {
                    this.downloadItem.setVisible(b2);
                    invalidate = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                final boolean visible2 = this.cancelDownloadItem.isVisible();
                final boolean b3 = downloadable && this.cacheService != null && this.cacheService.getStatus(currentFileUri) == CacheState.DOWNLOADING;
                if (visible2 != b3) {
                    this.cancelDownloadItem.setVisible(b3);
                    invalidate = true;
                }
            }
            if (this.deleteItem != null) {
                final boolean visible3 = this.deleteItem.isVisible();
                final String currentFileUri2 = this.getCurrentFileUri();
                final boolean b4 = item != null && item.isDownloadable() && this.cacheService.isDownloaded(currentFileUri2);
                if (visible3 != b4) {
                    this.deleteItem.setVisible(b4);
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
     * Returns the bar to 0 and the label to 0:00 without touching cached progress.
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
     * Brings the seek bar, time labels and play/pause buttons in line with the service. For the
     * track the service is on it uses the live duration and position. For any other track it falls
     * back to cached progress. Nothing happens while the service is unbound.
     */
    private void syncPlayerState() {
        // Always looked up again, because onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            final boolean b = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            // Live values are used only once the service reports a duration and is on the
            // displayed track.
            if (this.audioService.isPrepared() && b) {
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
                    // Starts the once-a-second refresh, which keeps itself going while playing.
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
                    // Without a cache service or an item only the bar is reset; the time label
                    // keeps its text.
                    this.seekBar.setProgress(0);
                }
            }
            // Each sync replaces the listener, so only one is ever attached.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls made by code arrive with fromUser false, so service-driven
                    // refreshes never seek the service back.
                    if (fromUser && Podcast25719_Episode.this.audioService != null) {
                        final boolean b = Podcast25719_Episode.this.playlist != null && Podcast25719_Episode.this.playlist.isSamePlaylist(Podcast25719_Episode.this.audioService.getPlaylist()) && Podcast25719_Episode.this.audioService.currentTrackIndex == Podcast25719_Episode.this.trackIndex;
                        // Dragging on a track the service isn't playing only records the position.
                        // The next play request sends it as SEEK_TO.
                        if (b) {
                            Podcast25719_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast25719_Episode.this.setTimeCurrent(TimeFormatter.formatTime(progress));
                        if (Podcast25719_Episode.this.cacheService != null) {
                            Podcast25719_Episode.this.cacheService.setProgress(Podcast25719_Episode.this.getCurrentFileUri(), progress);
                        }
                    }
                }
            });
            // The pause button shows only while the service is playing the displayed track.
            this.updatePlayPauseButtons(this.audioService.isPlaying() && b);
        }
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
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
    
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }
    
    /**
     * Handles ids 11 to 19 added in onCreateContextMenu and returns true for them; every other id
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean fileUri = true;
        switch (menuItem.getItemId()) {
            default: {
                fileUri = super.onContextItemSelected(menuItem);
                break;
            }
            case 14: {
                // Id 14 always streams; id 15 uses the play mode from preferences.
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
            case 18: {
                if (this.isPlaylistActive()) {
                    // Rewinds whichever track the service is on and resets the cached progress of
                    // the playlist's current item. The bar is reset only if that item is the
                    // displayed track.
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
            case 11: {
                if (this.cacheService != null) {
                    // Download-and-play (11) and download-only (12) differ only in the last
                    // argument. Without a bound cache service, the request goes out as a DOWNLOAD
                    // intent carrying AUTOPLAY, which starts the cache service.
                    this.cacheService.requestDownload(this.getCurrentFileUri(), false, true);
                    break;
                }
                final Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", this.getCurrentFileUri());
                intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
                this.startService(intent);
                break;
            }
            case 12: {
                if (this.cacheService != null) {
                    this.cacheService.requestDownload(this.getCurrentFileUri(), false, false);
                    break;
                }
                final Intent intent2 = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                intent2.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", this.getCurrentFileUri());
                intent2.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                this.startService(intent2);
                break;
            }
            case 13: {
                if (this.cacheService != null) {
                    // Cancel has no intent fallback and does nothing without the bound cache
                    // service.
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
                final Intent intentDeleteAlias = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                intentDeleteAlias.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", this.getCurrentFileUri());
                this.startService(intentDeleteAlias);
                break;
            }
        }
        return fileUri;
    }
    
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
        // Resolved once from the activity index by class name; -1 is the unresolved value set in
        // the constructor.
        if (this.activityId == -1) {
            this.activityId = ActivityIndexHelper.findActivityIndexByName(this, "com.mivorio.dev245803.app667300.Podcast25719");
        }
        // Restores trackIndex from the "Track" key written in onSaveInstanceState.
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }
        // onStart also shows the track from the intent while trackIndex is still -1.
        if (this.playlist != null && this.trackIndex == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                // -1 means the launching intent carries no TRACK_INDEX.
                final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast25719_PlaylistManager.getCurrentPlaylist();
                this.showTrack(intExtra);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        // -1 takes the icon color from the toolbar theme; onToolbarSwatchReady may replace it
        // later.
        this.applyToolbarColor(-1);
    }
    
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // The context menu is filled only with a bound cache service and a playlist. Playable
            // items that are not downloaded get download, cancel and stream. All other items get
            // plain play.
            if (this.cacheService != null && this.playlist != null) {
                final AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null && item.isDownloadable() && !this.cacheService.isDownloaded(this.getCurrentFileUri())) {
                    // The download items also require downloadEnabled, which the static
                    // initializer sets to false.
                    if (Podcast25719_Episode.downloadEnabled && this.isStreamable(this.getCurrentFileUri())) {
                        addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                    }
                    if (this.isQueuedOrDownloading(this.getCurrentFileUri())) {
                        addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    final String currentFileUri = this.getCurrentFileUri();
                    boolean b = false;
                    if (this.cacheService != null) {
                        final CacheState status = this.cacheService.getStatus(currentFileUri);
                        // Stream is offered only when the cache has no streaming, downloading,
                        // downloaded, playing or paused entry for this file.
                        b = (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED);
                    }
                    if (b) {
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
                // Rewind is offered once the bar has moved past 0.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                }
                if (this.cacheService.isDownloaded(this.getCurrentFileUri())) {
                    addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // With sharing enabled, the share item always sits in the bar (show-as-action 2 is
        // SHOW_AS_ACTION_ALWAYS). Otherwise it is removed from the menu.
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
     * On a reused instance, setIntent makes later getIntent calls, as in onStart, see the new
     * extras. The manager's playlist replaces the held one only when it is non-null. A missing
     * TRACK_INDEX (-1) leaves the shown track alone.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            final Playlist currentPlaylist = Podcast25719_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
            if (intExtra != -1) {
                this.showTrack(intExtra);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean filePlaylistIndex = true;
        switch (menuItem.getItemId()) {
            default:
                filePlaylistIndex = super.onOptionsItemSelected(menuItem);
                break;
            case R.id.preferences:
                this.startActivity(new Intent((Context)this, (Class)PodcastPreferences.class));
                break;
            case R.id.share:
                // Shares "<title> (<artist, album, date>) <uri>" wrapped in listening_to. When
                // artist, album and date are all empty, only the title precedes the uri. Without a
                // playlist the activity title is shared. With a playlist but no item at
                // trackIndex, the text is empty.
                String string = "";
                final String string2 = this.getTitle().toString();
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        final String title = item.title;
                        final String artist = item.artist;
                        final String album = item.album;
                        final String date = item.date;
                        int n = 0;
                        if (artist != null && artist.length() > 0) {
                            n = 1;
                        }
                        int n2 = 0;
                        if (album != null && album.length() > 0) {
                            n2 = 1;
                        }
                        int n3 = 0;
                        if (date != null && date.length() > 0) {
                            n3 = 1;
                        }
                        String s;
                        String string3;
                        if (n == 0 && n2 == 0 && n3 == 0) {
                            string3 = title;
                        }
                        else {
                            final String s2 = title + " (";
                            if (n != 0) {
                                String s3 = s2 + artist;
                                if (n2 != 0) {
                                    s3 = s3 + ", " + album;
                                }
                                if (n3 != 0) {
                                    final Date parse = DateParser.parse(date);
                                    if (parse != null) {
                                        s3 = s3 + ", " + DateUtils.formatDateTime((Context)this, parse.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                s = s3;
                            }
                            else {
                                s = s2;
                                if (n2 != 0) {
                                    s = s2 + album;
                                    if (n3 != 0) {
                                        final Date parse2 = DateParser.parse(date);
                                        if (parse2 != null) {
                                            s = s + ", " + DateUtils.formatDateTime((Context)this, parse2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            String string4 = s;
                            if (n3 != 0 && n == 0 && n2 == 0) {
                                final Date parse3 = DateParser.parse(date);
                                if (parse3 != null) {
                                    string4 = s + DateUtils.formatDateTime((Context)this, parse3.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            string3 = string4 + ")";
                        }
                        string = (string3 + " ") + item.uri;
                    }
                }
                else {
                    string = string2;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[] { string }));
                this.startActivity(intent);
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
                final Intent intent2 = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                intent2.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", this.getCurrentFileUri());
                intent2.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                this.startService(intent2);
                break;
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFileUri());
                    break;
                }
                break;
            // Jumps to the track the playlist marks as current; -1 there means nothing is current.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
                    }
                    else {
                        Toast.makeText((Context)this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
                final Intent intentDeleteCtx = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                intentDeleteCtx.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", this.getCurrentFileUri());
                startService(intentDeleteCtx);
                break;
        }
        return filePlaylistIndex;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Visibility is recomputed every time the menu is prepared. The download actions require
     * downloadEnabled, a bound cache service and a playlist; otherwise all three are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                // Hidden when the playlist has no current index or when that index is the
                // displayed track.
                this.gotoTrackItem.setVisible(matches && currentIndex != -1 && currentIndex != this.trackIndex);
            }
            else {
                this.gotoTrackItem.setVisible(false);
            }
        }
        if (Podcast25719_Episode.downloadEnabled && this.cacheService != null && this.playlist != null) {
            final String currentFileUri = this.getCurrentFileUri();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean b = item != null && item.isDownloadable() && !this.cacheService.isDownloaded(currentFileUri);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(b && this.isStreamable(currentFileUri));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(b && this.isQueuedOrDownloading(currentFileUri));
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

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate under the same key.
        bundle.putInt("Track", this.trackIndex);
    }

    /**
     * Loads the shared playlist, shows the restored or requested track, binds both services and
     * registers three receivers. onStop undoes each of these steps, so the pairs stay balanced
     * across restarts.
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
                    final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intExtra != -1) {
                        this.showTrack(intExtra);
                    }
                }
            }
        }
        // Read on every start, so a change made in PodcastPreferences applies on return.
        this.playMode =  PodcastPreferences.getDefaultPlayMode(this);
        // Both flags are checked, so a bind already in flight is not repeated.
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            final Intent intent2 = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, this.getApplicationContext(), (Class)AudioService.class);
            intent2.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
            this.bindService(intent2, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, this.getApplicationContext(), (Class)AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field.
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
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED");
            intentFilter2.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS");
            intentFilter2.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED");
            intentFilter2.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.registerReceiver(this.fileDownloaderReceiver = new FileDownloaderReceiver(), intentFilter2);
        }
        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
            intentFilter3.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
            intentFilter3.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING");
            intentFilter3.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter3.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter3.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
            intentFilter3.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
            intentFilter3.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.registerReceiver(this.cacheReceiver = new AudioCacheServiceReceiver(), intentFilter3);
        }
        // Until the audio service connects this does nothing beyond looking up the seek bar.
        // onServiceConnected calls it again.
        this.syncPlayerState();
    }

    /**
     * The cache is saved under the same file name used on connect. When the service is bound it is
     * called directly; otherwise a SAVE_CACHE intent starts it.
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
        // Clearing both the bound and the requested flag lets the next onStart bind again.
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
        // The cached views are dropped and looked up again on next use.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * n is the background color for the controls and header, with -1 meaning none. n2 is passed
     * through, so -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
            final LinearLayout linearLayout2 = (LinearLayout)this.findViewById(R.id.episode_header);
            if (linearLayout2 != null) {
                linearLayout2.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(n2);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }
    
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

    /**
     * Assigned in the instance initializer, which runs before the constructor body, so both exist
     * before any bind.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    static {
        Podcast25719_Episode.downloadEnabled = false;
        Podcast25719_Episode.parentChecker = new NavigationHelper();
    }

    {
        this.audioConnection = (ServiceConnection)new ServiceConnectionImpl();
        this.cacheConnection = (ServiceConnection)new CacheServiceConnection();
    }

    /**
     * Download broadcasts. Each action is applied only when its FROM_URI equals the displayed
     * track's uri, so downloads of other episodes leave this screen alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    final long longExtra = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.PROGRESS_BYTES", 0L);
                    final long longExtra2 = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows "x of y" and the bar takes both counts
                    // in scaleBytes units. For example, 500 of 2000 keeps it visible and 2000 of
                    // 2000 hides it. An unknown total (0) shows the size only and leaves the bar
                    // untouched.
                    if (longExtra2 > 0L) {
                        Podcast25719_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, longExtra, longExtra2, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int kilobytes = TimeFormatter.scaleBytes(longExtra);
                        final int kilobytes2 = TimeFormatter.scaleBytes(longExtra2);
                        if (Podcast25719_Episode.this.downloadProgress == null) {
                            Podcast25719_Episode.this.downloadProgress = (ProgressBar)Podcast25719_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast25719_Episode.this.downloadProgress != null) {
                            Podcast25719_Episode.this.downloadProgress.setMax(kilobytes2);
                            Podcast25719_Episode.this.downloadProgress.setProgress(kilobytes);
                            Podcast25719_Episode.this.downloadProgress.setVisibility((kilobytes < kilobytes2) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        Podcast25719_Episode.this.setStatusMessage(TimeFormatter.formatSize(context, longExtra, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (stringExtra2 != null && stringExtra2.length() > 0 && stringExtra2.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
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
                final String stringExtra3 = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (stringExtra3 != null && stringExtra3.length() > 0 && stringExtra3.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    final String stringExtra4 = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                    // A message supplied with the broadcast replaces the generic ERROR label.
                    if (stringExtra4 != null && stringExtra4.length() > 0) {
                        Podcast25719_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[] { stringExtra4 }));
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
     * Player broadcasts. State and position updates apply only to the displayed track; track
     * changes move the screen along with the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
                final int intExtra = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.CURRENT_ITEM");
                // State changes are applied only when all of these hold: PLAYER_TYPE is 2, the
                // playlist's current index is the displayed track, and the broadcast item is the
                // playlist's current item. Every other STATE_CHANGED broadcast resets the bar,
                // shows the play button and sets the time label visible.
                if (intExtra == 2 && Podcast25719_Episode.this.playlist != null && audioItem != null && Podcast25719_Episode.this.playlist.getCurrentIndex() == Podcast25719_Episode.this.trackIndex && audioItem.isSameAs(Podcast25719_Episode.this.playlist.getCurrentItem())) {
                    // The STATE extra must name a PlayerState constant, because valueOf throws for
                    // any other value.
                    final PlayerState value = PlayerState.valueOf(stringExtra);
                    Podcast25719_Episode.this.updatePlayPauseButtons(value == PlayerState.Playing);
                    if (value == PlayerState.Playing) {
                        Podcast25719_Episode.this.syncPlayerState();
                        Podcast25719_Episode.this.stopBlinking();
                        Podcast25719_Episode.this.setStatusText(Podcast25719_Episode.this.resolveCacheStatus(Podcast25719_Episode.this.getCurrentFileUri(), CacheState.PLAYING));
                    }
                    else if (value == PlayerState.Paused) {
                        Podcast25719_Episode.this.startBlinking();
                        Podcast25719_Episode.this.setStatusText(CacheState.PAUSED);
                    }
                    else if (value == PlayerState.Stopped) {
                        Podcast25719_Episode.this.resetProgress();
                        Podcast25719_Episode.this.stopBlinking();
                        Podcast25719_Episode.this.setStatusText(Podcast25719_Episode.this.resolveCacheStatus(Podcast25719_Episode.this.getCurrentFileUri(), CacheState.STOPPED));
                    }
                    else if (value == PlayerState.Preparing) {
                        Podcast25719_Episode.this.stopBlinking();
                        if (Podcast25719_Episode.this.playlist != null) {
                            final AudioItem item = Podcast25719_Episode.this.playlist.getItem(Podcast25719_Episode.this.trackIndex);
                            if (item != null && item.isDownloadable() && (Podcast25719_Episode.this.cacheService == null || !Podcast25719_Episode.this.cacheService.isDownloaded(item.uri))) {
                                Podcast25719_Episode.this.setStatusMessage(Podcast25719_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }
                    if (PlayerState.valueOf(stringExtra) == PlayerState.Playing) {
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
                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
                // Positions for other files are ignored. The position is also stored as cached
                // progress, so the spot survives leaving the screen.
                if (Podcast25719_Episode.this.isCurrentFile(stringExtra2)) {
                    final int intExtra2 = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
                    if (Podcast25719_Episode.this.getSeekBar() != null) {
                        Podcast25719_Episode.this.seekBar.setProgress(intExtra2);
                        Podcast25719_Episode.this.setTimeCurrent(TimeFormatter.formatTime(intExtra2));
                    }
                    if (Podcast25719_Episode.this.cacheService != null) {
                        Podcast25719_Episode.this.cacheService.setProgress(stringExtra2, intExtra2);
                    }
                }
            }
            else if (!"com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)) {
                    final int intExtra3 = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", -1);
                    // Reloading is skipped when the new index is already the displayed one.
                    if (intExtra3 != Podcast25719_Episode.this.trackIndex) {
                        Podcast25719_Episode.this.showTrack(intExtra3);
                    }
                }
                else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action) && Podcast25719_Episode.this.audioService != null) {
                    Podcast25719_Episode.this.setStatusText(CacheState.ERROR);
                }
            }
        }
    }
    
    /**
     * Cache broadcasts. Each is matched on the displayed file's uri, or on the cache file name for
     * LOADED.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals("Podcast25719_cache.dat")) {
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (stringExtra2 != null && stringExtra2.length() > 0 && stringExtra2.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (stringExtra3 != null && stringExtra3.length() > 0 && stringExtra3.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    if (Podcast25719_Episode.this.downloadProgress == null) {
                        Podcast25719_Episode.this.downloadProgress = (ProgressBar)Podcast25719_Episode.this.findViewById(R.id.download_progress);
                    }
                    if (Podcast25719_Episode.this.downloadProgress != null) {
                        Podcast25719_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }
                    Podcast25719_Episode.this.updateMenuItems();
                    // AUTOPLAY comes from the download request. This PLAY intent carries no
                    // SEEK_TO.
                    if (intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false)) {
                        final Intent intent2 = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, Podcast25719_Episode.this.getApplicationContext(), (Class)AudioService.class);
                        Podcast25719_Episode.this.setStatusText(CacheState.PLAYING);
                        if (stringExtra3 != null && Podcast25719_Episode.this.cacheService != null && Podcast25719_Episode.this.playlist != null) {
                            // -1 means no bound audio service. In that case only the status is
                            // stored and the previous cached progress is kept.
                            int position = -1;
                            if (Podcast25719_Episode.this.audioService != null) {
                                position = Podcast25719_Episode.this.audioService.getPosition();
                            }
                            if (position != -1) {
                                Podcast25719_Episode.this.cacheService.setStatusAndProgress(stringExtra3, position, CacheState.PLAYING);
                            }
                            else {
                                Podcast25719_Episode.this.cacheService.setStatus(stringExtra3, CacheState.PLAYING);
                            }
                        }
                        intent2.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", Podcast25719_Episode.this.trackIndex);
                        intent2.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                        Podcast25719_Episode.this.startAudioService(intent2);
                    }
                    else {
                        // Without autoplay the file is only marked DOWNLOADED, and the position is
                        // kept when the service is bound.
                        Podcast25719_Episode.this.setStatusText(CacheState.DOWNLOADED);
                        if (stringExtra3 != null && Podcast25719_Episode.this.cacheService != null && Podcast25719_Episode.this.playlist != null) {
                            int position2 = -1;
                            if (Podcast25719_Episode.this.audioService != null) {
                                position2 = Podcast25719_Episode.this.audioService.getPosition();
                            }
                            if (position2 != -1) {
                                Podcast25719_Episode.this.cacheService.setStatusAndProgress(stringExtra3, position2, CacheState.DOWNLOADED);
                            }
                            else {
                                Podcast25719_Episode.this.cacheService.setStatus(stringExtra3, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (stringExtra4 != null && stringExtra4.length() > 0 && stringExtra4.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    Podcast25719_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast25719_Episode.this.handler != null) {
                        // The deleted message stays for 4500 ms. The status is then rebuilt from
                        // the player state (PLAYING or PAUSED) or, failing that, from the cache
                        // status. The handler runs on the thread that constructed the activity.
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
                    Toast.makeText((Context)Podcast25719_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String stringExtra5 = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (stringExtra5 != null && stringExtra5.length() > 0 && stringExtra5.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    Podcast25719_Episode.this.setStatusText(CacheState.CANCELLED);
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
                final String stringExtra6 = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (stringExtra6 != null && stringExtra6.length() > 0 && stringExtra6.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    final String stringExtra7 = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                    if (stringExtra7 != null && stringExtra7.length() > 0) {
                        Podcast25719_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[] { stringExtra7 }));
                    }
                    else {
                        Podcast25719_Episode.this.setStatusText(CacheState.ERROR);
                    }
                    Podcast25719_Episode.this.updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String stringExtra8 = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
                if (stringExtra8 != null && stringExtra8.length() > 0 && stringExtra8.equals(Podcast25719_Episode.this.getCurrentFileUri())) {
                    final String stringExtra9 = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATUS");
                    if (stringExtra9 != null) {
                        // The STATUS extra must name a CacheState constant, because valueOf throws
                        // for any other value.
                        final CacheState value = CacheState.valueOf(stringExtra9);
                        Podcast25719_Episode.this.setStatusText(value);
                        Podcast25719_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }
}
