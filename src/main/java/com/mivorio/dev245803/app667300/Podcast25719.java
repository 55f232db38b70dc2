/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, pause, stop, rewind,
 * download, delete, share, inspect, or set an episode as a ringtone, notification or alarm sound.
 * The activity binds to a playback service and a cache service in onStart and drops both bindings,
 * and all four broadcast receivers, in onStop. The playlist comes either straight from resource
 * arrays or, when it is expandable, from a playlist-manager service that loads, expands or saves
 * it and reports back by broadcast. The playlist field is shared with the playback service and
 * read by a background task that brings each episode's cache status into line with what the player
 * is doing. Ringtone actions pass through a write-settings check and a storage-permission check,
 * with the pending request held in two fields between steps.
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

/**
 * Acts as the adapter's click, context-menu and item-click listener at once: refreshList passes
 * this activity for all three when it builds the PlaylistAdapter. Most fields below are touched
 * from lifecycle callbacks, service-connection callbacks and broadcast receivers, all on the main
 * thread, except CacheUpdateTask, which reads playlist and both service references from its
 * background thread.
 */
public class Podcast25719 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Gates the "download" and "download and play" entries in the context menu; it is static and
     * private and starts out false.
     */
    private static boolean downloadEnabled = false;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to reach the text views and the scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; saved with the instance state, restored in
     * onPrepareDialog through a posted scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo and survive recreation through the saved
     * bundle; onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3; non-null means a fetch is under way. It
     * is saved as "GettingTrackInfo", and a restored value makes onCreate load the playlist with a
     * zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo and resetTrackInfo when a result arrives.
     */
    Cancellable trackInfoTask;
    /**
     * Address of the last live stream whose info request failed; volatile because it is written
     * from the fetch's error callback and read by isNewTrackHtml before a new request is made.
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, the next service connection or refreshList starts track 0; onCreate resets it to
     * false so recreation does not start playback.
     */
    private boolean playPending;
    /**
     * needRefreshAction decides whether the refresh menu entry is kept, refreshSpinnerPending
     * remembers a spinner requested before the menu existed, and playlistExpandable selects the
     * manager-driven path; all three go into the saved bundle.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinnerPending;
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK button and cancel
     * listener set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * The refresh menu entry, or null when the menu is not built yet or the refresh action was
     * removed; showRefreshProgress falls back to refreshSpinnerPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * -1 means not yet looked up; onCreate resolves it with ActivityIndexHelper.findActivityIndex,
     * and the share fallbacks pass it to getActivityTitle.
     */
    int themeColor = -1;
    /**
     * Hold the context group (1 ringtone, 2 notification, 3 alarm) and track position while the
     * write-settings and storage-permission steps run; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * On connect, takes the service from the binder, reconciles playlists and restarts the
     * cache-status task; the service is kept in audioService for the rest of the activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder svcBinder = (ServiceBinder) service;
            audioService = (AudioService) svcBinder.serviceReference.get();
            audioServiceBound = true;
            // The service reference can come back null from the binder, so the playlist work below
            // is skipped in that case while the menu is still refreshed.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Three cases: the service has no playlist, so it is handed ours; it plays an
                // equivalent playlist, so we adopt its instance; or it plays another playlist,
                // which is left alone.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Sharing the service's own instance keeps the current index and player state
                    // seen by the list in step with playback, and the adapter is pointed at the
                    // same object.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // Any running status pass is cancelled and a new one started, because which
                // episode counts as current depends on the service just bound.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheUpdateTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // Starts the first track once, then clears the flag so a later reconnect does not
                // start playback again.
                if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }
            // Forces onPrepareOptionsMenu to run again, so "go to current track" is shown or
            // hidden against the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };
    /**
     * On connect, hands the cache service to the adapter and restarts the status pass; on
     * disconnect, removes the cache from the adapter so rows stop reading it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder svcBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) svcBinder.serviceReference.get();
            audioCacheBound = true;
            // Passes the same file name that AudioCacheServiceReceiver looks for in LOADED
            // broadcasts, and a matching broadcast triggers another status pass.
            audioCacheService.playAudio("Podcast25719_cache.dat");
            // Re-enables auto-play only when the playback service is already playing a playlist
            // equivalent to ours.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheUpdateTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag, the cached listing and the adapter's cache so rows no longer
            // query a service that is gone.
            audioCacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    /**
     * The playlist this screen shows; it is replaced by the manager's result, by the service's
     * instance on connect, or built from resources in onCreate.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * seekBar, currentTimeView and trackTitleView are looked up lazily by id and set to null again
     * in onStop, so they are fetched afresh after the activity comes back.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int unsetMarkerA = -536870913;
    private int unsetMarkerB = -536870913;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * At most one status pass is kept; each start cancels the previous one, and onStop cancels and
     * drops it.
     */
    private CacheUpdateTask cacheTask;
    /**
     * One Toast is kept and its text replaced, so quickly repeated repeat-mode taps update one
     * message rather than stacking several.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Created with the activity, so the runnables posted to it run on the main thread; the
     * track-info paths use it to touch dialogs and fields there.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible using blinkVisible,
     * which starts false, so the first run hides the label.
     */
    private RepeatingTask blinkHandler = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private CacheListing cacheSnapshot;
    private String statusText;
    private int rotation = -1;
    /**
     * Copies the service position to the seek bar and time label. A position of -1 is written to
     * the bar unchanged and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Reschedules itself one second later only while the service is playing, so
                    // the loop ends on pause or stop; prepareTrackInfo also removes it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the fixed parent key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system "modify system settings" screen
        if (requestCode == 50) {
            // Resumes the ringtone action only if the grant is now present and a group and track
            // are still pending; a refusal clears both.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    handleStorageAction(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Hands the playlist to the service before sending the play action, with the current index
        // as the track, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast25719.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast25719.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast25719.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist the rewind action goes to the service;
            // otherwise the selection steps back locally and the list is redrawn so the
            // highlighted row moves.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, Podcast25719.this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as prev: the skip action goes to the service, or the local playlist
            // advances with the MANUAL reason.
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, Podcast25719.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step;
            // with no playlist the mode counts as OFF, so a tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 run only when their feature flag is on. Without the write-settings
                // grant the request is parked and the system screen opened; onActivityResult
                // continues it.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(1, trackIndex);
                        } else {
                            requestWriteSettingsAction(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(2, trackIndex);
                        } else {
                            requestWriteSettingsAction(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(3, trackIndex);
                        } else {
                            requestWriteSettingsAction(3, trackIndex);
                        }
                    }
                    break;
                // Shares the formatted now-playing text for the chosen track; if formatNowPlaying
                // yields an empty string the activity title is shared instead.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String whatIHeard = formatNowPlaying(audioItem);
                                if (whatIHeard.length() == 0) {
                                    whatIHeard = getString(R.string.listening_to, ActivityIndexHelper.getActivityTitle(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, whatIHeard);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Stores the item and shows the progress dialog; the fetch itself starts in
                    // onPrepareDialog for id 3, which reads pendingItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Live streams and items that are not downloadable are ignored. The third
                    // argument to requestDownload matches the AUTOPLAY extra sent when the service
                    // is not bound: true here and false for group 12.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true);
                                } else {
                                    // Without a bound cache service the request goes as a DOWNLOAD
                                    // start command carrying the address and the auto-play choice.
                                    Intent downloadIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; otherwise nothing is sent.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 (stream) and 15 (play) both go through playTrack, which also resumes
                // from any saved progress.
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                case 16:
                    // Pause and stop are sent only when the service plays this playlist and the
                    // chosen row is its current track.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast25719.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast25719.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // For the current track the service seeks to 0 and the stored progress is
                    // reset; for any other row only the stored progress is reset, which needs the
                    // cache service. The list is redrawn only when one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes through the bound cache service, or sends a DELETE start command
                    // with the address when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25719_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ActivityIndexHelper.findActivityIndex(this);
        }
        boolean gettingTrackInfo = false;
        // Every key read here is written in onSaveInstanceState; a restored pending item marks an
        // info fetch that must survive the reload.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // No auto-playing after rotation.
        playPending = false;
        // When the manager is idle: an expandable playlist is loaded from its saved file with a
        // maximum age of 0 when track info is showing or pending, otherwise 86400000 ms (24
        // hours); a fixed playlist is built at once from the four resource arrays.
        if (!Podcast25719_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25719_track_types, R.array.Podcast25719_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
            } else {
                // Folder, manual mode, play order, repeat OFF and the episode activity name match
                // what expandPlaylist puts into its builder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast25719/podcast_playlist_667300_245803_25719";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast25719_track_files, R.array.Podcast25719_track_titles,
                        R.array.Podcast25719_track_descriptions, R.array.Podcast25719_track_types);
                tracksBuilder.mode = Playlist.PlaylistMode.MANUAL;
                tracksBuilder.playOrder = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25719_Episode";
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25719_track_types, R.array.Podcast25719_track_files);
            }
            if (Podcast25719_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Points the hardware volume keys at the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation time; -1 stays when no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo so the dialog is not shown again after
                // recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch, forgets the item and discards the dialog so
                // the next request builds a fresh one; with no task, only the dialog closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass overload that takes the inflater and an extra true flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = true;
        int itemId = item.getItemId();
        if (itemId == R.id.preferences) {
            Intent prefIntent = new Intent(this, PodcastPreferences.class);
            startActivity(prefIntent);
        } else if (itemId == R.id.share) {
            // With an active service the text is "listening to <title>" plus the stream address,
            // where a placeholder "no track" title is skipped; for example title "Ep 1" and
            // address "ep1.mp3" give the listening_to text for "Ep 1" followed by " ep1.mp3".
            String whatINoHeard = "";
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    whatINoHeard = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (whatINoHeard.length() > 0) {
                        whatINoHeard += " ";
                    }
                    whatINoHeard += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                whatINoHeard = formatNowPlaying(playlist.getCurrentItem());
            }
            if (whatINoHeard.length() == 0) {
                whatINoHeard = getString(R.string.listening_to, ActivityIndexHelper.getActivityTitle(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, whatINoHeard);
            startActivity(intent);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast25719.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (itemId == R.id.refresh) {
            // The scroll position is stored first so the rebuilt list can return to it in
            // refreshList.
            savePosition();
            expandPlaylist();
        } else if (itemId == R.id.shuffle_mode_on) {
            handledItem = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            handledItem = false;
        } else if (itemId == R.id.repeat_mode_off) {
            // The three menu repeat entries set the mode without a toast, since they pass a null
            // message.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handledItem = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handledItem = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handledItem = false;
            }
        } else if (itemId == R.id.goto_current_track) {
            // Opens the episode screen only when the service plays this playlist and it has a
            // current track, clearing anything above it; the playlist is handed to the manager
            // before the start.
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (samePlaylist && currentTrack != -1) {
                    Intent startIntent = new Intent(this, Podcast25719_Episode.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startIntent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast25719_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(startIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else {
            handledItem = false;
        }
        return handledItem || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out; scrolling at once would use the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            // For id 3, chooses the fetch: live streams ask the remote metadata task unless their
            // address failed last time, assets read an opened asset descriptor, and anything else
            // goes to the remote file task.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask2.DownloadListener onFetched = new RemoteTrackInfoTask2.DownloadListener() {
                            @Override
                            public void onMetadataReceived(StreamMetadata streamMetadata) {
                                showTrackInfo(item, streamMetadata);
                            }

                            // Any error records the address so the next request for it skips the
                            // network, and the dialog still opens with empty metadata.
                            @Override
                            public void onError(String uri, int code) {
                                // Remember the failing address so it is not queried again
                                lastBadHtml = item.uri;
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(onFetched);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    OnTrackInfoListener callbackListener = new Podcast25719TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbackListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Asset path is the playlist folder plus the item's file name, for
                            // example folder "a/b" and uri "ep1.mp3" give "a/b/ep1.mp3"; an empty
                            // or null folder uses the file name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callbackListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                item.setVisible(samePlaylist && currentTrack != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            CacheState playlistStatus = Podcast25719_PlaylistManager.readStatus(this);
            if (playlistStatus == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == CacheState.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        // The binding flag blocks a second bind while the first is still waiting for
        // onServiceConnected.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, Podcast25719.this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding. The
        // status pass is then cancelled before the services it reads are unbound.
        super.onStop();
        if (playlistExpandable && !Podcast25719_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or still binding, so a request whose callback never arrived is also
        // released.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter drops its cache reference before the cache service is unbound, so rows stop
        // querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so the lazy lookups find them again after a restart; the spinner is
        // hidden because its broadcast receiver is gone.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent startIntent = new Intent(this, Podcast25719_Episode.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startIntent.putExtra("TRACK_INDEX", position);
            Podcast25719_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, startIntent));
        }
    }

    @Override
    public final void onCreateContextMenu2(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (audioCacheService != null) {
                    if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
                        if (downloadEnabled) {
                            CacheItem.CacheState state;
                            // Download is offered only when the item is not queued, downloading,
                            // downloaded or playing, and "download and play" is left out while it
                            // is streaming.
                            boolean canDownload = audioCacheService != null
                                    && (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING;
                            if (canDownload) {
                                if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, position, 0, R.string.audio_context_menu_download);
                            }
                        }
                        if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        }
                        CacheItem.CacheState streamState;
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        boolean canStream = audioCacheService != null
                                && (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                                && streamState != CacheItem.CacheState.DOWNLOADING
                                && streamState != CacheItem.CacheState.DOWNLOADED
                                && streamState != CacheItem.CacheState.PLAYING;
                        if (canStream) {
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                        }
                        // The current song is the current index of this playlist while the service
                        // plays the same playlist.
                        boolean samePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentSong = samePlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentSong && audioService.isPlaying()) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentSong && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            // Rewind appears for the current song only once the service position
                            // is past 0; for any other song, only when the cache has saved
                            // progress above 0.
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean samePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentSong = samePlaylist && playlist.isCurrentIndex(position);
                        // This branch reads the playlist's stored player state rather than asking
                        // the service. Play is offered unless this row is current and Playing;
                        // pause while Playing or Preparing; stop unless Stopped.
                        AudioService.PlayerState playerState = playlist.playerState;
                        if (!isCurrentSong || playerState != AudioService.PlayerState.Playing) {
                            menu.add(15, position, 0, R.string.audio_context_menu_play);
                        }
                        if (isCurrentSong) {
                            if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            }
                            if (playerState != AudioService.PlayerState.Stopped) {
                                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                        // Delete is offered only for items the cache reports as downloaded.
                        if (item != null && audioCacheService.isDownloaded(item.uri)) {
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through setCurrentPlaylist and the SAVE command carries
        // only the file name.
        Intent intent = new Intent("com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.action.SAVE", null, Podcast25719.this, Podcast25719_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25719_playlist.json");
        Podcast25719_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void bindAudioService() {
        // Only if we haven't yet done so.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent svcIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, Podcast25719.this, AudioService.class);
            svcIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void showRefreshProgress() {
        // Without a refresh menu item the request is remembered and replayed by
        // onCreateOptionsMenu; with one, the spinner replaces the icon at once.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    private void hideRefreshProgress() {
        // Restores the plain icon and drops any spinner request that was still waiting for the
        // menu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinnerPending = false;
    }

    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void playTrack(int position) {
        // Selects the row, then plays it only if the adapter returns an item and the service is
        // bound. Saved cache progress of 0 or more is sent as SEEK_TO, so a track heard to 90000
        // resumes there.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Podcast25719.this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    startIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", progress);
                }
            }
            startService(startIntent);
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, so
            // onServiceConnected reconciles the playlist once it arrives.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service. When the service's old playlist differs
        // from ours but is the same playlist, the current track is carried over; when it is a
        // different playlist the service is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist oldAudioPlaylist = audioService.getPlaylist();
            if (oldAudioPlaylist != null) {
                Playlist.prepare();
                if (!oldAudioPlaylist.isEqualTo(playlist)) {
                    if (!oldAudioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is playing selected in the new playlist
                    int index = oldAudioPlaylist.getCurrentIndex();
                    // The old index is kept only if it points to the item the service is playing;
                    // otherwise that item is searched in the new list by identity, then by
                    // address. For example, a playing item found at row 5 makes 5 the new current
                    // index.
                    if (index == -1 || !AudioItem.areSame(oldAudioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state so the rows show the right play or pause state
                // straight away.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void startCacheUpdate() {
        // Cancels any running pass before starting a new one, so only the newest snapshot updates
        // the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this playlist. State changes
         * redraw rows, position updates move the seek bar and label, and errors show in the title
         * view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(newPosition));
                        }
                    }
                } else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // nothing to update
                } else if (!"com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action)) {
                    String errMsg = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        setStatusText(errMsg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache events: status changes and loading of this screen's cache file redraw
         * the list, a finished or already cached download may auto-play, deletions toast, and
         * errors toast their message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Auto-play happens only for an address present in this playlist and only if the
                // broadcast carries AUTOPLAY true; the play intent goes by track index and the
                // service is then bound.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(fromUri);
                    }
                    if (index != -1) {
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                            }
                            Intent startIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, Podcast25719.this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
                            startService(startIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Toasts only when the deleted address belongs to this playlist, so deletions
                    // from other screens stay silent.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast25719.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
                // Only the file name passed to playAudio in cacheConnection triggers a fresh
                // status pass.
                if (filename != null && filename.equals("Podcast25719_cache.dat")) {
                    startCacheUpdate();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                if (errMsg != null && errMsg.length() > 0) {
                    Toast.makeText(Podcast25719.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app667300.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlists produced by the manager. NOT_LOADED falls back to expanding; LOADED
         * and EXPANDED replace the playlist; ERROR with ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: false with no service,
                // or when the service plays a different playlist; true when the service has no
                // playlist or the same one.
                boolean wasPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist loadedPlaylist = Podcast25719_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's playlist becomes ours with repeat OFF and the current play
                    // order; the service is synced, the list rebuilt and the result saved again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so one is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist expandedPlaylist = Podcast25719_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager returns no playlist.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // CacheState constant, so the manager must send an exact constant name.
                    CacheState status = CacheState.valueOf(statusName);
                    switch (status) {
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

    final class CacheUpdateTask extends AsyncTask {
        /**
         * Walks the playlist in the background and brings each episode's cache status into line
         * with the player; returns Boolean true when anything changed, and onPostExecute then
         * redraws the list.
         */
        public CacheUpdateTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean result = false;
            // A local copy keeps the walk on one list even if the field is replaced while the task
            // runs.
            final Playlist playlist = Podcast25719.this.playlist;
            if (playlist != null && audioCacheService != null) {
                boolean checkFile = StorageChecker.isAvailable();
                boolean canWrite = StorageChecker.canDownload();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist playing, AudioItem.empty() is the comparison item, so
                    // no row counts as current.
                    AudioItem audioItem = (samePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem testAudioItem = playlist.getItem(i);
                        if (testAudioItem != null) {
                            String testUri = testAudioItem.uri;
                            boolean isCurrentAudioItem = testAudioItem.isSameAs(audioItem);
                            if (audioCacheService.isCached(testUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(testUri);
                                // Drop the "complete" flag when the cached file is gone
                                if (cacheItem.complete && !(checkFile && audioCacheService != null && testUri != null && testUri.length() > 0 && new File(audioCacheService.getFilePath(testUri)).exists())) {
                                    audioCacheService.setComplete(testUri, false);
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are re-requested only when storage allows downloads
                                // and the item is a downloadable, non-live file.
                                if (canWrite && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (testAudioItem.isDownloadable() && !testAudioItem.type.isLiveStream()) {
                                        audioCacheService.requestDownload(testAudioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!(samePlaylist && isCurrentAudioItem)) {
                                        audioCacheService.setStatus(testUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            if (samePlaylist && isCurrentAudioItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(testUri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        audioCacheService.setStatus(testUri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(testUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the missing-file check runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem testAudioItem = playlist.getItem(i);
                        if (testAudioItem != null) {
                            String testUri = testAudioItem.uri;
                            if (audioCacheService.isCached(testUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(testUri);
                                if (cacheItem.complete && !(checkFile && audioCacheService != null && testUri != null && testUri.length() > 0 && new File(audioCacheService.getFilePath(testUri)).exists())) {
                                    audioCacheService.setComplete(testUri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cache = audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the pass changed something, was not cancelled and the list view
            // exists.
            boolean updateList = ((Boolean) result).booleanValue();
            if (!isCancelled() && updateList && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshList() {
        // The first call creates the adapter with this activity as all three listeners; later
        // calls swap in the playlist and, when bound, the cache.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25719));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Restores the row saved under "listIndex" by savePosition, defaulting to 0.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending play starts track 0 only when the service is stopped, or paused on a
            // different playlist; the flag is cleared either way.
            if (playPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playPending = false;
            }
        }
    }

    private void expandPlaylist() {
        // Puts an empty builder playlist, with the same folder, mode, order and repeat settings as
        // onCreate, into the manager before the EXPAND command, which names the four resource
        // arrays and the save file and asks for a save afterwards.
        Intent intent = new Intent("com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25719_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast25719/podcast_playlist_667300_245803_25719";
        builder.mode = Playlist.PlaylistMode.MANUAL;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25719_Episode";
        Podcast25719_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25719_track_files);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25719_track_titles);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25719_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25719_track_types);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25719_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void savePosition() {
        // Stores the first fully visible row, using 0 when none is (-1), plus the player state
        // name and current index; commit writes them before returning.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long expirationInMillis) {
        // Asks the manager to load the saved file if it is no older than the given age; the answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.action.LOAD", null, Podcast25719.this, Podcast25719_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25719_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInMillis);
        startService(intent);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and plays a playlist that matches ours, even if it
        // is a different instance.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Updates service and playlist, then stores the mode's name under "REPEAT_MODE" in the
        // named preferences file; a null or empty message skips the toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app667300.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast25719.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings grant is not checked and this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsAction(int groupId, int itemId) {
        // Parks the group and track, then asks to open the system write-settings screen for this
        // package; cancelling the dialog or pressing Cancel clears the pending pair.
        pendingRequestCode = groupId;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev245803.app667300"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    private void handleStorageAction(int requestCode, int itemId) {
        // Needs the storage grant before acting. With rationale due, a dialog asks first;
        // otherwise the request is made directly. The request code is the group id so
        // onRequestPermissionsResult can map it back.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(Podcast25719.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast25719.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast25719.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Podcast25719.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: act on the group id at once and clear the pending pair; unknown ids
            // do nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves OK and Cancel; the listener tells them apart by the which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(Podcast25719.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void setAsRingtone(int audioItemId, int type) {
        // Requires mounted external storage, a valid track index and a non-live item. Only the
        // ringtone type is refused on devices reporting no phone radio, so an alarm on such a
        // device still proceeds.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(audioItemId) ? playlist.getItem(audioItemId) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        boolean isGsm = true;
                        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            isGsm = false;
                        }
                        if (isGsm || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent progressIntent = new Intent(Podcast25719.this, SetRingtoneService.class);
                            // The service receives the item, the playlist folder and the ringtone
                            // type; its result arrives as a RINGTONE_SET or ERROR broadcast.
                            progressIntent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_ITEM", audioItem);
                            progressIntent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            progressIntent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(progressIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Any type other than ringtone, notification or alarm throws IllegalArgumentException; the
        // callers here pass only those three.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private void setStatusText(String status) {
        // Remembered so it can be restored after recreation, then shown in the track title view if
        // one exists.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
    protected void onToolbarSwatchReady(int color, int colorPrimary) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    private boolean isNewTrackHtml(String url) {
        // A null address or the last failing one returns false; any other address returns true.
        boolean result = false;
        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Builds "title (artist, album, date) uri" with only the parts that are present. Example:
     * title "Ep 1", artist "Ann" and a year give "Ep 1 (Ann, <short date>) ep1.mp3". Without a
     * title only the uri is used. A non-empty result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String whatINoHeard = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                whatINoHeard = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;
                if (hasArtist || hasAlbum || hasYear) {
                    whatINoHeard += " (";
                    if (hasArtist) {
                        whatINoHeard += artist;
                        if (hasAlbum) {
                            whatINoHeard += ", " + album;
                        }
                        if (hasYear) {
                            // The year text is parsed by DateParser and shown as an abbreviated
                            // date in the device locale.
                            whatINoHeard += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        whatINoHeard += album;
                        if (hasYear) {
                            whatINoHeard += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        whatINoHeard += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    whatINoHeard += ")";
                }
                if (whatINoHeard.length() > 0) {
                    whatINoHeard += " ";
                }
                whatINoHeard += audioItem.uri;
            } else {
                // Without a title, artist, album and year are ignored; with no address either, the
                // empty result lets callers fall back to the activity title.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    whatINoHeard = audioItem.uri;
                }
            }
        }
        return whatINoHeard.length() > 0 ? getString(R.string.listening_to, whatINoHeard) : "";
    }

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        // Fetch state is cleared on the caller's thread; the dialog work is posted so it runs on
        // the handler's thread.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Metadata that is null or the same object as StreamMetadata.empty() shows
                    // just the item title and an empty status block.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A song title is added two line breaks under the item title, for example
                        // "Live" and "Song A" give "Live", a blank line, then "Song A".
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The status block lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = ((streamMetadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                newline + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    // Artist, album and year are emptied so their sections are hidden, and the
                    // scroll is reset so the new info opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Used by the track-info helpers: clears the finished request, as showTrackInfo does, so no
     * task or pending item is left behind.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void refreshTrackInfo() {
        // Resets the dialog scroll so the next info shown starts at the top.
        trackInfoScrollY = 0;
    }

    /** Stops the seek bar updates while the track-info dialog is up. */
    void prepareTrackInfo() {
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
    }
}
