/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, cancel, rewind, delete or share it. Playback runs in a bound AudioService and
 * downloads in a bound AudioCacheService. Both are bound in onStart and unbound in onStop, and
 * three broadcast receivers registered over the same span push their state changes into the status
 * line, seek bar, play/pause buttons and menu items. currentIndex names the shown track and is
 * compared with the service's playlist and track index to decide whether a service event concerns
 * this screen. Seek positions are stored per URI in the cache service, so an episode reopens where
 * it was left.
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

import java.util.Date;

public class Podcast25715_Episode extends MivorioActivity
{
    /**
     * Reacts to playback broadcasts from the audio service. It is registered in onStart and
     * unregistered in onStop. Each action is matched by exact string, and any action not listed
     * here is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action))
            {
                final String playerState = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.CURRENT_ITEM");
                // State changes count only for player type 2 with both a playlist and an item
                // present. Anything else resets this screen to 0:00 with the play button showing,
                // because the event then says nothing about the shown episode.
                if ((playerType == 2) && (playlist != null) && (currentItem != null))
                {
                    // The playlist's current index must equal the shown index, and its item must
                    // match the broadcast item. For example, if the service is on track 3 while
                    // track 5 is shown, control falls to the else branch, which clears progress
                    // and shows Play.
                    boolean forThisPlaylist = (playlist.getCurrentIndex() == currentIndex) && (currentItem.isSameAs(playlist.getCurrentItem()));
                    if (forThisPlaylist)
                    {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // PlayerState constant. It throws NullPointerException when the state
                        // extra is missing, so the sender must always supply a valid name.
                        AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
                        updatePlayButtons(state == AudioService.PlayerState.Playing);
                        if (state == AudioService.PlayerState.Playing)
                        {
                            updateSeekBar();
                            stopBlinking();

                            // While playing, a cache status such as DOWNLOADED or STREAMING wins.
                            // PLAYING is shown only when the cache has no entry (NONE) or is
                            // unbound.
                            CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
                            setStatusState(cacheState);
                        }
                        else if (state == AudioService.PlayerState.Paused)
                        {
                            // Pausing makes the current time blink until playback resumes or
                            // stops. stopBlinking forces the time visible again, whichever phase
                            // the timer was in.
                            startBlinking();
                            setStatusState(CacheItem.CacheState.PAUSED);
                        }
                        else if (state == AudioService.PlayerState.Stopped)
                        {
                            // A stop rewinds only the display to 0:00. The progress stored in the
                            // cache for this URI is left as it was.
                            resetProgress();
                            stopBlinking();

                            CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
                            setStatusState(cacheState);
                        }
                        else if (state == AudioService.PlayerState.Preparing)
                        {
                            stopBlinking();
                            if (playlist != null)
                            {
                                AudioItem preparingItem = playlist.getItem(currentIndex);
                                if (preparingItem != null)
                                {
                                    // Buffering is announced only for downloadable items that are
                                    // not yet in the cache. A cached or non-downloadable item
                                    // keeps whatever status text was already showing.
                                    if (preparingItem.isDownloadable())
                                    {
                                        boolean cached = (cacheService != null) && (cacheService.isDownloaded(preparingItem.uri));
                                        if (!cached)
                                        {
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                        }

                        // Refreshes the goto-track menu item once the shown track is playing. This
                        // can hide the item, because the playlist's current index now matches the
                        // shown index.
                        if (AudioService.PlayerState.valueOf(playerState) == AudioService.PlayerState.Playing)
                        {
                            updateGotoItem();
                        }
                    }
                    else
                    {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                    }
                }
                else
                {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
                if (isCurrentFile(file))
                {
                    // Each position is written to both the seek bar and the cache under the file
                    // URI. restoreProgress and updateSeekBar read that stored value back when the
                    // episode is shown again.
                    int progress = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    if (cacheService != null)
                    {
                        cacheService.setProgress(file, progress);
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The now-playing text is not shown on this screen.
            }
            else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action))
            {
                // Moves the screen to the service's new track. Only a differing index triggers a
                // full redraw, so repeated notices for the shown track cost nothing. A missing
                // extra yields -1, which is passed on like any other index.
                int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", -1);
                if (trackIndex != currentIndex)
                {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action))
            {
                // Player errors are shown only while the audio service is bound to this screen.
                if (audioService != null)
                {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Follows the cache service's download lifecycle for the shown episode. Every branch except
     * LOADED first checks that the broadcast URI equals getCurrentUri(), so events for other
     * episodes are dropped.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
                // LOADED fires for a cache file name. Only this podcast's file refreshes the menu
                // items: the name cacheConnection passes to playAudio and onStop saves.
                if ((filename != null) && (filename.equals("Podcast25715_cache.dat")))
                {
                    updateDownloadItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    updateDownloadItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // ALREADY_IN_CACHE is handled exactly like a download that has just finished.
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    // downloadProgress is looked up lazily and then kept. The bar is hidden as
                    // soon as the file is in the cache.
                    if (downloadProgress == null)
                    {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null)
                    {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadItems();
                    // With autoplay set, for example from Download and Play, the cache is marked
                    // PLAYING before the play intent is sent. A bound service position is stored
                    // with it: a service at 42000 records progress 42000. An unbound service gives
                    // -1, so only the status is recorded.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        Intent serviceIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusState(CacheItem.CacheState.PLAYING);
                        if (playlist != null && cacheService != null)
                        {
                            int position = (audioService != null) ? audioService.getPosition() : -1;
                            if (position != -1)
                            {
                                cacheService.setStatusAndProgress(fromUri, position, CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        // The play intent carries the shown index and player type 2, the same
                        // values the receiver and onServiceConnected check when deciding whether
                        // an event belongs to this screen.
                        serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", currentIndex);
                        serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                        startAudioService(serviceIntent);
                    }
                    else
                    {
                        // Without autoplay the episode is marked DOWNLOADED, with the same
                        // position rule as the autoplay branch above.
                        setStatusState(CacheItem.CacheState.DOWNLOADED);
                        if (playlist != null && cacheService != null)
                        {
                            int position = (audioService != null) ? audioService.getPosition() : -1;
                            if (position != -1)
                            {
                                cacheService.setStatusAndProgress(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            }
                            else
                            {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    // The deleted message stays for 4500 ms. The delayed task then picks the
                    // status from the service when it is bound (PLAYING, then PAUSED, otherwise
                    // the cache's status), or from the cache alone. It also refreshes the menu
                    // items.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    }
                                    else
                                    {
                                        if (cacheService != null)
                                        {
                                            setStatusState(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                }
                                else
                                {
                                    if (cacheService != null)
                                    {
                                        setStatusState(cacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                updateDownloadItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, alongside the status text, and does not wait for
                    // the delayed status reset.
                    Toast.makeText(Podcast25715_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    // A cancel reported by the cache marks the episode CANCELLED. canDownload
                    // treats that state as downloadable again, so Download reappears.
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateDownloadItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                    // A non-empty message from the cache service is shown inside the error_message
                    // template. Otherwise the generic ERROR label of CacheState is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
                if ((file != null) && (file.length() > 0) && (file.equals(getCurrentUri())))
                {
                    String statusName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATUS");
                    if (statusName != null)
                    {
                        // STATUS_CHANGE carries a CacheState constant name. A missing status is
                        // skipped, but a name that is not a constant makes valueOf throw.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
                        setStatusState(state);
                        updateDownloadItems();
                    }
                }
            }
        }
    }

    /**
     * Tracks byte progress from the file downloader for the shown episode. It keeps the download
     * bar and the status text in step, and hides the bar when a download ends by cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.TOTAL_BYTES", 0);
                    // A known total shows the x-of-y byte text and the bar. An unknown total of 0
                    // or less shows only the byte count and leaves the bar as it was.
                    if (totalBytes > 0)
                    {
                        String template = context.getString(R.string.downloading_x_of_y_bytesize);
                        String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes, template);
                        setStatusMessage(progress);

                        // Both byte counts go through the same scaleBytes call, so the bar's max
                        // and progress share one scale. The bar hides once progress reaches max:
                        // scaled values of 400 of 1000 show it, and 1000 of 1000 hide it.
                        int progressValue = TimeFormatter.scaleBytes(progressBytes);
                        int maxValue = TimeFormatter.scaleBytes(totalBytes);
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(maxValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String template = context.getString(R.string.downloading_x_bytesize);
                        String progress = TimeFormatter.formatSize(context, progressBytes, template);
                        setStatusMessage(progress);
                    }
                    // Menu items are rechecked on every progress tick. updateDownloadItems
                    // invalidates the menu only when a visibility actually changes, so the ticks
                    // do not rebuild it each time.
                    updateDownloadItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    // Cancelling hides the bar so that a partly filled bar does not stay on
                    // screen.
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    if (downloadProgress == null)
                    {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null)
                    {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadItems();
                }
            }
            else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                    // The same message rule as the cache error applies here. In addition, the
                    // download bar is hidden.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    if (downloadProgress == null)
                    {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null)
                    {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadItems();
                }
            }
        }
    }

    /**
     * Context menu ids. addMenuItem adds them in onCreateContextMenu, and onContextItemSelected
     * dispatches on them.
     */
    private static final int             TRACK_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int             TRACK_CONTEXT_MENU_DOWNLOAD    = 12;
    private static final int             TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int             TRACK_CONTEXT_MENU_STREAM      = 14;
    private static final int             TRACK_CONTEXT_MENU_PLAY        = 15;
    private static final int             TRACK_CONTEXT_MENU_PAUSE       = 16;
    private static final int             TRACK_CONTEXT_MENU_STOP        = 17;
    private static final int             TRACK_CONTEXT_MENU_REWIND      = 18;
    private static final int             TRACK_CONTEXT_MENU_DELETE      = 19;

