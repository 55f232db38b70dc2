/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, seek, rewind,
 * share, download, cancel or delete it. On start it binds to an AudioService for playback and an
 * AudioCacheService for download state and saved positions, and it registers three broadcast
 * receivers. On stop it saves the cache file, unbinds both services and unregisters the receivers.
 * The service callbacks and receivers all feed the same helpers (showTrack, syncPlaybackUi,
 * showCacheStatus and the menu updaters). Those helpers read the shared playlist, trackIndex and
 * service fields, and many of their steps check a service for null first because binding is
 * asynchronous. When a service is not bound, commands fall back to startService intents, and
 * player type 2 marks this screen's playlist in the audio service.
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

import com.mivorio.dev245803.app667300.CacheItem.CacheState;

import java.util.Date;

/**
 * Depends on MivorioActivity calling setContentView(), onToolbarSwatchReady and the menu hooks
 * overridden below. Part of its state is declared at the end of the class: the cache service
 * reference, its bind flags and two of the receivers.
 */
public class Podcast25718_Episode extends MivorioActivity
{
  // Playlist and track details
  private int trackIndex = -1;
  /**
   * While false, onCreateOptionsMenu removes the share item from the options menu.
   */
  private boolean shareEnabled = false;
  /**
   * Comes from Podcast25718_PlaylistManager, or is replaced by the service's own instance when
   * both describe the same playlist. It can be null, so most methods return early or skip work
   * without it.
   */
  private Playlist playlist;
  /**
   * Overwritten from preferences in each onStart. STREAM plays an undownloaded remote item
   * directly; any other mode requests a download with autoplay instead.
   */
  private PlaybackMode playMode = PlaybackMode.STREAM; // Default mode - stream

  // UI elements
  private SeekBar seekBar;
  /**
   * These views are looked up lazily by their setters and getters, so they stay null until first
   * used after the layout is set.
   */
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Filled in by onCreateOptionsMenu and null until the menu exists, which is why every updater
   * checks it before use.
   */
  private MenuItem gotoTrackItem;

  // Blinking of the current time text
  private boolean statusBlinkOn;

  // Download message/menu items
  private MenuItem downloadItem;
  /**
   * Visibility of these items is recomputed by updateDownloadMenuItems and onPrepareOptionsMenu
   * from the cache state of the shown track.
   */
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Looked up on first use by the receivers, which show it during a download and hide it on
   * completion, cancel or error.
   */
  private ProgressBar downloadProgress;
  /**
   * Registered in onStart and reset to null in onStop. A null value means the receiver is not
   * registered.
   */
  private FileDownloaderReceiver downloadReceiver;

