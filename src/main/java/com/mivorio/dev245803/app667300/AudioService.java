/*
 * Plays playlist tracks through a MediaPlayer subclass and reports each change by broadcast. Start
 * intents are dispatched to play, pause, stop, skip or rewind. load releases the old player,
 * chooses a data source (asset, downloaded file or the uri itself) and prepares asynchronously,
 * then onPrepared, onCompletion and onError carry on from there. setPlayerState is the only place
 * that changes state, and it mirrors the change onto the shared playlist and the cache service
 * before broadcasting. The cache service is bound in onCreate, so cacheService stays null until
 * that connection arrives, and every use checks for it.
 */
package com.mivorio.dev245803.app667300;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer. Screens bind it, hand it their playlist
 * (the same object, so the cursor stays in step) and start it with PLAY, PAUSE, STOP, SKIP and
 * REWIND intents. Every change is broadcast: STATE_CHANGED, POSITION_CHANGED (once a second
 * while playing), TRACK_CHANGED and ERROR. Downloaded tracks play from the audio cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public static enum PlayerState { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { NoFocus, Focused }

    /**
     * The MediaPlayer of the current track; it cannot seek in a live stream.
     */
    static final class Player extends MediaPlayer implements PlaybackControls {
        /**
         * Set in load from the track type; when false, supportsAction refuses only SEEK_TO.
         */
        boolean seekable = true;

        @Override
        public boolean supportsAction(Action action) {
            return action != Action.SEEK_TO || seekable;
        }
    }

    private static final String PREFIX = "com.mivorio.dev245803.app667300.";

    PlayerState state = PlayerState.Stopped;
    Player player;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    /**
     * Created in onCreate and checked for null before each use.
     */
    AudioFocusHelper focusFlags;
    /** Which kind of screen started playback: 2 for the podcast screens. */
    int playerType;
    /** Index of the current track in the playlist, -1 for none. */
    int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    /** Folder of the playlist the current item was loaded from: asset names repeat across playlists. */
    private String currentFolder = "";
    private boolean autoPlay = true;
    /**
     * True only when a track that is neither an asset nor a local path plays without a downloaded
     * copy; isStreaming and setPlayerState read it.
     */
    private boolean streaming;
    /**
     * Milliseconds to seek to once the track is prepared, or -1 for none; getPosition reports it,
     * clamped to 0, while nothing is prepared.
     */
    private int pendingSeek = -1;
    /**
     * Incremented once per successful load before onTrackLoaded, so each load gets a distinct
     * number.
     */
    private long loadSerial;
    private AudioCacheService cacheService;
    private final Handler handler = new Handler();

    /**
     * Reposts itself every 1000 ms only while Playing, so any other state ends the loop at its
     * next tick; releasePlayer also removes it.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type leaves cacheService null, and every cache call is then
            // skipped.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    int getServiceType() {
        return 2;
    }

    int getNotificationId() {
        return 1;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    /** Moves to the next track. */
    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    /** Moves to the previous track. */
    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        playerType = getServiceType();
        focusFlags = new AudioFocusHelper(this, this);
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * A null intent gives a null action that matches no branch. START_NOT_STICKY keeps the system
     * from recreating the service with an empty intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player and focus are released before the cache connection is unbound.
        releasePlayer();
        if (focusFlags != null) {
            focusFlags.abandonFocus();
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Copies the playlist's own cursor, so TRACK_CHANGED and completion handling start from
        // it.
        currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
    }

    /** Whether a prepared track starts playing at once, or waits paused. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /** Never null: AudioItem.empty() when no track is loaded. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is playing or paused, so position and duration are known. */
    public boolean isPrepared() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    /** A track is loaded, so there is something to share. */
    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return state != PlayerState.Stopped && streaming;
    }

    public boolean isPlayingFromCache() {
        return state != PlayerState.Stopped && !streaming;
    }

    public String getTrackTitle() {
        if (state == PlayerState.Stopped || currentItem == AudioItem.empty()) {
            return getString(R.string.no_track);
        }
        // A track with an empty title is shown by its uri.
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : Math.max(pendingSeek, 0);
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            // A live stream ignores the seek and sends no position broadcast.
            if (player.supportsAction(PlaybackControls.Action.SEEK_TO)) {
                player.seekTo(ms);
                broadcastPosition(ms);
            }
        } else {
            // Before preparation the seek is stored and applied in startPlayback.
            pendingSeek = ms;
        }
    }

    /**
     * Plays the track at TRACK_INDEX (default: the current one) of the playlist, from SEEK_TO
     * milliseconds when given. The loaded track of the same playlist resumes instead of loading again.
     */
    void play(Intent intent) {
        // Keeps the previous player type when the extra is absent.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        final int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", -1);
        // A playlist with no current track starts from its first item.
        if (index == -1) {
            index = 0;
        }
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Resumes only when the same uri from the same playlist folder is already prepared.
        // isSameAs fails for an empty uri, so the empty placeholder never matches.
        if (isPrepared() && item.isSameAs(currentItem) && playlist.folder.equals(currentFolder)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            // A seek on a track that is already playing is applied without restarting it.
            if (state != PlayerState.Playing) {
                setPlayerState(PlayerState.Playing);
                updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                startPlayback();
            }
        } else {
            // The cursor moves before load so that the TRACK_CHANGED broadcast carries the new
            // index.
            playlist.setCurrentIndex(index);
            currentTrackIndex = index;
            load(item, playlist.folder, seekTo);
        }
    }

    void playUrl(Intent intent) {
        final String url = intent.getDataString();
        if (url != null) {
            // An index of -1 makes onCompletion stop instead of advancing the playlist.
            currentTrackIndex = -1;
            load(new AudioItem(url, "", "", AudioItem.TrackType.REMOTE), "", -1);
        }
    }

    void pause(boolean updateNotification) {
        // Only acts while Playing, so pausing while preparing or stopped does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            // The position is sent before the state change, so listeners receive the exact paused
            // position.
            broadcastPosition(getPosition());
            setPlayerState(PlayerState.Paused);
            onPlaybackPause();
            if (updateNotification) {
                updateNotification(getTrackTitle());
            }
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void stop() {
        if (state != PlayerState.Stopped) {
            // The position is broadcast before releasePlayer, because getPosition needs the
            // player.
            broadcastPosition(getPosition());
            releasePlayer();
            setPlayerState(PlayerState.Stopped);
            onPlaybackStop();
            if (focusFlags != null) {
                focusFlags.abandonFocus();
            }
            audioFocus = AudioFocus.NoFocus;
            stopForeground(true);
        }
    }

    /** Plays the next track of the playlist. */
    void skip() {
        // advance returns false when there is no next track, and the current track then keeps
        // playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        }
    }

    /** Plays the previous track of the playlist. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            playCurrent();
        }
    }

    private void playCurrent() {
        currentTrackIndex = playlist.getCurrentIndex();
        load(playlist.getCurrentItem(), playlist.folder, -1);
    }

    private void load(AudioItem item, String folder, int seekTo) {
        releasePlayer();
        // Only the old item is marked STOPPED here, before currentItem changes, because later
        // state changes touch only the new item.
        if (cacheService != null && currentItem != null && state == PlayerState.Playing) {
            cacheService.setStatus(currentItem.uri, CacheItem.CacheState.STOPPED);
        }
        currentItem = item;
        currentFolder = folder;
        pendingSeek = seekTo;
        final Intent changed = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        changed.addCategory(Intent.CATEGORY_DEFAULT);
        changed.putExtra(PREFIX + "extra.TRACK_INDEX", currentTrackIndex);
        sendBroadcast(changed);
        player = new Player();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Decided per track before any data source is set, so startPlayback and seekTo see the
        // right value.
        player.seekable = !item.type.isLiveStream();
        try {
            streaming = false;
            if (item.isAsset()) {
                // Asset names are resolved inside the playlist folder, for example folder "rock"
                // with uri "a.mp3" opens "rock/a.mp3"; an empty folder opens "a.mp3".
                final AssetFileDescriptor afd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cacheService != null && cacheService.isDownloaded(item.uri)) {
                player.setDataSource(cacheService.getFilePath(item.uri));
            } else {
                // A local path is passed to the player the same way as a remote one but is not
                // flagged as streaming.
                streaming = !item.isLocal();
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so any Playing or Paused state can only come
            // from onPrepared.
            onTrackLoaded(item.uri, ++loadSerial);
            setPlayerState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            onLoadFailed(item.uri);
            fail(e.toString());
        } catch (RuntimeException e) {
            onLoadFailed(item.uri);
            fail(e.toString());
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Like stop but runs whatever the current state is, sends no position update, skips
     * onPlaybackStop and adds an ERROR broadcast carrying the message.
     */
    private void fail(String message) {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        if (focusFlags != null) {
            focusFlags.abandonFocus();
        }
        audioFocus = AudioFocus.NoFocus;
        stopForeground(true);
        final Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // With autoPlay off the prepared track waits Paused, with no notification and no focus
        // request, until play resumes it.
        if (autoPlay) {
            setPlayerState(PlayerState.Playing);
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            startPlayback();
        } else {
            setPlayerState(PlayerState.Paused);
        }
    }

    void startPlayback() {
        updateAudioFocus();
        // A pendingSeek of 0 is skipped, since the player already starts at the beginning; a live
        // stream ignores it.
        if (pendingSeek > 0 && player.supportsAction(PlaybackControls.Action.SEEK_TO)) {
            player.seekTo(pendingSeek);
        }
        // Cleared so that getPosition and the next load do not reuse the old seek.
        pendingSeek = -1;
        player.start();
        onPlaybackStart();
        // Removing first keeps a second update loop from starting when playback resumes.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackComplete();
        // Tracks opened by playUrl have index -1 and stop at their end; a playlist with nothing
        // left to advance to also stops.
        if (playlist != null && currentTrackIndex >= 0 && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onLoadFailed(currentItem.uri);
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The AudioManager loss codes are negative, so any loss pauses playback. Regaining focus
        // does not resume it.
        if (focusChange < 0) {
            audioFocus = AudioFocus.NoFocus;
            pause(true);
        }
    }

    void updateAudioFocus() {
        // Asks only when focus is not already held; a refused request leaves NoFocus, and playback
        // starts anyway.
        if (audioFocus != AudioFocus.Focused && focusFlags != null && focusFlags.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Sets the state, mirrors it on the playlist and on the current item's cache state (PLAYING or
     * STREAMING, PAUSED, STOPPED), which the screens show before their own default, and broadcasts
     * STATE_CHANGED.
     */
    void setPlayerState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (cacheService != null) {
            if (newState == PlayerState.Playing) {
                // A track with no downloaded copy reports STREAMING; assets, local files and
                // cached files report PLAYING.
                cacheService.setStatus(currentItem.uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            } else if (newState == PlayerState.Paused) {
                cacheService.setStatus(currentItem.uri, CacheItem.CacheState.PAUSED);
            } else if (newState == PlayerState.Stopped) {
                cacheService.setStatus(currentItem.uri, CacheItem.CacheState.STOPPED);
            }
        }
        final Intent changed = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        changed.addCategory(Intent.CATEGORY_DEFAULT);
        changed.putExtra(PREFIX + "extra.STATE", newState.name());
        changed.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        changed.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(changed);
    }

    private void broadcastPosition(int ms) {
        final Intent position = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        position.addCategory(Intent.CATEGORY_DEFAULT);
        position.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
        position.putExtra(PREFIX + "extra.FILE", currentItem.uri);
        sendBroadcast(position);
    }

    /** Shows the text in the service's ongoing notification. */
    void updateNotification(String text) {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; older versions ignore the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("playback", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        final Notification notification = new NotificationCompat.Builder(this, "playback")
                .setSmallIcon(R.drawable.ic_play_circle_outline_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        // Calling startForeground on every update both refreshes the text and keeps the service in
        // the foreground during playback.
        startForeground(getNotificationId(), notification);
    }

    /**
     * Empty hooks; onTrackLoaded receives the uri and the new loadSerial value.
     */
    protected void onTrackLoaded(String id, long serialNumber) {
    }

    protected void onLoadFailed(String id) {
    }

    protected void onPlaybackStart() {
    }

    protected void onPlaybackStop() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackComplete() {
    }
}
