/*
 * Shows a podcast episode list in a RecyclerView through PlaylistAdapter and controls playback by
 * sending intents to AudioService, while AudioCacheService tracks each episode's download state.
 * onStart binds both services and registers four broadcast receivers; onStop saves an expandable
 * playlist, cancels the background status pass, unbinds both services and unregisters the
 * receivers. A plain playlist is built from resource arrays in onCreate. An expandable one is
 * loaded or expanded by Podcast25714_PlaylistManager, and the result arrives as a broadcast that
 * replaces the playlist field. CacheStatusTask reconciles cache entries with the player off the
 * main thread, and context menus, options menus and dialogs feed user actions into these paths.
 */
package com.mivorio.dev245803.app667300;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Podcast25714 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Static flag that gates the "download" and "download and play" entries in the item context
     * menu. While it is false, an undownloaded remote item can still be offered cancel, stream,
     * pause, stop and rewind, but not a download.
     */
    private static boolean downloadEnabled = false;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the string "material".
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Keys into the activity's private preferences, written by savePlaylistState. setupList reads
     * LIST_INDEX back to restore the list's scroll position after the adapter is set.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Passed to cacheService.playAudio when the cache service connects, and matched against the
     * FILENAME extra of LOADED broadcasts so that only this list's cache file triggers a new
     * status pass.
     */
    private static final String CACHE_FILENAME = "Podcast25714_cache.dat";
    /**
     * The keys from here on are instance-state keys: onSaveInstanceState writes them and onCreate
     * reads them back after the activity is recreated.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is the maximum age passed with a LOAD
     * request on a fresh start and from onRestart when the manager reports SAVED.
     */
    private static final long PLAYLIST_AGE = 86400000;

    /**
     * Each of these three values is used as the runtime-permission request code and as the stored
     * pendingPermissionType. saveWithPermission and onRequestPermissionsResult both map 1, 2 and 3
     * to the ringtone, notification and alarm types of RingtoneManager.
     */
    private static final int ENABLE_RINGTONE_REQUEST = 1;
    private static final int ENABLE_NOTIFICATION_REQUEST = 2;
    private static final int ENABLE_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * this value and resumes the pending ringtone request.
     */
    private static final int REQUEST_ADJUST = 50;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the list position, so these values must not collide with the literal groups 1–4, 6
     * and 11–15 that the menus also use.
     */
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int REWIND_TRACK = 18;
    private static final int DELETE_TRACK = 19;

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBinding is set just before bindService in onStart and is not cleared on connect,
     * so onStart does not bind a second time. onStop unbinds when either flag is set and then
     * clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the current CacheStatusTask. startCacheStatusTask cancels the old task before creating
     * a new one, so at most one pass refers to this field.
     */
    private CacheStatusTask loadTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The dialog's scroll offset, written back by onPrepareDialog when the dialog reopens. It is
     * reset to 0 whenever a new info dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the track-info dialog. They are filled by setTrackInfo or restored from
     * instance state, and a null or empty value hides that section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable so that a recreated
     * activity can reopen the progress dialog, and onPrepareDialog uses it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The progress dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo, removeCurrentDialog and the IOException path clear it.
     */
    Cancellable infoTask;
    /**
     * A URI for which isNewHtml answers false, so its remote stream metadata is not fetched again.
     * Being volatile, a write from any thread is seen by main-thread reads; it survives recreation
     * through instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a list that the playlist manager must load or
     * expand. It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupList call starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu has run. A spinner requested
     * before then is recorded in progressPending and applied once the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; it is true for expandable playlists
     * and is kept across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListing trackList;
    /**
     * View references looked up lazily. onStop clears trackTitleView and seekBar so that stale
     * views from a stopped screen are not written to.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * The last text shown in the title view, saved so that onCreate can show it again after
     * recreation.
     */
    private String statusText;
    /**
     * -1 means the index has not been resolved yet; onCreate fills it in through
     * ActivityIndexHelper, and the share fallback uses it to look up the activity title.
     */
    int themeColor = -1;
    /**
     * -1 in both fields means no ringtone request is waiting. They carry the request across the
     * permission dialog, the settings screen and the permission result.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItemId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so repeated taps replace the text shown instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int hiddenFlagsW = 0xDFFFFFFF;
    private int hiddenFlagsX = 0xDFFFFFFF;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneAccessPending = false;
    private boolean notificationAccessPending = false;
    private boolean alarmAccessPending = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean timeVisible = false;
    /**
     * Created during construction on the main thread, so it posts to the main looper; the
     * track-info dialog changes go through it.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate; it stays -1 if no display was returned.
     */
    private int rotationValue = -1;

    /**
     * On connect, reconciles this screen's list with the service's. If the service holds a
     * non-empty list that isSamePlaylist matches, the activity adopts the service's instance so
     * both share one cursor and state. If the service holds no list or an empty one, this list is
     * handed over. A non-matching, non-empty service list is left alone. In every case the menu is
     * rebuilt afterwards so goto-current-track follows the binding.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is reached through the binder's serviceReference; the following check
            // skips all playlist work if either the reference or this screen's playlist is null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null)
            {
                // Take over the service's playlist if it is the same one, otherwise hand ours to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        // Points the adapter at the adopted instance, so the rows render the state
                        // the service is actually changing.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                // Restarts the cache reconciliation now that audioService is available, since a
                // pass run without it only checks file completeness.
                startCacheStatusTask();

                // A refresh requested before the service was bound starts the first track here.
                if (refreshPending)
                {
                    playItem(0);
                    refreshPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, gives the cache service to the adapter so rows can show download state, asks the
     * service to load this list's cache file, turns auto-play back on when the audio service is
     * playing this same list, and starts a status pass. On disconnect, the adapter is detached so
     * rows stop reading from the lost service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The same file name is checked in AudioCacheServiceReceiver; a LOADED broadcast
            // carrying it reruns the status pass and redraws the list.
            cacheService.playAudio(CACHE_FILENAME);

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setAutoPlay(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(cacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Drops the cached listing and detaches the adapter's cache; the cacheService field
            // itself is not cleared here.
            trackList = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheListing) null);
        }
    };

    /**
     * Each run flips the visibility of the current-time view, so alternate runs show and hide it;
     * the interval is set by RepeatingTask.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and updates the seek bar and the time label. It
     * reposts itself every 1000 ms only while the service reports playing, so updates stop by
     * themselves on pause or stop, and suspendTimer can remove a pending post.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // getPosition returning -1 still sets the bar to -1 but shows "0:00" in place
                    // of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, the artist, album and formatted year are
     * added in brackets, then a space and the URI; for example, title "Ep 1" with artist "Ann" and
     * a year gives "Ep 1 (Ann, formatted-date) " plus the URI. Without a title only the URI is
     * used. If both are empty it returns "", and callers fall back to the activity title.
     */
    private String describeItem(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                title = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistExists = artist != null && artist.length() > 0;
                boolean albumExists = album != null && album.length() > 0;
                boolean yearExists = year != null && year.length() > 0;
                // The bracketed part appears only when at least one of artist, album or year is
                // non-empty, and the entries are joined with ", " in that order.
                if (artistExists || albumExists || yearExists)
                {
                    title += " (";
                    if (artistExists)
                    {
                        title += artist;
                        if (albumExists)
                        {
                            title += ", " + album;
                        }
                        if (yearExists)
                        {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (albumExists)
                    {
                        title += album;
                        if (yearExists)
                        {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (yearExists)
                    {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so the URI is always separated from it by
                // a space.
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                title = item.uri;
            }
        }

        // A non-empty result is wrapped in the listening_to format string; an empty one stays
        // empty so that callers can detect it.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Second stage of a ringtone request, after the write-settings check. The type and item are
     * stored first so that the rationale dialog and onRequestPermissionsResult can finish the job.
     * If storage permission is missing, either a rationale dialog is shown or the request goes
     * straight to the system with the type as request code. If it is granted, the type maps to a
     * RingtoneManager type and the pending fields are cleared.
     */
    private void saveWithPermission(int type, int itemId)
    {
        pendingPermissionType = type;
        pendingPermissionItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored type, not the parameter; it is the same
                                        // value unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Podcast25714.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing drops the request, so a later
                                        // permission result has nothing stale to act on.
                                        pendingPermissionType = -1;
                                        pendingPermissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionItemId = -1;
                            }
                        });
            }
            else
            {
                // The type doubles as the request code, which onRequestPermissionsResult switches
                // on.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            switch (type)
            {
                case ENABLE_RINGTONE_REQUEST:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ENABLE_NOTIFICATION_REQUEST:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ENABLE_ALARM_REQUEST:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Also reached for an unknown type, which does nothing but still clears the pending
            // request.
            pendingPermissionType = -1;
            pendingPermissionItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.action.LOAD", null,
                this, Podcast25714_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25714_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a track-info fetch by swapping the progress dialog for the info dialog. The request
     * fields are cleared at once, while the dialog work is posted to the main-thread handler so it
     * runs there whichever thread calls this. The scroll is reset so a new item opens at the top,
     * and showingTrackInfo is set before showDialog so onPrepareDialog fills the sections.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the managed progress dialog so that the next request
                    // creates a fresh one and starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Used by the track-info helpers: clears the finished request, so onSaveInstanceState stops
     * saving the item and the progress dialog's cancel handler finds no task.
     */
    void removeCurrentDialog()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Resets the saved scroll offset, so the next info dialog opens at its top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /** Stops the seek bar updates while the track-info dialog is up. */
    void suspendTimer()
    {
        // progressUpdater posts itself through the seek bar, so removing callbacks there stops the
        // chain; without a seek bar nothing is pending.
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
    }

    /**
     * Applies a repeat mode to the service, if bound, and to this screen's list, then stores its
     * enum name under REPEAT_MODE in a named preferences file with a synchronous commit. A toast
     * appears only for a non-empty message, so the options-menu entries, which pass null, change
     * the mode silently while the repeat indicator announces each step.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667300.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(Podcast25714.this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the info-dialog fields. With real stream metadata, the title gets the current song
     * after two line breaks, and the stream block gets five lines: online or offline, current and
     * unique listeners, peak, maximum and bitrate. Otherwise only the item title is used and the
     * stream block is empty, which hides it. Artist, album and year are cleared so their sections
     * stay hidden, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // Compares by reference with what StreamMetadata.empty() returns, the value
        // onPrepareDialog passes when it skips a fetch.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineBreak = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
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
     * Shows a message with OK and Cancel. Both buttons share one click listener, which tells them
     * apart by the button constant, and back or touching outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * path the cache service maps that URI to. It is called from the background status pass.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for null or for the URI stored in lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First stage of a ringtone request when the app may not change system settings. The request
     * is stored, and OK opens the system's manage-write-settings screen for the package in the
     * data URI with REQUEST_ADJUST. onActivityResult then moves on to saveWithPermission if access
     * was granted; Cancel, back or outside clears the request.
     */
    private void requestWriteSettings(final int requestCode, final int itemId)
    {
        pendingPermissionType = requestCode;
        pendingPermissionItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app667300"));
                                startActivityForResult(intent, REQUEST_ADJUST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItemId = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping its position. If the
     * service holds a different list, nothing changes unless isSamePlaylist matches the new list.
     * The cursor is carried over from the service's index when that index still points at the
     * service's current item; otherwise the current item is searched in the new list by identity,
     * then by URI. Player state is copied in either case.
     */
    private void restoreServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but its current item now sits at 5 in the
                    // new list; indexOf or indexOfUri finds 5, and the new list's cursor is set to
                    // 5. A miss gives -1, which isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The copied player state is what onCreateContextMenu2 reads to decide the play,
                // pause and stop entries for the current row.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Shows text in the track title view and stores it in statusText so onSaveInstanceState keeps
     * it. The view is looked up only when the reference is null, which onStop and playItem
     * arrange.
     */
    private void showTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Moves the cursor to the index and, if the adapter has that item and the service is bound,
     * hands the list to the service and starts it with the service's play action. If the cache
     * service holds a saved progress of 0 or more for the URI, it is sent as SEEK_TO so playback
     * resumes there. Without an item or a service only the cursor moves.
     */
    private void playItem(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        else
            item = null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", index);
            if (cacheService != null)
            {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0)
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", progress);
            }
            startService(intent);

            // Cleared so the next showTitle looks the view up again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent itself is used to bind;
            // audioConnection then reconciles the lists.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks SetRingtoneService to install an item as a ringtone, notification or alarm sound, after
     * checking in order that external storage is mounted, a playlist exists, the index is valid,
     * and the item is not a live stream. Each failed check shows a long toast naming the problem.
     */
    private void setRingtone(int itemId, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(itemId))
                    item = playlist.getItem(itemId);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Without a phone radio the user must be on WiFi only.
                        boolean radioPower = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        if (radioPower || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder is sent along with the item so the service can
                            // locate it.
                            intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the localised name for one of the three RingtoneManager types; any other value
     * throws IllegalArgumentException. setRingtone passes only those three types.
     */
    private String typeName(int type)
    {
        String result = "";
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Asks the playlist manager to expand the track resource arrays into a full list and save it
     * afterwards. A template playlist with the folder, manual mode, play order, repeat off and the
     * episode activity is published through setCurrentPlaylist before the service starts, so the
     * manager has it when the request arrives. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast25714_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast25714/podcast_playlist_667300_245803_25714";
        builder.mode = Playlist.PlaylistMode.MANUAL;
        builder.playOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25714_Episode";
        Podcast25714_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25714_track_files);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25714_track_titles);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25714_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25714_track_types);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25714_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Connects the list to the view. The adapter is created once and later calls swap its playlist
     * and cache in place, which keeps its listeners. The scroll position saved under LIST_INDEX is
     * restored, defaulting to the top. A pending refresh then starts track 0 when the service
     * allows it, and the request is cleared even if nothing starts.
     */
    private void setupList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The activity is passed twice, once for each listener interface it implements:
                // context menu and item click.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast25714));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);

                    // A null cache leaves the adapter's current cache in place; the disconnect
                    // handler and onStop are what clear it.
                    if (cacheService != null)
                        adapter.setCache(cacheService);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int firstVisible = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisible);
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playingThisPlaylist). A stopped service restarts at track 0 even when it is
                // on this list.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                {
                    playItem(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Supplies the play order given to every list this screen builds, loads or expands, and the
     * value the shuffle indicator compares against; as written it yields SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaybackOrder()
    {
        Playlist.PlayOrder result = Playlist.PlayOrder.SEQUENTIAL;
        if (result == null)
        {
            if (playlist != null)
                result = playlist.playOrder;
            else if (audioService != null)
                result = audioService.getPlayOrder();
            else
                result = Playlist.PlayOrder.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in the
     * activity's private preferences with a synchronous commit. NO_POSITION, returned for an empty
     * list or when no row fits entirely on screen, is stored as 0. It runs in onPause and before a
     * refresh, and does nothing until layoutManager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the view up only when the reference is null, so a reference dropped earlier is found
     * again on the next update.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * True when the bound service holds this same list. The previous and next buttons use it to
     * choose between service actions and local cursor moves, and AudioServiceReceiver ignores
     * every broadcast while it is false.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings permission is granted at install, so the answer is true;
     * from M onward Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. If the menu does not exist
     * yet, progressPending records the request, which onCreateOptionsMenu applies and
     * onSaveInstanceState keeps.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Clears progressPending even when no menu item exists, so a later onCreateOptionsMenu does
     * not show a spinner for a finished request.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressPending = false;
    }

    /**
     * Publishes the current list through setCurrentPlaylist before starting SAVE, since the intent
     * carries only the file name and the manager must find the list there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.action.SAVE", null,
                this, Podcast25714_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25714_playlist.json");
        Podcast25714_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds, without starting, the audio service with player type 2; both flags block a second
     * bind while one is pending or active. onServiceConnected then takes over.
     */
    private void startAudioService()
    {
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Cancels any running pass with interruption before starting a new one. The old pass's loop
     * checks isCancelled and its onPostExecute skips the redraw, so only the newest result
     * refreshes the rows.
     */
    private void startCacheStatusTask()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
        loadTask = new CacheStatusTask();
        if (loadTask != null)
            loadTask.execute(new Void[0]);
    }

    /**
     * Opens the episode screen for a tapped row; negative indexes are ignored. The list is
     * published through setCurrentPlaylist because the intent carries only the index. CLEAR_TOP
     * reuses an episode screen already on the back stack, and the launch is passed to
     * AdLoader.showInterstitial wrapped in an ActivityLauncher.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index >= 0)
        {
            Intent intent = new Intent(this, Podcast25714_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast25714_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds a row's context menu; each entry's group id is the action and its item id is the row
     * position. When the cache service is bound, a downloadable remote item that is not downloaded
     * gets download, cancel, stream, pause, stop and rewind entries driven by its cache state. Any
     * other item gets play, pause, stop, rewind and delete entries driven by the playlist's player
     * state. Share depends only on shareEnabled.
     */
    @Override
    public void onCreateContextMenu2(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null)
            {
                if (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.isDownloaded(item.uri))
                {
                    if (downloadEnabled)
                    {
                        CacheItem.CacheState downloadState = cacheService.getStatus(item.uri);
                        // Queued, downloading, downloaded and playing items cannot be downloaded
                        // again; "download and play" is also withheld while the item is already
                        // streaming.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload)
                        {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while a download is running.
                    if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream)
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);

                    // The row counts as current only when the service holds this same list and the
                    // row is the list's cursor.
                    boolean isCurrentItem = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (isCurrentItem && audioService.isPlaying())
                        menu.add(PAUSE_TRACK, position, Menu.NONE, R.string.audio_context_menu_pause);

                    // Stop appears for the current row while playing or paused, with rewind only
                    // if the position is past 0. For any other row, rewind appears when the cache
                    // holds a saved progress above 0, meaning a resume point exists.
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(STOP_TRACK, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(REWIND_TRACK, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                        menu.add(REWIND_TRACK, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                else
                {
                    boolean isCurrentItem = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    // Uses the state restoreServicePlaylist copied from the service, not a live
                    // query.
                    AudioService.PlayerState pState = playlist.playerState;

                    // Play is offered on every row except the current row while it is playing.
                    if (!isCurrentItem || pState != AudioService.PlayerState.Playing)
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);

                    if (isCurrentItem)
                    {
                        // Preparing counts as playing here, so a track that is still starting can
                        // be paused.
                        if (pState == AudioService.PlayerState.Playing || pState == AudioService.PlayerState.Preparing)
                            menu.add(PAUSE_TRACK, position, Menu.NONE, R.string.audio_context_menu_pause);

                        if (pState != AudioService.PlayerState.Stopped)
                            menu.add(STOP_TRACK, position, Menu.NONE, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(REWIND_TRACK, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                        menu.add(REWIND_TRACK, position, Menu.NONE, R.string.audio_context_menu_rewind);

                    // Delete is offered only for a file the cache reports as downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri))
                        menu.add(DELETE_TRACK, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }

            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent screens are listed in the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returning from the write-settings screen: if access is now granted and a request is still
     * stored, it continues to the storage-permission step; otherwise the request is dropped. Other
     * request codes fall through, and super is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_ADJUST)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionItemId != -1)
                    saveWithPermission(pendingPermissionType, pendingPermissionItemId);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator. Play hands this list to the service
     * and starts it at the cursor, or at 0 without a list. Previous and next use the service's
     * rewind and skip actions when it plays this list; otherwise they move only this list's cursor
     * and redraw the rows, so nothing starts playing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex can be -1 when no track is selected, and it is sent as the
                    // TRACK_INDEX unchanged.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.PlayOrder order;
                String message;
                if (getPlaybackOrder() == Playlist.PlayOrder.SEQUENTIAL)
                {
                    order = Playlist.PlayOrder.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    order = Playlist.PlayOrder.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is no
                // list, and announces each step with a toast through setRepeatMode.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message = "";
                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                }
                setRepeatMode(mode, message);
            }
        }
    }

    /**
     * Carries out a context-menu choice: the item id is the row position and the group id is the
     * action. Id -1 and unknown groups go to super. Each handled group returns true even when its
     * guard lets nothing happen. Download, delete and cancel go to the bound cache service.
     * Without it, download and delete fall back to start intents carrying the URI, while cancel is
     * skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            case 1:
                // Ringtone, notification and alarm requests run only while their pending-access
                // flag is true. They pass through the write-settings step first, then the
                // storage-permission step.
                if (ringtoneAccessPending)
                {
                    if (canWriteSettings())
                        saveWithPermission(ENABLE_RINGTONE_REQUEST, position);
                    else
                        requestWriteSettings(ENABLE_RINGTONE_REQUEST, position);
                }
                break;
            case 2:
                if (notificationAccessPending)
                {
                    if (canWriteSettings())
                        saveWithPermission(ENABLE_NOTIFICATION_REQUEST, position);
                    else
                        requestWriteSettings(ENABLE_NOTIFICATION_REQUEST, position);
                }
                break;
            case 3:
                if (alarmAccessPending)
                {
                    if (canWriteSettings())
                        saveWithPermission(ENABLE_ALARM_REQUEST, position);
                    else
                        requestWriteSettings(ENABLE_ALARM_REQUEST, position);
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            String title = describeItem(item);
                            // An item whose title and URI are both empty shares the activity title
                            // in place of its own.
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, ActivityIndexHelper.getActivityTitle(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    // Download and download-and-play differ only in the autoplay flag. The
                    // live-stream check here repeats the menu's guard in case the list changed
                    // after the menu was built.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.requestDownload(item.uri, false, true);
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.requestDownload(item.uri, false, false);
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;
            case 14:
                playItem(position);
                break;
            case 15:
                playItem(position);
                break;
            // Pause and stop act only on the row that is the service's current track in this same
            // list, so a stale menu on another row does nothing.
            case PAUSE_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case REWIND_TRACK:
            {
                if (audioService != null && playlist != null)
                {
                    boolean handled;
                    // On the current row, playback seeks to 0 and the saved progress is reset; on
                    // any other row only the saved progress is reset. Rows redraw only when
                    // something was reset.
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentItem)
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    else
                    {
                        handled = false;
                    }
                    if (handled)
                    {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case DELETE_TRACK:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteDownload(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the list view, restores track-info and menu state from a recreation, then obtains
     * the playlist. A plain list is built at once; an expandable one is requested from the
     * manager. If the manager is already busy, nothing new is requested and the result arrives
     * later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25714_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so this lookup runs on every creation.
        if (themeColor == -1)
        {
            themeColor = ActivityIndexHelper.findActivityIndex(this);
        }

        boolean hasTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item or an open info dialog both mark a recreation, which
            // loadPlaylist below treats differently from a fresh start.
            hasTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                showTitle(statusText);

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            hasTrackInfo = false;
        }
        refreshPending = false;

        // Unless the playlist manager is loading or expanding, an expandable list is loaded or
        // fetched through it. A plain list is built right here from the resource arrays.
        if (!Podcast25714_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25714_track_types, R.array.Podcast25714_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // hasTrackInfo already includes showingTrackInfo, so firstTime reduces to
                // !hasTrackInfo. Example: rotating while the info dialog is open gives firstTime
                // false and a maxAge of 0; a normal first open passes one day.
                boolean firstTime = !showingTrackInfo && !hasTrackInfo;
                loadPlaylist(firstTime ? PLAYLIST_AGE : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast25714/podcast_playlist_667300_245803_25714";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Podcast25714_track_files,
                        R.array.Podcast25714_track_titles,
                        R.array.Podcast25714_track_descriptions,
                        R.array.Podcast25714_track_types);
                tracksBuilder.mode = Playlist.PlaylistMode.MANUAL;
                tracksBuilder.playOrder = getPlaybackOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25714_Episode";
                playlist = tracksBuilder.build();
                setupList();
            }
        }
        else
        {
            // With the manager busy, a fresh start computes the flags itself, while a recreation
            // keeps the restored ones.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast25714_track_types, R.array.Podcast25714_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion started earlier still shows the spinner; hiding it waits for the
            // EXPANDED broadcast or an ERROR_EXPANDING status.
            if (Podcast25714_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotationValue = display.getRotation();
    }

    /**
     * Creates the two managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo
     * so it does not reopen after recreation. The progress dialog's cancel cancels the running
     * fetch and removes the dialog so the next request builds a fresh one; without a running fetch
     * it only closes.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. Share is shown as an action icon when enabled and removed
     * otherwise. Refresh is kept only when needRefresh is set, and a spinner requested before this
     * point is applied now. The overload of super that takes the inflater and true finishes the
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, optionsMenu);

        if (shareMenuEnabled)
        {
            MenuItem item = optionsMenu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            optionsMenu.removeItem(R.id.share);
        }

        // Show or hide the refresh option
        if (needRefresh)
        {
            // The stored item is what showRefreshSpinner and hideRefreshSpinner change; it is null
            // whenever refresh is not offered.
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, optionsMenu, true);
    }

    /**
     * Cancels an unfinished info fetch and drops the item and service references as the activity
     * is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu and returns true for the cases that set result; anything else goes
     * to super. Share text comes from the active service's track title, skipping the "no track"
     * placeholder, plus its current URI. Without an active service it comes from describeItem on
     * this list's current item, and as a last resort from the activity title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                result = true;
                break;
            }
            case R.id.share:
            {
                // Create the sharing intent
                String title = "";
                if (audioService != null && audioService.isActive())
                {
                    String currentTitle = audioService.getTrackTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, currentTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (title.length() > 0)
                            title += " ";
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = describeItem(playlist.getCurrentItem());
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to, ActivityIndexHelper.getActivityTitle(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                // Saves the scroll and state first, so the list rebuilt after expansion can be
                // scrolled back to the same row.
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;
            case R.id.shuffle_mode_on:
            {
                Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
            {
                // The same test onPrepareOptionsMenu uses for this item's visibility: the service
                // holds this list and the list has a cursor. Otherwise a toast reports no current
                // track.
                boolean sameList = false;
                int currentIndex = -1;
                if (playlist != null && audioService != null)
                {
                    sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                }
                if (sameList && currentIndex != -1)
                {
                    Intent intent = new Intent(this, Podcast25714_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast25714_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                result = true;
                break;
            }
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, each of five sections is shown with its text
     * when non-empty and otherwise gone. For the progress dialog, it starts the fetch for
     * pendingItem: a live stream uses RemoteTrackInfoTask2 unless its URI matches lastBadHtml, an
     * asset is read through its file descriptor, and any other item uses RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll is applied after the dialog has laid out its
                            // content; scrolling before layout would have no height to move into.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        RemoteTrackInfoTask2.DownloadListener listener = new Podcast25714StreamInfoListener(this, item);
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // For a URI isNewHtml rejects, the dialog opens at once with empty
                        // metadata and no network fetch.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    OnTrackInfoListener listener = new Podcast25714TrackInfoListener(this, item);
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            String path = item.uri;
                            String folder = playlist.folder;
                            // Assets sit under the playlist folder: a folder "a/b" and URI "x.mp3"
                            // open "a/b/x.mp3", while an empty folder uses the URI as is.
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            // Failing to open the asset clears the request and posts the dialog's
                            // removal, so the progress dialog does not stay up with no task behind
                            // it.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // Without a pending item, for example after the fetch finished before recreation,
                // the progress dialog is removed through a post rather than from inside this
                // prepare call.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Shows goto-current-track only when the service holds this list and the list has a cursor;
     * supportInvalidateOptionsMenu calls elsewhere rerun this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                item.setVisible(sameList && currentIndex != -1);
            }
            else
            {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant for codes 1–3 installs the stored item with the matching RingtoneManager type; a
     * denial or an empty result does nothing. The stored request is cleared afterwards in every
     * case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case ENABLE_RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case ENABLE_NOTIFICATION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ENABLE_ALARM_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItemId = -1;
    }

    /**
     * For an expandable list only: a manager status of EXPANDED starts a new expansion, SAVED
     * reloads the file with the one-day maximum age, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            CacheState status = Podcast25714_PlaylistManager.getStatus(this);
            if (status == CacheState.EXPANDED)
                expandPlaylist();
            else if (status == CacheState.SAVED)
                loadPlaylist(PLAYLIST_AGE);
        }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained across a configuration change; onPause
        // clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The pending item is stored only when non-null, so
     * onCreate reads null otherwise. The scroll offset is taken from the open info dialog only
     * while it is showing; when the key is absent, onCreate defaults the offset to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The play mode preference is re-read on each start, so a change made in the preferences
        // screen applies when this screen returns.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();
        // The cache service is bound once per start; its connection callback then attaches it to
        // the adapter and starts a status pass.
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            bindService(new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so restarting never registers one twice.
        if (cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                registerReceiver(cacheServiceReceiver, filter);
        }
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
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * status pass, unbinds both services, unregisters the four receivers, forgets cached views and
     * hides the spinner. The adapter loses its cache before the cache service is unbound, so rows
     * stop reading from it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Podcast25714_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinding also while a bind is still pending, since bindService already registered the
        // connection.
        if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheListing) null);
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (cacheServiceReceiver != null)
        {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
    {
        // -1 means no colour, and the previous value is kept.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while this screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev245803.app667300.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's answers. LOADED and EXPANDED adopt the manager's current list
     * with repeat off and the current play order, carry the service's position over, rebind the
     * adapter, and give the list to the service when it was idle or already on the old list.
     * NOT_LOADED falls back to expansion, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean autoStart = false;
                // autoStart is decided against the old list before the field is replaced, so a
                // service playing the previous version of this list is switched to the new one.
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        autoStart = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder order = getPlaybackOrder();
                Playlist loaded = Podcast25714_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;
                    restoreServicePlaylist(playlist);
                    setupList();
                    // A loaded list is saved back at once; the expanded branch omits this because
                    // the EXPAND request asked the manager to save after expanding.
                    savePlaylist();
                    if (autoStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoStart = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        autoStart = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder order = getPlaybackOrder();
                Playlist expanded = Podcast25714_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;
                    restoreServicePlaylist(playlist);
                    setupList();
                    if (autoStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            }
            else if (!"com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A local name that leaves the activity's statusText field untouched.
                String statusText = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // CacheState constant.
                    CacheState status = CacheState.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the cache service. Status changes redraw the rows. A finished or already-cached
     * download that asked for autoplay, and whose URI is in this list, starts playback at that row
     * and binds the audio service if needed. Deletions of this list's files are announced, a
     * LOADED broadcast for this list's cache file reruns the status pass, and error messages are
     * shown; CANCELLED is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    int pos = -1;
                    if (playlist != null)
                        pos = playlist.indexOfUri(uri);
                    if (pos != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false))
                    {
                        if (audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                        }
                        // Uses the PLAY action directly, since audioService may still be null
                        // here; startAudioService then binds it if it is not already bound or
                        // binding.
                        Intent audioIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null,
                                Podcast25714.this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", pos);
                        audioIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                        startService(audioIntent);
                        startAudioService();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
                {
                    Toast.makeText(Podcast25714.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
                if (fileName != null && fileName.equals(CACHE_FILENAME))
                {
                    startCacheStatusTask();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if (!"com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast25714.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Follows the audio service, but only while it plays this list. State changes redraw the rows,
     * and position changes move the seek bar and the time label when the bar exists. An error
     * message is shown in the title view, which also stores it for recreation.
     * NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                }
                else if (!"com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                        && !"com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        showTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with storage and the player on a worker thread, counting whether
     * any entry changed; onPostExecute then redraws the rows on the main thread.
     * startCacheStatusTask owns its lifetime, and onStop cancels it.
     */
    final class CacheStatusTask extends AsyncTask
    {
        public CacheStatusTask() { }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;
            final Playlist playlist = Podcast25714.this.playlist;

            // This runs on a worker thread and reads the activity's cacheService and audioService
            // fields directly, and the playlist as it was when the pass began. Nothing is done
            // until a playlist and the cache service are both present.
            if (playlist != null && cacheService != null)
            {
                // Storage availability and download permission are read once per pass and used for
                // every row.
                boolean storageAvailable = StorageChecker.isAvailable();
                boolean downloadAllowed = StorageChecker.canDownload();

                if (audioService != null)
                {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another list, every row is compared with
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop checks isCancelled on each item, so a cancelled pass stops part-way
                    // through and changes no further entries.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isCached(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A cached file marked complete is only trusted while storage is available and the file exists.
                                if (cacheItem.complete && !(storageAvailable && cachedFileExists(uri)))
                                {
                                    cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are sent off for download only while downloads
                                // are allowed, and only for downloadable items that are not live
                                // streams; the branch does not set changed.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.requestDownload(item.uri, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrentItem))
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state is taken from the live player: streaming,
                            // playing or paused. A stopped player leaves the row's state as it is.
                            if (sameList && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the completeness check runs, since there is
                    // no player state to compare with.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (cacheService.isCached(uri) && cacheService.getItem(uri).complete
                                    && !(storageAvailable && cachedFileExists(uri)))
                            {
                                cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because AsyncTask is used raw here and passes an Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean value = (Boolean) result;
            // The rows redraw only when the pass was not cancelled and changed at least one entry.
            if (!isCancelled() && value && recyclerView != null)
            {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
