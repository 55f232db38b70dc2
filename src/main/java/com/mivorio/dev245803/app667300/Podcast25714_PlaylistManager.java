/*
 * Loads, saves and expands a playlist on the IntentService worker thread and reports each outcome
 * by broadcast. onHandleIntent dispatches on the LOAD, SAVE and EXPAND actions: loading and saving
 * go through a Playlist.PlaylistLoader, and expansion goes through a Playlist.PlaylistBuilder fed
 * from string-array resources. Every state change is written to a private SharedPreferences
 * "STATUS" entry, so other components can query progress through the static helpers without
 * binding. The resulting playlist lives in a static field shared by the process, so SAVE and
 * EXPAND act on whatever the last load or expansion left there. CANCEL is acted on in
 * onStartCommand because queued intents are handled one at a time.
 */
package com.mivorio.dev245803.app667300;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25714_PlaylistManager extends IntentService {
	public Podcast25714_PlaylistManager() {
		super("Podcast25714_PlaylistManager");
	}

	/**
	 * These are volatile because onStartCommand and onDestroy write or read them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile CacheState status = CacheState.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Updates the in-memory status and the persisted copy. commit() writes synchronously, so a
	 * getStatus call made after a broadcast sees the value set before it.
	 */
	private void setStatus(CacheState newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	// Get status without checking whether the Service is busy
	static CacheState getStatus(ContextWrapper context) {
		CacheState status = CacheState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager", MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			// The stored string always comes from name() in setStatus, so valueOf maps it back to
			// the same constant. A missing key leaves UNKNOWN.
			status = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
		}
		return status;
	}

	// Return true if the Service is loading or expanding a playlist 
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		CacheState status = getStatus(context);
		return CacheState.LOADING == status || CacheState.EXPANDING == status;
	}

	// Return true if the Service is expanding a playlist 
	static boolean isExpanding(ContextWrapper context) {
		return CacheState.EXPANDING == getStatus(context);
	}
	
	// Return true if the Service is saving or expanding a playlist 
	static boolean isSavingOrExpanding(ContextWrapper context) {
		CacheState status = getStatus(context);
		return CacheState.SAVING == status || CacheState.EXPANDING == status;
	}

	// In-memory playlist shared with the rest of the process.
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone, so onDestroy does not interrupt
		// writing the file. A pending or running builder is always cancelled.
		if (status != CacheState.SAVING && null != loader) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != builder) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			// This runs at once on the main thread, while onHandleIntent may be busy with an
			// earlier job. The cancelled flag stays set for the rest of this service instance, so
			// a later EXPAND in the same instance also reports cancellation.
			if ("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (null != builder) builder.cancel();
				stopSelf();
			}
		}
		// The super call still queues this intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(CacheState.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 × 60 × 60 × 1000 ms, which is one day.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns, so a playlist read
					// before a cancel arrived is discarded and only an error is broadcast.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != builder && builder.isCancelled())) {
						setStatus(CacheState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist) {
						if (null != playlist) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					}
					else {
						// The broadcast carries whatever status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						Intent loadIntent = new Intent();
						loadIntent.setAction("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS", status.name());
						loadIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadIntent);
					}
				}
				else {
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(CacheState.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
				// This saves currentPlaylist as it is now. A null playlist or a null or empty
				// filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(CacheState.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (null != playlist) {
					playlistId = playlist.id;
					Playlist newPlaylist = null;
					// All four resource ids must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
					// Only an empty filename disables saving here. A null filename passes this
					// test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (null != playlist) {
						final Resources res = getResources();
						if (null != res) {
							// The builder is stored in a field so that CANCEL or onDestroy can
							// cancel it during addTracks. The new playlist keeps the current id,
							// title, description, category, source and link.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (null != builder) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								builder.description = playlist.description;
								builder.category = playlist.category;
								builder.source = playlist.source;
								builder.link = playlist.link;
								newPlaylist = builder.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					
					// Status can only be CANCELLED_EXPANDING here through the early check above,
					// because it was set to EXPANDING on entry.
					if (CacheState.CANCELLED_EXPANDING == status) {
						// cancellation before building was already reported above
					}
					else if (null != builder && builder.isCancelled()) {
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (null != newPlaylist) {
						setStatus(CacheState.EXPANDED);
						if (null != newPlaylist) {
							Intent expandIntent = new Intent();
							expandIntent.setAction("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the expanded playlist.
							currentPlaylist = newPlaylist;
							expandIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(expandIntent);
						}
						// Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
						// replacing EXPANDED.
						if (saveAfterExpand) {
							savePlaylist(currentPlaylist, filename);
						}
					}
					else {
						setStatus(CacheState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
	
				}
				else {
					setStatus(CacheState.ERROR_EXPANDING); // Can't expand with no playlist
					broadcastError(null, playlistId);
				}
			}
			else if ("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The current status is what tells receivers which operation failed. The filename and playlist
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent saveIntent = new Intent();
		saveIntent.setAction("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.ERROR");
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			saveIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			saveIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(saveIntent);
	}
	
	/**
	 * Replaces the loader field with a saving loader, which onDestroy does not cancel while the
	 * status is SAVING. Success returns early. A null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(CacheState.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(CacheState.SAVED);
					Intent sendIntent = new Intent();
					sendIntent.setAction("com.mivorio.dev245803.app667300.Podcast25714.PlaylistManager.broadcast.PLAYLIST_SAVED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(sendIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(CacheState.ERROR_SAVING);
		broadcastError(filename, null);
	}
		
	/**
	 * Returns a playlist only when the header opens cleanly and is fresh. In every other case it
	 * returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The current time is taken before opening the file, so the time spent reading the
				// header does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed header read returns null and sets a cancelled or error status.
				if (loader.isCancelled() || loader.isFailed()) {
					// nothing to read if the loader was cancelled or failed
					setStatus(loader.isCancelled() ? CacheState.CANCELLED_LOADING : CacheState.ERROR_LOADING);
				}
				else {
					long age = now - loader.timestamp;
					// A maxAgeMillis of 0 or less turns off the age check, and a timestamp in the
					// future (negative age) counts as stale. For example, with the one-day limit,
					// a timestamp 2 h old gives an age of 7,200,000, which is fresh, while one 30
					// h old gives 108,000,000, which is stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						newPlaylist = loader.readPlaylist(this);
						setStatus(CacheState.FRESH);
					}
					else {
						setStatus(CacheState.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, so that
				// a missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			} 
		}
		return newPlaylist;
	}
	
}
