/*
 * Shows a podcast episode list in a RecyclerView and drives its playback through a bound audio
 * service and a bound download-cache service. onStart binds both services and registers four
 * broadcast receivers, and onStop unbinds and unregisters them. The playlist is built straight
 * from resource arrays or, when expandable, loaded or expanded by a playlist manager service. The
 * manager reports back by broadcast, and PlaylistManagerReceiver then swaps the new list in and
 * syncs it with the audio service. A background CacheUpdateTask matches each cache entry's state
 * to the disk and the player, and context-menu group ids route row actions to playback, download,
 * ringtone and track-info requests.
 */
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

public class Podcast25715
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  /**
   * Static and false as set here. When true, onCreateContextMenu2 adds the download entries
   * (groups 11 and 12) for remote items that can still be enqueued.
   */
  private static boolean downloadOptionsEnabled = false;
  /**
   * Shared by every instance of this screen. isParentReachable asks it about the "material" theme.
   */
  private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();
  /**
   * -1 means not yet looked up. onCreate fills it from ActivityIndexHelper.findActivityIndex, and
   * both share paths pass it to getActivityTitle for the fallback text.
   */
  int accentColor = -1;
  /**
   * Assigned when audioConnection connects and set to null only in onDestroy, so it can outlive
   * the binding. Nearly every caller null-checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * cacheBindRequested is set when bindService is called and cacheBound when the connection
   * arrives. onStop unbinds if either is set, so a bind still in flight is released too.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Holds the latest reconcile task. Each place that starts one first cancels the previous one,
   * and onStop cancels it and clears the field.
   */
  private CacheUpdateTask cacheTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog. It is reset to 0 for each new info, saved in
   * onSaveInstanceState while the dialog shows, and reapplied by onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * These texts feed dialog 2. fillTrackInfo writes them, onSaveInstanceState and onCreate carry
   * them across recreation, and an empty or null field hides its row.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info the progress dialog (id 3) is fetching. A non-null value is parcelled into the
   * saved state and makes onCreate treat track info as pending.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch. It is cancelled by the progress dialog's cancel handler and by
   * onDestroy, and cleared by showTrackInfo and resetTrackInfo.
   */
  Cancellable pendingTask;
  /**
   * Restored from and written back to the instance state. isNewFailure compares a stream's uri
   * with it, and a match makes onPrepareDialog skip the fetch and show empty metadata.
   */
  volatile String lastFailedSource;
  /**
   * True when the resource arrays describe a list that the manager service must load or expand. It
   * gates the load in onCreate, the refresh in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshAdapter call or audio connection starts track 0 and then clears it.
   * onCreate resets it to false.
   */
  private boolean refreshPending;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The options-menu refresh item. It is null before the menu is built or when the menu has no
   * refresh entry, and showRefreshProgress then defers to refreshIndicatorPending.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made while refreshMenuItem was null. onCreateOptionsMenu replays
   * it, and it survives recreation through the saved state.
   */
  private boolean refreshIndicatorPending;
  /**
   * Whether the refresh action stays in the options menu. onCreate sets it when the playlist is
   * expandable.
   */
  private boolean needRefresh;
  /**
   * True while dialog 2 is meant to be up. Its OK and cancel handlers clear it, and it is saved so
   * the dialog content and scroll can be restored.
   */
  boolean showingTrackInfo;
  /**
   * The list shown by the adapter. It is replaced wholesale by PlaylistManagerReceiver, and by the
   * audio connection when the service already holds the same playlist.
   */
  private Playlist playlist;
  private CacheListing adapterSource;
  private SeekBar progressBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarColor;
  private String statusText;
  /**
   * A pending sound request code (1 ringtone, 2 notification, 3 alarm) and its row. They are kept
   * across the permission dialogs and results, and -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlaybackMode playMode = PlaybackMode.STREAM;
  /**
   * Created lazily on the first repeat message and reused for every later one, with only its text
   * changed.
   */
  private Toast toast = null;
  
  private int lastSwatchColor = -536870913;
  private int defaultSwatchColor = -536870913;
  
  /**
   * audioBindRequested keeps bindAudioService from binding a second time before the connection
   * arrives. onStop unbinds when either flag is set.
   */
  private boolean audioBound = false;
  private boolean audioBindRequested = false;
  
  /**
   * Feature switches, all false as set here. Context-menu groups 1 to 3 and 4 do nothing unless
   * the matching flag is true, and shareActionEnabled false removes the share item from the
   * options menu.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareActionEnabled = false;
  
  /**
   * Flipped by the blinker on each run, so the time label alternates between shown and hidden.
   */
  private boolean timeVisible = false;
  /**
   * Created with the activity on the main thread. Info callbacks post dialog work to it, so
   * removeDialog and showDialog run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read at the end of onCreate, or -1 if no display was found.
   */
  private int displayRotation = -1;
  
  /**
   * Keeps the audio service and this screen's playlist in step each time the binding is made.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      audioBound = true;
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service holds a non-empty list that isSamePlaylist of ours, we adopt its instance
        // so both share one object and current index. If it holds none or an empty list, ours is
        // pushed to it. A different non-empty list in the service is left alone.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
        }
        // Cache states depend on which item the service is on, so each connection starts a fresh
        // reconcile and cancels the older task first.
        if (cacheTask != null) {
          cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        if (cacheTask != null) {
          cacheTask.execute(new Void[0]);
        }
        // A playback request made before the service connected (refreshPending) is carried out
        // here, starting at track 0.
        if (refreshPending)
        {
          playTrack(0);
          refreshPending = false;
        }
      }
      // Rebuilds the options menu so onPrepareOptionsMenu can decide on go-to-current-track now
      // that the service is known.
      supportInvalidateOptionsMenu();
    }
    
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      audioBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      cacheBound = true;
      // Passes this screen's cache file name. A LOADED broadcast carrying the same name makes
      // AudioCacheServiceReceiver run another reconcile.
      audioCacheService.playAudio("Podcast25715_cache.dat");
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
        audioService.setAutoPlay(true);
      }
      // The adapter reads download states from the cache service, so the service is handed over as
      // soon as it connects, and then a reconcile starts.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(audioCacheService);
      }
      if (cacheTask != null) {
        cacheTask.cancel(true);
      }
      cacheTask = new CacheUpdateTask();
      if (cacheTask != null) {
        cacheTask.execute(new Void[0]);
      }
    }
    
    public final void onServiceDisconnected(ComponentName name)
    {
      // The adapter gets null so its rows stop reading from the disconnected service.
      cacheBound = false;
      adapterSource = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(null);
      }
    }
  };
  
  /**
   * Blinks the current-time label. Each run is a no-op until currentTimeView has been looked up.
   */
  private RepeatingTask blinker = new RepeatingTask(new Runnable()
  {
    public final void run()
    {
      if (currentTimeView != null)
      {
        // The view is shown when timeVisible was true and then the flag flips, so successive runs
        // alternate: shown, hidden, shown.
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
   * Copies the service position into progressBar and the time label, then reschedules itself every
   * 1000 ms while the service reports playing. It stops once playback stops, once progressBar is
   * null (onStop clears it), or when prepareTrackInfo removes it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (audioService != null) {
        if (progressBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the service has no position: the bar is set to -1 and the label shows 0:00.
          if (position != -1)
          {
            progressBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          }
          else
          {
            progressBar.setProgress(position);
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
  private String buildNowPlayingText(AudioItem item)
  {
    String text;
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        int hasArtist;
        if ((artist != null) && (artist.length() > 0)) {
          hasArtist = 1;
        } else {
          hasArtist = 0;
        }
        int hasAlbum;
        if ((album != null) && (album.length() > 0)) {
          hasAlbum = 1;
        } else {
          hasAlbum = 0;
        }
        int hasDate;
        if ((date != null) && (date.length() > 0)) {
          hasDate = 1;
        } else {
          hasDate = 0;
        }
        // With none of artist, album or date, the title stays bare: "Ep 1" becomes "Ep 1 "
        // followed by the URI.
        if ((hasArtist != 0) || (hasAlbum != 0) || (hasDate != 0))
        {
          String titleWithDetails = title + " (";
          if (hasArtist != 0)
          {
            titleWithDetails = titleWithDetails + artist;
            if (hasAlbum != 0) {
              titleWithDetails = titleWithDetails + ", " + album;
            }
            if (hasDate != 0) {
              // Only an abbreviated date appears.
              titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasAlbum != 0)
          {
            // Album leads when there is no artist. Album "S1" with no date gives "Ep 1 (S1)".
            titleWithDetails = titleWithDetails + album;
            if (hasDate != 0) {
              titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasDate != 0)
          {
            titleWithDetails = titleWithDetails + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title = titleWithDetails + ")";
        }
        // A non-empty title gets one space before the URI, and item.uri is appended as it is.
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      }
      else
      {
        // Without a title the URI alone is used. If the URI is empty too, text stays empty and the
        // method returns "" instead of the formatted string.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    }
    else
    {
      text = "";
    }
    return text.length() > 0 ? getString(R.string.listening_to, new Object[] { text }) : "";
  }
  
  /**
   * Stores the request so it survives the permission round-trip. If permission is missing, it asks
   * for WRITE_EXTERNAL_STORAGE, through a rationale dialog when the system advises one; if already
   * granted, it calls setAsSound at once. Codes 1, 2 and 3 map to sound types 1, 2 and 4, so an
   * alarm request (3) for row 5 calls setAsSound(5, 4). A system prompt's answer returns to
   * onRequestPermissionsResult with the same code.
   */
  private void checkStoragePermissionAndSave(int requestCode, int itemId)
  {
    pendingRequestCode = requestCode;
    pendingItemId = itemId;
    // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is not held
    // yet.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            // -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Only OK goes on to the system
            // prompt, using the stored code; every other answer drops the pending request.
            switch (which)
            {
            case -2: 
              pendingRequestCode = -1;
              pendingItemId = -1;
              break;
            case -1: 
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
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingItemId = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
      case 1: 
        setAsSound(itemId, 1);
        break;
      case 2: 
        setAsSound(itemId, 2);
        break;
      case 3: 
        setAsSound(itemId, 4);
        break;
      default: 
        break;
      }
      // Cleared here because no permission result will follow for this request.
      pendingRequestCode = -1;
      pendingItemId = -1;
    }
  }
  
  /**
   * Asks the playlist manager to load the saved JSON playlist, passing the given maximum age.
   * onCreate and onRestart pass 86400000 ms, which is 24 hours; onCreate passes 0 while track info
   * is being restored. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast to PlaylistManagerReceiver.
   */
  private void startPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.action.LOAD", null, this, Podcast25715_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25715_playlist.json");
    intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Called with a finished fetch's result. It clears the request at once, then on the main thread
   * removes progress dialog 3, fills the fields and opens dialog 2 scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewFailure(item.uri);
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
  
  /**
   * Makes the next info dialog open at the top.
   */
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
   * Applies the mode to the service and the playlist, then stores its enum name under REPEAT_MODE
   * in the named preferences file. message may be null, as it is from the options menu, and then
   * no toast appears.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667300.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously on the calling thread.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0) && (message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * With stream metadata, the current song goes under the item title after a blank line ("Show",
   * blank line, "Song"), and the Shoutcast block lists status, listeners, peak, maximum and
   * bitrate, one per line. Without metadata only the item title is used and the Shoutcast text is
   * emptied. Artist, album and year are cleared in both cases, which hides those rows in
   * onPrepareDialog.
   */
  private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
  {
    // The comparison with StreamMetadata.empty() is by reference, so only that exact instance
    // counts as empty.
    if ((metadata != null) && (metadata != StreamMetadata.empty()))
    {
      String newline = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = (item.title + newline + newline + metadata.getSongTitle());
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
              .append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline)
              .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) })).append(newline)
              .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) })).append(newline)
              .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) })).append(newline)
              .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) })).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * Both buttons share listener, which tells them apart by its which argument. A cancel, such as
   * the back key, goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * True only when the cache service field is set, uri is non-empty and a file exists at the path
   * the cache service gives. CacheUpdateTask uses it to demote complete entries.
   */
  private boolean isCachedFileOnDisk(String uri)
  {
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(audioCacheService.getFilePath(uri)).exists());
  }
  
  /**
   * False for a null uri or one equal to lastFailedSource. While lastFailedSource is null, any
   * non-null uri counts as new.
   */
  private boolean isNewFailure(String uri)
  {
    return (uri != null) && (!uri.equals(lastFailedSource));
  }
  
  /**
   * On OK, opens the system screen for this package's system-settings access with request code 50.
   * onActivityResult then rechecks access and, if granted, continues into
   * checkStoragePermissionAndSave with the stored request.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemId)
  {
    pendingRequestCode = requestCode;
    pendingItemId = itemId;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2: 
          pendingRequestCode = -1;
          pendingItemId = -1;
          break;
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev245803.app667300"));
          startActivityForResult(intent, 50);
          break;
        default: 
          pendingRequestCode = -1;
          pendingItemId = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    });
  }
  
  // Hands the newly loaded playlist to the audio service, keeping the track it is currently on.
  private void adoptPlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // If the service's list differs from the field playlist, the service's list must at least
        // be the same playlist as newPlaylist, or nothing changes. In that case the current track
        // is carried over.
        if (!servicePlaylist.isEqualTo((Object)playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted only when its item matches what the service is playing.
          // Otherwise the playing item is searched in the new list with indexOf and then
          // indexOfUri; a service on index 3 whose playing item is now at index 5 gives 5.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index not valid in the new list, such as -1 when the item is gone, leaves the new
          // list's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Reached both when the lists are equal and after the index mapping, so the player state
        // is copied in either case.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      // When the service held no list, the new one is pushed with no index mapping or state copy.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }
  
  /**
   * Keeps the text for onSaveInstanceState and looks the title view up lazily, because playTrack
   * and onStop reset the view to null.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  
  /**
   * Moves the playlist to position, then sends the service a play intent for that index. Nothing
   * is sent when the adapter has no item at position or audioService is null. If the service
   * object is known but not bound, the same intent is used to bind again.
   */
  private void playTrack(int position)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(position);
    } else {
      item = null;
    }
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", position);
      if (audioCacheService != null)
      {
        // A saved cache progress of 0 or more is passed as SEEK_TO; a negative value adds no
        // extra.
        int progress = audioCacheService.getProgress(item.uri);
        if (progress >= 0) {
          intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", progress);
        }
      }
      startService(intent);
      // Dropped so setStatusText looks the view up again.
      trackTitleView = null;
      if (!audioBound)
      {
        audioBindRequested = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
    }
  }
  
  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid and
   * the item is not a live stream, and shows a toast for whichever check fails. A ringtone (type
   * 1) is refused when the phone type is 0 (PHONE_TYPE_NONE). Otherwise SetRingtoneService gets
   * the item, the playlist folder and the type, and its outcome returns as a broadcast to
   * SetRingtoneReceiver.
   */
  private void setAsSound(int index, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem;
        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        } else {
          audioItem = null;
        }
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
          }
          else
          {
            // phoneEnabled is 0 only when a TelephonyManager exists and reports no phone radio. A
            // missing TelephonyManager counts as enabled.
            TelephonyManager telephony = (TelephonyManager)getSystemService("phone");
            int phoneEnabled;
            if ((telephony != null) && (telephony.getPhoneType() == 0)) {
              phoneEnabled = 0;
            } else {
              phoneEnabled = 1;
            }
            if ((phoneEnabled == 0) && (type == 1))
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Maps sound types 1, 2 and 4 to their labels. Any other value throws IllegalArgumentException,
   * so callers must pass one of those three.
   */
  private String getSoundTypeName(int type)
  {
    String typeName;
    switch (type)
    {
    case 1: 
      typeName = getString(R.string.ringtone);
      break;
    case 2: 
      typeName = getString(R.string.notification_sound);
      break;
    case 4: 
      typeName = getString(R.string.alarm_sound);
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }
  
  /**
   * Hands the manager a template playlist (folder, manual mode, play order, repeat off, episode
   * screen class) through the static current-playlist slot, along with the four resource array
   * ids. It asks the manager to expand the list and save it to the JSON file. The spinner starts
   * now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25715_PlaylistManager.class);
    Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(this);
    template.folder = "Podcast25715/podcast_playlist_667300_245803_25715";
    template.mode = Playlist.PlaylistMode.MANUAL;
    template.playOrder = getPlaybackOrder();
    template.repeatMode = Playlist.RepeatMode.OFF;
    template.activityClassName = "com.mivorio.dev245803.app667300.Podcast25715_Episode";
    Podcast25715_PlaylistManager.setCurrentPlaylist(template.build());
    intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25715_track_files);
    intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25715_track_titles);
    intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25715_track_descriptions);
    intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25715_track_types);
    intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25715_playlist.json");
    intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }
  
  /**
   * Creates the adapter on first use and afterwards only swaps its playlist and cache, so one
   * adapter instance serves the screen. It then scrolls to the row saved by saveListState (0 if
   * none) and handles a pending start request.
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
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCache(audioCacheService);
        }
      }
    }
    // getPreferences(0) is this activity's private preferences file, the same one saveListState
    // writes listIndex to.
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Track 0 starts only if the service is stopped, or paused while holding a different list. A
    // paused copy of this list is left as it is.
    if ((refreshPending) && (playlist != null) && (audioService != null))
    {
      boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!serviceHasPlaylist))) {
        playTrack(0);
      }
      refreshPending = false;
    }
  }
  
  private Playlist.PlayOrder getPlaybackOrder()
  {
    Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
    if (playOrder == null)
    {
      if (playlist != null) {
        playOrder = playlist.playOrder;
      } else if (audioService != null) {
        playOrder = audioService.getPlayOrder();
      } else {
        playOrder = Playlist.PlayOrder.SEQUENTIAL;
      }
    }
    return playOrder;
  }
  
  /**
   * Stores the first fully visible row, writing -1 (no row fully visible) as 0, plus the
   * playlist's player-state name and current index. refreshAdapter reads listIndex back.
   */
  private void saveListState()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Looks the time label up lazily the first time it is needed.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * True when the service's list isSamePlaylist of ours. The transport buttons and
   * AudioServiceReceiver use it to tell whether service events concern this screen.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
   * Before API 23 there is no runtime grant for changing system settings, so access counts as
   * allowed.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Replaces the refresh item with an indeterminate progress view. If the menu is not built yet,
   * the request is deferred through refreshIndicatorPending for onCreateOptionsMenu to replay.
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
  
  /**
   * Restores the refresh icon when the item exists and drops any deferred request.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View)null);
    }
    refreshIndicatorPending = false;
  }
  
  /**
   * The SAVE intent carries only the file name, so the list itself goes through the manager's
   * static current-playlist slot first. The manager answers with PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.action.SAVE", null, this, Podcast25715_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25715_playlist.json");
    Podcast25715_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Binds with a START action and player type 2. The guard stops calls from onStart and the
   * download receiver from binding twice.
   */
  private void bindAudioService()
  {
    if ((!audioBound) && (!audioBindRequested))
    {
      audioBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
  }
  
  /**
   * Negative positions are ignored. The episode screen reads the playlist from the manager, so it
   * is set before the screen is started through AdLoader.showInterstitial.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position >= 0)
    {
      Intent intent = new Intent(this, Podcast25715_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", position);
      Podcast25715_PlaylistManager.setCurrentPlaylist(playlist);
      AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }
  }
  
  /**
   * Group ids set here are the cases in onContextItemSelected, and the item id is the row
   * position. Items that can be downloaded but are not yet cached get download and stream entries.
   * Other items get play, pause, stop and delete, based on playlist.playerState.
   */
  @Override
  public final void onCreateContextMenu2(ContextMenu menu, int index)
  {
    int isCurrentTrack = 1;
    if ((playlist != null) && (playlist.isValidIndex(index)))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null)
      {
        // Remote, downloadable items that are not downloaded yet get the download and stream
        // entries. Local, downloaded or non-downloadable items go to the plain play controls in
        // the else branch.
        if ((item != null) && (item.isDownloadable()) && (!item.isLocal()) && (!audioCacheService.isDownloaded(item.uri)))
        {
          if (downloadOptionsEnabled)
          {
            String enqueueUri = item.uri;
            CacheItem.CacheState enqueueState;
            int canBeEnqueued;
            // Enqueueing is offered in any state except QUEUED, DOWNLOADING, DOWNLOADED and
            // PLAYING. Download-and-play is also left out while the item streams.
            if ((audioCacheService != null) && ((enqueueState = audioCacheService.getStatus(enqueueUri)) != CacheItem.CacheState.QUEUED) && (enqueueState != CacheItem.CacheState.DOWNLOADING)
                    && (enqueueState != CacheItem.CacheState.DOWNLOADED) && (enqueueState != CacheItem.CacheState.PLAYING)) {
              canBeEnqueued = 1;
            } else {
              canBeEnqueued = 0;
            }
            if (canBeEnqueued != 0)
            {
              if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
          }
          String downloadingUri = item.uri;
          if ((audioCacheService != null) && (audioCacheService.getStatus(downloadingUri) == CacheItem.CacheState.DOWNLOADING)) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
          }
          String streamUri = item.uri;
          CacheItem.CacheState cacheState;
          int canBeStreamed;
          // Stream is offered unless the item is already streaming, downloading, downloaded or
          // playing.
          if ((audioCacheService != null) && ((cacheState = audioCacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING)
                  && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING)) {
            canBeStreamed = 1;
          } else {
            canBeStreamed = 0;
          }
          if (canBeStreamed != 0) {
            menu.add(14, index, 0, R.string.audio_context_menu_stream);
          }
          // isCurrentTrack stays 1 only when the service plays this playlist and this row is its current track.
          if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!playlist.isCurrentIndex(index))) {
            isCurrentTrack = 0;
          }
          // In this branch pause and stop follow the live service state; in the else branch they
          // follow playlist.playerState.
          if ((isCurrentTrack != 0) && (audioService.isPlaying())) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
          }
          if ((isCurrentTrack != 0) && ((audioService.isPlaying()) || (audioService.isPaused())))
          {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            if ((audioService != null) && (audioService.getPosition() > 0)) {
              menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(item.uri) > 0)
          {
            // Any other row shows rewind only when the cache holds a saved position above 0.
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!playlist.isCurrentIndex(index))) {
            isCurrentTrack = 0;
          }
          AudioService.PlayerState playerState = playlist.playerState;
          // Play is offered unless this row is the current track and the saved state is Playing,
          // so a paused or stopped current track can be played again.
          if ((isCurrentTrack == 0) || (playerState != AudioService.PlayerState.Playing)) {
            menu.add(15, index, 0, R.string.audio_context_menu_play);
          }
          if (isCurrentTrack != 0)
          {
            if ((playerState == AudioService.PlayerState.Playing) || (playerState == AudioService.PlayerState.Preparing)) {
              menu.add(16, index, 0, R.string.audio_context_menu_pause);
            }
            if (playerState != AudioService.PlayerState.Stopped) {
              menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            if ((audioService != null) && (audioService.getPosition() > 0)) {
              menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only for items the cache reports as downloaded.
          if ((item != null) && (audioCacheService.isDownloaded(item.uri))) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Share is added for any valid row once shareEnabled is on, independent of the cache
      // service.
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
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
  
  /**
   * Answered by the shared themeHelper for the "material" theme.
   */
  protected boolean isParentReachable()
  {
    return themeHelper.isReachable(this, "material");
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request 50 comes from requestWriteSettingsPermission. Its result code is ignored and
   * canWriteSettings is checked directly, then the stored request resumes at the storage step.
   * Other codes only reach the superclass.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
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
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      // Play resumes the playlist's current index (0 without a playlist) on the service, with
      // player type 2.
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
          startService(intent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // Prev and next go to the service when it plays this list. Otherwise they only move the
        // playlist's current index and redraw the rows.
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (getPlaybackOrder() == Playlist.PlayOrder.SEQUENTIAL)
        {
          Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each step;
        // ONE_TRACK goes to ALL_TRACKS. Without a playlist the cycle starts from OFF.
        Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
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
   * The item id is the row position set in onCreateContextMenu2 and the group id selects the
   * action. A position of -1 and unknown groups go to the superclass. Handled groups return true
   * even when a guard skipped the action.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent shareIntent = null;
    int position = item.getItemId();
    boolean result;
    if (position != -1)
    {
      switch (item.getGroupId())
      {
      // Groups 1 to 3 need system-settings access first and storage permission second. Both steps
      // carry the request through pendingRequestCode and pendingItemId.
      case 1: 
        if (ringtoneEnabled)
        {
          if (canWriteSettings()) {
            checkStoragePermissionAndSave(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2: 
        if (notificationEnabled)
        {
          if (canWriteSettings()) {
            checkStoragePermissionAndSave(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3: 
        if (alarmEnabled)
        {
          if (canWriteSettings()) {
            checkStoragePermissionAndSave(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4: 
        if (shareEnabled)
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              String text = buildNowPlayingText(audioItem);
              // An empty text, meaning neither title nor URI, falls back to "listening to" plus
              // the activity title.
              String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { ActivityIndexHelper.getActivityTitle(this, accentColor) }) : text;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case 6: 
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            audioItem.type.isLiveStream();
            // Showing dialog 3 makes onPrepareDialog start the fetch for pendingTrackItem.
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 11: 
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
          {
            if (audioCacheService != null)
            {
              // With the cache service connected, the download request goes to it directly.
              // Otherwise a DOWNLOAD intent starts the service with AUTOPLAY true, and
              // AudioCacheServiceReceiver starts playback when the DOWNLOADED broadcast carries
              // AUTOPLAY true.
              audioCacheService.requestDownload(audioItem.uri, false, true);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
          }
        }
        break;
      case 12: 
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
          {
            if (audioCacheService != null)
            {
              // Same path as group 11 but with autoplay false, so the item is only downloaded.
              audioCacheService.requestDownload(audioItem.uri, false, false);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case 13: 
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14: 
        // Stream and play both go through playTrack, which also passes a saved seek position.
        playTrack(position);
        break;
      case 15: 
        playTrack(position);
        break;
      case 16: 
        // Pause and stop apply only when the row is the service's current track in this list.
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
        {
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17: 
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
        {
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18: 
        if ((audioService != null) && (playlist != null))
        {
          int updatedAdapter;
          // For the current track, rewind seeks the player to 0 and clears the saved cache
          // position. For any other row only the saved position is cleared. Nothing changes, and
          // no redraw happens, when that row is not current and the cache service is null.
          if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
          {
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            updatedAdapter = 1;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            updatedAdapter = 1;
          }
          else
          {
            updatedAdapter = 0;
          }
          if (updatedAdapter != 0)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: 
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              // Deletion goes to the connected cache service or, if it is null, to a DELETE
              // intent. A DELETED broadcast then shows a toast when the URI is in this list.
              audioCacheService.deleteDownload(audioItem.uri);
            }
            else
            {
              Intent deleteIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default: 
        return super.onContextItemSelected(item);
      }
      result = true;
    }
    else
    {
      result = super.onContextItemSelected(item);
    }
    return result;
  }
  
  public void onCreate(Bundle savedState)
  {
    super.onCreate(savedState);
    setToolbarTitle(R.string.Podcast25715_activity_title);
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The lookup runs only while accentColor is still -1.
    if (accentColor == -1) {
      accentColor = ActivityIndexHelper.findActivityIndex(this);
    }
    boolean trackInfoPending;
    if (savedState != null)
    {
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      boolean wasShowingTrackInfo = showingTrackInfo;
      lastFailedSource = savedState.getString("LastBad7Html");
      pendingTrackItem = ((AudioItem)savedState.getParcelable("GettingTrackInfo"));
      // A restored in-flight request counts as showing track info, so the load below passes a max
      // age of 0 instead of one day.
      trackInfoPending = pendingTrackItem != null ? true : wasShowingTrackInfo;
      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      statusText = savedState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      refreshIndicatorPending = savedState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    refreshPending = false;
    // If the manager is already loading or expanding, no new request is made. The flags are
    // recomputed only on a fresh start, the spinner is restored while an expansion runs, and the
    // list arrives later through PlaylistManagerReceiver.
    if (!Podcast25715_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25715_track_types, R.array.Podcast25715_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        startPlaylistLoad((!showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        // A fixed list is built straight from the four resource arrays and shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast25715/podcast_playlist_667300_245803_25715";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast25715_track_files, R.array.Podcast25715_track_titles, R.array.Podcast25715_track_descriptions, R.array.Podcast25715_track_types);
        resourceBuilder.mode = Playlist.PlaylistMode.MANUAL;
        resourceBuilder.playOrder = getPlaybackOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25715_Episode";
        playlist = resourceBuilder.build();
        refreshAdapter();
      }
    }
    else
    {
      if (savedState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25715_track_types, R.array.Podcast25715_track_files);
        needRefresh = playlistExpandable;
      }
      if (Podcast25715_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume on this
    // screen.
    setVolumeControlStream(3);
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }
  
  /**
   * Dialog 2 wraps trackInfoView, which onPrepareDialog fills each time it is shown. Dialog 3 is
   * an indeterminate progress dialog whose cancel stops the fetch.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancel does nothing when no task is pending, for example when the fetch has already
          // finished.
          if (pendingTask != null)
          {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default: 
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareActionEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(2);
        if (item != null)
        {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // refreshMenuItem is kept only when the refresh action is wanted, and a spinner request made
    // before the menu existed is replayed now.
    if (needRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshIndicatorPending) {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  /**
   * Cancels any running info fetch and drops the service reference.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int handled;
    switch (item.getItemId())
    {
    case R.id.preferences: 
      startActivity(new Intent(this, PodcastPreferences.class));
      handled = 1;
      break;
    case R.id.share: 
      String text = "";
      // With an active service, the share text is "listening to" its track title (unless it is the
      // no-track label) followed by the current item's URI. Otherwise the text comes from the
      // playlist's current item through buildNowPlayingText.
      if ((audioService != null) && (audioService.isActive()))
      {
        String trackTitle = audioService.getTrackTitle();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { trackTitle });
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null)
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { ActivityIndexHelper.getActivityTitle(this, accentColor) }) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = 1;
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = 1;
      break;
    case R.id.refresh: 
      // The scroll position is saved first because the expanded list comes back through
      // refreshAdapter, which restores it.
      saveListState();
      expandPlaylist();
      handled = 1;
      break;
    case R.id.shuffle_mode_on: 
      Playlist.PlayOrder shuffleOrder = Playlist.PlayOrder.SHUFFLE;
      handled = 0;
      break;
    case R.id.shuffle_mode_off: 
      Playlist.PlayOrder sequentialOrder = Playlist.PlayOrder.SEQUENTIAL;
      handled = 0;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = 1;
      }
      else
      {
        handled = 0;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = 1;
      }
      else
      {
        handled = 0;
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = 1;
      }
      else
      {
        handled = 0;
      }
      break;
    case R.id.goto_current_track: 
      // Same hand-off as onItemClick, without the interstitial. It is done only when the service
      // plays this list and a current index exists.
      if ((playlist != null) && (audioService != null))
      {
        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        if ((serviceHasPlaylist) && (index != -1))
        {
          Intent episodeIntent = new Intent(this, Podcast25715_Episode.class);
          episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          episodeIntent.putExtra("TRACK_INDEX", index);
          Podcast25715_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(episodeIntent);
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
      handled = 1;
      break;
    default: 
      handled = 0;
      break;
    }
    // Items left unhandled, including the two shuffle items, fall through to the superclass.
    return (handled != 0) || (super.onOptionsItemSelected(item));
  }
  
  /**
   * Saves the scroll row and player state on every pause. retainingConfig is cleared here and set
   * again by onRetainCustomNonConfigurationInstance.
   */
  protected void onPause()
  {
    super.onPause();
    saveListState();
    retainingConfig = false;
  }
  
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each optional field shows its heading, divider and text only when non-empty and hides all
      // three otherwise. A missing title shows a placeholder instead.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out. The saved
              // offset is restored only when a description exists.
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
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Each time dialog 3 is prepared, a fetch starts for pendingTrackItem, and the item decides
      // the kind: stream metadata, an asset file descriptor, or a remote file.
      final AudioItem track = pendingTrackItem;
      if (track != null)
      {
        if (track.type.isLiveStream())
        {
          // A stream whose uri equals the last failed source is not fetched again; the dialog
          // shows with empty metadata.
          if (isNewFailure(track.uri))
          {
            pendingTrackItem = track;
            Podcast25715StreamInfoListener listener = new Podcast25715StreamInfoListener(this, track);
            RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
            pendingTask = task;
            task.execute(new String[] { track.uri });
          }
          else
          {
            showTrackInfo(track, StreamMetadata.empty());
          }
        }
        else
        {
          pendingTrackItem = track;
          OnTrackInfoListener listener = new Podcast25715TrackInfoListener(this, track);
          if (track.isAsset())
          {
            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
            pendingTask = task;
            try
            {
              String trackUri = track.uri;
              String folder = playlist.folder;
              // Assets sit under the playlist folder when one is set: folder "a" and uri "b.mp3"
              // open "a/b.mp3".
              String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + trackUri : trackUri;
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // When the asset can't be opened, the info dialog still appears with the item's own
              // title and description.
              e.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  public final void run()
                  {
                    removeDialog(3);
                    fillTrackInfo(track, null);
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
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            pendingTask = task;
            task.execute(new String[] { track.uri });
          }
        }
      }
      else if (handler != null)
      {
        // With no item to fetch, the progress dialog is removed again.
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
  
  /**
   * go-to-current-track is visible only when the service plays this list and it has a current
   * index, the same test used when the item is chosen.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      if ((playlist != null) && (audioService != null))
      {
        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        item.setVisible((serviceHasPlaylist) && (index != -1));
      }
      else
      {
        item.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * A grant result of 0 (PERMISSION_GRANTED) runs setAsSound with the stored row, mapping codes 1,
   * 2 and 3 to types 1, 2 and 4. A denial does nothing. The pending request is cleared in every
   * case, including codes handled by the superclass.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(pendingItemId, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(pendingItemId, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(pendingItemId, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingItemId = -1;
  }
  
  /**
   * On return, an expandable list is refreshed: an EXPANDED status triggers a new expansion, and a
   * SAVED status a load with a one-day max age. Other statuses do nothing.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdLoader.onActivityRestart();
      CacheState status = Podcast25715_PlaylistManager.readStatus(this);
      if (status == CacheState.EXPANDED) {
        expandPlaylist();
      } else if (status == CacheState.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }
  
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  protected void onResume()
  {
    super.onResume();
  }
  
  /**
   * Flags that this instance is being retained across a configuration change.
   */
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Keys must match those read in onCreate. The scroll offset is read from the live dialog only
   * while it shows; otherwise no offset is saved and onCreate reads 0.
   */
  public void onSaveInstanceState(Bundle savedState)
  {
    super.onSaveInstanceState(savedState);
    if (pendingTrackItem != null) {
      savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedState.putString("LastBad7Html", lastFailedSource);
    savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedState.putString("TrackInfoTitle", trackInfoTitle);
    savedState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedState.putString("TrackInfoArtist", trackInfoArtist);
    savedState.putString("TrackInfoYear", trackInfoYear);
    savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedState.putString("TrackInfoDescription", trackInfoDescription);
    savedState.putBoolean("StartProgressWhenActionReady", refreshIndicatorPending);
    savedState.putBoolean("NeedRefreshAction", needRefresh);
    savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedState.putString("StatusText", statusText);
  }
  
  /**
   * Each binding and receiver is created only when absent, so repeated starts do not register
   * twice; onStop tears them all down.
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
      IntentFilter cacheServiceReceiverFilter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
      cacheServiceReceiverFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
      cacheServiceReceiverFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheServiceReceiverFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
      cacheServiceReceiverFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
      cacheServiceReceiverFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
      cacheServiceReceiverFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
      cacheServiceReceiverFilter.addCategory("android.intent.category.DEFAULT");
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        registerReceiver(audioCacheReceiver, cacheServiceReceiverFilter);
      }
    }
    if (audioReceiver == null)
    {
      IntentFilter serviceReceiverFilter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
      serviceReceiverFilter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceReceiverFilter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
      serviceReceiverFilter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
      serviceReceiverFilter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
      serviceReceiverFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, serviceReceiverFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneReceiverFilter = new IntentFilter("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET");
      ringtoneReceiverFilter.addAction("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR");
      ringtoneReceiverFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistManagerFilter);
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
    // Cancelled before the services are released. The task checks isCancelled between items.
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
    // onServiceDisconnected is not called for a normal unbind, so the adapter is detached from the
    // cache here.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCache(null);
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
    // Lazily found views are dropped so they are looked up again after a restart, and the null
    // progressBar also ends progressUpdater.
    trackTitleView = null;
    progressBar = null;
    hideRefreshProgress();
  }
  
  /**
   * A swatch of -1 is ignored and the previous toolbarColor is kept.
   */
  protected void onToolbarSwatchReady(int swatchColor, int titleColor)
  {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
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
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev245803.app667300.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * A loaded or expanded list replaces the shown one and is synced to the audio service. A failed
   * load falls back to expanding from resources, and an expansion error stops the spinner.
   * PLAYLIST_SAVED needs no action.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      int doSync = 1;
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Taken before playlist is replaced below. doSync stays 1 only when the service holds no
        // playlist or one that is the same as the old list. It is 0 whenever audioService is null,
        // so the audioService calls further down run only with a bound service.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          doSync = 0;
        }
        // The new list gets repeat OFF and the current play order, overriding whatever the manager
        // loaded.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder playOrder = getPlaybackOrder();
        Playlist newPlaylist = Podcast25715_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          adoptPlaylist(playlist);
          refreshAdapter();
          // Only a loaded list is saved back here. An expanded one was already saved by the
          // manager, as SAVE_AFTER_EXPANDING requested.
          savePlaylist();
          if (doSync != 0)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          doSync = 0;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder playOrder = getPlaybackOrder();
        Playlist newPlaylist = Podcast25715_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          adoptPlaylist(playlist);
          refreshAdapter();
          if (doSync != 0)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // The spinner stops even when the manager returned no list.
        hideRefreshProgress();
      }
      else if ((!"com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
              && ("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusString = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // valueOf throws IllegalArgumentException for a status name that CacheState lacks.
          CacheState status = CacheState.valueOf(statusString);
          switch (status)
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
   * STATUS_CHANGE redraws the rows and DELETED shows a toast for rows of this list. LOADED for
   * this screen's cache file reruns the reconcile and ERROR shows its message. DOWNLOADED and
   * ALREADY_IN_CACHE may start playback.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ((!"com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action)) && (!"com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action))
        {
          String deletedFileUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
          if ((deletedFileUri != null) && (deletedFileUri.length() > 0) && (playlist != null) && (playlist.indexOfUri(deletedFileUri) != -1)) {
            Toast.makeText(Podcast25715.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
        else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action))
        {
          String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
          if ((filename != null) && (filename.equals("Podcast25715_cache.dat")))
          {
            if (cacheTask != null) {
              cacheTask.cancel(true);
            }
            cacheTask = new CacheUpdateTask();
            if (cacheTask != null) {
              cacheTask.execute(new Void[0]);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        else if ((!"com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action))
                && ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)))
        {
          String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0)) {
            Toast.makeText(Podcast25715.this, message, Toast.LENGTH_LONG).show();
          }
        }
      }
      else
      {
        String downloadedFileUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
        if ((downloadedFileUri != null) && (downloadedFileUri.length() > 0))
        {
          int index;
          if (playlist != null) {
            index = playlist.indexOfUri(downloadedFileUri);
          } else {
            index = -1;
          }
          // Playback starts only for a URI in this list whose broadcast asks for autoplay. The
          // play intent goes out even when the service is not bound, and bindAudioService then
          // connects to it.
          if ((index != -1) && (intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false)))
          {
            if (audioService != null)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
              audioService.setAutoPlay(true);
            }
            Intent playIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, Podcast25715.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
            startService(playIntent);
            bindAudioService();
          }
        }
      }
    }
  }
  
  /**
   * Events are ignored unless the service plays this list. State changes redraw the rows, position
   * updates move the bar and time label, and errors appear in the track title view.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isPlayingPlaylist())
      {
        if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action))
        {
          intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
          intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action))
        {
          if (progressBar != null)
          {
            // A missing position extra reads as 0, which shows 0:00 once formatted.
            int position = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
            progressBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          }
        }
        else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          // The now-playing text is not shown on this screen.
        }
        else if ((!"com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action))
                && ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action)))
        {
          String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
          if (message != null) {
            setStatusText(message);
          }
        }
      }
    }
  }
  
  /**
   * Runs on a worker thread over each playlist item, reading the activity's fields directly, and
   * returns whether any cache entry changed; onPostExecute then redraws the rows. With the audio
   * service it also matches each entry's PLAYING, STREAMING or PAUSED state to the player. Without
   * it only the completeness check runs.
   */
  final class CacheUpdateTask
    extends AsyncTask
  {
    public CacheUpdateTask() {}
    
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      // Read once so a playlist swap on the main thread during the run does not change the list
      // being walked.
      final Playlist playlist = Podcast25715.this.playlist;
      if ((playlist != null) && (audioCacheService != null))
      {
        boolean storageAvailable = StorageChecker.isAvailable();
        boolean networkAvailable = StorageChecker.canDownload();
        if (audioService != null)
        {
          boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem current = serviceHasPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          changed = false;
          for (int k = 0; (k < count) && (!isCancelled()); k++)
          {
            AudioItem item = playlist.getItem(k);
            if (item != null)
            {
              String key = item.uri;
              boolean isCurrent = item.isSameAs(current);
              if (audioCacheService.isCached(key))
              {
                CacheItem cacheItem = audioCacheService.getItem(key);
                // A complete entry is marked incomplete when storage is unavailable or its file no
                // longer exists at the cache path.
                if ((cacheItem.complete) && ((!storageAvailable) || (!isCachedFileOnDisk(key))))
                {
                  audioCacheService.setComplete(key, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With downloading possible, queued entries for downloadable, non-live items are
                // requested again, without autoplay.
                if ((networkAvailable) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    audioCacheService.requestDownload(item.uri, false, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!serviceHasPlaylist) || (!isCurrent)))
                {
                  // When the service plays another playlist, serviceHasPlaylist is false and every
                  // PLAYING or STREAMING entry here becomes STOPPED.
                  audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state is then set from the player, overriding any change
              // above. A current track that is neither playing nor paused keeps its state.
              if ((serviceHasPlaylist) && (isCurrent))
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (audioService.isPaused())
                {
                  audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          int count = playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String key = item.uri;
              // Without the audio service only the completeness of each cached entry is checked.
              if ((audioCacheService.isCached(key)) && (audioCacheService.getItem(key).complete) && ((!storageAvailable) || (!isCachedFileOnDisk(key))))
              {
                audioCacheService.setComplete(key, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (playlist != null) {
          AudioCacheService cacheService = audioCacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }
    
    protected final void onCancelled() {}
    
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // A cancelled task does not redraw, and recyclerView is checked before use.
      if ((!isCancelled()) && (changed) && (recyclerView != null))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
