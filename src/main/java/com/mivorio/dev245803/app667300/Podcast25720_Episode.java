/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stop, rewind,
 * share, download, cancel or delete it. Playback runs in a bound AudioService and downloads in a
 * bound AudioCacheService; both are bound in onStart and released in onStop, together with three
 * broadcast receivers that feed player state, positions and download progress back into the views.
 * The shown track is the pair of playlist and trackIndex, set through showTrack, and
 * getCurrentFilePath turns it into the uri that position and download broadcasts are matched
 * against. Menu visibility, status text, seek bar and play/pause buttons are recomputed from both
 * services whenever a service connects, a broadcast arrives or the track changes.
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

import com.mivorio.dev245803.app667300.MivorioActivity.NavigationHelper;
import com.mivorio.dev245803.app667300.AudioService.PlayerState;

import java.util.Date;

/**
 * Activity that drives playback and caching through AudioService and AudioCacheService; playback
 * is started from playTrack, from the autoplay branch of AudioCacheServiceReceiver, and in both
 * cases through startAudioIntent.
 */
public class Podcast25720_Episode extends MivorioActivity
{
    /**
     * Static, so one helper is shared by all instances of this activity; it is read by
     * isParentReachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    /**
     * Both listeners are created once and reused: updatePlayPauseButtons swaps them on the buttons
     * container, so the same tap target pauses while the shown track plays and plays otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null, and onStop unregisters and clears it, which keeps a receiver from being registered
     * twice across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set in the connection callbacks and cleared in onStop and onServiceDisconnected, so null
     * means no usable service; callers check for null before direct calls and otherwise fall back
     * to startService intents.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Looked up lazily by the download receivers and kept, since the same bar is shown and hidden
     * across many progress broadcasts.
     */
    private ProgressBar downloadProgress;
    /**
     * Default tint for the control icons and the time and status texts; applyToolbarColor replaces
     * it from the toolbar theme or from the swatch callback.
     */
    private int textColor = 0xDFFFFFFF;
    private int swatchColor;

    /**
     * Stays -1 until onCreate resolves this screen's index by activity name; showTrack passes it
     * to ActivityIndexHelper.getActivityTitle.
     */
    int stationId = -1;
    /**
     * Index into playlist of the episode on screen, -1 while none is shown. showTrack sets it only
     * after getItem returns an item, and onCreate restores it from the saved "Track" value;
     * getCurrentFilePath and the current-track checks all key on it.
     */
    private int trackIndex = -1;
    private Playlist playlist;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of promoting it to the
     * toolbar.
     */
    private boolean showShareAction = false;

    /**
     * Bound is set when a connection arrives, Binding as soon as bindService is called. onStart
     * binds only when both are false, so a bind still in flight is not repeated, and onStop
     * unbinds when either is set because the connection is registered from the bindService call
     * onward.
     */
    private boolean audioServiceBound;
    private boolean audioCacheServiceBound;
    private boolean audioServiceBinding;
    private boolean audioCacheServiceBinding;
    /**
     * Static switch for the download entries: while false, onPrepareOptionsMenu hides download,
     * cancel and delete, and the context menu omits its two download items, while its cancel and
     * delete items are not gated by it.
     */
    static private boolean downloadEnabled = false;