  // Audio service
  private AudioService audioService;
  /**
   * audioBound becomes true only when the connection yields a non-null service. audioBindRequested
   * is set as soon as bindService is called, so onStart does not bind twice and onStop still
   * unbinds a bind that has not connected yet.
   */
  private boolean audioBound;
  private boolean audioBindRequested;
  /**
   * Built in the constructor and reused for every bind and unbind of the audio service.
   */
  private ServiceConnection audioConnection;
  /**
   * -1 means the index has not been looked up yet; onCreate fills it once.
   */
  int activityTitleId = -1;
  /**
   * Background color for the controls bar and the episode header, kept after a swatch arrives.
   */
  private int swatchColor;
  /**
   * A swatch of -1 leaves both backgrounds as they are. The text color is applied in either case,
   * and -1 there selects the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != -1)
    {
      this.swatchColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.swatchColor);
      LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
      if (episodeHeader != null)
        episodeHeader.setBackgroundColor(this.swatchColor);
    }

    applyToolbarColor(textColor);
  }
  /**
   * With -1, the color comes from the style behind the toolbar_theme attribute. If that attribute
   * resolves to 0, toolbarColor keeps its previous value. SRC_IN tints the play and pause icons in
   * one solid color, and the five text views in the controls and header take the same color.
   */
  private void applyToolbarColor(int toolbarTextColor)
  {
    if (toolbarTextColor == -1)
    {
      int colorAsResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (colorAsResource != 0)
        toolbarColor = ThemeUtils.getColor(ThemeUtils.getStyle(this, colorAsResource));
    }
    else
      toolbarColor = toolbarTextColor;
    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null)
      button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    button = (ImageView) findViewById(R.id.pause);
    if (button != null)
      button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    TextView text = (TextView) findViewById(R.id.time_current);
    if (text != null)
      text.setTextColor(toolbarColor);
    text = (TextView) findViewById(R.id.status_text);
    if (text != null)
      text.setTextColor(toolbarColor);
    text = (TextView) findViewById(R.id.time_total);
    if (text != null)
      text.setTextColor(toolbarColor);
    text = (TextView) findViewById(R.id.track_text);
    if (text != null)
      text.setTextColor(toolbarColor);
    text = (TextView) findViewById(R.id.date_text);
    if (text != null)
      text.setTextColor(toolbarColor);
  }
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  /**
   * Created with the activity. It posts the delayed status restore after a delete broadcast.
   */
  private final Handler handler = new Handler();
  /**
   * Start value of the toolbar color, kept when the theme lookup in applyToolbarColor yields
   * nothing.
   */
  private int toolbarColor = -536870913;
  
  /**
   * Both listeners are created once and shared. updatePlayPauseButtons swaps which one the whole
   * buttons area uses.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  // Creates the audio service connection
  public Podcast25718_Episode()
  {
    // The connection callback first syncs the seek bar, then reconciles the activity's playlist
    // with the service's, then refreshes the menu and blinking. The order matters because
    // syncPlaybackUi and the later checks compare against whichever playlist instance the activity
    // holds at that moment.
    audioConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder)	      
      {
        // We've bound to the service, cast the IBinder and get the service instance
        audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        // The binder carries a reference whose get() may yield null; in that case the activity
        // stays unbound and nothing else happens.
        if (audioService != null)
        {
          audioBound = true;

          // Runs before the playlists are reconciled, so the comparison uses the activity's own
          // playlist instance.
          syncPlaybackUi();

          // Check if service has same playlist if an existing playlist set in activity already
          if (playlist != null)
          {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist or an empty one simply takes this activity's playlist and
            // is marked as player type 2.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
            else if (playlist.isSamePlaylist(servicePlaylist))
            {
              // If so, use the service's playlist instance
              playlist = servicePlaylist;
            }
            else
            {
              // With a different playlist, the service is only switched when it is not preparing,
              // playing or paused, so audio already running elsewhere is not replaced by merely
              // opening this screen.
              AudioService.PlayerState servicePlayerState = servicePlaylist.playerState;
              if (servicePlayerState != AudioService.PlayerState.Preparing &&
                servicePlayerState != AudioService.PlayerState.Playing &&
                servicePlayerState != AudioService.PlayerState.Paused)
              {
                // If the playlists are different and the service is idle, update service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
              }
            }
            // Rebuilds the options menu so the go-to-track and download items are evaluated now
            // that the service is present.
            supportInvalidateOptionsMenu();
            if (audioService != null)
            {
              // If our track index is current in the playlist and the service is paused on the same item,
              // stop the blinking
              if (Podcast25718_Episode.this.playlist.getCurrentIndex() == trackIndex)
                if (audioService.state == AudioService.PlayerState.Paused)
                {
                  // Blinking stops only when the service is paused on the very item this screen
                  // shows, not merely at the same index.
                  AudioItem currentItem = playlist.getCurrentItem();
                  if (currentItem != null)
                  {
                    AudioItem serviceItem = audioService.getCurrentItem();
                      if (currentItem.isSameAs(serviceItem))
                        stopBlinking();
                  }
                }
            }
          }
          else
          {
            // Playlist and track index not set, so get details of currently playing audio track if any
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist of its own, the activity adopts the service's non-empty playlist
            // only if it is player type 2 and was set by this activity class. The match accepts
            // either the full class name or a class name that contains the stored activity name.
            if (servicePlaylist != null && servicePlaylist.size() > 0 	&& audioService.getPlayerType() == 2)
            {
              String activityClassName = Podcast25718_Episode.this.getClass().getName();
              if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityName))
              {
                playlist = servicePlaylist;
                showTrack(playlist.getCurrentIndex());
              }
            }
          }
        }
      }

      // Clearing both fields makes the helpers fall back to intents and cached state until the
      // next bind.
      @Override
      public final void onServiceDisconnected(ComponentName arg0)
      {
        audioBound = false;
        audioService = null;
      }
    };
  }

  /**
   * Reads playMode when clicked, so a preference change picked up in onStart applies to the next
   * click.
   */
  private final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      playEpisode(playMode);
    }
  }
  /**
   * pausePlayback acts only when the service is on this screen's playlist and track, so a click
   * while another track plays does nothing.
   */
  private final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      pausePlayback();
    }
  }

  // Add a context menu item unless it is already there
  static private void addMenuItemIfAbsent(ContextMenu menu, int id, int string)
  {
    // The lookup by id keeps the same command from being added twice when a branch of
    // onCreateContextMenu reaches an item that was already added. New items get order 0 and group
    // NONE.
    MenuItem menuItem = menu.findItem(id);
    if (menuItem == null)
    {
      menu.add(Menu.NONE, id, 0, string);
    }

  }

  // Audio cache service connection
  private ServiceConnection cacheConnection = new ServiceConnection()
  {	
    // Once bound, the cache service loads the cache file, then the shown track's status, cached
    // position and download items are refreshed.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)	      
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;

      // Load the cache file
      if (audioCacheService != null)
      {
        // Passes the same file name that onStop saves to and that the LOADED receiver checks for.
        audioCacheService.playAudio("Podcast25718_cache.dat");
        
        // Set the status box to the current state for the current track
        if (playlist != null)
        {
          // trackIndex may not match any item, in which case getItem gives null and only the menu
          // refresh below runs.
          AudioItem currentAudioItem = playlist.getItem(trackIndex);
          if (currentAudioItem != null)
          {
            String currentURI = currentAudioItem.uri;
            updateStatusFor(currentURI);

            // If service not bound yet, then assume not playing anything and restore current URIs progress
            // Similarly, if service playlist is not same as activity playlist or service track does not match activity track
            // then the same current track has not been set to currently playing and progress should be returned to cache progress instead of current playing progress
            boolean isCurrentTrackAlreadyPlaying = (audioService != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              audioService.currentTrackIndex == trackIndex);

            // When the service is already on this playlist and track, the live position from
            // syncPlaybackUi wins. Otherwise the seek bar is moved to the position cached for this
            // URI.
            if (!isCurrentTrackAlreadyPlaying)
              restoreCachedProgress(currentURI);
          }
          // Runs even when no item is found, so the download items are hidden or shown against the
          // current cache state.
          updateDownloadMenuItems();
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false;
      audioCacheService = null;
    }
  };

  // Set fixed options such as user interface and buttons
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The base class sets the layout during super.onCreate through the setContentView() override,
    // so the views below can be found.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast25718_activity_title);

    // Get the buttons and set the listeners
    if (playButton == null)
    {
      // Each control is registered for a context menu, so a long press offers play, stream,
      // download, pause, stop, rewind or delete.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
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


    // Set creation-only fields
    if (activityTitleId == -1)
      activityTitleId = ActivityIndexHelper.findActivityIndexByName(this, "com.mivorio.dev245803.app667300.Podcast25718");
    
    // The saved index is restored here, and onStart then shows that track once the playlist is
    // available.
    if (savedInstanceState != null)
    {
      // Get the track index displayed and update UI accordingly
      this.trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && this.trackIndex != -1)
        showTrack(this.trackIndex);
    }

    // If no track has been set and one is specified in the intents, show it
    if (playlist != null && this.trackIndex == -1)
    {
      // A TRACK_INDEX extra of -1 or an index with no item leaves the display unchanged, because
      // showTrack ignores it.
      Intent intent = getIntent();
      if (intent != null)
      {
        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast25718_PlaylistManager.getCurrentPlaylist();
        showTrack(newTrackIndex);
      }
    }
    // Load ads
    AdLoader.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));

    // Control volume with media volume buttons
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Applies theme colors until a palette swatch arrives through onToolbarSwatchReady.
    applyToolbarColor(-1);
  }

  /**
   * Builds the menu from the shown item's cache state and the player state. Without a bound cache
   * service or a playlist, only the title is set. One branch covers items that play directly (not
   * downloadable, or already downloaded); the other covers remote items that may be downloaded or
   * streamed.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    // Context menu for play and seekbar
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) return;

    // Set menu title
    menu.setHeaderTitle(R.string.audio_context_menu_title);

    // Get the current audio item to use to get it's URI in some cases
    if (audioCacheService == null || playlist == null)
      return;
    // A null item sends the code into the first branch, which offers only play and player
    // controls.
    AudioItem currentItem = playlist.getItem(trackIndex);

    // Not downloadable or already in cache
    if (currentItem == null || !currentItem.isDownloadable() || audioCacheService.isDownloaded(getCurrentUri()))
    {
      if (this.audioService == null)
      {
        // If not playing this track, add the play menu item
        if (!isCurrentTrackActive() || !audioService.isPlaying())
          addMenuItemIfAbsent(menu, PLAY_COMMAND_ID_EITHER, R.string.audio_context_menu_play);	        
      }
      else
      {
        // If not playing the current track, add play option
        if (!isCurrentTrackActive() || !audioService.isPlaying())
          addMenuItemIfAbsent(menu, PLAY_COMMAND_ID_EITHER, R.string.audio_context_menu_play);	        
      }

      // If the current track is the track being played, add the option to pause it
      if (isCurrentTrackActive() && audioService.isPlaying())
        addMenuItemIfAbsent(menu, PAUSE_COMMAND_ID, R.string.audio_context_menu_pause);
    
      // Stop is offered whenever this track is loaded in the service and is playing or paused.
      if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
        addMenuItemIfAbsent(menu, STOP_COMMAND_ID, R.string.audio_context_menu_stop);
    }
    else
    {
      // Remote file. Ask if they want to download then play or download only
      // If has not been downloaded already or is queued or downloading
      if (downloadsEnabled && isDownloadable(getCurrentUri()))
      {
        // Both download options need the download flag and a cache state that is not queued,
        // downloading, downloaded or playing. The stream option that follows is added only when
        // the state is none of streaming, downloading, downloaded, playing or paused.
        addMenuItemIfAbsent(menu, DOWNLOAD_AND_PLAY_COMMAND_ID, R.string.audio_context_menu_download_and_play);
        addMenuItemIfAbsent(menu, DOWNLOAD_COMMAND_ID, R.string.audio_context_menu_download);
      }

      // If queued or downloading, add cancel option
      if (isQueuedOrDownloading(getCurrentUri()))
        addMenuItemIfAbsent(menu, CANCEL_DOWNLOAD_COMMAND_ID, R.string.audio_context_menu_cancel_download);	        
      
      // Remote file can only be streamed (if not already downloaded / downloading
      if (audioCacheService.getStatus(getCurrentUri()) != CacheState.STREAMING && 
          audioCacheService.getStatus(getCurrentUri()) != CacheState.DOWNLOADING && 
          audioCacheService.getStatus(getCurrentUri()) != CacheState.DOWNLOADED && 
          audioCacheService.getStatus(getCurrentUri()) != CacheState.PLAYING && 
          audioCacheService.getStatus(getCurrentUri()) != CacheState.PAUSED)
        addMenuItemIfAbsent(menu, PLAY_COMMAND_ID, R.string.audio_context_menu_stream);
      
      // If the current track is the track being played, add the option to pause it
      if (isCurrentTrackActive() && audioService.isPlaying())
        addMenuItemIfAbsent(menu, PAUSE_COMMAND_ID, R.string.audio_context_menu_pause);
      
      // As in the first branch, pause appears only while this track plays and stop while it plays
      // or is paused.
      if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
        addMenuItemIfAbsent(menu, STOP_COMMAND_ID, R.string.audio_context_menu_stop);
    }
    // Rewind is only offered once the seek bar has moved past the start.
    if (seekBar != null && seekBar.getProgress() > 0)
      addMenuItemIfAbsent(menu, REWIND_COMMAND_ID, R.string.audio_context_menu_rewind);
    // Delete is offered in both branches once the file is in the cache.
    if (audioCacheService.isDownloaded(getCurrentUri()))
      addMenuItemIfAbsent(menu, DELETE_COMMAND_ID, R.string.audio_context_menu_delete);
  }

  //Respond to the user selecting a context menu menuItem

  private static final int REWIND_COMMAND_ID = 18;
  /**
   * Command ids for the context menu. The values only need to be distinct, because
   * onContextItemSelected tells commands apart by id alone.
   */
  private static final int STOP_COMMAND_ID = 17;
  private static final int PAUSE_COMMAND_ID = 16;
  private static final int PLAY_COMMAND_ID_EITHER = 15;
  private static final int PLAY_COMMAND_ID = 14;
  private static final int CANCEL_DOWNLOAD_COMMAND_ID = 13;
  private static final int DOWNLOAD_COMMAND_ID = 12;
  private static final int DOWNLOAD_AND_PLAY_COMMAND_ID = 11;
  private static final int DELETE_COMMAND_ID = 19;

  /**
   * Each handled command returns true. Unknown ids go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    switch (menuItem.getItemId())
    {
    case STOP_COMMAND_ID:
      // A stop intent is sent only when the service holds this playlist, so this screen cannot
      // stop another playlist.
      if (isPlaylistActive())
      {
        Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
      return true;

    case REWIND_COMMAND_ID:
      // Go back to beginning from current track
      if (isPlaylistActive())
      {
        // Seeks the service to 0 and clears the cached progress of the playlist's current item.
        // The seek bar is reset only if the shown track is that current track.
        audioService.seekTo(0);
        if (audioCacheService != null && playlist != null)
        {
          AudioItem item = playlist.getCurrentItem();
          if (item != null)
            audioCacheService.setProgress(item.uri, 0);
        }
        if (getSeekBar() != null)
        {
          if (isCurrentTrackActive())
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
      }
      return true;

    case DELETE_COMMAND_ID:
      // With the cache service bound the call is direct; otherwise a DELETE intent with the URI
      // starts the service to do it.
      if (audioCacheService != null)
        audioCacheService.deleteDownload(getCurrentUri());
      else
      {
        Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
        startService(intent);
      }
      return true; 

    case PAUSE_COMMAND_ID:
      if (isCurrentTrackActive())
        pausePlayback();
      return true; 

    case PLAY_COMMAND_ID_EITHER:
      // Uses the preferred mode, while the stream command below always streams.
      playEpisode(playMode);
      return true;

    case PLAY_COMMAND_ID:
      // PLAY_COMMAND_ID is the stream entry from the remote-file branch, so it forces STREAM
      // regardless of the preference.
      playEpisode(PlaybackMode.STREAM);
      return true;

    case DOWNLOAD_COMMAND_ID:
      // The last argument of requestDownload matches the AUTOPLAY extra of the intent fallback:
      // false here, and true for download and play.
      if (audioCacheService != null)
        audioCacheService.requestDownload(getCurrentUri(), false, false);
      else
      {
        Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
        startService(intent);
      }
      return true; 

    case CANCEL_DOWNLOAD_COMMAND_ID:
      // Cancel has no intent fallback and does nothing while the cache service is unbound.
      if (audioCacheService != null)
        audioCacheService.cancelDownload(getCurrentUri());
      return true; 

    case DOWNLOAD_AND_PLAY_COMMAND_ID:
      if (audioCacheService != null)
        audioCacheService.requestDownload(getCurrentUri(), false, true);
      else
      {
        Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
        startService(intent);
      }
      return true;
    }
    // Ids not listed above are left to the base class.
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Mirrors the audio service's broadcasts into the controls, but only for the track shown here.
   * Registered in onStart, so it receives nothing while the activity is stopped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    // Handle various broadcasts from audio service if the file they are for is displayed in this activity
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action))
      {
        // If current state is playing and data returned is for this track, update
        String state = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
        int type = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.CURRENT_ITEM");

        // Reacts only when the broadcast is for player type 2, the playlist's current index is the
        // shown track, and the broadcast item is that same playlist item. Anything else resets the
        // controls to their idle look.
        if (type == 2 && playlist != null && currentItem != null && 
            playlist.getCurrentIndex() == trackIndex &&
            currentItem.isSameAs(playlist.getCurrentItem()))
        {
          // The STATE extra must name a PlayerState constant, since valueOf throws for any other
          // name or null.
          AudioService.PlayerState updatedPlayerState = AudioService.PlayerState.valueOf(state);
            
          // The pause button is shown only for Playing; every other state shows play.
          updatePlayPauseButtons(updatedPlayerState == AudioService.PlayerState.Playing);

          // Update status message
          if (updatedPlayerState == AudioService.PlayerState.Playing)
          {
            // Playing re-syncs the seek bar, which also restarts the one-second position updates.
            // resolveCacheState keeps a specific cache label such as STREAMING and uses PLAYING
            // only when the cache reports NONE.
            syncPlaybackUi();
            startBlinking();
            showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
            
          }
          else if (updatedPlayerState == AudioService.PlayerState.Paused)
          {
            stopBlinking();
            showCacheStatus(CacheState.PAUSED);
          }
          else if (updatedPlayerState == AudioService.PlayerState.Stopped)
          {
            // Stopped rewinds the displayed position to 0:00 and shows the cache state, or a blank
            // label when that resolves to STOPPED.
            resetProgress();
            startBlinking();
            showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
          }
          else if (updatedPlayerState == AudioService.PlayerState.Preparing)
          {
            // Preparing shows the buffering text only for a remote downloadable item whose file is
            // not downloaded, or when the cache service is unbound.
            startBlinking();
            // Show buffering if file not cached on the SDCard already
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null 
                  && item.isDownloadable() && 
                  (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
                setStatusMessage(getString(R.string.buffering));
            }

          }	
          // Recomputed only on Playing, when the service's current index is most likely to have
          // changed.
          if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing)
            updateGotoTrackItem();
        }
        else
        {
          // A broadcast for another player or track means this episode is not the one playing, so
          // its controls show play with the position at zero.
          resetProgress();
          updatePlayPauseButtons(false);
          startBlinking();
        }
      }
      else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action))
      {
        // Get elapsed time and update seekbar
        String file = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
        // Position updates for other files are ignored. For the shown file, the position also
        // becomes the cached progress, so it is restored the next time the screen opens.
        if (isCurrentFile(file))
        {
          int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);

          if (getSeekBar() != null)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
          }

          if (audioCacheService != null)
            audioCacheService.setProgress(file, seekPosition);
        }
      }
      else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Nothing to update for this broadcast
      }
      else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action))
      {
        // When the service moves to another track, the screen follows it, so the displayed episode
        // tracks playback.
        int currentPlayerTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", -1);
        if (currentPlayerTrackIndex != trackIndex)
        {
          // If player track index and current view index do not match, then we need to update details
          showTrack(currentPlayerTrackIndex);
        }
      }
      else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action))
      {
        // The error label is shown only while the audio service is bound; otherwise the broadcast
        // is dropped.
        if (audioService != null)
        {
          showCacheStatus(CacheState.ERROR);
        }
      }
    }
  }

  // Broadcast receiver to handle status changes to the Cache Service, either by user interaction (on demand downlods etc) or the service (caching)
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    /**
     * Each action is filtered on the URI of the shown track, or on the cache file name for LOADED,
     * so broadcasts about other episodes leave this screen alone.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action))
      { 
        String file = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
        // Only the load of this screen's cache file triggers the refresh.
        if (file != null && file.equals("Podcast25718_cache.dat"))
        {
          // The disk cache file has been loaded, so refresh the download menu items
          updateDownloadMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        // The file is being downloaded, refresh the download menu items
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
        // Only a download of the shown file refreshes the items.
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
          updateDownloadMenuItems();
      }
      else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        // If the file has been completely downloaded, update the progress message to show completion, or indicated already cached
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
        // Both a finished download and an already-cached file hide the progress bar. With the
        // AUTOPLAY extra, playback of the shown track is started; without it, the label becomes
        // DOWNLOADED.
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
        {
          // Hide the download progress
          if (downloadProgress == null)
            downloadProgress = (ProgressBar) Podcast25718_Episode.this.findViewById(R.id.download_progress);
          if (downloadProgress != null)
          {
            downloadProgress.setVisibility(View.GONE);
          }
          updateDownloadMenuItems();
          if (intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false) == true)
          {
            Intent i = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

            // The status is set before the saved position, so the cache entry keeps the service's
            // current position instead of starting over.
            showCacheStatus(CacheState.PLAYING);
            if (fromUri != null && audioCacheService != null && playlist != null)
            {
              // Get the current progress, if any, and set the new state to playing so we start at the current progress
              int progress = -1;
              // progress stays -1 when the audio service is unbound, in which case only the status
              // is written and the cached position is left unchanged.
              if (audioService != null)
                progress = audioService.getPosition();
              if (progress != -1)
                audioCacheService.setStatusAndProgress(fromUri, progress, CacheState.PLAYING);
              else
                audioCacheService.setStatus(fromUri, CacheState.PLAYING);
            }
            // The PLAY intent names the shown track and player type 2, so the service plays this
            // screen's item from its playlist.
            i.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
            startAudioService(i);
          }
          else
          {
            // Same position handling as the autoplay branch, but the status is set to DOWNLOADED.
            showCacheStatus(CacheState.DOWNLOADED);
            if (fromUri != null && audioCacheService != null && playlist != null)
            {
              // Get the current progress, if any, and set the new state to downloaded keeping the current progress
              int progress = -1;
              if (audioService != null)
                progress = audioService.getPosition();
              if (progress != -1)
                audioCacheService.setStatusAndProgress(fromUri, progress, CacheState.DOWNLOADED);
              else
                audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
            }
          }
        }
      }
      else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action))
      {
        // If the file has been deleted, show a message saying that and pause for a few seconds, then restore the original message
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
        // Shows the deleted text at once, then after 4500 ms restores the label from the player
        // state, or from the cache state when the player is neither playing nor paused or is
        // unbound. A long toast confirms the delete.
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
        {
          setStatusMessage(context.getString(R.string.status_deleted));
          if (handler != null)
          {
            // Post a delay to restore state back to what it was
            handler.postDelayed(new Runnable()
            {
              @Override
              public final void run()
              {
                // The services are read when the runnable runs, so an unbind during the 4500 ms
                // delay is handled by the null checks.
                if (audioService != null)
                {
                  if (audioService.isPlaying())
                    showCacheStatus(CacheState.PLAYING);
                  else if (audioService.isPaused())
                    showCacheStatus(CacheState.PAUSED);
                  else
                  {
                    if (audioCacheService != null)
                      showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                  }
                }
                else
                {
                  if (audioCacheService != null)
                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                }
                updateDownloadMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast25718_Episode.this, 
            context.getString(R.string.downloaded_file_deleted),
            Toast.LENGTH_LONG).show();

        }
      }
      else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
        // A cancelled cache request for the shown file sets the label and lets the download items
        // reappear.
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
        {
          showCacheStatus(CacheState.CANCELLED);
          updateDownloadMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
        {
          // A non-empty message is shown through the error_message format string; otherwise the
          // generic ERROR label is used.
          String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0)
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          else
            showCacheStatus(CacheState.ERROR);
          updateDownloadMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // STATUS must name a CacheState constant, since valueOf throws for any other name.
        String file = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
        if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
        {
          String status = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATUS");
          if (status != null)
          {
            CacheState newStatus = CacheState.valueOf(status);
            showCacheStatus(newStatus);
            updateDownloadMenuItems();
          }
        }
      }
    }
  }

  /**
   * Shows byte progress of downloads for the shown file and hides the progress bar once the
   * download ends, is cancelled or fails.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        // If the file is being downloaded, show the current progress
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25718_Episode.this.getCurrentUri()))
        {
          // Get bytes and format message
          long progress = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.PROGRESS_BYTES", 0);
          long progressMax = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.TOTAL_BYTES", 0);          
          // With a known total, the message shows progress out of the total and the bar is
          // updated. With a total of 0 or less, only the byte count is shown and the bar is left
          // as it was.
          if (progressMax > 0)
          {
            Podcast25718_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progress, progressMax, 
              context.getString(R.string.downloading_x_of_y_bytesize)));
            // ProgressBar takes ints, so the long byte counts are narrowed through scaleBytes
            // before use.
            int intProgress = TimeFormatter.scaleBytes(progress);
            int intMax = TimeFormatter.scaleBytes(progressMax);
            if (downloadProgress == null)
              downloadProgress = (ProgressBar) Podcast25718_Episode.this.findViewById(R.id.download_progress);
            if (downloadProgress != null)
            {
              downloadProgress.setMax(intMax);
              downloadProgress.setProgress(intProgress);
              // The bar stays visible only while the scaled progress is below the scaled maximum,
              // so it hides as soon as both scale to the same value.
              downloadProgress.setVisibility(intProgress < intMax ? View.VISIBLE : View.GONE);
            }
          }
          else
          {
            Podcast25718_Episode.this.setStatusMessage(TimeFormatter.formatSize(context, progress,
              context.getString(R.string.downloading_x_bytesize)));
          }
          // Refreshing on each progress update keeps the cancel item in step while the download
          // runs.
          updateDownloadMenuItems();

        }
      }
      else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        // The progress bar is hidden and the label set to CANCELLED, so a partial download leaves
        // no stale progress.
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25718_Episode.this.getCurrentUri()))
        {
          showCacheStatus(CacheState.CANCELLED);
          if (downloadProgress == null)
            downloadProgress = (ProgressBar) Podcast25718_Episode.this.findViewById(R.id.download_progress);
          if (downloadProgress != null)
          {
            downloadProgress.setVisibility(View.GONE);
          }
          updateDownloadMenuItems();
        }

      }
      else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR".equals(action))
      {
        // Same message rule as the cache error. The bar is hidden so a failed download does not
        // keep showing partial progress.
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25718_Episode.this.getCurrentUri()))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0)
            Podcast25718_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          else
            showCacheStatus(CacheState.ERROR);
          if (downloadProgress == null)
            downloadProgress = (ProgressBar) Podcast25718_Episode.this.findViewById(R.id.download_progress);
          if (downloadProgress != null)
          {
            downloadProgress.setVisibility(View.GONE);
          }
          updateDownloadMenuItems();
        }

      }
    }

  }
  // Specific context for this activity
  @Override
  public String[] getParentClassNamesArray() 
  {
    // The class names come from a string array resource, not from code.
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }


  @Override
  protected boolean isParentReachable()
  {
    // The shared static helper decides reachability from this activity and the "material" key.
    return navHelper.isReachable(this, "material");
  }


  @Override
  protected boolean isDetailActivity() { return true; }


  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }


  /**
   * Static, so one helper is shared by every instance of this activity.
   */
  private static MivorioActivity.NavigationHelper navHelper = new MivorioActivity.NavigationHelper();
  // Whether the download options are offered in the menus
  private static boolean downloadsEnabled = false;
  /**
   * Stops the blink timer before the base class destroys the activity, so the time text is no
   * longer toggled.
   */
  @Override
  protected void onDestroy()
  {
    stopBlinking();
    super.onDestroy();
  }

  // Called when the running activity receives a new intent; shows the requested track
  @Override
  protected void onNewIntent(Intent intent)
  {
    // Stores the new intent so later getIntent calls see it. The manager's playlist replaces the
    // current one only when it is not null, and a TRACK_INDEX of -1 keeps the shown track.
    if (intent != null)
    {
      setIntent(intent);
      // Check if there's already a playlist
      Playlist p = Podcast25718_PlaylistManager.getCurrentPlaylist();
      if (p != null)
        playlist = p;
      int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (newTrackIndex != -1)
      {
        showTrack(newTrackIndex);
      }
    }
  }
  @Override
  public void onBackPressed() 
  {
    finish();
    super.onBackPressed();
  }

  /**
   * The items are kept in fields, so the updaters can change their visibility later without
   * another menu pass.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (shareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    // Delegates to the base class variant that takes the inflater, passing true.
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  // Handle user interaction with the options menu
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Stays true for every handled case; the default case returns the base class result instead.
    boolean eventHandled = true;
    switch (item.getItemId())
    {
      // Respond to the user's selection from bottom bar, action bar or overflow
    case R.id.stop:
      // Like the context menu stop, this applies only when the service holds this playlist.
      if (isPlaylistActive())
      {
        Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
      break;

    case R.id.share:
    {
      // Builds the text "title (artist, album, date) uri", leaving out missing parts, and formats
      // it into the listening_to string. For example, title "Ep 1", artist "Ann" and no album or
      // date give "Ep 1 (Ann) " followed by the URI. Without a playlist, the activity title is
      // shared instead.
      String trackTitle = "";
      String activityTitle = getTitle().toString();
      if (playlist != null)
      {
        AudioItem item2 = playlist.getItem(trackIndex);
        if (item2 != null)
        {
          //share the title of the track if provided.
          String title = item2.title;
          String artistName = item2.artist;
          String albumName = item2.album;
          String pubDate = item2.date;
          boolean artistSet = artistName != null && artistName.length() > 0;
          boolean albumSet = albumName != null && albumName.length() > 0;
          boolean pubDateSet = pubDate != null && pubDate.length() > 0;
          if (artistSet || albumSet || pubDateSet)
          {
            title += " (";
            if (artistSet)
            {
              title += artistName;
              if (albumSet)
                title += ", " + albumName;
              if (pubDateSet)
              {
                // The date is parsed from the item's text and formatted as an abbreviated date
                // without a time. An unparseable date is left out.
                Date date = DateParser.parse(pubDate);
                if (date != null)
                {
                  title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
            }
            else if (albumSet)
            {
              title += albumName;
              if (pubDateSet)
              {
                Date date = DateParser.parse(pubDate);
                if (date != null)
                {
                  title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
            }
            else if (pubDateSet)
            {
              Date date = DateParser.parse(pubDate);
              if (date != null)
              {
                title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
              }
            }
            title += ")";
          }
          // The space separates the title part from the URI appended next.
          title += ' ';
          trackTitle = title + item2.uri;
        }
      }
      else
        trackTitle = activityTitle;

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      // An ACTION_SEND text intent lets the user choose any app that accepts plain text.
      sendIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.listening_to, trackTitle));
      startActivity(sendIntent);
      }
      break;

    case R.id.preferences:
      this.startActivity(new Intent(this, PodcastPreferences.class));
      break;

    case R.id.rewind:
      // Go back to beginning from current track
      if (isPlaylistActive())
      {
        // Same rewind steps as the context menu: seek to 0, clear the cached progress, and reset
        // the seek bar only for the active track.
        audioService.seekTo(0);
        if (audioCacheService != null && playlist != null)
        {
          AudioItem item2 = playlist.getCurrentItem();
          if (item2 != null)
            audioCacheService.setProgress(item2.uri, 0);
        }
        if (getSeekBar() != null)
        {
          if (isCurrentTrackActive())
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
      }
      break;
    
    case R.id.goto_current_track:
      // A current index of -1 means the playlist has no current track, and a toast says so instead
      // of moving the screen.
      if (playlist != null)
      {
        int index = playlist.getCurrentIndex();
        if (index != -1)
        {
          showTrack(index);
        }
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); 
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
      break;

    case R.id.download:
      // Request download
      if (audioCacheService != null)
        audioCacheService.requestDownload(getCurrentUri(), false, false);
      else
      {
        Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
        startService(intent);
      }
      break;
    
    case R.id.cancel_download:
      // Cancel download
      if (audioCacheService != null)
        audioCacheService.cancelDownload(getCurrentUri());
      break;

    case R.id.delete:
      // Request deletion
      if (audioCacheService != null)
        audioCacheService.deleteDownload(getCurrentUri());
      else
      {
        Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
        startService(intent);
      }
      break;

    default:
      return super.onOptionsItemSelected(item); //Allow superclass to handle messages
    }
    return eventHandled;
  }

  @Override 
  protected void onPause()
  {
    super.onPause();
  }
  /**
   * Go-to-track is visible when the service holds this playlist and its current index is a
   * different track than the one shown. The download items follow the cache state, and all three
   * are hidden when downloads are off, the cache is unbound or there is no playlist.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) 
  {
    if (gotoTrackItem != null)
    {
      if (playlist != null && audioService != null)
      {
        boolean playlistEqual = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();
        boolean trackHasChanged = (playlistEqual && currentTrackIndex != -1 && 
            currentTrackIndex != trackIndex);
       
        gotoTrackItem.setVisible(trackHasChanged);
      }
      else gotoTrackItem.setVisible(false);
    }


    // Here cancel is offered for queued as well as downloading files, while
    // updateDownloadMenuItems offers it only for DOWNLOADING.
    if (downloadsEnabled && audioCacheService != null && playlist != null)
    {
      // Get the URI
      String uri = getCurrentUri();

      // Get the current playlist item
      AudioItem item = playlist.getItem(trackIndex);

      // Show the download, and delete menu options depending on the state
      boolean isDownloadable =  (item != null) && item.isDownloadable() && !audioCacheService.isDownloaded(uri);
      if (downloadItem != null)
        downloadItem.setVisible(isDownloadable && isDownloadable(uri));
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));

      if (deleteItem != null)
        deleteItem.setVisible(item != null && audioCacheService.isDownloaded(getCurrentUri()));

    }
    else
    {
      if (downloadItem != null)
        downloadItem.setVisible(false);
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(false);
      if (deleteItem != null)
        deleteItem.setVisible(false);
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
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    // Read back in onCreate under the same "Track" key, so the shown episode survives recreation.
    savedInstanceState.putInt("Track", trackIndex);
  }


  // Sets the episode layout
  @Override
  protected void setContentView()
  {
    // Called by the base class to set this screen's layout.
    setContentView(R.layout.audio_episode_main);
  }

  // Sync state when activity becomes visible: bind services and register receivers
  @Override
  protected void onStart()
  {
    // Loads the playlist, shows the track, reads the play mode, starts both binds and registers
    // the receivers. Each step is guarded by a field, so repeated starts do not bind or register
    // twice.
    super.onStart();

    // If playlist not set, get current playlist
    if (playlist == null) 
    {
      playlist = Podcast25718_PlaylistManager.getCurrentPlaylist();
      playlist = Podcast25718_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null)
    {
      // A restored trackIndex wins over the intent's TRACK_INDEX, so the intent is only consulted
      // for a fresh screen.
      if (trackIndex != -1)
        showTrack(trackIndex);
      else
      {
        // Check if there's a track to play specified in intent extras
        Intent intent = getIntent();
        if (intent != null)
        {
          int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (newTrackIndex != -1)
            showTrack(newTrackIndex);
        }
      }
    }

    // Read the default playback mode from preferences
    playMode = PodcastPreferences.getDefaultPlayMode(this);
    
    // Bind to play service
    if (!audioBound && !audioBindRequested)
    {
      // Set before bindService, so a second onStart before the connection arrives does not bind
      // again.
      audioBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, getApplicationContext(), AudioService.class);	
      // The PLAYER_TYPE extra tells the service which player this bind is for, using type 2 as
      // elsewhere in this activity.
      intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection , Context.BIND_AUTO_CREATE);
    }

    // Bind to cache service
    if (!cacheBound && !cacheBindRequested)
    {
      // The cache service bind follows the same guard, and the flag is reset in onStop.
      cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      bindService(intent, cacheConnection , Context.BIND_AUTO_CREATE);
    }


    // Create broadcast listener objects and register for message types
    if (audioReceiver == null)
    {
      // One filter covers all five audio service actions that AudioServiceReceiver checks.
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        registerReceiver(audioReceiver, filter);
    }

    // Register for download broadcast messages
    if (downloadReceiver == null)
    {
      // FileDownloaderReceiver acts on PROGRESS, CANCELLED and ERROR from this filter.
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null)
        registerReceiver(downloadReceiver, filter);
    }

    // Register for cache management broadcast messages
    if (cacheReceiver == null)
    {
      // Covers every cache action that AudioCacheServiceReceiver checks, including
      // ALREADY_IN_CACHE, which is treated like DOWNLOADED.
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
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

    // Binding is asynchronous, so audioService may still be null here and nothing syncs; the
    // connection callback calls syncPlaybackUi again once bound.
    syncPlaybackUi();
  }

  // Save the cache, unbind the services and unregister the receivers
  @Override
  protected void onStop()
  {
    // Saving comes first, while the cache service may still be bound. Otherwise a SAVE_CACHE
    // intent with the same file name asks the service to save.
    super.onStop();
    if (audioCacheService != null)
      audioCacheService.saveCache("Podcast25718_cache.dat");
    else
    {
      Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", "Podcast25718_cache.dat");
      startService(intent);
    }

    if (audioBound || audioBindRequested)
    {
      // A completed or pending bind is undone. The flags are reset so the next onStart binds again.
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    // Unbinding and clearing the flags and reference lets the next onStart bind again, just as for
    // the audio service.
    if (cacheBound || cacheBindRequested)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    // Each receiver is unregistered and cleared so onStart creates and registers a new one.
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
    // Clearing seekBar also ends the one-second seekUpdater loop, whose next run finds no seek bar
    // and does not post again.
    statusText = null;
    seekBar = null;
  }

  // Show current play progress. Used for client activity UI only.
  private void syncPlaybackUi()
  {
    // Re-looked up on each call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null && audioService != null)
    {
      // If track and playlist match currently playing track and playlist synchronize UI
      boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      // The service's position is shown only when it holds the same playlist and the same track
      // index as this screen.
      boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;

      // A prepared service on the same track gives max, position and duration. Otherwise the seek
      // bar shows the position cached for this item, so a paused-and-left episode reopens where it
      // stopped.
      if (audioService.isPrepared() && sameTrack)
      {
        // Set max position and initial position for progress bar
        seekBar.setMax(audioService.getDuration());
        // Zero or negative positions show 0:00 rather than a formatted time.
        int position = audioService.getPosition();
        if (position > 0)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatTime(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        // A zero or negative duration shows 0:00. While playing, seekUpdater is posted to run
        // after 1000 ms and reposts itself.
        int duration = audioService.getDuration();
        if (duration > 0)
          this.setTotalTimeText(TimeFormatter.formatTime(duration));
        else
          this.setTotalTimeText("0:00");

        // If playing, update seekbar after 1 second, then repeat
        if (audioService.isPlaying() == true)
          seekBar.postDelayed(seekUpdater, 1000);

      }
      else
      {
        // Restore play position from file cache (previous state)
        AudioItem item = null;
        if (playlist != null)
          item = playlist.getItem(trackIndex);
        if (audioCacheService != null && item != null)
        {
          // Only a positive cached position is shown; otherwise the bar and time text go back to
          // zero.
          int bufferPos = audioCacheService.getProgress(item.uri);
          if (bufferPos > 0)
          {
            seekBar.setProgress(bufferPos);
            setCurrentTimeText(TimeFormatter.formatTime(bufferPos));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        else
        {
          // Without a cache service or item, only the bar is reset and the time text keeps its
          // previous value.
          seekBar.setProgress(0);
        }

      }

      // Add listener to change seekbar position based on user input
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        // Update current time box while dragging
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Only user drags count. The service seeks only when it is on this track; otherwise the
          // new position is just stored as cached progress, and playEpisode later starts from it
          // through getSeekPosition.
          if (fromUser && audioService != null)
          {
            // If the same playlist is playing, and it's the same index as this one then use the seek bar to change position
            boolean same = (playlist != null && 
                playlist.isSamePlaylist(audioService.getPlaylist()) && 
                audioService.currentTrackIndex == trackIndex);
            if (same)
              audioService.seekTo(progress);
            setCurrentTimeText(TimeFormatter.formatTime(progress));

            // Update cached progress value as well
            if (audioCacheService != null)
              audioCacheService.setProgress(getCurrentUri(), progress);

          }
        }
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {
          // Ignore this event - we use the onProgressChanged method only
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
          // Ignore this event - we use the onProgressChanged method only
        }
      });

      // The pause button shows only when the service is playing and it is this track.
      updatePlayPauseButtons(audioService.isPlaying()  && sameTrack);

    }
  }

  /**
   * Updates the seek bar from the service position and reposts itself every 1000 ms while playing.
   * It ends when the service pauses or stops, is unbound, or the seek bar is cleared in onStop.
   */
  private Runnable seekUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Check for stopped / end of file
      if (seekBar != null && audioService != null && 
        (audioService.isPlaying() || audioService.isPaused()))
      {
        // Skips the update when another playlist or track is playing, but still keeps polling
        // while playback continues.
        boolean playlistEqual = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean trackEqual = playlistEqual && audioService.currentTrackIndex == trackIndex;
        // Get current playing time if the right file is being played
        if (trackEqual)
        {
          int seekPosition = audioService.getPosition();
          
          if (seekPosition > 0)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        // Re-run after 1000 ms
        if (audioService.isPlaying())
          seekBar.postDelayed(seekUpdater, 1000);	
      }
    }
  };


  // Changes the play / pause button depending on playing state
  private void updatePlayPauseButtons(boolean updatedIsPlaying)
  {
    // If updated playing state is true, then this means set the pause button visible or gone
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    // The buttons area gets the listener that matches the visible button, so tapping anywhere in
    // it pauses while playing and plays otherwise.
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);

    if (buttonsView != null)
    {
      buttonsView.setOnClickListener(updatedIsPlaying == true ? pauseClickListener : playClickListener);
    }

    if (playButton != null)
      playButton.setVisibility(updatedIsPlaying == true ? ImageView.GONE : ImageView.VISIBLE);
    if (pauseButton != null)
      pauseButton.setVisibility(updatedIsPlaying == true ? ImageView.VISIBLE : ImageView.GONE);
  }

  // Show the details of the given track
  private void showTrack(int index)
  {
    // Returns without changing anything when there is no playlist or getItem gives null for the
    // index, so trackIndex keeps its previous value.
    if (playlist == null)
      return;
    AudioItem item = playlist.getItem(index);
    if (item == null)
      return;

    // trackIndex changes only after an item is found, so the helpers called below see the new
    // track.
    trackIndex = index;
    String title = item.title;
    String description = item.description;
    String dateText;
    if (item.date != null && item.date.length() > 0)
    {
      Date date = DateParser.parse(item.date);
      Date now = new Date();
      // Relative to now at minute resolution. A date that cannot be parsed is shown as given.
      if (date != null)
        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
          DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      else
        dateText = item.date;
    }
    else
      dateText = "";

    TextView titleView = (TextView) findViewById(R.id.title_text);
    if (titleView != null)
      titleView.setText(title);

    TextView trackView = (TextView) findViewById(R.id.track_text);
    if (trackIndex != -1 && playlist != null)
    {
      // The display is one-based: index 0 in a playlist of 12 shows the arguments 1 and 12.
      String trackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
      if (trackView != null)
      {
        trackView.setText(trackText);
        trackView.setVisibility(View.VISIBLE);
      }
    }
    else if (trackView != null)
      trackView.setVisibility(View.GONE);

    TextView dateView = (TextView) findViewById(R.id.date_text);
    if (dateText != null && dateText.length() > 0)
    {
      if (dateView != null)
      {
        dateView.setText(dateText);
        dateView.setVisibility(View.VISIBLE);
      }
    }
    else if (dateView != null)
      dateView.setVisibility(View.GONE);

    TextView descriptionView = (TextView) findViewById(R.id.description_text);
    if (descriptionView != null)
    {
      // A null description shows the no_description text instead of leaving the previous episode's
      // text.
      if (description != null)
        descriptionView.setText(description);
      else
        descriptionView.setText(getString(R.string.no_description));
    }

    // The artist section is only shown when there is an artist text
    String artistText = item.artist != null ? item.artist : "";
    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistView = (TextView) findViewById(R.id.artist_text);
    if (artistText.length() > 0)
    {
      if (artistHeading != null)
        artistHeading.setVisibility(View.VISIBLE);
      if (artistLine != null)
        artistLine.setVisibility(View.VISIBLE);
      if (artistView != null)
      {
        artistView.setText(artistText);
        artistView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (artistHeading != null)
        artistHeading.setVisibility(View.GONE);
      if (artistLine != null)
        artistLine.setVisibility(View.GONE);
      if (artistView != null)
        artistView.setVisibility(View.GONE);
    }

    // The cache state and cached position are applied first; if this track is active in the
    // service, the branch below overrides them.
    updateStatusFor(item.uri);
    restoreCachedProgress(item.uri);
    // item.duration is in seconds, since it is formatted with formatDuration. It is multiplied by
    // 1000 for the seek bar max to match the position scale, e.g. 90 gives 90000. Zero or negative
    // durations leave the previous max and total time in place.
    if (item.duration > 0)
    {
      setTotalTimeText(TimeFormatter.formatDuration(item.duration));
      if (getSeekBar() != null)
        seekBar.setMax(item.duration * 1000);
    }
    // Both menu updaters compare visibility first and only invalidate the menu when something
    // changed.
    updateGotoTrackItem();
    updateDownloadMenuItems();

    // Player state applies only when the service holds this track; otherwise playerState is null,
    // no branch runs, and the cache status set above stays.
    if (audioService != null)
    {
      updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackActive());
      AudioService.PlayerState playerState = isCurrentTrackActive() ? audioService.getPlayerState() : null;
      if (playerState == AudioService.PlayerState.Playing)
      {
        syncPlaybackUi();
        startBlinking();
        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
      }
      else if (playerState == AudioService.PlayerState.Paused)
      {
        stopBlinking();
        showCacheStatus(CacheState.PAUSED);
      }
      else if (playerState == AudioService.PlayerState.Stopped)
      {
        resetProgress();
        startBlinking();
        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
      }
      else if (playerState == AudioService.PlayerState.Preparing)
      {
        startBlinking();
        // Show buffering if file not cached on the SDCard already
        if (playlist != null)
        {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null && currentItem.isDownloadable() &&
              (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)))
            setStatusMessage(getString(R.string.buffering));
        }
      }
    }
    new StringBuilder("Podcast (").append(ActivityIndexHelper.getActivityTitle(this, activityTitleId)).append(")");
  }

  // Show the "go to current track" item when another track of this playlist is the current one
  private void updateGotoTrackItem()
  {
    // Shown when the service plays this playlist and its current index is a track other than the
    // one displayed. The menu is invalidated only when visibility flips.
    if (gotoTrackItem != null)
    {
      boolean visible = gotoTrackItem.isVisible();
      boolean show = audioService != null && trackIndex != -1 && isPlaylistActive()
        && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
      if (visible != show)
      {
        gotoTrackItem.setVisible(show);
        supportInvalidateOptionsMenu();
      }
    }
  }

  // Update the download, cancel and delete menu items for the current file
  private void updateDownloadMenuItems()
  {
    // changed collects whether any item flipped, so the menu is invalidated once at most.
    boolean changed = false;
    if (audioCacheService != null && playlist != null)
    {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean canDownload = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri);
      if (downloadItem != null)
      {
        boolean show = canDownload && isDownloadable(uri);
        if (downloadItem.isVisible() != show)
        {
          downloadItem.setVisible(show);
          changed = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        // Cancel appears only for a download that is in progress; a queued one does not show it
        // here.
        boolean show = canDownload && audioCacheService.getStatus(uri) == CacheState.DOWNLOADING;
        if (cancelDownloadItem.isVisible() != show)
        {
          cancelDownloadItem.setVisible(show);
          changed = true;
        }
      }
      if (deleteItem != null)
      {
        boolean show = item != null && audioCacheService.isDownloaded(getCurrentUri());
        if (deleteItem.isVisible() != show)
        {
          deleteItem.setVisible(show);
          changed = true;
        }
      }
    }
    else
    {
      // Without a cache service or playlist, the state is unknown, so every download item is
      // hidden.
      if (downloadItem != null && downloadItem.isVisible())
      {
        downloadItem.setVisible(false);
        changed = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
      {
        cancelDownloadItem.setVisible(false);
        changed = true;
      }
      if (deleteItem != null && deleteItem.isVisible())
      {
        deleteItem.setVisible(false);
        changed = true;
      }
    }
    if (changed)
      supportInvalidateOptionsMenu();
  }

  // Get the seekbar, looking it up if needed
  private SeekBar getSeekBar()
  {
    // Re-looked up after onStop has cleared the field.
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }
  private void setTotalTimeText(String timeString)
  {
    if (totalTimeText == null)
      totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setText(timeString);
  }
  private void setCurrentTimeText(String timeString)
  {
    if (currentTimeText == null)
      currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setText(timeString);
  }

  private void setStatusMessage(String message)
  {
    if (statusText == null)
      statusText = (TextView) findViewById(R.id.status_text);

    if (statusText != null)
    {
      statusText.setText(message);
    }
  }
  /**
   * Clears both the bar and the time text, used when playback stops or another track takes over.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }
  /**
   * Returns 0 when there is no seek bar. The value is what playEpisode sends as SEEK_TO and stores
   * as cached progress.
   */
  private int getSeekPosition()
  {
    int seekTo = 0;
    if (getSeekBar() != null)
      seekTo = seekBar.getProgress();

    return seekTo;
  }
  /**
   * Null or empty names never match, so broadcasts without a file are ignored.
   */
  private boolean isCurrentFile(String file)
  {
    String currentUri = getCurrentUri();
    return file != null && file.length() > 0 && file.equals(currentUri);
  }
  /**
   * An empty string is returned when there is no playlist or no item at trackIndex. Callers
   * compare against it or pass it to the cache service.
   */
  private String getCurrentUri()
  {
    String currentUri = "";
    if (playlist != null)
    {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
        currentUri = item.uri;
    }
    return currentUri;
  }

  // Common play method - called when the play button is clicked
  private void playEpisode(PlaybackMode playMode)
  {
    // Returns when there is no playlist or trackIndex is not valid for it. The service gets this
    // playlist with autoplay on before a PLAY intent is sent, so the intent's TRACK_INDEX refers
    // to this playlist.
    if (playlist == null || !playlist.isValidIndex(trackIndex))
      return;

    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
    }    
    AudioItem item = playlist.getItem(trackIndex);
    if (item == null) return;
    
    if (item.isLocal() || item.isAsset())
    {
      final Intent i = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      i.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
      i.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
      // Playback starts from the seek bar position, which is also saved as this item's cached
      // progress.
      int seekTo = getSeekPosition();
      i.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekTo);

      // Save progress
      if (audioCacheService != null)
        audioCacheService.setProgress(item.uri, seekTo);
      showCacheStatus(CacheState.PLAYING);
      startAudioService(i);
    }
    else if (!item.isStreamOnly() && item.isDownloadable())
    {
      if (audioCacheService == null)
      {
        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      }
      else
      {
        // If already on file, set to current progress position and start playing from file
        if (audioCacheService.isDownloaded(item.uri))
        {
          // A downloaded item plays from the file, starting at the seek bar position like a local
          // item.
          final Intent i = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          i.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
          i.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
          int seekTo = getSeekPosition();
          i.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekTo);

          // Save progress
          audioCacheService.setProgress(item.uri, seekTo);
          // If this file is currently being streamed, keep showing streaming
          if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
          {
            // If the service is already streaming this same file, the label stays STREAMING rather
            // than switching to PLAYING.
            showCacheStatus(CacheState.STREAMING);
          }
          else
          {
            showCacheStatus(CacheState.PLAYING);
          }

          startAudioService(i);
        }
        else
        {
          // Not downloaded
          if (playMode == PlaybackMode.STREAM)
          {
            // Streaming in STREAM mode starts from the seek bar position too. The label shows
            // PLAYING if the service is already playing this file from the cache.
            final Intent i = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            i.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            i.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekTo);

            // Save progress
            audioCacheService.setProgress(item.uri, seekTo);

            // If this file is currently played from the cache, show playing rather than streaming
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
            {
              showCacheStatus(CacheState.PLAYING);
            }
            else
            {
              showCacheStatus(CacheState.STREAMING);
            }

            startAudioService(i);
          }
          else
          {
            // Request the download for this service based on the current URI
            if (isDownloadable(item.uri))
            {
              // Request the download service to start
              String uri = item.uri;
              // A null or empty URI cannot be downloaded, so the method stops here.
              if (uri == null || uri.length() == 0) return;

              // Start downloading in the background
              if (StorageChecker.isAvailable() == true)
              {
                // Save progress
                audioCacheService.setProgress(item.uri, getSeekPosition());

                // Requests the download with autoplay. A false return shows an error toast. When
                // the finished broadcast carries AUTOPLAY true, the cache receiver starts
                // playback.
                if (!audioCacheService.requestDownload(uri, false, true))
                {
                  Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
              }
              else
              { // SD Card not available. Show error
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
      }
    }
  }


  /**
   * Pauses only this track: the cache status is set to PAUSED first, then a PAUSE intent is sent
   * to the service.
   */
  private void pausePlayback()
  {
    if (audioService != null && playlist != null && 
        (playlist.isSamePlaylist(audioService.getPlaylist()) && 
            audioService.currentTrackIndex == trackIndex))
    {
      if (audioCacheService != null)
        audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
      Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(intent);
    }
  }
  /**
   * A file can be downloaded unless it is queued, downloading, downloaded or playing. With the
   * cache service unbound, the answer is false.
   */
  private boolean isDownloadable(String uri)
  {
    if (audioCacheService != null)
    {
      CacheState status = audioCacheService.getStatus(uri);
      return status != CacheState.QUEUED && status != CacheState.DOWNLOADING &&
        status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
    }
    return false;
  }

  /**
   * True only when the service is bound and holds this playlist at this track index.
   */
  private boolean isCurrentTrackActive()
  {
    // Return if this audioService index and playlist match the current one
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
  }
  /**
   * Like isCurrentTrackActive, but without the track index check.
   */
  private boolean isPlaylistActive()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  /**
   * False while the cache service is unbound, so no cancel options appear then.
   */
  private boolean isQueuedOrDownloading(String uri)
  {
    if (audioCacheService != null)
    {
      CacheState status = audioCacheService.getStatus(uri);
      return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }
    return false;
  }

  // Restore the URI's last playback position from cache.
  private void restoreCachedProgress(String uri)
  {
    // Only a positive cached position is applied; 0 or less leaves the seek bar as it is.
    if (audioCacheService != null)
    {
      // Restore progress
      int progress = audioCacheService.getProgress(uri);
      if (progress > 0 && getSeekBar() != null)
      {
        seekBar.setProgress(progress);
        setCurrentTimeText(TimeFormatter.formatTime(progress));
      }
    } 
  }

  // Show status of current file
  private void showCacheStatus(CacheState status)
  {
    // STOPPED and READY leave the label blank, and every other state shows its own label.
    if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null)
    {
      if (status == CacheState.STOPPED || status == CacheState.READY)
        statusText.setText("");
      else
        statusText.setText(status.getLabel(this));
    }
  }

  /**
   * NONE from the cache, or an unbound cache service, gives the fallback. For example, a URI the
   * cache reports as NONE with fallback PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED.
   */
  private CacheState resolveCacheState(String uri, CacheState fallbackState)
  {
    CacheState status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE;
    if (status == CacheState.NONE)
      status = fallbackState;
    return status;
  }

  /**
   * Does nothing while the cache service is unbound, so the label keeps its previous text.
   */
  private void updateStatusFor(String currentURI)
  {
    if (audioCacheService != null)
      showCacheStatus(audioCacheService.getStatus(currentURI));
  }
  /**
   * Stopping the timer leaves the time text at whichever visibility the last tick set.
   */
  private void stopBlinking()
  {
    if (blinkTimer != null)
      blinkTimer.stop();
  }
  /**
   * Starts only once the time text has been looked up, and makes it visible so the toggling starts
   * from a shown state.
   */
  private void startBlinking()
  {
    if (blinkTimer != null && currentTimeText != null)
    {
      blinkTimer.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  // Start the service, then bind it to this activity if not bound yet
  private void startAudioService(Intent intent)
  {
    // Make sure service starts and activities can bind to it
    startService(intent);

    // Not bound yet, so do so. Seek updates will happen when the service is bound
    if (!audioBound)
    {
      // Binds with the same intent that started the service, and sets the request flag so onStop
      // unbinds it.
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      // If bound, force update of the controls
      syncPlaybackUi();
    }
  }

  // Toggles the visibility of the current time text
  private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
  {
    // Each tick flips statusBlinkOn and shows or hides the time text to match, so the current time
    // blinks while it runs.
    @Override
    public final void run()
    {
      if (currentTimeText != null)
      {
        if (statusBlinkOn == true)
        {
          currentTimeText.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeText.setVisibility(View.INVISIBLE);                  
        }
        statusBlinkOn = !statusBlinkOn;
      }
    }
  });
  /**
   * Set by cacheConnection and cleared on disconnect and in onStop; many methods fall back to
   * intents or cached state while it is null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
}
