/*
 * Shows a podcast's episode list and lets the user play, download, share or inspect each episode,
 * or set one as a ringtone, through a player service and a download cache service. The playlist is
 * either built straight from resource arrays or, when those resources mark it expandable, loaded
 * or expanded by Podcast25713_PlaylistManager, which passes the list through its static
 * setCurrentPlaylist/getCurrentPlaylist and reports back by broadcast. onStart binds both services
 * and registers four broadcast receivers; onStop saves the playlist, cancels cleanup, unbinds and
 * unregisters, so service and receiver work happens between those two calls. Row context menus
 * encode the row position as the item id and the action as the group id, and onContextItemSelected
 * decodes the pair. Track details use the framework's managed dialogs: showDialog triggers
 * onPrepareDialog, which starts a background lookup whose callback swaps the progress dialog for
 * the info dialog.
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

/**
 * Handles the transport buttons through onClick and the row callbacks through onItemClick and
 * onCreateContextMenu2; refreshAdapter passes this activity three times to the PlaylistAdapter
 * constructor.
 */
public class Podcast25713 extends MivorioActivity  implements
            android.view.View.OnClickListener,
            PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter.ItemClickListener
       {
	/**
	 * Static, so it is shared by every instance of the activity. While it is false,
	 * onCreateContextMenu2 adds neither the download entry nor the download-and-play entry.
	 */
	private static boolean sShowDownloadOptions = false; // Show 'download' and 'download and play' options?
	
	/**
	 * Ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog handle these two ids
	 * and pass any other id to the superclass.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int GETTING_TRACK_INFO_DIALOG = 3;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist is expandable. onCreateOptionsMenu then keeps the refresh item, and
	 * the flag is saved in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showProgress runs before the menu exists. onCreateOptionsMenu then calls
	 * showProgress again, so the spinner appears once the refresh item has been found.
	 */
	private boolean progressActionPending;
	/**
	 * Holds the last swatch from onToolbarSwatchReady; a value of -1 leaves the previous one in
	 * place.
	 */
	private int toolbarSwatch;
	/**
	 * Last error text shown in the track title view. It is saved and restored so the text survives
	 * recreation.
	 */
	private String statusText;
	/**
	 * Set to false in onCreate. When it is true, refreshAdapter or the player connection starts
	 * track 0 and then clears the flag.
	 */
	private boolean refreshOnResume;
	/**
	 * Flipped on each run of blinkTimer to alternate the time view between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so every Runnable posted to it runs on the UI
	 * thread. The dialog and track-info code depends on this when it is called from background
	 * callbacks.
	 */
	private final Handler handler = new Handler();

    /**
     * Static and shared by all instances. isParentReachable asks it whether the parent activity
     * can be reached.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    @Override
	protected boolean isDetailActivity() {return false;}

    @Override
    protected String getActivityTypeForAnalytics() {return "Podcast";}


    // --------------------------------------------------------------------
    //  Service connections
    // --------------------------------------------------------------------
    
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass must run first because the layout, the toolbar and the view lookups below
		// depend on it.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25713_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 means no theme index has been chosen yet. The index is later used to find the
		// activity title for share text.
		if (themeId == -1) {
			themeId = ActivityIndexHelper.findActivityIndex(this);
		}

        boolean dialogPending;

		if (savedInstanceState != null) {
            // Restores the track-info dialog state written by onSaveInstanceState, using the same
            // keys.
            boolean savedShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A dialog must be restored if a lookup was in progress, meaning a pending item was
			// saved, or if the info dialog was showing.
			dialogPending = pendingTrackItem != null ? true : savedShowingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Puts the last error text back on screen after recreation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			// These three flags were saved because a playlist load or expansion may still be
			// running in the manager service.
			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	dialogPending = false;
        }

		refreshOnResume = false;
		
		// The playlist path is chosen only when the manager is idle. While it is busy, its result
		// arrives later through PlaylistManagerReceiver.
		if (!Podcast25713_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
									R.array.Podcast25713_track_types,
									R.array.Podcast25713_track_files);
			// Expandable lists come from the manager's JSON file. The maximum age sent is 86400000
			// ms (24 hours) on a normal start, and 0 when a track-info dialog is being restored.
			if (playlistExpandable) {
				needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !dialogPending ? 86400000L : 0L);
			} else {
				// Non-expandable lists are built synchronously from the resource arrays, so the
				// list can be shown at once without the manager.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// This id must match the one used in expandPlaylist. The isSamePlaylist checks
				// throughout compare lists built from either path.
				playlistBuilder.folder = "Podcast25713/podcast_playlist_667300_245803_25713";
				playlistBuilder = playlistBuilder.addTracks(this,
									R.array.Podcast25713_track_files,
									R.array.Podcast25713_track_titles,
									R.array.Podcast25713_track_descriptions,
									R.array.Podcast25713_track_types);
				// The play order comes from getShuffleMode and repeat starts OFF.
				// PlaylistManagerReceiver applies the same settings to loaded lists.
				playlistBuilder.mode = Playlist.PlaylistMode.MANUAL;
				playlistBuilder.playOrder = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25713_Episode";
				playlist = playlistBuilder.build();
				// Binds the newly built list to the RecyclerView and restores the saved scroll
				// position.
				refreshAdapter();
			}
		} else {
            // On a fresh create while the manager is busy, expandability is worked out again here.
            // After recreation, both flags were already read from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast25713_track_types,
                        R.array.Podcast25713_track_files);
			// Shows the refresh spinner. It is hidden by the PLAYLIST_EXPANDED broadcast or by an
			// ERROR_EXPANDING status.
			if (Podcast25713_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout topAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, topAdLayout);

	    // Stores the current screen rotation in displayRotation; the field stays -1 if no display
	    // is returned.
	    final Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int titletextSwatch) {
		// The value -1 is ignored so an earlier valid swatch is kept.
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}
	
	/**
	 * The menu is rebuilt whenever supportInvalidateOptionsMenu is called, for example after a
	 * playlist loads or the player connects.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When sharing is hidden the share item is removed entirely. Otherwise it is forced into
		// the toolbar with its icon.
		if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept in a field so showProgress and hideProgress can swap its action
		// view. A spinner requested before the menu existed is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionPending) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the superclass overload that takes the inflater, the menu and a flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The jump-to-current-track item is visible only when the player holds this same playlist
		// and that list has a current index. Example: the player is on another list, so sameList
		// is false and the item is hidden.
		MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				currentTrackItem.setVisible(sameList && trackIndex != -1);
			} else {
				currentTrackItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An item this switch does not mark as handled goes on to the superclass.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.preferences: {
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		}
        case R.id.share: {
			// Builds the share text. Example: the player is active with title "Ep 1", so the text
			// is the listening_to string for "Ep 1" followed by a space and the current item's
			// uri.
			String share = "";

			// Add currently playing or selected song
			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					share = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (share.length() > 0) {
						share += " ";
					}
					share += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem selectedItem = playlist.getCurrentItem();
				share = buildTrackLabel(selectedItem);
			}

			// Add default share message
			if (share.length() == 0) {
				String appName = ActivityIndexHelper.getActivityTitle(this, themeId);
				share = getString(R.string.listening_to, appName);
			}

			// Send the intent
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, share);
			startActivity(send);

			handled = true;
			break;
		}
        case R.id.stop: {
			if (audioService != null) {
				// Stop is sent to the service as an intent on its own stop action instead of as a
				// direct call.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
        }
		case R.id.refresh: {
			// The scroll position is saved first so refreshAdapter can restore it after the
			// expanded list arrives.
			saveListState();
			expandPlaylist();
			handled = true;
			break;
		}
		
		case R.id.shuffle_mode_on: {
			Playlist.PlayOrder newMode = Playlist.PlayOrder.SHUFFLE;
			break;
		}
		
		case R.id.shuffle_mode_off: {
			Playlist.PlayOrder newMode = Playlist.PlayOrder.SEQUENTIAL;
			break;
		}
		
		// The repeat items act only when a playlist exists. Passing a null message means no toast
		// is shown.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.goto_current_track: {
			boolean sameList = false;
			int trackIndex = -1;
			if (playlist != null && audioService != null) {
				sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			
			// The episode screen reads the list from the manager's static slot and the row from
			// TRACK_INDEX. FLAG_ACTIVITY_CLEAR_TOP reuses an instance that is already in the back
			// stack.
			if (sameList && trackIndex != -1) {			
				Intent startIntent = new Intent(this, Podcast25713_Episode.class);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startIntent.putExtra("TRACK_INDEX", trackIndex);
				Podcast25713_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(startIntent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}

		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels any running track-info lookup and drops the item, so no lookup or restore
		// continues after this activity is destroyed.
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;
		
		// Drops the reference to the player; the binding itself was already released in onStop.
		audioService = null;
	}

    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false in onPause.
     */
    private boolean configChanging;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	configChanging = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
	/**
	 * Asks the manager to load Podcast25713_playlist.json. The manager replies with
	 * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes this activity expand the list from
	 * resources.
	 */
	private void loadPlaylistIfStale(long playlistStalenessMillis) {
		Intent serviceIntent = new Intent("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.action.LOAD", null,
				this, Podcast25713_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25713_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistStalenessMillis);
		startService(serviceIntent);
	}
	
	/**
	 * The intent carries only the file name. The playlist goes through
	 * Podcast25713_PlaylistManager.setCurrentPlaylist, which is called before the service is started.
	 */
	private void savePlaylist() {
		// The manager reports the result with PLAYLIST_SAVED, and PlaylistManagerReceiver takes no
		// action on that broadcast.
		Intent serviceIntent = new Intent("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.action.SAVE", null,
				this, Podcast25713_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25713_playlist.json");
		Podcast25713_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Creates the adapter only once; later calls swap in the new playlist. The cache is passed to
	 * the adapter only while the cache service is bound.
	 */
	private void refreshAdapter() {
		// Initialise the playlist adapter
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25713));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls to the row saved by saveListState under "listIndex". With nothing saved
				// the value is 0, which is the top of the list.
				int listPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listPosition);
			}

			// Auto-starts track 0 only if the player is stopped, or is paused on another list.
			// Example: the player is paused on this same list, so nothing is started and the flag
			// is still cleared.
			if (refreshOnResume && playlist != null && audioService != null) {
				boolean ourList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ourList)) {
					playTrack(0);
				}
				refreshOnResume = false;
			}
		}
	}
	
	/**
	 * Stores the scroll position, the player state and the current track in this activity's
	 * private preferences. onPause calls it and so does the refresh action.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example when the list is empty; it is stored
			// as 0 so the restore scrolls to the top.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					ed.commit();
				}
			}
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// The request code is the ringtone type code used in requestStoragePermission, and each
    	// code maps to one RingtoneManager type. The stored item id names the row to use.
    	switch (requestCode) {
		case RINGTONE_REQUEST_TYPE:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)    
    	        setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
    		break; 
		case NOTIFICATION_REQUEST_TYPE:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)    
    	        setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
    		break; 
		case ALARM_REQUEST_TYPE:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)    
    	        setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
    		break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
    	}
    	// The pending request is cleared on every path, including denial and unknown codes, so a
    	// later result cannot act on a stale row.
    	pendingPermissionGroup = -1;
    	pendingPermissionItemId = -1;
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
    	// Runs on return from the system write-settings screen. If the permission is now granted
    	// and a request is still stored, the flow moves on to the storage permission step;
    	// otherwise the stored request is dropped.
    	if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
	    	if (canWriteSettings()) {
	        	if (pendingPermissionGroup != -1 && pendingPermissionItemId != -1) {
	        		requestStoragePermission(pendingPermissionGroup, pendingPermissionItemId);
	        	}
		    } else {
		    	pendingPermissionGroup = -1;
		    	pendingPermissionItemId = -1;
		    }
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving the scroll position here means it is kept even if the process is killed while the
		// activity is in the background.
		saveListState();
		configChanging = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are managed by the manager. EXPANDED status triggers a fresh
		// expansion, while SAVED status reloads the file if it is older than 24 hours.
		if (playlistExpandable) {
            AdLoader.onActivityRestart();
			CacheState status = Podcast25713_PlaylistManager.readStatus(this);
			if (status == CacheState.EXPANDED) {
				expandPlaylist();
			} else if (status == CacheState.SAVED) {
                loadPlaylistIfStale(86400000L);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The item is saved only while a lookup is running; onCreate treats its presence as a
		// progress dialog that must be restored.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// no value is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The play mode is read again on every start, so preference changes made in
		// PodcastPreferences take effect here.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		// Binds the cache service with BIND_AUTO_CREATE. The pending flag blocks a second bind
		// until onServiceConnected or onStop.
		if (!cacheServiceBound && !cacheServiceBindPending) {
			cacheServiceBindPending = true;
			bindService(new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Receive broadcasts of player service status changes and position updates
		if (audioCacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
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

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Writes the list back unless the manager is already saving or expanding, which would
		// itself save the file.
		if (playlistExpandable && !Podcast25713_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cleanupTask != null) {
			cleanupTask.cancel(true);
			cleanupTask = null;
		}
		
		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		// The adapter's cache is cleared before the cache service is unbound, so the adapter stops
		// reading from a service that is about to go away.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheListing) null);
		}
		if (cacheServiceBound || cacheServiceBindPending) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindPending = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The view references are dropped so setStatusText and the progress code look them up
		// again on next use. hideProgress also clears the pending spinner flag.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
	}

	/**
	 * Places an empty playlist, with the same folder, mode and activity class as the one built in
	 * onCreate, in the manager's static slot. The manager fills it from the resource arrays, saves
	 * it because SAVE_AFTER_EXPANDING is true, and announces PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		// Uses the application context for the service intent.
		Intent serviceIntent = new Intent("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast25713_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast25713/podcast_playlist_667300_245803_25713";
		builder.mode = Playlist.PlaylistMode.MANUAL;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25713_Episode";
		Podcast25713_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25713_track_files);
		serviceIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25713_track_titles);
		serviceIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25713_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25713_track_types);
		serviceIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", "Podcast25713_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showProgress();
	}

	private void showProgress() {
		// Replaces the refresh item with an indeterminate progress view. Without a menu item, the
		// request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressActionPending = false;
		} else {
			// Shown once the refresh action is available
			progressActionPending = true;
		}
	}

	/**
	 * Clears the pending flag even when there is no menu item, so a later onCreateOptionsMenu does
	 * not show a spinner that is no longer wanted.
	 */
	private void hideProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressActionPending = false;
	}

	/**
	 * Only one cleanup task runs at a time: the previous one is cancelled and a new one is
	 * created. The new task captures the current playlist and services when it is created.
	 */
	private void startCacheCleanup() {
		if (cleanupTask != null) {
			cleanupTask.cancel(true);
		}
		cleanupTask = new CacheCleanupTask();
		if (cleanupTask != null) {
			cleanupTask.execute();
		}
	}

	/**
	 * Runs on a background thread on the playlist and both services as they were when the task
	 * was created. Every loop
	 * checks isCancelled, so onStop can stop it between items.
	 */
	final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * These copies are final, so the background thread works with fixed references even if the
		 * activity's fields change or are cleared meanwhile.
		 */
		private final Playlist playlist;
		private final AudioService audioService;
		private final AudioCacheService audioCacheService;

		public CacheCleanupTask() {
			playlist = Podcast25713.this.playlist;
			audioService = Podcast25713.this.audioService;
			audioCacheService = Podcast25713.this.audioCacheService;
		}

		@Override protected Boolean doInBackground(Void... nothing) {
			boolean listChanged = false;
			if (playlist != null && audioCacheService != null) {
				// Check that cached files still exist, and fix cache items whose
				// playing state no longer matches the player.
				boolean checkExistingFiles = StorageChecker.isAvailable();
				boolean initialDownload = StorageChecker.canDownload();
				
				if (audioService != null) {
					boolean isPlayerList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the player holds another list, each row is compared with
					// AudioItem.empty() instead of the player's current item.
					AudioItem currentItem = isPlayerList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String filenameOrUrl = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (audioCacheService.isCached(filenameOrUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(filenameOrUrl);
								// Validate complete status
								if (cacheItem.complete && !(checkExistingFiles && isCachedFileExists(filenameOrUrl))) {
									audioCacheService.setComplete(filenameOrUrl, false);
									listChanged = true;
								}
								// Validate playing status
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries get a download request when downloading is
								// allowed. Non-downloadable items and live streams are skipped.
								if (initialDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayerList || !isCurrentTrack)) {
									audioCacheService.setStatus(filenameOrUrl, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							// The current track's cache state is set from the player: STREAMING or
							// PLAYING while it plays, and PAUSED while it is paused.
							if (isPlayerList && isCurrentTrack) {
								// Validate status of cache item matches player
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(filenameOrUrl, CacheItem.CacheState.STREAMING);
										listChanged = true;
									} else {
										audioCacheService.setStatus(filenameOrUrl, CacheItem.CacheState.PLAYING);
										listChanged = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(filenameOrUrl, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player connection, only the completeness of cached files is
					// checked.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String filenameOrUrl = item.uri;
							if (audioCacheService.isCached(filenameOrUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(filenameOrUrl);
								// Validate complete status
								if (cacheItem.complete && !(checkExistingFiles && isCachedFileExists(filenameOrUrl))) {
									audioCacheService.setComplete(filenameOrUrl, false);
									listChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(listChanged);
		}
		
		@Override protected void onCancelled() {
			
		}
		
		/**
		 * Runs on the UI thread. The list is redrawn only when the task was not cancelled and
		 * changed at least one entry.
		 */
		@Override protected void onPostExecute(Boolean listChanged) {
	    	if (!isCancelled() && listChanged && recyclerView != null) {
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) {
					adapter.notifyDataSetChanged();
		    	}
	    	}
		}
	}
	
	private CacheCleanupTask cleanupTask;

	/**
	 * True while the info dialog is up. It is cleared by the dialog's OK button or by cancelling
	 * the dialog, and is saved across recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Inflated afresh in each onCreateDialog for TRACK_INFO_DIALOG and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Set while a lookup is requested or running, and cleared by showTrackInfoDialog,
	 * clearTrackInfoState, the IOException path, cancel and onDestroy.
	 */
	AudioItem pendingTrackItem;
	Cancellable pendingTrackTask;
	/**
	 * volatile because the remote task's error callback writes it. isNewHtml compares a stream uri
	 * with it to skip a stream whose last query failed.
	 */
	volatile String lastBadHtml;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// OK and cancel both clear showingTrackInfo, so a recreated activity does not reopen a
		// dialog the user has closed.
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case GETTING_TRACK_INFO_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and removes the dialog, so the next
			// showDialog builds a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (pendingTrackTask != null) {
						pendingTrackTask.cancel(true);
						pendingTrackTask = null;
						pendingTrackItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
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
		
		// Runs on every showDialog. Each section is shown only when its string is non-empty;
		// fillTrackInfo sets artist, album and year to "", so those sections are hidden for its
		// data.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				textView = null;

				// Show/hide Artist, Album, Year, Shoutcast, Description according to what we got.
				View headingView;
				View lineView;

				// Artist
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = null;
				lineView = null;
				textView = null;
				
				// Album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = null;
				lineView = null;
				textView = null;
		
				// Year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = null;
				lineView = null;
				textView = null;
	
				// Shoutcast
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = null;
				lineView = null;
				textView = null;
				
				// Description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// After laying out the description text, scroll to the saved position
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
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = null;
				lineView = null;
				textView = null;
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Each time the progress dialog is prepared, a lookup starts for the pending item. The
			// kind of lookup depends on whether the item is a live stream, a bundled asset or a
			// remote file.
			final AudioItem pendingItem = pendingTrackItem;
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) { // Loading remote stream
					// A stream whose uri equals lastBadHtml is not queried again. The info dialog
					// opens straight away with empty metadata.
					if (isNewHtml(pendingItem.uri)) {
						pendingTrackItem = pendingItem;
						RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(new RemoteTrackInfoTask2.DownloadListener() {
							@Override
							public void onMetadataReceived(StreamMetadata metadata) {
								showTrackInfoDialog(pendingItem, metadata);
							}

							@Override
							public void onError(String uri, int code) {
								// Remember the failing stream so it isn't queried again
								lastBadHtml = pendingItem.uri;
								showTrackInfoDialog(pendingItem, StreamMetadata.empty());
							}
						});
						pendingTrackTask = task;
						task.execute(new String[]{pendingItem.uri});
					} else {
						showTrackInfoDialog(pendingItem, StreamMetadata.empty());
					}
				} else { // Loading asset or file
					pendingTrackItem = pendingItem;
					OnTrackInfoListener callback = new Podcast25713TrackInfoListener(this, pendingItem);
					if (pendingItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						pendingTrackTask = task;
						try {
							String trackPath = pendingItem.uri;
							String folder = playlist.folder;
							// Joins the playlist folder and the track path. Example: folder
							// "Podcast25713/podcast_playlist_667300_245803_25713" and uri
							// "ep1.mp3" give
							// "Podcast25713/podcast_playlist_667300_245803_25713/ep1.mp3"; an
							// empty folder leaves the uri unchanged.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackPath : trackPath;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTrackTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								// The dialog swap is posted because this code is still running
								// inside onPrepareDialog for the dialog being removed.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										showTrackInfoDialog(pendingItem, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						pendingTrackTask = task;
						task.execute(new String[]{pendingItem.uri});
					}
				}
			} else {
				// With no pending item, for example after onDestroy cleared it, the progress
				// dialog is removed as soon as the current work finishes.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Can be called from lookup callbacks. The pending fields are cleared at once, and all dialog
	 * work is posted to the UI thread through handler.
	 */
	void showTrackInfoDialog(final AudioItem item,
			final StreamMetadata metadata) {
		pendingTrackTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					fillTrackInfo(item, metadata);
					// A new lookup always opens at the top of the dialog; only a restored dialog
					// uses a saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Used by the track-info helpers: clears the finished request, so onSaveInstanceState stops
	 * saving the item and the progress dialog's cancel handler finds no task.
	 */
	static void clearTrackInfoState(Podcast25713 owner) {
		owner.pendingTrackTask = null;
		owner.pendingTrackItem = null;
	}

	/**
	 * Resets the saved scroll offset so the next info dialog opens at the top.
	 */
	static void updateTrackInfoViews(Podcast25713 owner) {
		owner.trackInfoScrollY = 0;
	}

	/** Stops the seek bar updates while the track-info dialog is up. */
	static void refreshTrackInfoDisplay(Podcast25713 owner) {
		if (owner.seekBar != null) {
			owner.seekBar.removeCallbacks(owner.progressUpdater);
		}
	}

	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Metadata is compared by reference with StreamMetadata.empty(), so only a real result
		// adds stream details.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				// Example: item title "Show" and song "Tune" give "Show", a blank line, then
				// "Tune", using the platform line separator.
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			
			// Builds five lines: online or offline (any nonzero online value counts as online),
			// current and unique listeners, peak listeners, maximum listeners, and bitrate.
			trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
							getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator +
							getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator +
							getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Every entry uses the row position as its item id and an action group as its group id.
	 * onContextItemSelected decodes this pair. Invalid positions get no menu at all.
	 */
	@Override
	public void onCreateContextMenu2(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Download, play and delete entries need the cache service, so without it only the
			// share entry can appear.
			if (audioCacheService != null) {
				// Add menu items depending on whether item is already downloaded.
				if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
					// Not downloaded
					if (sShowDownloadOptions) {
						CacheItem.CacheState downloadStatus;
						// Download entries appear only while the file is not queued, downloading,
						// downloaded or playing. Download-and-play is also left out while the file
						// is streaming.
						boolean notDownloadedOrPlaying = audioCacheService != null
								&& (downloadStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
								&& downloadStatus != CacheItem.CacheState.DOWNLOADING
								&& downloadStatus != CacheItem.CacheState.DOWNLOADED
								&& downloadStatus != CacheItem.CacheState.PLAYING;
						if (notDownloadedOrPlaying) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
						}
					}
					
					// A running download can be cancelled from its row.
					boolean downloading = audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (downloading) {
						menu.add(DOWNLOAD_CANCEL_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
					}
					
					CacheItem.CacheState streamStatus;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
							&& (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamStatus != CacheItem.CacheState.DOWNLOADING
							&& streamStatus != CacheItem.CacheState.DOWNLOADED
							&& streamStatus != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(AUDIO_STREAM_GROUP, position, 0, R.string.audio_context_menu_stream);
					}
					
					// Pause, stop and rewind apply to the player's current track only when the
					// player holds this same playlist.
					boolean sameList = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean timePlayed = sameList && playlist.isCurrentIndex(position);

					if (timePlayed && audioService.isPlaying()) {
						menu.add(AUDIO_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
					}
					if (timePlayed && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(AUDIO_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(AUDIO_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(AUDIO_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
					}
					
				} else { // Already downloaded (or non-network item)
					boolean sameList = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean timePlayed = sameList && playlist.isCurrentIndex(position);
					// This branch reads the player state stored on the playlist rather than asking
					// the service.
					AudioService.PlayerState playerStatus = playlist.playerState;

					if (!timePlayed || playerStatus != AudioService.PlayerState.Playing) {
						menu.add(AUDIO_PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
					}
					if (timePlayed) {
						if (playerStatus == AudioService.PlayerState.Playing || playerStatus == AudioService.PlayerState.Preparing) {
							menu.add(AUDIO_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
						}
						if (playerStatus != AudioService.PlayerState.Stopped) {
							menu.add(AUDIO_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(AUDIO_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(AUDIO_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
					}
					
					// Add Delete
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareEnabled) {
				menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// The item id holds the row position set by onCreateContextMenu2; -1 means the entry does
		// not belong to a row and goes to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case RINGTONE_GROUP: {
				if (ringtoneAllowed) {
				    // Setting a sound first needs the system write-settings permission and then
				    // the storage permission. The row and type are stored while the user answers
				    // each request.
				    if (canWriteSettings()) {
				    	requestStoragePermission(RINGTONE_REQUEST_TYPE, position);
				    } else {
				    	requestWriteSettingsPermission(RINGTONE_REQUEST_TYPE, position);
				    }
				}
				break;
			}
			case NOTIFICATION_GROUP: {
				if (notificationAllowed) {
				    if (canWriteSettings()) {
				    	requestStoragePermission(NOTIFICATION_REQUEST_TYPE, position);
				    } else {
				    	requestWriteSettingsPermission(NOTIFICATION_REQUEST_TYPE, position);
				    }
				}
				break;
			}
			case ALARM_GROUP: {
				if (alarmAllowed) {
				    if (canWriteSettings()) {
				    	requestStoragePermission(ALARM_REQUEST_TYPE, position);
				    } else {
				    	requestWriteSettingsPermission(ALARM_REQUEST_TYPE, position);
				    }
				}
				break;
			}
			case SHARE_GROUP: {
				// The text uses the selected row's label, or falls back to the activity title when
				// that label is empty.
				if (shareEnabled) {
					Intent send = null;
					if (playlist != null) {
						AudioItem selItem = playlist.getItem(position);
						if (selItem != null) {
							String share = buildTrackLabel(selItem);
							if (share.length() == 0) {
								String appName = ActivityIndexHelper.getActivityTitle(this, themeId);
								share = getString(R.string.listening_to, appName);
							}
							send = new Intent(Intent.ACTION_SEND);
							send.setType("text/plain");
							send.putExtra(Intent.EXTRA_TEXT, share);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (send != null) {
						startActivity(send);
					}
				}
				break;
			}
			case AUDIO_TRACK_INFO_GROUP: {
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(position);
					if (selItem != null) {
						selItem.type.isLiveStream();
						// The item must be set before showDialog, because onPrepareDialog starts
						// the lookup for pendingTrackItem.
						pendingTrackItem = selItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			}
			case DOWNLOAD_AND_PLAY_GROUP: {
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(position);
					if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) { // Downloadable file and not streaming?
						// Calls the cache directly while it is bound; otherwise it asks the cache
						// service by intent with AUTOPLAY true. The DOWNLOADED broadcast then
						// starts playback in AudioCacheServiceReceiver.
						if (audioCacheService != null) {
							audioCacheService.requestDownload(selItem.uri, false, true);
						} else {
							// Ask the cache service to download & play it.
							Intent downloadIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", selItem.uri);
							downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case DOWNLOAD_GROUP: {
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(position);
					if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) { // Downloadable file and not streaming?
						if (audioCacheService != null) {
							audioCacheService.requestDownload(selItem.uri, false, false);
						} else {
							// Ask the cache service to download it.
							Intent downloadIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", selItem.uri);
							downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case DOWNLOAD_CANCEL_GROUP: {
				if (playlist != null && audioCacheService != null) {
					AudioItem selItem = playlist.getItem(position);
					if (selItem != null) {
						audioCacheService.cancelDownload(selItem.uri);
					}
				}
				break;
			}
			case AUDIO_STREAM_GROUP: {
				playTrack(position);
				break;
			}
			case AUDIO_PLAY_GROUP: {
				playTrack(position);
				break;
			}
			case AUDIO_PAUSE_GROUP: {
				// Pause and stop act only when this row is the player's current track on this same
				// list.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);

					// Send pause
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case AUDIO_STOP_GROUP: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case AUDIO_REWIND_GROUP: {
				if (audioService != null && playlist != null) {
					boolean changed;
					// For the current track, the player seeks to 0 and the saved cache position is
					// reset. For other rows, only the cache position is reset. The list is redrawn
					// because rows display progress.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// Playing current track.
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);

						// And also reset track progress in cache
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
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
			}
			case DELETE_GROUP: {
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(position);
					if (selItem != null) {
						// Uses the bound cache when there is one, otherwise an intent. The DELETED
						// broadcast then shows a toast if the uri belongs to this list.
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(selItem.uri);
						} else {
							// Ask the cache service to delete it.
							Intent deleteIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", selItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			// No position, ignore it.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
		if (playOrder == null) {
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
	 * True when the player service is bound and holds the same playlist as this screen. The
	 * receivers and the prev/next buttons use it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * Each run flips the current-time view between visible and invisible; the run timing is
     * handled by RepeatingTask.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the player's position, then reposts itself every
     * 1000 ms while the player is playing. A position of -1 displays "0:00".
     * refreshTrackInfoDisplay removes the pending repost.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * One toast is reused, so a quick series of repeat-mode messages replaces the previous text
     * instead of stacking up.
     */
    private Toast toast = null;

	private int savedSeekTime = -536870913;
	private int savedTrackIndex = -536870913;

	/**
	 * Replaced in onStart with the default mode from PodcastPreferences.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	private AudioCacheService audioCacheService;

	private CacheListing cacheAdapterSource;

	/**
	 * The binder hands over the service through serviceReference. If the player already holds a
	 * non-empty list that is the same playlist, its instance is adopted, so both sides share the
	 * current index and state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist != null && existingPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(existingPlaylist)) {						
						playlist = existingPlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}
				} else {
					// Playlist doesn't exist or is empty.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				// Now that the player state is known, the cache states are checked against it.
				startCacheCleanup();
				
				if (refreshOnResume) {
					playTrack(0);
					refreshOnResume = false;
				}
			}

			// Updates the menu so the jump-to-current-track item reflects the new connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private boolean cacheServiceBindPending;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
        	// Uses the same file name that the LOADED handler in AudioCacheServiceReceiver checks
        	// before reacting.
        	audioCacheService.playAudio("Podcast25713_cache.dat");
			
			// Autoplay on the player is switched on only while it plays this list.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			
			// Gives the adapter the cache so rows can display download and progress state, then
			// checks the cache against the player.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			startCacheCleanup();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Clears the adapter's cache so rows stop reading from the disconnected service.
			cacheAdapterSource = null;
	    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    	if (adapter != null) {
	    		adapter.setCache((CacheListing) null);
	    	}
		}
	};

	
	private AudioService audioService;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any status change redraws the whole list.
			if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					int trackIndex = -1;
					if (playlist != null) {
						trackIndex = playlist.indexOfUri(fileUrl);
					}
					if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
						}
						Intent serviceIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, Podcast25713.this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
						startService(serviceIntent);
						startAudioService();
					}
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				// The toast is shown only for files that belong to this playlist.
				if (fileUrl != null && fileUrl.length() > 0 && playlist != null && playlist.indexOfUri(fileUrl) != -1) {
					Toast.makeText(Podcast25713.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				// Only this activity's cache file triggers a cleanup pass and a redraw.
				if (cacheFileName != null && cacheFileName.equals("Podcast25713_cache.dat")) {
					startCacheCleanup();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
				String err = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
				if (err != null && err.length() > 0) {
					Toast.makeText(Podcast25713.this, err, Toast.LENGTH_LONG).show();
				}
			}
		 }
	 }

	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Player broadcasts are ignored unless the player is playing from this screen's list.
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
				}
				else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action)) {
	                // The seek bar and time text are moved to the position carried by the
	                // broadcast, which is 0 when the extra is missing.
	                if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
	                }
				} else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action)) {
					String err = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
					if (err != null) {
						setStatusText(err);
					}
				}
			}
		}
	}

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;

	/**
	 * Binds with the player's START action and player type extra. The pending flag stops repeat
	 * binds until onServiceConnected or onStop.
	 */
	private void startAudioService() {
	    if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent startPlayerIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, this, AudioService.class);
			startPlayerIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
			bindService(startPlayerIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean syncPlayerList = true;
				// Player sync is decided before the list is replaced. It is true when the player
				// exists and either holds no list or holds the same playlist as the old one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					syncPlayerList = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				
				// Takes the loaded list from the manager's static slot, resets repeat to OFF and
				// sets the order from getShuffleMode before use.
				Playlist loadedPlaylist = Podcast25713_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					
					restorePlaylistPosition(playlist);
					refreshAdapter();

					// A loaded list is written back straight away, so its repeat and order
					// settings are saved too.
					savePlaylist();
					
					if (syncPlayerList) { // If player was using this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					// Update the 'current track' menu item state
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the list is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlayerList = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					syncPlayerList = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Podcast25713_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					
					// Same steps as PLAYLIST_LOADED but with no save, because the expansion
					// already saved the file, and with the spinner hidden at the end.
					restorePlaylistPosition(playlist);
					refreshAdapter();
					
					if (syncPlayerList) { // If player was using this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					// Update the 'current track' menu item state
					supportInvalidateOptionsMenu();
				}

				hideProgress();
			} else if ("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for any string that is not a
					// CacheState constant name. Only ERROR_EXPANDING changes the UI.
					CacheState status = CacheState.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						// Hide progress bar
						hideProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

    // Carries the current track and player state over from the service's playlist
    // to the newly loaded one, then hands the new playlist to the service.
    private void restorePlaylistPosition(Playlist newPlaylist) {
    	// Example: the service's list is index 3, but the player's current item now sits at index
    	// 5 of the new list, so 5 is found by item match or by uri and set as current.
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
				// The index is carried over only when the service's list differs from the current
				// playlist under isEqualTo but is the same playlist as the new one; otherwise the
				// current index is left alone.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
	    			if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
	    				return;
	    			}
	    			int trackIndex = servicePlaylist.getCurrentIndex();
	    			if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
    					AudioItem existingItem = audioService.getCurrentItem();
    					if (existingItem != null) {
	    					trackIndex = newPlaylist.indexOf(existingItem);
	    					if (trackIndex == -1) {
			    				trackIndex = newPlaylist.indexOfUri(existingItem.uri);
	    					}
    					} else {
    						trackIndex = -1;
    					}
	    			}
	    			if (newPlaylist.isValidIndex(trackIndex)) {
	    				newPlaylist.setCurrentIndex(trackIndex);
	    			}
				}
				// The player state is copied whenever the service has a list, and the service is
				// handed the new list whenever it is bound.
				newPlaylist.playerState = audioService.getPlayerState();
    		}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
    }
	
	/**
	 * A null uri is never treated as new, and neither is the uri of the stream whose last query
	 * failed.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
		
	/**
	 * Asks the cache for the file path and checks that the file exists; it is false when the cache
	 * is unbound or the name is empty.
	 */
	private boolean isCachedFileExists(String filenameOrUrl) {
		return audioCacheService != null && filenameOrUrl != null && filenameOrUrl.length() > 0
				&& new File(audioCacheService.getFilePath(filenameOrUrl)).exists();
	}
	
	/**
	 * Example: title "Ep 1", album "Show", artist "Host" and no year give "Ep 1 (Show, Host)
	 * ep1.mp3", wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem selectedItem) {
		String trackLabel;
		if (selectedItem != null) {
			String trackTitle = selectedItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = selectedItem.album;
				String artist = selectedItem.artist;
				String year = selectedItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// If there is album, artist or year, show them as well.
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasArtist) {
						trackTitle += artist;
						if (hasYear) {
							trackTitle += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						trackTitle += DateUtils.formatDateTime(this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
					}
					trackTitle += ")";
				}
				
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += selectedItem.uri;				
				trackLabel = trackTitle;
			} else {
				// Without a title, the label is just the uri. With neither a title nor a uri, ""
				// is returned so callers can use their fallback text.
				String fileName = selectedItem.uri;
				if (fileName != null && fileName.length() > 0) {
					trackLabel = selectedItem.uri;
				} else {
					trackLabel = "";
				}
			}
		} else {
			trackLabel = "";
		}
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}

	/**
	 * Looks the view up lazily, because onStop and playTrack drop the reference; the text is
	 * stored even when no view is found.
	 */
	private void setStatusText(String newStatus) {
		statusText = newStatus;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newStatus);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String formatTime(int millis) {
		return TimeFormatter.formatTime(millis);
	}
	
	/**
	 * -1 until onCreate looks up the index through ActivityIndexHelper.
	 */
	int themeId = -1;

    /**
     * These values serve both as permission request codes and as pendingPermissionGroup;
     * onRequestPermissionsResult maps each one to a RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST_TYPE = 1;
    private static final int NOTIFICATION_REQUEST_TYPE = 2;
    private static final int ALARM_REQUEST_TYPE = 3;
    
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
    
    /**
     * Context-menu group ids. Each must be distinct, because onContextItemSelected picks the
     * action from the group alone.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int AUDIO_TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int DOWNLOAD_CANCEL_GROUP = 13;
    private static final int AUDIO_STREAM_GROUP = 14;
    private static final int AUDIO_PLAY_GROUP = 15;
    private static final int AUDIO_PAUSE_GROUP = 16;
    private static final int AUDIO_STOP_GROUP = 17;
    private static final int AUDIO_REWIND_GROUP = 18;
    private static final int DELETE_GROUP = 19;
    
    /**
     * Request type and row waiting on a permission answer; -1 in both means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItemId = -1;
    
    private int displayRotation = -1;

	private boolean playlistExpandable;

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener that tells them apart by the which argument; back-button
		// cancel goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * If storage permission is already granted, the sound is set at once. Otherwise it is
	 * requested, after an explanation dialog when the system asks for one; the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermission(final int requestType, final int listIndex) {
	    pendingPermissionGroup = requestType;
	    pendingPermissionItemId = listIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		    	showConfirmDialog(getString(R.string.file_save_permission_request),
		    			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
			                        ActivityCompat.requestPermissions(Podcast25713.this,
			                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                                pendingPermissionGroup);
			                        break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionGroup = -1;
									pendingPermissionItemId = -1;
									break;
								default:
									pendingPermissionGroup = -1;
									pendingPermissionItemId = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionItemId = -1;
							}
						}
		    			);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
	        switch (requestType) {
	        case RINGTONE_REQUEST_TYPE:
		        setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
		        break;
	        case NOTIFICATION_REQUEST_TYPE:
		        setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
		        break;
	        case ALARM_REQUEST_TYPE:
		        setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
		        break;
	        default:
	        	break;
	        }
	    	pendingPermissionGroup = -1;
	    	pendingPermissionItemId = -1;
        }
	}
	
    private void requestWriteSettingsPermission(final int requestType, final int listIndex) {
        pendingPermissionGroup = requestType;
        pendingPermissionItemId = listIndex;
    	// OK opens the system write-settings page for this package; the result comes back to
    	// onActivityResult with MANAGE_WRITE_SETTINGS_REQUEST_CODE.
    	showConfirmDialog(getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionGroup = -1;
							pendingPermissionItemId = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev245803.app667300"));
							startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
	                        break;
						default:
							pendingPermissionGroup = -1;
							pendingPermissionItemId = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItemId = -1;
					}
				}
    			);
    }

	private boolean canWriteSettings() {
        // Write-settings permission exists only from API 23; on older versions the check always
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
        	return true;
        }
	}

    @Override
    public void onItemClick(int listIndex) {
        // Negative indexes are ignored. The list is passed through the manager's static slot and
        // the episode screen is opened through AdLoader.showInterstitial with an ActivityLauncher.
        if (listIndex >= 0) {
            Intent startIntent = new Intent(this, Podcast25713_Episode.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startIntent.putExtra("TRACK_INDEX", listIndex);
            Podcast25713_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this,
                    new ActivityLauncher(this, startIntent));
        }
    }
    
    /**
     * Marks the row as current, hands the list to the player and plays that row. Nothing is sent
     * unless the player is connected and the adapter returns an item.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			
			// Start playing at the selected track, resuming from the cached position if any
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", listIndex);
			// Playback resumes from the position saved in the cache. A value below 0 adds no
			// SEEK_TO extra.
			if (audioCacheService != null) {
				int trackStopMilli = audioCacheService.getProgress(selectedItem.uri);
				if (trackStopMilli >= 0) {
					intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", trackStopMilli);
				}
			}
			startService(intent);

            trackTitleView = null;

            // Binding uses the play intent itself when the player is not bound yet.
            if (!serviceBound) {
	            serviceBindPending = true;
	            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
    }

    /**
     * Applies the mode to the player and the playlist and stores its name under REPEAT_MODE in the
     * shared preferences file named in the code; a toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		
		// Update preferences with the new one
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667300.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", newMode.name());
				ed.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}					
		}
	}
    
    private void setAsRingtone(int listIndex, final int ringtoneType) {
    	// Needs mounted external storage, a valid row, and a non-stream item. A device whose phone
    	// type is NONE cannot set a ringtone but can set a notification or alarm sound.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
		        AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
		
		        if (item != null) {
		        	if (item.type.isLiveStream()) {
		                // Live streams can't become ringtones
		                Toast.makeText(this,
		                		getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
		                        Toast.LENGTH_LONG).show();
		        	} else {
				        TelephonyManager telephonyManager = (TelephonyManager)
				        		getSystemService(Context.TELEPHONY_SERVICE);
					    // A missing TelephonyManager counts as having a phone; only an explicit
					    // PHONE_TYPE_NONE blocks ringtones.
					    boolean hasPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
					    if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
			                        Toast.LENGTH_LONG).show();
				    	} else {
					        // The item, the playlist folder and the sound type are passed to
					        // SetRingtoneService as intent extras.
					        Intent intent = new Intent(this, SetRingtoneService.class);
					        intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_ITEM", item);
					        intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					        intent.putExtra("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					        startService(intent);
				    	}
		        	}
		        } else {
		            Toast.makeText(this, R.string.error_could_not_get_selected_item,
		                    Toast.LENGTH_LONG).show();
		        }
    		} else {
    	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else {
            // No external storage.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Returns the display name used in error toasts; any type other than the three RingtoneManager
     * types throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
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
        	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }
	
	@Override
	public void onClick(View origin) {
		if (origin != null) {
			int id = origin.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Starts the playlist's current row, or row 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Send pause
					startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the player is on this list, prev and next go to the service. Otherwise
				// only the list's own selection moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null,
							this, audioService.getClass()));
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
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null,
							this, audioService.getClass()));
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
				Playlist.PlayOrder mode = getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? Playlist.PlayOrder.SHUFFLE : Playlist.PlayOrder.SEQUENTIAL;
				String message = mode == Playlist.PlayOrder.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
			} else if (id == R.id.indicator_repeat) {
				// Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
				// toast at each step; a missing playlist or mode counts as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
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
    public String[] getParentClassNamesArray() {
		// Class names of the parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected boolean isParentReachable() {
		// Asks the shared NavigationHelper whether a parent can be reached, passing "material".
		return parentChecker.isReachable(this, "material");
	}
    
}
