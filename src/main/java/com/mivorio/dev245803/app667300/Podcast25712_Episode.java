/*
 * Drives a single-episode screen: it takes the shared podcast playlist from
 * Podcast25712_PlaylistManager, shows the track picked by trackIndex, and lets the user play,
 * pause, rewind, seek, download, delete or share it. Playback goes through a bound AudioService
 * and downloads through a bound AudioCacheService. Both are bound in onStart and unbound in
 * onStop, and when a binding is missing the code sends action intents with startService instead.
 * Three broadcast receivers, registered in onStart and unregistered in onStop, feed player state,
 * positions and download progress back into the status text, seek bar, play/pause buttons and menu
 * items. Per-track lookups go through trackIndex and getCurrentUri, so showTrack sets trackIndex
 * before it refreshes the views that depend on it.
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

import com.mivorio.dev245803.app667300.CacheItem.CacheState;

import java.util.Date;

public class Podcast25712_Episode extends MivorioActivity
{
   /**
    * Gates the download entries: onCreateContextMenu adds Download items only when this is true,
    * and onPrepareOptionsMenu hides the download, cancel and delete items while it is false.
    */
   private static boolean downloadsEnabled = false;
   /**
    * Static, so one helper is shared by every instance of this screen; it is used only by
    * isParentReachable.
    */
   private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
   
   /**
    * -1 means not yet resolved; onCreate looks the index up once through ActivityIndexHelper.
    */
   int activityId = -1;
   
   /**
    * Set from the binder in audioConnection and cleared on disconnect and in onStop, so every use
    * must allow for null.
    */
   private AudioService audioService;
   /**
    * Set from the binder in cacheConnection; while it is null, the download and delete actions
    * fall back to intents sent to AudioCacheService.
    */
   private AudioCacheService audioCache;

   /**
    * True only after onServiceConnected obtained a non-null service instance.
    */
   private boolean audioBound;
   /**
    * Marks that bindService was called, so onStart does not bind twice and onStop unbinds even
    * when the connection never completed.
    */
   private boolean audioBindRequested;
   /**
    * Unlike audioBound, this is set as soon as the cache connection arrives, even if the service
    * reference turns out to be null.
    */
   private boolean cacheBound;
   private boolean cacheBindRequested;
   /**
    * When false, onCreateOptionsMenu removes the Share item from the inflated menu.
    */
   private boolean shareEnabled = false;
   
   /**
    * The playlist being shown; it may be replaced by the service's own instance when both describe
    * the same playlist, so that index reads follow the live player.
    */
   private Playlist playlist;
   
   /**
    * Index of the episode on screen, -1 when none is shown; it is saved under "Track" and drives
    * getCurrentUri.
    */
   private int trackIndex = -1 ;
   /**
    * Default only; onStart overwrites it with the preference from PodcastPreferences on each
    * start.
    */
   private PlaybackMode playMode = PlaybackMode.STREAM;
   
   private TextView statusText;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private SeekBar seekBar;
   
   /**
    * Found lazily by the download receivers the first time they need it.
    */
   private ProgressBar downloadProgress;
   
   /**
    * Container whose click listener updateControlButtons swaps between play and pause, so the
    * whole area toggles playback.
    */
   private View buttonsView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   
   /**
    * Flipped on each blinker tick to alternate the current-time text between visible and
    * invisible.
    */
   private boolean blinkVisible;
   /**
    * Runs the delayed status restore after a DELETED broadcast.
    */
   private final Handler handler = new Handler();
   
   /**
    * Background colour stored by onToolbarSwatchReady and applied to the controls and header.
    */
   private int toolbarSwatch;
   /**
    * Initial tint; applyColorScheme replaces it, or keeps it when the toolbar theme attribute
    * cannot be resolved.
    */
   private int accentColor = 0xdfffffff;
   
   /**
    * The four menu items are cached in onCreateOptionsMenu and stay null until the menu exists,
    * which is why each use checks them for null.
    */
   private MenuItem deleteItem;
   private MenuItem cancelDownloadItem;
   private MenuItem downloadItem;
   private MenuItem gotoTrackItem;
   
   /**
    * Single instances, so updateControlButtons can hand the same listener objects to the buttons
    * container.
    */
   private PlayClickListener playClickListener = new PlayClickListener();
   private PauseClickListener pauseClickListener = new PauseClickListener();
   
   private class PlayClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View v)
      {
         // Uses playMode, which onStart reads from the preferences, so a tap follows the user's
         // default of streaming or downloading.
         startPlayback(playMode);
      }
   }
   private class PauseClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View v)
      {
    	  // pausePlayback acts only when the service is on this playlist and this track.
    	  pausePlayback();
      }
   }
   
   /** Defines callbacks for service binding, passed to bindService() */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      // Runs when a bind from onStart or startAudioService completes. With a playlist on screen,
      // it reconciles it with the service's playlist; without one, it adopts the service's
      // playlist if that playlist came from this activity.
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service)
      {
         // Bound to the service: get its instance from the binder
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         
         // The binder holds the service through a reference that can yield null, so binding counts
         // as complete only when an instance is returned.
         if (audioService != null)
         {
            audioBound = true;
            // Called only after audioService is set, because syncSeekBar reads position and
            // duration from it.
            syncSeekBar();
            if (playlist != null)
            {
               Playlist playlist = audioService.getPlaylist();
               // An empty service takes this screen's playlist and is tagged with player type 2,
               // the same value the receivers and the adoption branch below test for.
               if ((playlist == null) || (playlist.size() == 0))
               {
                  audioService.setPlaylist(Podcast25712_Episode.this.playlist);
                  audioService.playerType = 2;
               }
               else if (Podcast25712_Episode.this.playlist.isSamePlaylist(playlist))
               {
                  // Same playlist: this screen switches to the service's object, so later
                  // getCurrentIndex and getCurrentItem calls reflect what the service is doing.
                  Podcast25712_Episode.this.playlist = playlist;
               }
               else
               {
                  // A different playlist is replaced only when its player is not preparing,
                  // playing or paused, so audio already in progress elsewhere keeps running.
                  if ((playlist.playerState != AudioService.PlayerState.Preparing) &&
                      (playlist.playerState != AudioService.PlayerState.Playing) &&
                      (playlist.playerState != AudioService.PlayerState.Paused))
                  {
                     audioService.setPlaylist(Podcast25712_Episode.this.playlist);
                     audioService.playerType = 2;
                  }
               }
               // Rebuilds the options menu, since the visibility of the go-to item in
               // onPrepareOptionsMenu depends on whether the playlists match.
               supportInvalidateOptionsMenu();
               // If the service sits paused on the very track shown, blinking resumes so the
               // paused look survives a rebind.
               if ((audioService != null) &&
                   (Podcast25712_Episode.this.playlist.getCurrentIndex() == trackIndex) &&
                   (audioService.state == AudioService.PlayerState.Paused))
               {
                  AudioItem currentItem = Podcast25712_Episode.this.playlist.getCurrentItem();
                  if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem())))
                  {
                     startBlinking();
                  }
               }
            }
            else
            {
               // With no playlist of its own, the screen takes over the service's playlist only if
               // it is non-empty, was tagged with player type 2 and records this activity, either
               // as the exact class name or as a class name containing the stored activity name.
               Playlist playlist = audioService.getPlaylist();
               if ((playlist != null) && 
                   (playlist.size() > 0) && 
                   (audioService.getPlayerType() == 2))
               {
                  String activityClassName = Podcast25712_Episode.this.getClass().getName();
                  if (activityClassName.equals(playlist.activityClassName) || activityClassName.contains(playlist.activityName))
                  {
                     Podcast25712_Episode.this.playlist = playlist;
                     // Shows whichever track the service currently points at.
                     showTrack(Podcast25712_Episode.this.playlist.getCurrentIndex());
                  }
               }
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         // audioBindRequested stays true here, so onStart will not rebind until onStop has reset
         // both flags.
         audioBound = false;
         audioService = null;
      }
   };
   
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Once the cache service is available, the status text, the stored progress and the menu
      // items for the shown track are refreshed.
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service)
      {
         // Bound to the service: get its instance from the binder
         audioCache = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         // Set before the null check, so onStop unbinds even when the reference was empty.
         cacheBound = true;
         
         if (audioCache != null)
         {
            // Uses the same file name that onStop passes to saveCache and that the LOADED
            // broadcast branch matches.
            audioCache.playAudio("Podcast25712_cache.dat");
            
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null)
               {
                  refreshCacheStatus(item.uri);
                  
                  // When the service is already on this track, its live position is used;
                  // otherwise the stored progress from the cache is loaded, so a running player is
                  // not overwritten by an older saved position.
                  boolean isPlaying = false;
                  if (audioService != null)
                  {
                     if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         (audioService.currentTrackIndex == trackIndex))
                     {
                        isPlaying = true;
                     }
                  }
                  if (!isPlaying)
                  {
                     updateProgressFromCache(item.uri);
                  }
               }
               
               // The download, cancel and delete items depend on cache state that only became
               // readable now.
               updateMenuItems();
            }
            
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         cacheBound = false;
         // cacheBindRequested is left set, so no rebind happens before onStop clears it.
         audioCache = null;
      }
   };
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Caches the go-to, download, cancel and delete items so that updateMenuItems and
      // updateGotoMenuItem can toggle them later without a menu reference.
      MenuInflater inflater = getMenuInflater();
      
      // Construct options menu from external XML resource:
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      
      gotoTrackItem = menu.findItem(R.id.goto_current_track);
      
      downloadItem = menu.findItem(R.id.download);
      
      cancelDownloadItem = menu.findItem(R.id.cancel_download);

      deleteItem = menu.findItem(R.id.delete);
      
      // Remove 'Share' menu item if it's not enabled:
      if (shareEnabled)
      {
         // The Share item is forced onto the action bar with its own icon.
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
      {
         // Removed outright, so R.id.share is never dispatched to onOptionsItemSelected while
         // sharing is off.
         menu.removeItem(R.id.share);
      }
      
      return super.onCreateOptionsMenu(inflater, menu, true);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch(item.getItemId())
      {
         case R.id.goto_current_track:
            // Jumps the display to the playlist's current index, which follows the service when
            // the playlist object was adopted from it; -1 means nothing is current and only a
            // toast is shown.
            if (playlist != null)
            {
               int currentTrack = playlist.getCurrentIndex();
               if (currentTrack != -1)
               {
                  showTrack(currentTrack);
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
            return true;
         case R.id.stop:
            // Stop is sent as a STOP action intent, and only when the service holds this playlist,
            // so another player's audio is not stopped from here.
            if (isPlaylistActive())
            {
               Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            return true;
         case R.id.rewind:
            // Rewind seeks the service to 0 and stores progress 0 for the playlist's current item.
            // The seek bar is reset only when the shown track is the service's track, because
            // otherwise it shows another episode's stored progress.
            if (isPlaylistActive())
            {
               audioService.seekTo(0);
               if ((audioCache != null) && (playlist != null))
               {
                  AudioItem currentItem = playlist.getCurrentItem();
                  if (currentItem != null)
                  {
                     audioCache.setProgress(currentItem.uri, 0);
                  }
               }
               if (getSeekBar() != null)
               {               
                  if (isCurrentTrackPlaying())
                  {
                     seekBar.setProgress(0);
                     String timeText = "0:00";
                     setCurrentTimeText(timeText);
                  }
               }
            }
            return true;
         case R.id.download:
         {
            // With the cache bound, the download is requested directly; otherwise a DOWNLOAD
            // intent carries the URI and AUTOPLAY false, matching the false third argument of
            // requestDownload.
            if (audioCache != null)
            {
               audioCache.requestDownload(getCurrentUri(), false, false);
            }
            else
            {
               Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
               // No auto play mode set!
               intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
               startService(intent);
            }
            return true;
         }   
         case R.id.cancel_download:
            // Cancel has no intent fallback, so it does nothing while the cache service is
            // unbound.
            if (audioCache != null)
            {
               audioCache.cancelDownload(getCurrentUri());
            }
            return true;
         case R.id.delete:
         {
            // Delete works either through the bound cache or through a DELETE intent carrying the
            // URI.
            if (audioCache != null)
            {
               audioCache.deleteDownload(getCurrentUri());
            }
            else
            {
               Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
               startService(intent);
            }
            return true;
         }
         case R.id.share:
            // Share episode:
            String episodeInformation = "";
            // The activity title is used only when there is no playlist; with a playlist but no
            // item at trackIndex, the shared text stays empty.
            String activityTitle = getTitle().toString();
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null)
               {
                  String audioItemText = audioItem.title;
                  String audioItemArtist = audioItem.artist;
                  String audioItemAlbum = audioItem.album;
                  String audioItemPubDate = audioItem.date;
                  boolean hasAuthor = (audioItemArtist != null) && (audioItemArtist.length() > 0);
                  boolean hasAlbum = (audioItemAlbum != null) && (audioItemAlbum.length() > 0);
                  boolean hasDate = (audioItemPubDate != null) && (audioItemPubDate.length() > 0);
                  
                  // Builds "title (artist, album, date) uri" from the fields present; for example
                  // title T with artist A and a parseable date gives "T (A, <short date>) uri",
                  // and with no artist, album or date gives "T uri".
                  if (hasAuthor || hasAlbum || hasDate)
                  {
                     // Add episode description:
                     audioItemText += " (";
                     if (hasAuthor)
                     {
                        audioItemText += audioItemArtist;
                        if (hasAlbum)
                        {
                           audioItemText += ", " + audioItemAlbum;
                        }
                        if (hasDate)
                        {
                           // A date that DateParser cannot parse is dropped without notice,
                           // leaving the other fields.
                           Date date = DateParser.parse(audioItemPubDate);
                           if (date != null)
                           {
                              audioItemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     }
                     else if (hasAlbum)
                     {
                        audioItemText += audioItemAlbum;
                        if (hasDate)
                        {
                           Date date = DateParser.parse(audioItemPubDate);
                           if (date != null)
                           {
                              audioItemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     }
                     else if (hasDate)
                     {
                        Date date = DateParser.parse(audioItemPubDate);
                        if (date != null)
                        {
                           // No leading comma, because here the date is the only field inside the
                           // parentheses.
                           audioItemText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     audioItemText += ")";
                  }
                  // The episode URI always ends the text, separated by a space.
                  audioItemText += " ";
                  audioItemText += audioItem.uri;
                           
                  episodeInformation = audioItemText;  
               }
            }
            else
            {
               episodeInformation = activityTitle;
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The episode text is wrapped in the listening_to string and sent as plain text to any
            // app that accepts ACTION_SEND.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeInformation));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            return true;
         case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      // The title is set before any view lookup, which relies on the layout supplied through
      // setContentView.
      setToolbarTitle(R.string.Podcast25712_activity_title);
      
      // The play button, the pause button and their container are all registered for the context
      // menu, so a long press on any of them opens onCreateContextMenu.
      if (playButton == null)
      {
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
         buttonsView = (View)findViewById(R.id.buttons);
      }
      if (buttonsView != null)
      {
         registerForContextMenu(buttonsView);
      }

      // Resolved once per instance, because the field keeps its value across lifecycle callbacks.
      if (activityId == -1)
      {
         activityId = ActivityIndexHelper.findActivityIndexByName(this, "com.mivorio.dev245803.app667300.Podcast25712");
      }
      // Restores the index written by onSaveInstanceState; showTrack runs only if a playlist
      // already exists, and otherwise onStart displays the restored index.
      if (savedInstanceState != null)
      {
         trackIndex = savedInstanceState.getInt("Track");
         
         if (playlist != null)
         {
            if (trackIndex != -1)
            {
               showTrack(trackIndex);
            }
         }
      }

      // Without a track yet, the launching intent's TRACK_INDEX is used and the playlist is
      // refreshed from the manager before the track is shown.
      if (playlist != null)
      {
         if (trackIndex == -1)
         {
            Intent intent = this.getIntent();
            if (intent != null)
            {
               int index = intent.getIntExtra("TRACK_INDEX", -1);
               playlist = Podcast25712_PlaylistManager.getCurrentPlaylist();
               showTrack(index);
            }
         }
      }

      // Loads a banner into the content ad area of the layout.
      LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, layout);

      // Set hardware volume control to music volume:
      setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
      
      // Undefined accent color: use the color of the toolbar theme
      applyColorScheme(0xffffffff);
   }

   /**
    * The swatch is applied only when it differs from the value that applyColorScheme treats as
    * undefined; the accent is always passed on, and that function resolves an undefined accent
    * from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatch, int accent)
   {
      if (swatch != 0xffffffff)
      {
         toolbarSwatch = swatch;
         
         // Get the different widgets to process:
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null)
         {
            // The music controls and the episode header share the toolbar colour.
            musicControls.setBackgroundColor(toolbarSwatch);
         }
         LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
         if (header != null)
         {
            header.setBackgroundColor(toolbarSwatch);
         }
      }
      
      applyColorScheme(accent);
   }
      
   /**
    * Sets accentColor and tints the play and pause icons and the time, status, track and date
    * texts with it. An undefined accent is read from the toolbar_theme attribute; if that
    * attribute resolves to 0, the previous accentColor is kept.
    */
   private void applyColorScheme(int accent)
   {
      if (accent == 0xffffffff) // undefined - use the toolbar theme's color
      {
         int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if (attr != 0)
         {
            accentColor = ThemeUtils.getColor(ThemeUtils.getStyle(this, attr));
         }
      }
      else
      {
         accentColor = accent;
      }

      ImageView image = (ImageView)findViewById(R.id.play);
      if (image != null)
      {
         // SRC_IN keeps the icon's shape from its alpha and replaces its colour with the accent.
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.pause);
      if (image != null)
      {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      
      // Update the text elements:
      TextView text = (TextView)findViewById(R.id.time_current);
      if (text != null)
      {
         text.setTextColor(accentColor);
      }
      text = (TextView)findViewById(R.id.status_text);
      if (text != null)
      {
         text.setTextColor(accentColor);
      }
      text = (TextView)findViewById(R.id.time_total);
      if (text != null)
      {
         text.setTextColor(accentColor);
      }
      text = (TextView)findViewById(R.id.track_text);
      if (text != null)
      {
         text.setTextColor(accentColor);
      }
      text = (TextView)findViewById(R.id.date_text);
      if (text != null)
      {
         text.setTextColor(accentColor);
      }
   }
   
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      // Save UI state changes to the savedInstanceState.
      // This bundle will be passed to onCreate if the process is
      // killed and restarted.
      super.onSaveInstanceState(savedInstanceState);
      // Saved under the key that onCreate reads back, so the same episode reappears after the
      // activity is recreated.
      savedInstanceState.putInt("Track", trackIndex);
   }
   
   @Override
   protected String getActivityTypeForAnalytics()
   {
      // Label reported to analytics for this screen type.
      return "Podcast Episode";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent activity class names come from a resource string array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * The service is started first so that it keeps running independently of this binding; the bind
    * follows only when not already bound, otherwise the seek bar is synchronised at once, because
    * no onServiceConnected will come.
    */
   private void startAudioService(Intent intent)
   {
      startService(intent);
      
      // Sets audioBindRequested so that onStart and onStop treat this bind like their own.
      if (!audioBound)
      {
         audioBindRequested  = true;
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
         syncSeekBar();
      }
   }

   private void startBlinking()
   {
      // The blinker is created with the field, so the null check only guards against its removal.
      if (blinker != null)
      {
         blinker.start();
      }
   }

   /**
    * Polls the service once per second while this track plays, moving the seek bar and
    * current-time text. When paused, it draws the position once and stops rescheduling itself;
    * when the service is on another track, only the reschedule check runs.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // Update the position while the audio service is playing or paused:
         if ((seekBar != null) && (audioService != null) && 
             (audioService.isPlaying() || audioService.isPaused()))
         {
            boolean isSamePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);
            
            if (isCurrentTrack)
            {
               int currentPosition = audioService.getPosition();
               // A position of 0 or less is shown as 0:00 with the bar at the start.
               if (currentPosition > 0)
               {
                  seekBar.setProgress(currentPosition);
                  String timeText = TimeFormatter.formatTime(currentPosition);
                  setCurrentTimeText(timeText);
               }
               else
               {
                  seekBar.setProgress(0);
                  String timeText = "0:00";
                  setCurrentTimeText(timeText);
               }
            }
            if (audioService.isPlaying())
            {
               // Posted on the seek bar view, so the loop lives only as long as the service
               // reports playing.
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };
   
   private void stopBlinking()
   {
      // After stopping, the text is forced visible, because the last tick may have left it hidden.
      if ((blinker != null) && (currentTimeText != null))
      {
         blinker.stop();
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }
   
   /**
    * Each tick toggles the current-time text, producing the paused blink; the timing comes from
    * RepeatingTask.
    */
   private RepeatingTask blinker = new RepeatingTask(new Runnable() {

      @Override
      public void run()
      {
         if (currentTimeText != null)
         {
            if (blinkVisible)
            {
               currentTimeText.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeText.setVisibility(View.INVISIBLE);
            }
            // Flipped after the update, so consecutive ticks alternate between shown and hidden.
            blinkVisible = !blinkVisible;
         }
      }
   });
   
   /**
    * Determines if the service is set to the current track.
    * @return true if both are true:
    * <ul><li>The playlist is the currently playing playlist</li>
    * <li>The service's track index is the current track</li></ul>
    */
   private boolean isCurrentTrackPlaying()
   {
      // Despite its name, it checks identity only, not player state, so it is true even when the
      // service is stopped on this track; callers pair it with isPlaying or isPaused when state
      // matters.
      boolean running =  false;
      if ((audioService != null) &&
          (playlist != null) &&
          (playlist.isSamePlaylist(audioService.getPlaylist())) &&
          (audioService.currentTrackIndex == trackIndex))
      {
         running = true;
      }
      return running;
   }
   
   private boolean isCurrentFile(String fileUri)
   {
      // Null and empty URIs never match, so a broadcast without a FILE extra cannot hit the empty
      // string that getCurrentUri returns when no track is shown.
      boolean match = false;
      if ((fileUri != null) && (fileUri.length() > 0) && 
          (fileUri.equals(getCurrentUri())))
      {
         match = true;
      }
      return match;
   }
   

   /**
    * Determines if the service holds the current playlist (any track)
    * @return true if the playlist is the service's playlist
    */
   private boolean isPlaylistActive()
   {
      // True when the service holds this playlist, on any track; the stop and rewind actions use
      // it.
      boolean running =  false;
      if ((audioService != null) &&
          (playlist != null) &&
          (playlist.isSamePlaylist(audioService.getPlaylist())))
      {
         running = true;
      }
      return running;
   }
   
   private static void addMenuItem(ContextMenu menu, int id, int titleId)
   {
      // Skips ids already present, so an id added earlier is not added a second time.
      if (menu.findItem(id) == null)
      {
         menu.add(Menu.NONE, id, Menu.NONE, titleId);
      }
   }
   
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      // Entries are built only when both the cache and the playlist are available; otherwise the
      // menu holds just its header.
      super.onCreateContextMenu(menu, v, menuInfo);
   
      
      if (menu != null)
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
         if ((audioCache != null) && (playlist != null))
         {
            AudioItem item = playlist.getItem(trackIndex);
            // The first branch covers a downloadable item not yet in the cache and offers
            // download, cancel, stream and transport entries according to cache status.
            if ((item != null) && item.isDownloadable() && !audioCache.isDownloaded(getCurrentUri()))
            {
               // Download and play (11) and Download (12) require downloadsEnabled and a status
               // from which isStreamable allows a new download.
               if (downloadsEnabled && isStreamable(getCurrentUri()))
               {
                  addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                  addMenuItem(menu, 12, R.string.audio_context_menu_download);
               }
               if (isQueuedOrDownloading(getCurrentUri()))
               {
                  addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
               }
               String currentUri = getCurrentUri();
               boolean canStream = false;
               if (audioCache != null)
               {
                  CacheState status = audioCache.getStatus(currentUri);
                  // Stream is offered only when the cache reports none of STREAMING, DOWNLOADING,
                  // DOWNLOADED, PLAYING or PAUSED for the URI.
                  canStream = (status != CacheState.STREAMING) &&
                              (status != CacheState.DOWNLOADING) &&
                              (status != CacheState.DOWNLOADED) &&
                              (status != CacheState.PLAYING) &&
                              (status != CacheState.PAUSED);
               }
               if (canStream)
               {
                  addMenuItem(menu, 14, R.string.audio_context_menu_stream);
               }
               // Pause needs the service on this track and actually playing; Stop also accepts a
               // paused player.
               if (isCurrentTrackPlaying() && audioService.isPlaying())
               {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }
               if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
               {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            }
            else if (audioService != null)
            {
               // For downloaded or non-downloadable items with a bound service, Play appears
               // unless this track is already playing.
               if (!isCurrentTrackPlaying() || !audioService.isPlaying())
               {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }
               if (isCurrentTrackPlaying() && audioService.isPlaying())
               {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }
               if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
               {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            }
            else if (!isCurrentTrackPlaying() || !audioService.isPlaying())
            {
               addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }

            // Rewind is offered only when the seek bar has moved past the start.
            if ((seekBar != null) && (seekBar.getProgress() > 0))
            {
               addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete depends only on the downloaded state, not on downloadsEnabled.
            if (audioCache.isDownloaded(getCurrentUri()))
            {
               addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
         }
      }
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The ids 11 to 19 match those added in onCreateContextMenu.
      switch (item.getItemId())
      {
         case 17:
            if (isPlaylistActive())
            {
               // Same guarded STOP intent as the options-menu Stop.
               Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            return true;
         case 15:
         {
            // Play follows the preferred playMode; item 14 below forces streaming regardless of
            // the preference.
            startPlayback(playMode);
            return true;
         }
         case 14:
            startPlayback(PlaybackMode.STREAM);
            return true;
         // Same rewind sequence as the options menu: service seek, stored progress 0, then a
         // seek-bar reset only for the service's track.
         case 18:
            if (isPlaylistActive())
            {
               audioService.seekTo(0);
               if (audioCache != null && playlist != null)
               {
                  AudioItem item2 = playlist.getCurrentItem();
                  if (item2 != null)
                  {
                     audioCache.setProgress(item2.uri, 0);
                  }
               }
               if (getSeekBar() != null)
               {
                  
                  if (isCurrentTrackPlaying())
                  {
                     seekBar.setProgress(0);
                     String timeText = "0:00";
                     setCurrentTimeText(timeText);
                  }
               }
            }
            return true;
         case 16:
            // Checked here as well, although pausePlayback repeats the same check.
            if (isCurrentTrackPlaying())
            {
               pausePlayback();
            }
            return true;
         case 12:
         {
            if (audioCache != null)
            {
               // Download only: the false third argument and AUTOPLAY false mean no playback
               // starts when the DOWNLOADED broadcast arrives.
               audioCache.requestDownload(getCurrentUri(), false, false);
            }
            else
            {
               Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
               // No auto play set, download only:
               intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
               startService(intent);
            }
            return true;
         }
         case 11:
         {
            if (audioCache != null)
            {
               // The true third argument pairs with AUTOPLAY true, which makes the DOWNLOADED
               // handler start playback of this track.
               audioCache.requestDownload(getCurrentUri(), false, true);
            }
            else
            {
               Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
               // Auto play after the download:
               intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
               startService(intent);
            }
            return true;
         }
         case 13:
         {
            if (audioCache != null)
            {
               // No intent fallback, as in the options menu.
               audioCache.cancelDownload(getCurrentUri());
            }
            return true;
         }
         case 19:
         {
            if (audioCache != null)
            {
               audioCache.deleteDownload(getCurrentUri());
            }
            else
            {
               Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
               startService(intent);
            }
            return true;
         }
         default:
            return super.onContextItemSelected(item);
      }
   }
   
   @Override
   protected boolean isParentReachable()
   {
      // Reachability is decided by the shared navigation helper with the "material" key.
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity()
   {
      return true;
   }

   @Override
   public void onBackPressed()
   {
      // finish() runs before the default back handling.
      finish();
      super.onBackPressed();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onNewIntent (Intent intent)
   {
      // The new intent replaces the stored one, so later getIntent calls in onStart read its
      // TRACK_INDEX.
      if (intent != null)
      {
         this.setIntent(intent);
         
         // The manager's current playlist replaces the shown one only when it is non-null.
         Playlist songList = Podcast25712_PlaylistManager.getCurrentPlaylist();
         if (songList != null)
         {
            playlist = songList;
         }

         int index = intent.getIntExtra("TRACK_INDEX", -1);
         // Without a TRACK_INDEX the display keeps its current track.
         if (index != -1)
         {
            showTrack(index);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      
      // The playlist comes from the manager only if none is held yet, so an adopted service
      // playlist survives restarts of the screen.
      if (playlist == null)
      {
         playlist = Podcast25712_PlaylistManager.getCurrentPlaylist();
         playlist = Podcast25712_PlaylistManager.getCurrentPlaylist();
      }
      if (playlist != null)
      {
         // An existing trackIndex, for example one restored from the bundle, wins over the
         // intent's TRACK_INDEX.
         if (trackIndex != -1)
         {
            showTrack(trackIndex);
         }
         else
         {
            Intent intent = this.getIntent();
            if (intent != null)
            {
               int index = intent.getIntExtra("TRACK_INDEX", -1);
               if (index != -1)
               {
                  showTrack(index);
               }
            }
         }
      }

      // Re-read on each start, so a preference change takes effect when the user returns.
      playMode = PodcastPreferences.getDefaultPlayMode(this);

      // Only binds; the service is started explicitly later by startAudioService when playback
      // begins.
      if (!audioBound && !audioBindRequested)
      {
         audioBindRequested  = true;
         Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, getApplicationContext(), AudioService.class);
         intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Binding triggers cacheConnection, which loads the cache file and refreshes status and
      // menus.
      if (!cacheBound && !cacheBindRequested)
      {
         cacheBindRequested  = true;
         Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only if absent; onStop unregisters and nulls them,
      // so every onStart registers a fresh set.
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (fileDownloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         
         fileDownloaderReceiver = new FileDownloaderReceiver();
         if (fileDownloaderReceiver != null)
         {
            registerReceiver(fileDownloaderReceiver, filter);
         }
      }

      if (audioCacheReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
         filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING");
         filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         
         audioCacheReceiver = new AudioCacheServiceReceiver();
         if (audioCacheReceiver != null)
         {
            registerReceiver(audioCacheReceiver, filter);
         }
      }

      // audioService is usually still null at this point, so this mostly finds the seek bar;
      // onServiceConnected calls syncSeekBar again once bound.
      syncSeekBar();
   }
   
   @Override
   protected void onPause()
   {
      super.onPause();
   }
   
   @Override
   protected void onStop()
   {
      super.onStop();

      // Persists cache state under the same file name loaded on connect, via the bound service or
      // a SAVE_CACHE intent.
      if (audioCache != null)
      {
         audioCache.saveCache("Podcast25712_cache.dat");
      }
      else
      {
         // Send request to AudioCacheService:
         Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
         intent.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", "Podcast25712_cache.dat");
         startService(intent);
      }
      
      // Unbinding also covers a bind still pending, and all four audio fields are reset so onStart
      // binds anew.
      if (audioBound || audioBindRequested)
      {
         unbindService(audioConnection);
         audioBound = false;
         audioBindRequested = false;
         audioService = null;
      }

      // Same reset for the cache binding.
      if (cacheBound || cacheBindRequested)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBindRequested = false;
         audioCache = null;
      }

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (fileDownloaderReceiver != null)
      {
         unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }
      if (audioCacheReceiver != null)
      {
         unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver = null;
      }
      if (blinker != null)
      {
         // The blinker is stopped so it does not keep toggling a view while the screen is stopped.
         blinker.stop();
      }
      // Dropping these references makes setStatusState, getSeekBar and syncSeekBar look the views
      // up again after restart.
      statusText = null;
      seekBar = null;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      if (gotoTrackItem != null)
      {
         // Go-to is visible only when the service holds this playlist, its current index is known
         // and differs from the shown track; for example trackIndex 2 with current index 5 shows
         // it, and current index 2 hides it.
         if ((playlist != null) && (audioService != null))
         {
            boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = playlist.getCurrentIndex();
            gotoTrackItem.setVisible(playlistMatches && (currentIndex != -1) && (currentIndex != trackIndex));
         }
         else
         {
            gotoTrackItem.setVisible(false);
         }
      }
      // Unlike updateMenuItems, this path requires downloadsEnabled and counts QUEUED as well as
      // DOWNLOADING for the cancel item.
      if (downloadsEnabled && (audioCache != null) && (playlist != null))
      {
         String currentUri = getCurrentUri();
         AudioItem item = playlist.getItem(trackIndex);
         boolean isDownloadable = ((item != null) && item.isDownloadable() && !audioCache.isDownloaded(currentUri));
         if (downloadItem != null)
         {
            downloadItem.setVisible(isDownloadable && isStreamable(currentUri));
         }
         if (cancelDownloadItem != null)
         {
            cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
         }
         if (deleteItem != null)
         {
            // Delete needs a downloadable item that is already in the cache.
            deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.isDownloaded(getCurrentUri()));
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
   
   private boolean isQueuedOrDownloading(String fromUri)
   {
      // Returns false while the cache is unbound, because the status cannot be read.
      boolean result = false;
      if (audioCache != null)
      {
         CacheState status = audioCache.getStatus(fromUri);
         if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING)) 
         {
            result = true;
         }
      }
      return result;
   }
   
   private boolean isStreamable(String fromUri)
   {
      // Returns true for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and
      // false while the cache is unbound; the menus use it to decide whether a new download may
      // start.
      boolean streamable = false;
      if (audioCache != null)
      {
         CacheState status = audioCache.getStatus(fromUri);
         if ((status == CacheState.QUEUED) || 
             (status == CacheState.DOWNLOADING) || 
             (status == CacheState.DOWNLOADED) || 
             (status == CacheState.PLAYING)) 
         {
            streamable = false;
         }
         else
         {
            streamable = true;
         }
      }
      return streamable;
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Handles the player broadcasts registered in onStart: state, position, track and error;
         // the now-playing text broadcast is received but ignored.
         String action = intent.getAction();
         if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action))
         {
            // A new player state; it applies only if the podcast player is on this track:
            String audioState = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
            // Missing extras default to player type 0, which never passes the type-2 test below.
            int playerType = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
            AudioItem fromItem = intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.CURRENT_ITEM");
            
            // State applies to the UI only when it concerns this player type, the playlist's
            // current index is the shown track, and the reported item is that same item; any other
            // state resets the controls to the stopped look.
            if ((playerType == 2) && (playlist != null) && (fromItem != null) &&
                (playlist.getCurrentIndex() == trackIndex) &&
                fromItem.isSameAs(playlist.getCurrentItem()))
            {
               // Enum valueOf throws if the STATE extra is missing or is not a PlayerState name.
               AudioService.PlayerState state = AudioService.PlayerState.valueOf(audioState);
               updateControlButtons(state == AudioService.PlayerState.Playing);
               
               if (state == AudioService.PlayerState.Playing)
               {
                  syncSeekBar();
                  stopBlinking();
                  // The cache status is preferred, so a streamed or cached file shows its cache
                  // label; PLAYING or STOPPED is used only when the cache reports NONE or is
                  // unbound.
                  setStatusState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
               }
               else if (state == AudioService.PlayerState.Paused)
               {
                  startBlinking();
                  setStatusState(CacheState.PAUSED);
               }
               else if (state == AudioService.PlayerState.Stopped)
               {
                  resetProgress();
                  stopBlinking();
                  setStatusState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
               }
               else if (state == AudioService.PlayerState.Preparing)
               {
                  stopBlinking();
                  if (playlist != null)
                  {
                     AudioItem item = playlist.getItem(trackIndex);
                     if ((item != null) &&
                         item.isDownloadable() &&
                         (audioCache == null || !audioCache.isDownloaded(item.uri)))
                     {
                        // Buffering is shown only for downloadable items not already in the cache,
                        // since cached files need no network.
                        showStatus(getString(R.string.buffering));
                     }
                  }
               }
               // Once playing, the go-to item may need to change because the playlist's current
               // index may now differ from the shown track.
               if (AudioService.PlayerState.valueOf(audioState) == AudioService.PlayerState.Playing)
               {
                  updateGotoMenuItem();
               }
            }
            else
            {
               resetProgress();
               updateControlButtons(false);
               stopBlinking();
            }
         }
         else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action))
         {
            String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
            // Positions are accepted only for the shown file, both for display and for the stored
            // progress.
            if (isCurrentFile(fileUri))
            {
               int newPosition = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
               if (getSeekBar() != null)
               {
                  seekBar.setProgress(newPosition);
                  String timeText = TimeFormatter.formatTime(newPosition);
                  setCurrentTimeText(timeText);
               }
               if (audioCache != null)
               {
                  // Storing the position in the cache lets updateProgressFromCache and syncSeekBar
                  // restore it later.
                  audioCache.setProgress(fileUri, newPosition);
               }
            }
         }
         else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
         }
         else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action))
         {
            // When the service moves on, the display follows; a missing extra passes -1, and
            // showTrack acts only when the playlist returns an item for that index.
            int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", -1);
            if (newTrackIndex != trackIndex)
            {
               // Just change the current track display, since it's currently
               // showing a different title 
               showTrack(newTrackIndex);
            }
         }
         else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action))
         {
            // The error status is shown only while the service is bound.
            if (audioService != null)
            {   
               setStatusState(CacheState.ERROR);
            }
         }
      }

   }
   
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Handles progress, cancellation and errors from the file downloader, only for the shown
         // track's URI.
         String action = intent.getAction();
         if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) &&
                fromUri.equals(getCurrentUri()))
            {
               long progress = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.PROGRESS_BYTES", 0);
               long max = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.TOTAL_BYTES", 0);
               // A total of 0 means the size is unknown: only the bytes received so far are shown
               // and the progress bar is left as is.
               if (max > 0)
               {
                  String timeText = TimeFormatter.formatProgress(context, progress, max,
                                                                     context.getString(R.string.downloading_x_of_y_bytesize));
                  showStatus(timeText);
                  // Both byte counts go through TimeFormatter.scaleBytes before reaching the
                  // int-based ProgressBar.
                  int currentProgress = TimeFormatter.scaleBytes(progress);
                  int currentMax = TimeFormatter.scaleBytes(max);
                  if (downloadProgress == null)
                  {
                     downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                  }
                  if (downloadProgress != null)
                  {
                     downloadProgress.setMax(currentMax);
                     downloadProgress.setProgress(currentProgress);
                     // The bar hides itself once the scaled progress reaches the scaled total.
                     downloadProgress.setVisibility((currentProgress < currentMax) ? View.VISIBLE : View.GONE);
                  }
               }
               else
               {
                  String timeText = TimeFormatter.formatSize(context, progress,
                                                                  context.getString(R.string.downloading_x_bytesize));
                  showStatus(timeText);
               }
               
               // Menus are rechecked on every progress update; updateMenuItems invalidates only
               // when a visibility actually changes.
               updateMenuItems();
            }
         }
         else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
            {
               // A cancelled download shows the CANCELLED label and hides the progress bar.
               setStatusState(CacheState.CANCELLED);
               
               if (downloadProgress == null)
               {
                  downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
               }
               if (downloadProgress != null)
               {
                  downloadProgress.setVisibility(View.GONE);
               }
               updateMenuItems();
            }
         }
         else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
            {
               String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
               // A non-empty error message is shown verbatim inside error_message; otherwise the
               // generic ERROR label is used.
               if (errorMessage != null && errorMessage.length() > 0)
               {
                  showStatus(context.getString(R.string.error_message, errorMessage));
               }
               else
               {
                  setStatusState(CacheState.ERROR);
               }
               if (downloadProgress == null)
               {
                  downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
               }
               if (downloadProgress != null)
               {
                  downloadProgress.setVisibility(View.GONE);
               }
               updateMenuItems();
            }
         }
      }

   }
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Handles cache-service broadcasts; each branch except LOADED acts only when the URI
         // matches the shown track.
         String action = intent.getAction();
         if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
            // Only the load of this screen's own cache file refreshes the menus.
            if (filename != null && filename.equals("Podcast25712_cache.dat"))
            {
               updateMenuItems();
            }
         }
         else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING".equals(action))
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
               if (fromUri.equals(getCurrentUri()))
               {
                  updateMenuItems();
               }
            }
         }
         else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                  "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            // A finished download and an already-cached file are handled alike: the progress bar
            // is hidden and the menus refreshed.
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
               if (fromUri.equals(getCurrentUri()))
               {
                  if (downloadProgress == null)
                  {
                     downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                  }
                  if (downloadProgress != null)
                  {
                     downloadProgress.setVisibility(View.GONE);
                  }
                  updateMenuItems();
                  
                  // With the autoplay flag, the file is marked PLAYING in the cache, with the
                  // service's position when available, and a PLAY intent for the shown track
                  // starts the service.
                  if (intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false))
                  {
                     Intent playIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                     setStatusState(CacheState.PLAYING);
                     
                     if (fromUri != null)
                     {
                        if (audioCache != null && playlist != null)
                        {
                           // -1 stands for no known position, so only the status is stored when
                           // the service is unbound.
                           int progress = -1;
                           if (audioService != null)
                           {
                              progress = audioService.getPosition();
                           }
                           if (progress != -1)
                           {
                              audioCache.setStatusAndProgress(fromUri, progress, CacheState.PLAYING);
                           }
                           else
                           {
                              audioCache.setStatus(fromUri, CacheState.PLAYING);
                           }
                        }
                     }
                     
                     // The play intent carries the shown track and player type 2, so the
                     // STATE_CHANGED broadcasts it triggers pass this screen's filter.
                     playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
                     playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                     startAudioService(playIntent);
                  }
                  else
                  {
                     // Without autoplay, the file is marked DOWNLOADED, keeping the current
                     // service position when one is known.
                     setStatusState(CacheState.DOWNLOADED);
                     
                     if (fromUri != null)
                     {
                        if (audioCache != null && playlist != null)
                        {
                           int progress = -1;
                           if (audioService != null)
                           {
                              progress = audioService.getPosition();
                           }
                           if (progress != -1)
                           {
                              audioCache.setStatusAndProgress(fromUri, progress, CacheState.DOWNLOADED);
                           }
                           else
                           {
                              audioCache.setStatus(fromUri, CacheState.DOWNLOADED);
                           }
                        }
                     }
                  }
               }
            }
         }
         else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
               if (fromUri.equals(getCurrentUri()))
               {
                  // Shows the deleted status for 4500 ms, then restores the label from the service
                  // state (playing or paused) or from the cache status, and refreshes the menus.
                  showStatus(context.getString(R.string.status_deleted));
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
                                 setStatusState(CacheState.PLAYING);
                              }
                              else if (audioService.isPaused())
                              {
                                 setStatusState(CacheState.PAUSED);
                              }
                              else if (audioCache != null)
                              {
                                 setStatusState(audioCache.getStatus(getCurrentUri()));
                              }
                           }
                           else if (audioCache != null)
                           {
                              setStatusState(audioCache.getStatus(getCurrentUri()));
                           }
                           updateMenuItems();
                        }
                     }, 4500);
                  }
                  // A toast confirms the deletion in addition to the temporary status text.
                  Toast.makeText(Podcast25712_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            }
         }
         else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
               if (fromUri.equals(getCurrentUri()))
               {
                  // Cancellation reported by the cache shows the same CANCELLED label as the
                  // downloader's.
                  setStatusState(CacheState.CANCELLED);
                  updateMenuItems();
               }
            }
         }
         else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
               if (fromUri.equals(getCurrentUri()))
               {
                  // A non-empty message is shown as is; otherwise the generic ERROR label.
                  String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                  if (errorMessage != null && errorMessage.length() > 0)
                  {
                     showStatus(context.getString(R.string.error_message, errorMessage));
                  }
                  else
                  {
                     setStatusState(CacheState.ERROR);
                  }
                  updateMenuItems();
               }
            }
         }
         else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
            if (fileUri != null && fileUri.length() > 0)
            {
               if (fileUri.equals(getCurrentUri()))
               {
                  String statusString = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATUS");
                  if (statusString != null)
                  {
                     // Enum valueOf throws if the status name is not a CacheState constant.
                     CacheState status = CacheState.valueOf(statusString);
                     setStatusState(status);
                     updateMenuItems();
                  }
               }
            }
         }
      }
      
   }
   
   /** Shows the track specified as the current track. */
   private void showTrack(int index)
   {
      // Fills every view for the item at index and syncs the controls with the service. When
      // getItem returns null, nothing changes, trackIndex included.
      if (playlist != null)
      {
         AudioItem item = playlist.getItem(index);
         if (item != null)
         {
            // Set first, because refreshCacheStatus, updateMenuItems and getCurrentUri all read
            // the track through it.
            trackIndex = index;
                        
            String text = item.title;
            String description = item.description;
            String dateText = "";
            
            if (item.date != null && item.date.length() > 0)
            {
               // A parseable date becomes a relative span against now at minute resolution with
               // abbreviated units; an unparseable date is shown as the raw string.
               Date date = DateParser.parse(item.date);
               Date now = new Date();
               if (date != null)
               {
                  dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               }
               else
               {
                  dateText = item.date;
               }
            }

            TextView titleView = (TextView)findViewById(R.id.title_text);
            if (titleView != null)
            {
               titleView.setText(text);
            }
            
            TextView trackText = (TextView)findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null)
            {
               // Shown as a 1-based position: trackIndex 0 in a 10-item playlist passes 1 and 10
               // to the x_of_y string.
               String textTitle = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
               if (trackText != null)
               {
                  trackText.setText(textTitle);
                  trackText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (trackText != null)
               {
                  trackText.setVisibility(View.GONE);
               }
            }
            
            TextView dateTextView = (TextView) findViewById(R.id.date_text);
            if (dateText != null && dateText.length() > 0)
            {
               if (dateTextView != null)
               {
                  dateTextView.setText(dateText);
                  dateTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (dateTextView != null)
               {
                  dateTextView.setVisibility(View.GONE);
               }
            }

            TextView descriptionText = (TextView)findViewById(R.id.description_text);
            if (descriptionText != null)
            {
               // A missing description shows the no_description text instead of leaving old text
               // behind.
               if (description != null)
               {
                  descriptionText.setText(description);
               }
               else
               {
                  descriptionText.setText(getString(R.string.no_description));
               }
            }
            
            TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView)findViewById(R.id.artist_text);
            
            // A null artist becomes empty, which hides the artist heading, line and text together.
            String artist = item.artist != null ? item.artist : "";
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            
            if (hasArtist)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null)
               {
                  artistText.setText(artist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }

            // Status and stored progress come from the cache, so switching tracks shows where the
            // episode was left.
            refreshCacheStatus(item.uri);
            
            updateProgressFromCache(item.uri);
                  
            // item.duration counts seconds while the seek bar counts milliseconds, so 90 becomes a
            // maximum of 90000; a duration of 0 leaves the previous total and maximum in place.
            if (item.duration > 0)
            {
               String timeText = TimeFormatter.formatDuration(item.duration);
               setTotalTimeText(timeText);
               if (getSeekBar() != null)
               {
                  seekBar.setMax(item.duration * 1000);
               }
            }
            updateGotoMenuItem();
            updateMenuItems();
            // Uses the same state handling as the STATE_CHANGED receiver, but reads the state from
            // the service only when it is on this track; for any other track the state is null and
            // no branch runs.
            if (audioService != null)
            {
               boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
               updateControlButtons(audioService.isPlaying() && isCurrentTrack);
               AudioService.PlayerState state = isCurrentTrack ? audioService.getPlayerState() : null;
               if (state == AudioService.PlayerState.Playing)
               {
                  syncSeekBar();
                  stopBlinking();
                  setStatusState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
               }
               else if (state == AudioService.PlayerState.Paused)
               {
                  startBlinking();
                  setStatusState(CacheState.PAUSED);
               }
               else if (state == AudioService.PlayerState.Stopped)
               {
                  resetProgress();
                  stopBlinking();
                  setStatusState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
               }
               else if (state == AudioService.PlayerState.Preparing)
               {
                  stopBlinking();
                  if (playlist != null)
                  {
                     AudioItem item2 = playlist.getItem(trackIndex);
                     if ((item2 != null) &&
                         item2.isDownloadable() &&
                         (audioCache == null || !audioCache.isDownloaded(item2.uri)))
                     {
                        showStatus(getString(R.string.buffering));
                     }
                  }
               }
            }

            String title = "Podcast (" + ActivityIndexHelper.getActivityTitle(this, activityId) + ")";
         }
      }
   }
   
   private void setStatusState(CacheState state)
   {
      // The view is looked up lazily, because onStop clears the reference.
      if (statusText == null)
      {
         statusText = (TextView) findViewById(R.id.status_text);
      }
      if (statusText != null)
      {
         // STOPPED and READY blank the status line; every other state shows its own label.
         if (state == CacheState.STOPPED || state == CacheState.READY)
         {
            statusText.setText("");
         }
         else
         {
            statusText.setText(state.getLabel(this));
         }
      }
   }
   
   private int getSeekPosition()
   {
      // Falls back to 0 when the seek bar is not in the layout, so playback starts from the
      // beginning.
      int seekToPosition = 0;
      if (getSeekBar() != null)
      {
         seekToPosition = seekBar.getProgress();
      }
      return seekToPosition;
   }
   
   private void showStatus(String status)
   {
      if (statusText == null)
      {
         statusText = (TextView) findViewById(R.id.status_text);
      }
      if (statusText != null)
      {
         statusText.setText(status);
      }
   }
   
   private void pausePlayback()
   {
      // Pauses only when the service is on this playlist and track; the cache is marked PAUSED
      // before the PAUSE intent is sent.
      if ((audioService != null) && (playlist != null) &&
          (playlist.isSamePlaylist(audioService.getPlaylist())) &&
          (audioService.currentTrackIndex == trackIndex))
      {
         if (audioCache != null)
         {
            audioCache.setStatus(getCurrentUri(), CacheState.PAUSED);
         }
         Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(intent);
      }
   }
   
   private CacheState resolveCacheState(String fileUri, CacheState fallbackState)
   {
      // Example: with the cache unbound, or reporting NONE, the fallback passed by the caller
      // (PLAYING or STOPPED) is returned; otherwise the cache status wins.
      CacheState status = CacheState.NONE;
      if (audioCache != null)
      {
         status = audioCache.getStatus(fileUri);
      }
      if (status == CacheState.NONE)
      {
         status = fallbackState;
      }
      return status;
   }
   
   private void updateMenuItems()
   {
      // Invalidates the menu only when some visibility actually changed, which keeps the frequent
      // progress broadcasts from rebuilding it each time.
      boolean update = false;
      
      if ((audioCache != null) && (playlist != null))
      {
         String uri = getCurrentUri();
         AudioItem item = playlist.getItem(trackIndex);
         boolean isDownloadable = ((item != null) && item.isDownloadable() && !audioCache.isDownloaded(uri));
         if (downloadItem != null)
         {
            boolean visible = downloadItem.isVisible();
            boolean downloadable = isDownloadable && isStreamable(uri);
            if (visible != downloadable)
            {
               downloadItem.setVisible(downloadable);
               update = true;
            }
         }
         if (cancelDownloadItem != null)
         {
            boolean visible = cancelDownloadItem.isVisible();
            // This path counts only DOWNLOADING as cancellable, whereas onPrepareOptionsMenu also
            // accepts QUEUED.
            boolean cancellable = isDownloadable && (audioCache != null) &&
                                  (audioCache.getStatus(uri) == CacheState.DOWNLOADING);
            if (visible != cancellable)
            {
               cancelDownloadItem.setVisible(cancellable);
               update = true;
            }
         }
         if (deleteItem != null)
         {
            boolean visible = deleteItem.isVisible();
            // Delete is shown for a downloadable item already in the cache.
            boolean deletable =  item != null && item.isDownloadable() && audioCache.isDownloaded(getCurrentUri());
            if (visible != deletable)
            {
               deleteItem.setVisible(deletable);
               update = true;
            }
         }
      }
      else
      {
         // Without the cache or the playlist, the three download-related items are hidden.
         if (downloadItem != null)
         {
            if (downloadItem.isVisible())
            {
               downloadItem.setVisible(false);
               update = true;
            }
         }
         if (cancelDownloadItem != null)
         {
            if (cancelDownloadItem.isVisible())
            {
               cancelDownloadItem.setVisible(false);
               update = true;
            }
         }
         if (deleteItem != null)
         {
            if (deleteItem.isVisible())
            {
               deleteItem.setVisible(false);
               update = true;
            }
         }
      }
      if (update)
      {
         supportInvalidateOptionsMenu();
      }
   }
   
   private void startPlayback(PlaybackMode playMode)
   {
      // Needs a playlist and a valid trackIndex. The service then receives this playlist, player
      // type 2 and autoplay before any PLAY intent is sent.
      if (playlist != null)
      {
         if (playlist.isValidIndex(trackIndex))
         {
            if (audioService != null)
            {
               audioService.setPlaylist(this.playlist);
               audioService.playerType = 2;
               audioService.setAutoPlay(true);
            }
            
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
               // Local and asset items play directly from the seek bar position, which is also
               // stored as the cached progress.
               if (item.isLocal() || item.isAsset())
               {
                  Intent playIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                  playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);

                  int seekToPosition = getSeekPosition();

                  playIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekToPosition);

                  if (audioCache != null)
                  {
                     audioCache.setProgress(item.uri, seekToPosition);
                  }
                  
                  setStatusState(CacheState.PLAYING);
                  
                  startAudioService(playIntent);
               }
               else
               {
                  // Remote items are handled only when downloadable and not stream-only; other
                  // remote items take no action here.
                  if (!item.isStreamOnly() && item.isDownloadable())
                  {
                     if (audioCache != null)
                     {
                        // A file already in the cache plays at once; the status reads STREAMING
                        // only if the service is still streaming this same file.
                        if (audioCache.isDownloaded(item.uri))
                        {
                           Intent playIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                           playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
                           playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                           
                           int seekToPosition = getSeekPosition();
           
                           playIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekToPosition);
           
                           audioCache.setProgress(item.uri, seekToPosition);
                           
                           if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && 
                               audioService.isStreaming())
                           {
                              setStatusState(CacheState.STREAMING);
                           }
                           else
                           {
                              setStatusState(CacheState.PLAYING);
                           }
                           
                           startAudioService(playIntent);
                        }
                        else
                        {
                           // STREAM mode plays immediately over the network; the status reads
                           // PLAYING instead when the service already plays this file from the
                           // cache.
                           if (playMode == PlaybackMode.STREAM)
                           {
                              Intent playIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                              playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
                              playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                              
                              int seekToPosition = getSeekPosition();

                              playIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekToPosition);

                              audioCache.setProgress(item.uri, seekToPosition);
                              
                              if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
                                  audioService.isPlayingFromCache())
                              {
                                 setStatusState(CacheState.PLAYING);
                              }
                              else
                              {
                                 setStatusState(CacheState.STREAMING);
                              }
                              
                              startAudioService(playIntent);
                           }
                           else if (isStreamable(item.uri))
                           {
                              String fromUri = item.uri;
                              if (fromUri != null && fromUri.length() > 0)
                              {
                                 // Requires the storage reported by StorageChecker; without it
                                 // only a toast appears.
                                 if (StorageChecker.isAvailable())
                                 {
                                    audioCache.setProgress(item.uri, getSeekPosition());
                                    
                                    boolean queued = audioCache.requestDownload(fromUri, false, true);
                                    if (!queued)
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
                     }
                     else
                     {
                        // Downloadable remote items cannot play while the cache service is
                        // unbound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Exactly one of play and pause is visible, and the container's click runs the opposite action
    * of what is shown: pause while playing, play otherwise.
    */
   private void updateControlButtons(boolean playing)
   {
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (buttonsView == null)
      {
         buttonsView = (View) findViewById(R.id.buttons);
      }
      if (buttonsView != null)
      {
         buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
      }
      if (playButton != null)
      {
         playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }
      if (pauseButton != null)
      {
         pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }
   }

   private SeekBar getSeekBar()
   {
      // Found lazily and re-found after onStop clears the reference.
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      return seekBar;
   }
   private void setTotalTimeText(String text)
   {
      if (totalTimeText == null)
      {
         totalTimeText = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeText != null)
      {
         totalTimeText.setText(text);
      }
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeText == null)
      {
         currentTimeText = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeText != null)
      {
         currentTimeText.setText(text);
      }
   }
   
   /**
    * Only a positive stored progress moves the bar and the text; 0 leaves them as they are.
    */
   private void updateProgressFromCache(String fileUri)
   {
      if (audioCache != null)
      {
         int progress = audioCache.getProgress(fileUri);
         if (progress > 0)
         {
            if (getSeekBar() != null)
            {
               seekBar.setProgress(progress);
               String timeText = TimeFormatter.formatTime(progress);
               setCurrentTimeText(timeText);
            }
         }
      }
   }
   
   private void refreshCacheStatus(String fromUri)
   {
      // Does nothing while the cache is unbound; onStart therefore relies on cacheConnection to
      // redo it.
      if (audioCache != null)
      {
         CacheState status = audioCache.getStatus(fromUri);
         setStatusState(status);
      }
   }
   
   private void updateGotoMenuItem()
   {
      if (gotoTrackItem != null)
      {
         boolean showGoto = gotoTrackItem.isVisible();
         // Shown only when the service holds this playlist on a known track whose index differs
         // from the playlist's current index; the menu is invalidated only on change.
         if ( (audioService != null) && (trackIndex != -1) &&
               isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex ) )
         {
            showGoto = true;
         }
         else
         {
            showGoto = false;
         }
         if (gotoTrackItem.isVisible() != showGoto)
         {
            gotoTrackItem.setVisible(showGoto);
            supportInvalidateOptionsMenu();
         }
      }
   }
   
   private String getCurrentUri()
   {
      // Returns an empty string when there is no playlist or item, which the URI comparisons treat
      // as no match.
      AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
      return item != null ? item.uri : "";
   }
   
   /**
    * Synchronizes the SeekBar position and text views with the playlist,
    * if currently playing.
    */
   private void syncSeekBar()
   {
      // Always looks the view up again, because onStop clears it. When the service has prepared
      // this track, the range and position come from the service; otherwise the cached progress is
      // shown. The seek listener is installed anew on every call.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null)
         {
            boolean isPlaylistActive = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrack = isPlaylistActive && (audioService.currentTrackIndex == trackIndex);
            
            if (audioService.isPrepared() && isCurrentTrack) 
            {
               // The service's duration sets the range here, in the same milliseconds as its
               // positions.
               seekBar.setMax(audioService.getDuration());
               
               int currentPosition = audioService.getPosition();
               if (currentPosition > 0)
               {
                  seekBar.setProgress(currentPosition);
                  String timeText = TimeFormatter.formatTime(currentPosition);
                  setCurrentTimeText(timeText);
               }
               else
               {
                  seekBar.setProgress(0);
                  String timeText = "0:00";
                  setCurrentTimeText(timeText);
               }
               
               // An unknown duration of 0 or less shows 0:00 as the total.
               int duration = audioService.getDuration();
               if (duration > 0)
               {
                  String timeText = TimeFormatter.formatTime(duration);
                  setTotalTimeText(timeText);
               }
               else
               {
                  String timeText = "0:00";
                  setTotalTimeText(timeText);
               }
               
               // Starts the once-per-second progressUpdater loop while audio is playing.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
               if (audioCache != null && item != null)
               {
                  int progress = audioCache.getProgress(item.uri);
                  if (progress > 0)
                  {
                     seekBar.setProgress(progress);
                     String timeText = TimeFormatter.formatTime(progress);
                     setCurrentTimeText(timeText);
                  }
                  else
                  {
                     seekBar.setProgress(0);
                     String timeText = "0:00";
                     setCurrentTimeText(timeText);
                  }
               }
               else
               {
                  // With no cache or item, only the bar is reset; the time text is left unchanged.
                  seekBar.setProgress(0);
               }
            }
         
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {  
               @Override          
               public void onStopTrackingTouch(SeekBar seekBar)
               {
                  // Do nothing
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
                  // Do nothing
               }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only wire audioService if this is done by user AND audioService is active.
                  // Otherwise it may seek to a wrong position on a different file.
                  if (fromUser && (audioService != null))
                  {
                     // A user drag seeks the service only when it is on this track, but the
                     // position is always stored in the cache for the shown URI, so the next Play
                     // starts there through getSeekPosition.
                     boolean seekTouchPlaylistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                     boolean seekTouchIsActiveTrack = (audioService.currentTrackIndex == trackIndex);
                     if (seekTouchPlaylistActive && seekTouchIsActiveTrack)
                     {
                        audioService.seekTo(progress);
                     }
                     String timeText = TimeFormatter.formatTime(progress);
                     setCurrentTimeText(timeText);
                     if (audioCache != null)
                     {
                        audioCache.setProgress(getCurrentUri(), progress);
                     }
                  }
               }
            });
            
            // Updates the button pair after each sync, which keeps it right after a rebind.
            updateControlButtons(audioService.isPlaying() && isCurrentTrack);
         }
      }
   }

   private void resetProgress()
   {
      // Moves the bar back to the start and shows 0:00; used when the player stops or reports
      // another track.
      if (seekBar == null)
      {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      String timeText = "0:00";
      setCurrentTimeText(timeText);
   }

   /**
    * Broadcast receiver for audio service updates.
    */
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Broadcast receiver for audio file downloader updates.
    */
   private FileDownloaderReceiver fileDownloaderReceiver;
   
   /**
    * Registered in onStart and set back to null in onStop, like the other two receivers.
    */
   private AudioCacheServiceReceiver audioCacheReceiver;
   
   @Override
   protected void setContentView()
   {
      // Supplies the episode layout that every findViewById call in this class relies on.
      setContentView(R.layout.audio_episode_main);
   }
}
