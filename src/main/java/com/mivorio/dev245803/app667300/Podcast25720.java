/*
 * Shows a podcast's track list in a RecyclerView and drives playback, downloads and track-info
 * dialogs through two bound services, AudioService and AudioCacheService. onCreate either builds
 * the playlist straight from resource arrays or asks Podcast25720_PlaylistManager to load or
 * expand a saved one. onStart binds both services and registers four broadcast receivers, and
 * onStop undoes every one of those steps. Manager broadcasts replace the playlist field and hand
 * it to the audio service through syncServicePlaylist, while cache broadcasts redraw rows and can
 * start playback of a finished download. Context-menu group ids pick the row action, and the
 * set-as-sound actions pass through write-settings and storage-permission steps that park their
 * request in pendingRequestType and pendingRequestId until the user answers.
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
import android.media.MediaMetadataRetriever;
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

public class Podcast25720 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Gates the download and download-and-play entries (groups 11 and 12) in the long-press menu;
     * while it is false, neither entry is added for any row.
     */
    private static boolean showDownloadOptions = false;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached with the "material" key.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	/**
	 * Shows one row per playlist item through a PlaylistAdapter, which refreshAdapter creates on
	 * first use and updates afterwards.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onServiceConnected runs, and cleared again in onDestroy, so every use must allow
	 * for no service.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceStarting turns true when a bind is requested and serviceBound when the connection
	 * arrives. startAudioService returns early while either is set, and onStop unbinds when either
	 * is set, so a bind still in flight is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Mirrors serviceBound and serviceStarting for the cache service: cacheServiceBinding is set
	 * before bindService in onStart, and cacheServiceBound is set in onServiceConnected.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one cleanup pass is kept here; each place that starts a new pass first cancels the
	 * previous one, and onStop cancels and drops it.
	 */
	private CacheCleanupTask cacheCleanupTask;

	private Playlist playlist;
	private CacheListing cacheCatalog;

	/**
	 * Stays -1 until onCreate looks it up once; it only feeds ActivityIndexHelper.getActivityTitle
	 * for the fallback share text.
	 */
	int stationId = -1;
	/**
	 * A parked set-as-sound request, with -1 in both fields meaning none. The type is 1, 2 or 3
	 * for ringtone, notification or alarm, and the id is the track index. Every path that finishes
	 * or drops a request puts both fields back to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode streamMode = PlaybackMode.STREAM;
	/**
	 * Checked in onContextItemSelected before groups 1, 2 and 3 act, so while a flag is false its
	 * menu group does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the per-row share entry (group 4) and its handler; showShareAction
	 * decides whether the toolbar share action is kept in onCreateOptionsMenu.
	 */
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	/**
	 * Reused by setRepeatMode so that quick repeated taps replace the text of one toast rather
	 * than queueing several.
	 */
	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

	/**
	 * True while the track-info dialog (id 2) is meant to be open. It is saved across recreation,
	 * and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private boolean titleVisible = false;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfiguration;
	/**
	 * Created with the field initializers, so it posts to the thread that builds the activity.
	 * showTrackInfo and onPrepareDialog use it to defer dialog work.
	 */
	private final Handler handler = new Handler();

	// Toggles the visibility of the current time display
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			// The view shows when the flag is true before the flip, so with titleVisible starting
			// false the first run hides the time and later runs alternate.
			if (timeCurrentView != null) {
				if (titleVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

    /**
     * True when the resource arrays describe a list the playlist manager can expand. It decides
     * whether onStop saves the list and whether onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0; onCreate
     * clears it.
     */
    private boolean refreshPending;
    /**
     * Holds the toolbar refresh item while needRefreshAction keeps it in the menu; null otherwise,
     * which makes showRefreshProgress defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed; onCreateOptionsMenu shows
     * the spinner and showRefreshProgress clears the flag.
     */
    private boolean progressActionPending;
    private boolean needRefreshAction;

	/**
	 * The item whose track info is being fetched. It is saved under "GettingTrackInfo" so that a
	 * recreated activity re-runs the lookup when dialog 3 is prepared again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running track-info lookup, cancelled by the progress dialog's cancel handler and by
	 * onDestroy.
	 */
	Cancellable trackInfoTask;
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the address of the last stream whose info was shown or failed to load. hasNewStatus
	 * compares against it, so asking again for the same stream skips the network fetch. It is
	 * written from the lookup's onError callback.
	 */
	volatile String lastStatusHtml;
	int trackInfoScrollY;

	/**
	 * Last text passed to setTrackTitle, saved and restored so the title view shows it again after
	 * recreation.
	 */
	private String statusText;

	private int toolbarColor;

	/**
	 * Stays -1 when the window manager gives no default display.
	 */
	private int rotation = -1;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared NavigationHelper with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the RecyclerView and its layout manager must exist before
		// refreshAdapter runs further down, or that call returns without building the list.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25720_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Podcast25720.this);
		recyclerView.setLayoutManager(layoutManager);
		// Only looked up once, so a value already set on the instance is kept.
		if (stationId == -1)
			stationId = ActivityIndexHelper.findActivityIndex(this);

        // Becomes true when the saved state holds an item whose track info was being fetched; that
        // forces a zero maximum age when the playlist is loaded below.
        boolean hasStateToRestore = false;
		if (savedInstanceState != null) {
			// These keys match the ones written in onSaveInstanceState, including the literal
			// "LastBad7Html".
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastStatusHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasStateToRestore = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-shows the saved status or error text in the title view.
			if (statusText != null)
				setTrackTitle(statusText);
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Load or build the playlist unless the playlist manager is already busy with it
        refreshPending = false;
        // When the manager is already loading or expanding, starting another request is skipped;
        // its broadcast will deliver the playlist to PlaylistManagerReceiver instead.
        if (!Podcast25720_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25720_track_types, R.array.Podcast25720_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit for the saved list is 0 when a track-info dialog or lookup is
                // being restored. Otherwise it is 1*24*60*60*1000 = 86,400,000 ms, one day, sent
                // as MAX_AGE_MILLISECS.
                long expirationTime = showingTrackInfo || hasStateToRestore ? 0 : 1 * 24 * 60 * 60 * 1000;
                loadPlaylist(expirationTime);
            }
            else {
                // A fixed list is built at once from the files, titles, descriptions and types
                // arrays, stored under the shown assets folder, with repeat off and manual mode.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Podcast25720/podcast_playlist_667300_245803_25720";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast25720_track_files, R.array.Podcast25720_track_titles,
                    R.array.Podcast25720_track_descriptions, R.array.Podcast25720_track_types);
                playlistBuilder.mode = Playlist.PlaylistMode.MANUAL;
                playlistBuilder.playOrder = currentShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25720_Episode";
                playlist = playlistBuilder.build();
                // The adapter is created right away here; the expandable path instead fills the
                // list when the manager's broadcast arrives.
                refreshAdapter();
            }
		}
        else {
            // On a fresh start the expandability is computed again; after recreation the values
            // restored from the bundle stand.
            if (savedInstanceState == null) {
                // mark that the playlist needs to be refreshed if it has built-in expansion capability
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25720_track_types, R.array.Podcast25720_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshProgress only sets progressActionPending at this point, because the menu
            // has not been built yet; onCreateOptionsMenu then shows the spinner.
            if (Podcast25720_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

		// The volume buttons adjust the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load normal Ad if it's available
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Fills contentAdLayout with a banner through AdLoader.
		AdLoader.loadBanner(Podcast25720.this, adLayout);

        // Remember the current display rotation
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Remembers the display rotation seen at creation.
        if (display != null)
            rotation = display.getRotation();
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on every start, so a change made on the preferences screen applies once the user
		// comes back.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		// Does nothing if a bind is already done or pending.
		startAudioService();

		// Bind to the cache service if we aren't bound or binding yet.
		if (!cacheServiceBound && !cacheServiceBinding) {
			Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null,
					this, AudioCacheService.class);
			// Set before bindService so that a second onStart before the connection arrives does
			// not bind twice.
			cacheServiceBinding = true;
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so every start registers it once.
		if (audioCacheServiceReceiver == null) {
			// Add an intent filter to get notifications from the audio cache service
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheServiceReceiver != null)
	        	registerReceiver(audioCacheServiceReceiver, filter);
		}

        if (audioServiceReceiver == null) {
            // Add an intent filter to get notifications from the audio playback service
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

		if (setRingtoneReceiver == null) {
			// Listens for the ringtone service's success and error results.
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

        if (playlistManagerReceiver == null) {
            // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
            // results.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and playback state to the activity's preferences, which
		// refreshAdapter reads back.
		savePlaybackPosition();
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
		// configuration change follows.
		retainingConfiguration = false;
	}

	@Override
	protected void onStop() {
		// Undoes onStart: it saves the list, cancels the cleanup pass, unbinds both services and
		// unregisters all four receivers.
		super.onStop();

		// Save the playlist if it can be expanded and the playlist manager hasn't saved it
		if (playlistExpandable && !Podcast25720_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The pass reads the service fields from a background thread, so it is stopped before
		// those services are unbound.
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		// Unbind from service
		if (serviceBound || serviceStarting) {
			// Unbinds even when only a bind request is pending, which drops that pending
			// connection too.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		// Detaches the cache from the adapter so rows stop reading cache state while the cache
		// service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache((CacheListing)null);
		// Uses the same rule as the audio service: unbind whether the bind finished or is only
		// pending.
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Clear controls so they don't keep a reference to this activity
		trackTitleView = null;
		// Lets the next start look the seek bar up again.
		seekBar = null;
        // Clears both the spinner and progressActionPending, so a restart does not show an old
        // refresh as still running.
        hideRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        // Expand or refresh the track list, if needed
		if (playlistExpandable) {
            // Uses the manager's status: EXPANDED re-runs the expansion, SAVED reloads with a
            // one-day age limit, and any other status leaves the list as it is.
            AdLoader.onActivityRestart();
            CacheState expansionStatus = Podcast25720_PlaylistManager.getStatus(this);
			if (expansionStatus == CacheState.EXPANDED)
                expandPlaylist();
            else if (expansionStatus == CacheState.SAVED)
                loadPlaylist(1 * 24 * 60 * 60 * 1000);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only written when a lookup is pending; onCreate uses its presence to set
		// hasStateToRestore.
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastStatusHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored trackInfoScrollY is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any track-info lookup so its callback does not post dialogs for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
        // Drops the reference to the service; the binding itself was released in onStop.
        audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Bind to the audio playback service unless we're already bound or binding.
	 */
	private void startAudioService() {
        // Both flags are checked so that a bind already in flight is not repeated.
        if (serviceBound || serviceStarting)
            return;
        serviceStarting = true;

		// Create service intent
        Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null,
                this, AudioService.class);
        // The same player type 2 is also assigned to audioService.playerType everywhere this
        // screen hands over a playlist.
        intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);

		// The connection callback below sets serviceBound and hands the playlist over.
		bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Code to run when the AudioService is connected or disconnected.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference to the service; the null check below covers the case
			// where get() returns nothing.
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

            if (playlist != null && audioService != null) {
				Playlist activeServicePlaylist = audioService.getPlaylist();
				// There are three cases. If the service has a non-empty list that isSamePlaylist
				// matches, the service's instance is adopted. If it has a different non-empty
				// list, the service is left alone. If its list is empty or null, it is given ours.
				if (activeServicePlaylist != null && activeServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(activeServicePlaylist)) {
						// The service is playing the same playlist we've restored from our state
						playlist = activeServicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(activeServicePlaylist);
					}
				}
				else {
					// The service has no playlist yet, give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				// A new cleanup pass starts now that playback state can be checked against the
				// cache.
				if (cacheCleanupTask != null) {
					cacheCleanupTask.cancel(true);
				}
				cacheCleanupTask = new CacheCleanupTask();
				if (cacheCleanupTask != null)
					cacheCleanupTask.execute();

				// If we're waiting for the service to start, play now
				if (refreshPending) {
					// Plays the first track for a refresh that was waiting for the service.
					playTrack(0);
					refreshPending = false;
				}
            }

			// Update the menu
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Code to run when the AudioCacheService is connected or disconnected.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The listing for this screen is loaded through playAudio with the file name; its
			// LOADED broadcast starts another cleanup pass.
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			// Load this activity's cache listing
			audioCacheService.playAudio("Podcast25720_cache.dat");

			// If the service is already playing this playlist, auto-play is turned back on.
			if (audioService != null && playlist != null) {
				Playlist activeServicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(activeServicePlaylist))
	    	    	audioService.setAutoPlay(true);
			}

			// Lets rows show download and progress states.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(audioCacheService);

			if (cacheCleanupTask != null) {
				cacheCleanupTask.cancel(true);
			}
			// Replaces any pass already running, so only the newest one updates the list.
			cacheCleanupTask = new CacheCleanupTask();
			if (cacheCleanupTask != null)
				cacheCleanupTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Drops the cached catalogue and detaches the adapter from the cache;
			// audioCacheService itself keeps its last value.
			cacheServiceBound = false;
			cacheCatalog = null;

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache((CacheListing) null);
		}
	};

	/**
	 * Receives broadcasts from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Applies the playlist manager's results: LOADED and EXPANDED replace the playlist, NOT_LOADED
     * triggers an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no list or has the one being replaced, so that service is moved onto the new
                // list.
                boolean remapAudio = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = currentShuffleMode();

                // Get the playlist from the playlist manager
                Playlist newPlaylist = Podcast25720_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded list always starts with repeat off and the play order from
                    // currentShuffleMode, whatever was stored with it.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    // syncServicePlaylist can return without handing the list over when the
                    // service plays a different one; remapAudio below still hands it over when the
                    // service had none or had the old list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();
                    if (remapAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved list, so a fresh one is fetched and expanded, and the
                // refresh spinner is shown.
                expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED but without saving, because the expand request already
                // asked the manager to save after expanding, and the spinner is hidden at the end.
                boolean remapAudio = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = currentShuffleMode();

                // Get the playlist from the playlist manager
                Playlist newPlaylist = Podcast25720_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (remapAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the status extra is read; with no status the broadcast is ignored.
                String statusParam = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS");
                if (statusParam != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // CacheState constant.
                    CacheState status = CacheState.valueOf(statusParam);
                    // Only a failed expansion changes the UI, by removing the spinner; other error
                    // statuses are ignored here.
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand a new playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service has no list of its
        // own, the new one is handed over without index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the two lists are compared.
                Playlist.prepare();
                // Compares against the field playlist, which both callers have already set to
                // newPlaylist. When they are equal, only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist keeps playing in the service untouched, and the new
                    // list is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // This keeps the track that is playing. The service's index is trusted only if
                    // it points at the service's current item; otherwise the item is looked up in
                    // the new list, first by item and then by address. Example: the service sits
                    // at index 3 but plays "b.mp3", which is at index 5 in the new list, so 5 is
                    // used.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Copies the playing, paused or stopped state so rows show the right controls.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

	/**
	 * Produce the string describing what's playing.
	 * 
	 * @param item The audio item
	 *
	 * @return A string which uses the track's title, artist, album, date and address
	 */
	private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, date) address", leaving out empty parts. For example,
		// title "Intro", artist "Ann", album "Show" and no date give "Intro (Ann, Show) " followed
		// by the address. With no title only the address is used, with neither the result is
		// empty, and otherwise it goes through listening_to.
		String name = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.date;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			name = item.title;
			if (hasArtist || hasAlbum || hasYear) {
				name += " (";
				if (hasArtist) {
					name += artist;
					if (hasAlbum)
						name += ", " + album;
					// The date string goes through DateParser and is shown as an abbreviated date
					// in the device's format.
					if (hasYear)
						name += ", " + DateUtils.formatDateTime(this,
								DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				else if (hasAlbum) {
					name += album;
					if (hasYear)
						name += ", " + DateUtils.formatDateTime(this,
								DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				else if (hasYear) {
					name += DateUtils.formatDateTime(this,
							DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				name += ")";
			}
			if (name.length() > 0) {
				name += " ";
			}
			name += item.uri;
		}
		else if (item != null && item.uri != null && item.uri.length() > 0) {
			name = item.uri;
		}

		return name.length() > 0 ? getString(R.string.listening_to, name) : "";
	}

	/**
	 * Receive broadcasted events. This allows us to reflect track changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            boolean shouldProcess;

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // events from another list never reach these views.
            shouldProcess = isPlayingCurrentPlaylist();
            if (shouldProcess) {
                // The broadcasting service's state has changed.
                if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
                    int type = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
                    // Redraws every row so that play, pause and stop indicators follow the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                // The broadcasting service's playback position has changed.
                else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while there is no seek bar; the time view is
                    // found lazily the first time it is needed.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) Podcast25720.this.findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText(TimeFormatter.formatTime(pos));
                    }
                }

                // The now playing text has changed; nothing to update here.
                else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
                // The playback service's track has changed.
                else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)) {
                }

                // An error occured in the broadcasting service
                else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action)) {
                    // Shows the error in the title view, and setTrackTitle also stores it in
                    // statusText so it survives recreation.
                    String error = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
		}
	}

	/**
	 * Receive broadcasted events from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A download or stream status changed, so rows are redrawn to show it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
					"com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				// Playback only starts when the address is in this playlist and the broadcast
				// carries AUTOPLAY true, which the download-and-play path requests.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int trackIndex = playlist != null ? playlist.indexOfUri(fromUri) : -1;
					if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							// The service is given this playlist first, so that the track index in
							// the PLAY intent refers to the right list.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
        			        audioService.setAutoPlay(true);
        			    }

						// Play the downloaded track
						Intent startIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null,
								Podcast25720.this, AudioService.class);
						startIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
           		    	startService(startIntent);
           		    	// startService launches playback; startAudioService then binds if this
           		    	// screen is not yet bound, and the connection callback hands over the
           		    	// list.
           		    	startAudioService();
					}
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Only addresses that belong to this playlist produce the deleted-file toast.
					if (playlist != null && playlist.indexOfUri(fromUri) != -1)
						Toast.makeText(Podcast25720.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				// Reacts only to this screen's listing file. It re-runs the cleanup pass and
				// redraws so rows reflect the loaded listing.
				if (fileName != null && fileName.equals("Podcast25720_cache.dat")) {
					if (cacheCleanupTask != null) {
						cacheCleanupTask.cancel(true);
					}
					cacheCleanupTask = new CacheCleanupTask();
					if (cacheCleanupTask != null)
						cacheCleanupTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
				// Empty error messages are not shown.
				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast25720.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Periodic task to update the seekbar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Refreshes the seek bar and time once. It reposts itself every 1000 ms while the
			// service is playing, so the updates stop on pause, on stop, or once the seek bar is
			// gone.
			if (audioService == null)
				return;
			if (seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 still goes to the seek bar, but the time text shows "0:00" in
				// place of a formatted value.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.formatTime(pos));
				}
				else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}

		// Looks the time view up lazily and does nothing if the layout has none.
		private void setTimeText(String text) {
			if (timeCurrentView == null)
				timeCurrentView = (TextView)findViewById(R.id.time_current);
			if (timeCurrentView != null)
				timeCurrentView.setText(text);
		}
	};

	/**
	 * Stores the text first, so it is saved even when the title view is missing.
	 */
	private void setTrackTitle(String msg) {
		statusText = msg;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(msg);
	}

	/**
	 * Called when the user selects a new track to play.
	 * @param trackIndex the playlist track index clicked
	 */
	private void playTrack(int trackIndex) {

		// Update the playlist's current track index first
		if (playlist != null) {
			// The index is set before the item lookup, so it stays changed even when the method
			// returns early below.
			playlist.setCurrentIndex(trackIndex);
		}

		// Find the audio item clicked
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem)adapter.getItem(trackIndex);
		// Without an adapter item or a bound service, nothing is started.
		if (item == null || audioService == null)
			return;

		// Attempt to play it
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
		// The play action and service class come from the bound service instance.
		Intent startIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		startIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
		// Resumes from the progress the cache service has stored for this address; a negative
		// value means there is none, and the track starts from the beginning.
		if (audioCacheService != null) {
			int pos = audioCacheService.getProgress(item.uri);
			if (pos >= 0)
				startIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", pos);
		}

		// Start the service. If the service isn't running this will launch it and play the track.
		startService(startIntent);

		// Forces setTrackTitle to look the title view up again.
		trackTitleView = null;
		// If the service is not bound yet, the same intent is used to bind it, and the connection
		// callback finishes the handover.
		if (!serviceBound) {
			serviceStarting = true;
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Called when the user clicks on an item.
	 * @param itemIndex the playlist track index clicked
	 */
	@Override
	public void onItemClick(int itemIndex) {
        // Negative indices are ignored. The playlist goes to the episode screen through the
        // manager's static current playlist, and AdLoader may show an interstitial before
        // ActivityLauncher opens the screen.
        if (itemIndex >= 0) {
            Intent intent = new Intent(this, Podcast25720_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", itemIndex);
            Podcast25720_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
	}

	/**
	 * Handles clicks on the player controls.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Plays the playlist's current index, or track 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// If the service plays this list, it is asked to rewind. Otherwise only the local
				// current index moves back and the rows are redrawn, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getRewindAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// Works like prev: the service skips when it plays this list, otherwise the local
				// index advances with reason MANUAL.
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getSkipAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
            else if (id == R.id.indicator_shuffle) {
                Playlist.PlayOrder shuffleMode = currentShuffleMode();
                String toastText;
                if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
                    shuffleMode = Playlist.PlayOrder.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String toastText;
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
		}
	}

	/**
	 * Supplies the play order used whenever a list is built or replaced; the local starts as
	 * SEQUENTIAL and that is the value returned.
	 */
	private Playlist.PlayOrder currentShuffleMode() {
        Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.playOrder;
            else if (audioService != null)
                shuffleMode = audioService.getPlayOrder();
            else
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The mode is applied to the service, to the playlist and to the preference key REPEAT_MODE,
     * which is written synchronously by commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667300.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null text, so only the indicator button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            if (toastText == null || toastText.length() <= 0)
                return;
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
	 * Called when the user long-clicks on an item.
	 * @param itemIndex the playlist track index clicked
	 */
	@Override
	public void onCreateContextMenu2(ContextMenu menu, int itemIndex) {
		// An invalid index produces a menu with no entries. Each entry's group id names the action
		// and its item id carries the row index, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null) {
				// The first branch covers rows that can play now: no item, not downloadable, a
				// local file, or already downloaded. The second branch covers rows that still need
				// a download or a stream.
				if (item == null || !item.isDownloadable() || item.isLocal() || audioCacheService.isDownloaded(item.uri)) {
					// A row counts as playing when the service holds this playlist and the row is
					// its current index.
					boolean isPlaying = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex) : false;
					AudioService.PlayerState playerState = playlist.playerState;
					// Play (15) is offered unless this row is the one actually playing. Pause (16)
					// is offered while it is playing or preparing, and stop (17) unless it is
					// stopped.
					if (!isPlaying || playerState != AudioService.PlayerState.Playing)
						menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
					if (isPlaying) {
						if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing)
							menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
						if (playerState != AudioService.PlayerState.Stopped)
							menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						// Rewind (18) is offered when the current row's position is past 0, or,
						// for other rows, when the cache has stored progress for them.
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isDownloaded(item.uri))
						menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
				}
				else {
                    // Download-and-play (11) and download (12) are offered only when the item is
                    // not queued, downloading, downloaded or playing. Download-and-play is also
                    // left out while the item is streaming.
                    if (showDownloadOptions) {
                        String fromUri = item.uri;
                        CacheItem.CacheState cacheState;
                        boolean canDownloadAndPlay = audioCacheService != null &&
                            (cacheState = audioCacheService.getStatus(fromUri)) != CacheItem.CacheState.QUEUED &&
                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                            cacheState != CacheItem.CacheState.PLAYING;
                        if (canDownloadAndPlay) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String downloadUri = item.uri;
                    // Cancel (13) is offered only while this address is downloading.
                    boolean canCancelDownload = audioCacheService != null && audioCacheService.getStatus(downloadUri) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancelDownload)
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);

					String fromUri = item.uri;
					CacheItem.CacheState cacheState;
					// Stream (14) is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if (audioCacheService != null &&
						(cacheState = audioCacheService.getStatus(fromUri)) != CacheItem.CacheState.STREAMING &&
							cacheState != CacheItem.CacheState.DOWNLOADING &&
							cacheState != CacheItem.CacheState.DOWNLOADED &&
							cacheState != CacheItem.CacheState.PLAYING)
							menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
					boolean isPlaying = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex) : false;
					// Pause needs the service to be actively playing this row, while stop and
					// rewind also work when it is paused.
					if (isPlaying && audioService.isPlaying())
						menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
				}
			}
            // Share (group 4) is added for any valid row when sharing is enabled.
            if (shareEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row index and the group id selects the action.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1: {
					// Groups 1, 2 and 3 share one flow: if settings can be written, go straight to
					// the storage-permission step; otherwise ask for write-settings first, and
					// onActivityResult continues from there.
					if (ringtoneAllowed) {
						if (canWriteSettings())
							requestStoragePermission(1, trackIndex);
						else
							requestWriteSettings(1, trackIndex);
					}
					break;
				}
				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings())
							requestStoragePermission(2, trackIndex);
						else
							requestWriteSettings(2, trackIndex);
					}
					break;
				}
				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings())
							requestStoragePermission(3, trackIndex);
						else
							requestWriteSettings(3, trackIndex);
					}
					break;
				}
				case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem clickedItem = playlist.getItem(trackIndex);
                            if (clickedItem != null) {
                                // Uses the track description, falling back to the screen's title
                                // when the description is empty.
                                String listeningTo = describeTrack(clickedItem);
                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to,
                                            ActivityIndexHelper.getActivityTitle(this, stationId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
					break;
				}
                case 6: {
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(trackIndex);
                        if (clickedItem != null) {
                            clickedItem.type.isLiveStream();
                            // Parks the item and opens progress dialog 3; onPrepareDialog starts
                            // the lookup for pendingTrackItem.
                            pendingTrackItem = clickedItem;
							showDialog(3);
						}
                    }
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(trackIndex);
						boolean canDownloadAndPlay = clickedItem != null && clickedItem.isDownloadable();
						boolean isStreaming = clickedItem != null ? clickedItem.type.isLiveStream() : false;
						// Only downloadable items that are not live streams are downloaded.
						// Without a bound cache service, the service is started with a DOWNLOAD
						// intent. AUTOPLAY true makes the later DOWNLOADED broadcast start
						// playback in AudioCacheServiceReceiver.
						if (canDownloadAndPlay && !isStreaming) {
                            if (audioCacheService != null)
                                audioCacheService.requestDownload(clickedItem.uri, false, true);
                            else {
                                Intent startIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", clickedItem.uri);
                                startIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
                                startService(startIntent);
                            }
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(trackIndex);
						boolean canDownload = clickedItem != null && clickedItem.isDownloadable();
						boolean isStreaming = clickedItem != null ? clickedItem.type.isLiveStream() : false;
						// Same as group 11 but with AUTOPLAY false, so the finished download is
						// not played.
						if (canDownload && !isStreaming) {
                            if (audioCacheService != null)
                                audioCacheService.requestDownload(clickedItem.uri, false, false);
                            else {
                                Intent startIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", clickedItem.uri);
                                startIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
						}
					}
					break;
				}
				case 13: {
					// Needs a bound cache service; without one the cancel request is dropped.
					if (playlist != null && audioCacheService != null) {
						AudioItem clickedItem = playlist.getItem(trackIndex);
						if (clickedItem != null)
							audioCacheService.cancelDownload(clickedItem.uri);
					}
					break;
				}
				case 14: {
					// Stream and play both go through playTrack, which lets the audio service
					// decide how to fetch the track.
					playTrack(trackIndex);
					break;
				}
				case 15: {
					playTrack(trackIndex);
					break;
				}
				case 16: {
					// Acts only when the row is the service's current track in this playlist.
					boolean isPlaying = audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) : false;
					if (isPlaying) {
						audioService.playerType = 2;
      					audioService.setAutoPlay(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case 17: {
					boolean isPlaying = audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) : false;
					if (isPlaying) {
						audioService.playerType = 2;
      					audioService.setAutoPlay(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case 18: {
                    // For the current row it seeks to 0 and clears the stored progress; for other
                    // rows it only clears the stored progress. Rows are redrawn only when
                    // something changed.
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isPlaying) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
						}
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(trackIndex);
						if (clickedItem != null) {
                            // Deletes directly through a bound cache service, otherwise by
                            // starting the service with a DELETE intent.
                            if (audioCacheService != null)
                                audioCacheService.deleteDownload(clickedItem.uri);
                            else {
                                Intent startIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", clickedItem.uri);
                                startService(startIntent);
                            }
						}
					}
					break;
				}
				default:
					// Groups not handled here, such as those added by the base class, go to super.
					return super.onContextItemSelected(item);
			}
			// Returns true for every handled group, even when a flag such as ringtoneAllowed
			// stopped the action.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The toolbar share action stays only when showShareAction is set, and is then always
        // shown with its icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
		// The refresh item is kept only for expandable lists, and a spinner request made before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionPending)
				showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class adds its own items; its third argument is true here.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
		int id = item.getItemId();
		if (id == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
        }
        else if (id == R.id.share) {
            // Builds the share text from the service's title plus the current item's address when
            // playback is active. Otherwise it uses describeTrack on the playlist's current item,
            // and it falls back to the screen title. Example: title "Ep 1" and address u give the
            // listening_to text for "Ep 1", a space, then u.
            String currentPlaying = "";
            if (audioService != null && audioService.isActive()) {
                String nowPlaying = audioService.getTrackTitle();
                // A title equal to the no_track string is treated as no title.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    currentPlaying = getString(R.string.listening_to, nowPlaying);
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (currentPlaying.length() > 0)
                        currentPlaying += " ";
                    currentPlaying += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                currentPlaying = describeTrack(playlist.getCurrentItem());
            }
            if (currentPlaying.length() == 0) {
                currentPlaying = getString(R.string.listening_to,
                        ActivityIndexHelper.getActivityTitle(this, stationId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, currentPlaying);

            startActivity(shareIntent);
        }
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
		}
        else if (id == R.id.refresh) {
            // Saves the scroll position before expanding, so refreshAdapter can scroll back to it
            // once the new list arrives.
            savePlaybackPosition();
            expandPlaylist();
        }
		else if (id == R.id.shuffle_mode_on) {
            // Shuffle items are left to the base class.
            isHandled = false;
        }
		else if (id == R.id.shuffle_mode_off) {
            isHandled = false;
        }
		else if (id == R.id.repeat_mode_off) {
			// Menu selections change the repeat mode without a toast; with no playlist they are
			// passed to the base class.
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
                isHandled = false;
        }
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
                isHandled = false;
        }
        else if (id == R.id.repeat_mode_all) {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
                isHandled = false;
        }
		else if (id == R.id.goto_current_track) {
            // Opens the episode screen at the playing track only when the service holds this
            // playlist and it has a current index; onPrepareOptionsMenu uses the same test to show
            // the item.
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isPlaying && currentTrackIndex != -1) {
                    Intent intent = new Intent(this, Podcast25720_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast25720_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else
            isHandled = false;

        // Unhandled items fall through to the base class.
        return isHandled || super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows "go to current track" under the same condition its handler checks.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                item.setVisible(isPlaying && currentTrackIndex != -1);
            }
            else
                item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Create the track info and progress dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		// Both OK and cancel clear showingTrackInfo, so the dialog is not brought back after
		// recreation.
		case 2: {  // Track Info dialog
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}

		// Cancelling aborts the lookup and removes the dialog, so the next showDialog(3) builds it
		// again and onPrepareDialog starts a fresh lookup.
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each section hides its heading, divider and text when its value is null or empty,
			// and shows and fills them otherwise. A missing title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				View header, line;
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						view.setText(trackInfoTitle);
					else
						view.setText(getString(R.string.track_has_no_title));
				}
				header = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				else {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				else {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				else {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				else {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				else {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
	                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
		                    // Posted so the scroll is applied after the dialog lays out its text;
		                    // scrolling earlier would be limited by the content height before
		                    // layout.
		                    scroll.post(new Runnable() { 
	        	                public void run() { 
	        	                	scroll.scrollTo(0, trackInfoScrollY); 
	        	                } 
	        	            });
                        }
					}
				}
			}
		}
		else if (id == 3) {
			// Prepares the lookup for the parked item. With no item parked, the dialog is removed
			// on a later pass of the handler.
			final AudioItem savedPendingTrackInfo = pendingTrackItem;
			if (savedPendingTrackInfo != null) {
				// Are we streaming?
				boolean isStreaming = savedPendingTrackInfo.type.isLiveStream();
				// For a live stream, metadata is fetched only when the address differs from
				// lastStatusHtml; otherwise the dialog shows the item with empty metadata.
				if (isStreaming) {

					// Has the metadata changed?
					if (hasNewStatus(savedPendingTrackInfo.uri)) {
						pendingTrackItem = savedPendingTrackInfo;
						RemoteTrackInfoTask2.DownloadListener infoTaskNotifier = new RemoteTrackInfoTask2.DownloadListener() {
							@Override
							public void onMetadataReceived(StreamMetadata data) {
								showTrackInfo(savedPendingTrackInfo, data);
							}

							@Override
							public void onError(String uri, int code) {
								// Remember the stream that gave no metadata
								lastStatusHtml = savedPendingTrackInfo.uri;
								showTrackInfo(savedPendingTrackInfo, StreamMetadata.empty());
							}
						};

						// Get track info
						RemoteTrackInfoTask2 streamInfoTask = new RemoteTrackInfoTask2(infoTaskNotifier);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(savedPendingTrackInfo.uri);
					}
					else {
						showTrackInfo(savedPendingTrackInfo, StreamMetadata.empty());
					}
				}

				// Get the metadata for the item instead
				else {
					pendingTrackItem = savedPendingTrackInfo;

					// Non-stream items get their info through Podcast25720TrackInfoListener, which
					// calls back into this activity.
					OnTrackInfoListener infoTaskNotifier = new Podcast25720TrackInfoListener(this, savedPendingTrackInfo);

					// Get track info
					if (savedPendingTrackInfo.isAsset()) {
						AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(infoTaskNotifier);
						trackInfoTask = assetInfoTask;
						try {
							String trackUrl = savedPendingTrackInfo.uri;
							// Asset paths are relative to the playlist folder. For example, the
							// folder "Podcast25720/podcast_playlist_667300_245803_25720" and the
							// address "a.mp3" give
							// "Podcast25720/podcast_playlist_667300_245803_25720/a.mp3".
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
								trackUrl = folder + "/" + trackUrl;
							AssetFileDescriptor afd = getAssets().openFd(trackUrl);
							assetInfoTask.execute(afd);
						}
						catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and the
							// result is posted as empty metadata, so the progress dialog still
							// closes and the title and description appear.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(savedPendingTrackInfo, StreamMetadata.empty());
									}
								});
							}
						}
					}
					else {
						// Any other item is read remotely from its address.
						RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(infoTaskNotifier);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(savedPendingTrackInfo.uri);
					}
				}
			}
			else if (handler != null) {
				// Posted so the removal runs after this prepare call has returned.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Clears the lookup state at once, then posts the UI work to the handler, so it runs on the
	 * handler's thread whichever thread delivered the result.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String newLineStr = System.getProperty("line.separator");
					// Empty metadata is recognised by identity with StreamMetadata.empty(), not by
					// its contents.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String streamTitle = metadata.getSongTitle();
						// The stream's current song is added after two line breaks; when there is
						// none, only the item title is used.
						if (streamTitle.length() > 0)
							trackInfoTitle = item.title + newLineStr + newLineStr + streamTitle;
						else
							trackInfoTitle = item.title;

						// An online value of 0 reads as offline and any other value as online.
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLineStr +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLineStr +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLineStr +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLineStr +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so those sections are
					// hidden, and the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// Dialog 2's onPrepareDialog fills the sections from the fields set above.
					showDialog(2);
					hasNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * Used by the track-info helpers: clears the finished lookup, so onSaveInstanceState stops
	 * saving the item and the progress dialog's cancel handler finds no task.
	 */
	void beginTrackInfoUpdate() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Makes the next track-info dialog open scrolled to the top.
	 */
	void endTrackInfoUpdate() {
		trackInfoScrollY = 0;
	}

	/** Stops the seek bar updates while the track-info dialog is up. */
	void applyTrackInfoOrientation() {
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
	}

	/**
	 * Returns false for a null address and true when it differs from the last recorded one.
	 * Example: lastStatusHtml is null and the address is "x", so the result is true.
	 */
	private boolean hasNewStatus(String lastHtml) {
		return lastHtml != null && !lastHtml.equals(lastStatusHtml);
	}

	/**
	 * Whether the cached copy of the given address exists on disk.
	 */
	private boolean cachedFileExists(String uri) {
		// False without a bound cache service or with a null or empty address; otherwise it checks
		// the file at the cache service's path for that address.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Runs off the main thread to reconcile cache entries with the files on disk and with the
	 * playback state. It returns true when it changed any entry, and onPostExecute then redraws
	 * the rows.
	 */
	final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean> {
		@Override
        protected Boolean doInBackground(Void... args) {
			// Make sure the cache and playlist are loaded
			boolean isModified = false;
			// Takes a copy of the field, so a playlist replaced during the pass does not change
			// the list being walked.
			final Playlist playlist = Podcast25720.this.playlist;
			if (playlist != null && audioCacheService != null) {

				// Can external storage be read and written?
				boolean externalStorageReadable = StorageChecker.isAvailable();
				boolean externalStorageWritable = StorageChecker.canDownload();

                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item is used as the current
                    // item to compare against.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate through the playlist items
                    int listingCount = playlist.size();
                    // Checks isCancelled before each item, so a cancel stops the pass at the next
                    // row.
                    for (int n = 0; n < listingCount && !isCancelled(); n++) {
                        AudioItem item = playlist.getItem(n);
                        if (item == null)
                            continue;
                        String fileName = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (audioCacheService.isCached(fileName)) {
                            CacheItem cacheItem = audioCacheService.getItem(fileName);

                            // Check whether complete cached items exist on disk
                            if (cacheItem.complete && !(externalStorageReadable && cachedFileExists(fileName))) {
                                // An entry marked complete loses that mark when storage cannot be
                                // read or its file is missing.
                                audioCacheService.setComplete(fileName, false);
                                isModified = true;
                            }

                            // Resume queued downloads when storage is writable,
                            // and stop items marked as playing that aren't the current track
                            CacheItem.CacheState currentState = cacheItem.state;
                            // Queued downloads of downloadable, non-live items are requested again
                            // while storage is writable.
                            if (externalStorageWritable && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    audioCacheService.requestDownload(item.uri, false, false);
                            }
                            else if ((currentState == CacheItem.CacheState.PLAYING ||
                                    currentState == CacheItem.CacheState.STREAMING) && !(isPlaying && isCurrentItem)) {
                                // An entry left as playing or streaming that is not the service's
                                // current track is reset to STOPPED.
                                audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                isModified = true;
                            }
                        }

                        // If this item is the one playing, set it to streaming, playing or paused
                        if (isPlaying && isCurrentItem) {
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused. A stopped service leaves the
                            // entry as it is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    isModified = true;
                                }
                                else {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    isModified = true;
                                }
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                isModified = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the on-disk check is made.
                    int listingCount = playlist.size();
                    for (int n = 0; n < listingCount && !isCancelled(); n++) {
                        AudioItem item = playlist.getItem(n);
                        if (item == null)
                            continue;
                        String fileName = item.uri;
                        if (audioCacheService.isCached(fileName) && audioCacheService.getItem(fileName).complete
                                && !(externalStorageReadable && cachedFileExists(fileName))) {
                            audioCacheService.setComplete(fileName, false);
                            isModified = true;
                        }
                    }
                }
			}

			return new Boolean(isModified);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Rows are redrawn only for a pass that was not cancelled, that changed something, and
			// that still has a list view.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled () {
		}
	}

	/**
	 * Set the track as a sound once storage may be written, asking for the permission if needed.
	 */
	private void requestStoragePermission(int type, int index) {
		// Parks the request first, because the permission answer arrives later in
		// onRequestPermissionsResult.
		pendingRequestType = type;
		pendingRequestId = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission if the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE: {
									// Request the permission
									ActivityCompat.requestPermissions(Podcast25720.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									// Declining drops the parked request.
									pendingRequestType = -1;
									pendingRequestId = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingRequestId = -1;
						}
					});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// With the permission already granted, the sound is set at once and the request is
			// cleared.
			switch (type) {
				case 1: {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRequestId = -1;
		}
	}

	/**
	 * Ask the ringtone service to set the track as a ringtone, notification or alarm sound.
	 *
	 * @param trackIndex The track index to use
	 * @param type The RingtoneManager sound type
	 */
	private void setAsSound(int trackIndex, int type) {
		// Requires mounted external storage; otherwise a toast names the sound type that could not
		// be set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					// Live streams cannot be used as sounds.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// Only a TelephonyManager reporting PHONE_TYPE_NONE counts as having no
						// phone; a null manager counts as having one.
						boolean hasPhone = !(telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						// Without a phone only the ringtone is refused; notification and alarm
						// sounds still go ahead.
						if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// The ringtone service gets the item, the playlist's assets folder and
							// the sound type; its result comes back to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// The shown callers pass only the three RingtoneManager types, and any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the parked track index, since the result callback carries only the
					// request code.
					setAsSound(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, whether granted or denied.
		pendingRequestType = -1;
		pendingRequestId = -1;
	}

	/**
	 * Kept apart from the permission request codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// Asks canWriteSettings again instead of trusting the result code; if writing is
			// allowed, the parked request moves on to the storage-permission step.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestId != -1)
					requestStoragePermission(pendingRequestType, pendingRequestId);
			}
			else {
				pendingRequestType = -1;
				pendingRequestId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ask the user to allow writing settings so we can issue a change ringtone request.
	 *
	 * @param type The ringtone type to request
	 * @param trackIndex The track index to use
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		pendingRequestType = type;
		pendingRequestId = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Open the write settings screen
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the write-settings page for this app's own package.
							intent.setData(Uri.parse("package:com.mivorio.dev245803.app667300"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestType = -1;
							pendingRequestId = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingRequestId = -1;
				}
			});

	}

	/**
	 * Determine if we can write settings.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android M, writing settings needs no user grant, so the result is true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Show a confirmation dialog box.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, and each caller switches on whichButton; dismissing the
		// dialog goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

    private void loadPlaylist(long expirationInterval) {
        // Asks the manager to load the saved list file, discarding it when it is older than the
        // given number of milliseconds. PlaylistManagerReceiver handles the replies.
        Intent intent = new Intent("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.action.LOAD", null,
            this, Podcast25720_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25720_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInterval);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.action.SAVE", null,
            this, Podcast25720_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25720_playlist.json");
        // The playlist travels through the manager's static current playlist rather than the
        // intent, so it is set before the service is started.
        Podcast25720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Fetch and expand the playlist
        Intent intent = new Intent("com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast25720_PlaylistManager.class);
        // Seeds the manager with an empty list that has this screen's folder, mode, order and
        // episode screen. The resource-array ids tell the manager which tracks to add.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Podcast25720/podcast_playlist_667300_245803_25720";
        playlistBuilder.mode = Playlist.PlaylistMode.MANUAL;
        playlistBuilder.playOrder = currentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25720_Episode";
        Podcast25720_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25720_track_files);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25720_track_titles);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25720_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25720_track_types);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25720_playlist.json");
        // Asks the manager to save the expanded list, which is why the EXPANDED handler does not
        // save it again.
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or marks it pending until the menu exists.
        showRefreshProgress();
    }

    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with the current cache service, which may still be
        // null; later calls swap in the new playlist and attach the cache if it is bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, audioCacheService, R.layout.podcast_list_row_podcast25720));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }
        // Scrolls back to the row saved by savePlaybackPosition under "listIndex", defaulting to
        // 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int indexToScroll = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(indexToScroll);
         }
        // A waiting refresh plays track 0 only when the service is stopped, or is paused on a
        // different playlist, so playback already going on this list is not interrupted.
        if (refreshPending && playlist != null && audioService != null) {
            boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent))
                playTrack(0);
            refreshPending = false;
        }
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row; -1, meaning no row is fully visible, is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            // Save preference values
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed = null;
            if (prefs == null || (ed = prefs.edit()) == null)
                return;
            ed.putInt("listIndex", listIndex);
            if (playlist != null) {
                // Also stores the player state name and current index alongside the scroll
                // position.
                ed.putString("playerState", playlist.playerState.name());
                ed.putInt("currentTrack", playlist.getCurrentIndex());
            }
            ed.commit();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's list matches this one.
        if (audioService != null && playlist != null)
            return playlist.isSamePlaylist(audioService.getPlaylist());
        return false;
    }

    private void showRefreshProgress() {
        // Puts an indeterminate progress view on the refresh item. Without the item it only sets
        // progressActionPending, which onCreateOptionsMenu acts on.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem , R.layout.actionbar_indeterminate_progress);
            progressActionPending = false;
        }
        else
            progressActionPending = true;
    }

    private void hideRefreshProgress() {
        // Clears the action view and any pending spinner request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem , (View)null);
        progressActionPending = false;
    }

	// Remember that the activity is being recreated for a configuration change
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// A background color of -1 is ignored, and the previous color is kept.
		if (bgColor != -1) {
			toolbarColor = bgColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
