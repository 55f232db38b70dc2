/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when the arrays mark it expandable, loaded and expanded by
 * Podcast25718_PlaylistManager, whose broadcasts swap the new list in and hand it to the audio
 * service. Row clicks, context-menu picks and transport buttons become intents to the services or
 * direct calls on them. Broadcast receivers and service bindings are set up in onStart and torn
 * down in onStop, so callbacks only arrive between those two calls. Ringtone actions pass the
 * write-settings check, then the storage permission check, before SetRingtoneService is started;
 * track-info lookups start when the progress dialog is prepared and end in showTrackInfo.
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

/**
 * Acts as its own listener three ways: view clicks drive the transport buttons, and the adapter's
 * context-menu and item-click callbacks land here with a row position that is also the playlist
 * index.
 */
public class Podcast25718 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{

	/**
	 * Managed dialog ids: DIALOG_RETRIEVING_TRACK_INFO is a progress dialog whose prepare step
	 * starts the lookup, and DIALOG_TRACK_INFO shows the result filled in by showTrackInfo.
	 */
	private static final int DIALOG_TRACK_INFO=2;
	private static final int DIALOG_RETRIEVING_TRACK_INFO=3;

	/**
	 * Starts at -1 and is filled once in onCreate from ActivityIndexHelper; the share actions use
	 * it to fetch the activity title when no track text is available.
	 */
	int defaultStatusRes = -1;
	/**
	 * Type and row of a ringtone request that is waiting on a dialog, the settings screen or a
	 * permission result; -1 means nothing is pending. Types 1, 2 and 3 mean ringtone, notification
	 * and alarm, and the type also serves as the permission request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemId = -1;
	/**
	 * Context-menu group ids; onContextItemSelected switches on the group and reads the list
	 * position from the menu item's id.
	 */
	private static final int GROUP_ID_SET_RINGTONE = 1;
	private static final int GROUP_ID_SET_NOTIFICAITON = 2;
	private static final int GROUP_ID_SET_ALARM_SOUND = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_ID_DOWNLOAD = 12;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_STREAM = 14;
	private static final int GROUP_ID_PLAY = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_REWIND = 18;
	private static final int GROUP_ID_DELETE_FILE = 19;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Static and false here, so the context menu offers no download entries for tracks that are
	 * not yet local.
	 */
	private static boolean offlineCacheEnabled = false;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

	/**
	 * Last status message; saved in onSaveInstanceState and shown again in onCreate through
	 * setStatusText.
	 */
	private String statusText;
	private TextView trackTitleView;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	private CacheListing cacheListing;
	private CacheSyncTask cacheSyncTask;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true the options menu keeps the refresh item; it is set when the playlist is expandable
	 * and survives recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem = null;
	/**
	 * Set while the activity is handing over state for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
	/**
	 * When true, the next refreshList or audio connection starts track 0 and then clears the flag.
	 */
	private boolean refreshPending;
	private PlaybackMode streamMode = PlaybackMode.STREAM;
	/**
	 * Computed from the track resource arrays and kept across recreation; it decides whether
	 * onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * True while the track-info dialog is up; the OK and cancel handlers clear it, and it is saved
	 * so a recreated activity shows the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * View inflated for the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description, restored after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track-info dialog, kept as fields so they outlive a recreation; an empty or
	 * null field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * One toast is reused so that quick repeat-mode taps replace the text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Flipped by blinkTask on each run to alternate the time view between visible and invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * The repeat mode is read from the list, and is OFF without one.
	 */
	private Playlist.RepeatMode currentRepeatMode() {

		// Example: with no playlist, or with a playlist whose repeatMode is null, the result is
		// OFF.
		Playlist.RepeatMode rm = null;

		if (playlist != null) {
			rm = playlist.repeatMode;
		}
		if (rm == null) {
			rm = Playlist.RepeatMode.OFF;
		}

		return rm;
	}