    /**
     * Gates the Download and Download-and-Play context entries and all three download items in
     * onPrepareOptionsMenu. The Cancel context entry and the download path in playWithMode do not
     * consult it.
     */
    private static boolean               isDownloadEnabled              = false;
    /**
     * The playlist shown here, taken from Podcast25715_PlaylistManager. onServiceConnected
     * replaces it with the service's own instance when both are the same playlist, so this screen
     * and the service then read one object.
     */
    private Playlist                     playlist;
    private static MivorioActivity.NavigationHelper parentChecker      = new MivorioActivity.NavigationHelper();
    /**
     * Set from the binders in the two ServiceConnections and nulled on disconnect and in onStop.
     * Uses check for null first, because either service may be unbound at any moment.
     */
    private AudioService                 audioService;
    private AudioCacheService            cacheService;
    private ProgressBar                  downloadProgress;
    private ImageButton                  playButton, pauseButton;
    private View                         buttonsView;
    /**
     * -1 until onCreate looks up this activity's index by its class name through
     * ActivityIndexHelper.
     */
    int                                  podcastStringId                = -1;
    private MenuItem                     gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Index of the shown track in playlist, where -1 means no track is shown yet. It is assigned
     * in showTrack and restored in onCreate from the 'Track' key that onSaveInstanceState writes.
     */
    private int                          currentIndex                   = -1;
    private boolean                      showShare                      = false;
    private AudioServiceReceiver         audioReceiver;
    private FileDownloaderReceiver       downloadReceiver;
    private AudioCacheServiceReceiver    cacheReceiver;
    /**
     * Flip-flop read and toggled by blinkTimer. Its value when blinking stops does not matter,
     * because stopBlinking forces the time visible.
     */
    private boolean                      blinkOn;
    /**
     * Bind bookkeeping. The pending and requested flags are set before bindService returns, so
     * onStart does not bind a second time before the connection arrives. onStop unbinds when
     * either flag of a pair is set.
     */
    private boolean                      serviceBound;
    private boolean                      bindPending;
    private boolean                      cacheBound;
    private boolean                      cacheBindRequested;
    /**
     * Default play mode, reloaded from PodcastPreferences on each onStart. Until the first start
     * it is STREAM.
     */
    private PlaybackMode                 playbackMode                   = PlaybackMode.STREAM;
    /**
     * View caches filled on first use. onStop clears statusText and seekBar so they are looked up
     * again, while the time texts stay cached.
     */
    private TextView                     currentTimeText;
    private TextView                     totalTimeText;
    private TextView                     statusText;
    private SeekBar                      seekBar;
    private final Handler                handler                        = new Handler();
    private int                          toolbarColor;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts.
     * applyToolbarColor replaces it with the toolbar text colour or the theme's toolbar style
     * colour.
     */
    private int                          accentColor                    = 0xdfffffff;

