package com.mivorio.dev245803.app667300;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen that lists one podcast's episodes. While started, it binds AudioService for playback and
 * AudioCacheService for downloads and keeps the playlist in step with both. It routes row actions
 * (download, stream, play, set as sound, share) to those services.
 */
public class Podcast25715
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean downloadOptionsEnabled = false;
  private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();
  int accentColor = -1;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheUpdateTask cacheTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  Cancellable pendingTask;
  volatile String lastFailedSource;
  private boolean playlistExpandable;
  private boolean refreshPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean refreshIndicatorPending;
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheListing adapterSource;
  private SeekBar progressBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarColor;
  private String statusText;
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;
  private PlaybackMode playMode = PlaybackMode.STREAM;
  private Toast toast = null;
  
  private int lastSwatchColor = -536870913;
  private int defaultSwatchColor = -536870913;
  
  private boolean audioBound = false;
  private boolean audioBindRequested = false;
  
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareActionEnabled = false;
  
  private boolean timeVisible = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
      audioBound = true;
      if ((playlist != null) && (audioService != null))
      {
        Playlist localPlaylist = audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(localPlaylist))
          {
            // The service already holds the same playlist, so its instance replaces the local one.
            // The current index and playback state shown here are then the service's own.
            playlist = localPlaylist;
            // 2 is the player type this screen sets every time it hands the service a playlist.
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          // A missing or empty service playlist is replaced by this screen's list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
        }
        // An AsyncTask instance can run only once, so each sync needs a new CacheUpdateTask.
        // onStop cancels the one held here.
        if (cacheTask != null) {
          cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        if (cacheTask != null) {
          cacheTask.execute(new Void[0]);
        }
        // A play requested before the service was bound starts track 0 now, and the flag makes it
        // happen only once.
        if (refreshPending)
        {
          playTrack(0);
          refreshPending = false;
        }
      }
      // The goto-current-track item depends on audioService, so the menu is rebuilt once the
      // service is bound.
      supportInvalidateOptionsMenu();
    }
    
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      audioBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
      cacheBound = true;
      // Loads this screen's cache file. AudioCacheServiceReceiver answers the LOADED broadcast for
      // the same file name with another cache sync.
      audioCacheService.playAudio("Podcast25715_cache.dat");
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
        audioService.setAutoPlay(true);
      }
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setCache(audioCacheService);
      }
      if (cacheTask != null) {
        cacheTask.cancel(true);
      }
      cacheTask = new CacheUpdateTask();
      if (cacheTask != null) {
        cacheTask.execute(new Void[0]);
      }
    }
    
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      cacheBound = false;
      // The listing and the adapter drop the disconnected service, so rows stop querying it.
      adapterSource = null;
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setCache(null);
      }
    }
  };
  
  /**
   * Flips the current-time view between visible and invisible on each run, so the view shows on
   * every second run.
   */
  private RepeatingTask blinker = new RepeatingTask(new Runnable()
  {
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = (!timeVisible);
      }
    }
  });
  
  /**
   * Reschedules itself every 1000 ms only while the service reports playing. A pause or stop ends
   * the loop until it is posted again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (audioService != null) {
        if (progressBar != null)
        {
          int i = audioService.getPosition();
          // A position of -1 shows "0:00", while the bar is still given -1.
          if (i != -1)
          {
            progressBar.setProgress(i);
            setCurrentTimeText(TimeFormatter.formatTime(i));
          }
          else
          {
            progressBar.setProgress(i);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            progressBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds share text as the title, then artist, album and date in parentheses, then the URI.
   * Example: title "Ep 1", artist "Ann", no album, date set gives "Ep 1 (Ann, <date>) " followed
   * by the URI. With no title only the URI is used, and a null item gives an empty string. A
   * non-empty result passes through R.string.listening_to.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String str1;
    if (paramAudioItem != null)
    {
      String str2 = paramAudioItem.title;
      if ((str2 != null) && (str2.length() > 0))
      {
        String str4 = paramAudioItem.artist;
        String str3 = paramAudioItem.album;
        String str5 = paramAudioItem.date;
        int i;
        if ((str4 != null) && (str4.length() > 0)) {
          i = 1;
        } else {
          i = 0;
        }
        int j;
        if ((str3 != null) && (str3.length() > 0)) {
          j = 1;
        } else {
          j = 0;
        }
        int k;
        if ((str5 != null) && (str5.length() > 0)) {
          k = 1;
        } else {
          k = 0;
        }
        if ((i != 0) || (j != 0) || (k != 0))
        {
          String str6 = str2 + " (";
          if (i != 0)
          {
            str6 = str6 + str4;
            if (j != 0) {
              str6 = str6 + ", " + str3;
            }
            if (k != 0) {
              // Only an abbreviated date appears.
              str6 = str6 + ", " + DateUtils.formatDateTime(this, DateParser.parse(str5).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (j != 0)
          {
            str6 = str6 + str3;
            if (k != 0) {
              str6 = str6 + ", " + DateUtils.formatDateTime(this, DateParser.parse(str5).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (k != 0)
          {
            str6 = str6 + DateUtils.formatDateTime(this, DateParser.parse(str5).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          str2 = str6 + ")";
        }
        // The title is never empty in this branch, so a space always separates it from the URI.
        str1 = (str2.length() > 0 ? str2 + " " : str2) + paramAudioItem.uri;
      }
      else
      {
        String str7 = paramAudioItem.uri;
        if ((str7 != null) && (str7.length() > 0)) {
          str1 = paramAudioItem.uri;
        } else {
          str1 = "";
        }
      }
    }
    else
    {
      str1 = "";
    }
    return str1.length() > 0 ? getString(R.string.listening_to, new Object[] { str1 }) : "";
  }
  
  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and map to sound types 1,
   * 2 and 4. Code and item wait in pendingRequestCode and pendingItemId for the permission result.
   * Every way out resets both to -1.
   */
  private void checkStoragePermissionAndSave(int paramInt1, int paramInt2)
  {
    pendingRequestCode = paramInt1;
    pendingItemId = paramInt2;
    // 0 is PackageManager.PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
            switch (paramAnonymousInt)
            {
            case -2: 
              pendingRequestCode = -1;
              pendingItemId = -1;
              break;
            case -1: 
              // The pending request code doubles as the permission request code, which
              // onRequestPermissionsResult switches on.
              ActivityCompat.requestPermissions(Podcast25715.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            default: 
              pendingRequestCode = -1;
              pendingItemId = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            pendingRequestCode = -1;
            pendingItemId = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      switch (paramInt1)
      {
      case 1: 
        setAsSound(paramInt2, 1);
        break;
      case 2: 
        setAsSound(paramInt2, 2);
        break;
      case 3: 
        setAsSound(paramInt2, 4);
        break;
      default: 
        break;
      }
      pendingRequestCode = -1;
      pendingItemId = -1;
    }
  }
  
  /**
   * Asks the playlist manager to load the saved JSON playlist. The max age is in milliseconds, and
   * 86400000 is 24 hours.
   */
  private void startPlaylistLoad(long paramLong)
  {
    Intent localIntent = new Intent("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.action.LOAD", null, this, Podcast25715_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25715_playlist.json");
    localIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  /**
   * The handler was created on the main thread with the activity, so the dialog calls run there.
   * pendingTask and pendingTrackItem are cleared first, so a later recreation does not restart the
   * fetch. Progress dialog 3 is removed before track-info dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final StreamMetadata paramStreamMetadata)
  {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(paramAudioItem, paramStreamMetadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewFailure(paramAudioItem.uri);
        }
      });
    }
  }
  
  /**
   * Used by the track-info helpers: clears the finished request, so onSaveInstanceState stops
   * saving the item and the progress dialog's cancel handler finds no task.
   */
  void resetTrackInfo()
  {
    pendingTask = null;
    pendingTrackItem = null;
  }
  
  /** A newly fetched result always opens scrolled to the top. */
  void refreshTrackInfo()
  {
    trackInfoScrollY = 0;
  }
  
  /** Stops the progress bar updates while the track-info dialog is up. */
  void prepareTrackInfo()
  {
    if (progressBar != null) {
      progressBar.removeCallbacks(progressUpdater);
    }
  }
  
  /**
   * The mode goes to the service, the playlist and shared preferences (under REPEAT_MODE). A null
   * or empty message skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (audioService != null) {
      audioService.setRepeatMode(paramRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = paramRepeatMode;
    }
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev245803.app667300.SoundBoardActivity", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0) && (paramString != null) && (paramString.length() > 0))
    {
      // One Toast is reused, so quick repeated changes replace its text instead of queuing several
      // toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(paramString);
        toast.show();
      }
    }
  }
  
  /**
   * Stream metadata is used only when present and not the shared empty instance. The stream title
   * follows the item title after a blank line. Artist, album and year are always cleared, so those
   * rows stay hidden.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, StreamMetadata paramStreamMetadata)
  {
    if ((paramStreamMetadata != null) && (paramStreamMetadata != StreamMetadata.empty()))
    {
      String str = System.getProperty("line.separator");
      if (paramStreamMetadata.getSongTitle().length() > 0) {
        trackInfoTitle = (paramAudioItem.title + str + str + paramStreamMetadata.getSongTitle());
      } else {
        trackInfoTitle = paramAudioItem.title;
      }
      trackInfoShoutcast = new StringBuilder()
              .append(paramStreamMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(str)
              .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramStreamMetadata.currentListeners), Integer.valueOf(paramStreamMetadata.uniqueListeners) })).append(str)
              .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramStreamMetadata.peakListeners) })).append(str)
              .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramStreamMetadata.maxListeners) })).append(str)
              .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramStreamMetadata.bitrate) })).toString();
    }
    else
    {
      trackInfoTitle = paramAudioItem.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = paramAudioItem.description;
  }
  
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * False for a null or empty URI or when no cache service is bound.
   */
  private boolean isCachedFileOnDisk(String paramString)
  {
    return (audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(audioCacheService.getFilePath(paramString)).exists());
  }
  
  /**
   * A null URI never counts as a new failure.
   */
  private boolean isNewFailure(String paramString)
  {
    return (paramString != null) && (!paramString.equals(lastFailedSource));
  }
  
  /**
   * The positive button opens the system write-settings screen with request code 50, and
   * onActivityResult resumes the save from there.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    pendingRequestCode = paramInt1;
    pendingItemId = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case -2: 
          pendingRequestCode = -1;
          pendingItemId = -1;
          break;
        case -1: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI opens the settings screen on this app's own entry.
          localIntent.setData(Uri.parse("package:com.mivorio.dev245803.app667300"));
          startActivityForResult(localIntent, 50);
          break;
        default: 
          pendingRequestCode = -1;
          pendingItemId = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    });
  }
  
  // Hands the newly loaded playlist to the audio service, keeping the track it is currently on.
  private void adoptPlaylist(Playlist paramPlaylist)
  {
    if ((audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.prepare();
        if (!localPlaylist.isEqualTo((Object)playlist))
        {
          // If the service is playing an unrelated playlist, it is left untouched, because the
          // method returns before setPlaylist.
          if (!localPlaylist.isSamePlaylist(paramPlaylist)) {
            return;
          }
          // The service's index is used only while it still points at the item the service reports
          // as current. Otherwise that item is looked up in the new list, first as an item and
          // then by URI.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves the new list's own current index
          // as it is.
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        // Carries the playback state over, so rows show the same playing, paused or stopped state
        // after the swap.
        paramPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(paramPlaylist);
      audioService.playerType = 2;
    }
  }
  
  private void setStatusText(String paramString)
  {
    statusText = paramString;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(paramString);
    }
  }
  
  /**
   * The play intent carries the track index. When the cache holds a saved position of 0 or more,
   * it also carries SEEK_TO, so playback resumes there. The service is bound only if it is not
   * bound yet.
   */
  private void playTrack(int paramInt)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem localAudioItem;
    if (localPlaylistAdapter != null) {
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(paramInt);
    } else {
      localAudioItem = null;
    }
    if ((localAudioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", paramInt);
      if (audioCacheService != null)
      {
        int i = audioCacheService.getProgress(localAudioItem.uri);
        if (i >= 0) {
          localIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", i);
        }
      }
      startService(localIntent);
      // Dropped so that setStatusText looks the title view up again.
      trackTitleView = null;
      if (!audioBound)
      {
        audioBindRequested = true;
        bindService(localIntent, audioConnection, BIND_AUTO_CREATE);
      }
    }
  }
  
  /**
   * Sound types 1, 2 and 4 are ringtone, notification and alarm. The call needs mounted external
   * storage and a non-live item at a valid index; every other case ends in a toast.
   */
  private void setAsSound(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem localAudioItem;
        if (playlist.isValidIndex(paramInt1)) {
          localAudioItem = playlist.getItem(paramInt1);
        } else {
          localAudioItem = null;
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
          }
          else
          {
            TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
            int i;
            // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. On such devices only the ringtone
            // type is refused; notification and alarm still go through.
            if ((localTelephonyManager != null) && (localTelephonyManager.getPhoneType() == 0)) {
              i = 0;
            } else {
              i = 1;
            }
            if ((i == 0) && (paramInt2 == 1))
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent localIntent = new Intent(this, SetRingtoneService.class);
              localIntent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_ITEM", localAudioItem);
              localIntent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              localIntent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_TYPE", paramInt2);
              startService(localIntent);
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
    }
  }
  
  private String getSoundTypeName(int paramInt)
  {
    String str;
    switch (paramInt)
    {
    case 1: 
      str = getString(R.string.ringtone);
      break;
    case 2: 
      str = getString(R.string.notification_sound);
      break;
    case 4: 
      str = getString(R.string.alarm_sound);
      break;
    default: 
      // Callers must pass the mapped type 4 for alarms, not request code 3, which lands here and
      // throws.
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return str;
  }
  
  /**
   * Gives the manager an empty playlist with the same folder, mode and repeat setting used in
   * onCreate. The manager fills it from the resource arrays and saves it. The spinner shown here
   * stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25715_PlaylistManager.class);
    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    localPlaylistBuilder.folder = "Podcast25715/podcast_playlist_667300_245803_25715";
    localPlaylistBuilder.mode = Playlist.PlaylistMode.MANUAL;
    localPlaylistBuilder.playOrder = getPlaybackOrder();
    localPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistBuilder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25715_Episode";
    // Set before the intent is sent, so the skeleton is in place when the manager handles EXPAND.
    Podcast25715_PlaylistManager.setCurrentPlaylist(localPlaylistBuilder.build());
    localIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25715_track_files);
    localIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25715_track_titles);
    localIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25715_track_descriptions);
    localIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25715_track_types);
    localIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25715_playlist.json");
    localIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshProgress();
  }
  
  /**
   * The adapter is created once; later calls only swap in the playlist and, when bound, the cache.
   * The scroll position saved by saveListState is restored every time.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25715));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
      {
        localPlaylistAdapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          localPlaylistAdapter.setCache(audioCacheService);
        }
      }
    }
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(i);
      }
    }
    // A pending auto-play starts track 0 only if the service is stopped, or paused on a different
    // playlist. A list paused on this same playlist stays paused. The flag is cleared either way.
    if ((refreshPending) && (playlist != null) && (audioService != null))
    {
      boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
        playTrack(0);
      }
      refreshPending = false;
    }
  }
  
  private Playlist.PlayOrder getPlaybackOrder()
  {
    Playlist.PlayOrder localPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
    if (localPlayOrder == null)
    {
      if (playlist != null) {
        localPlayOrder = playlist.playOrder;
      } else if (audioService != null) {
        localPlayOrder = audioService.getPlayOrder();
      } else {
        localPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
      }
    }
    return localPlayOrder;
  }
  
  /**
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as with an
   * empty list, and 0 is stored instead. The playback state and current track are saved alongside.
   */
  private void saveListState()
  {
    if (layoutManager != null)
    {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (playlist != null)
          {
            localEditor.putString("playerState", playlist.playerState.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  private void setCurrentTimeText(String paramString)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(paramString);
    }
  }
  
  private boolean isPlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Before onCreateOptionsMenu has run there is no refresh item, so the request is remembered and
   * applied there. The flag also survives recreation through the saved state.
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      refreshIndicatorPending = false;
    }
    else
    {
      refreshIndicatorPending = true;
    }
  }
  
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View)null);
    }
    refreshIndicatorPending = false;
  }
  
  /**
   * The playlist is handed over through the manager's static current playlist, which is set before
   * the intent goes out.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.action.SAVE", null, this, Podcast25715_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25715_playlist.json");
    Podcast25715_PlaylistManager.setCurrentPlaylist(playlist);
    startService(localIntent);
  }
  
  /**
   * The requested flag blocks a second bindService while the first is still pending, and onStop
   * resets both flags. 1 is Context.BIND_AUTO_CREATE.
   */
  private void bindAudioService()
  {
    if ((!audioBound) && (!audioBindRequested))
    {
      audioBindRequested = true;
      Intent localIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
      bindService(localIntent, audioConnection, BIND_AUTO_CREATE);
    }
  }
  
  /**
   * Negative positions are ignored. The episode screen reads the playlist from the manager, so it
   * is set before the screen is started through AdLoader.showInterstitial.
   */
  @Override
  public final void onItemClick(int paramInt)
  {
    if (paramInt >= 0)
    {
      Intent localIntent = new Intent(this, Podcast25715_Episode.class);
      localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      localIntent.putExtra("TRACK_INDEX", paramInt);
      Podcast25715_PlaylistManager.setCurrentPlaylist(playlist);
      AdLoader.showInterstitial(this, new ActivityLauncher(this, localIntent));
    }
  }
  
  /**
   * Group ids set here are the cases in onContextItemSelected, and the item id is the row
   * position. Items that can be downloaded but are not yet cached get download and stream entries.
   * Other items get play, pause, stop and delete, based on playlist.playerState.
   */
  @Override
  public final void onCreateContextMenu2(ContextMenu paramContextMenu, int paramInt)
  {
    int i = 1;
    if ((playlist != null) && (playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = playlist.getItem(paramInt);
      if (localAudioItem != null) {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
      } else {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null)
      {
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.isLocal()) && (!audioCacheService.isDownloaded(localAudioItem.uri)))
        {
          if (downloadOptionsEnabled)
          {
            String str1 = localAudioItem.uri;
            CacheItem.CacheState localStatus1;
            int j;
            if ((audioCacheService != null) && ((localStatus1 = audioCacheService.getStatus(str1)) != CacheItem.CacheState.QUEUED) && (localStatus1 != CacheItem.CacheState.DOWNLOADING)
                    && (localStatus1 != CacheItem.CacheState.DOWNLOADED) && (localStatus1 != CacheItem.CacheState.PLAYING)) {
              j = 1;
            } else {
              j = 0;
            }
            if (j != 0)
            {
              if (audioCacheService.getStatus(localAudioItem.uri) != CacheItem.CacheState.STREAMING) {
                paramContextMenu.add(11, paramInt, 0, R.string.audio_context_menu_download_and_play);
              }
              paramContextMenu.add(12, paramInt, 0, R.string.audio_context_menu_download);
            }
          }
          String str2 = localAudioItem.uri;
          if ((audioCacheService != null) && (audioCacheService.getStatus(str2) == CacheItem.CacheState.DOWNLOADING)) {
            paramContextMenu.add(13, paramInt, 0, R.string.audio_context_menu_cancel_download);
          }
          String str3 = localAudioItem.uri;
          CacheItem.CacheState localStatus2;
          int k;
          if ((audioCacheService != null) && ((localStatus2 = audioCacheService.getStatus(str3)) != CacheItem.CacheState.STREAMING) && (localStatus2 != CacheItem.CacheState.DOWNLOADING)
                  && (localStatus2 != CacheItem.CacheState.DOWNLOADED) && (localStatus2 != CacheItem.CacheState.PLAYING)) {
            k = 1;
          } else {
            k = 0;
          }
          if (k != 0) {
            paramContextMenu.add(14, paramInt, 0, R.string.audio_context_menu_stream);
          }
          // i stays 1 only when the service plays this playlist and this row is its current track.
          if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!playlist.isCurrentIndex(paramInt))) {
            i = 0;
          }
          if ((i != 0) && (audioService.isPlaying())) {
            paramContextMenu.add(16, paramInt, 0, R.string.audio_context_menu_pause);
          }
          if ((i != 0) && ((audioService.isPlaying()) || (audioService.isPaused())))
          {
            paramContextMenu.add(17, paramInt, 0, R.string.audio_context_menu_stop);
            if ((audioService != null) && (audioService.getPosition() > 0)) {
              paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(localAudioItem.uri) > 0)
          {
            // Reached for rows that are not the playing track. Rewind is offered when the cache
            // holds a saved position above 0.
            paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!playlist.isCurrentIndex(paramInt))) {
            i = 0;
          }
          AudioService.PlayerState localPlayerState = playlist.playerState;
          // Play is offered unless this row is the current track and is already playing.
          if ((i == 0) || (localPlayerState != AudioService.PlayerState.Playing)) {
            paramContextMenu.add(15, paramInt, 0, R.string.audio_context_menu_play);
          }
          if (i != 0)
          {
            if ((localPlayerState == AudioService.PlayerState.Playing) || (localPlayerState == AudioService.PlayerState.Preparing)) {
              paramContextMenu.add(16, paramInt, 0, R.string.audio_context_menu_pause);
            }
            if (localPlayerState != AudioService.PlayerState.Stopped) {
              paramContextMenu.add(17, paramInt, 0, R.string.audio_context_menu_stop);
            }
            if ((audioService != null) && (audioService.getPosition() > 0)) {
              paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(localAudioItem.uri) > 0)
          {
            paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
          }
          if ((localAudioItem != null) && (audioCacheService.isDownloaded(localAudioItem.uri))) {
            paramContextMenu.add(19, paramInt, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (shareEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  protected boolean isParentReachable()
  {
    return themeHelper.isReachable(this, "material");
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // Request code 50 comes from requestWriteSettingsPermission. The save resumes only if writing
    // is now allowed and a request is still pending; otherwise both pending values are cleared.
    if (paramInt1 == 50) {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
          checkStoragePermissionAndSave(pendingRequestCode, pendingItemId);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int i = paramView.getId();
      if (i == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          localIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          localIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
          startService(localIntent);
        }
      }
      else if (i == R.id.pause)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (i == R.id.stop)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (i == R.id.prev)
      {
        // When the service plays this playlist, the step is delegated to it. Otherwise only the
        // local cursor moves and the list is redrawn.
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (i == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (i == R.id.indicator_shuffle)
      {
        if (getPlaybackOrder() == Playlist.PlayOrder.SEQUENTIAL)
        {
          Playlist.PlayOrder localPlayOrder1 = Playlist.PlayOrder.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          Playlist.PlayOrder localPlayOrder2 = Playlist.PlayOrder.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (i == R.id.indicator_repeat)
      {
        Playlist.RepeatMode localRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (localRepeatMode)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * An item id of -1 goes to the superclass. Groups 1 to 3 first need write-settings access, then
   * storage permission. Each of groups 1 to 4 acts only when its feature flag is set.
   */
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    Intent localIntent = null;
    int i = paramMenuItem.getItemId();
    boolean bool;
    if (i != -1)
    {
      switch (paramMenuItem.getGroupId())
      {
      case 1: 
        if (ringtoneEnabled)
        {
          if (canWriteSettings()) {
            checkStoragePermissionAndSave(1, i);
          } else {
            requestWriteSettingsPermission(1, i);
          }
        }
        break;
      case 2: 
        if (notificationEnabled)
        {
          if (canWriteSettings()) {
            checkStoragePermissionAndSave(2, i);
          } else {
            requestWriteSettingsPermission(2, i);
          }
        }
        break;
      case 3: 
        if (alarmEnabled)
        {
          if (canWriteSettings()) {
            checkStoragePermissionAndSave(3, i);
          } else {
            requestWriteSettingsPermission(3, i);
          }
        }
        break;
      case 4: 
        if (shareEnabled)
        {
          if (playlist != null)
          {
            AudioItem localAudioItem = playlist.getItem(i);
            if (localAudioItem != null)
            {
              String str1 = buildNowPlayingText(localAudioItem);
              // An empty built text falls back to "listening to" with the app name.
              String str2 = str1.length() == 0 ? getString(R.string.listening_to, new Object[] { ActivityIndexHelper.getActivityTitle(this, accentColor) }) : str1;
              localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", str2);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (localIntent != null) {
            startActivity(localIntent);
          }
        }
        break;
      case 6: 
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(i);
          if (localAudioItem != null)
          {
            localAudioItem.type.isLiveStream();
            pendingTrackItem = localAudioItem;
            showDialog(3);
          }
        }
        break;
      case 11: 
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(i);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
          {
            if (audioCacheService != null)
            {
              audioCacheService.requestDownload(localAudioItem.uri, false, true);
            }
            else
            {
              // Without a bound cache service the request goes out as an intent.
              // AudioCacheServiceReceiver starts playback for a DOWNLOADED or ALREADY_IN_CACHE
              // broadcast that carries AUTOPLAY.
              Intent localIntent1 = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent1.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", localAudioItem.uri);
              localIntent1.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
              startService(localIntent1);
            }
          }
        }
        break;
      case 12: 
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(i);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
          {
            if (audioCacheService != null)
            {
              audioCacheService.requestDownload(localAudioItem.uri, false, false);
            }
            else
            {
              Intent localIntent1 = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent1.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", localAudioItem.uri);
              localIntent1.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
              startService(localIntent1);
            }
          }
        }
        break;
      case 13: 
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem localAudioItem = playlist.getItem(i);
          if (localAudioItem != null) {
            audioCacheService.cancelDownload(localAudioItem.uri);
          }
        }
        break;
      case 14: 
        playTrack(i);
        break;
      case 15: 
        playTrack(i);
        break;
      case 16: 
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
        {
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17: 
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
        {
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18: 
        if ((audioService != null) && (playlist != null))
        {
          int j;
          // Rewind seeks the player only when this row is the one playing. Otherwise it just
          // resets the saved cache position, so the next play starts from 0. The list is redrawn
          // whenever a reset ran.
          if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
          {
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(i), 0);
            }
            j = 1;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(i), 0);
            j = 1;
          }
          else
          {
            j = 0;
          }
          if (j != 0)
          {
            RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
            if (localAdapter != null) {
              localAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: 
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(i);
          if (localAudioItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteDownload(localAudioItem.uri);
            }
            else
            {
              Intent localIntent1 = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              localIntent1.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", localAudioItem.uri);
              startService(localIntent1);
            }
          }
        }
        break;
      default: 
        // Unknown groups are passed on without being reported as handled here.
        return super.onContextItemSelected(paramMenuItem);
      }
      bool = true;
    }
    else
    {
      bool = super.onContextItemSelected(paramMenuItem);
    }
    return bool;
  }
  
  /**
   * Restores dialog and refresh state, then obtains a playlist. If the manager is already loading,
   * its broadcast delivers the list. An expandable playlist is loaded from the saved JSON; any
   * other is built directly from the resource arrays.
   */
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setToolbarTitle(R.string.Podcast25715_activity_title);
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = ActivityIndexHelper.findActivityIndex(this);
    }
    boolean bool;
    if (paramBundle != null)
    {
      showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      boolean bool1 = showingTrackInfo;
      lastFailedSource = paramBundle.getString("LastBad7Html");
      pendingTrackItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // True when the track-info dialog was showing or a fetch for it was in progress.
      bool = pendingTrackItem != null ? true : bool1;
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      refreshIndicatorPending = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefresh = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    refreshPending = false;
    if (!Podcast25715_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25715_track_types, R.array.Podcast25715_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        // A max age of 0 is passed when a track-info dialog was showing or being fetched before
        // recreation; otherwise it is 86400000 ms (24 hours).
        startPlaylistLoad((!showingTrackInfo) && (!bool) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder localPlaylistBuilder1 = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder1.folder = "Podcast25715/podcast_playlist_667300_245803_25715";
        Playlist.PlaylistBuilder localPlaylistBuilder2 = localPlaylistBuilder1.addTracks(this, R.array.Podcast25715_track_files, R.array.Podcast25715_track_titles, R.array.Podcast25715_track_descriptions, R.array.Podcast25715_track_types);
        localPlaylistBuilder2.mode = Playlist.PlaylistMode.MANUAL;
        localPlaylistBuilder2.playOrder = getPlaybackOrder();
        localPlaylistBuilder2.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistBuilder2.activityClassName = "com.mivorio.dev245803.app667300.Podcast25715_Episode";
        playlist = localPlaylistBuilder2.build();
        refreshAdapter();
      }
    }
    else
    {
      if (paramBundle == null)
      {
        // Only on a fresh start; after recreation the saved flags are kept.
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25715_track_types, R.array.Podcast25715_track_files);
        needRefresh = playlistExpandable;
      }
      if (Podcast25715_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      displayRotation = localDisplay.getRotation();
    }
  }
  
  /**
   * Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info is
   * fetched. The inflated view is kept for onPrepareDialog and onSaveInstanceState.
   */
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          if (pendingTask != null)
          {
            // Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
            // prepares it again and starts a new fetch.
            pendingTask.cancel(true);
            pendingTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default: 
      localDialog = super.onCreateDialog(paramInt);
      break;
    }
    return localDialog;
  }
  
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.podcast_list_options_menu, paramMenu);
    if (shareActionEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (needRefresh)
    {
      refreshMenuItem = paramMenu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is shown now that the refresh item is known.
      if (refreshIndicatorPending) {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, true);
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
    if (pendingTask != null)
    {
      // A fetch still running is cancelled here; its handler would otherwise call showTrackInfo on
      // this destroyed activity.
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }
  
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    int i;
    switch (paramMenuItem.getItemId())
    {
    case R.id.preferences: 
      startActivity(new Intent(this, PodcastPreferences.class));
      i = 1;
      break;
    case R.id.share: 
      String str1 = "";
      if ((audioService != null) && (audioService.isActive()))
      {
        String str2 = audioService.getTrackTitle();
        // A title equal to R.string.no_track is left out, while the item URI is still added.
        if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track)))) {
          str1 = getString(R.string.listening_to, new Object[] { str2 });
        }
        AudioItem localAudioItem = audioService.getCurrentItem();
        if (localAudioItem != null)
        {
          if (str1.length() > 0) {
            str1 = str1 + " ";
          }
          str1 = str1 + localAudioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        str1 = buildNowPlayingText(playlist.getCurrentItem());
      }
      String str3 = str1.length() == 0 ? getString(R.string.listening_to, new Object[] { ActivityIndexHelper.getActivityTitle(this, accentColor) }) : str1;
      Intent localIntent2 = new Intent("android.intent.action.SEND");
      localIntent2.setType("text/plain");
      localIntent2.putExtra("android.intent.extra.TEXT", str3);
      startActivity(localIntent2);
      i = 1;
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      i = 1;
      break;
    case R.id.refresh: 
      // The scroll position is saved first, so refreshAdapter can restore it after the expansion.
      saveListState();
      expandPlaylist();
      i = 1;
      break;
    case R.id.shuffle_mode_on: 
      Playlist.PlayOrder localPlayOrder1 = Playlist.PlayOrder.SHUFFLE;
      i = 0;
      break;
    case R.id.shuffle_mode_off: 
      Playlist.PlayOrder localPlayOrder2 = Playlist.PlayOrder.SEQUENTIAL;
      i = 0;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        i = 1;
      }
      else
      {
        i = 0;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        i = 1;
      }
      else
      {
        i = 0;
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        i = 1;
      }
      else
      {
        i = 0;
      }
      break;
    case R.id.goto_current_track: 
      if ((playlist != null) && (audioService != null))
      {
        boolean bool1 = playlist.isSamePlaylist(audioService.getPlaylist());
        int i2 = playlist.getCurrentIndex();
        // The episode screen opens only if the service plays this playlist and the playlist has a
        // current index.
        if ((bool1) && (i2 != -1))
        {
          Intent localIntent1 = new Intent(this, Podcast25715_Episode.class);
          localIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          localIntent1.putExtra("TRACK_INDEX", i2);
          Podcast25715_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(localIntent1);
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      i = 1;
      break;
    default: 
      i = 0;
      break;
    }
    return (i != 0) || (super.onOptionsItemSelected(paramMenuItem));
  }
  
  /**
   * Saves the scroll position and playback state every time the screen is left.
   */
  protected void onPause()
  {
    super.onPause();
    saveListState();
    retainingConfig = false;
  }
  
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView localTextView22 = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (localTextView22 != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            localTextView22.setText(trackInfoTitle);
          } else {
            localTextView22.setText(getString(R.string.track_has_no_title));
          }
        }
        // Each field's heading, rule line and text are shown or hidden together, so an empty value
        // leaves no empty section.
        View localView10 = trackInfoView.findViewById(R.id.artist_heading);
        View localView11 = trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView21 = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (localView10 != null) {
            localView10.setVisibility(View.VISIBLE);
          }
          if (localView11 != null) {
            localView11.setVisibility(View.VISIBLE);
          }
          if (localTextView21 != null)
          {
            localTextView21.setText(trackInfoArtist);
            localTextView21.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView10 != null) {
            localView10.setVisibility(View.GONE);
          }
          if (localView11 != null) {
            localView11.setVisibility(View.GONE);
          }
          if (localTextView21 != null) {
            localTextView21.setVisibility(View.GONE);
          }
        }
        View localView7 = trackInfoView.findViewById(R.id.album_heading);
        View localView8 = trackInfoView.findViewById(R.id.album_line);
        TextView localTextView16 = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (localView7 != null) {
            localView7.setVisibility(View.VISIBLE);
          }
          if (localView8 != null) {
            localView8.setVisibility(View.VISIBLE);
          }
          if (localTextView16 != null)
          {
            localTextView16.setText(trackInfoAlbum);
            localTextView16.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView7 != null) {
            localView7.setVisibility(View.GONE);
          }
          if (localView8 != null) {
            localView8.setVisibility(View.GONE);
          }
          if (localTextView16 != null) {
            localTextView16.setVisibility(View.GONE);
          }
        }
        View localView5 = trackInfoView.findViewById(R.id.year_heading);
        View localView6 = trackInfoView.findViewById(R.id.year_line);
        TextView localTextView15 = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (localView5 != null) {
            localView5.setVisibility(View.VISIBLE);
          }
          if (localView6 != null) {
            localView6.setVisibility(View.VISIBLE);
          }
          if (localTextView15 != null)
          {
            localTextView15.setText(trackInfoYear);
            localTextView15.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView5 != null) {
            localView5.setVisibility(View.GONE);
          }
          if (localView6 != null) {
            localView6.setVisibility(View.GONE);
          }
          if (localTextView15 != null) {
            localTextView15.setVisibility(View.GONE);
          }
        }
        View localView3 = trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView4 = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView14 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (localView3 != null) {
            localView3.setVisibility(View.VISIBLE);
          }
          if (localView4 != null) {
            localView4.setVisibility(View.VISIBLE);
          }
          if (localTextView14 != null)
          {
            localTextView14.setText(trackInfoShoutcast);
            localTextView14.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView3 != null) {
            localView3.setVisibility(View.GONE);
          }
          if (localView4 != null) {
            localView4.setVisibility(View.GONE);
          }
          if (localTextView14 != null) {
            localTextView14.setVisibility(View.GONE);
          }
        }
        View localView1 = trackInfoView.findViewById(R.id.description_heading);
        View localView2 = trackInfoView.findViewById(R.id.description_line);
        TextView localTextView13 = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView13 != null)
          {
            localTextView13.setText(trackInfoDescription);
            localTextView13.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll is applied after the text is laid out. Scrolling right away
              // would be clamped to the old content height.
              scrollView.post(new Runnable()
              {
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView13 != null) {
            localTextView13.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      // Preparing the progress dialog is what starts the fetch. After recreation, the
      // pendingTrackItem restored in onCreate makes it start again.
      final AudioItem localAudioItem = pendingTrackItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          // A live stream whose URI equals the last failed source skips the network request. It
          // shows the dialog without stream metadata.
          if (isNewFailure(localAudioItem.uri))
          {
            pendingTrackItem = localAudioItem;
            Podcast25715StreamInfoListener localTrackInfoHandler = new Podcast25715StreamInfoListener(this, localAudioItem);
            RemoteTrackInfoTask2 localRemoteTrackInfoTask2 = new RemoteTrackInfoTask2(localTrackInfoHandler);
            pendingTask = localRemoteTrackInfoTask2;
            localRemoteTrackInfoTask2.execute(new String[] { localAudioItem.uri });
          }
          else
          {
            showTrackInfo(localAudioItem, StreamMetadata.empty());
          }
        }
        else
        {
          pendingTrackItem = localAudioItem;
          OnTrackInfoListener localTrackInfoHandler = new Podcast25715TrackInfoListener(this, localAudioItem);
          if (localAudioItem.isAsset())
          {
            AssetTrackInfoTask localAssetTrackInfoTask = new AssetTrackInfoTask(localTrackInfoHandler);
            pendingTask = localAssetTrackInfoTask;
            try
            {
              String str2 = localAudioItem.uri;
              String str3 = playlist.folder;
              // Joins folder and file name. For example, folder "Pod/list" and uri "ep1.mp3" give
              // "Pod/list/ep1.mp3"; a null or empty folder uses the uri alone.
              String str1 = (str3 != null) && (!"".equals(str3)) ? str3 + "/" + str2 : str2;
              localAssetTrackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str1) });
            }
            catch (IOException localIOException)
            {
              // A missing asset still shows the dialog, filled from the item's own fields only.
              localIOException.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  public final void run()
                  {
                    removeDialog(3);
                    fillTrackInfo(localAudioItem, null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          }
          else
          {
            RemoteTrackInfoTask localRemoteTrackInfoTask = new RemoteTrackInfoTask(localTrackInfoHandler);
            pendingTask = localRemoteTrackInfoTask;
            localRemoteTrackInfoTask.execute(new String[] { localAudioItem.uri });
          }
        }
      }
      else if (handler != null)
      {
        // With nothing pending, the progress dialog is closed rather than left spinning.
        handler.post(new Runnable()
        {
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem = paramMenu.findItem(R.id.goto_current_track);
    if (localMenuItem != null)
    {
      if ((playlist != null) && (audioService != null))
      {
        boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
        int i = playlist.getCurrentIndex();
        localMenuItem.setVisible((bool) && (i != -1));
      }
      else
      {
        localMenuItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  /**
   * Codes 1 to 3 come from checkStoragePermissionAndSave and map to sound types 1, 2 and 4. The
   * pending values are cleared in every case, including unknown codes.
   */
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1: 
      // An empty result array, as when the request is interrupted, counts as denied.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setAsSound(pendingItemId, 1);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setAsSound(pendingItemId, 2);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setAsSound(pendingItemId, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    pendingRequestCode = -1;
    pendingItemId = -1;
  }
  
  /**
   * On returning to the screen, an expandable playlist is synced again. EXPANDED expands anew from
   * the resource arrays; SAVED reloads with a 24-hour (86400000 ms) max age.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdLoader.onActivityRestart();
      CacheState localCacheState = Podcast25715_PlaylistManager.readStatus(this);
      if (localCacheState == CacheState.EXPANDED) {
        expandPlaylist();
      } else if (localCacheState == CacheState.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }
  
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  protected void onResume()
  {
    super.onResume();
  }
  
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (pendingTrackItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    paramBundle.putString("LastBad7Html", lastFailedSource);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read only while the dialog is showing. Otherwise no value is written,
    // and onCreate falls back to 0.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View localView = trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", refreshIndicatorPending);
    paramBundle.putBoolean("NeedRefreshAction", needRefresh);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", statusText);
  }
  
  /**
   * Each bind and each receiver is guarded by its own flag or null field, so a repeated onStart
   * does not register twice; onStop undoes each one. The play mode is read from preferences again
   * on every start.
   */
  protected void onStart()
  {
    super.onStart();
    playMode = PodcastPreferences.getDefaultPlayMode(this);
    bindAudioService();
    if ((!cacheBound) && (!cacheBindRequested))
    {
      cacheBindRequested = true;
      bindService(new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioCacheReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        registerReceiver(audioCacheReceiver, localIntentFilter);
      }
    }
    if (audioReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, localIntentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, localIntentFilter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, localIntentFilter);
      }
    }
  }
  
  protected void onStop()
  {
    super.onStop();
    // Skips the save while the manager is saving or expanding; it writes the file itself then.
    if ((playlistExpandable) && (!Podcast25715_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (audioBound || audioBindRequested)
    {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
    }
    // The adapter drops its cache reference before the cache service is unbound, so rows do not
    // query the service afterwards.
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (localPlaylistAdapter != null) {
      localPlaylistAdapter.setCache(null);
    }
    if (cacheBound || cacheBindRequested)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
    }
    if (audioCacheReceiver != null)
    {
      unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    if (audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    progressBar = null;
    hideRefreshProgress();
  }
  
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no swatch color, and the previous toolbar color is kept.
    if (paramInt1 != -1) {
      toolbarColor = paramInt1;
    }
  }
  
  protected void onUserLeaveHint() {}
  
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET".equals(str)) {
        "com.mivorio.dev245803.app667300.SetRingtoneService.ERROR".equals(str);
      }
    }
  }
  
  /**
   * LOADED and EXPANDED replace the local playlist and push it to the service. NOT_LOADED falls
   * back to expanding from the resource arrays. Only EXPANDED and the ERROR_EXPANDING status stop
   * the refresh spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      int i = 1;
      String str = paramIntent.getAction();
      if ("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str))
      {
        // Taken before playlist is replaced below. i stays 1 only when the service holds no
        // playlist or one that is the same as the old list. It is 0 whenever audioService is null,
        // so the audioService calls further down run only with a bound service.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          i = 0;
        }
        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder localPlayOrder = getPlaybackOrder();
        Playlist localPlaylist = Podcast25715_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.playOrder = localPlayOrder;
          adoptPlaylist(playlist);
          refreshAdapter();
          // Writes the newly loaded list back through the playlist manager, with the repeat mode
          // and play order just applied.
          savePlaylist();
          if (i != 0)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        expandPlaylist();
      }
      else if ("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        // Same check as for PLAYLIST_LOADED, and likewise taken before playlist is replaced.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          i = 0;
        }
        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder localPlayOrder = getPlaybackOrder();
        Playlist localPlaylist = Podcast25715_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.playOrder = localPlayOrder;
          adoptPlaylist(playlist);
          refreshAdapter();
          if (i != 0)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // The spinner started by expandPlaylist stops here even when the manager handed back no
        // playlist.
        hideRefreshProgress();
      }
      else if ((!"com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str))
              && ("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.ERROR".equals(str)))
      {
        String str1 = paramIntent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS");
        if (str1 != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a CacheState
          // constant. Only ERROR_EXPANDING stops the refresh spinner; any other status leaves it
          // running.
          CacheState localCacheState = CacheState.valueOf(str1);
          switch (localCacheState)
          {
          case ERROR_EXPANDING: 
            hideRefreshProgress();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY, for a URI in this playlist, starts playback at
   * that index and binds the service. DELETED shows a toast only for this playlist's URIs, and
   * STATUS_CHANGE redraws the list.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(str))
      {
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
      else if ((!"com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(str)) && (!"com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(str)))
      {
        if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(str))
        {
          String str1 = paramIntent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
          if ((str1 != null) && (str1.length() > 0) && (playlist != null) && (playlist.indexOfUri(str1) != -1)) {
            Toast.makeText(Podcast25715.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
        else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(str))
        {
          String str2 = paramIntent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
          // Loads of other cache files are ignored; only this screen's file triggers a sync.
          if ((str2 != null) && (str2.equals("Podcast25715_cache.dat")))
          {
            if (cacheTask != null) {
              cacheTask.cancel(true);
            }
            cacheTask = new CacheUpdateTask();
            if (cacheTask != null) {
              cacheTask.execute(new Void[0]);
            }
            RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
            if (localAdapter != null) {
              localAdapter.notifyDataSetChanged();
            }
          }
        }
        else if ((!"com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(str))
                && ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(str)))
        {
          String str3 = paramIntent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
          if ((str3 != null) && (str3.length() > 0)) {
            Toast.makeText(Podcast25715.this, str3, Toast.LENGTH_LONG).show();
          }
        }
      }
      else
      {
        String str4 = paramIntent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
        if ((str4 != null) && (str4.length() > 0))
        {
          int n;
          if (playlist != null) {
            n = playlist.indexOfUri(str4);
          } else {
            n = -1;
          }
          // A URI not found in this playlist, or a missing AUTOPLAY extra, starts nothing.
          if ((n != -1) && (paramIntent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false)))
          {
            if (audioService != null)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
              audioService.setAutoPlay(true);
            }
            Intent localIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, Podcast25715.this, AudioService.class);
            localIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", n);
            localIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
            startService(localIntent);
            bindAudioService();
          }
        }
      }
    }
  }
  
  /**
   * All broadcasts are ignored unless the service is playing this playlist, so another playlist's
   * playback does not move this screen's progress bar or status text.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (isPlayingPlaylist())
      {
        if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(str))
        {
          paramIntent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
          paramIntent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(str))
        {
          if (progressBar != null)
          {
            int i = paramIntent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
            progressBar.setProgress(i);
            setCurrentTimeText(TimeFormatter.formatTime(i));
          }
        }
        else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
        {
          // The now-playing text is not shown on this screen.
        }
        else if ((!"com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(str))
                && ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(str)))
        {
          String str1 = paramIntent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
          if (str1 != null) {
            setStatusText(str1);
          }
        }
      }
    }
  }
  
  /**
   * Reconciles cache entries with the disk and the player. A complete entry is marked incomplete
   * when storage is unmounted or its file is gone. QUEUED entries are requested again while the
   * network is up. PLAYING or STREAMING entries that are not the service's current item become
   * STOPPED, and the current item gets STREAMING, PLAYING or PAUSED. doInBackground runs off the
   * main thread, and it returns true if any entry changed.
   */
  final class CacheUpdateTask
    extends AsyncTask
  {
    public CacheUpdateTask() {}
    
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      boolean bool1;
      final Playlist playlist = Podcast25715.this.playlist;
      if ((playlist != null) && (audioCacheService != null))
      {
        boolean bool2 = StorageChecker.isAvailable();
        boolean bool3 = StorageChecker.canDownload();
        if (audioService != null)
        {
          boolean bool4 = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem localAudioItem = bool4 ? audioService.getCurrentItem() : AudioItem.empty();
          int m = playlist.size();
          bool1 = false;
          // isCancelled is checked on every item, so a cancel from onStop ends the pass early.
          for (int k = 0; (k < m) && (!isCancelled()); k++)
          {
            AudioItem localAudioItem2 = playlist.getItem(k);
            if (localAudioItem2 != null)
            {
              String str1 = localAudioItem2.uri;
              boolean bool5 = localAudioItem2.isSameAs(localAudioItem);
              if (audioCacheService.isCached(str1))
              {
                CacheItem localCacheItem = audioCacheService.getItem(str1);
                if ((localCacheItem.complete) && ((!bool2) || (!isCachedFileOnDisk(str1))))
                {
                  audioCacheService.setComplete(str1, false);
                  bool1 = true;
                }
                CacheItem.CacheState localStatus = localCacheItem.state;
                if ((bool3) && (localStatus == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream())) {
                    audioCacheService.requestDownload(localAudioItem2.uri, false, false);
                  }
                }
                else if (((localStatus == CacheItem.CacheState.PLAYING) || (localStatus == CacheItem.CacheState.STREAMING)) && ((!bool4) || (!bool5)))
                {
                  // When the service plays another playlist, bool4 is false and every PLAYING or
                  // STREAMING entry here becomes STOPPED.
                  audioCacheService.setStatus(str1, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }
              if ((bool4) && (bool5))
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    audioCacheService.setStatus(str1, CacheItem.CacheState.STREAMING);
                    bool1 = true;
                  }
                  else
                  {
                    audioCacheService.setStatus(str1, CacheItem.CacheState.PLAYING);
                    bool1 = true;
                  }
                }
                else if (audioService.isPaused())
                {
                  audioCacheService.setStatus(str1, CacheItem.CacheState.PAUSED);
                  bool1 = true;
                }
              }
            }
          }
        }
        else
        {
          // With no bound audio service, only the on-disk check runs.
          int j = playlist.size();
          bool1 = false;
          for (int i = 0; (i < j) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = playlist.getItem(i);
            if (localAudioItem != null)
            {
              String str2 = localAudioItem.uri;
              if ((audioCacheService.isCached(str2)) && (audioCacheService.getItem(str2).complete) && ((!bool2) || (!isCachedFileOnDisk(str2))))
              {
                audioCacheService.setComplete(str2, false);
                bool1 = true;
              }
            }
          }
        }
      }
      else
      {
        if (playlist != null) {
          AudioCacheService localAudioCacheService = audioCacheService;
        }
        bool1 = false;
      }
      return new Boolean(bool1);
    }
    
    protected final void onCancelled() {}
    
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // The list is redrawn only when something changed and the task was not cancelled.
      if ((!isCancelled()) && (localBoolean) && (recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
