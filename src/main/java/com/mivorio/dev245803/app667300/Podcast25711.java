/*
 * Shows a podcast episode list in a RecyclerView, drives playback through a bound AudioService,
 * and drives downloads through a bound AudioCacheService. The playlist is built straight from
 * resource arrays or, when the track list is expandable, is loaded, expanded and saved as JSON by
 * Podcast25711_PlaylistManager, which reports back through broadcasts. onStart binds both services
 * and registers four receivers; onStop saves the playlist, cancels cleanup, unbinds the services
 * and unregisters the receivers, so handlers check the service fields for null before using them.
 * The activity's playlist and the service's playlist are kept in step through isSamePlaylist
 * checks, and a background CacheCleanupTask reconciles cache entries with the files on disk and
 * with the service's player state. Context menu entries carry the list index as item id and an
 * action as group id; ringtone, notification and alarm actions first pass through write-settings
 * and storage permission requests.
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
import android.support.v7.app.AlertDialog;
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

public class Podcast25711 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * -1 means not yet looked up; onCreate fills it through ActivityIndexHelper.findActivityIndex,
	 * and both share paths pass it to getActivityTitle to build fallback text when a track has no
	 * usable metadata.
	 */
	int themeId = -1;

	/**
	 * Static, so one helper is shared by every instance of this activity; only isParentReachable
	 * uses it, with the "material" key.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();

	/**
	 * Holds the display rotation read at the end of onCreate; it stays -1 when the window manager
	 * returns no default display.
	 */
	private int rotation = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Up navigation is offered only when the shared NavigationHelper reports the parent reachable
	 * for the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	/**
	 * Candidate parent activities come from the activity_000_classes string array resource rather
	 * than being fixed in code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * While false, onCreateContextMenu2 skips the download and download-and-play entries; the
	 * field is private, so only this class can change it.
	 */
	private static boolean sAllowDownloads = false;
	
	/**
	 * Extra key under which onItemClick and the goto_current_track option pass the chosen list
	 * index to Podcast25711_Episode.
	 */
	final protected static String TRACK_INDEX = "TRACK_INDEX";
	/**
	 * File name the playlist manager is told to load from, expand into and save to; the LOAD,
	 * EXPAND and SAVE intents all carry it.
	 */
	final protected static String PLAYLIST_FILENAME = "Podcast25711_playlist.json";
	/**
	 * Passed to audioCacheService.playAudio when the cache service connects; a LOADED broadcast
	 * naming this file is what triggers the next cleanup pass and list redraw.
	 */
	final protected static String CACHE_FILENAME = "Podcast25711_cache.dat";
	/**
	 * Permission codes serve both as the requestCode handed to requestPermissions and as the group
	 * stored in pendingPermissionGroup, so onRequestPermissionsResult and the already-granted
	 * branch can map each one back to a RingtoneManager sound type.
	 */
	final private static int PERMISSION_REQUEST_SET_RINGTONE = 1;
	final private static int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	final private static int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * re-checks canWriteSettings itself.
	 */
	final private static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Remember which sound action and which list index are waiting while the asynchronous dialogs,
	 * settings screen or permission prompt are up; -1 means nothing is pending, and every outcome
	 * path resets both.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingItemId = -1;

	/**
	 * Reloaded in each onStart from PodcastPreferences.getDefaultPlayMode, so a preference change
	 * takes effect the next time the activity becomes visible.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	
	/**
	 * The activity's playlist; it is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts,
	 * and onServiceConnected swaps in the service's own instance when both describe the same
	 * playlist, after which the two share one object.
	 */
	private Playlist playlist;
	/**
	 * Track-info fetch started by onPrepareDialog; cancelled by the progress dialog's cancel
	 * handler and in onDestroy, and cleared by showTrackInfo and resetTrackInfo once a result
	 * arrives.
	 */
	Cancellable trackInfoTask;
	/**
	 * One toast is reused by setRepeatMode so that repeated taps on the repeat indicator replace
	 * the message instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * At most one cleanup pass is tracked: startCacheCleanup cancels the previous task before
	 * starting a new one, and onStop cancels and drops it.
	 */
	private CacheCleanupTask cacheCleanupTask;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListing adapterData;
	
	private int lastPositionA = -536870913;
	private int lastPositionB = -536870913;

	/**
	 * serviceBound is true between onServiceConnected and a disconnect or onStop;
	 * serviceBindRequested is set as soon as bindService is issued, so bindAudioService does not
	 * bind twice and onStop unbinds even when the connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Same bound and requested pair as above, for the cache service connection made in onStart.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	/**
	 * In-process service instances taken from the binder; audioService is null until the first
	 * connection and is set back to null in onDestroy, but a disconnect only clears serviceBound
	 * and leaves the reference in place.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it only
	 * when null, and onStop unregisters it and sets it back to null, which prevents double
	 * registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Inflated when the TRACK_INFO_DIALOG is first created; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * True when the resource arrays describe an expandable playlist; it decides whether onCreate
	 * loads through the manager, whether onRestart reloads, and whether onStop saves, and it
	 * survives recreation through the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first of setupAdapter or onServiceConnected that has both a playlist and a
	 * service plays track 0 and clears the flag.
	 */
	private boolean autoStartPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Feature switches: the set-as-ringtone, notification, alarm and share context actions do
	 * nothing unless their switch is true, and all start false here.
	 */
	private boolean ringtoneEnabled = false; 
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false; 
	private boolean shareEnabled = false;
	/**
	 * onCreateOptionsMenu keeps the share option, pinned to the action bar with its icon, only
	 * while this is true; otherwise the item is removed.
	 */
	private boolean shareMenuVisible = false;
	
	//--------------------------------------
	// Parameters for which we have defaults
	//--------------------------------------
	
	private int toolbarColor;
	/**
	 * The visibility the next blinkTimer run applies; each run flips it, so successive runs
	 * alternate between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so runnables that showTrackInfo and
	 * onPrepareDialog post to it run on the UI thread even when the caller is a background task
	 * listener.
	 */
	private final Handler uiHandler = new Handler();

	//--------------------------------------
	// UI elements
	//--------------------------------------
	
	protected RecyclerView recyclerView;
	/**
	 * setupAdapter scrolls it to the saved listIndex, and savePosition reads the first fully
	 * visible row from it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Checked for null by seekUpdater and by the POSITION_CHANGED handler; onStop sets it to null.
	 */
	private SeekBar seekBar;
	/**
	 * Both views are looked up lazily by setCurrentTime and showStatusText; titleView is set to
	 * null after playTrack and in onStop so that the next status text looks it up again.
	 */
	private TextView currentTimeView, titleView;
	/**
	 * Last status message shown in the title; it is saved in the instance state and shown again by
	 * onCreate after recreation.
	 */
	private String statusText;
	/**
	 * Refresh action taken from the inflated menu; it is null before the menu exists or when the
	 * menu has no refresh action, and the refresh spinner is installed as its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * progressPending records a spinner request made before the menu existed so
	 * onCreateOptionsMenu can replay it; needRefreshAction decides whether the refresh item stays
	 * in the menu at all.
	 */
	private boolean progressPending, needRefreshAction;

	//--------------------------------------
	// Track Info dialog stuff
	//--------------------------------------
	boolean showingTrackInfo;
	/**
	 * Text shown by the track-info dialog; setTrackInfo fills it, and onSaveInstanceState and
	 * onCreate carry it across recreation so the dialog can be rebuilt with the same content.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view; it is reset to 0 for each newly fetched
	 * track and captured again while the dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; it is saved as a parcelable, and when onCreate finds it
	 * restored the playlist load is started with an age limit of 0.
	 */
	AudioItem pendingTrack;
	/**
	 * Saved and restored under the "LastBad7Html" key and compared by isDifferentFromLastHtml
	 * before a live stream's info is fetched.
	 */
	volatile String lastBadHtml;

	//-----------------------------------------
	// Context menu groups for list items
	//-----------------------------------------

	static final private int CONTEXT_MENU_SET_RINGTONE = 1;
	/**
	 * Context menu groups: the group id selects the action and the item id carries the list index,
	 * which onContextItemSelected reads back as the position.
	 */
	static final private int CONTEXT_MENU_SET_NOTIFICATION = 2;
	static final private int CONTEXT_MENU_SET_ALARM = 3;
	static final private int CONTEXT_MENU_SHARE = 4;
	static final private int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Groups for the playback and download entries that onCreateContextMenu2 adds;
	 * onContextItemSelected dispatches on the same values.
	 */
	static final public int CONTEXT_MENU_PLAY_AND_PLAY = 11;
	static final public int CONTEXT_MENU_DOWNLOAD = 12;
	static final public int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static final public int CONTEXT_MENU_STREAM = 14;
	static final public int CONTEXT_MENU_PLAY = 15;
	static final public int CONTEXT_MENU_PAUSE = 16;
	static final public int CONTEXT_MENU_STOP = 17;
	static final public int CONTEXT_MENU_REWIND = 18;
	static final public int CONTEXT_MENU_DELETE = 19;
	
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the first shows fetched info,
	 * the second is the progress dialog shown while the info is fetched.
	 */
	static final private int TRACK_INFO_DIALOG = 2;
	static final private int STREAM_TRACK_INFO_DIALOG = 3;

	//--------------------------------------
	// Toggle the visibility of the current time
	//--------------------------------------

	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			// Does nothing until setCurrentTime has found the time view; after that each run shows
			// the view when blinkVisible is true, hides it otherwise, and then inverts the flag.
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

	//--------------------------------------
	// Update the seek bar while playing
	//--------------------------------------

	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the service position once a second and reschedules itself through postDelayed
			// only while the service reports playing, so updates stop by themselves after a pause
			// or stop; prepareTrackInfo removes a queued run.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar gets -1, which it
					// clamps to its minimum, and the label shows 0:00 instead of formatting -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// postDelayed on the seek bar runs the updater on the UI thread one second
						// later, which is why removeCallbacks on the same view can cancel it.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};
	
	//--------------------------------------
	// Deal with permission requests
	//--------------------------------------
	
	private void requestStoragePermission(final int groupId, final int itemId) {
        // Stored before any dialog appears, because the rationale dialog and the permission result
        // both arrive later and onRequestPermissionsResult reads pendingItemId to know which list
        // item to act on.
        pendingPermissionGroup = groupId;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
        		!= PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first and only its positive button issues the request, using the stored group as the
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	String message = getString(R.string.file_save_permission_request);
            	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
			                ActivityCompat.requestPermissions(Podcast25711.this,
			                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                        pendingPermissionGroup);
							break;
						// Any button other than positive, including negative, drops the pending
						// request so a later result cannot act on a stale item.
						case Dialog.BUTTON_NEGATIVE:
						default:
				        	pendingPermissionGroup = -1;
				        	pendingItemId = -1;
							break;
						}
					}
            	};
            	// Dismissing the dialog with back or an outside touch clears the pending request
            	// the same way as the negative button.
            	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
			        	pendingPermissionGroup = -1;
			        	pendingItemId = -1;
					}
            	};
            	showPermissionDialog(message, listener, cancelListener);
            } else {
                // Without a rationale the request goes out directly; the group id doubles as the
                // request code, so the result comes back in the matching case of
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
        	// Permission is already held, so the action runs at once. Example: group
        	// PERMISSION_REQUEST_SET_ALARM with item 4 calls setAsSound(4,
        	// RingtoneManager.TYPE_ALARM).
        	switch (groupId) {
			case PERMISSION_REQUEST_SET_ALARM:
	        	setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_RINGTONE:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
        	}
        	// Nothing waits any longer after the direct call, so the pending markers return to -1.
        	pendingPermissionGroup = -1;
        	pendingItemId = -1;
        }
	}

	//--------------------------------------
	// Ask the user to allow writing system settings
	//--------------------------------------

	private void requestWriteSettings(final int groupId, final int itemId) {
        // Saved so that onActivityResult can continue into requestStoragePermission with the same
        // group and item once the user returns from the settings screen.
        pendingPermissionGroup = groupId;
        pendingItemId = itemId;
    	String message = getString(R.string.write_settings_permission_request);
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					// Opens the system screen that lets this package modify system settings;
					// onActivityResult re-checks canWriteSettings rather than relying on the
					// result code.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev245803.app667300"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
		        	// Declining drops the pending action; the storage step is never reached.
		        	pendingPermissionGroup = -1;
		        	pendingItemId = -1;
					break;
				}
			}
    	};
    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
	        	pendingPermissionGroup = -1;
	        	pendingItemId = -1;
			}
    	};
    	showPermissionDialog(message, listener, cancelListener);
	}

	//--------------------------------------
	// Build a string describing this item
	//--------------------------------------
	private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, date) uri" with only the parts present. Example: title "Ep
		// 1", artist "Ann", album "Show" and no date give "Ep 1 (Ann, Show) " plus the uri, then
		// wrapped in listening_to.
		String title = "";
		if (item != null) {
			// An item without a title falls back to its uri alone; with neither, the result stays
			// empty and callers substitute the activity title.
			if (item.title != null && item.title.length() > 0) {
				title = item.title;

				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				// The parenthesised part is added only when at least one of artist, album or date
				// is present, so a bare title is never followed by "()".
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasDate) {
							// The date string goes through DateParser, and formatDateTime with
							// FORMAT_NO_MONTH_DAY leaves the day of the month out of the shown
							// date.
							long timestamp = DateParser.parse(date).getTime();
							title += ", " + DateUtils.formatDateTime(this,
									timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasDate) {
							long timestamp = DateParser.parse(date).getTime();
							title += ", " + DateUtils.formatDateTime(this,
									timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
						}
					} else if (hasDate) {
						long timestamp = DateParser.parse(date).getTime();
						title += DateUtils.formatDateTime(this, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
					}
					title += ")";
				}
				// title is non-empty here because the item had a title, so a single space
				// separates the description from the uri.
				if (title.length() > 0) title += " ";
				title += item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}
		// Wrapped in listening_to only when something was found; an empty return tells the callers
		// to build their own text.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * activity's one while keeping the current repeat mode and play order, a failed load falls
     * back to expansion, and the refresh spinner stops when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if ("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Decided before the playlist is replaced: the service follows the new list only
	        	// if it had no playlist or was holding the old one of ours; a service playing
	        	// another playlist is left alone.
	        	boolean doSync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
	        	// Repeat mode and play order are read from the outgoing playlist before the swap
	        	// so the user's choices carry over to the newly loaded one.
	        	Playlist.RepeatMode repeatMode = currentRepeatMode();
	        	Playlist.PlayOrder playOrder = currentPlayOrder();
	        	Playlist newPlaylist = Podcast25711_PlaylistManager.getPlaylist();
	        	if (newPlaylist != null) {
	        		playlist = newPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.playOrder = playOrder;
	                // syncPlaylist runs before setupAdapter so the new list's current index
	                // already matches the service's current track when the adapter redraws.
	                syncPlaylist(playlist);
	        		setupAdapter();
	        		// The loaded playlist, with the carried-over modes, is written back through
	        		// the manager's SAVE action.
	        		savePlaylistToFile();
	                if (doSync) {
	                	audioService.setPlaylist(playlist);
                        // Every place here that hands a playlist to the service also sets
                        // playerType to 2.
                        audioService.playerType = 2;
	                }
    	    		// Rebuilds the options menu so onPrepareOptionsMenu recomputes whether "go to
    	    		// current track" is visible for the new playlist.
    	    		supportInvalidateOptionsMenu();
	        	}
	        } else if ("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// No usable saved playlist was found, so the list is expanded again from the
	        	// resource arrays, which also shows the refresh spinner.
	        	refreshPlaylist();
	        } else if ("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	boolean doSync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
	        	Playlist.RepeatMode repeatMode = currentRepeatMode();
	        	Playlist.PlayOrder playOrder = currentPlayOrder();
	        	Playlist newPlaylist = Podcast25711_PlaylistManager.getPlaylist();
	        	if (newPlaylist != null) {
	        		playlist = newPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.playOrder = playOrder;
	        		syncPlaylist(playlist);
	        		setupAdapter();
		            if (doSync) {
		            	audioService.setPlaylist(playlist);
		                audioService.playerType = 2;
		            }
    	    		supportInvalidateOptionsMenu();
	        	}
				// Runs whether or not the manager returned a playlist, so the spinner started by
				// refreshPlaylist always stops when an expanded broadcast arrives.
				hideRefreshProgress();
	        } else if ("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// The status extra carries a CacheState constant name; only ERROR_EXPANDING is
	        	// acted on, by stopping the refresh spinner.
	        	String statusString = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS");
	        	if (statusString != null) {
	        		// valueOf throws IllegalArgumentException for a status name that is not a
	        		// CacheState constant.
	        		CacheState status = CacheState.valueOf(statusString);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if ("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
	}


    // -------------------------------------------------
    // Show a permission request dialog
    // -------------------------------------------------

    private void showPermissionDialog(String message,
    		DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart through its which argument; the
        // separate cancel listener covers back presses and outside touches, which press no button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    // -------------------------------------------------
    // Check whether the cached file for this uri exists
    // -------------------------------------------------

    private boolean isCachedFile(String uri) {
		// False when the cache service is not bound or the uri is empty; otherwise true only if
		// the file at the path the cache service computes for this uri exists. The cleanup task
		// calls it from its background thread.
		boolean isCached = false;

        if (audioCacheService != null) {
    		if (uri != null && uri.length() > 0) {
    			File file = new File(audioCacheService.getFilePath(uri));
    			isCached = file.exists();
    		}
        }
        return isCached;
    }

	private boolean isDifferentFromLastHtml(String html) {
		// True for any non-null value that differs from lastBadHtml, false for null or an equal
		// value. Example: with lastBadHtml null, "a" gives true and null gives false.
		boolean result = false;
		if (html != null && !html.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}

    // -------------------------------------------------
    // Show the current playing time
    // -------------------------------------------------

    private void setCurrentTime(String s) {
        // The view is looked up on first use and kept; if the layout has no such view the text is
        // silently dropped.
        if (currentTimeView==null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
	}

    // -------------------------------------------------
    // Show a status text in the track title
    // -------------------------------------------------
	
    private void showStatusText(String s) {
    	// The text is stored before the view lookup, so it is saved in the instance state and
    	// restored in onCreate even when the title view is missing.
    	statusText = s;
        if (titleView==null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
	}

    // -------------------------------------------------
    // Show the track info dialog once the info has
    // been fetched.
    // -------------------------------------------------
    
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The finished request is cleared on the calling thread at once, so the progress dialog's
		// cancel handler and onSaveInstanceState stop seeing it.
		trackInfoTask = null;
		pendingTrack = null;
        if (uiHandler != null) {
        	// The UI work is posted to the main-thread handler: it removes the progress dialog,
        	// fills the info fields, resets the scroll position and shows the info dialog.
        	uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(STREAM_TRACK_INFO_DIALOG);
					setTrackInfo(item, metadata);
	    			trackInfoScrollY = 0;
	    			showingTrackInfo = true;
	    			showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(item.uri);
				}
        	});
        }
	}

    
	/**
	 * Used by the track-info helpers: clears the finished request, so onSaveInstanceState stops
	 * saving the item and the progress dialog's cancel handler finds no task.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	void refreshTrackInfo() {
		// Resets the scroll offset so the next info dialog opens at the top.
		trackInfoScrollY = 0;
	}

	/** Stops the seek bar updates while the track-info dialog is up. */
	void prepareTrackInfo() {
		if (seekBar != null) {
			seekBar.removeCallbacks(seekUpdater);
		}
	}

    // -------------------------------------------------
    // Fill in the track info fields
    // -------------------------------------------------

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// A null metadata or the shared empty() instance, compared by reference, means no stream
		// data: the dialog shows just the item title and no stream section.
		if (metadata==null || metadata==StreamMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// The current song title goes under the episode title, separated by two platform
				// line separators.
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The stream section lists online or offline status, current and unique listeners,
			// peak listeners, maximum listeners and bitrate, one per line.
			trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				+ newline + getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners)
				+ newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				+ newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ newline + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		// Fields this method does not fill are blanked, so values from an earlier track do not
		// reappear and onPrepareDialog hides those sections.
		trackInfoYear = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoDescription = item.description;
	}

    // -------------------------------------------------
    // Set the repeat mode
    // -------------------------------------------------

	private void setRepeatMode(
			Playlist.RepeatMode mode,
			String message) {
		// The mode goes to the service, to the activity's playlist and to a private preferences
		// file under REPEAT_MODE as the enum name; commit writes it synchronously.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev245803.app667300.SoundBoardActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				String key = "REPEAT_MODE";
				String value = mode.name();
				editor.putString(key, value);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0
				&& message != null && message.length() > 0) {
	        // The single toast is created on first use and its text replaced afterwards.
	        if (toast==null) {
	        	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
		        toast.setText(message);
		        toast.show();
	        }
		}
	}

	// -------------------------------------------------
    // Load the playlist
    // -------------------------------------------------

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load PLAYLIST_FILENAME subject to maxAgeMillis; the answer arrives
		// as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver.
		Intent intent = new Intent(
				"com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.action.LOAD", null,
				this, Podcast25711_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    // -------------------------------------------------
    // Hand a new playlist to the audio service, keeping
    // the service's current track if it is in the list
    // -------------------------------------------------

	private void syncPlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service, first copying the service's current position into it
		// when the service holds a different object for the same playlist; a service playing
		// another playlist is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// The service is playing some other playlist, so it keeps that one and
						// nothing is handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item there is still the service's
					// current item; otherwise the current item is searched in the new list, by
					// item first and then by uri. Example: current item was at 4, the new list has
					// its uri at 6, so index becomes 6.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied into the new playlist so rows show the
				// right playing or paused state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

    // -------------------------------------------------
    // Play the track at the given index, binding
    // the service if necessary. If we have a stored
    // position for the item, start there.
    // -------------------------------------------------

    private void playTrack(int position) {
        // The index is recorded even when no service is bound, so a later play action starts from
        // this track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
		AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
        }
        // Playback starts only with an item and a service instance; the service receives the
        // playlist, autoplay on, and a play intent for this index.
        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
            	// A stored progress of 0 or more becomes the SEEK_TO extra so the track resumes
            	// where it was left; a negative value means there is no stored progress.
            	int progress = audioCacheService.getProgress(item.uri);
            	if (progress >= 0) {
            		intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", progress);
            	}
            }
			startService(intent);
            // Dropped so the next showStatusText looks up the title view again.
            titleView = null;
        	
			// audioService can still be set after onStop unbinds, so the activity binds again here
			// when the connection is gone.
			if (!serviceBound) {
            	serviceBindRequested = true;
            	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
	}

    // -------------------------------------------------
    // Set the current item as a sound
    // -------------------------------------------------

	private void setAsSound(int index, int type) {
        /*
         * If we aren't set up for external storage, we cannot set the
         * item as a ringtone, notification sound, etc.
         */
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            /*
             * If we have a playlist and an item selected by the user,
             * launch a service to set it as a ringtone, etc.
             */
    		if (playlist != null) {
                // An out-of-range index leaves audioItem null and ends in the "could not get
                // selected item" toast.
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                	// Live streams cannot become a sound; the toast names the requested sound type
                	// through soundTypeName.
                	if (audioItem.type.isLiveStream()) {
                        String type_name = soundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, type_name);
            	        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                	} else {
                        TelephonyManager telephony =
                        		(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager is treated as a phone-capable device; only
                        // ringtones are refused on devices with PHONE_TYPE_NONE, while
                        // notification and alarm sounds are always allowed.
                        boolean phoneEnabled = (telephony == null) ||
                        		(telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        if (phoneEnabled || type != RingtoneManager.TYPE_RINGTONE) {
                            // The actual work is done by SetRingtoneService, which receives the
                            // item, the playlist folder and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }                			
                	}
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Without mounted external storage no sound can be set; the toast names the requested
            // type.
            String type_name = soundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, type_name);
	        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
	}
	
	private String soundTypeName(int type) {
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other value.
        String type_name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                type_name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type_name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type_name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return type_name;
	}

	// -------------------------------------------------
    // Refresh the playlist from the resources
    // -------------------------------------------------

	private void refreshPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast25711_PlaylistManager.class);
		
        // Before EXPAND starts, a template playlist with folder, manual mode, current play order,
        // repeat OFF and the episode activity name is placed in the manager's static holder; the
        // resource arrays for files, titles, descriptions and types travel as extras.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(this);
        template.folder = "Podcast25711/podcast_playlist_667300_245803_25711";
        template.mode = Playlist.PlaylistMode.MANUAL;
        template.playOrder = currentPlayOrder();
        template.repeatMode = Playlist.RepeatMode.OFF;
        template.activityClassName = "com.mivorio.dev245803.app667300.Podcast25711_Episode";
        Podcast25711_PlaylistManager.setPlaylist(template.build());

		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID",  R.array.Podcast25711_track_files);
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25711_track_titles);
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25711_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25711_track_types);
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// SAVE_AFTER_EXPANDING asks the manager to write the expanded result to PLAYLIST_FILENAME.
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);
		startService(intent);
		// The spinner stays until a PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshProgress();
	}	
    
	// -------------------------------------------------
    // Create or update the list adapter
    // -------------------------------------------------

	private void setupAdapter() {
        // The adapter is created once with the current playlist and whatever cache service is
        // bound; later calls only swap in the playlist and, when bound, the cache.
        if (recyclerView != null) {
        	if (recyclerView.getAdapter()==null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                		this,
                		this, this,
                		playlist,
                		audioCacheService,
                		R.layout.podcast_list_row_podcast25711));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.setPlaylist(playlist);
                	if (audioCacheService != null) {
                		adapter.setCache(audioCacheService);
                	}
                }
            }
			// Scrolls back to the listIndex that savePosition stored, or to row 0 when none was
			// stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
	                layoutManager.scrollToPosition(listIndex);
	            }
			}
            if (autoStartPending && playlist != null && audioService != null) {
            	boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            	// Auto-start plays index 0 if the service is stopped, or if it is paused on some
            	// other playlist.
            	if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
            	}
                // Cleared whether or not playback started, so the auto-start is attempted only
                // once.
                autoStartPending = false;
            }
        }	
	}
	
    // -------------------------------------------------
    // Get the most recent play order
    // -------------------------------------------------

	private Playlist.PlayOrder currentPlayOrder() {
		Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.playOrder;
			} else {
				if (audioService != null) {
					playOrder = audioService.getPlayOrder();
				} else {
					playOrder = Playlist.PlayOrder.SEQUENTIAL;
				}
			}
		}
		return playOrder;
	}

    // -------------------------------------------------
    // Get the most recent repeat mode
    // -------------------------------------------------

	private Playlist.RepeatMode currentRepeatMode() {
		// Falls back to OFF when there is no playlist yet.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	
    // -------------------------------------------------
    // Save the current position
    // -------------------------------------------------

	private void savePosition() {
		if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
            	listIndex = 0;
            }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The player state name and current track index are stored next to the
						// scroll position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}		
	}

    // -------------------------------------------------
    // Determine whether the audio service is playing
    // our playlist.
    // -------------------------------------------------

	private boolean isPlaybackActive() {
		// True only when a service instance exists and its playlist is the same playlist as ours;
		// the service receiver and the prev and next buttons use it to decide whether to talk to
		// the service.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    // -------------------------------------------------
    // Handle Android 6.0+ security
    // -------------------------------------------------

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so true is
        // returned there.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

	@Override
	protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
		// After the settings screen, a granted permission resumes the saved action by moving on to
		// the storage permission step; a refusal drops the pending action.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingItemId != -1) {
					requestStoragePermission(pendingPermissionGroup, pendingItemId);
				}
			} else {
	        	pendingPermissionGroup = -1;
	        	pendingItemId = -1;
			}
		}
		// The base class sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    // -------------------------------------------------
    // Show or hide the refresh progress indicator
    // -------------------------------------------------

	private void showRefreshProgress() {
		// If the menu does not exist yet, the request is remembered in progressPending and
		// onCreateOptionsMenu calls this again once the refresh item is available.
		if (refreshMenuItem != null) {
    		MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
    	} else {
        	progressPending = true;
    	}		
	}
	
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
    		MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    	}
		// The flag is cleared even without a menu item so a later menu creation does not restart
		// the spinner.
		progressPending = false;
	}
	
	// ------------------------------------------------------
	// Write the playlist to a file
	// ------------------------------------------------------
	
	private void savePlaylistToFile() {
		// The playlist travels through the manager's static setter rather than the intent, and it
		// is set right before the SAVE action is started.
		Intent intent = new Intent(
				"com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.action.SAVE", null,
				this, Podcast25711_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast25711_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
		
    
    //--------------------------------------
    // Bind to the audio service
    //--------------------------------------

    private void bindAudioService() {
    	// The requested flag keeps a second bind from being issued while one is still pending; the
    	// extra marks player type 2.
    	if (!serviceBound && !serviceBindRequested) {
        	serviceBindRequested = true;
            Intent intent = new Intent(
            		"com.mivorio.dev245803.app667300.audio.action.START",
					null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    //--------------------------------------
    // Start cache cleanup
    //--------------------------------------

    private void startCacheCleanup() {
    	// Cancelling with interrupt stops the previous pass before it can overwrite states, and a
    	// new task is made because an AsyncTask instance can be executed only once.
    	if (cacheCleanupTask != null) {
    		cacheCleanupTask.cancel(/*interrupt*/ true);
    	}
    	cacheCleanupTask = new CacheCleanupTask();
    	if (cacheCleanupTask != null) {
    		cacheCleanupTask.execute(new Void[0]);
    	}
    }
    
	//-----------------------------------------
	// Cache cleanup task
	//-----------------------------------------
 
	final class CacheCleanupTask extends AsyncTask {
		/**
		 * Runs off the main thread over the playlist, marking cached entries incomplete when their
		 * file is gone, starting queued downloads, and aligning playing, streaming and paused
		 * states with the service; the UI is refreshed only when something changed.
		 */
		public CacheCleanupTask() {
		}

		@Override
		protected final Object doInBackground(Object...object) {
			// Any modified cache entry sets this, so onPostExecute redraws the list only when
			// needed.
			boolean changed = false;
			// The playlist reference is read once, so a swap on the UI thread during the pass does
			// not change the list being walked.
			final Playlist playlist = Podcast25711.this.playlist;
	        if (playlist != null && audioCacheService != null) {
				// Storage and network availability are checked once per pass, not per item.
				boolean storageAvailable = StorageChecker.isAvailable();
				boolean networkAvailable = StorageChecker.canDownload();
	        	// With a service the pass also reconciles play states; without one it only checks
	        	// that complete entries still have their files.
	        	if (audioService != null) {
		            /*
		             * Find the item the service is playing, if it plays our playlist.
		             */
	        		boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        		AudioItem current;
		            if (serviceHasPlaylist) {
		            	current = audioService.getCurrentItem();
		            } else {
		            	// Comparing against an empty placeholder rather than null keeps
		            	// isSameAs false for every item when the service plays another
		            	// playlist.
		            	current = AudioItem.empty();
		            }
		            // The loop checks isCancelled on each step so a pass replaced by
		            // startCacheCleanup or stopped by onStop ends early.
		            for (int i=0, n=playlist.size();
		        			i < n && !isCancelled();
		        			i++) {
		                AudioItem item = playlist.getItem(i);
		                if (item != null) {
			                String key = item.uri;
			                boolean isCurrent = item.isSameAs(current);
			                if (audioCacheService.isCached(key)) {
			                	CacheItem cacheItem = audioCacheService.getItem(key);
			                	// Mark the item incomplete if its file is missing
			                	if (cacheItem.complete) {
					                boolean itemIsCached = false;
				                	if (storageAvailable) {
						                itemIsCached = isCachedFile(key);
				                	}
					                if (!itemIsCached) {
					                	audioCacheService.setComplete(key, false);
					                	changed = true;
					                }
			                	}
				                CacheItem.CacheState state = cacheItem.state;
				                //-------------------------------------
				                // If this item is queued and we are online, make sure
				                // its download has been started
				                //-------------------------------------
				                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.requestDownload(item.uri, /*and_save*/ false, /*and_play*/ false);
									}
				                /*
				                 * If the service is not playing this item,
				                 * set its status to STOPPED.
				                 */
				                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
				                	if (!serviceHasPlaylist || !isCurrent) {
					                	audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
				                		changed = true;
				                	}
				                }
			                }
			                /* 
			                 * Reflect the service's state on the current item
			                 */
			                if (serviceHasPlaylist &&
			                		isCurrent) {
				                if (audioService.isPlaying()) {
				                	if (audioService.isStreaming()) {
			                        	audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
				                		changed = true;
				                	} else {
		                            	audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
				                		changed = true;
				                	}
		                        } else if(audioService.isPaused()) {
	                        		audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
				                	changed = true;
				                }
			                }
		                }
		            }
	        	} else {
		            for (int i=0, n=playlist.size();
		        			i < n && !isCancelled();
		        			i++) {
		                AudioItem item = playlist.getItem(i);
		                if (item != null) {
			                String key = item.uri;
			                if (audioCacheService.isCached(key)) {
			                	CacheItem cacheItem = audioCacheService.getItem(key);
			                	if (cacheItem.complete) {
					                boolean itemIsCached = false;
				                	if (storageAvailable) {
						                itemIsCached = isCachedFile(key);
				                	}
					                if (!itemIsCached) {
					                	audioCacheService.setComplete(key, false);
					                	changed = true;
					                }
			                	}
			                }
		                }
		            }
	        	}
            }
			// The flag is returned boxed because this raw AsyncTask passes an Object to
			// onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
 
		@Override
        protected final void onPostExecute(Object item) {
			// Runs on the UI thread; a cancelled pass or one that changed nothing leaves the list
			// alone.
			boolean changed = ((Boolean) item).booleanValue();
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
        }
	}
	

	//-----------------------------------------
	// Bind to the cache service
	//-----------------------------------------
 
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
        public void onServiceDisconnected(ComponentName name) {
			// The adapter drops its cache reference so rows no longer read cache state after the
			// service goes away.
			cacheServiceBound = false;
            adapterData = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setCache((CacheListing)null);
            }
        }

		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service object itself, so this cast holds only when the
			// service runs in this process.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// CACHE_FILENAME is passed to playAudio; a LOADED broadcast naming that file later
			// triggers another cleanup pass and redraw.
			audioCacheService.playAudio(CACHE_FILENAME);
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                	// When the audio service already holds our playlist, its autoplay is turned
                	// back on.
                	audioService.setAutoPlay(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setCache(audioCacheService);
            }
    		// A first cleanup runs as soon as the cache service is available.
    		startCacheCleanup();        	
        }
    };
 
	//--------------------------------------
	// Listen for updates from the audio cache service
	//--------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any status change redraws the whole list so rows pick up the new cache states.
			if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// For a finished or already-cached download, playback starts only if the uri
				// belongs to our playlist and the AUTOPLAY extra is true, as set by the
				// download-and-play action.
				String downloadedFileUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (downloadedFileUri != null && downloadedFileUri.length() > 0) {
                	int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(downloadedFileUri);
					}
                	if (index != -1) {
                		boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                		if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                            }
							// The play request names the track index and player type 2, and
							// bindAudioService binds if needed so the activity receives the
							// service instance.
							Intent action_intent = new Intent(
									"com.mivorio.dev245803.app667300.audio.action.PLAY",
									null, Podcast25711.this, AudioService.class);
							action_intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", index);
				            action_intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
			                startService(action_intent);
			        		bindAudioService();
                		}                		
                	}
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
				// A deleted-file toast appears only for uris that belong to our playlist.
				String deletedFileUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (deletedFileUri != null && deletedFileUri.length() > 0 && playlist != null
						&& playlist.indexOfUri(deletedFileUri) != -1) {
					Toast.makeText(Podcast25711.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the LOADED broadcast for our own cache file starts a cleanup and redraws
				// the list.
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				if (filename != null && filename.equals(CACHE_FILENAME)) {
					startCacheCleanup();    			
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache errors with a non-empty message are shown as a long toast.
				String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
			        Toast.makeText(Podcast25711.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	//--------------------------------------
	// Listen for state updates from the audio service
	//--------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every audio broadcast is ignored unless the service is playing our playlist, so
			// another screen's playback does not move this seek bar or title.
			if (isPlaybackActive()) {
				if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
					// A state change redraws the rows so the playing marker and buttons follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek position extra defaults to 0 when missing and also updates the
						// time label.
						int position = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
				} else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action)) {
					// Service errors replace the track title through showStatusText, which also
					// keeps them for recreation.
					String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
					if (message != null) {
						showStatusText(message);
					}
				}
			}
		}
	}

	//--------------------------------------
	// Listen to state updates from the service
	//--------------------------------------

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only the flag is cleared; audioService keeps its last reference.
        	serviceBound = false;
        }

		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
			// binder.serviceReference.get() returns the service instance, so the service must run in
			// this process for the cast to work.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

            /*
             * Grab the playlist from the service only if our existing playlist
             * matches that of the service 
             */
	        if (playlist != null && audioService != null) {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            if (servicePlaylist==null || servicePlaylist.size()==0) {
		            audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
	                audioService.setAutoPlay(true);
	            } else if (playlist.isSamePlaylist(servicePlaylist)) {
		            playlist = servicePlaylist;
                    audioService.playerType = 2;
	                audioService.setAutoPlay(true);
	                
	                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.setPlaylist(servicePlaylist);
	                }
	            }
	            // A cleanup pass aligns cache states with the newly connected service.
	            startCacheCleanup();
	            if (autoStartPending) {
	            	playTrack(0);
	            	autoStartPending = false;
	            }
	        }
	        // Rebuilds the menu so "go to current track" reflects the connected service.
	        supportInvalidateOptionsMenu();
        }
    };

    //--------------------------------------
    // If the user chooses a file from the list,
    // show the episode activity for this file.
    //--------------------------------------
    
	@Override
	public void onItemClick(int position) {
        // Negative positions are ignored; the playlist reaches the episode screen through the
        // manager's static holder and the index through TRACK_INDEX.
        if (position >= 0) {
			Intent intent = new Intent(this, Podcast25711_Episode.class);
			// CLEAR_TOP reuses an existing episode activity in the task instead of stacking
			// another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(TRACK_INDEX, position);
			Podcast25711_PlaylistManager.setPlaylist(playlist);
			// AdLoader shows an interstitial and is given an ActivityLauncher wrapping the episode
			// intent.
			AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
	}
 
	//--------------------------------------
	// Build the context menu for a list item
	//--------------------------------------

	@Override
	public void onCreateContextMenu2(ContextMenu menu, int index) {
        // Entries are built only for a valid index; a null item still gets the generic header
        // title.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a cache service only the header and, when enabled, the share entry appear.
            if (audioCacheService != null) {
                // One branch covers remote downloadable items that are not yet downloaded; the
                // other covers local or already downloaded items.
                if (item != null && item.isDownloadable() && !item.isLocal() &&
                		!audioCacheService.isDownloaded(item.uri)) {
                    if (sAllowDownloads) {
	                	String name = item.uri;
	                	CacheItem.CacheState enqueueState = null;
	                	if (audioCacheService != null) {
	                		enqueueState = audioCacheService.getStatus(name);
	                	}
	                	// Download entries are offered unless the item is queued, downloading,
	                	// downloaded or playing; download-and-play is also withheld while it
	                	// streams.
	                	boolean canBeEnqueued = audioCacheService != null &&
	                			enqueueState != CacheItem.CacheState.QUEUED &&
	                			enqueueState != CacheItem.CacheState.DOWNLOADING &&
	                			enqueueState != CacheItem.CacheState.DOWNLOADED &&
	                			enqueueState != CacheItem.CacheState.PLAYING;
	                	if (canBeEnqueued) {
	                		if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
	                			menu.add(CONTEXT_MENU_PLAY_AND_PLAY, index, 0,
	            						R.string.audio_context_menu_download_and_play);
	                		}
	                        menu.add(CONTEXT_MENU_DOWNLOAD, index, 0,
	                       			R.string.audio_context_menu_download);
	                	}
                    }
                	String name = item.uri;
                	boolean isDownloading = (audioCacheService != null) &&
                			audioCacheService.getStatus(name) == CacheItem.CacheState.DOWNLOADING;
                	if (isDownloading) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0,
                       			R.string.audio_context_menu_cancel_download);
                	}
                	name = item.uri;
                	CacheItem.CacheState cacheState = null;
                	if (audioCacheService != null) {
                    	cacheState = audioCacheService.getStatus(name);
                	}
                	// Streaming is offered unless the item is already streaming, downloading,
                	// downloaded or playing.
                	boolean canBeStreamed = audioCacheService != null &&
                			cacheState != CacheItem.CacheState.STREAMING &&
                			cacheState != CacheItem.CacheState.DOWNLOADING &&
                			cacheState != CacheItem.CacheState.DOWNLOADED &&
                			cacheState != CacheItem.CacheState.PLAYING;
                	if (canBeStreamed) {
                    	menu.add(CONTEXT_MENU_STREAM, index, 0,
                    			R.string.audio_context_menu_stream);
                	}
                    // Pause, stop and rewind for the playing item need the service to hold our
                    // playlist and this index to be current.
                    boolean serviceHasPlaylist = ((audioService != null) &&
                    		playlist.isSamePlaylist(audioService.getPlaylist()));
                	boolean isCurrentTrack = serviceHasPlaylist &&
                			playlist.isCurrentIndex(index);
                	if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, index, 0,
                       			R.string.audio_context_menu_pause);
                	}
                	if (isCurrentTrack && (audioService.isPlaying() ||
                			audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, index, 0,
                       			R.string.audio_context_menu_stop);
        				if (audioService != null && audioService.getPosition() > 0) {
                        	menu.add(CONTEXT_MENU_REWIND, index, 0,
			                       	R.string.audio_context_menu_rewind);
        				}
                	} else {
        				// For an item that is not current, rewind appears only when the cache has
        				// saved progress above 0 for it.
        				if (audioCacheService.getProgress(item.uri) > 0) {
                			menu.add(CONTEXT_MENU_REWIND, index, 0,
    								R.string.audio_context_menu_rewind);
        				}
                	}
                } else {
                    boolean serviceHasPlaylist = ((audioService != null) &&
                    		playlist.isSamePlaylist(audioService.getPlaylist()));
                	boolean isCurrentTrack = serviceHasPlaylist &&
                			playlist.isCurrentIndex(index);
                	// In this branch the activity's playlist player state, not the service,
                	// decides what is offered.
                	AudioService.PlayerState playerState = playlist.playerState;
                	
                	// Play is offered unless this item is current and already playing.
                	if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
	        			menu.add(CONTEXT_MENU_PLAY, index, 0,
			                    R.string.audio_context_menu_play);
                	}
                	
        			if (isCurrentTrack) {
        				if (playerState == AudioService.PlayerState.Playing ||
                        		playerState == AudioService.PlayerState.Preparing) {
		                	menu.add(CONTEXT_MENU_PAUSE, index, 0,
			                       	R.string.audio_context_menu_pause);
        				}
                        // Stop is offered for the current item in any state except Stopped, and
                        // rewind when the service position is above 0.
                        if (playerState != AudioService.PlayerState.Stopped) {
		                	menu.add(CONTEXT_MENU_STOP, index, 0,
			                       	R.string.audio_context_menu_stop);
        				}
        				if (audioService != null && audioService.getPosition() > 0) {
		                	menu.add(CONTEXT_MENU_REWIND, index, 0,
			                       	R.string.audio_context_menu_rewind);
        				}
        			} else {
        				if (audioCacheService.getProgress(item.uri) > 0) {
		                	menu.add(CONTEXT_MENU_REWIND, index, 0,
			                		R.string.audio_context_menu_rewind);
        				}
        			}
                    // Delete is offered only for items the cache reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    	menu.add(CONTEXT_MENU_DELETE, index, 0,
                    			R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added independently of the cache service whenever sharing is enabled.
            if (shareEnabled) {
            	menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
	}

	//--------------------------------------
	// Handle clicks on the player controls
	//--------------------------------------

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands our playlist to the service and starts its play action at the playlist's
			// current index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// With the service on our playlist, prev and next go to the service; otherwise
				// they only move the playlist's own index and redraw the list.
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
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
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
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
				if (currentPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
					Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
				// naming the new mode.
				switch (currentRepeatMode()) {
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
    
	//--------------------------------------
	// Handle context menu clicks
	//--------------------------------------

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    boolean result = false;
	    // The item id is the list index set by onCreateContextMenu2; -1 is passed to the base
	    // class.
	    int position = item.getItemId();
	    if (position != -1) {
		    int groupId = item.getGroupId();
		    switch (groupId) {
		    case CONTEXT_MENU_SET_RINGTONE:
		    	// Each sound action first needs write-settings access, then storage permission;
		    	// the item counts as handled even when the feature switch is off.
		    	if (ringtoneEnabled) {
			    	if (canWriteSettings()) {
			    		requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
			    	} else {
			    		requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
			    	}
		    	}
	            result = true;
		    	break;
		    case CONTEXT_MENU_SET_NOTIFICATION:
		    	if (notificationEnabled) {
			    	if (canWriteSettings()) {
			    		requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
			    	} else {
			    		requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, position);
			    	}
		    	}
	            result = true;
		    	break;
		    case CONTEXT_MENU_SET_ALARM:
		    	if (alarmEnabled) {
			    	if (canWriteSettings()) {
			    		requestStoragePermission(PERMISSION_REQUEST_SET_ALARM, position);
			    	} else {
			    		requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, position);
			    	}
		    	}
	            result = true;
		    	break;
		    case CONTEXT_MENU_SHARE:
		    	if (shareEnabled) {
			    	if (playlist != null) {
			    		AudioItem audioItem = playlist.getItem(position);
	                	if (audioItem != null) {
				    		// Share text comes from describeTrack, with the activity title as
				    		// fallback when the track has no usable metadata.
				    		String text = describeTrack(audioItem);
				    		// Use the activity title if there's no metadata
				    		if (text.length() == 0) {
				    			String listening_to = ActivityIndexHelper.getActivityTitle(this, themeId);
				    			text = getString(R.string.listening_to, listening_to);
				    		}
			                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			                intent.setType("text/plain");
			                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			                startActivity(intent);
	                	} else {
	        	            Toast.makeText(this, R.string.error_could_not_get_selected_item,
	        	            		Toast.LENGTH_LONG).show();
	                	}
		    		} else {
	        	        Toast.makeText(this, R.string.error_no_playlist,
	        	        		Toast.LENGTH_LONG).show();
	    	        }
		    	}
	            result = true;
		    	break;
		    case CONTEXT_MENU_TRACK_INFO:
		    	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null) {
		    			audioItem.type.isLiveStream();
		    			// pendingTrack is set before showDialog because onPrepareDialog reads it
		    			// to start the fetch.
		    			pendingTrack = audioItem;
		    			showDialog(STREAM_TRACK_INFO_DIALOG);
		    		}
		    	}
		    	result = true;
		    	break;
		    case CONTEXT_MENU_PLAY:
		    	{
			    	playTrack(position);
			    	result = true;
		    	}
		    	break;
		    case CONTEXT_MENU_PLAY_AND_PLAY:
		    	{
		    		AudioItem audioItem = null;
			    	if (playlist != null) {
			    		audioItem = playlist.getItem(position);
		    		}
			    	// Download-and-play goes through the bound cache service or, when unbound, a
			    	// DOWNLOAD intent with AUTOPLAY true; the later DOWNLOADED broadcast starts
			    	// playback.
			    	if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			        	if (audioCacheService != null) {
			        		audioCacheService.requestDownload(audioItem.uri, /*and_save*/ false, /*and_play*/ true);
			        	} else {
                            Intent intent = new Intent(
                            		"com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
							startService(intent);
                        }
			    	}
			    	result = true;
		    	}
		    	break;
		    case CONTEXT_MENU_DOWNLOAD:
		    	{
		    		AudioItem audioItem = null;
			    	if (playlist != null) {
			    		audioItem = playlist.getItem(position);
		    		}
			    	// Plain download uses the same two paths with autoplay off; items that are not
			    	// downloadable or are live streams are skipped.
			    	if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			        	if (audioCacheService != null) {
			        		audioCacheService.requestDownload(audioItem.uri, /*and_save*/ false, /*and_play*/ false);
			        	} else {
                            Intent intent = new Intent(
                            		"com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
							startService(intent);
                        }
			    	}
			    	result = true;	
		    	}
		    	break;
		    case CONTEXT_MENU_STREAM:
		    	{
			    	// Streaming uses the same playTrack path as play.
			    	playTrack(position);
			    	result = true;
		    	}
		    	break;
		    case CONTEXT_MENU_PAUSE:
		    	{
		        	// Pause and stop act only when this index is the service's current track of
		        	// our playlist; other positions are consumed without effect.
		        	if (audioService != null && playlist != null) {
		            	boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		            	boolean isCurrentTrack = serviceHasPlaylist && playlist.isCurrentIndex(position);
		            	if (isCurrentTrack) {
	                        audioService.playerType = 2;
	                        audioService.setAutoPlay(true);
							Intent intent = new Intent(
									audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
	        	        }
		        	}
		    	}
		    	result = true;
		    	break;
		    case CONTEXT_MENU_STOP:
		    	{
		        	if (audioService != null && playlist != null) {
		            	boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		            	boolean isCurrentTrack = serviceHasPlaylist && playlist.isCurrentIndex(position);
		            	if (isCurrentTrack) {
	                        audioService.playerType = 2;
	                        audioService.setAutoPlay(true);
							Intent intent = new Intent(
									audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
		        		}
		        	}
		    	}
		    	result = true;
		    	break;
		    case CONTEXT_MENU_REWIND:
		    	{
			    	if (audioService != null && playlist != null) {
			    		boolean updatedAdapter = false;
			            boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		            	boolean isCurrentTrack = serviceHasPlaylist && playlist.isCurrentIndex(position);
		            	if (isCurrentTrack) {
	                        audioService.playerType = 2;
	                        audioService.setAutoPlay(true);
		            		// Rewinding the current track seeks the service to 0 and clears stored
		            		// progress; for other tracks only the stored progress is reset. Either
		            		// way the list is redrawn.
		            		audioService.seekTo(0);
		    				if (audioCacheService != null) {
		    					audioCacheService.setProgress(playlist.getUri(position), 0);
		    				}
		    				updatedAdapter = true;
		            	} else if (audioCacheService != null) {
    						audioCacheService.setProgress(playlist.getUri(position), 0);
	    					updatedAdapter = true;
	    				}	
		    			if (updatedAdapter) {
		    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                    if (adapter != null) {
		        				adapter.notifyDataSetChanged();
		                    }
		    			}
		    		}
		    	}
		    	result = true;
		    	break;
		    case CONTEXT_MENU_CANCEL_DOWNLOAD:
		    	{
		    		if (playlist != null && audioCacheService != null) {
		    			AudioItem audioItem = playlist.getItem(position);
		    			if (audioItem != null) {
		    				// Cancellation needs the bound cache service; otherwise the selection
		    				// is consumed without effect.
		    				audioCacheService.cancelDownload(audioItem.uri);
		    			}
		    		}
		    	}
		    	result = true;
		    	break;
		    case CONTEXT_MENU_DELETE:
		    	{
			    	if (playlist != null) {
			    		AudioItem audioItem = playlist.getItem(position);
	                	if (audioItem != null) {
	                		if (audioCacheService != null) {
	                			// Deletion goes through the bound cache service or, when unbound,
	                			// a DELETE intent to the same service.
	                			audioCacheService.deleteDownload(audioItem.uri);
	                		} else {
	                            Intent intent = new Intent(
	                            		"com.mivorio.dev245803.app667300.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", audioItem.uri);
								startService(intent);
	                		}
	                	}
			    	}
			    	result = true;
		    	}
		    	break;
		    default:
	            // Unknown groups go straight to the base class, whose result is returned.
	            return super.onContextItemSelected(item);
		    }
	    } else {
            result = super.onContextItemSelected(item);
	    }
	    return result;
	}

	//--------------------------------------
	// Initialize the activity, restoring the
	// persisted UI state if there is one.
	//--------------------------------------
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setToolbarTitle(R.string.Podcast25711_activity_title);
	    
        //----------------------------------------------
        // Set up our list view.
        //----------------------------------------------

        /*
         * Use this setting to improve performance if you know that changes
         * in content do not change the layout size of the RecyclerView
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip layout passes when only row content changes.
        recyclerView.setHasFixedSize(true);

        /*
         * Use a linear layout manager
         */
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        				
		// The theme index is looked up once per instance.
		if (themeId == -1) {
			themeId = ActivityIndexHelper.findActivityIndex(this);
		}

		boolean isGettingTrackInfo = false;
		
        //-------------------------------------------
        // Restore the saved state, if any.
        //-------------------------------------------
	
		if (savedState != null) {
	    	// Restores the track-info dialog state, the status text and the menu flags saved by
	    	// onSaveInstanceState.
	    	showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
	    	pendingTrack = (AudioItem) savedState.getParcelable("GettingTrackInfo");
	    	if (pendingTrack != null) {
	    		isGettingTrackInfo = true;
	    	}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
	          
        	statusText = savedState.getString("StatusText");
		    if (statusText != null) {
		    	showStatusText(statusText);
		    }

		    progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-start is off unless something sets it later.
		autoStartPending = false;

        //----------------------------------------------
        // If the playlist manager is already loading
        // or expanding a playlist, wait for its broadcast.
        //----------------------------------------------

		if (Podcast25711_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast25711_track_types,
						R.array.Podcast25711_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown only when the busy manager is expanding, not merely loading.
			if (Podcast25711_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
        	/*
        	 * If the playlist can be expanded, load it and offer
        	 * the refresh action; otherwise build it from the resources.
        	 */
	    	playlistExpandable = Playlist.isExpandable(this,
	    			R.array.Podcast25711_track_types,
	    			R.array.Podcast25711_track_files);
	        if (playlistExpandable) {
				needRefreshAction = true;
	        	long maxAge;
	        	// With track info showing or being fetched, the playlist is loaded with an age
	        	// limit of 0 instead of 86,400,000 ms (24 hours).
	        	if (showingTrackInfo || isGettingTrackInfo) {
	        		maxAge = 0L;
	        	} else {
	        		maxAge = 86400000L;
	        	}
		    	loadPlaylist(maxAge);
	        } else {
				// A non-expandable playlist is built directly from the four resource arrays, and
				// the adapter is set up immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast25711/podcast_playlist_667300_245803_25711";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Podcast25711_track_files,
						R.array.Podcast25711_track_titles,
						R.array.Podcast25711_track_descriptions,
						R.array.Podcast25711_track_types);
				resourceBuilder.mode = Playlist.PlaylistMode.MANUAL;
				resourceBuilder.playOrder = currentPlayOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25711_Episode";
				playlist = resourceBuilder.build();
	    		setupAdapter();
	        }
		}

	    // Volume keys adjust the music stream while this screen is shown.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
        //-------------------------------------------
        // Request our ad banner.
        //-------------------------------------------
        
		AdLoader.loadBanner(
        		this,
        		(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	//--------------------------------------
	// Create the track info dialogs
	//--------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// OK and cancel both clear showingTrackInfo, so a closed dialog is not shown again after
		// recreation.
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case STREAM_TRACK_INFO_DIALOG:
			{
				// Cancelling the progress dialog cancels the running fetch, clears the pending
				// track and removes the dialog so the next showDialog builds a new one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(STREAM_TRACK_INFO_DIALOG);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	//--------------------------------------
	// Bind the services and register the receivers
	//--------------------------------------

	@Override
	protected void onStart() {
		super.onStart();

        // Re-read on every start so a change in preferences applies when the screen returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();
        
        // The cache bind is guarded like the audio bind, so a pending bind is not repeated.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

		// Each receiver is registered only when null, and every filter adds CATEGORY_DEFAULT.
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheServiceReceiverFilter =
				new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
			cacheServiceReceiverFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceReceiverFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceReceiverFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
			cacheServiceReceiverFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
			cacheServiceReceiverFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
			cacheServiceReceiverFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
			cacheServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, cacheServiceReceiverFilter);
			}
	    }

		if (audioServiceReceiver == null) {
			IntentFilter serviceReceiverFilter =
				new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
			serviceReceiverFilter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceReceiverFilter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
			serviceReceiverFilter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
			serviceReceiverFilter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
			serviceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, serviceReceiverFilter);
			}
	    }
        
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneReceiverFilter =
				new IntentFilter("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET");
			ringtoneReceiverFilter.addAction("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR");
			ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter =
				new IntentFilter("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

	}
		
	//--------------------------------------
	// Provide the menu
	//--------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is pinned to the action bar with its icon when visible, and removed
		// otherwise.
		if (shareMenuVisible) {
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
		// The refresh item is kept only when a refresh action is wanted, and a spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
    		if (progressPending) {
    			showRefreshProgress();
    		}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class adds its main menu items because create_main_menu is true.
		return super.onCreateOptionsMenu(inflater, menu, /*create_main_menu*/ true);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // A running fetch is cancelled, and audioService is set to null so later callbacks skip
        // the service.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrack = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that set result to false fall through to the base class at the end.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.preferences:
		    {
	    		Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
		    break;
		case R.id.share:
		    {
		    	String text = "";
		    	// Share text: with an active service, its track title unless it is the no_track
		    	// placeholder, then the current item's uri; otherwise describeTrack of the
		    	// playlist's current item. Example: title "Ep 1" and uri u give listening_to("Ep
		    	// 1") + " " + u.
		    	if (audioService != null && audioService.isActive()) {
			    	String trackTitle = audioService.getTrackTitle();
			    	if (trackTitle != null && trackTitle.length() > 0 &&
		    				!trackTitle.equals(getString(R.string.no_track))) {
		    			text = getString(R.string.listening_to, trackTitle);
			    	}
			    	AudioItem currentItem = audioService.getCurrentItem();
	    			if (currentItem != null) {
	    				if (text.length() > 0) text += " ";
				    	text += currentItem.uri;
				    }
		    	} else { // have only playlist
		    		if (playlist != null && playlist.getCurrentIndex() != -1) {
		    			text = describeTrack(playlist.getCurrentItem());
		    		}
		    	}
	    		// Use the activity title if there's no metadata
	    		if (text.length() == 0) {
	    			String listening_to = ActivityIndexHelper.getActivityTitle(this, themeId);
	    			text = getString(R.string.listening_to, listening_to);
	    		}
	            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
	            startActivity(intent);
			}
		    break;
		case R.id.stop:
			{
		    	if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case R.id.refresh:
			{
				// The scroll position is saved first so setupAdapter can restore it when the
				// expanded playlist arrives.
				savePosition();
		    	refreshPlaylist();
			}
		    break;
		case R.id.shuffle_mode_on:
			{
				Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
				result = false;
			}
		    break;
		case R.id.shuffle_mode_off:
		    {
				Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
				result = false;
			}
		    break;
		case R.id.repeat_mode_off:
			// Repeat mode options need a playlist; they pass no message, so no toast appears.
			if (playlist != null) {
		        setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
		    break;
		case R.id.repeat_mode_single:
		    if (playlist != null) {
		        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
		    break;
		case R.id.repeat_mode_all:
		    if (playlist != null) {
		        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
		    break;
		case R.id.goto_current_track:
            // Uses the same condition as onPrepareOptionsMenu: the service must hold our playlist
            // with a current index; otherwise a toast reports no current track.
            if (playlist != null && audioService != null) {
            	boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            	int index = playlist.getCurrentIndex();
                if (serviceHasPlaylist && index != -1) {
        			Intent intent = new Intent(this, Podcast25711_Episode.class);
        			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			intent.putExtra(TRACK_INDEX, index);
        			Podcast25711_PlaylistManager.setPlaylist(playlist);
        			startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
		default:
		    result = false;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	//--------------------------------------
	// Call this when activity receives onPause()
	//--------------------------------------

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position, player state and current track are saved on every pause.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each info section shows its heading, divider line and text when the value is non-empty
		// and hides all three otherwise.
		if (id == TRACK_INFO_DIALOG) {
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
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                    	artistText.setText(trackInfoArtist);
                    	artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                    	albumText.setText(trackInfoAlbum);
                    	albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                    	yearText.setText(trackInfoYear);
                    	yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                    	shoutcastText.setText(trackInfoShoutcast);
                    	shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                    	descriptionText.setText(trackInfoDescription);
                    	descriptionText.setVisibility(View.VISIBLE);
                    	// Restore the scroll position once the view is laid out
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
		} else if (id == STREAM_TRACK_INFO_DIALOG) {
			// Starts the fetch for pendingTrack each time the progress dialog is prepared.
			AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// A live stream is fetched remotely unless its uri equals lastBadHtml, in
					// which case the info dialog opens with empty metadata.
					if (isDifferentFromLastHtml(track.uri)) {
						pendingTrack = track;
						Podcast25711StreamInfoListener listener = new Podcast25711StreamInfoListener(this, track);
						RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
						trackInfoTask = task;
				    	task.execute(new String[]{track.uri});
					} else {
						showTrackInfo(track, StreamMetadata.empty());
					}
				} else {
					pendingTrack = track;
					OnTrackInfoListener listener = new Podcast25711TrackInfoListener(this, track);
			        // Asset tracks are opened at folder/uri when a folder is set; an IOException
			        // clears the request and posts basic info instead.
			        if (track.isAsset()) {
			        	AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
			        	trackInfoTask = task;
			        	try {
			        		String trackUri = track.uri;
			        		String folder = playlist.folder;
	        		        String path = (folder != null && !"".equals(folder))
	        		        		? folder + "/" + trackUri : trackUri;
	        		        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
					        if (uiHandler != null) {
					        	uiHandler.post(new Podcast25711BasicTrackInfo(this, track));
					        }
						}
			        } else {
			        	// Other tracks are read remotely from their uri.
			        	RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
			        	trackInfoTask = task;
				    	task.execute(new String[]{track.uri});
			        }
				}
			} else if (uiHandler != null) {
		    	// Without a pending track a no-info runnable is posted to the UI thread.
		    	uiHandler.post(new Podcast25711NoTrackInfo(this));
			}
		}
	}	

	//--------------------------------------
	// Activate options menu as needed
	//--------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is visible only when the service holds our playlist and it has a
		// current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (serviceHasPlaylist && index != -1) {
        			item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            } else {
                item.setVisible(false);
            }
        }
		
        return super.onPrepareOptionsMenu(menu);
	}

	//--------------------------------------
	// Provide response to permission requests
	//--------------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_ALARM:
			// Only the first result is checked because one permission is requested; the saved
			// pendingItemId says which item to act on.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		case PERMISSION_REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
        // Pending markers are cleared for every request code, granted or not.
        pendingPermissionGroup = -1;
        pendingItemId = -1;		
	}
	
	//--------------------------------------
	// When activity receives onRestart()
	//--------------------------------------

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's status decides: EXPANDED expands again, SAVED
		// reloads with a 24-hour age limit, and any other status does nothing.
		if (playlistExpandable) {
	    	AdLoader.onActivityRestart();
	    	CacheState status = Podcast25711_PlaylistManager.getStatus(this);
	    	if (status == CacheState.EXPANDED) {
		    	refreshPlaylist();
	    	} else if (status == CacheState.SAVED) {
	    		loadPlaylist(86400000L);
	    	}
		}
	}
	
	//--------------------------------------
	// Call this when activity receives onRestoreInstanceState()
	//--------------------------------------

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	//--------------------------------------
	// Call this when activity receives onResume()
	//--------------------------------------

	@Override
	protected void onResume() {
		super.onResume();
	}

	//--------------------------------------
	// Note that the instance is being retained
	//--------------------------------------

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//--------------------------------------
	// Call this when activity receives onSaveInstanceState()
	//--------------------------------------

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// The pending track is saved only while a fetch is under way, so its absence in onCreate
		// means no fetch.
		if (pendingTrack != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrack);
		}
        savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedState.putString("StatusText", statusText);
	}
	
	//--------------------------------------
	// Call this when activity receives onStop()
	// Save the playlist if needed, stop the cleanup
	// task, unbind the services and unregister the
	// receivers.
	//--------------------------------------

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast25711_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		
        if (cacheCleanupTask != null) {
        	cacheCleanupTask.cancel(/*interrupt*/ true);
        	cacheCleanupTask = null;
        }
		// Unbinds when a bind was merely requested too, then clears both flags so onStart binds
		// again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
        }
        
		// The adapter loses its cache reference before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.setCache((CacheListing)null);
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
		}
	        
        if (audioCacheServiceReceiver!=null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver!=null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver!=null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver!=null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so they are looked up again, and the refresh spinner is hidden.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
	}

	//--------------------------------------
	// Call this when the toolbar swatch is applied
	//--------------------------------------

	@Override
	protected void onToolbarSwatchReady(int foreground, int background) {
		// A foreground of -1 leaves toolbarColor unchanged.
		if (foreground != -1) {
			this.toolbarColor = foreground;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		// Supplies the audio_main layout that provides the recycler, title and time views looked
		// up elsewhere.
		setContentView(R.layout.audio_main);
	}
}
