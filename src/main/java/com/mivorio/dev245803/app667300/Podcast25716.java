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
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Podcast playlist screen of variant 25716. It binds AudioService and AudioCacheService while
 * started and follows their broadcasts and Podcast25716_PlaylistManager's. Sharing, setting sounds,
 * downloading and the track-info menu entry are off in every sibling and not written here; the
 * track-info dialogs (2, 3) remain for a restored state and the four track-info helpers.
 */
public class Podcast25716 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	static final String TRACK_INDEX = "TRACK_INDEX";
	static final String PLAYLIST_FILENAME = "Podcast25716_playlist.json";
	static final String CACHE_FILENAME = "Podcast25716_cache.dat";
	private static final String FOLDER = "Podcast25716/podcast_playlist_667300_245803_25716";
	/** A saved playlist up to one day old is reused (24 × 60 × 60 × 1000 ms). */
	private static final long MAX_AGE_MILLIS = 86400000L;

	//-----------------------------------------
	// Context menu groups for list items
	//-----------------------------------------

	/** The item id is the row. */
	static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_MENU_STREAM = 14;
	static final int CONTEXT_MENU_PLAY = 15;
	static final int CONTEXT_MENU_PAUSE = 16;
	static final int CONTEXT_MENU_STOP = 17;
	static final int CONTEXT_MENU_REWIND = 18;
	static final int CONTEXT_MENU_DELETE = 19;
	/** Ids for showDialog and removeDialog; the helpers use the same numbers. */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int STREAM_TRACK_INFO_DIALOG = 3;

	private static final NavigationHelper navigationHelper = new NavigationHelper();

	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private boolean receiverRegistered;
	private CacheCleanupTask cacheCleanupTask;
	private final Handler uiHandler = new Handler();
	private Toast toast;

	//--------------------------------------
	// UI elements
	//--------------------------------------

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private String statusText;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	/** progressPending replays the refresh spinner once the menu exists; needRefreshAction keeps it. */
	private boolean needRefreshAction;
	private boolean progressPending;

	//--------------------------------------
	// Track Info dialog stuff
	// (used by the four track-info helpers)
	//--------------------------------------
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/** Non-null only while a lookup runs. Cleared on success, failure, cancel and destroy. */
	Cancellable trackInfoTask;
	/** Track whose info is being fetched; if restored, it forces a fresh playlist load. */
	AudioItem pendingTrack;
	/** Written from the lookup's callback: a live stream that failed before is not asked again. */
	volatile String lastBadHtml;
	private View trackInfoView;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//--------------------------------------
	// Call this when the toolbar swatch is applied
	//--------------------------------------

	/** The list keeps the theme's toolbar colour. */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
	}

	//--------------------------------------
	// Small helpers
	//--------------------------------------

	private PlaylistAdapter adapter() {
		return recyclerView != null ? (PlaylistAdapter) recyclerView.getAdapter() : null;
	}

	private void notifyRows() {
		PlaylistAdapter adapter = adapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** True while the audio service plays this screen's playlist. */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrack(int index) {
		return isPlaybackActive() && playlist.isCurrentIndex(index);
	}

	/** Makes this screen the service's player (type 2), handing it a playlist unless list is null. */
	private void takeService(Playlist list, boolean autoPlay) {
		if (list != null) {
			audioService.setPlaylist(list);
		}
		audioService.playerType = 2;
		if (autoPlay) {
			audioService.setAutoPlay(true);
		}
	}

	/** Starts one of the bound audio service's own actions. */
	private void serviceAction(String action) {
		startService(new Intent(action, null, this, audioService.getClass()));
	}

	private static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private void toast(int messageRes) {
		Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
	}

	private void showStatusText(String s) {
		statusText = s;
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(s);
		}
	}

	//--------------------------------------
	// Playlist: build, load, expand, save
	//--------------------------------------

	private boolean isExpandable() {
		return Playlist.isExpandable(this, R.array.Podcast25716_track_types, R.array.Podcast25716_track_files);
	}

	/** The playlist template; asset paths are folder + "/" + uri, so every build uses this folder. */
	private Playlist.PlaylistBuilder newBuilder() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = FOLDER;
		builder.mode = Playlist.PlaylistMode.MANUAL;
		builder.playOrder = Playlist.PlayOrder.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25716_Episode";
		return builder;
	}

	private Intent managerIntent(String action) {
		Intent intent = new Intent(action, null, this, Podcast25716_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		return intent;
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = managerIntent("com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/** Rebuilds the playlist from the resources (EXPAND) and saves it afterwards. */
	private void refreshPlaylist() {
		Podcast25716_PlaylistManager.setCurrentPlaylist(newBuilder().build());
		Intent intent = managerIntent("com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.action.EXPAND");
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25716_track_files);
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25716_track_titles);
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25716_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25716_track_types);
		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void savePlaylistToFile() {
		Podcast25716_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent("com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.action.SAVE"));
	}

	/** Takes the manager's new playlist; as in the siblings, repeat and order reset to OFF/SEQUENTIAL. */
	private void takeManagerPlaylist(boolean save) {
		Playlist newPlaylist = Podcast25716_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) {
			playlist = newPlaylist;
			playlist.repeatMode = Playlist.RepeatMode.OFF;
			playlist.playOrder = Playlist.PlayOrder.SEQUENTIAL;
			syncPlaylist(playlist);
			setupAdapter();
			if (save) {
				savePlaylistToFile();
			}
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Hands a new playlist to the audio service if the service holds none or the same list. The
	 * service's current track is carried over: by index if that still points at the service's
	 * current item, else by looking the item up (as item, then by uri) in the new list.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			if (!servicePlaylist.isEqualTo((Object) newPlaylist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				AudioItem current = audioService.getCurrentItem();
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), current)) {
					index = newPlaylist.indexOf(current);
					if (index == -1 && current != null) {
						index = newPlaylist.indexOfUri(current.uri);
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.playerState = audioService.getPlayerState();
		}
		takeService(newPlaylist, false);
	}

	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter adapter = adapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast25716));
		} else {
			adapter.setPlaylist(playlist);
			if (audioCacheService != null) {
				adapter.setCache(audioCacheService);
			}
		}
		layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
	}

	/** Stores the scroll position and the playlist's player state and current track. */
	private void savePosition() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = Math.max(0, layoutManager.findFirstCompletelyVisibleItemPosition());
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putInt("listIndex", listIndex);
		if (playlist != null) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	private void showRefreshProgress() {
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
		progressPending = false;
	}

	//--------------------------------------
	// Playback
	//--------------------------------------

	/** Plays a row, resuming at the item's stored progress, and binds the service if needed. */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null || audioService == null) {
			return;
		}
		takeService(playlist, true);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", position);
		int progress = audioCacheService != null ? audioCacheService.getProgress(item.uri) : -1;
		if (progress >= 0) {
			intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", progress);
		}
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/** Sets the repeat mode on the service and the playlist, stores it, and toasts a message. */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		getSharedPreferences("com.mivorio.dev245803.app667300.SoundBoardActivity", MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", mode.name()).commit();
		if (message != null && message.length() > 0) {
			// One Toast is reused, so rapid taps replace its text instead of queuing toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	/** The episode screen at index; the playlist goes along through the manager. */
	private Intent episodeIntent(int index) {
		Intent intent = new Intent(this, Podcast25716_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(TRACK_INDEX, index);
		Podcast25716_PlaylistManager.setCurrentPlaylist(playlist);
		return intent;
	}

	//--------------------------------------
	// If the user chooses a file from the list,
	// show the episode activity for this file.
	//--------------------------------------

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			AdLoader.showInterstitial(this, new ActivityLauncher(this, episodeIntent(position)));
		}
	}

	//--------------------------------------
	// Handle clicks on the player controls
	// (wired by android:onClick in audio_main)
	//--------------------------------------

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				takeService(playlist, false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
				startService(intent);
			}
		} else if (id == R.id.pause || id == R.id.stop) {
			if (audioService != null) {
				serviceAction(id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction());
			}
		} else if (id == R.id.prev || id == R.id.next) {
			// Without the service playing this list, Previous and Next only move the list's cursor.
			boolean next = id == R.id.next;
			if (isPlaybackActive()) {
				serviceAction(next ? audioService.getSkipAction() : audioService.getRewindAction());
			} else if (playlist != null) {
				if (next) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				} else {
					playlist.previous();
				}
				notifyRows();
			} else {
				toast(R.string.error_no_playlist);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap picks the next mode in turn: OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			// The shuffle indicator does nothing in any sibling.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	//--------------------------------------
	// Build the context menu for a list item
	//--------------------------------------

	@Override
	public void onCreateContextMenu2(ContextMenu menu, int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			return;
		}
		menu.setHeaderTitle(item.title);
		if (audioCacheService == null) {
			return;
		}
		boolean isCurrent = isCurrentTrack(index);
		// Remote items not yet downloaded decide from the live service; all others from the
		// playlist's player state.
		boolean remote = item.isDownloadable() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri);
		boolean pause;
		boolean stop;
		if (remote) {
			CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
			if (state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
			}
			if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
					&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
				menu.add(CONTEXT_MENU_STREAM, index, 0, R.string.audio_context_menu_stream);
			}
			pause = isCurrent && audioService.isPlaying();
			stop = isCurrent && (audioService.isPlaying() || audioService.isPaused());
		} else {
			AudioService.PlayerState playerState = playlist.playerState;
			if (!isCurrent || playerState != AudioService.PlayerState.Playing) {
				menu.add(CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_play);
			}
			pause = isCurrent && (playerState == AudioService.PlayerState.Playing
					|| playerState == AudioService.PlayerState.Preparing);
			stop = isCurrent && playerState != AudioService.PlayerState.Stopped;
		}
		if (pause) {
			menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
		}
		if (stop) {
			menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
		}
		// Rewind follows the live position for the current track, else the stored progress.
		boolean live = remote ? stop : isCurrent;
		if (live ? audioService.getPosition() > 0 : audioCacheService.getProgress(item.uri) > 0) {
			menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
		}
		if (!remote && audioCacheService.isDownloaded(item.uri)) {
			menu.add(CONTEXT_MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
		}
	}

	//--------------------------------------
	// Handle context menu clicks
	//--------------------------------------

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		switch (position == -1 ? -1 : menuItem.getGroupId()) {
		case CONTEXT_MENU_PLAY:
		case CONTEXT_MENU_STREAM:
			playTrack(position);
			break;
		case CONTEXT_MENU_PAUSE:
		case CONTEXT_MENU_STOP:
			if (isCurrentTrack(position)) {
				takeService(null, true);
				serviceAction(menuItem.getGroupId() == CONTEXT_MENU_PAUSE
						? audioService.getPauseAction() : audioService.getStopAction());
			}
			break;
		case CONTEXT_MENU_REWIND:
			// The stored progress is reset too, or the next play would seek back to it.
			if (audioService != null && item != null) {
				if (isCurrentTrack(position)) {
					takeService(null, true);
					audioService.seekTo(0);
				}
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, 0);
				}
				notifyRows();
			}
			break;
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (audioCacheService != null && item != null) {
				audioCacheService.cancelDownload(item.uri);
			}
			break;
		case CONTEXT_MENU_DELETE:
			if (item != null) {
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(item.uri);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null,
							this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", item.uri);
					startService(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	//--------------------------------------
	// Provide the menu
	//--------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, /*create_main_menu*/ true);
	}

	//--------------------------------------
	// Activate options menu as needed
	//--------------------------------------

	/** Go-to-current shows only while the service plays this list with a current index. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			item.setVisible(isPlaybackActive() && playlist.getCurrentIndex() != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
		} else if (id == R.id.stop) {
			if (audioService != null) {
				serviceAction(audioService.getStopAction());
			}
		} else if (id == R.id.refresh) {
			// Saved first, so setupAdapter restores the scroll once PLAYLIST_EXPANDED arrives.
			savePosition();
			refreshPlaylist();
		} else if (playlist != null && (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single
				|| id == R.id.repeat_mode_all)) {
			setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
					: id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
					: Playlist.RepeatMode.ALL_TRACKS, null);
		} else if (id == R.id.goto_current_track) {
			// Opened directly, without an interstitial.
			if (isPlaybackActive() && playlist.getCurrentIndex() != -1) {
				startActivity(episodeIntent(playlist.getCurrentIndex()));
			} else {
				toast(R.string.no_current_track);
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	//--------------------------------------
	// Listen for updates from the playlist manager,
	// the audio cache service and the audio service
	//--------------------------------------

	/**
	 * One receiver for the playlist manager, the cache service and the audio service. The audio
	 * service's broadcasts count only while it plays this playlist.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String uri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
			// Only uris of this playlist are acted on; the index is the row in this list.
			int index = (uri != null && uri.length() > 0 && playlist != null) ? playlist.indexOfUri(uri) : -1;
			if ("com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				takeManagerPlaylist(true);
			} else if ("com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				takeManagerPlaylist(false);
				hideRefreshProgress();
			} else if ("com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.ERROR".equals(action)) {
				if (CacheState.ERROR_EXPANDING.name().equals(
						intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS"))) {
					hideRefreshProgress();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)
					|| ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action) && isPlaybackActive())) {
				notifyRows();
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false)) {
					if (audioService != null) {
						takeService(playlist, true);
					}
					Intent play = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null,
							Podcast25716.this, AudioService.class);
					play.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", index);
					play.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
					startService(play);
					bindAudioService();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
				if (index != -1) {
					toast(R.string.downloaded_file_deleted);
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
				// Other screens' cache files are loaded by the same service.
				if (CACHE_FILENAME.equals(intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME"))) {
					startCacheCleanup();
					notifyRows();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast25716.this, message, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action) && isPlaybackActive()) {
				String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
				if (message != null) {
					showStatusText(message);
				}
			}
		}
	};

	//--------------------------------------
	// Bind to the audio service
	//--------------------------------------

	private void bindAudioService() {
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	//--------------------------------------
	// Listen to state updates from the service
	//--------------------------------------

	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

		/** Gives the service our playlist if it has none; adopts the service's if it is ours. */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					takeService(playlist, true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here on, this screen and the service share one Playlist instance.
					playlist = servicePlaylist;
					takeService(null, true);
					if (adapter() != null) {
						adapter().setPlaylist(servicePlaylist);
					}
				}
				startCacheCleanup();
			}
			supportInvalidateOptionsMenu();
		}
	};

	//-----------------------------------------
	// Bind to the cache service
	//-----------------------------------------

	private final ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			if (adapter() != null) {
				adapter().setCache((CacheListing) null);
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Loads our cache file; its LOADED broadcast runs a second cleanup pass.
			audioCacheService.playAudio(CACHE_FILENAME);
			if (isPlaybackActive()) {
				audioService.setAutoPlay(true);
			}
			if (adapter() != null) {
				adapter().setCache(audioCacheService);
			}
			startCacheCleanup();
		}
	};

	//--------------------------------------
	// Start cache cleanup
	//--------------------------------------

	private void startCacheCleanup() {
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
		}
		cacheCleanupTask = new CacheCleanupTask();
		cacheCleanupTask.execute();
	}

	//-----------------------------------------
	// Cache cleanup task
	//-----------------------------------------

	/**
	 * Marks cached items whose file is gone as incomplete. With the service bound it also re-requests
	 * QUEUED downloads, resets stale PLAYING/STREAMING rows to STOPPED and mirrors the current row.
	 */
	private final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... unused) {
			Playlist list = playlist;
			AudioCacheService cache = audioCacheService;
			AudioService service = audioService;
			if (list == null || cache == null) {
				return false;
			}
			boolean changed = false;
			boolean storageAvailable = StorageChecker.isAvailable();
			boolean canDownload = StorageChecker.canDownload();
			boolean serviceHasPlaylist = service != null && list.isSamePlaylist(service.getPlaylist());
			AudioItem current = serviceHasPlaylist ? service.getCurrentItem() : null;
			int n = list.size();
			// isCancelled() is checked per item, so onStop's cancel ends a long pass early.
			for (int i = 0; i < n && !isCancelled(); i++) {
				AudioItem item = list.getItem(i);
				if (item == null) {
					continue;
				}
				String key = item.uri;
				boolean isCurrent = serviceHasPlaylist && item.isSameAs(current);
				if (cache.isCached(key)) {
					CacheItem cacheItem = cache.getItem(key);
					if (cacheItem.complete && !(storageAvailable && new File(cache.getFilePath(key)).exists())) {
						cache.setComplete(key, false);
						changed = true;
					}
					CacheItem.CacheState state = cacheItem.state;
					if (service != null && canDownload && state == CacheItem.CacheState.QUEUED) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							cache.requestDownload(key, false, false);
						}
					} else if (service != null && !isCurrent
							&& (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
						cache.setStatus(key, CacheItem.CacheState.STOPPED);
						changed = true;
					}
				}
				if (isCurrent && (service.isPlaying() || service.isPaused())) {
					cache.setStatus(key, !service.isPlaying() ? CacheItem.CacheState.PAUSED
							: service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
					changed = true;
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed) {
				notifyRows();
			}
		}
	}

	//--------------------------------------
	// Initialize the activity, restoring the
	// persisted UI state if there is one.
	//--------------------------------------

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setToolbarTitle(R.string.Podcast25716_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			if (savedState.getString("StatusText") != null) {
				showStatusText(savedState.getString("StatusText"));
			}
			progressPending = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		if (Podcast25716_PlaylistManager.isLoadingOrExpanding(this)) {
			// The manager is busy: wait for its broadcast (after recreation the flags are restored).
			if (savedState == null) {
				playlistExpandable = isExpandable();
				needRefreshAction = playlistExpandable;
			}
			if (Podcast25716_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = isExpandable();
			if (playlistExpandable) {
				needRefreshAction = true;
				// A track-info dialog being restored forces a fresh load.
				loadPlaylist(showingTrackInfo || pendingTrack != null ? 0L : MAX_AGE_MILLIS);
			} else {
				playlist = newBuilder().addTracks(this, R.array.Podcast25716_track_files,
						R.array.Podcast25716_track_titles, R.array.Podcast25716_track_descriptions,
						R.array.Podcast25716_track_types).build();
				setupAdapter();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	//--------------------------------------
	// Bind the services and register the receivers
	//--------------------------------------

	@Override
	protected void onStart() {
		super.onStart();
		bindAudioService();
		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			bindService(new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null,
					this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!receiverRegistered) {
			receiverRegistered = true;
			registerReceiver(receiver, filter(
					"com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.PLAYLIST_LOADED",
					"com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					"com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
					"com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.ERROR",
					"com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED",
					"com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE",
					"com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE",
					"com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED",
					"com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED",
					"com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR",
					"com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED",
					"com.mivorio.dev245803.app667300.broadcast.ERROR"));
		}
	}

	//--------------------------------------
	// Call this when activity receives onPause()
	//--------------------------------------

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
	}

	//--------------------------------------
	// Call this when activity receives onStop()
	// Save the playlist if needed, stop the cleanup
	// task, unbind the services and unregister the
	// receiver.
	//--------------------------------------

	@Override
	protected void onStop() {
		super.onStop();
		// While the manager saves or expands, it writes the file itself.
		if (playlistExpandable && !Podcast25716_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}
		// onServiceDisconnected does not follow our own unbind, so the flags are reset here.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (adapter() != null) {
			adapter().setCache((CacheListing) null);
		}
		if (cacheServiceBound || cacheServiceBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
		}
		if (receiverRegistered) {
			receiverRegistered = false;
			unregisterReceiver(receiver);
		}
		// Also clears progressPending, so a restarted screen shows no stale spinner.
		hideRefreshProgress();
	}

	//--------------------------------------
	// When activity receives onRestart()
	//--------------------------------------

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			CacheState status = Podcast25716_PlaylistManager.getStatus(this);
			if (status == CacheState.EXPANDED) {
				refreshPlaylist();
			} else if (status == CacheState.SAVED) {
				loadPlaylist(MAX_AGE_MILLIS);
			}
		}
	}

	//--------------------------------------
	// Call this when activity receives onDestroy()
	//--------------------------------------

	/** Cancels a running lookup so its callback posts no dialog for a destroyed screen. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		clearTrackInfoRequest();
		audioService = null;
	}

	//--------------------------------------
	// Call this when activity receives onSaveInstanceState()
	//--------------------------------------

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (pendingTrack != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	//--------------------------------------
	// Track info: dialog 3 runs the lookup,
	// dialog 2 shows the result
	//--------------------------------------

	/** Clears the finished request, so it is no longer saved and dialog 3's cancel finds no task. */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	/** A newly fetched result always opens scrolled to the top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** Stops progress updates under dialog 2; audio_main has no seek bar, so none run here. */
	void stopProgressUpdates() {
	}

	/** Shows a live stream's metadata (or only the item's own title and description) in dialog 2. */
	void processRemoteTrackInfoResult(final AudioItem item, final StreamMetadata metadata) {
		clearTrackInfoRequest();
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(STREAM_TRACK_INFO_DIALOG);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				if (metadata != null && metadata != StreamMetadata.empty()) {
					String newline = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
					}
					trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ newline + getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.uniqueListeners)
							+ newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ newline + getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				prepareTrackInfoDialog();
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
			}
		});
	}

	/** Starts the lookup for pendingTrack; every outcome ends in one of the four helpers. */
	private void startTrackInfoLookup() {
		AudioItem track = pendingTrack;
		if (track == null) {
			// Prepared with no pending track, as after a restore without one.
			uiHandler.post(new TrackInfoErrorNotifier(this));
		} else if (track.type.isLiveStream()) {
			// A live stream that failed before is not asked again.
			if (track.uri != null && !track.uri.equals(lastBadHtml)) {
				RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(new TrackLoadListener(this, track));
				trackInfoTask = task;
				task.execute(track.uri);
			} else {
				processRemoteTrackInfoResult(track, StreamMetadata.empty());
			}
		} else if (track.isAsset()) {
			AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoCallback(this, track));
			trackInfoTask = task;
			String folder = playlist != null ? playlist.folder : null;
			try {
				task.execute(getAssets().openFd(folder != null && folder.length() > 0
						? folder + "/" + track.uri : track.uri));
			} catch (IOException e) {
				clearTrackInfoRequest();
				uiHandler.post(new TrackInfoUpdater(this, track));
			}
		} else {
			RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoCallback(this, track));
			trackInfoTask = task;
			task.execute(track.uri);
		}
	}

	/** Closing dialog 2 by OK or by cancelling ends it. */
	private final TrackInfoClosed trackInfoClosed = new TrackInfoClosed();
	private final class TrackInfoClosed implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showingTrackInfo = false;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			showingTrackInfo = false;
		}
	}

	//--------------------------------------
	// Create the track info dialogs
	//--------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == TRACK_INFO_DIALOG) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, trackInfoClosed)
					.setOnCancelListener(trackInfoClosed)
					.create();
		} else if (id == STREAM_TRACK_INFO_DIALOG) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						clearTrackInfoRequest();
						removeDialog(STREAM_TRACK_INFO_DIALOG);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	//--------------------------------------
	// Fill the track info dialogs
	//--------------------------------------

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == STREAM_TRACK_INFO_DIALOG) {
			startTrackInfoLookup();
		} else if (id == TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
					trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
					trackInfoDescription)) {
				// Posted, so the scroll runs after the dialog has laid out its text.
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
	}

	/** Shows one section of the track-info dialog with its text, or hides it when empty. */
	private boolean showSection(int headingId, int lineId, int textId, String text) {
		boolean visible = text != null && text.length() > 0;
		int visibility = visible ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(visible ? text : "");
		textView.setVisibility(visibility);
		return visible;
	}
}