	// the shuffle mode is fixed; the fallbacks only apply when it is unset
	private Playlist.PlayOrder currentShuffleMode() {

		// Assigned SEQUENTIAL first, so the null branch below is never entered and the result is
		// always SEQUENTIAL.
		Playlist.PlayOrder sm;
		sm = Playlist.PlayOrder.SEQUENTIAL;
		if (sm == null) {
			if (playlist != null) {
				sm = playlist.playOrder;
			} else if (audioService != null) {
				sm = audioService.getPlayOrder();
			} else {
				sm = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return sm;
	}

	private int lastSeekPosition = -536870913;
	private int lastDuration = -536870913;

	/**
	 * audioBindRequested is set when bindService is called and audioBound when the connection
	 * arrives; both are checked so a second bind is not issued while one is pending, and onStop
	 * unbinds in either state.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Gates for the ringtone, notification, alarm and share context actions; shareInMenu decides
	 * whether the share item stays in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareInMenu = false;


	/**
	 * Callbacks run when the audio service binds or drops; on connect the activity and the service
	 * agree on one playlist object so the list and the player show the same index and state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service instance is read from the reference held by the binder.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;

			// Both must exist; while the list is still loading, the playlist broadcast receiver
			// does the attaching later instead.
			if (playlist!=null && audioService!=null) {
				// if the persistent player has media, keep using its playlist
				Playlist persistentPlaylist=audioService.getPlaylist();
				// If the service already has a non-empty list of the same kind, that instance
				// replaces ours so the rows show its current track and state; a non-empty list of
				// another kind is left alone.
				if (persistentPlaylist!=null && persistentPlaylist.size()!=0) {
					// same list as the persistent one: switch to the persistent playlist
					if (playlist.isSamePlaylist(persistentPlaylist)) {
						playlist=persistentPlaylist;

						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(persistentPlaylist);
						}
					}
				} else {
					// if our media service is empty,
					// give it our playlist.
					audioService.setPlaylist(playlist);
					// The service had no tracks, so it takes over ours together with player type 2
					// and autoplay.
					audioService.playerType=2;
					audioService.setAutoPlay(true);
				}

				// Any earlier sync is cancelled first so only the newest pass reports changes; the
				// task loop polls isCancelled between tracks.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// A refresh that wanted to start playback before the service existed is carried
				// out now.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// onPrepareOptionsMenu needs audioService to decide whether the current-track item is
			// visible, so the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Callbacks for the cache service binding; rows read download state from it, so the adapter is
	 * attached and detached here.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound=true;
			// Hands the service the cache file name that the LOADED broadcast handler later
			// compares against before resyncing.
			audioCacheService.playAudio("Podcast25718_cache.dat");
			// if I am playing the persistent playlist, load its status
			if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			// The adapter may not exist yet if the list has not been built; refreshList attaches
			// the cache later in that case.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			// Reconciles cache records with the current list now that the cache is reachable.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Clearing the listing and the adapter's cache stops rows from reading a service that
			// is gone.
			cacheBound = false;
			cacheListing = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheListing)null);
			}
		}
	};

	// toggles the visibility of the current time view
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable()
	{
		@Override
		public final void run()
		{
			// The view is set from the old flag and then the flag is inverted, so runs alternate:
			// shown, hidden, shown.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Builds the share text as title, then the details in parentheses, then the url. For example,
	 * title "Ep 1" with artist "A" and no album or year gives "Ep 1 (A) " followed by the url.
	 * With no title, only the url is used. A non-empty result is wrapped in the listening_to
	 * string; otherwise the result is empty.
	 */
	private String describeItem(AudioItem item)
	{
		// Example: title "Ep 1", album "B", no artist or year gives "Ep 1 (B) " followed by the
		// uri.
		String text="";
		if (item!=null) {
			String title=item.title;
			if (title!=null && title.length()>0) {
				String artist=item.artist;
				String album=item.album;
				String year=item.date;
				boolean hasArtist= ((artist!=null) && ((artist.length()>0)));
				boolean hasAlbum= ((album!=null) && ((album.length()>0)));
				boolean hasYear= ((year!=null) && ((year.length()>0)));
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", "+album;
						}
						if (hasYear) {
							// The stored date string is parsed by DateParser and formatted as an
							// abbreviated date for the current locale.
							title += ", "+ DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE |DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title+= album;
						if (hasYear) {
							title+= ", "+ DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE |DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						title+=DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE |DateUtils.FORMAT_ABBREV_ALL);
					}
					title+=")";
				}
				if (title.length()>0) {
					title+=" ";
				}
				title += item.uri;
				text=title;
			} else {
				// Without a title only the uri is used; a null or empty uri leaves text empty, so
				// the caller falls back to the activity title.
				String url = item.uri;
				if (url!=null && url.length()>0) {
					text=item.uri;
				}
			}
		}
		// Example: text "Ep 1 (A) u" becomes the listening_to string formatted with that text.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Records the pending request, then either acts at once when storage permission is held or
	 * asks for it. Types 1, 2 and 3 become the ringtone, notification and alarm types of
	 * RingtoneManager.
	 */
	private void checkStoragePermission(final int type, final int itemId)
	{
		// Stored before any dialog so that the permission result and dialog callbacks know which
		// row and type to apply.
		pendingPermissionType = type;
		pendingItemId = itemId;

		int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (perm != PackageManager.PERMISSION_GRANTED) {
			// When the system says an explanation is due, a dialog is shown first; OK asks for the
			// permission and the other button or a cancel drops the pending request.
			boolean rationaleNeeded = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (rationaleNeeded) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type is used as the request code so
								// onRequestPermissionsResult maps cases 1 to 3 back to ringtone
								// types.
								ActivityCompat.requestPermissions(Podcast25718.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionType = -1;
						pendingItemId = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else {
				// Same request-code convention as the dialog path, using the type argument
				// directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// A type outside 1 to 3 does nothing here but still clears the pending fields below.
			switch (type) {
				case 1:
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingItemId = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button constant it
		// receives.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list; the result comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent svcIntent = new Intent("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.action.LOAD", null, Podcast25718.this, Podcast25718_PlaylistManager.class);
		svcIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25718_playlist.json");
		// onCreate passes 0 when restoring a track-info dialog and 86400000 ms, 24 hours,
		// otherwise; onRestart also passes 24 hours.
		svcIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		Podcast25718.this.startService(svcIntent);
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler created with the
	 * activity so it runs on that thread's queue. Example: title "Ep 1" with song title "Song"
	 * gives "Ep 1", two line separators, then "Song".
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result)
	{
		// Cleared before posting so a rotation in between saves no pending lookup and the progress
		// cancel handler finds no task.
		infoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the result dialog is shown.
					removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
					// Null or the empty() metadata means no stream details, so only the episode
					// title is shown and the stream section stays hidden.
					if (result != null && result != StreamMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero online value is shown as online; any other value is shown as
						// offline.
						trackInfoShoutcast=
								(result.online !=0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +lineSeparator+
										getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)+ lineSeparator +
										getString(R.string.metadata_peak_listeners, result.peakListeners)+ lineSeparator +
										getString(R.string.metadata_max_listeners,result.maxListeners)+ lineSeparator +
										getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast ="";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription=item.description;
					trackInfoScrollY=0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Used by the track-info helpers: clears the finished request, so a rotation saves no pending
	 * lookup and the progress dialog's cancel handler finds no task.
	 */
	void setFavoriteTrackInfo()
	{
		// Both are cleared together, as in showTrackInfo.
		infoTask = null;
		pendingTrack = null;
	}

	void showFavoritesStatusIcon()
	{
		// The next track-info dialog opens scrolled to the top.
		trackInfoScrollY = 0;
	}

	/** Stops the seek bar updates while the track-info dialog is up. */
	void updateLockscreenControls()
	{
		// Removes queued progressUpdater runs from the seek bar; nothing happens when the bar is
		// already null.
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
	}

	/**
	 * Applies the mode to the service and the list, stores its name under REPEAT_MODE in a private
	 * preferences file with a synchronous commit, and shows the message only when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// The preferences file name is fixed here and differs from the activity's own
		// getPreferences file used by saveListState.
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev245803.app667300.SoundBoardActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// The options-menu repeat items pass null, so they change the mode without a toast; the
		// indicator button passes a message.
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if ("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}



	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the field, is
	 * attached to the service and redrawn; a missing saved list triggers expansion; an expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if ("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// save flag whether we're playing from the main list
				boolean wasPlaylist=false;
				// With no service, wasPlaylist stays false, so the later audioService calls
				// guarded by it never run on null.
				if (audioService!=null) {
					if (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						wasPlaylist=true;
					}
				}
				// Read before the field is replaced, because both helpers consult the old
				// playlist; the values are copied onto the new one.
				Playlist.RepeatMode saveRepeat = currentRepeatMode();
				Playlist.PlayOrder saveShuffle = currentShuffleMode();

				// The manager service publishes its result through this static slot rather than in
				// the intent.
				Playlist tmpPlaylist=Podcast25718_PlaylistManager.getCurrentPlaylist();
				if (tmpPlaylist!=null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = saveRepeat;
					playlist.playOrder = saveShuffle;
					// Attaching before refreshList lets the service's current index and state land
					// on the new list before rows are drawn.
					attachPlaylistToService(playlist);
					refreshList();
					// Writes the freshly loaded list back through the manager, which also
					// republishes it as the current playlist.
					savePlaylist();
					if (wasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType=2;
					}
					supportInvalidateOptionsMenu();
				}

			} else if ("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was found, so the list is rebuilt from the resource arrays and the
				// spinner starts.
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// save flag whether we're playing from the main list
				boolean wasPlaylist=false;
				if (audioService!=null) {
					if (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						wasPlaylist=true;
					}
				}
				Playlist.RepeatMode saveRepeat = currentRepeatMode();
				Playlist.PlayOrder saveShuffle = currentShuffleMode();

				Playlist tmpPlaylist=Podcast25718_PlaylistManager.getCurrentPlaylist();
				if (tmpPlaylist!=null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = saveRepeat;
					playlist.playOrder = saveShuffle;
					attachPlaylistToService(playlist);
					refreshList();
					if (wasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType=2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner started by expandPlaylist is stopped only when expansion ends, on
				// success here or on ERROR_EXPANDING below.
				hideRefreshing();
			} else if ("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status extra leaves the error unhandled.
				String statusName = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS");
				if (statusName!=null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// CacheState constant. Only an expansion error stops the spinner.
					CacheState status=CacheState.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// hands a newly loaded playlist to the audio service, keeping the current track where possible
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// If the service holds a list of the same kind, the service's current track is looked up
		// in the new list so playback keeps its place; a list of another kind in the service makes
		// this return without attaching.
		if (audioService != null && newPlaylist != null) {
			Playlist persistentPlaylist = audioService.getPlaylist();
			if (persistentPlaylist != null) {
				// Static hook on Playlist called before the comparisons below.
				Playlist.prepare();
				// Callers assign the field before calling, so this compares the service's list
				// with the new one; when they are equal the index search is skipped and only the
				// player state is copied.
				if (!persistentPlaylist.isEqualTo(playlist)) {
					if (!persistentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// for the same type of playlist, let's try to keep your place
					int trackIndex = persistentPlaylist.getCurrentIndex();
					// The stored index is kept only if it still points at the service's current
					// item; otherwise the item is searched in the new list by identity and then by
					// uri. Example: the current episode at old index 3 found by uri at new index 5
					// makes 5 the current index.
					if (trackIndex == -1 || !AudioItem.areSame(persistentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or past the end leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's player state so row icons match what is
				// playing.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached whenever the service exists, including when it had no list at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Starts an expansion of the list from the track resource arrays in the manager service and
	 * shows the spinner; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent svcIntent = new Intent("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25718_PlaylistManager.class);
		// The base list carries folder, mode, order, repeat and episode activity but no tracks;
		// the service is given the resource ids to fill it.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Podcast25718.this);
		playlistBuilder.folder = "Podcast25718/podcast_playlist_667300_245803_25718";
		playlistBuilder.mode = Playlist.PlaylistMode.MANUAL;
		playlistBuilder.playOrder = currentShuffleMode();
		playlistBuilder.repeatMode = currentRepeatMode();
		playlistBuilder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25718_Episode";
		Playlist allTracks=playlistBuilder.build();
		// Published before the service starts because the service reads its base list from this
		// static slot.
		Podcast25718_PlaylistManager.setCurrentPlaylist(allTracks);
		svcIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25718_track_files);
		svcIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25718_track_titles);
		svcIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25718_track_descriptions);
		svcIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25718_track_types);
		svcIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25718_playlist.json");
		// Asks the service to save after expanding, which is why the EXPANDED handler does not
		// call savePlaylist itself.
		svcIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		Podcast25718.this.startService(svcIntent);
		showRefreshing();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps the playlist and cache into it,
	 * restores the saved scroll position, and carries out a pending autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView != null) {
			// A null audioCacheService is accepted; the cache connection later attaches the
			// service.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25718));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Position written by saveListState; 0 when nothing was saved.
				int scrollIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollIndex);
				}
			}

			if (refreshPending && playlist!=null && audioService!=null) {
				boolean wasPlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 starts when the service is stopped, or paused on a different list; a
				// paused track on this list is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaylist)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Makes index current, hands the list to the service and sends a play intent for it, resuming
	 * from saved cache progress; the same intent is used to bind when not yet bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Row positions match playlist indexes, so the adapter's item at index is the track to
		// play; with no adapter nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent tmpIntent = new Intent(audioService.getPlayAction(), null, Podcast25718.this, audioService.getClass());
			tmpIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// Only a progress of 0 or more is sent as SEEK_TO; otherwise the service gets no
				// seek position.
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					tmpIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", progress);
				}
			}
			startService(tmpIntent);
			// Dropped so setStatusText looks the view up again.
			trackTitleView = null;
			// Binding here covers plays started before onStart's bind completed or after it
			// failed.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(tmpIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a list and a valid row exist, the track is
	 * not a live stream, and, for ringtones only, that the device has a phone radio; each failed
	 * check shows a toast, and success starts SetRingtoneService with the item, folder and type.
	 */
	private void setRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Podcast25718.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// When the telephony service is unavailable the device is treated as
						// having a phone, so the ringtone request goes ahead.
						boolean noPhone = telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Podcast25718.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Podcast25718.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast25718.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Podcast25718.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Writes the first fully visible row (0 when none is) and, with a playlist, the player state
	 * name and current index to the activity's private preferences; refreshList reads listIndex
	 * back.
	 */
	private void saveListState()
	{
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service and the list both exist and are the same kind of list; receivers
	 * and the prev and next buttons use it to decide whether to act on the service.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean value=false;
		if (audioService!=null) {
			if (playlist!=null) {
				Playlist persistentPlaylist=audioService.getPlaylist();
				value=playlist.isSamePlaylist(persistentPlaylist);
			}
		}
		return value;
	}

	private boolean canWriteSettings()
	{
		boolean settingsGranted=true;
		// Before API 23 write-settings access is not a runtime grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			settingsGranted = Settings.System.canWrite(this);
		}
		return settingsGranted;
	}

	/**
	 * If the refresh item does not exist yet the request is remembered in progressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshing()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshing()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Cleared in every case so a stale request is not replayed when the menu is rebuilt.
		progressWhenReady = false;
	}


	private void savePlaylist()
	{
		Intent svcIntent = new Intent("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.action.SAVE", null, this, Podcast25718_PlaylistManager.class);
		svcIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25718_playlist.json");
		// The manager service saves whatever list is in its static slot, so the slot is set before
		// the intent is sent.
		Podcast25718_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(svcIntent);
	}


	private void startAudioService()
	{
		// Both flags are checked so repeated onStart calls or autoplay requests do not stack
		// bindings; this binds only, while playTrack and the play button start the service.
		if (audioBound==false && !audioBindRequested) {
			audioBindRequested = true;
			Intent svcIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, Podcast25718.this, AudioService.class);
			svcIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
			bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position>=0) {
			Intent intent = new Intent(Podcast25718.this, Podcast25718_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			// The episode screen is handed the list through the manager's static slot, so the slot
			// is set before launching.
			Podcast25718_PlaylistManager.setCurrentPlaylist(playlist);
			// The launch is passed to AdLoader.showInterstitial wrapped in an ActivityLauncher
			// rather than started directly.
			AdLoader.showInterstitial(Podcast25718.this,
					new ActivityLauncher(Podcast25718.this, intent));
		}
	}

	@Override
	public void onCreateContextMenu2(ContextMenu menu, int position)
	{
		// Every entry uses the row position as its item id, which onContextItemSelected reads
		// back.
		if (playlist!=null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// Tracks that can play from the device get player controls; tracks that would need
				// a download get download, stream and player controls.
				if (item == null || !item.isDownloadable() || item.isLocal() || audioCacheService.isDownloaded(item.uri)) {

					// Current means the service plays this kind of list and this row is its
					// current index.
					boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					AudioService.PlayerState currentState = playlist.playerState;

					// Example: the current track while Playing gets Pause and Stop but no Play;
					// any other row always gets Play.
					if (!isCurrentTrack || currentState != AudioService.PlayerState.Playing) {
						menu.add(GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {
						// Preparing counts as playing for Pause.
						if (currentState == AudioService.PlayerState.Playing || currentState == AudioService.PlayerState.Preparing) {
							menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (currentState != AudioService.PlayerState.Stopped) {
							menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null) {
							// Rewind is offered only after playback has moved past position 0.
							if (audioService.getPosition() > 0) {
								menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						// For rows that are not current, Rewind appears when the cache holds saved
						// progress above 0.
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}

					if (item != null && (audioCacheService.isDownloaded(item.uri))) {
						menu.add(GROUP_ID_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
					}
				} else {
					if (offlineCacheEnabled) {
						CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
						// Download entries are hidden once the item is queued, downloading,
						// downloaded or playing.
						boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							// Download-and-play is also hidden while the item streams; plain
							// Download remains.
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}

					// Stream is hidden while the item is already streaming, downloading,
					// downloaded or playing.
					CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
					boolean canStream = streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(GROUP_ID_STREAM, position, 0, R.string.audio_context_menu_stream);
					}

					boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}

					// Stop requires playing or paused; in that case Rewind depends on the live
					// position, otherwise on saved progress.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
			}
			// Share is added to every valid row when allowed, whatever its download state.
			if (shareAllowed) {
				menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Transport buttons: play, pause and stop go to the service as intents; prev and next go to
	 * the service only when it plays this list, otherwise they move this list's own index and
	 * redraw without playing.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int vid = v.getId();
			if (vid == R.id.play) {
				if (audioService != null) {
					// The service is given this list before play so the track index refers to it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent tmpIntent = new Intent(audioService.getPlayAction(), null, Podcast25718.this, audioService.getClass());
					// Without a list the index sent is 0.
					tmpIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					tmpIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
					startService(tmpIntent);
				}
			} else if (vid == R.id.pause) {
				if (audioService != null) {
					Intent tmpIntent = new Intent(audioService.getPauseAction(), null, Podcast25718.this, audioService.getClass());
					startService(tmpIntent);
				}
			} else if (vid == R.id.stop) {
				if (audioService != null) {
					Intent tmpIntent = new Intent(audioService.getStopAction(), null, Podcast25718.this, audioService.getClass());
					startService(tmpIntent);
				}
			} else if (vid == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent tmpIntent = new Intent(audioService.getRewindAction(), null, Podcast25718.this, audioService.getClass());
					startService(tmpIntent);
				} else {
					if (playlist!=null) {
						// Moving the index of a list the service is not playing only changes which
						// row is marked.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast25718.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (vid == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent tmpIntent = new Intent(audioService.getSkipAction(), null, Podcast25718.this, audioService.getClass());
					startService(tmpIntent);
				} else {
					if (playlist!=null) {
						// MANUAL tells the list the move came from the user rather than the end of
						// a track.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast25718.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (vid == R.id.indicator_shuffle) {
				// the shuffle mode is fixed, so the new mode is not applied
				Playlist.PlayOrder newMode;
				String msg="";
				// currentShuffleMode always returns SEQUENTIAL, so this picks SHUFFLE and the
				// shuffle-on message every time.
				if (currentShuffleMode()==Playlist.PlayOrder.SEQUENTIAL) {
					newMode = Playlist.PlayOrder.SHUFFLE;
					msg=getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.PlayOrder.SEQUENTIAL;
					msg=getString(R.string.audio_shuffle_is_off);
				}
			} else if (vid == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// the new mode.
				Playlist.RepeatMode mode = currentRepeatMode();
				switch (mode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean value;
		// The item id is the row position; -1 means no row and goes straight to the base class.
		int index = item.getItemId();
		if (index != -1) {
			// Every handled group returns true below; unknown groups return the base class result.
			switch (item.getGroupId()) {
				case GROUP_ID_SET_RINGTONE: {
					if (ringtoneAllowed) {
						// Ringtone-type actions need write-settings access first, then storage
						// permission; both paths end in setRingtone.
						if (canWriteSettings()) {
							checkStoragePermission(1, index);
						} else {
							requestWriteSettings(1, index);
						}
					}
					break;
				}
				case GROUP_ID_SET_NOTIFICAITON: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							checkStoragePermission(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
					break;
				}
				case GROUP_ID_SET_ALARM_SOUND: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							checkStoragePermission(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					break;
				}
				case GROUP_ID_SHARE: {
					Intent intent = null;
					if (shareAllowed) {
						if (playlist!=null) {
							AudioItem audioItem=playlist.getItem(index);
							if (audioItem!=null) {
								String trackDesc = describeItem(audioItem);
								// A track with neither title nor uri shares the activity title
								// instead.
								if (trackDesc.length()==0) {
									String text = Podcast25718.this.getString(R.string.listening_to,
											ActivityIndexHelper.getActivityTitle(Podcast25718.this, defaultStatusRes));
									trackDesc=text;
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
							} else {
								Toast.makeText(Podcast25718.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Podcast25718.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							Podcast25718.this.startActivity(intent);
						}
					}
					break;
				}
				case GROUP_ID_TRACK_INFO: {
					if (playlist!=null) {
						AudioItem audioItem=playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// pendingTrack must be set before showDialog because onPrepareDialog
							// reads it to start the lookup.
							pendingTrack = audioItem;
							showDialog(DIALOG_RETRIEVING_TRACK_INFO);
						}
					}
					break;
				}
				case GROUP_ID_DOWNLOAD_AND_PLAY: {
					if (playlist!=null) {
						AudioItem audioItem=playlist.getItem(index);
						// Only downloadable items that are not live streams can be downloaded.
						if (audioItem!=null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								// With the cache bound the request is direct; otherwise a DOWNLOAD
								// intent starts the service with the uri and autoplay flag, and a
								// later DOWNLOADED broadcast starts playback when the flag is set.
								audioCacheService.requestDownload(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
								Podcast25718.this.startService(intent);
							}
						}
					}
					break;
				}
				case GROUP_ID_DOWNLOAD: {
					if (playlist!=null) {
						AudioItem audioItem=playlist.getItem(index);
						if (audioItem!=null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								// Same as download-and-play, with autoplay false.
								audioCacheService.requestDownload(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
								Podcast25718.this.startService(intent);
							}
						}
					}
					break;
				}
				case GROUP_ID_CANCEL_DOWNLOAD: {
					if (playlist!=null && audioCacheService!=null) {
						AudioItem audioItem=playlist.getItem(index);
						if (audioItem!=null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case GROUP_ID_STREAM: {
					// Stream and Play both go through playTrack.
					playTrack(index);
					break;
				}
				case GROUP_ID_PLAY: {
					playTrack(index);
					break;
				}
				case GROUP_ID_PAUSE: {
					// Pause acts only when the chosen row is the service's current track on this
					// kind of list.
					boolean isCurrentTrack = (audioService != null && playlist!= null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent tmpIntent = new Intent(audioService.getPauseAction(), null, Podcast25718.this, audioService.getClass());
						startService(tmpIntent);
					}
					break;
				}
				case GROUP_ID_STOP:
					boolean isCurrentTrack = (audioService != null && playlist!= null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(index));
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent tmpIntent = new Intent(audioService.getStopAction(), null, Podcast25718.this, audioService.getClass());
						startService(tmpIntent);
					}
					break;
				case GROUP_ID_REWIND: {
					boolean needUpdate = false;
					if (audioService != null && playlist!= null) {
						// The current track is sought to 0 and its saved progress reset; any other
						// row only has its saved progress reset, and the list is redrawn in both
						// cases.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							needUpdate = true;
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
						} else if (audioCacheService != null) {
							needUpdate = true;
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case GROUP_ID_DELETE_FILE: {
					if (playlist!=null) {
						AudioItem audioItem=playlist.getItem(index);
						if (audioItem!=null) {
							// Deleted through the bound service or by a DELETE intent; the DELETED
							// broadcast then shows a toast if the uri is in this list.
							if (audioCacheService != null) {
								audioCacheService.deleteDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", audioItem.uri);
								Podcast25718.this.startService(intent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			value = true;
		} else {
			value = super.onContextItemSelected(item);
		}
		return value;
	}

	/**
	 * Sets up the list, restores dialog and status state, then builds the list directly from
	 * resources or asks the manager to load it, unless the manager is already busy with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25718_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout when rows change content.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultStatusRes == -1) {
			defaultStatusRes = ActivityIndexHelper.findActivityIndex(this);
		}
		// if you see the info dialog or get info while rotating, let's just keep showing it.
		boolean resumingIntegratedPlaylist=false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Read under the same key onSaveInstanceState writes.
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a lookup was in flight or the track-info dialog was up before recreation.
			resumingIntegratedPlaylist = pendingTrack != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =  savedInstanceState.getInt("TrackInfoScrollY",0);

			// A saved status message is shown again immediately.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation.
		refreshPending = false;

		// While the manager is loading or expanding, its result broadcast is awaited instead of
		// starting another request.
		if (!Podcast25718_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25718_track_types, R.array.Podcast25718_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Restoring a track-info dialog passes age 0; otherwise a saved list up to 24
				// hours old is requested.
				loadPlaylist(showingTrackInfo || resumingIntegratedPlaylist ? 0 : 86400000L);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays and
				// shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast25718.this);
				builder.folder = "Podcast25718/podcast_playlist_667300_245803_25718";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(Podcast25718.this, R.array.Podcast25718_track_files, R.array.Podcast25718_track_titles, R.array.Podcast25718_track_descriptions, R.array.Podcast25718_track_types);
				trackBuilder.mode = Playlist.PlaylistMode.MANUAL;
				trackBuilder.playOrder = currentShuffleMode();
				trackBuilder.repeatMode = currentRepeatMode();
				trackBuilder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25718_Episode";
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these; after recreation the saved values are kept.
			if (savedInstanceState==null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25718_track_types, R.array.Podcast25718_track_files);
				needRefreshAction=playlistExpandable;
			}
			// An expansion in progress shows the spinner again; a plain load does not.
			if (Podcast25718_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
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
		// Delegates to the shared static helper with the "material" key.
		return activityHelper.isReachable(this,"material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Records the pending request and asks the user to open the system write-settings screen for
	 * this package; the result continues in onActivityResult.
	 */
	private void requestWriteSettings(final int type, final int itemId)
	{
		pendingPermissionType = type;
		pendingItemId = itemId;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev245803.app667300"));
						// The settings screen gives no grant result, so onActivityResult checks
						// canWriteSettings again.
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionType = -1;
						pendingItemId = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionType = -1;
				pendingItemId = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// With access granted the saved request moves on to the storage permission step;
			// otherwise it is dropped.
			if (canWriteSettings()) {
				// Both fields must still be set; a cleared request does nothing.
				if (pendingPermissionType != -1 && pendingItemId != -1) {
					checkStoragePermission(pendingPermissionType, pendingItemId);
				}
			} else {
				pendingPermissionType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types from checkStoragePermission; only the first
	 * grant result is checked.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared in every case, including codes passed to the base class.
		pendingPermissionType = -1;
		pendingItemId = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void setStatusText(String status)
	{
		statusText = status;
		// The view is looked up lazily because playTrack and onStop drop the cached reference.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Background pass that lines cache records up with files on storage and with the player: it
	 * clears completeness when a file is gone, requeues downloads, and rewrites play states;
	 * onPostExecute redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object... args)
		{
			boolean changed = false;
			// The list is copied to a local so a swap of the field during the run does not change
			// the list being walked.
			final Playlist playlist = Podcast25718.this.playlist;
			if (playlist != null && audioCacheService != null) {
				// Storage and download availability are read once per pass.
				boolean storageAvailable = StorageChecker.isAvailable();
				boolean downloadAllowed = StorageChecker.canDownload();
				if (audioService != null) {
					// The current song counts only when the service plays this kind of list;
					// otherwise AudioItem.empty() is compared, and the result is combined with
					// isAudioOpen below.
					boolean isAudioOpen = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					AudioItem currentTrack;
					if (isAudioOpen) {
						currentTrack = audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int trackCount = playlist.size();

					AudioItem item;
					// Each step checks isCancelled, so a cancel from a new sync or from onStop
					// ends the loop early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						item = playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							boolean isCurrentSong = item.isSameAs(currentTrack);

							if (audioCacheService.isCached(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.complete) {
									// A complete record is marked incomplete when storage is
									// unavailable, the url is empty or the file is missing.
									// Example: with storage unmounted every complete record is
									// marked incomplete.
									boolean fileExists = (storageAvailable && audioCacheService != null && url != null && url.length() > 0) && (new File(audioCacheService.getFilePath(url))).exists();
									if (!fileExists) {
										audioCacheService.setComplete(url, false);
										changed = true;
									}
								}
								CacheItem.CacheState currentState = cacheItem.state;

								// Queued items are requested again only when downloads are allowed
								// and the item is a downloadable non-stream.
								if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED){
									if (item.isDownloadable() && !item.type.isLiveStream()){
										audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING){
									// A record still marked playing or streaming for a track that
									// is not the current one is reset to STOPPED.
									if (!isAudioOpen || !isCurrentSong) {
										audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current song's record is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, unchanged otherwise.
							if (isAudioOpen && isCurrentSong) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run.
					int trackCount = playlist.size();

					AudioItem item;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						item = playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (audioCacheService.isCached(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.complete) {
									boolean fileExists = (storageAvailable && audioCacheService != null && url != null && url.length() > 0) && (new File(audioCacheService.getFilePath(url))).exists();
									if (!fileExists) {
										audioCacheService.setComplete(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// The flag is boxed for the untyped AsyncTask and unboxed in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}


		@Override
		protected final void onPostExecute(Object object)
		{
			Boolean changed = (Boolean) object;
			// A cancelled pass does not redraw even if it changed records.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Reacts to cache service broadcasts: status changes redraw rows, a finished or cached
     * download may start playback, deletions and errors show toasts, and a finished cache load
     * restarts the sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The uri must be in this list; otherwise the broadcast is ignored.
				String fromUri=intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri!=null && fromUri.length() > 0) {
					int index = -1;
					if (playlist!=null) {
						index= playlist.indexOfUri(fromUri);
					}
					if (index != -1) {
						// Playback starts only when the original request asked for autoplay, as
						// download-and-play does.
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (audioService!=null) {
								audioService.setPlaylist(playlist);
								audioService.playerType= 2;
								audioService.setAutoPlay(true);
							}
							// The play intent is sent even if the service is not bound;
							// startAudioService then binds if needed.
							Intent tmpIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, Podcast25718.this, AudioService.class);
							tmpIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", index);
							tmpIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
							startService(tmpIntent);

							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri=intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri!=null && fromUri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(fromUri) != -1) {
							Toast.makeText(Podcast25718.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName=intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				// Only this screen's cache file triggers the resync; loads of other cache files
				// are ignored.
				if (fileName!=null && fileName.equals("Podcast25718_cache.dat")) {
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
				// An empty message shows nothing.
				String error=intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
				if (error!=null && error.length()>0) {
					Toast.makeText(Podcast25718.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Each run copies the player position into the seek bar and time view, then repeats after 1000
	 * ms while the service reports playing; it stops when playback stops, the service is null or
	 * onStop drops the seek bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService!=null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();
					// A position of -1 shows "0:00" in the time view instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(currentPosition));
						}
					} else {
						seekBar.setProgress(currentPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created with the activity; showTrackInfo and onPrepareDialog post dialog work to it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reacts to player broadcasts only while the service plays this kind of list: state changes
	 * redraw rows, position changes move the seek bar and time, and errors become the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
					String playerState=intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
					int playerType=intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar is null after onStop, so position updates are then ignored.
					if (seekBar != null) {
						final int currentPosition=intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(currentPosition));
						}
					}
				} else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action)) {
					String error=intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
					if (error!=null) {
						setStatusText(error);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A lookup still running is cancelled so it cannot show a dialog for a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrack = null;
		// Bindings were already released in onStop; this drops the last reference to the service.
		audioService = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position and play state are saved each time the screen leaves the foreground.
		saveListState();

		retainingConfig = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being replaced by a configuration change; onPause clears it
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			// The go-to-current-track item is visible only when the service plays this kind of
			// list and it has a current index; onOptionsItemSelected checks the same condition
			// again.
			if (playlist != null && audioService != null) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				menuItem.setVisible(isPlaylist && currentTrack != -1);
			} else {
				menuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item stays only when shareInMenu is set, as a toolbar action with a share
		// icon.
		if (shareInMenu) {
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

		// The refresh item is kept for expandable lists and stored so the spinner can be attached;
		// a pending spinner request is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base class's three-argument overload with the inflater and menu.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Any case that leaves value false is handed to the base class, including unknown items and
	 * the shuffle items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean value = true;

		switch (item.getItemId()) {
			case R.id.preferences:
				this.startActivity(new Intent(this, PodcastPreferences.class));
				value = true;
				break;
			case R.id.share: {
				String text="";
				// Only isActive is tested, so the text comes from the service whenever it is
				// active. Example: track title "Ep 1" and uri u give the listening_to string for
				// "Ep 1", a space, then u.
				boolean isPlayingThisPlaylist = (audioService!=null && audioService.isActive());
				if (isPlayingThisPlaylist) {
					String trackTitle=audioService.getTrackTitle();
					// The no_track placeholder title is not shared.
					if (trackTitle!=null && trackTitle.length()>0 && !trackTitle.equals(getString(R.string.no_track))) {
						text=Podcast25718.this.getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem=audioService.getCurrentItem();
					if (audioItem!=null) {
						text+=(text.length()>0?" ":"")+audioItem.uri;
					}
				} else { // not playing from this playlist
					// Otherwise the list's current item is described with describeItem, if the
					// list has a current index.
					if (playlist!=null) {
						int currentTrack = playlist.getCurrentIndex();
						if (currentTrack!=-1) {
							text=describeItem(playlist.getCurrentItem());
						}
					}
				}
				// When nothing was found the activity title is shared.
				if (text.length()==0) {
					final String shareText = Podcast25718.this.getString(R.string.listening_to,
							ActivityIndexHelper.getActivityTitle(Podcast25718.this, defaultStatusRes));
					text=shareText;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				value = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent tmpIntent = new Intent(audioService.getStopAction(), null, Podcast25718.this, audioService.getClass());
					startService(tmpIntent);
				}
				value = true;
				break;
			// The scroll position is saved first so the rebuilt list reopens at the same row.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				value = true;
				break;
			// These only set value to false, so the base class handles the shuffle items.
			case R.id.shuffle_mode_on: {
				Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SHUFFLE;
				value = false;
			}
			break;
			case R.id.shuffle_mode_off: {
				Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
				value = false;
			}
			break;
			// Repeat items change the mode without a toast and fall through to the base class when
			// there is no list.
			case R.id.repeat_mode_single: {
				if (playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					value = false;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					value = false;
				}
			}
			break;
			case R.id.repeat_mode_off: {
				if (playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					value = false;
				}
			}
			break;
			// Opens the episode screen on the current track only when the service plays this kind
			// of list and an index is set; otherwise a toast says there is no current track.
			case R.id.goto_current_track:
			{
				if (playlist != null && audioService != null) {
					boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (isPlaylist && currentTrack != -1) {
						Intent intent = new Intent(Podcast25718.this, Podcast25718_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast25718_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(Podcast25718.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast25718.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			default:
				value = false;
				break;
		}

		if (!value) {
			value = super.onOptionsItemSelected(item);
		}

		return (value);
	}

	/**
	 * Saves what is needed to resume a lookup or redraw the track-info dialog after recreation,
	 * along with the spinner, refresh and expandable flags and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending lookup is saved as a parcelable so onCreate restores it and onPrepareDialog
		// starts it again.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// field value is not saved and restores as 0.
		if (showingTrackInfo) {
			if (trackInfoView!=null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// The texts are saved every time, nulls included.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
			default:
				dialog = super.onCreateDialog(id);
				break;
			// The inflated view is kept in trackInfoView for onPrepareDialog and for saving the
			// scroll position; OK and cancel clear showingTrackInfo so the dialog is not restored.
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// Indeterminate progress shown while a lookup runs; onPrepareDialog starts the lookup
			// itself.
			case DIALOG_RETRIEVING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task, drops the pending track and removes the managed
				// dialog; with no task running, cancelling changes nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
						}
					}
				});
				break;
			}
		}

		return (dialog);
	}

	/**
	 * The running lookup, or null; cleared by showTrackInfo, setFavoriteTrackInfo, the progress
	 * cancel handler and onDestroy.
	 */
	Cancellable infoTask;
	/**
	 * Item whose info is being fetched; kept across recreation so the lookup can start again.
	 */
	AudioItem pendingTrack;
	/**
	 * Saved and restored under LastBad7Html and compared in isNewErrorHtml; volatile so reads from
	 * other threads see the latest value.
	 */
	volatile String lastErrorHtml;

	/**
	 * True only for a non-null string that differs from lastErrorHtml; null gives false. Example:
	 * lastErrorHtml null and uri "x" gives true.
	 */
	private boolean isNewErrorHtml(String error)
	{
		boolean value;
		if (error!=null) {
			value=!error.equals(lastErrorHtml);
		} else {
			value=false;
		}
		return value;
	}


	/**
	 * Runs before each showing of a managed dialog: for the track-info dialog it fills the
	 * sections from the saved fields, and for the progress dialog it starts the lookup that fits
	 * the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section's heading, divider and text are shown only when its field is non-empty and
		// set to GONE otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView!=null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty title shows the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() >0) {
					if (heading!=null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line!=null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading!=null) {
						heading.setVisibility(View.GONE);
					}
					if (line!=null) {
						line.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() >0) {
					if (heading!=null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line!=null) {
						line.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading!=null) {
						heading.setVisibility(View.GONE);
					}
					if (line!=null) {
						line.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() >0) {
					if (heading!=null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line!=null) {
						line.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading!=null) {
						heading.setVisibility(View.GONE);
					}
					if (line!=null) {
						line.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading!=null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line!=null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcast!=null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading!=null) {
						heading.setVisibility(View.GONE);
					}
					if (line!=null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcast!=null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading!=null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line!=null) {
						line.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// The scroll offset is applied in a posted runnable so it runs after
						// layout, when the content height is known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading!=null) {
						heading.setVisibility(View.GONE);
					}
					if (line!=null) {
						line.setVisibility(View.GONE);
					}
					if (description!=null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_RETRIEVING_TRACK_INFO) {
			// start a task to find the track info
			if (pendingTrack!=null) {
				// Live streams query the stream for metadata, but only when isNewErrorHtml accepts
				// the uri; otherwise the dialog shows at once with empty metadata.
				if (pendingTrack.type.isLiveStream()) {
					if (isNewErrorHtml(pendingTrack.uri)) {
						final AudioItem finalPendingTrack = pendingTrack;
						pendingTrack = finalPendingTrack;
						// The listener receives this activity and the track so it can report the
						// result back.
						Podcast25718StreamInfoListener callback = new Podcast25718StreamInfoListener(this, finalPendingTrack);
						infoTask = new RemoteTrackInfoTask2(callback);
						RemoteTrackInfoTask2 task2 = (RemoteTrackInfoTask2) infoTask;
						task2.execute(new String[]{pendingTrack.uri});
					} else {
						showTrackInfo(pendingTrack, StreamMetadata.empty());
					}
				} else {
					final AudioItem finalPendingTrack = pendingTrack;
					pendingTrack = finalPendingTrack;
					OnTrackInfoListener callback = new Podcast25718TrackInfoListener(this, finalPendingTrack);
					// Asset tracks are read from the app's assets through a file descriptor; other
					// tracks are fetched remotely by uri.
					if (pendingTrack.isAsset()) {
						infoTask = new AssetTrackInfoTask(callback);
						AssetTrackInfoTask task = (AssetTrackInfoTask) infoTask;
						try {
							String fileName = pendingTrack.uri;
							String path = playlist.folder;
							// Example: folder "f" and uri "a.mp3" open the asset "f/a.mp3"; a null
							// or empty folder uses the uri alone.
							if (path != null && !("".equals(path))) {
								fileName = path + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the lookup state is cleared and the
							// dialog still appears with only title and description.
							infoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run()
									{
										showTrackInfo(finalPendingTrack, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						infoTask = new RemoteTrackInfoTask(callback);
						RemoteTrackInfoTask task = (RemoteTrackInfoTask) infoTask;
						task.execute(new String[]{pendingTrack.uri});
					}
				}
			} else {
				// With no pending track, for example after recreation when the lookup had already
				// finished, the progress dialog is removed through the handler.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run()
						{
							removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reads the preferred play mode, binds both services once and registers the four receivers;
	 * each receiver is created only when its field is null, and onStop unregisters and nulls it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode= PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

		// The cache binding uses the same pending and bound flags as the audio binding.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null,this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Only created when null, so a second onStart without onStop does not register twice.
		if (audioCacheReceiver==null) {
			IntentFilter intentFilter=new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver!=null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver==null) {
			IntentFilter intentFilter=new IntentFilter("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver!=null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver==null) {
			IntentFilter intentFilter=new IntentFilter("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver!=null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels the
	 * sync, releases both bindings, unregisters every receiver and drops view references.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast25718_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also happens when only a request was made, so a connection still pending is
		// released too.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = audioBindRequested = false;
		}
		// The adapter drops the cache before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheListing)null);
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = cacheBindRequested = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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

		// Dropped so setStatusText looks the view up again and progressUpdater stops on a null
		// seek bar.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressWhenReady so a stale spinner is not replayed.
		hideRefreshing();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable lists the manager's saved status decides what happens: EXPANDED expands
		// again from resources and SAVED loads the file with a 24-hour age limit; other statuses
		// do nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			CacheState status = Podcast25718_PlaylistManager.readStatus(this);
			if (status == CacheState.EXPANDED) {
				expandPlaylist();
			} else if (status == CacheState.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Set by the connection callbacks; audioService is cleared only in onDestroy, so it can be
	 * non-null while unbound.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Last toolbar color reported by the base class; -1 is ignored.
	 */
	private int toolbarColor;

    /**
     * Each receiver field is non-null exactly while it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

	@Override
	protected void onToolbarSwatchReady(int color, int color2)
	{
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void setContentView() {
		// Uses the audio_main layout, which holds the recycler, track title, ad area and player
		// views looked up elsewhere.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}
}