    private final PlayClickListener playListener = new PlayClickListener();

    /**
     * Returns the cached seek bar, looking it up once. Callers then use the seekBar field
     * directly, which this call has just filled.
     */
    private SeekBar getSeekBar()
    {
        SeekBar bar = seekBar;
        if (bar == null)
        {
            bar = seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return bar;
    }

    /**
     * Prefers the cache's status for uri and falls back to defaultState only when that status is
     * NONE or the cache service is unbound. For example, a DOWNLOADED episode shows DOWNLOADED
     * while playing, and an uncached one shows the default.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null)
        {
            status = cacheService.getStatus(uri);
        }

        if (status == CacheItem.CacheState.NONE)
        {
            status = defaultState;
        }

        return status;
    }

    /**
     * A color of -1 asks for the theme's toolbar style colour. If R.attr.toolbar_theme resolves to
     * 0, the current accentColor is kept. Views are looked up on every call, and any that are
     * missing are skipped.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) accentColor = ThemeUtils.getColor(ThemeUtils.getStyle(this, themeAttr));
        }
        else
        {
            accentColor = color;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) currentText.setTextColor(accentColor);

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(accentColor);

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) totalText.setTextColor(accentColor);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(accentColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(accentColor);
    }

    /**
     * Plays the shown track with the preference mode. updatePlayButtons switches the buttons
     * container between this listener and the pause listener.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playWithMode(playbackMode);
        }
    }

    private final PauseClickListener pauseListener = new PauseClickListener();

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * The binder is cast to ServiceBinder, and its serviceReference yields the service. A null
     * result leaves serviceBound false and skips all setup.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService != null)
            {
                serviceBound = true;
                updateSeekBar();
                if (playlist != null)
                {
                    // Reconciles the two playlists. If they are the same, this screen adopts the
                    // service's instance. A different one is replaced only when it is idle. When
                    // the service has no playlist or an empty one, this screen's playlist is
                    // installed. A different playlist that is preparing, playing or paused is left
                    // running.
                    Playlist otherPlaylist = audioService.getPlaylist();
                    if ((otherPlaylist != null) && (otherPlaylist.size() != 0))
                    {
                        if (playlist.isSamePlaylist(otherPlaylist))
                        {
                            playlist = otherPlaylist;
                        }
                        else if ((otherPlaylist.playerState != AudioService.PlayerState.Preparing) &&
                                (otherPlaylist.playerState != AudioService.PlayerState.Playing) &&
                                (otherPlaylist.playerState != AudioService.PlayerState.Paused)
                                )
                        {
                            // The other playlist is idle, so this one takes over the service.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Menu items depend on audioService, so the options menu is rebuilt once it is
                    // known. A shown track that is already paused starts blinking here, because
                    // its paused broadcast was sent before this connection existed.
                    supportInvalidateOptionsMenu();
                    if ((audioService != null) && (playlist.getCurrentIndex() == currentIndex) && (audioService.state == AudioService.PlayerState.Paused))
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && (item.isSameAs(audioService.getCurrentItem())))
                        {
                            startBlinking();
                        }
                    }
                }
                else
                {
                    // Without a playlist of its own, the screen adopts the service's playlist if
                    // it is non-empty, belongs to player type 2, and was started from this
                    // activity class. The class is matched by full name or by containing
                    // activityName, and the screen then shows that playlist's current track.
                    Playlist otherPlaylist = audioService.getPlaylist();
                    if ((otherPlaylist != null) && (otherPlaylist.size() > 0) && (audioService.getPlayerType() == 2))
                    {
                        String className = Podcast25715_Episode.this.getClass().getName();
                        if (className.equals(otherPlaylist.activityClassName) || className.contains(otherPlaylist.activityName))
                        {
                            playlist = otherPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            // Only the reference and the bound flag are cleared. bindPending keeps its value, so
            // onStop still unbinds this connection.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder)
        {
            // Once the cache is bound, playAudio is called with this podcast's cache file name.
            // The shown track's status and stored progress are then displayed. The matching LOADED
            // broadcast later refreshes the menu items.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null)
            {
                cacheService.playAudio("Podcast25715_cache.dat");
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(currentIndex);
                    if (item != null)
                    {
                        refreshStatus(item.uri);
                        if (audioService != null)
                        {
                            // The playing track's position comes from the audio service instead.
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && (audioService.currentTrackIndex == currentIndex);
                            if (!isCurrentTrack)
                            {
                                restoreProgress(item.uri);
                            }
                        }
                        else
                        {
                            restoreProgress(item.uri);
                        }
                    }
                    // The menu items are refreshed even when the shown index has no item in the
                    // playlist.
                    updateDownloadItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * startService keeps the service running independently of this binding. The screen binds only
     * if it is not bound already. When it is already bound, the seek bar is refreshed at once;
     * otherwise onServiceConnected does that.
     */
    private void startAudioService(Intent serviceIntent)
    {
        startService(serviceIntent);
        if (!serviceBound)
        {
            bindPending = true;
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Adds the entry only when its id is absent, so calling this twice for one id leaves a single
     * entry. All entries go into group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        MenuItem item = menu.findItem(id);
        if (item == null)
        {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * STOPPED and READY blank the status line, and every other state shows its label from
     * CacheState.getLabel. The TextView stays cached until onStop clears it.
     */
    private void setStatusState(CacheItem.CacheState state)
    {
        TextView text = statusText;
        if (text == null)
        {
            text = statusText = (TextView) findViewById(R.id.status_text);
        }
        if (text != null)
        {
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY))
            {
                text.setText("");
            }
            else
            {
                String statusMessage = state.getLabel(this);
                text.setText(statusMessage);
            }
        }
    }

    private void setStatusMessage(String message)
    {
        TextView text = statusText;
        if (text == null)
        {
            text = statusText = (TextView) findViewById(R.id.status_text);
        }
        if (text != null)
        {
            text.setText(message);
        }
    }

    /**
     * Does nothing while the cache service is unbound, so any status set earlier stays on screen.
     */
    private void refreshStatus(String uri)
    {
        if (cacheService != null)
        {
            setStatusState(cacheService.getStatus(uri));
        }
    }

    /**
     * Acts only when the shown track is loaded in the service. The cache is marked PAUSED first,
     * and then the PAUSE action is delivered through startService rather than a direct call.
     */
    private void pausePlayback()
    {
        if (isCurrentTrackPlaying() && audioService != null)
        {
            if (cacheService != null)
            {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent serviceIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Shows exactly one of Play and Pause. It also points the buttons container's click at the
     * matching action, so a tap there pauses while playing and plays otherwise.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses how to start the shown track. Local or asset items play straight away. Downloadable
     * items play from the cache if downloaded, stream in STREAM mode, or are otherwise queued for
     * download with the autoplay flag. Each start sends the seek bar position as SEEK_TO and, with
     * the cache bound, stores it, so a bar at 65000 resumes there. Items matching no branch start
     * nothing.
     */
    private void playWithMode(PlaybackMode mode)
    {
        if (playlist != null && playlist.isValidIndex(currentIndex))
        {
            // The playlist is installed before the PLAY intent is sent, so the TRACK_INDEX in that
            // intent refers to this screen's playlist inside the service.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(currentIndex);
            if (item != null)
            {
                if (item.isLocal() || item.isAsset())
                {
                    Intent serviceIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                    int progress = getSeekProgress();
                    serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", progress);
                    if (cacheService != null)
                    {
                        cacheService.setProgress(item.uri, progress);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAudioService(serviceIntent);
                }
                else if (!item.isStreamOnly() && item.isDownloadable())
                {
                    if (cacheService != null)
                    {
                        if (cacheService.isDownloaded(item.uri))
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", currentIndex);
                            serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                            int progress = getSeekProgress();
                            serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", progress);
                            cacheService.setProgress(item.uri, progress);
                            // A downloaded file still shows STREAMING if the service is currently
                            // streaming this same file. Otherwise it shows PLAYING.
                            boolean isStreamingItem = (audioService != null) &&
                                    (isCurrentFile(audioService.getCurrentItem().uri)) &&
                                    (audioService.isStreaming());
                            if (isStreamingItem)
                            {
                                setStatusState(CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                setStatusState(CacheItem.CacheState.PLAYING);
                            }
                            startAudioService(serviceIntent);
                        }
                        else if (mode == PlaybackMode.STREAM)
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", currentIndex);
                            serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                            int progress = getSeekProgress();
                            serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", progress);
                            cacheService.setProgress(item.uri, progress);
                            // In STREAM mode the rule is reversed: PLAYING is shown only if the
                            // service is already playing this file from the cache.
                            boolean useCachedItem = (audioService != null) &&
                                    (isCurrentFile(audioService.getCurrentItem().uri)) &&
                                    (audioService.isPlayingFromCache());
                            if (useCachedItem)
                            {
                                setStatusState(CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                setStatusState(CacheItem.CacheState.STREAMING);
                            }
                            startAudioService(serviceIntent);
                        }
                        else if (canDownload(item.uri))
                        {
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0)
                            {
                                if (StorageChecker.isAvailable())
                                {
                                    int seekBarProgress = getSeekProgress();
                                    cacheService.setProgress(item.uri, seekBarProgress);
                                    boolean ok = cacheService.requestDownload(uri, false, true);
                                    if (!ok)
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Downloadable items need the cache service even just to check whether
                        // they are cached. While it is unbound a toast reports that the cache
                        // cannot be reached, and nothing starts.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the cache is bound and the status is outside QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING. States such as NONE, CANCELLED, ERROR or PAUSED allow a new
     * download.
     */
    private boolean canDownload(String uri)
    {
        boolean enabled = false;
        if (cacheService != null)
        {
            CacheItem.CacheState state = cacheService.getStatus(uri);
            if ((state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) &&
                    (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING))
            {
                enabled = true;
            }
        }
        return enabled;
    }

    /**
     * Makes trackIndex the shown track and redraws everything from its AudioItem: title, position,
     * date, description, artist, cache status, stored progress, duration and menus. When the
     * service has this track loaded, the buttons, blinking and status follow its player state. An
     * index with no item changes nothing, not even currentIndex.
     */
    private void showTrack(int trackIndex)
    {
        if (null != playlist)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (null != item)
            {
                currentIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String subtitle = "";

                if ((item.date != null) && (item.date.length() > 0))
                {
                    // The date is shown relative, at minute resolution, with abbreviated units. An
                    // unparseable date is shown as it stands.
                    Date date = DateParser.parse(item.date);
                    Date today = new Date();
                    if (date != null)
                    {
                        CharSequence episodeDate = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        subtitle = episodeDate.toString();
                    }
                    else
                    {
                        subtitle = item.date;
                    }
                }

                TextView v = (TextView) findViewById(R.id.title_text);
                if (v != null)
                    v.setText(title);

                String trackText = "";

                v = (TextView) findViewById(R.id.track_text);
                if ((currentIndex != -1) && (playlist != null))
                {
                    // currentIndex is 0-based. Index 0 in a 12-item playlist passes 1 and 12 to
                    // the x_of_y string.
                    trackText = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
                    if (v != null)
                    {
                        v.setText(trackText);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                }

                v = (TextView) findViewById(R.id.date_text);
                if (subtitle != null && subtitle.length() > 0)
                {
                    if (v != null)
                    {
                        v.setText(subtitle);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                }

                v = (TextView) findViewById(R.id.description_text);
                if (v != null)
                {
                    if (description != null)
                    {
                        v.setText(description);
                    }
                    else
                    {
                        v.setText(getString(R.string.no_description));
                    }
                }

                // A null or empty artist hides the heading, the divider line and the artist text
                // together.
                String artistTitle = item.artist != null ? item.artist : "";
                v = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                if (artistTitle.length() > 0)
                {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(artistTitle);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                refreshStatus(item.uri);
                restoreProgress(item.uri);
                // A duration of 0 or less leaves the total time and the bar's max untouched.
                // Otherwise the max is the duration times 1000, so a duration of 90 gives a max of
                // 90000.
                if (item.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItem();
                updateDownloadItems();

                if (audioService != null)
                {
                    updatePlayButtons(audioService.isPlaying() && isCurrentTrackPlaying());
                    // The player state is read only when the service has this track loaded. For
                    // any other track it stays null and none of the branches below runs, so the
                    // status set by refreshStatus stays.
                    AudioService.PlayerState state = isCurrentTrackPlaying() ? audioService.getPlayerState() : null;
                    if (state == AudioService.PlayerState.Playing)
                    {
                        updateSeekBar();
                        stopBlinking();

                        CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
                        setStatusState(cacheState);
                    }
                    else if (state == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlayerState.Stopped)
                    {
                        resetProgress();
                        stopBlinking();

                        CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
                        setStatusState(cacheState);
                    }
                    else if (state == AudioService.PlayerState.Preparing)
                    {
                        stopBlinking();
                        if (playlist != null)
                        {
                            boolean cached = false;
                            AudioItem preparingItem = playlist.getItem(currentIndex);
                            if (preparingItem != null)
                            {
                                if (preparingItem.isDownloadable())
                                {
                                    cached = (cacheService != null) && (cacheService.isDownloaded(preparingItem.uri));
                                    if (!cached)
                                    {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                new StringBuilder("Podcast (").append(ActivityIndexHelper.getActivityTitle(this, podcastStringId)).append(")");
            }
        }
    }

    /**
     * True whenever the service holds this playlist with the shown index loaded, whether playing,
     * paused or stopped. Callers that need actual playback check isPlaying or isPaused separately.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == currentIndex);
    }

    /**
     * QUEUED counts as downloading, so a queued episode also offers Cancel.
     */
    private boolean isDownloading(String uri)
    {
        boolean downloading = false;
        if (cacheService != null)
        {
            CacheItem.CacheState state = cacheService.getStatus(uri);
            downloading = (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
        }
        return downloading;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Built for the play, pause and buttons views that onCreate registers. If the episode still
     * needs downloading, it offers download, cancel, stream, pause and stop. If not, it offers
     * play, pause and stop. Rewind appears once the bar has moved, and Delete once the file is
     * cached. Nothing is added without the cache service and a playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ((cacheService != null) && (playlist != null))
            {
                AudioItem item = playlist.getItem(currentIndex);
                if ((item != null) && item.isDownloadable() && !cacheService.isDownloaded(getCurrentUri()))
                {
                    if (isDownloadEnabled && canDownload(getCurrentUri()))
                    {
                        addMenuItem(menu, TRACK_CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, TRACK_CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    // Cancel is offered whenever the episode is queued or downloading, independent
                    // of isDownloadEnabled.
                    if (isDownloading(getCurrentUri()))
                    {
                        addMenuItem(menu, TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered only when the cache status is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. A QUEUED episode can still be
                    // streamed.
                    boolean canStream = false;
                    String uri = getCurrentUri();
                    if (cacheService != null)
                    {
                        CacheItem.CacheState state = cacheService.getStatus(uri);
                        if ((state != CacheItem.CacheState.STREAMING) &&
                                (state != CacheItem.CacheState.DOWNLOADING) &&
                                (state != CacheItem.CacheState.DOWNLOADED) &&
                                (state != CacheItem.CacheState.PLAYING) &&
                                (state != CacheItem.CacheState.PAUSED)
                                )
                        {
                            canStream = true;
                        }
                    }

                    if (canStream)
                    {
                        addMenuItem(menu, TRACK_CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                    }
                    // Pause needs the shown track loaded and playing. Stop, just below, also
                    // accepts a paused track.
                    if (isCurrentTrackPlaying())
                    {
                        boolean isPlaying = (audioService != null) &&
                                (audioService.isPlaying());
                        if (isPlaying)
                        {
                            addMenuItem(menu, TRACK_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                        }
                    }
                    if (isCurrentTrackPlaying())
                    {
                        boolean isPlayingOrPaused = (audioService != null) &&
                                ((audioService.isPlaying()) || audioService.isPaused());
                        if (isPlayingOrPaused)
                        {
                            addMenuItem(menu, TRACK_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                }
                else if (audioService != null)
                {
                    // Play is offered unless the shown track is the one playing right now. A
                    // paused or stopped shown track gets Play again.
                    if ((!isCurrentTrackPlaying()) || !audioService.isPlaying())
                    {
                        addMenuItem(menu, TRACK_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying())
                    {
                        boolean isPlaying = (audioService != null) && (audioService.isPlaying());
                        if (isPlaying)
                        {
                            addMenuItem(menu, TRACK_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                        }
                    }
                    if (isCurrentTrackPlaying())
                    {
                        boolean isPlayingOrPaused = (audioService != null) && ((audioService.isPlaying()) || audioService.isPaused());
                        if (isPlayingOrPaused)
                        {
                            addMenuItem(menu, TRACK_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                }
                else if ((!isCurrentTrackPlaying()) || !audioService.isPlaying())
                {
                    addMenuItem(menu, TRACK_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }

                // Rewind appears only when the bar shows a position past 0.
                if (seekBar != null)
                {
                    int progress = seekBar.getProgress();
                    if (progress > 0)
                    {
                        addMenuItem(menu, TRACK_CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete is offered for any cached episode, whichever branch above ran.
                if (cacheService.isDownloaded(getCurrentUri()))
                {
                    addMenuItem(menu, TRACK_CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Pause requires the shown track in the service. Stop and rewind require only that the service
     * holds this playlist. Download, Download-and-Play and Delete fall back to an intent to
     * AudioCacheService when it is unbound. Cancel then does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        switch (menuItem.getItemId())
        {
            case TRACK_CONTEXT_MENU_PLAY:
            {
                playWithMode(playbackMode);
                break;
            }
            case TRACK_CONTEXT_MENU_PAUSE:
            {
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                break;
            }
            case TRACK_CONTEXT_MENU_STOP:
            {
                if (isPlaylistActive())
                {
                    Intent serviceIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;
            }
            case TRACK_CONTEXT_MENU_STREAM:
            {
                playWithMode(PlaybackMode.STREAM);
                break;
            }
            // The third requestDownload argument is true here and false for plain Download. This
            // mirrors the AUTOPLAY extra of the fallback intent, and the cache receiver starts
            // playback on DOWNLOADED when that flag comes back set.
            case TRACK_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            {
                if (cacheService != null)
                {
                    cacheService.requestDownload(getCurrentUri(), false, true);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            }
            case TRACK_CONTEXT_MENU_DOWNLOAD:
            {
                if (cacheService != null)
                {
                    cacheService.requestDownload(getCurrentUri(), false, false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            }
            case TRACK_CONTEXT_MENU_REWIND:
            {
                if (isPlaylistActive())
                {
                    // seekTo(0) acts on whichever track of this playlist the service has loaded,
                    // which can differ from the shown one. That track's stored progress is zeroed,
                    // and the bar resets only when the shown track is the loaded one.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null)
                        {
                            cacheService.setProgress(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            case TRACK_CONTEXT_MENU_DELETE:
            {
                if (cacheService != null)
                {
                    cacheService.deleteDownload(getCurrentUri());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            }
            default:
            {
                handled = super.onContextItemSelected(menuItem);
            }
        }
        return handled;
    }

    /**
     * Wires the play and pause buttons and their container for clicks and the context menu. It
     * finds this activity's index once and restores the shown index saved as 'Track'. Binding and
     * playlist loading happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25715_activity_title);

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (podcastStringId == -1)
        {
            podcastStringId = ActivityIndexHelper.findActivityIndexByName(this,
                "com.mivorio.dev245803.app667300.Podcast25715");
        }

        // The restored index is shown here only if a playlist already exists. Otherwise onStart
        // shows it after loading the playlist.
        if (null != savedInstanceState)
        {
            currentIndex = savedInstanceState.getInt("Track");
            if ((null != playlist) && (-1 != currentIndex))
            {
                showTrack(currentIndex);
            }
        }

        if (null != playlist)
        {
            if (-1 == currentIndex)
            {
                Intent intent = getIntent();
                if (null != intent)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast25715_PlaylistManager.getCurrentPlaylist();
                    showTrack(trackIndex);
                }
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Hardware volume keys adjust the music stream while this screen is in front. Passing -1
        // picks the theme colour until onToolbarSwatchReady supplies one.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so that updateGotoItem and
     * updateDownloadItems can toggle them without a rebuild. Share is forced into the toolbar when
     * showShare is set, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.mivorio.dev245803.app667300.R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy()
    {
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Takes the manager's current playlist if there is one, and shows TRACK_INDEX from the new
     * intent; -1 keeps the shown track. setIntent makes later getIntent calls, such as the one in
     * onStart, read this intent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist newPlaylist = Podcast25715_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Jumps to the playlist's current track. It shows a toast when that index is -1 or
            // when there is no playlist.
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int position = playlist.getCurrentIndex();

                    if (position != -1)
                    {
                        showTrack(position);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            // The text is built as title (artist, album, date) uri, with missing parts dropped.
            // Title T with only album B gives T (B) uri. A title with nothing but an unparseable
            // date gives T () uri. Without a playlist the activity title is shared; with a
            // playlist but no item the subject stays empty.
            case R.id.share:
            {
                String channelTitle = getTitle().toString();
                String subject = "";
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(currentIndex);
                    if (item2 != null)
                    {
                        subject = item2.title;
                        String artist = item2.artist;
                        String album = item2.album;
                        String pubDate = item2.date;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            subject += " (";
                            if (hasArtist)
                            {
                                subject += artist;
                                if (hasAlbum)
                                {
                                    subject += ", " + album;
                                }
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                    {
                                        subject += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                subject += album;
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                    {
                                        subject += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                {
                                    subject += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            subject += ")";
                        }
                        subject += " ";
                        subject += item2.uri;
                    }
                }
                else
                {
                    subject = channelTitle;
                }

                // ACTION_SEND with type text/plain hands the listening_to text to apps that accept
                // shared text. No chooser is created here.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(intent);
                break;
            }

            case R.id.stop:
                // STOP is sent only when the service holds this playlist, so another playlist's
                // playback is never stopped from this screen.
                if (isPlaylistActive())
                {
                    Intent serviceIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;

            case R.id.download:
            {
                if (cacheService != null)
                {
                    cacheService.requestDownload(getCurrentUri(), false, false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            }

            case R.id.rewind:
            {
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null)
                        {
                            cacheService.setProgress(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }

            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.deleteDownload(getCurrentUri());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            }

            default:
            {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Recomputes item visibility on each menu preparation. Goto shows when the service holds this
     * playlist and its current index is set and differs from the shown one. The download items
     * follow isDownloadEnabled, the cache and the episode state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean visible = false;
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                if (isSamePlaylist && (playlistTrackIndex != -1) && (playlistTrackIndex != currentIndex))
                {
                    visible = true;
                }
                gotoTrackItem.setVisible(visible);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }
        if (isDownloadEnabled && (cacheService != null) && (playlist != null))
        {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentIndex);
            boolean needsDownload = false;
            // needsDownload means a downloadable item that is not yet cached. Download also needs
            // canDownload, and Cancel needs QUEUED or DOWNLOADING. Delete appears only when no
            // download is needed and the file is cached.
            if ((item != null) && item.isDownloadable() && !cacheService.isDownloaded(uri))
            {
                needsDownload = true;
            }

            if (downloadItem != null)
            {
                boolean visible = false;
                if (needsDownload)
                {
                    if (canDownload(uri))
                    {
                        visible = true;
                    }
                }
                downloadItem.setVisible(visible);
            }

            if (cancelDownloadItem != null)
            {
                boolean visible = false;
                if (needsDownload)
                {
                    visible = isDownloading(uri);
                }
                cancelDownloadItem.setVisible(visible);
            }

            if (deleteItem != null)
            {
                boolean visible = false;
                if (!needsDownload)
                {
                    boolean isDownloaded = cacheService.isDownloaded(getCurrentUri());
                    visible = isDownloaded;
                }
                deleteItem.setVisible(visible);
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The index saved under 'Track' is read back in onCreate when the activity is recreated.
        outState.putInt("Track", currentIndex);
    }

    /**
     * Loads the playlist if it is missing, shows the saved or intent-supplied track and reads the
     * play mode. It binds both services unless they are already bound or pending, registers each
     * of the three receivers once, and refreshes the seek bar. onStop undoes the binding and
     * registration, so each start pairs with one stop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The playlist is fetched only when missing, so a playlist adopted from the audio service
        // survives a stop and start of the same activity instance.
        if (playlist == null)
        {
            playlist = Podcast25715_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast25715_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            // A shown index survives stop and start and is drawn again. Otherwise the launching
            // intent's TRACK_INDEX is used, and -1 shows nothing.
            if (currentIndex != -1)
            {
                showTrack(currentIndex);

            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        final Context context = this;
        playbackMode = PodcastPreferences.getDefaultPlayMode(context);

        // bindPending blocks a second bindService before onServiceConnected arrives.
        // startAudioService sets the same flag when it binds.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent audioIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each filter adds CATEGORY_DEFAULT. The receiver fields double as registered flags:
        // onStop sets them back to null after unregistering.
        IntentFilter filter;
        if (audioReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (downloadReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                registerReceiver(downloadReceiver, filter);
        }

        if (cacheReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }

        // Service connections are delivered later on the main thread, so here this mostly caches
        // the bar. onServiceConnected repeats the call once the service is known.
        updateSeekBar();
    }

    /**
     * Saves this podcast's cache file, directly or through a SAVE_CACHE intent if the cache is
     * unbound. It then unbinds both services, unregisters the receivers and drops the status and
     * seek bar caches.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (cacheService != null)
        {
            cacheService.saveCache("Podcast25715_cache.dat");
        }
        else
        {
            Intent cacheIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", "Podcast25715_cache.dat");
            startService(cacheIntent);
        }

        // Unbinding covers a pending bind as well as a completed one. The flags are cleared so
        // that the next onStart binds again.
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * Caches the TextView on first use. Unlike statusText, this cache and the current-time one
     * survive onStop.
     */
    private void setTotalTime(String total)
    {
        TextView totalTimeText = this.totalTimeText;
        if (totalTimeText == null)
        {
            totalTimeText = this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(total);
        }
    }

    private void setCurrentTime(String total)
    {
        TextView currentTimeText = this.currentTimeText;
        if (currentTimeText == null)
        {
            currentTimeText = this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(total);
        }
    }

    // Toggles the current time display on and off while playback is paused.
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing blinks until setCurrentTime has looked up currentTimeText. Each run flips
            // visibility, so the text is visible on every other run.
            if (currentTimeText != null)
            {
                if (blinkOn)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Besides stopping the timer, this forces the time visible, so stopping during the invisible
     * phase does not leave the time hidden. onDestroy calls it so the timer does not outlive the
     * screen.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns "" without a playlist or current item. Callers compare against non-empty URIs, so ""
     * never matches.
     */
    private String getCurrentUri()
    {
        AudioItem item = (playlist != null) ? playlist.getItem(currentIndex) : null;
        return ((item != null) ? item.uri : "");
    }

    /**
     * Returns 0 when the seek bar is not found, so a start then begins from the beginning of the
     * track.
     */
    private int getSeekProgress()
    {
        int progress = 0;
        if (getSeekBar() != null)
        {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * Goto shows when the service holds this playlist and the shown track differs from its current
     * index: shown 5 with current 2 shows it, and shown 2 hides it. The menu is invalidated only
     * on a change, because this runs on every playing broadcast.
     */
    private void updateGotoItem()
    {
        if (gotoTrackItem != null)
        {
            boolean wasEnabled = gotoTrackItem.isVisible();
            boolean isEnabled = (audioService != null) && (currentIndex != -1) && isPlaylistActive() && !((playlist != null) && (playlist.getCurrentIndex() == currentIndex));
            if (wasEnabled != isEnabled)
            {
                gotoTrackItem.setVisible(isEnabled);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Incremental counterpart of onPrepareOptionsMenu. It compares each item's visibility with the
     * computed one and invalidates the menu only when something changed. Without the cache service
     * or a playlist, all three items are hidden. isDownloadEnabled is not consulted here.
     */
    private void updateDownloadItems()
    {
        boolean menuNeedsUpdate = false;
        if ((null != cacheService) && (null != playlist))
        {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentIndex);
            boolean needsDownload = false;
            if ((item != null) && item.isDownloadable() && !cacheService.isDownloaded(uri))
            {
                needsDownload = true;
            }

            if (downloadItem != null)
            {
                boolean wasVisible = downloadItem.isVisible();
                boolean isEnabled = false;
                if (needsDownload)
                {
                    if (canDownload(uri))
                    {
                        isEnabled = true;
                    }
                }
                if (wasVisible != isEnabled)
                {
                    downloadItem.setVisible(isEnabled);
                    menuNeedsUpdate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isEnabled = false;
                if (needsDownload)
                {
                    // Here Cancel follows DOWNLOADING only. A QUEUED episode keeps it hidden until
                    // onPrepareOptionsMenu recomputes it with isDownloading.
                    if (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING)
                    {
                        isEnabled = true;
                    }
                }
                if (wasVisible != isEnabled)
                {
                    cancelDownloadItem.setVisible(isEnabled);
                    menuNeedsUpdate = true;
                }
            }

            if (deleteItem != null)
            {
                boolean wasVisible = deleteItem.isVisible();
                boolean isEnabled = false;
                if (needsDownload)
                {
                    boolean isDownloaded = cacheService.isDownloaded(getCurrentUri());
                    isEnabled = isDownloaded;
                }
                if (wasVisible != isEnabled)
                {
                    deleteItem.setVisible(isEnabled);
                    menuNeedsUpdate = true;
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    menuNeedsUpdate = true;
                    downloadItem.setVisible(false);
                }
            }

            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    menuNeedsUpdate = true;
                    cancelDownloadItem.setVisible(false);
                }
            }

            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    menuNeedsUpdate = true;
                    deleteItem.setVisible(false);
                }
            }
        }

        if (menuNeedsUpdate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Changes the display only. The position stored in the cache is kept, so restoreProgress can
     * bring it back later.
     */
    private void resetProgress()
    {
        SeekBar seekBar = this.seekBar;
        if (seekBar == null)
        {
            seekBar = this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Only positive stored progress is applied. A stored 0, or no entry, leaves the bar where it
     * was.
     */
    private void restoreProgress(String file)
    {
        if (cacheService != null)
        {
            int progress = cacheService.getProgress(file);
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * True when the bound service holds this playlist, whichever of its tracks is loaded.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Always looks the bar up afresh. With the shown track prepared in the service, the bar takes
     * the service's duration and position and, while playing, starts the one-second pendingTask
     * loop. Otherwise it shows the cache's stored position. It then installs the drag listener and
     * sets the buttons. While the service is unbound, only the lookup happens.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        final SeekBar seekBar = this.seekBar;
        if (seekBar != null)
        {
            if (audioService != null)
            {
                boolean isCurrentTrack = false;
                boolean isSamePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (isSamePlaylist)
                {
                    isCurrentTrack = (audioService.currentTrackIndex == currentIndex);
                }

                if (audioService.isPrepared() && isCurrentTrack)
                {
                    seekBar.setMax(audioService.getDuration());
                    int p = audioService.getPosition();
                    // A position of 0 or less resets the display to 0:00. Likewise the total shows
                    // 0:00 when the duration is 0 or less.
                    if (p > 0)
                    {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.formatTime(p));
                    }
                    else
                    {
                        resetProgress();
                    }

                    int total = audioService.getDuration();
                    if (total > 0)
                    {
                        setTotalTime(TimeFormatter.formatTime(total));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // pendingTask reposts itself every 1000 ms while the service plays, so
                        // this single post starts the loop.
                        seekBar.postDelayed(pendingTask, 1000);
                    }
                }
                else
                {
                    AudioItem item = null;
                    if ((playlist != null))
                    {
                        item = playlist.getItem(currentIndex);
                    }
                    if (cacheService != null)
                    {
                        if (item != null)
                        {
                            int p = cacheService.getProgress(item.uri);
                            if (p > 0)
                            {
                                seekBar.setProgress(p);
                                setCurrentTime(TimeFormatter.formatTime(p));
                            }
                            else
                            {
                                resetProgress();
                            }
                        }
                        else
                        {
                            seekBar.setProgress(0);
                        }
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser)
                    {
                        // Only user drags act. The service seeks only when it has the shown track
                        // loaded, but the time label and the cache position always update. A drag
                        // on another track therefore sets where playWithMode will later start it.
                        if (isFromUser)
                        {
                            if (audioService != null)
                            {
                                boolean isCurrentTrack = false;
                                boolean isSamePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                                if (isSamePlaylist)
                                {
                                    isCurrentTrack = (audioService.currentTrackIndex == currentIndex);
                                }
                                if (isCurrentTrack)
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatTime(progress));
                                if (cacheService != null)
                                {
                                    cacheService.setProgress(getCurrentUri(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                boolean isPlaying = false;
                // Pause shows only for the shown track while the service is playing; every other
                // case shows Play.
                if (audioService.isPlaying() && isCurrentTrack)
                {
                    isPlaying = true;
                }
                updatePlayButtons(isPlaying);
            }
        }
    }

    /**
     * Ticks the bar while the service is playing or paused and holds the shown track. A paused
     * service gets one last update, and the loop then ends because only isPlaying reposts. The
     * loop also ends once onStop clears seekBar or the service is unbound.
     */
    private Runnable pendingTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && (audioService != null))
            {
                boolean isPlayingOrPaused = audioService.isPlaying() || audioService.isPaused();
                if (isPlayingOrPaused)
                {
                    boolean isCurrentTrack = false;
                    boolean isSamePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (isSamePlaylist)
                    {
                        isCurrentTrack = (audioService.currentTrackIndex == currentIndex);
                    }
                    if (isCurrentTrack)
                    {
                        int p = audioService.getPosition();
                        if (p > 0)
                        {
                            seekBar.setProgress(p);
                            setCurrentTime(TimeFormatter.formatTime(p));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(pendingTask, 1000);
                    }
                }
            }
        }
    };

    /**
     * Matches a broadcast's file against the shown URI. Null or empty values never match, so the
     * empty string returned when no item is shown is excluded too.
     */
    private boolean isCurrentFile(String file)
    {
        return (file != null) && (file.length() > 0) && (file.equals(getCurrentUri()));
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // A bgColor of -1 leaves the music controls and header backgrounds as they are. textColor
        // goes to applyToolbarColor, where -1 falls back to the theme's toolbar colour.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev245803.app667300.R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerView = (LinearLayout) findViewById(com.mivorio.dev245803.app667300.R.id.episode_header);
            if (headerView != null)
            {
                headerView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }
}
