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

import com.mivorio.dev245803.app667300.AudioService.PlayerState;
import com.mivorio.dev245803.app667300.CacheItem.CacheState;
import com.mivorio.dev245803.app667300.Playlist.AdvanceReason;
import com.mivorio.dev245803.app667300.Playlist.PlayOrder;
import com.mivorio.dev245803.app667300.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and the adapter's item and
 * context-menu listener, which is why refreshAdapter passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Podcast25712 extends MivorioActivity
    implements
    View.OnClickListener, PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {

    /**
     * Gates the Download and Download and play entries in onCreateContextMenu2. The field is
     * private, starts false and is not assigned anywhere else in this class, so those two entries
     * are not added while it stays false.
     */
    private static boolean offlineDownloadEnabled = false;

    /**
     * One helper shared by every instance; isParentReachable asks it about this activity with the
     * key "material".
     */
    private static MivorioActivity.NavigationHelper parentReachability
        = new MivorioActivity.NavigationHelper();

    // Save state id's
    private static final String GETTING_TRACK_INFO_ID = "GettingTrackInfo";
    /**
     * Bundle keys used in pairs by onSaveInstanceState and onCreate. Changing a key on only one
     * side leaves onCreate reading the Bundle default (false, null or 0) with no error.
     */
    private static final String LAST_BAD7_HTML_ID = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_ID = "ShowingTrackInfo";

    /**
     * Keys for the track-info dialog text and scroll offset. They are saved on every call, so
     * onPrepareDialog can fill the dialog again after the activity is recreated.
     */
    private static final String TRACK_INFO_SCROLL_Y_ID = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_ID = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_ID = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_ID = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_ID = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_ID = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_ID = "TrackInfoDescription";

    /**
     * Keys for the refresh-progress and menu flags and the status line. onCreate restores them
     * before the options menu is built, which is why a queued progress spinner survives rotation.
     */
    private static final String START_PROGRESS_ID = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_ID = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_ID = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_ID = "StatusText";

    // Available dialogs
    private static final int DLG_TRACK_INFO = 2;
    /**
     * Managed-dialog ids passed to showDialog and removeDialog. onCreateDialog builds each dialog
     * once, and onPrepareDialog fills in or starts its work every time it is shown.
     */
    private static final int DLG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * Group ids for context menu entries. onCreateContextMenu2 stores the row position in the item
     * id, and onContextItemSelected switches on the group to choose the action and reads the
     * position back from the id.
     */
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_DETAILS = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    // Permission request codes
    private static final int REQ_SET_RINGTONE = 1;
    /**
     * Used both as runtime-permission request codes and as pendingRequestType values.
     * onRequestPermissionsResult and requestWriteStoragePermission map each one back to a
     * RingtoneManager type.
     */
    private static final int REQ_SET_NOTIFICATION_SOUND = 2;
    private static final int REQ_SET_ALARM_SOUND = 3;

    // Track info
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. savePreferences reads the first fully visible row from it, and
     * refreshAdapter scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated once in onCreateDialog for DLG_TRACK_INFO. onPrepareDialog looks up its child
     * views, and onSaveInstanceState reads the description scroller's offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the description scroller. showTrackInfo and refreshTrackInfo reset it to
     * 0, and onPrepareDialog applies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. A null or empty value hides the matching heading,
     * divider line and text view rather than showing a blank row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. While it is non-null, onSaveInstanceState stores it as
     * a Parcelable, so a recreated activity treats a details request as still pending.
     */
    AudioItem pendingTrack;
    /**
     * The running details task. It is cancelled if the progress dialog is cancelled or the
     * activity is destroyed, and cleared once results reach showTrackInfo or resetTrackInfo.
     */
    Cancellable pendingTask;
    /**
     * Compared with a live-stream uri by isNewBadHtml. When the uri matches, the remote metadata
     * fetch is skipped and the item is shown with empty metadata. Declared volatile so reads on
     * one thread see writes made on another.
     */
    volatile String lastBadHtml;

    // Intent request codes
    private static final int REQ_WRITE_SETTINGS = 50;

    // Playlist
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshAdapter call starts track 0. Both places
     * clear it, so it fires at most once, and onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Action items
    private MenuItem refreshMenuItem;

    // Progress
    private boolean progressPending;
    /**
     * progressPending remembers a spinner request made before the options menu existed.
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item, and it is true
     * only for expandable playlists.
     */
    private boolean needRefreshAction;

    // Track info
    boolean showingTrackInfo;

    // Audio playlist
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects, together with the adapter's cache.
     */
    private CacheListing cacheSnapshot;

    // State
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText. Both the progress updater and blinkTicker work on
     * it.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText. It is set back to null in playTrack and onStop, so the
     * next call finds the view in the current layout again.
     */
    private TextView trackTitleView;
    /**
     * Updated only by onToolbarSwatchReady, and only when the swatch gives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text put in the title view. It is saved in the Bundle, and onCreate shows it again
     * after recreation.
     */
    private String statusText;
    /**
     * -1 means not looked up yet. onCreate fills it from ActivityIndexHelper.findActivityIndex,
     * and the share fallbacks pass it to getActivityTitle.
     */
    int defaultColor = -1;

    /**
     * Carry a ringtone request across the permission dialog, the system settings screen and the
     * permission callback. -1 means no request is pending; the deny, cancel and final-result paths
     * put both fields back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    // Player settings
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    // Settings
    private Toast toast = null;
    private int pendingStateFlag = -536870913;
    private int pendingStateMask = -536870913;

    /**
     * Each flag gates one ringtone-type context action in onContextItemSelected. When a flag is
     * false, the selection is still reported as handled but nothing happens.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled gates the Share row entry and its handler. shareMenuEnabled decides whether the
     * toolbar share item is pinned with an icon or removed.
     */
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    // Toggles the current time display while blinking
    private boolean blinkOn = false;

    /**
     * Created on the main thread when the activity is built, so runnables posted to it run where
     * dialogs and views may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then or if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * At most one cache check runs at a time. Each new start cancels the previous task, and onStop
     * cancels and clears it.
     */
    private CacheCheckTask cacheCheckTask;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so a second onStart never registers a receiver twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Audio Service
    private AudioService audioService; // Bound service instance
    private boolean audioBindRequested; // Have we requested binding?
    private boolean audioBound = false; // Are we bound to the service?
    /**
     * On connection it reaches the service object through the binder, settles who owns the service
     * playlist, restarts the cache check, and refreshes the options menu so items that depend on
     * the service update.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cName, IBinder
            binder) {
            // The cast works only for the local ServiceBinder this app's service returns. get()
            // may give null, which the check below covers by skipping the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            // If this screen has no playlist yet, nothing is handed over here. The later
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast pushes the list through
            // transferServiceState instead.
            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();

                // Ownership rule. If the service has no playlist or an empty one, this screen's
                // playlist is handed over. If the service holds the same playlist (isSamePlaylist), this
                // screen adopts the service's instance so that index and player state agree. Any
                // other playlist belongs to another screen and is left alone.
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    // We own the ONLY playlist
                    audioService.setPlaylist(playlist);
                    // As everywhere else in this class, player type 2 is set whenever the screen
                    // hands a playlist to the service, and the same 2 goes into the PLAYER_TYPE
                    // intent extras.
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(aPlaylist)) {
                    // Update the playlist
                    playlist = aPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    // We need to update the adapter
                    PlaylistAdapter adapter
                        = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(aPlaylist);
                    }
                } else {
                    // Another activity owns the playlist - don't take it!
                }

                // AsyncTask objects run only once, so a fresh task is created for each check. The
                // old one is cancelled first so two tasks never walk the playlist at the same
                // time.
                if (cacheCheckTask != null) {
                    cacheCheckTask.cancel(true);
                }
                cacheCheckTask = new CacheCheckTask();

                if (cacheCheckTask != null) {
                    cacheCheckTask.execute(new Void[0]);
                }

                // Have we disconnected but left a pending autoplay?
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update state now that service is available
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName cName) {
            // Only the bound flag changes here. audioService keeps its last reference until
            // onDestroy sets it to null.
            audioBound = false;
        }
    };

    // Cache service
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * On connection it loads this screen's cache listing file, turns auto-play back on if the
     * service is playing this list, gives the adapter the cache, and checks the cache entries
     * again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The same file name is matched in the LOADED branch of AudioCacheServiceReceiver,
            // which restarts the cache check and redraws the list once the listing has been read.
            cacheService.playAudio("Podcast25712_cache.dat");

            // Applies only when the audio service is already bound and on this playlist. Otherwise
            // auto-play is set by onServiceConnected or playTrack when they hand the list over.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            PlaylistAdapter adapter
                = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            if (cacheCheckTask != null) {
                cacheCheckTask.cancel(true);
            }
            cacheCheckTask = new CacheCheckTask();

            if (cacheCheckTask != null) {
                cacheCheckTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName cName) {
            // The adapter's cache is removed along with the snapshot, so rows stop asking a
            // disconnected service for download state.
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter
                = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache((CacheListing) null);
            }
        }
    };

    // Blinks the current time display
    private RepeatingTask blinkTicker = new RepeatingTask(new Runnable() {
        // Each run flips the time view between visible and invisible, so the text blinks at the
        // RepeatingTask's interval. The flag is flipped only while the view exists.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing, so the chain
        // ends on its own after pause or stop. prepareTrackInfo removes it early through the seek
        // bar.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position. The bar is still set to -1, but the
                    // text is forced to 0:00 instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar rather than the handler, so
                        // seekBar.removeCallbacks in prepareTrackInfo can cancel exactly this
                        // chain.
                        seekBar.postDelayed(Podcast25712.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item, wrapped in the listening_to string. Example: title "Intro",
     * artist "Jo", album "Live" and no year give "Intro (Jo, Live) " followed by the uri. Parts
     * that are present are joined with ", " inside one pair of brackets. A year is parsed by
     * DateParser and shown as an abbreviated date. With no title only the uri is used. A null
     * item, or an item with neither title nor uri, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem iitem) {
        // Stays empty unless a title or a non-empty uri is found. That empty value tells both
        // callers to fall back to the activity title.
        String youAreTuned = "";

        if (iitem != null) {
            String iTitle = iitem.title;

            if (iTitle != null && iTitle.length() > 0) {

                String iArtist = iitem.artist;
                String iAlbum = iitem.album;
                String iYear = iitem.year;

                boolean hasArtist = iArtist != null && iArtist.length() > 0;
                boolean hasAlbum = iAlbum != null && iAlbum.length() > 0;
                boolean hasYear = iYear != null && iYear.length() > 0;

                // Date text is built the same way in each branch; only the separator changes, so
                // there is a leading ", " after an artist or album and none when the year stands
                // alone.
                if (hasArtist || hasAlbum || hasYear) {
                    iTitle += " (";

                    if (hasArtist) {
                        iTitle += iArtist;

                        if (hasAlbum) {
                            iTitle += ", " + iAlbum;
                        }

                        if (hasYear) {
                            iTitle += ", "
                                + DateUtils.formatDateTime(this,
                                DateParser.parse(iYear).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        iTitle += iAlbum;

                        if (hasYear) {
                            iTitle += ", "
                                + DateUtils.formatDateTime(this,
                                DateParser.parse(iYear).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        iTitle += DateUtils.formatDateTime(this,
                            DateParser.parse(iYear).getTime(),
                            DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    iTitle += ")";
                }

                // iTitle is never empty here because the branch required a title, so a single
                // space always separates the text from the uri.
                youAreTuned = (iTitle.length() > 0 ? iTitle + " " : iTitle)
                    + iitem.uri;
            } else {
                String iUri = iitem.uri;

                if (iUri != null && iUri.length() > 0) {
                    youAreTuned = iitem.uri;
                }
            }
        }

        // Returning "" rather than the bare listening_to text lets callers substitute their own
        // fallback.
        return youAreTuned.length() > 0
            ? getString(R.string.listening_to, youAreTuned)
            : "";
    }

    /**
     * Stores the request first, because the dialog callbacks and onRequestPermissionsResult read
     * it back from the fields. With storage permission already held, it acts at once. For example,
     * REQ_SET_ALARM_SOUND (3) for row 5 leads straight to setAsRingtoneOrSound(5, TYPE_ALARM).
     * Otherwise the answer comes back to onRequestPermissionsResult with code 3.
     */
    private void requestWriteStoragePermission(
        final int requestType,
        final int trackIndex
    ) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(Podcast25712
                .this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean havePermission
            = permissionCheck == PackageManager.PERMISSION_GRANTED;

        if (!havePermission) {
            // True after the user has denied once without choosing never to be asked. The
            // explanation dialog then comes before the system prompt.
            if (ActivityCompat
                .shouldShowRequestPermissionRationale(
                    Podcast25712.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                            DialogInterface dialog,
                            int which
                        ) {
                            switch (which) {
                                // The field, not the parameter, becomes the request code, so
                                // pendingRequestType must still hold the type when OK is tapped.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // User clicked Allow button
                                    ActivityCompat.requestPermissions(
                                        Podcast25712.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType
                                    );
                                    break;
                                // Deny, and any other button value, clears the pending request so
                                // a later permission result cannot act on a stale row.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // User clicked Deny button
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // User pressed BACK
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                    Podcast25712.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType
                );
            }
        } else {
            // A requestType other than the three REQ_SET_* codes matches no case, so only the
            // reset below runs.
            switch (requestType) {
                case REQ_SET_RINGTONE:
                    setAsRingtoneOrSound(
                        trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_SET_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(
                        trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_SET_ALARM_SOUND:
                    setAsRingtoneOrSound(
                        trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Podcast25712_playlist.json, passing maxAgeMillis
     * as the MAX_AGE_MILLISECS extra. The result comes back as PLAYLIST_LOADED, which installs the
     * list, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent expandIntent = new Intent(
            "com.mivorio.dev245803.app667300."
                + "Podcast25712."
                + "PlaylistManager.action"
                + ".LOAD",
            null,
            Podcast25712.this,
            Podcast25712_PlaylistManager.class
        );

        // The same file name is used by expandPlaylist and savePlaylist, so load, expand and save
        // all work on one file.
        expandIntent.putExtra(
            "com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME",
            "Podcast25712_playlist.json"
        );

        expandIntent.putExtra(
            "com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis
        );

        startService(expandIntent);
    }

    /**
     * Used as the result target of the track-info listeners. All dialog and field work is posted
     * to handler, so it runs on the main thread whatever thread calls this.
     */
    void showTrackInfo(
        final AudioItem returnItem,
        final StreamMetadata returnMetadata
    ) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removed rather than dismissed, so the progress dialog leaves the managed set
                    // and is not restored after recreation.
                    removeDialog(DLG_GET_TRACK_INFO);

                    // StreamMetadata.empty() is compared by reference, so only that instance
                    // counts as no metadata. A null, which the asset error path passes, also
                    // counts as none.
                    final boolean has7ShoutData = returnMetadata != null
                        && returnMetadata != StreamMetadata.empty();

                    // The platform line separator joins the title and the metadata lines.
                    final String crLf = System.getProperty("line.separator");

                    if (has7ShoutData) {
                        // With a stream song title, the dialog title becomes the item title, a
                        // blank line, then the song title; for example "Morning Show", an empty
                        // line, then "Song A".
                        if (returnMetadata.getSongTitle().length() > 0) {
                            // Stream title is available
                            trackInfoTitle = returnItem.title
                                + crLf
                                + crLf
                                + returnMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = returnItem.title;
                        }

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate, each
                        // formatted by its string resource.
                        trackInfoShoutcast = (returnMetadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                            + crLf
                            + getString(
                            R.string.metadata_current_listeners,
                            returnMetadata
                                .currentListeners,
                            returnMetadata
                                .uniqueListeners)
                            + crLf
                            + getString(
                            R.string.metadata_peak_listeners,
                            returnMetadata
                                .peakListeners)
                            + crLf
                            + getString(R.string
                                .metadata_max_listeners,
                            returnMetadata
                                .maxListeners)
                            + crLf
                            + getString(R.string.metadata_bitrate,
                            returnMetadata
                                .bitrate);
                    } else {
                        // No SHOUTcast metadata
                        trackInfoTitle = returnItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on every call, so their sections are
                    // hidden and the dialog shows only title, stream metadata and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = returnItem.description;

                    // New details always open with the description scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    isNewBadHtml(returnItem.uri);
                }
            });
        }
    }

    /**
     * Used by the track-info helpers: clears the finished request, so onSaveInstanceState stops
     * saving the item and the progress dialog's cancel handler finds no task.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
    }

    /**
     * Resets the stored description offset, so the next prepared dialog scrolls to the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Stops the seek bar updates while the track-info dialog is up. */
    void prepareTrackInfo() {
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Applies the mode to the bound service and to the playlist, saves it, and shows repeatMessage
     * in a reused toast. A null or empty message stays silent, which is how the options-menu
     * choices call it.
     */
    private void setRepeatMode(RepeatMode mode, String repeatMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save repeat mode
        SharedPreferences settings = getSharedPreferences(
            "com.mivorio.dev245803.app667300.SoundBoardActivity",
            0
        );

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                // Stored by enum name, so renaming a RepeatMode constant would leave an old saved
                // value that no longer matches.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (repeatMessage != null && repeatMessage.length() > 0) {
            if (repeatMessage != null && repeatMessage.length() > 0) {
                // One toast is created and then re-texted, so repeated taps replace the visible
                // message instead of queuing a new toast for each tap.
                if (toast == null) {
                    toast = Toast.makeText(Podcast25712.this, "", Toast
                        .LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(repeatMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener that switches on which, and BACK goes to cancelListener. All
     * three ways out of the dialog therefore have to be handled by the callers.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri counts as not new, so a
     * live stream without a uri is shown with empty metadata and no fetch.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !(uri.equals(lastBadHtml));
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package, and onActivityResult with REQ_WRITE_SETTINGS continues to the storage
     * permission step.
     */
    private void requestWriteSettingsPermission(
        final int requestType,
        final int trackIndex
    ) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(
                    DialogInterface dialog,
                    int which
                ) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // User clicked Allow button
                            Intent intent = new Intent(android.provider.Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens this app's own entry in the write-settings
                            // screen instead of the full list.
                            intent.setData(Uri.parse("package:"
                                + "com.mivorio.dev245803.app667300"));
                            startActivityForResult(intent,
                                REQ_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // User clicked Deny button
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // User pressed BACK
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands the new playlist to the audio service, carrying over its
    // current track and player state
    private void transferServiceState(Playlist newPlaylist) {
        // Nothing happens until the audio service is bound; the service connection does its own
        // hand-over when binding finishes.
        if (audioService != null && newPlaylist != null) {
            Playlist aPlaylist = audioService.getPlaylist();

            if (aPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist equals this screen's current one, the index search
                // is skipped. Otherwise the new playlist must be the same playlist as the
                // service's (isSamePlaylist). If it is not, the service is left untouched because
                // another screen owns it.
                if (!aPlaylist.isEqualTo(playlist)) {
                    if (!aPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int playIndex = aPlaylist.getCurrentIndex();

                    // The service's stored index is used only if it points at the item the service
                    // is actually playing. Otherwise the item is looked up in the new list, first
                    // by item and then by uri. Example: the service plays item X at old index 3,
                    // and X sits at index 5 in the new list, so the new list's current index
                    // becomes 5.
                    if (playIndex == -1
                        || !AudioItem.areSame(
                        aPlaylist.getItem(playIndex),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem
                            = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // A uri match is tried only if matching the whole item fails, for
                            // example when other fields of the item changed during a refresh.
                            playIndex = newPlaylist.indexOf(currentItem);

                            if (playIndex == -1) {
                                // Last ditch effort only if above fails
                                playIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    // -1 or an index outside the new list leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }

                // Transfer the state
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Also reached when the service has no playlist at all. Only the early return above
            // leaves the service untouched.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText even when the view cannot be found, so onSaveInstanceState
     * still saves it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Looks the view up only when the cached reference is null, so one lookup serves the
     * once-a-second progress updates.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Sets the playlist index, hands the list to the service, and starts playback by intent with
     * TRACK_INDEX and, when the cache has a saved position, SEEK_TO. If the adapter has no item at
     * that index or the service is not bound, only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter
            = (PlaylistAdapter) recyclerView.getAdapter();

        // The item is read from the adapter, so the adapter must hold the same list as playlist
        // for the index to point at the same track.
        AudioItem item = adapter != null
            ? (AudioItem) adapter.getItem(trackIndex)
            : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent i = new Intent(audioService.getPlayAction(), null,
                Podcast25712.this,
                audioService.getClass());

            i.putExtra(
                "com.mivorio.dev245803.app667300.extra.TRACK_INDEX",
                trackIndex
            );

            if (cacheService != null) {
                // A negative progress means no saved position. Zero or more is sent on, so a
                // stored 90000 resumes with SEEK_TO 90000.
                int resumePosition = cacheService.getProgress(item
                    .uri);

                if (resumePosition >= 0) {
                    i.putExtra(
                        "com.mivorio.dev245803.app667300.extra.SEEK_TO",
                        resumePosition
                    );
                }
            }

            startService(i);

            // In case anything has changed
            trackTitleView = null;

            // audioService is non-null here, so this bind happens only after the bound flag was
            // cleared, as on a service disconnect. It reuses the play intent to bind again.
            if (!audioBound) {
                audioBindRequested = true;

                bindService(
                    i,
                    audioConnection,
                    Context.BIND_AUTO_CREATE
                );
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for a ringtone, a telephony radio. Each failure shows a toast. Success sends the
     * item, the playlist folder and the sound type to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int listPosition, int soundType) {
        String ringtoneTypeName = "";
        boolean ready
            = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (ready) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(listPosition)
                    ? playlist.getItem(listPosition)
                    : null;

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        ringtoneTypeName = getRingtoneTypeName(soundType);

                        Toast.makeText(
                            Podcast25712.this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeName
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager)
                            getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks
                        // a device without telephony, which blocks ringtones but still allows
                        // notification and alarm sounds.
                        boolean isPhone = !(telephonyManager != null
                            && telephonyManager.getPhoneType()
                            == TelephonyManager.PHONE_TYPE_NONE);

                        if (!isPhone
                            && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                Podcast25712.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        } else {
                            // Build an intent to set it as a ringtone
                            Intent i = new Intent(
                                Podcast25712.this,
                                SetRingtoneService.class
                            );

                            i.putExtra(
                                "com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_ITEM",
                                track
                            );

                            i.putExtra(
                                "com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                            );

                            i.putExtra(
                                "com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_TYPE",
                                soundType
                            );

                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(
                        Podcast25712.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                    Podcast25712.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            ringtoneTypeName = getRingtoneTypeName(soundType);

            Toast.makeText(
                Podcast25712.this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName
                ),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(
                    R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(
                    R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(
                    R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: "
                        + ringtoneType);
        }

        return typeName;
    }

    /**
     * Rebuilds the playlist from the resource arrays. A template playlist with folder, mode,
     * order, repeat and episode screen class is put in the manager's holder, then the manager is
     * told which arrays to read and to save once expanded. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast25712_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast25712.this);
        // The same folder is used when onCreate builds a fixed list; onPrepareDialog puts
        // playlist.folder in front of item uris when it opens assets.
        builder.folder = "Podcast25712/podcast_playlist_667300_245803_25712";
        builder.mode = Playlist.PlaylistMode.MANUAL;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app667300"
            + ".Podcast25712_Episode";
        // The template is placed in the manager's shared holder before the EXPAND request is sent.
        Podcast25712_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
            "com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast25712_track_files
        );

        expandIntent.putExtra(
            "com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast25712_track_titles
        );

        expandIntent.putExtra(
            "com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast25712_track_descriptions
        );

        expandIntent.putExtra(
            "com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast25712_track_types
        );

        expandIntent.putExtra(
            "com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME",
            "Podcast25712_playlist.json"
        );

        // Because the manager is asked to save after expanding, the PLAYLIST_EXPANDED handler does
        // not call savePlaylist itself.
        expandIntent.putExtra(
            "com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );

        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Builds the adapter on the first call and later swaps in the current playlist and cache. It
     * then scrolls to the row saved by savePreferences and handles a pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast25712
                ));
            } else {
                PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);

                    if (cacheService != null) {
                        adapter.setCache(cacheService);
                    }
                }
            }

            // Restore scroll position
            SharedPreferences icicles
                = getPreferences(Context.MODE_PRIVATE);

            // With no saved value the default of 0 scrolls to the top. The saved index is used
            // even if the new list is shorter.
            if (icicles != null) {
                int listIndex = icicles.getInt(
                    "listIndex",
                    0
                );

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null
                && audioService != null) {
                boolean same
                    = playlist.isSamePlaylist(audioService.getPlaylist());

                // With auto-play pending, track 0 is started only when the service is stopped,
                // or is paused on another playlist. The flag is cleared in every case, so it fires
                // at most once.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Gives the play order for newly built or loaded playlists. playOrder starts as SEQUENTIAL, so
     * the null branch is not entered and SEQUENTIAL is what callers receive.
     */
    private PlayOrder getPlayOrder() {
        PlayOrder playOrder = PlayOrder.SEQUENTIAL;

        if (playOrder == null) {
            // Order hasn't been overridden. Use playlist order
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                // Playlist hasn't been initialized yet. Use service
                // setting
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Stores the first fully visible row, and with a playlist its player state name and current
     * index, in this activity's private preferences. It is called from onPause and before a manual
     * refresh.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // Get the current visible position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (no row fully visible, or an empty list) is stored as 0, which scrolls
            // to the top later.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save the current scroll index and player state
            SharedPreferences icicles
                = getPreferences(Context.MODE_PRIVATE);

            if (icicles != null) {
                SharedPreferences.Editor editor = icicles.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // name() is called on playerState, so the playlist must always carry a
                        // non-null state.
                        editor.putString(
                            "playerState",
                            playlist.playerState.name()
                        );

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service is playing from the same playlist as this screen. The
     * receivers and the prev and next buttons use it to choose between moving the service and
     * moving the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for system settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean haveWriteSettingsPermission;

        if (Build.VERSION.SDK_INT >= 23) {
            haveWriteSettingsPermission = Settings.System.canWrite(this);
        } else {
            haveWriteSettingsPermission = true;
        }

        return haveWriteSettingsPermission;
    }

    /**
     * Before the options menu is built there is no item to change, so the request is kept in
     * progressPending and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                refreshMenuItem,
                R.layout.actionbar_indeterminate_progress
            );

            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any queued request, so a later menu rebuild does not bring the
     * spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Puts the current list in the manager's holder and asks it to write
     * Podcast25712_playlist.json. PLAYLIST_SAVED reports back and needs no action.
     */
    private void savePlaylist() {
        // Save the new playlist
        Intent saveIntent = new Intent(
            "com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.action"
                + ".SAVE",
            null,
            Podcast25712.this,
            Podcast25712_PlaylistManager.class
        );

        saveIntent.putExtra(
            "com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME",
            "Podcast25712_playlist.json"
        );

        // The holder is filled before the SAVE request is sent, in the same order expandPlaylist
        // uses.
        Podcast25712_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Both flags are checked so repeated onStart calls and the download broadcast do not bind
     * twice. audioBindRequested is set before binding and cleared in onStop.
     */
    private void startAudioService() {
        // Ensure built-in player is available
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            // Set up a link to the playback service
            Intent i = new Intent(
                "com.mivorio.dev245803.app667300.audio.action"
                    + ".START",
                null,
                Podcast25712.this,
                AudioService.class
            );

            // The PLAYER_TYPE extra carries the same 2 that is set on the service whenever this
            // screen hands it a playlist.
            i.putExtra(
                "com.mivorio.dev245803.app667300.extra.PLAYER_TYPE",
                2
            );

            // Bind to it so I can make calls to it
            bindService(
                i,
                audioConnection,
                Context.BIND_AUTO_CREATE
            );
        }
    }

    /**
     * Opens the episode screen for the tapped row through AdLoader.showInterstitial, which is
     * given the launch as an ActivityLauncher. The intent carries only TRACK_INDEX; the playlist
     * travels through the manager's static holder.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(Podcast25712.this, Podcast25712_Episode
                .class);
            // CLEAR_TOP brings back an episode screen already on the back stack instead of
            // stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(
                "TRACK_INDEX",
                position
            );

            // The episode screen must find this list in the holder, so it is set before the launch
            // is handed over.
            Podcast25712_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(
                this,
                new ActivityLauncher(Podcast25712.this, intent)
            );
        }
    }

    /**
     * Builds the per-row menu from the item, its cache state and the service state. Remote,
     * downloadable items not yet downloaded get the download and stream branch; other items get
     * play-state entries plus Delete when downloaded. Each entry's group is the action and its
     * item id is the row position.
     */
    @Override
    public final void onCreateContextMenu2(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem mItem = playlist.getItem(position);

            if (mItem != null) {
                menu.setHeaderTitle(mItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                if (mItem != null
                    && mItem.isDownloadable()
                    && !mItem.isLocal()
                    && !cacheService.isDownloaded(mItem.uri)) {
                    if (offlineDownloadEnabled) {
                        CacheState downloadState
                            = cacheService.getStatus(mItem.uri);
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; states such as STOPPED or PAUSED allow it.
                        boolean canDownload
                            = downloadState != CacheState.QUEUED
                            && downloadState != CacheState.DOWNLOADING
                            && downloadState != CacheState.DOWNLOADED
                            && downloadState != CacheState.PLAYING;

                        if (canDownload) {
                            // Download and play is left out while the item is streaming; plain
                            // Download is still offered.
                            if (cacheService.getStatus(mItem.uri)
                                != CacheState.STREAMING) {
                                menu.add(
                                    MENU_DOWNLOAD_AND_PLAY,
                                    position,
                                    0,
                                    R.string
                                        .audio_context_menu_download_and_play
                                );
                            }

                            menu.add(
                                MENU_DOWNLOAD,
                                position,
                                0,
                                R.string.audio_context_menu_download
                            );
                        }
                    }

                    if (cacheService.getStatus(mItem.uri)
                        == CacheState.DOWNLOADING) {
                        menu.add(
                            MENU_CANCEL_DOWNLOAD,
                            position,
                            0,
                            R.string
                                .audio_context_menu_cancel_download
                        );
                    }

                    CacheState streamState = cacheService.getStatus(mItem.uri);

                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (streamState != CacheState.STREAMING
                        && streamState != CacheState.DOWNLOADING
                        && streamState != CacheState.DOWNLOADED
                        && streamState != CacheState.PLAYING) {
                        menu.add(
                            MENU_STREAM,
                            position,
                            0,
                            R.string.audio_context_menu_stream
                        );
                    }

                    // Pause, Stop and Rewind below apply only to the service's current row of this
                    // same list; a row in another screen's list is never treated as current.
                    boolean onBuiltInPlaylist
                        = audioService != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()));

                    boolean isCurrentItem
                        = onBuiltInPlaylist && playlist.isCurrentIndex(position);

                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(
                            MENU_PAUSE,
                            position,
                            0,
                            R.string.audio_context_menu_pause
                        );
                    }

                    // Stop, and Rewind once the position is above 0, appear for the current row
                    // while it is playing or paused. Any other row gets Rewind only when the cache
                    // holds a saved position above 0.
                    if (isCurrentItem
                        && (audioService.isPlaying()
                        || audioService.isPaused())) {
                        menu.add(
                            MENU_STOP,
                            position,
                            0,
                            R.string.audio_context_menu_stop
                        );

                        if (audioService != null
                            && audioService.getPosition() > 0) {
                            menu.add(
                                MENU_REWIND,
                                position,
                                0,
                                R.string.audio_context_menu_rewind
                            );
                        }
                    } else {
                        // Rewind on a row that is not current only resets its cached resume
                        // position, which playTrack would otherwise send as SEEK_TO.
                        if (cacheService.getProgress(mItem.uri) > 0) {
                            menu.add(
                                MENU_REWIND,
                                position,
                                0,
                                R.string
                                    .audio_context_menu_rewind
                            );
                        }
                    }
                } else {
                    // Built in is available
                    boolean onBuiltInPlaylist
                        = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentItem
                        = onBuiltInPlaylist && playlist.isCurrentIndex(position);
                    PlayerState playerState = playlist.playerState;

                    // Play is shown unless this row is current and actually playing, so a paused
                    // or preparing current row still offers Play.
                    if (!isCurrentItem || playerState != PlayerState.Playing) {
                        menu.add(
                            MENU_PLAY,
                            position,
                            0,
                            R.string.audio_context_menu_play
                        );
                    }

                    if (isCurrentItem) {
                        // Preparing counts as playing for Pause, so a track that is still loading
                        // can be paused.
                        if (playerState == PlayerState.Playing
                            || playerState == PlayerState.Preparing) {
                            menu.add(
                                MENU_PAUSE,
                                position,
                                0,
                                R.string.audio_context_menu_pause
                            );
                        }

                        // Stop is offered for any current-row state except Stopped, including
                        // Preparing and Paused.
                        if (playerState != PlayerState.Stopped) {
                            menu.add(
                                MENU_STOP,
                                position,
                                0,
                                R.string.audio_context_menu_stop
                            );
                        }

                        if (audioService != null
                            && audioService.getPosition() > 0) {
                            menu.add(
                                MENU_REWIND,
                                position,
                                0,
                                R.string.audio_context_menu_rewind
                            );
                        }
                    } else {
                        if (cacheService.getProgress(mItem.uri) > 0) {
                            menu.add(
                                MENU_REWIND,
                                position,
                                0,
                                R.string
                                    .audio_context_menu_rewind
                            );
                        }
                    }

                    // Delete appears only for items the cache reports as downloaded, and only in
                    // this branch.
                    if (mItem != null
                        && cacheService.isDownloaded(mItem.uri)) {
                        menu.add(
                            MENU_DELETE,
                            position,
                            0,
                            R.string.audio_context_menu_delete
                        );
                    }
                }
            }

            // Track can be shared?
            if (shareEnabled) {
                menu.add(
                    MENU_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result code is not used. Permission is checked again with canWriteSettings; if it is
     * granted and a request is pending, the flow continues to the storage permission step with the
     * saved type and row.
     */
    @Override
    protected void onActivityResult(int reqCode, int res, Intent extra) {
        switch (reqCode) {
            case REQ_WRITE_SETTINGS:
                // Need to jump through the next hoop and get permission
                boolean writeAllowed = canWriteSettings();

                if (writeAllowed) {
                    // Both fields must be set; a request that was already cleared, for example by
                    // BACK, does not continue.
                    if (pendingRequestType != -1 && pendingTrackIndex
                        != -1) {
                        requestWriteStoragePermission(
                            pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    // Permission was not granted
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            default:
                break;
        }

        // Pass to base class
        super.onActivityResult(reqCode, res, extra);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player button row. Play, pause and stop go to the service by intent. Prev and
     * next go to the service only when it is playing this list; otherwise they move the local
     * list's index and redraw the rows. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF again.
     */
    @Override
    public void onClick(View v) {
        // Get the view
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent i = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Podcast25712.this,
                        audioService.getClass()
                    );

                    // Falls back to index 0 only when there is no playlist. A playlist with no
                    // current track sends its -1.
                    i.putExtra(
                        "com.mivorio.dev245803.app667300.extra.TRACK_INDEX",
                        (playlist != null) ? playlist
                            .getCurrentIndex() : 0
                    );

                    i.putExtra(
                        "com.mivorio.dev245803.app667300.extra.PLAYER_TYPE",
                        2
                    );

                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                        new Intent(
                            audioService.getPauseAction(),
                            null, Podcast25712.this, audioService.getClass()
                        )
                    );
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null, Podcast25712.this, audioService.getClass()
                        )
                    );
                }
            } else if (id == R.id.prev) {
                // When another list or nothing is playing, prev only moves the highlighted row; no
                // playback starts.
                if (isPlayingThisPlaylist()) {
                    startService(
                        new Intent(
                            audioService.getRewindAction(),
                            null, Podcast25712.this, audioService.getClass()
                        )
                    );
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            Podcast25712.this,
                            R.string
                                .error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(
                        new Intent(
                            audioService.getSkipAction(),
                            null, Podcast25712.this, audioService.getClass()
                        )
                    );
                } else {
                    if (playlist != null) {
                        playlist.advance(
                            AdvanceReason.MANUAL
                        );

                        RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            Podcast25712.this,
                            R.string
                                .error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                PlayOrder newOrder = (getPlayOrder()
                    == PlayOrder.SEQUENTIAL)
                    ? PlayOrder.SHUFFLE
                    : PlayOrder.SEQUENTIAL;

                String orderStr = (newOrder == PlayOrder
                    .SHUFFLE)
                    ? getString(R.string
                    .audio_shuffle_is_on)
                    : getString(R.string
                    .audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // A null playlist or repeat mode starts the cycle from OFF, so the first tap
                // chooses ONE_TRACK and shows repeating_current_song.
                RepeatMode newRepeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode
                    : RepeatMode.OFF;

                switch (newRepeatMode) {
                    case ALL_TRACKS:
                        newRepeatMode = RepeatMode.OFF;
                        setRepeatMode(newRepeatMode,
                            getString(R.string
                                .repeat_is_off));
                        break;
                    case OFF:
                        newRepeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode,
                            getString(R.string
                                .repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode,
                            getString(R.string
                                .repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu2, and the group chooses the
     * action. Every known group counts as handled even when nothing could be done, and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        boolean handled = false;
        final int pos = aItem.getItemId();

        // Speed/sanity check
        if (pos != -1) {
            // -1 would not be a row position, so no handling is attempted and the superclass gets
            // the item.
            switch (aItem.getGroupId()) {
                case MENU_DOWNLOAD_AND_PLAY:
                    // User wants to download a file and auto-start it
                    if (playlist != null) {
                        AudioItem rItem = playlist.getItem(pos);

                        if (rItem != null && rItem.isDownloadable()
                            && !rItem.type.isLiveStream()) {
                            // With the cache service bound, the download is requested directly.
                            // Its last argument is true here and false for MENU_DOWNLOAD, matching
                            // the AUTOPLAY extra sent when the service is not bound.
                            if (cacheService != null) {
                                cacheService.requestDownload(
                                    rItem.uri,
                                    false,
                                    true
                                );
                            } else {
                                // The fallback intent starts the cache service with FROM_URI and
                                // AUTOPLAY true. The DOWNLOADED or ALREADY_IN_CACHE broadcast then
                                // starts playback in AudioCacheServiceReceiver.
                                Intent i = new Intent(
                                    "com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService
                                        .class
                                );

                                i.putExtra(
                                    "com.mivorio.dev245803.app667300.extra.FROM_URI",
                                    rItem.uri
                                );

                                i.putExtra(
                                    "com.mivorio.dev245803.app667300.extra.AUTOPLAY",
                                    true
                                );

                                startService(i);
                            }
                        }
                    }

                    handled = true;
                    break;
                case MENU_DOWNLOAD:
                    // User wants to download a file but not auto-start
                    if (playlist != null) {
                        AudioItem rItem = playlist.getItem(pos);

                        if (rItem != null && rItem.isDownloadable()
                            && !rItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(
                                    rItem.uri,
                                    false,
                                    false
                                );
                            } else {
                                Intent i = new Intent(
                                    "com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService
                                        .class
                                );

                                i.putExtra(
                                    "com.mivorio.dev245803.app667300.extra.FROM_URI",
                                    rItem.uri
                                );

                                i.putExtra(
                                    "com.mivorio.dev245803.app667300.extra.AUTOPLAY",
                                    false
                                );

                                startService(i);
                            }
                        }
                    }

                    handled = true;
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    // User changed their mind about downloading a file
                    if (playlist != null && cacheService != null) {
                        AudioItem streamItem = playlist.getItem(pos);

                        if (streamItem != null) {
                            cacheService.cancelDownload(streamItem.uri);
                        }
                    }

                    handled = true;
                    break;
                case MENU_STREAM:
                    // User wants to stream a file
                    playTrack(pos);
                    handled = true;
                    break;
                case MENU_PLAY:
                    playTrack(pos);
                    handled = true;
                    break;
                case MENU_STOP:
                    // Stop and pause act only on the service's current row of this list. For any
                    // other row the selection is still handled but does nothing.
                    boolean valid = audioService != null
                        && playlist != null;
                    boolean onBuiltInPlaylist
                        = valid && playlist.isSamePlaylist
                        (audioService.getPlaylist());
                    boolean isCurrentItem
                        = onBuiltInPlaylist
                        && playlist.isCurrentIndex(pos);

                    // Auto-play is switched back on before stopping, as in every other path where
                    // this screen drives the player.
                    if (isCurrentItem) {
                        // We can modify player
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(
                            new Intent(audioService
                                .getStopAction(),
                                null,
                                Podcast25712.this,
                                audioService.getClass()
                            )
                        );
                    }
                    handled = true;
                    break;
                case MENU_PAUSE:
                    valid = audioService != null && playlist != null;
                    onBuiltInPlaylist = valid
                        && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    isCurrentItem
                        = onBuiltInPlaylist
                        && playlist.isCurrentIndex(pos);

                    if (isCurrentItem) {
                        // We can modify player
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(
                            new Intent(
                                audioService.getPauseAction(),
                                null,
                                Podcast25712.this,
                                audioService.getClass()
                            )
                        );
                    }

                    handled = true;
                    break;
                case MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(pos);

                        boolean playerUpdated;

                        // For the current track the player seeks to 0 and the cached position is
                        // reset too. For any other row only the cached position, later sent by
                        // playTrack as SEEK_TO, is reset to 0.
                        if (isCurrentItem) {
                            // We can modify player
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);

                            // Also, reset cache if used
                            if (cacheService != null) {
                                // Without this reset, stopping and restarting the track would
                                // resume from the old cached position despite the seek.
                                cacheService.setProgress(
                                    playlist.getUri(pos), 0);
                            }

                            playerUpdated = true;
                        } else if (cacheService != null) {
                            // Manually reset cache
                            cacheService.setProgress(
                                playlist.getUri(pos), 0);

                            playerUpdated = true;
                        } else {
                            playerUpdated = false;
                        }

                        if (playerUpdated) {
                            RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem rItem = playlist.getItem(
                            pos);

                        if (rItem != null) {
                            // A bound cache deletes at once; otherwise a DELETE intent starts the
                            // service, and its DELETED broadcast shows a toast if the uri is in
                            // this list.
                            if (cacheService != null) {
                                cacheService.deleteDownload(
                                    rItem.uri);
                            } else {
                                // Fall back to older behavior
                                Intent i = new Intent(
                                    "com.mivorio.dev245803.app667300.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService
                                        .class
                                );

                                i.putExtra(
                                    "com.mivorio.dev245803.app667300.extra.FROM_URI",
                                    rItem.uri
                                );

                                startService(i);
                            }
                        }
                    }

                    handled = true;
                    break;
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String shareText = "";

                        if (playlist != null) {
                            AudioItem shareItem = playlist
                                .getItem(pos);

                            if (shareItem != null) {
                                shareText = buildNowPlayingText(shareItem);

                                // Falls back to the activity title when the item gives neither
                                // title nor uri, so the share text is never empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                        R.string
                                            .listening_to,
                                        ActivityIndexHelper.getActivityTitle(Podcast25712
                                                .this,
                                            defaultColor
                                        )
                                    );
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    shareText
                                );
                            } else {
                                // Error
                                Toast.makeText(
                                    Podcast25712.this,
                                    R.string
                                        .error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            // Error
                            Toast.makeText(
                                Podcast25712.this,
                                R.string
                                    .error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                case MENU_DETAILS:
                    if (playlist != null) {
                        final AudioItem detailsItem = playlist
                            .getItem(pos);

                        if (detailsItem != null) {
                            detailsItem.type.isLiveStream();
                            // onPrepareDialog reads pendingTrack to choose and start the details
                            // task, so it must be set before showDialog.
                            pendingTrack = detailsItem;
                            showDialog(DLG_GET_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;
                case MENU_SET_RINGTONE:
                    if (canSetRingtone) {
                        // Ringtone actions first need write-settings access (API 23 and up) and
                        // then storage permission. Each step stores the request so the next step
                        // can pick it up.
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(
                                REQ_SET_RINGTONE,
                                pos
                            );
                        } else {
                            requestWriteSettingsPermission(
                                REQ_SET_RINGTONE, pos);
                        }
                    }

                    handled = true;
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(
                                REQ_SET_NOTIFICATION_SOUND,
                                pos
                            );
                        } else {
                            requestWriteSettingsPermission(
                                REQ_SET_NOTIFICATION_SOUND,
                                pos
                            );
                        }
                    }

                    handled = true;
                    break;
                case MENU_SET_ALARM_SOUND:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(
                                REQ_SET_ALARM_SOUND,
                                pos
                            );
                        } else {
                            requestWriteSettingsPermission(
                                REQ_SET_ALARM_SOUND,
                                pos
                            );
                        }
                    }

                    handled = true;
                    break;
            }
        }

        return (handled ? true : super.onContextItemSelected(aItem));
    }

    /**
     * Sets up the list and restores the track-info, progress and menu state. It then gets a
     * playlist: if the manager is idle, an expandable list is loaded from its saved file and a
     * fixed list is built from the resource arrays straight away; if the manager is busy, the list
     * arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25712_activity_title);

        recyclerView
            = (RecyclerView) findViewById(R.id.recycler);
        // Row updates do not change the RecyclerView's own size, so it can skip a full relayout on
        // item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Podcast25712.this);
        recyclerView
            .setLayoutManager(layoutManager);

        // Guards against a repeat lookup; defaultColor starts at -1, so this runs on each new
        // instance.
        if (defaultColor == -1) {
            defaultColor = ActivityIndexHelper
                .findActivityIndex(
                    Podcast25712.this);
        }

        // Restore existing configuration
        boolean pendingDetails = false;

        // On a fresh start all of these keep their field defaults.
        if (savedInstanceState != null) {
            // Track info
            showingTrackInfo
                = savedInstanceState
                .getBoolean(SHOWING_TRACK_INFO_ID);
            lastBadHtml
                = savedInstanceState
                .getString(LAST_BAD7_HTML_ID);
            pendingTrack
                = (AudioItem) savedInstanceState
                .getParcelable(GETTING_TRACK_INFO_ID);

            // A details request counts as pending if an item was being fetched or the info dialog
            // was open; either one leads to a load with maximum age 0 below.
            pendingDetails = pendingTrack != null ? true : showingTrackInfo;

            trackInfoTitle
                = savedInstanceState
                .getString(TRACK_INFO_TITLE_ID);

            trackInfoAlbum
                = savedInstanceState
                .getString(TRACK_INFO_ALBUM_ID);

            trackInfoArtist
                = savedInstanceState
                .getString(TRACK_INFO_ARTIST_ID);

            trackInfoYear
                = savedInstanceState
                .getString(TRACK_INFO_YEAR_ID);

            trackInfoShoutcast
                = savedInstanceState
                .getString(TRACK_INFO_SHOUTCAST_ID);

            trackInfoDescription
                = savedInstanceState
                .getString(TRACK_INFO_DESCRIPTION_ID);

            trackInfoScrollY
                = savedInstanceState.getInt(
                TRACK_INFO_SCROLL_Y_ID,
                0
            );

            // Title and progress
            statusText
                = savedInstanceState.getString(STATUS_TEXT_ID);

            // Runs after super.onCreate has set the layout, since setStatusText looks up the title
            // view.
            if (statusText != null)
                setStatusText(statusText);

            progressPending
                = savedInstanceState
                .getBoolean(START_PROGRESS_ID);

            needRefreshAction
                = savedInstanceState
                .getBoolean(NEED_REFRESH_ACTION_ID);

            playlistExpandable
                = savedInstanceState
                .getBoolean(PLAYLIST_EXPANDABLE_ID);
        }

        // Auto-play is not restored from the Bundle, so a recreated screen never starts playback
        // by itself.
        autoPlayPending = false;

        // Load playlist
        if (!Podcast25712_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays. Only an expandable
            // list is loaded from and saved to the playlist file, and gets the refresh action.
            playlistExpandable
                = Playlist.isExpandable(
                Podcast25712.this,
                R.array.Podcast25712_track_types,
                R.array.Podcast25712_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                boolean returningFromDetails = showingTrackInfo
                    || pendingDetails;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved list up to a day old is
                // accepted. When returning to track details, 0 is passed instead.
                long anyAge = 24L * 60L * 60L * 1000L;
                loadPlaylist(
                    !returningFromDetails ? anyAge : 0L
                );
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast25712/podcast_playlist_667300_245803_25712";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array
                        .Podcast25712_track_files,
                    R.array
                        .Podcast25712_track_titles,
                    R.array
                        .Podcast25712_track_descriptions,
                    R.array
                        .Podcast25712_track_types
                );
                trackBuilder.mode = Playlist.PlaylistMode.MANUAL;
                trackBuilder.playOrder = getPlayOrder();
                trackBuilder.repeatMode = RepeatMode.OFF;
                trackBuilder.activityClassName = "com.mivorio.dev245803" +
                    ".app667300.Podcast25712_Episode";
                playlist = trackBuilder.build();

                refreshAdapter();
            }
        } else {
            // After recreation the flags restored from the Bundle are kept; on a fresh start they
            // are worked out here.
            if (savedInstanceState == null) {
                playlistExpandable
                    = Playlist.isExpandable(
                    Podcast25712.this,
                    R.array.Podcast25712_track_types,
                    R.array.Podcast25712_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            // A running expand shows the spinner at once, or queues it until the options menu
            // exists.
            if (Podcast25712_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Build an ad layout for main content area.
        AdLoader.loadBanner(Podcast25712.this, ((LinearLayout) findViewById
            (R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(Context
            .WINDOW_SERVICE)).
            getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds each managed dialog once. Their contents are filled, and the details fetch started,
     * in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DLG_TRACK_INFO:
                trackInfoView
                    = LayoutInflater.from(
                    Podcast25712.this)
                    .inflate(R.layout.audio_track_info,
                        null
                    );

                dialog = new android.support.v7.app.AlertDialog.Builder(
                    Podcast25712.this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface
                            .OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // treated as open after recreation and its scroll offset is no longer
                            // saved.
                            @Override
                            public final void onClick(
                                DialogInterface
                                    dialog,
                                int which) {
                                // Done
                                showingTrackInfo
                                    = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface
                            .OnCancelListener() {
                            @Override
                            public final void onCancel(
                                DialogInterface
                                    dialog) {
                                showingTrackInfo
                                    = false;
                            }
                        }
                    ).create();

                break;

            case DLG_GET_TRACK_INFO:
                ProgressDialog prog = new ProgressDialog(
                    Podcast25712.this);

                dialog = prog;
                prog.setMessage(getString(
                    R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog
                // from the managed set. With no task running, the dialog is only dismissed.
                prog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                            DialogInterface
                                dialog
                        ) {
                            // Stop the running track info task
                            if (pendingTask != null) {
                                // cancel(true) may interrupt the worker; clearing pendingTrack
                                // stops onSaveInstanceState from restarting this request after
                                // recreation.
                                pendingTask.cancel(true);
                                pendingTask
                                    = null;
                                pendingTrack
                                    = null;
                                removeDialog(
                                    DLG_GET_TRACK_INFO
                                );
                            }
                        }
                    }
                );

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the menu, then removes share and refresh where they do not apply. refreshMenuItem
     * is kept only when the refresh action exists, and a spinner queued earlier is put on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With shareMenuEnabled false, the share item is removed, so onOptionsItemSelected never
        // sees R.id.share from this menu.
        if (shareMenuEnabled) {
            MenuItem findShare = menu.findItem(R.id
                .share);

            if (findShare != null) {
                findShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (findShare != null) {
                    findShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findShare.setIcon(R
                        .drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A queued spinner is replayed here because this is the first point where refreshMenuItem
        // exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels an unfinished details fetch and drops the pending item and the service reference
     * when the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel running task if we have one
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;
    }

    /**
     * Share prefers live data from an active service: its track title wrapped in listening_to,
     * then the current item's uri. With no active service it builds text from the list's current
     * item. An empty result falls back to the activity title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(
                    Podcast25712.this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.isActive()) {
                    String songName = audioService.getTrackTitle();

                    // A title equal to the no_track string is treated as no title, so only the uri
                    // is shared.
                    if (songName != null
                        && songName.length() > 0
                        && !songName.equals(getString(R.string
                        .no_track))) {
                        shareText = getString(
                            R.string.listening_to,
                            songName
                        );
                    }

                    AudioItem aItem = audioService.getCurrentItem();

                    if (aItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += aItem.uri;
                    }
                } else {
                    // Audio service isn't around - use cached info
                    if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                        // Used when the service is inactive or unbound; a list with no current
                        // track (-1) leaves the text empty.
                        shareText = buildNowPlayingText(
                            playlist.getCurrentItem());
                    }
                }

                // Ensures the share intent always carries some text, even with no track known.
                if (shareText.length() == 0) {
                    shareText = getString(
                        R.string.listening_to,
                        ActivityIndexHelper.getActivityTitle(Podcast25712
                                .this,
                            defaultColor
                        )
                    );
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    shareText
                );

                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null, Podcast25712.this, audioService.getClass()
                        )
                    );
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll row first, so refreshAdapter can scroll back after the expanded
                // list arrives.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                PlayOrder newOrder = PlayOrder.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                PlayOrder newOrder = PlayOrder.SEQUENTIAL;
                break;
            }
            // Menu choices set the mode without a toast, and count as handled only when a playlist
            // exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                        RepeatMode.OFF,
                        null
                    );

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                        RepeatMode.ONE_TRACK,
                        null
                    );

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                        RepeatMode.ALL_TRACKS,
                        null
                    );

                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Opens the episode screen at the service's current track, only when the service
                // is playing this list and has a current index; otherwise a toast says there is
                // none.
                if (playlist != null && audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    int index = playlist.getCurrentIndex();

                    if (index != -1) {
                        Intent intent = new Intent(Podcast25712.this,
                            Podcast25712_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(
                            "TRACK_INDEX",
                            index
                        );

                        Podcast25712_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        // No track playing
                        Toast.makeText(
                            Podcast25712.this,
                            R.string
                                .no_current_track,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    // No track playing
                    Toast.makeText(
                        Podcast25712.this,
                        R.string
                            .no_current_track,
                        Toast.LENGTH_LONG
                    ).show();
                }

                handled = true;
                break;
        }

        return handled ? true : super
            .onOptionsItemSelected(item);
    }

    /**
     * The scroll row and player state are saved on every pause, since the process may be killed at
     * any point after it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For track info it fills each section and hides
     * those with no text. For the progress dialog it starts the details task for pendingTrack:
     * stream metadata for live streams with a new uri, an asset task for packaged files, and a
     * remote task for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo
                && trackInfoView != null) {
                // Title
                TextView titleText = (TextView) trackInfoView
                    .findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of hiding the
                    // section.
                    if (trackInfoTitle != null
                        && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string
                            .track_has_no_title));
                    }
                }

                // Artist
                View artistHeadingView
                    = trackInfoView.findViewById(R.id
                    .artist_heading);
                View artistLineView
                    = trackInfoView.findViewById(R.id
                    .artist_line);
                TextView artistText = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);

                // The same show-or-hide pattern repeats for album, year, stream metadata and
                // description: heading, divider and text all share one visibility.
                if (trackInfoArtist != null
                    && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility
                            (View
                                .VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility
                            (View
                                .VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText
                            (trackInfoArtist);

                        artistText.setVisibility
                            (View
                                .VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility
                            (View
                                .GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility
                            (View
                                .GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility
                            (View
                                .GONE);
                    }
                }

                // Album
                View albumHeadingView
                    = trackInfoView.findViewById(R.id
                    .album_heading);
                View albumLineView
                    = trackInfoView.findViewById(R.id
                    .album_line);
                TextView albumText = (TextView) trackInfoView
                    .findViewById(R.id.album_text);

                if (trackInfoAlbum != null
                    && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility
                            (View
                                .VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility
                            (View
                                .VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility
                            (View
                                .VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeadingView
                    = trackInfoView.findViewById(R.id
                    .year_heading);
                View yearLineView
                    = trackInfoView.findViewById(R.id
                    .year_line);
                TextView yearText = (TextView) trackInfoView
                    .findViewById(R.id.year_text);

                if (trackInfoYear != null
                    && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeadingView
                    = trackInfoView.findViewById(R.id
                    .shoutcast_heading);
                View shoutcastLineView
                    = trackInfoView.findViewById(R.id
                    .shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility
                            (View
                                .VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility
                            (View
                                .VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText
                            (trackInfoShoutcast);

                        shoutcastText.setVisibility
                            (View
                                .VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility
                            (View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility
                            (View
                                .GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility
                            (View
                                .GONE);
                    }
                }

                // Description
                View descriptionHeadingView
                    = trackInfoView.findViewById(R.id
                    .description_heading);
                View descriptionLineView
                    = trackInfoView.findViewById(R.id
                    .description_line);
                TextView descriptionText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);

                if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                            = (ScrollView) trackInfoView.findViewById(R.id
                            .scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; an immediate scrollTo would be limited to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GET_TRACK_INFO) {
            // A local copy is kept because the error runnable below needs a final reference after
            // the fields are cleared.
            final AudioItem detailsItem = pendingTrack;

            if (detailsItem != null) {
                if (detailsItem.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the network request and shows the item with
                    // empty metadata.
                    if (isNewBadHtml(detailsItem.uri)) {
                        pendingTrack = detailsItem;

                        final RemoteTrackInfoTask2.DownloadListener streamDetailsListener = new Podcast25712StreamInfoListener(this, detailsItem);

                        RemoteTrackInfoTask2 task
                            = new RemoteTrackInfoTask2(
                            streamDetailsListener);
                        pendingTask = task;
                        task.execute(new String[]{detailsItem.uri});
                    } else {
                        showTrackInfo(
                            detailsItem,
                            StreamMetadata.empty()
                        );
                    }
                } else {
                    pendingTrack = detailsItem;

                    final OnTrackInfoListener returnDetailsListener = new Podcast25712TrackInfoListener(this, detailsItem);

                    // Packaged assets are read through a file descriptor; any other item goes
                    // through RemoteTrackInfoTask with its uri.
                    if (detailsItem.isAsset()) {
                        AssetTrackInfoTask
                            task = new AssetTrackInfoTask(
                            returnDetailsListener);

                        pendingTask = task;

                        try {
                            String asu = detailsItem.uri;
                            // With a folder the path becomes folder + "/" + uri; for example uri
                            // "ep1.mp3" opens
                            // "Podcast25712/podcast_playlist_667300_245803_25712/ep1.mp3".
                            String assetFolder = playlist.folder;

                            if (assetFolder != null
                                && !"".equals(assetFolder)) {
                                asu = assetFolder + "/" + asu;
                            }

                            AssetFileDescriptor afd
                                = getAssets().openFd(asu);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            // A missing asset still opens the info dialog with the item's own
                            // title and description; null metadata counts as none in
                            // showTrackInfo.
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run() {
                                        removeDialog(DLG_GET_TRACK_INFO);

                                        // Error - show track info
                                        showTrackInfo(
                                            detailsItem,
                                            null
                                        );
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask
                            task = new RemoteTrackInfoTask(
                            returnDetailsListener);

                        pendingTask = task;
                        task.execute(new String[]{detailsItem.uri});
                    }
                }
            } else {
                // With no item there is nothing to fetch, so the progress dialog is removed on the
                // next pass of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DLG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows the go-to-current-track item only when the service is playing this list and it has a
     * current index. supportInvalidateOptionsMenu calls after binding and list changes rerun this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show menu item Play Current Track depending on
        // whether a track is available
        MenuItem item = menu.findItem(R.id
            .goto_current_track);

        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean onBuiltInPlaylist
                    = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                item.setVisible(onBuiltInPlaylist && trackIndex
                    != -1);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request made in requestWriteStoragePermission. The row comes from
     * pendingTrackIndex, so that field must not be cleared before this runs. A denial, or an empty
     * result from an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults
    ) {
        switch (requestCode) {
            case REQ_SET_RINGTONE: {
                // Only the first result is checked because each request asks for a single
                // permission.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED) {
                    // Ringtone permission granted
                    setAsRingtoneOrSound(
                        pendingTrackIndex,
                        RingtoneManager
                            .TYPE_RINGTONE
                    );
                }
            }
            break;
            case REQ_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED) {
                    //  Notification sound permission granted
                    setAsRingtoneOrSound(
                        pendingTrackIndex,
                        RingtoneManager
                            .TYPE_NOTIFICATION
                    );
                }
            }
            break;
            case REQ_SET_ALARM_SOUND: {
                // Alarm sound permission granted.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(
                        pendingTrackIndex,
                        RingtoneManager
                            .TYPE_ALARM
                    );
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
                );
            }
            break;
        }

        // We're done one way or the other
        pendingRequestType = -1;
        // Both fields are reset after every result, including codes passed to the superclass, so
        // no stale request survives.
        pendingTrackIndex = -1;
    }

    /**
     * Back from being stopped, the manager's saved status decides: an EXPANDED list is expanded
     * again, a SAVED one is reloaded if under a day old, and any other state leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            com.mivorio.dev245803.app667300.CacheState state
                = Podcast25712_PlaylistManager.readStatus(
                Podcast25712.this);

            // CacheState here is the top-level class, not the CacheItem.CacheState imported for
            // row download states.
            if (state == com.mivorio.dev245803.app667300.CacheState.EXPANDED) {
                // Rebuild playlist
                expandPlaylist();
            } else if (state == com.mivorio.dev245803.app667300.CacheState.SAVED) {
                // Reload the saved playlist
                long anyAge = 24L * 60L * 60L * 1000L;
                loadPlaylist(anyAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. pendingTrack is saved only while a fetch is pending, and the
     * scroll offset only while the info dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Leaving the key out on purpose makes getParcelable return null, which onCreate reads as
        // no fetch pending.
        if (pendingTrack != null) {
            outState.putParcelable(
                GETTING_TRACK_INFO_ID, pendingTrack);
        }

        // Used to skip fetch of S7 data from bad URLs
        outState.putString(LAST_BAD7_HTML_ID, lastBadHtml);

        // Track info
        outState.putBoolean(
            SHOWING_TRACK_INFO_ID,
            showingTrackInfo
        );

        // The offset is read from the live view, replacing any value restored or reset earlier.
        if (showingTrackInfo && trackInfoView != null) {
            // Save position of description scroller
            View scrollView = trackInfoView
                .findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(
                    TRACK_INFO_SCROLL_Y_ID,
                    trackInfoScrollY
                );
            }
        }

        // Now save state so we can reload it
        outState.putString(TRACK_INFO_TITLE_ID, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_ID, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_ID, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_ID, trackInfoYear);
        outState.putString(
            TRACK_INFO_SHOUTCAST_ID,
            trackInfoShoutcast
        );
        outState.putString(
            TRACK_INFO_DESCRIPTION_ID,
            trackInfoDescription
        );

        outState.putBoolean(START_PROGRESS_ID, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_ID, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_ID, playlistExpandable);

        // Progress
        outState.putString(STATUS_TEXT_ID, statusText);
    }

    /**
     * Reads the default play mode, binds the audio and cache services and registers four
     * receivers. onStop undoes each step, so every start is paired with one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode
            (Podcast25712.this);

        // Binding is asynchronous; audioService stays null until onServiceConnected runs.
        startAudioService();

        // Ensure cache is available
        if (!cacheBound && !cacheBindRequested) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            cacheBindRequested = true;

            // Set up a link to the cache service
            Intent i = new Intent(
                "com.mivorio.dev245803.app667300.AudioCache.action.START", null,
                Podcast25712.this,
                AudioCacheService.class
            );

            bindService(
                i,
                cacheConnection,
                Context.BIND_AUTO_CREATE
            );
        }

        // These cache actions are all handled by AudioCacheServiceReceiver; an action left out of
        // the filter is never delivered to it.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED"
            );

            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");

            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");

            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");

            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");

            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");

            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");

            // CATEGORY_DEFAULT lets broadcasts sent with that category still match the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver
                ();

            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED"
            );

            filter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver
                = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(
                    audioServiceReceiver,
                    filter
                );
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET"
            );

            filter.addAction("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(
                    ringtoneReceiver,
                    filter
                );
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );

            filter.addAction("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(
                    playlistReceiver,
                    filter
                );
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the cache
     * check, unbinds both services, detaches the cache from the adapter and unregisters all
     * receivers. Both bind flags are checked so a bind still in progress is undone too.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Ensure screen's records are saved to disk
        if (playlistExpandable && !Podcast25712_PlaylistManager
            .isSavingOrExpanding(this)) {
            // Skipped while the manager is busy, since an expand with SAVE_AFTER_EXPANDING writes
            // the file itself.
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // audioService is not cleared here; it keeps its last reference until onDestroy.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);

            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter drops the cache before the cache service is unbound, so rows do not query a
        // service that is going away.
        PlaylistAdapter adapter
            = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCache((CacheListing) null);
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBindRequested = false;
        }

        // Unhook broadcast receivers if appropriate
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; setStatusText and setCurrentTimeText look them up again on
        // next use.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * -1 from the palette means no colour, so the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int mutedColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for SetRingtoneService's result broadcasts; neither RINGTONE_SET nor ERROR
     * changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app667300.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded list replaces this screen's
     * list, a failed load falls back to expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Worked out before the list is replaced, so it compares the service's list with
                // the old one. It is true also when the bound service has no list yet.
                boolean audioSameAs = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                // A list from the manager always starts with repeat OFF and this screen's play
                // order, whatever was stored with it.
                RepeatMode replacementRepeat = RepeatMode.OFF;
                PlayOrder replacementOrder = getPlayOrder();
                Playlist newPlaylist
                    = Podcast25712_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = replacementRepeat;
                    playlist.playOrder = replacementOrder;

                    // The service's track and state are moved into the new list first. The
                    // audioSameAs block then hands the list over even in cases where
                    // transferServiceState returned early.
                    transferServiceState(playlist);

                    refreshAdapter();
                    // A loaded list is saved again at once. The expanded path skips this because
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (audioSameAs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No saved list, or one too old, so the list is rebuilt from the resource arrays,
                // which also shows the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean audioSameAs = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode replacementRepeat = RepeatMode.OFF;
                PlayOrder replacementOrder = getPlayOrder();
                Playlist newPlaylist
                    = Podcast25712_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = replacementRepeat;
                    playlist.playOrder = replacementOrder;

                    transferServiceState(playlist);

                    refreshAdapter();

                    if (audioSameAs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Hidden even when the holder gave no list, so a failed expand does not leave the
                // spinner running.
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                // A missing STATUS extra is ignored; only ERROR_EXPANDING changes the screen.
                String status = intent.getStringExtra(
                    "com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // CacheState.valueOf throws IllegalArgumentException for a name that is not
                    // one of its constants, so the STATUS extra must carry an exact enum name.
                    com.mivorio.dev245803.app667300.CacheState state
                        = com.mivorio.dev245803.app667300.CacheState
                        .valueOf(status);

                    switch (state) {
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
     * Handles cache broadcasts: status changes redraw rows, finished downloads marked AUTOPLAY
     * start the track, deleting a file from this list shows a toast, loading this screen's cache
     * file restarts the check, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE"
                .equals(action)) {
                // Just refresh in order for buttons to be updated
                RecyclerView.Adapter adapter
                    = recyclerView.getAdapter();

                // A full redraw is used because the broadcast does not say which row changed.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED"
                .equals(action)
                || "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE"
                .equals(action)) {
                // Start playback of the downloaded file if auto-play
                // was requested
                String fromUri = intent.getStringExtra
                    (
                        "com.mivorio.dev245803.app667300.extra.FROM_URI"
                    );

                // Finished downloads are matched to rows by uri, so the same uri appearing in two
                // lists affects both screens.
                if (fromUri != null && fromUri.length() > 0) {
                    int index = (playlist != null) ? playlist
                        .indexOfUri(fromUri) : -1;

                    // Auto-play fires only for a uri found in this list; a download from another
                    // screen's list gives -1 and nothing plays.
                    if (index != -1
                        && intent.getBooleanExtra(
                        "com.mivorio.dev245803.app667300.extra.AUTOPLAY",
                        false)) {
                        // Without a bound service the play intent still starts the service, and
                        // startAudioService below binds to it.
                        if (audioService != null) {
                            audioService.setPlaylist(
                                playlist
                            );

                            audioService.playerType = 2;

                            audioService.setAutoPlay(true);
                        }

                        Intent playIntent
                            = new Intent(
                            "com.mivorio.dev245803.app667300.audio.action.PLAY",
                            null,
                            Podcast25712
                                .this,
                            AudioService.class
                        );

                        playIntent.putExtra(
                            "com.mivorio.dev245803.app667300.extra.TRACK_INDEX",
                            index
                        );

                        playIntent.putExtra(
                            "com.mivorio.dev245803.app667300.extra.PLAYER_TYPE",
                            2
                        );

                        // Sent to AudioService directly, not by getPlayAction, because
                        // audioService may be null here.
                        startService(playIntent);

                        // Ensure service is bound
                        startAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED"
                .equals(action)) {
                String fromUri = intent.getStringExtra
                    (
                        "com.mivorio.dev245803.app667300.extra.FROM_URI"
                    );

                // The toast appears only for files belonging to this screen's list.
                if (fromUri != null && fromUri.length() > 0
                    && playlist != null
                    && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(
                        Podcast25712.this,
                        R.string
                            .downloaded_file_deleted,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED"
                .equals(action)) {
                String filename = intent.getStringExtra
                    (
                        "com.mivorio.dev245803.app667300.extra.FILENAME"
                    );

                // Other screens' cache files are ignored; only this screen's listing restarts the
                // check.
                if (filename != null
                    && filename.equals("Podcast25712_cache.dat")) {
                    if (cacheCheckTask != null) {
                        cacheCheckTask.cancel(true);
                    }
                    cacheCheckTask = new CacheCheckTask();

                    if (cacheCheckTask != null) {
                        cacheCheckTask.execute(new Void[0]);
                    }

                    RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED"
                .equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR"
                .equals(action)) {
                String errMessage
                    = intent.getStringExtra(
                    "com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");

                // An empty message is not shown, to avoid a blank toast.
                if (errMessage != null && errMessage.length() > 0) {
                    Toast.makeText(
                        Podcast25712.this,
                        errMessage,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the bound service is playing this list, so another
     * screen's player cannot move this seek bar or status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
                    String newState = intent.getStringExtra(
                        "com.mivorio.dev245803.app667300.extra.STATE");
                    int playerType = intent.getIntExtra(
                        "com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                    // A missing position extra is read as 0, which moves the bar to the start and
                    // shows the formatted zero time.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                            "com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                } else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev245803.app667300.broadcast.ERROR"
                    .equals(action)) {
                    String errMessage = intent.getStringExtra
                        (
                            "com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE"
                        );

                    // The error replaces the status line, which is saved and shown again after
                    // recreation.
                    if (errMessage != null) {
                        setStatusText
                            (errMessage);
                    }
                }
            }
        }
    }

    // Brings cache item states in line with the files on disk and the
    // player's current state
    final class CacheCheckTask extends AsyncTask {
        /**
         * A fresh instance is created for every check, because an AsyncTask can execute only once.
         */
        public CacheCheckTask() {
        }

        /**
         * Runs on a worker thread and reads the activity's playlist, cacheService and audioService
         * fields directly. The result is true when any cache status was rewritten, which makes
         * onPostExecute redraw the list. The loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean foundInvalid = false;
            // The list is copied to a local at the start, so a list replaced during the run does
            // not change which list is walked.
            final Playlist playlist = Podcast25712.this.playlist;

            if (playlist != null)
                if (cacheService != null) {
                    // Verify all cache items exist
                    boolean mounted = StorageChecker.isAvailable();
                    boolean downloadsEnabled
                        = StorageChecker.canDownload();

                    if (audioService != null) {
                        boolean twoWay = playlist.isSamePlaylist(audioService
                            .getPlaylist());
                        // twoWay means the service is playing this list. Otherwise rows are
                        // compared with an empty item, so no row is taken as the one playing.
                        AudioItem playing = twoWay
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                        int count = playlist.size();

                        for (int i = 0; i < count && !isCancelled(); i++) {
                            AudioItem item = playlist
                                .getItem(i);

                            if (item != null) {
                                String uri = item.uri;

                                boolean isPlaying
                                    = item.isSameAs(playing);

                                // Only uris the cache knows are checked. An entry marked complete
                                // whose file is missing, or whose storage is unavailable, is set
                                // incomplete.
                                if (cacheService.isCached(uri)) {
                                    CacheItem cItem
                                        = cacheService
                                        .getItem(uri);

                                    if (cItem.complete
                                        && (!mounted
                                        || !(cacheService != null
                                        && uri != null
                                        && uri.length() > 0
                                        && new File(
                                        cacheService
                                            .getFilePath
                                                (uri)
                                    )
                                        .exists
                                            ()))) {
                                        // File's target should exist
                                        // else status changes
                                        cacheService
                                            .setComplete(
                                                uri,
                                                false
                                            );

                                        foundInvalid = true;
                                    }

                                    // Queued entries are requested again when downloads are
                                    // possible, for downloadable non-live items. A PLAYING or
                                    // STREAMING status on a row the service is not playing is out
                                    // of date and becomes STOPPED.
                                    CacheState status = cItem.state;

                                    if (downloadsEnabled
                                        && status == CacheState.QUEUED) {
                                        if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                            cacheService.requestDownload(
                                                item.uri,
                                                false,
                                                false
                                            );
                                        }
                                    } else if (status == CacheState.PLAYING
                                        || status == CacheState.STREAMING) {
                                        // Not playing/streaming?
                                        if (!twoWay || !isPlaying) {
                                            // Not playing - update
                                            cacheService.setStatus(
                                                uri,
                                                CacheState.STOPPED
                                            );

                                            foundInvalid = true;
                                        }
                                    }
                                }

                                // For the row the service is on, the status is rewritten from the
                                // player: STREAMING or PLAYING while it plays, PAUSED while
                                // paused. Either case counts as a change, so the list is redrawn.
                                if (twoWay && isPlaying) {
                                    // These fix bad statuses
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setStatus(
                                                uri,
                                                CacheState.STREAMING
                                            );
                                        } else {
                                            cacheService.setStatus(
                                                uri,
                                                CacheState.PLAYING
                                            );
                                        }
                                        foundInvalid = true;

                                    } else if (audioService.isPaused()) {
                                        cacheService.setStatus(
                                            uri,
                                            CacheState.PAUSED
                                        );

                                        foundInvalid = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Audio service isn't around
                        int count = playlist.size();

                        // Without the audio service only the file checks run; play states are left
                        // as stored.
                        for (int i = 0; i < count && !isCancelled(); i++) {
                            AudioItem item = playlist.getItem(i);

                            if (item != null) {
                                String uri = item.uri;

                                if (cacheService.isCached(uri)
                                    && cacheService.getItem(uri).complete
                                    && (!mounted
                                    || !(cacheService != null
                                    && uri != null
                                    && uri.length() > 0
                                    && new File(
                                    cacheService
                                        .getFilePath
                                            (uri)
                                )
                                    .exists
                                        ()))) {
                                    // File's target should exist
                                    // else status changes
                                    cacheService
                                        .setComplete(
                                            uri,
                                            false
                                        );

                                    foundInvalid = true;
                                }
                            }
                        }
                    }
                }

            return new Boolean(foundInvalid);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only when a status changed and the task was
         * not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean foundInvalid = (Boolean) result;

            // Statuses have been fixed, refresh the list
            if (!isCancelled() && foundInvalid) {
                // recyclerView is checked because the result can arrive late in the activity's
                // life.
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