    private TextView timeTotalView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private MenuItem goToTrackItem;
    /**
     * STREAM until onStart replaces it with the saved preference; the play button and context item
     * 15 pass it to playTrack, while item 14 always streams.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that thread
     * and may touch views; it carries the delayed status restore after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * Keeps references to the goto, download, cancel and delete items so updateGotoMenuItem and
     * updateCacheMenuItems can toggle them later; the fields stay null until this has run, which
     * is why those methods check them.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With the flag set the share item is pinned to the toolbar with an icon; otherwise it is
        // removed, so the R.id.share case below can be selected only when the flag is set.
        if (this.showShareAction) {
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns true for each id handled here and defers other ids to the superclass; several cases
     * repeat the numbered context menu actions in onContextItemSelected, so a change to one of
     * them needs the same change in the other.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            case R.id.share: {
                // Share text is the title, an optional parenthesised list of album, artist and
                // formatted date, a space and the uri. For example title "Ep 5" with empty album,
                // artist "Ann" and no date gives "Ep 5 (Ann) " followed by the uri; the date part
                // is added only when DateParser returns a date.
                String postText = "";
                String titleText = getTitle().toString();

                // Get the details for the current episode
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(trackIndex);
                    if (item3 != null) {
                        String title = item3.title;
                        String album = item3.album;
                        String artist = item3.artist;
                        String timestamp = item3.date;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasTimestamp = timestamp != null && timestamp.length() > 0;
                        if (hasAlbum || hasArtist || hasTimestamp) {
                            title += " (";
                            if (hasAlbum) {
                                title += album;
                                if (hasArtist) {
                                    title += ", " + artist;
                                }
                                if (hasTimestamp) {
                                    java.util.Date date = DateParser.parse(timestamp);
                                    if (date != null) {
                                        title += ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                title += artist;
                                if (hasTimestamp) {
                                    java.util.Date date = DateParser.parse(timestamp);
                                    if (date != null) {
                                        title += ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasTimestamp) {
                                java.util.Date date = DateParser.parse(timestamp);
                                if (date != null) {
                                    title += android.text.format.DateUtils.formatDateTime(this, date.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += item3.uri;
                        postText = title;
                    }
                } else {
                    // Without a playlist the activity title is shared instead of an episode line.
                    postText = titleText;
                }

                // Plain-text ACTION_SEND whose text is the listening_to string formatted with
                // postText; it is started directly, so the platform decides how the receiving app
                // is picked.
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, postText));
                startActivity(send);
                break;
            }
            case R.id.stop: {
                // STOP goes out only while the service holds this activity's playlist, so stopping
                // from here does not end playback of some other playlist.
                if (isPlayingPlaylist()) {
                    startService(new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            }
            case R.id.download: {
                // Download the current track
                if (audioCacheService != null) {
                    // With the cache service bound the download is requested directly; otherwise
                    // the intent starts the service with the uri and AUTOPLAY false, the same
                    // value passed here as the third requestDownload argument.
                    audioCacheService.requestDownload(getCurrentFilePath(), false, false);
                } else {
                    // Queue a request to download the item
                    Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case R.id.cancel_download: {
                // Cancel downloading the current track
                if (audioCacheService != null) {
                    // Unlike download and delete, cancel has no intent fallback: with the cache
                    // service unbound this selection does nothing.
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                break;
            }
            case R.id.goto_current_track: {
                // Jumps the screen to the playlist's own current index; a toast explains when that
                // index is -1 or no playlist is loaded.
                if (playlist != null) {
                    // Make sure the current track is showing
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.rewind: {
                // Rewind the track if necessary
                if (isPlayingPlaylist()) {
                    // The player seeks to 0 and the stored progress is reset for the playlist's
                    // current item, which may differ from the track on screen; the seek bar and
                    // time label are reset only when the shown track is the one loaded in the
                    // service.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            case R.id.delete: {
                // Delete the currently selected file
                if (audioCacheService != null) {
                    // Delete uses the same split as download: a direct call when the cache service
                    // is bound, a queued DELETE intent carrying the uri otherwise.
                    audioCacheService.deleteDownload(getCurrentFilePath());
                } else {
                    // Queue a request to delete the item
                    Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    protected void onDestroy() {
        // Stops the repeating blink task so it no longer toggles the time view once the activity
        // is destroyed.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * The goto item is visible when the audio service is bound, a track is shown, the service
     * holds this playlist and the playlist's current index is not the shown one. For example
     * current index 3 with trackIndex 5 shows it, and both at 3 hides it. The menu is invalidated
     * only on a real change, since invalidating runs onPrepareOptionsMenu again.
     */
    private void updateGotoMenuItem() {
        if (goToTrackItem != null) {
            boolean currentVisible = goToTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1;
            if (newVisible) {
                newVisible = isPlayingPlaylist();
                if (newVisible) {
                    newVisible = playlist != null && playlist.getCurrentIndex() == trackIndex ? false : true;
                }
            }
            if (currentVisible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes visibility each time the menu is prepared; the goto rule here also hides the item
     * when the playlist's current index is -1. Download is offered for a downloadable item not yet
     * cached whose status is none of queued, downloading, downloaded or playing; cancel while
     * queued or downloading; delete once downloaded.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                goToTrackItem.setVisible(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1 && playlist.getCurrentIndex() != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean allowDownload = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(url));
            if (downloadItem != null) {
                downloadItem.setVisible(allowDownload && isDownloadable(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(allowDownload && isDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFilePath()));
            }
        } else {
            // When downloads are disabled, or the cache service or the playlist is missing, all
            // three cache items are hidden.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The numeric ids match those that onCreateContextMenu passes to addMenuItem, so the two
     * methods must change together; unknown ids go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case 15: {
                // Play
                playTrack(playbackMode);
                break;
            }
            case 16: {
                // Pause
                if (isCurrentTrackPlaying()) {
                    // Pause is sent only when the shown track is the one loaded in the service.
                    pausePlayback();
                }
                break;
            }
            case 19: {
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFilePath());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                break;
            }
            case 14: {
                // Stream
                playTrack(PlaybackMode.STREAM);
                break;
            }
            case 11: {
                // Download and play the current track
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentFilePath(), false, true);
                } else {
                    // Queue a request to download the item
                    Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFilePath());
                    // AUTOPLAY true asks for playback after the download;
                    // AudioCacheServiceReceiver sends PLAY for the shown track when a DOWNLOADED
                    // or ALREADY_IN_CACHE broadcast for this uri carries AUTOPLAY true.
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            }
            case 12: {
                // Download the current track
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentFilePath(), false, false);
                } else {
                    // Queue a request to download the item
                    Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case 13: {
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                break;
            }
            case 18: {
                // Rewind the current track
                if (isPlayingPlaylist()) {
                    // Same rewind steps as the R.id.rewind options case, including resetting the
                    // progress stored for the playlist's current item.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            case 17: {
                // Stop
                if (isPlayingPlaylist()) {
                    startService(new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            }
            default: {
                result = super.onContextItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Nothing beyond the header is added unless the cache service is bound and a playlist is
     * loaded. Long presses on the play and pause buttons and on the buttons container, registered
     * in onCreate, open this menu.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // The first branch covers a downloadable item not yet in the cache; the else
                    // branch covers every other case: items that are not downloadable, items
                    // already downloaded, and a missing item.
                    if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFilePath())) {
                        if (downloadEnabled && isDownloadable(getCurrentFilePath())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                        if (isDownloading(getCurrentFilePath())) {
                            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                        }
                        CacheItem.CacheState status;
                        String url = getCurrentFilePath();
                        boolean streamingEnabled = false;
                        if (audioCacheService != null) {
                            status = audioCacheService.getStatus(url);
                            // Stream is offered only when the cache status is none of STREAMING,
                            // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, so an item already
                            // streaming or cached gets no second stream entry.
                            streamingEnabled = (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED);
                        }
                        if (streamingEnabled) {
                            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                        }
                        // Pause appears while the shown track is loaded and playing; stop appears
                        // while it is playing or paused.
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        if (audioService != null) {
                            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                                addMenuItem(menu, 15, R.string.audio_context_menu_play);
                            }
                            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                            }
                            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                            }
                        } else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                    // Rewind is offered once the seek bar is past 0 and delete whenever the file
                    // is in the cache, independent of the branch above.
                    if (seekBar != null && seekBar.getProgress() > 0) {
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }
                    if (audioCacheService.isDownloaded(getCurrentFilePath())) {
                        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                    }
                }
            }
        }
    }

    /**
     * Skips ids already in the menu, so a repeated call for the same id never adds a duplicate;
     * items use no group and no explicit order.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
        }
    }

    /**
     * Re-finds the seek bar and does nothing until the audio service is bound. When the service is
     * prepared and holds the shown track, bar, times and buttons come from the player and a
     * one-second progress poll starts while playing; otherwise the bar shows the position the
     * cache service stored for the item. The change listener is installed again on each call,
     * replacing the previous one.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && audioService != null) {
            boolean isCurrentFile = false;
            // The shown track counts as current only when the service holds this playlist and its
            // current index equals trackIndex; the same test recurs in progressUpdater, the seek
            // listener and isCurrentTrackPlaying.
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                isCurrentFile = true;
            }
            if (audioService.isPrepared() && isCurrentFile) {
                // Seek bar values are milliseconds: max comes from the player's duration, and
                // positions go through formatTime.
                this.seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A zero duration from the player shows "0:00" as the total time.
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // progressSet remains false only when the cache service or the item is missing,
                // and then the bar drops to 0 without touching the time label.
                boolean progressSet = false;
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        progressSet = true;
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        progressSet = true;
                    }
                }
                if (!progressSet) {
                    this.seekBar.setProgress(0);
                }
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here, because the setProgress calls made by the poller
                    // and the receivers also fire this callback with fromUser false. The player
                    // seeks only when it holds the shown track, but the time label and stored
                    // progress update either way, so a later play starts from the dragged position
                    // through getSeekPosition.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean allowSeek = false;
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                                allowSeek = true;
                            }
                            if (allowSeek) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFilePath(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons show pause only when the service is playing and it holds the shown
            // track.
            boolean isCurrentPlaying = audioService.isPlaying() && isCurrentFile;
            updatePlayPauseButtons(isCurrentPlaying);
        }
    }

    /**
     * Polls the player once a second while the service holds the shown track, copying the position
     * into the bar and time label. It reposts itself only while playing, so a pause ends the loop
     * after one last update; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrentFile = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                        isCurrentFile = true;
                    }
                    if (isCurrentFile) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast25720_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast25720_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedIndex != -1) {
                        showTrack(requestedIndex);
                    }
                }
            }
        }
        // Read on each start, so a preference change applies when the user returns to this screen.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The same player type value 2 is written to audioService.playerType in playTrack and
            // in the connection callback, and the STATE_CHANGED branch reacts only to broadcasts
            // carrying it.
            intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheServiceBound && !audioCacheServiceBinding) {
            audioCacheServiceBinding = true;
            bindService(new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered after binding starts; broadcasts that arrive before a service
        // connects still reach them, and their handlers check the service fields for null where
        // they use them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Before the audio service connects this does nothing; onServiceConnected calls it again
        // once the service is available.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the cache
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast25720_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", "Podcast25720_cache.dat");
            startService(intent);
        }
        // Unbinding while only Binding is set is needed because the connection was registered at
        // the bindService call.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (audioCacheServiceBound || audioCacheServiceBinding) {
            unbindService(audioCacheServiceConnection);
            audioCacheServiceBound = false;
            audioCacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropping these cached views makes setStatusText and getSeekBar look them up again after
        // the next start.
        statusTextView = null;
        seekBar = null;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reflects the player on this screen: STATE_CHANGED updates buttons, status and blinking for
     * the shown track, POSITION_CHANGED moves the seek bar and stores the position in the cache,
     * TRACK_CHANGED follows the service to a new track, and ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
                // Update the UI
                String stateVal = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.CURRENT_ITEM");
                boolean showNowPlaying = false;
                // The broadcast belongs to this screen only if it carries player type 2, the
                // playlist's current index is the shown track and the broadcast item matches the
                // playlist's current item; otherwise the screen is reset to its idle look with the
                // play button.
                if (playerType == 2 && playlist != null && item != null) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (item.isSameAs(playlist.getCurrentItem())) {
                            showNowPlaying = true;
                        }
                    }
                }
                if (showNowPlaying) {
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing, so the sender has to
                    // include a valid PlayerState name.
                    PlayerState state = PlayerState.valueOf(stateVal);

                    updatePlayPauseButtons(state == PlayerState.Playing);

                    if (state == PlayerState.Playing) {
                        updatePlaybackUi();
                        startBlinking();
                        // A cache status other than NONE, such as STREAMING, is shown in place of
                        // the plain PLAYING label.
                        setStatusText(getCacheState(getCurrentFilePath(), CacheItem.CacheState.PLAYING));
                    } else if (state == PlayerState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(getCacheState(getCurrentFilePath(), CacheItem.CacheState.STOPPED));
                    } else if (state == PlayerState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem playingItem = playlist.getItem(trackIndex);
                            if (playingItem != null) {
                                if (playingItem.isDownloadable()) {
                                    // Streaming item
                                    if (audioCacheService == null || !audioCacheService.isDownloaded(playingItem.uri)) {
                                        // Buffering text is shown only for downloadable items that
                                        // are not yet in the cache, or when the cache service is
                                        // unbound.
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // A Playing state also refreshes the goto item, since the service's current
                    // track may now differ from the one shown.
                    state = PlayerState.valueOf(stateVal);
                    if (state == PlayerState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar if this is the currently playing file
                String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
                // Only the shown track's position is applied; the stored progress lets the bar
                // return to it when the screen is rebuilt.
                boolean isCurrentFile = isCurrentFile(fileUri);
                if (isCurrentFile) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, seekPos);
                    }
                }
            } else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored here
            } else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", -1);
                // Only show the track info if it's different from this episode's track index
                if (index != trackIndex) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action)) {
                // The ERROR status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Download progress from the file downloader, handled only for the shown track's uri; it
     * updates the status text, the download progress bar and the cache menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0 && url.equals(getCurrentFilePath())) {
                        long downloadedBytes = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.TOTAL_BYTES", 0);
                        // A total of 0 means the size is unknown, so only the downloaded amount is
                        // shown and the progress bar is left as it was.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                // Max and progress both go through scaleBytes so they stay on
                                // one int scale; the bar hides once progress reaches the total.
                                downloadProgress.setMax(TimeFormatter.scaleBytes(totalBytes));
                                downloadProgress.setProgress(TimeFormatter.scaleBytes(downloadedBytes));
                                downloadProgress.setVisibility(TimeFormatter.scaleBytes(downloadedBytes) < TimeFormatter.scaleBytes(totalBytes) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatSize(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0 && url.equals(getCurrentFilePath())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        // Cancel and error both hide the progress bar and refresh the cache items.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0 && url.equals(getCurrentFilePath())) {
                        // A non-empty ERROR_MESSAGE is shown inside the error_message format;
                        // without one the generic ERROR status label appears.
                        String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Cache service events; every branch except LOADED acts only when the broadcast uri equals the
     * shown track's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache loaded
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
                // Only the cache file this screen loads triggers a menu refresh.
                if (fileName != null && fileName.equals("Podcast25720_cache.dat")) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Notification that a file is being downloaded - update the menu items
                String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFilePath())) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Notification that a file has been downloaded - update the status
                String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFilePath())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateCacheMenuItems();
                    // With AUTOPLAY set the screen marks itself PLAYING and sends PLAY for the
                    // shown track with player type 2; otherwise it shows DOWNLOADED. In both cases
                    // the cache entry gets the new status and, when the audio service is bound,
                    // its current position, with -1 standing for no position.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                    if (autoplay) {
                        Intent playIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, Podcast25720_Episode.this.getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheState.PLAYING);
                        if (url != null && audioCacheService != null && playlist != null) {
                            int seekPos = -1;
                            if (audioService != null) {
                                seekPos = audioService.getPosition();
                            }
                            if (seekPos != -1) {
                                audioCacheService.setStatusAndProgress(url, seekPos, CacheItem.CacheState.PLAYING);
                            } else {
                                audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                        // startAudioIntent also binds the audio service when it is not bound yet.
                        startAudioIntent(playIntent);
                    } else {
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (url != null && audioCacheService != null && playlist != null) {
                            int seekPos = -1;
                            if (audioService != null) {
                                seekPos = audioService.getPosition();
                            }
                            if (seekPos != -1) {
                                audioCacheService.setStatusAndProgress(url, seekPos, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
                // Notification that a file has been deleted from the cache - update the status
                String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFilePath())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // After 4500 ms the status falls back to the player's state, or to the
                        // cache status when the player is neither playing nor paused. If both
                        // services are unbound by then, only updateCacheMenuItems runs, and it
                        // hides the cache items.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFilePath()));
                                        }
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFilePath()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once while the deleted message holds for the delay.
                    Toast.makeText(Podcast25720_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Notification that a download has been cancelled
                String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFilePath())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
                // Notification of an error with a download
                String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFilePath())) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Notification that the status of an item has changed
                String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentFilePath())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        setStatusText(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * A null or empty uri never matches, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFilePath()));
    }

    private String getCurrentFilePath() {
        // Returns an empty string when no playlist is loaded or no track is shown.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * True whenever the service holds this playlist, whatever its player state; nothing here
     * checks that audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds the track check: true when the service's current index is the shown track, even while
     * paused or stopped, so callers that need real playback also call audioService.isPlaying.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * QUEUED and DOWNLOADING count as downloading; false while the cache service is unbound.
     */
    private boolean isDownloading(String url) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                downloading = true;
            }
        }
        return downloading;
    }

    /**
     * Any status except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a new download request;
     * false while the cache service is unbound.
     */
    private boolean isDownloadable(String url) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            if (status != CacheItem.CacheState.QUEUED
                    && status != CacheItem.CacheState.DOWNLOADING
                    && status != CacheItem.CacheState.DOWNLOADED
                    && status != CacheItem.CacheState.PLAYING) {
                downloadable = true;
            }
        }
        return downloadable;
    }

    /**
     * NONE from the cache, or an unbound cache service, yields the default: STREAMING is returned
     * as is, while NONE with default PLAYING gives PLAYING.
     */
    private CacheItem.CacheState getCacheState(String url, CacheItem.CacheState defaultValue) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(url);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = defaultValue;
        }
        return status;
    }

    /**
     * Runtime counterpart of onPrepareOptionsMenu for the cache items. It does not read
     * downloadEnabled, and cancel shows only for DOWNLOADING, not QUEUED; items change and the
     * menu is invalidated only when visibility actually changes. With no cache service or playlist
     * all three are hidden.
     */
    private void updateCacheMenuItems() {
        if (audioCacheService != null && playlist != null) {
            // See what actions to enable/disable
            String url = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean allowDownload = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(url));
            boolean invalidateOptionsMenu = false;

            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = allowDownload && isDownloadable(url);
                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean newVisible = allowDownload && audioCacheService != null && audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFilePath());
                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidateOptionsMenu = true;
                }
            }
            // Invalidation makes the platform call onPrepareOptionsMenu again, whose rules then
            // settle the final visibility.
            if (invalidateOptionsMenu) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean invalidateOptionsMenu = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (invalidateOptionsMenu) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows the cache status for the uri; nothing happens while the cache service is unbound.
     */
    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            setStatusText(status);
        }
    }

    /**
     * Only a positive stored progress moves the bar, so a 0 entry leaves the current position
     * alone.
     */
    private void updateProgressFromCache(String url) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Views are looked up on first use and kept. While the shown track plays, the pause icon shows
     * and a tap on the container pauses; otherwise the play icon shows and a tap plays.
     */
    private void updatePlayPauseButtons(boolean isCurrentPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isCurrentPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isCurrentPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isCurrentPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lazy lookup; callers test getSeekBar() != null and then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Sets the bar to 0 and the time label to "0:00"; the label is reset even when no bar is
     * found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * STOPPED and READY clear the text rather than showing a label; every other state shows its
     * getLabel text.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Used for free text such as buffering, deleted, errors or download progress, which the
     * CacheState labels do not cover.
     */
    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    private void setCurrentTime(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Flipped on each blink run; true makes the next run show the time label, false hides it.
     */
    private boolean blinkVisible;

    // Toggles the visibility of the current time text on each run
    private final Runnable blinkRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // Does nothing until the time view has been looked up, which setCurrentTime
                    // does on first use.
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            };

    /**
     * Runs blinkRunnable repeatedly between startBlinking and stopBlinking.
     */
    private RepeatingTask blinkTask =
            new RepeatingTask(blinkRunnable);

    private void startBlinking() {
        // Blinking starts only after the time view has been found, and the label is made visible
        // at once so the cycle begins from a visible state.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    /**
     * Fills the episode views for requestedIndex and makes it the shown track; an index with no
     * item leaves the screen and trackIndex unchanged. After the text views it refreshes cache
     * status, stored progress, duration, menu items and, when the audio service is bound, the
     * playback controls.
     */
    private void showTrack(int requestedIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(requestedIndex);
            if (item != null) {
                this.trackIndex = requestedIndex;
                String title = item.title;
                String description = item.description;
                String date = "";
                // An empty or missing date hides the date view below.
                if (item.date != null && item.date.length() > 0) {
                    java.util.Date parsed = DateParser.parse(item.date);
                    java.util.Date now = new Date();
                    if (parsed != null) {
                        // A parsed date shows as a relative span at minute resolution with
                        // abbreviated units; an unparseable date is shown raw.
                        date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                String trackNumberText = "";
                if (trackIndex != -1 && playlist != null) {
                    // trackIndex is 0-based, so index 4 in a 12-item playlist shows as 5 of 12
                    // through the x_of_y string.
                    trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackNumberText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistHeadingLine = (View) findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = item.artist != null ? item.artist : "";
                // Heading, separator line and text for the artist are shown or hidden together.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string instead.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                // trackIndex is already updated here, so getCurrentFilePath later in this method
                // points at the same item as item.uri.
                updateCacheStatus(item.uri);
                updateProgressFromCache(item.uri);
                // The seek bar max is the item duration times 1000, the millisecond scale the
                // player reports in; for example 90 gives a max of 90000. A zero duration leaves
                // max and total time as they were.
                if (item.duration > 0) {
                    String duration = TimeFormatter.formatDuration(item.duration);
                    setTotalTime(duration);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoMenuItem();

                updateCacheMenuItems();

                // Modify the seekbar and play/pause button according to the current state
                if (audioService != null) {
                    boolean isCurrentPlaying = audioService.isPlaying() && isCurrentTrackPlaying();
                    updatePlayPauseButtons(isCurrentPlaying);
                    // Null when the service does not hold the shown track, so none of the state
                    // branches below run; the branches repeat the STATE_CHANGED handling in
                    // AudioServiceReceiver.
                    PlayerState playerState = isCurrentTrackPlaying() ? audioService.getPlayerState() : null;
                    if (playerState == PlayerState.Playing) {
                        updatePlaybackUi();
                        startBlinking();
                        setStatusText(getCacheState(getCurrentFilePath(), CacheItem.CacheState.PLAYING));
                    } else if (playerState == PlayerState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playerState == PlayerState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(getCacheState(getCurrentFilePath(), CacheItem.CacheState.STOPPED));
                    } else if (playerState == PlayerState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem playingItem = playlist.getItem(trackIndex);
                            if (playingItem != null) {
                                if (playingItem.isDownloadable()) {
                                    // Streaming item
                                    if (audioCacheService == null || !audioCacheService.isDownloaded(playingItem.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }
                StringBuilder sb = new StringBuilder("Podcast (");
                sb.append(ActivityIndexHelper.getActivityTitle(this, stationId));
                sb.append(")");
            }
        }
    }

    /**
     * Starts playback of the shown track. Local and asset items play at once; stream-only items do
     * nothing here; downloadable items play from the cache when downloaded, stream in STREAM mode,
     * and in other modes request a download with autoplay. Each play intent carries the seek bar
     * position as SEEK_TO.
     */
    private void playTrack(PlaybackMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is handed to the service before the PLAY intent, so its TRACK_INDEX
                // refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocal() || item.isAsset()) {
                    // Local item - start playing immediately
                    Intent startIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    startIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                    // The seek position is also stored as cache progress, so the bar returns to it
                    // if the screen is rebuilt before playback reports positions.
                    int seekPos = getSeekPosition();
                    startIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekPos);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPos);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioIntent(startIntent);
                } else if (item.isStreamOnly()) {
                    // Do nothing
                } else if (item.isDownloadable()) {
                    // Streaming audio
                    if (audioCacheService != null) {
                        // True when the cache holds the file, which is then played from the cache
                        // rather than streamed.
                        boolean isCurrentTrack = audioCacheService.isDownloaded(item.uri);
                        if (isCurrentTrack) {
                            // Play the file from the cache
                            Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekPos);
                            audioCacheService.setProgress(item.uri, seekPos);
                            // The label is STREAMING when the service is already streaming this
                            // file, PLAYING otherwise.
                            boolean isStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem()
                                    .uri) && audioService.isStreaming();
                            if (isStreaming) {
                                setStatusText(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatusText(CacheItem.CacheState.PLAYING);
                            }
                            startAudioIntent(intent);
                        } else {
                            if (playMode == PlaybackMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekPos);
                                audioCacheService.setProgress(item.uri, seekPos);
                                // The opposite choice: PLAYING when the service already plays this
                                // file from the cache, STREAMING otherwise.
                                boolean isPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem()
                                        .uri) && audioService.isPlayingFromCache();
                                if (isPlaying) {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                }
                                startAudioIntent(intent);
                            } else if (isDownloadable(item.uri)) {
                                String urlString = item.uri;
                                if (urlString != null && urlString.length() > 0) {
                                    // External storage must be available; a false return from
                                    // requestDownload shows the unable-to-start toast.
                                    if (StorageChecker.isAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        boolean isDownloading = audioCacheService.requestDownload(urlString, false, true);
                                        if (!isDownloading) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Cache service isn't bound
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void startAudioIntent(Intent intent) {
        // A started service keeps running after this activity unbinds; binding here gets a service
        // reference when none is bound yet, and when already bound the UI is refreshed at once.
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private int getSeekPosition() {
        // Returns 0 when no seek bar is in the layout.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void pausePlayback() {
        // The cache entry is marked PAUSED before the PAUSE intent is sent; both happen only when
        // the service holds the shown track.
        boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (isPlaying) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFilePath(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.mivorio.dev245803.app667300.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The shown index is saved under "Track" and read back in onCreate.
        state.putInt("Track", trackIndex);
    }

    public void onBackPressed() {
        // Finishes the activity, then lets the superclass handle the back press.
        this.finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see the new extras; the manager's playlist
        // replaces the held one only when non-null, and the screen switches only when TRACK_INDEX
        // is given.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast25720_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedIndex != -1) {
                showTrack(requestedIndex);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // playlist is still null here on first creation, so the track is normally shown by
        // onStart; this method wires the buttons and sets up station id, saved track index,
        // banner, volume stream and colours.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25720_activity_title);

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Long press on play, pause or the container opens onCreateContextMenu.
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (stationId == -1) {
            // Looked up once per instance by the fixed activity name.
            stationId = ActivityIndexHelper.findActivityIndexByName(this, "com.mivorio.dev245803.app667300.Podcast25720");
        }
        if (savedInstanceState != null) {
            // Restoring trackIndex lets onStart call showTrack for the saved track instead of
            // reading the intent extra.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25720_PlaylistManager.getCurrentPlaylist();
                showTrack(requestedIndex);
            }
        }
        // Loads a banner into the contentAdLayout container.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyToolbarColor(-1);
    }

    private void applyToolbarColor(int toolbarTextColor) {
        // -1 means read the text colour from the toolbar theme attribute; when that attribute
        // resolves to 0 the current colour stays. The colour tints the play and pause icons with
        // SRC_IN and colours the time, status, track and date texts.
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getColor(ThemeUtils.getStyle(this, toolbarTheme));
            }
        } else {
            textColor = toolbarTextColor;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(textColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(textColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(textColor);
        }
        TextView titleViewText = (TextView) findViewById(R.id.track_text);
        if (titleViewText != null) {
            titleViewText.setTextColor(textColor);
        }
        TextView dateTextText = (TextView) findViewById(R.id.date_text);
        if (dateTextText != null) {
            dateTextText.setTextColor(textColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        // Parent navigation is decided by the shared helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
        // A swatch of -1 leaves the backgrounds of the controls and header untouched; the text
        // colour is applied either way, and -1 there falls back to the theme colour.
        if (rgb != -1) {
            swatchColor = rgb;
            LinearLayout layout1 = (LinearLayout) findViewById(R.id.music_controls);
            if (layout1 != null) {
                layout1.setBackgroundColor(swatchColor);
            }
            layout1 = (LinearLayout) findViewById(R.id.episode_header);
            if (layout1 != null) {
                layout1.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }

    private final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            playTrack(playbackMode);
        }
    }

    /**
     * The service is reached through ServiceBinder.serviceReference; when that yields null,
     * audioServiceBound stays false and nothing else runs. On connect the UI refreshes and this
     * playlist is reconciled with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                audioServiceBound = true;
                updatePlaybackUi();
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // A service playlist equal to ours replaces our instance so both share current
                    // index and state; a different one is replaced by ours only when it is not
                    // preparing, playing or paused, which leaves other audio running; an empty or
                    // missing one is replaced directly.
                    if (currentPlaylist != null && currentPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            playlist = currentPlaylist;
                        } else if (currentPlaylist.playerState != PlayerState.Preparing && currentPlaylist.playerState != PlayerState.Playing && currentPlaylist.playerState != PlayerState.Paused) {
                            // Set current playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // Set current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Request an options menu update
                    supportInvalidateOptionsMenu();
                    // See if the track is paused at the start - modify UI controls
                    if (audioService != null) {
                        // When the service is paused on the shown track, the blink stops so the
                        // time label stays steady.
                        if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlayerState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                } else {
                    // Without its own playlist the screen adopts the service's playlist when the
                    // player type is 2 and the playlist names this activity class, then shows its
                    // current track.
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String activityClassName = Podcast25720_Episode.this.getClass().getName();
                            if (activityClassName.equals(currentPlaylist.activityClassName) || activityClassName.contains(currentPlaylist.activityName)) {
                                playlist = currentPlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * audioCacheServiceBound is set even if the reference yields null. The cache file is loaded
     * through playAudio, then the shown track's status is shown; stored progress is applied only
     * when the audio service does not hold that track, since the live player position is used in
     * that case.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            audioCacheServiceBound = false;
            audioCacheService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheServiceBound = true;
            if (audioCacheService != null) {
                // Load the cache
                audioCacheService.playAudio("Podcast25720_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        if (audioService != null) {
                            boolean boundAndPlaying = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                                boundAndPlaying = true;
                            }
                            if (!boundAndPlaying) {
                                updateProgressFromCache(item.uri);
                            }
                        } else {
                            // Update from cache
                            updateProgressFromCache(item.uri);
                        }
                    }
                    // Menu items are refreshed once the cache is reachable, even when no track is
                    // shown.
                    updateCacheMenuItems();
                }
            }
        }
    };

}
