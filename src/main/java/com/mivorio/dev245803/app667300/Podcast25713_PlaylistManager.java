/*
 * Loads, expands and saves one playlist on the IntentService worker thread, keeping the result in
 * a static current playlist that callers read through the static accessors. onHandleIntent
 * dispatches on the action: LOAD reads a file with an age limit, EXPAND rebuilds the current
 * playlist from four string-array resources and may then save it, and SAVE writes the current
 * playlist. Each step records a CacheState in a field and in shared preferences, so the static
 * status helpers can query progress from another context, and outcomes go out as broadcasts.
 * CANCEL is acted on in onStartCommand, which sets flags and stops the active loader or builder.
 */
package com.mivorio.dev245803.app667300;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25713_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and the static accessors; replaced only by a successful LOAD or
	 * EXPAND, and it is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read or change these four fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile CacheState status;

	public Podcast25713_PlaylistManager() {
		super("Podcast25713_PlaylistManager");
		status = CacheState.UNKNOWN;
	}
	
	final static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file opened, was not cancelled or failed, and is young enough. Age
	 * is the start time minus the loader timestamp: with maxAgeMillis 86400000 and a file written
	 * two days earlier, age is 172800000, so it is STALE. A maxAgeMillis of zero or less skips the
	 * check, and a timestamp later than the start also counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		boolean returnPlaylist = true;
		if (loader != null) {
			try {
				long started = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled load sets no status here, leaving LOADING for onHandleIntent to
				// replace once it sees the loader's cancelled state.
				if (loader.isCancelled()) {
					returnPlaylist = false;
				} else if (loader.isFailed()) {
					returnPlaylist = false;
					setStatus(CacheState.ERROR_LOADING);
				} else {
					long age = started - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						returnPlaylist = false;
						setStatus(CacheState.STALE);
					}
				}
				// FRESH is set only after readPlaylist returns, so an IOException from readPlaylist leaves
				// ERROR_LOADING instead.
				if (returnPlaylist) {
					playlist = loader.readPlaylist(this);
					setStatus(CacheState.FRESH);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, not the instance field, so it works without a running service; a
	 * store with no STATUS key yields UNKNOWN.
	 */
	final static CacheState readStatus(ContextWrapper wrapper) {
		CacheState result = CacheState.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
		}
		return result;
	}
	
	final static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING with
	 * an error broadcast. PLAYLIST_SAVED is sent only after save returns.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean savedOK = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(CacheState.SAVING);
			// Replacing the loader field means a later CANCEL targets this save, but onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					savedOK = true;
					setStatus(CacheState.SAVED);
			        Intent intent = new Intent();
			        intent.setAction("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!savedOK) {
			setStatus(CacheState.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the calling thread, so a static reader sees the new status as
	 * soon as this returns.
	 */
	private void setStatus(CacheState status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the current field, so callers set the failure status first;
	 * the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		sendBroadcast(intent);
	}
	
	/**
	 * Each of these three helpers does one persisted-status read, so their answers can lag or lead
	 * this instance's field only by the write in setStatus.
	 */
	final static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == CacheState.EXPANDING);
	}
	
	final static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		CacheState status = readStatus(wrapper);
		return (status == CacheState.LOADING || status == CacheState.EXPANDING);
	}
	
	final static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		CacheState status = readStatus(wrapper);
		return (status == CacheState.SAVING || status == CacheState.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled so the file write can finish; a running or pending
		// load is stopped by setting the loader state directly, while the builder is cancelled in
		// every status.
		if (status != CacheState.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    // The status becomes LOADING before the filename is checked, so even a missing
		    // filename briefly shows as loading before ERROR_LOADING.
		    if ("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.action.LOAD".equals(action)) {
		    	setStatus(CacheState.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		    	if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that loaded fully
					// is still discarded and reported as CANCELLED_LOADING when the flag was set
					// meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CacheState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
				        if (result != null) {
					        Intent success = new Intent();
					        success.setAction("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        success.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = result;
					        success.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(success);
				        }
					} else {
				        // The STATUS extra carries the reason set in loadPlaylist, such as STALE,
				        // NOT_FOUND or ERROR_LOADING.
				        Intent fail = new Intent();
				        fail.setAction("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        fail.addCategory(Intent.CATEGORY_DEFAULT);
				        fail.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS", status.name());
				        fail.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(fail);

					}
		    	} else {
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
		    	}
		    } else if ("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.action.EXPAND".equals(action)) {
		    	setStatus(CacheState.EXPANDING);
		    	Playlist unexpanded = currentPlaylist;
		    	if (unexpanded != null) {
			        // Each ID must name a string array resource; the four arrays become the new
			        // tracks' files, titles, descriptions and types.
			        final int fileRes = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", 0);
			        final int titleRes = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", 0);
			        final int descRes = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			        final int typeRes = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with the flag set the save still runs
					// and ends as ERROR_SAVING in savePlaylist.
					final boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist result = null;
					// The flag is read once so the start check and the outcome check below agree,
					// even if CANCEL arrives in between.
					final boolean cancelledBefore = cancelled;
					if (cancelledBefore) {
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					} else if (unexpanded != null) {
			        	Resources res = this.getResources();
			        	if (res != null) {
			        		expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.title);
			        		if (expander != null) {
				        		String fileRess[] = res.getStringArray(fileRes);
				        		String titleRess[] = res.getStringArray(titleRes);
				        		String descRess[] = res.getStringArray(descRes);
				        		String typeRess[] = res.getStringArray(typeRes);
				        		// Metadata is copied from the current playlist so the expanded one
				        		// keeps its id, title, date, track count and revision.
				        		expander.dateCreated = unexpanded.dateCreated;
				        		expander.trackCount = unexpanded.trackCount;
				        		expander.revision = unexpanded.revision;
				        		expander.title = unexpanded.title;
				        		result = expander.addTracks(fileRess, titleRess, descRess, typeRess).build();
			        		}
				        }
					}
					// Outcome order: an early cancel was already broadcast, then a builder
					// cancelled mid-build wins over a result, and only then is a non-null result a
					// success.
					if (cancelledBefore) {
						// already reported as cancelled above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					} else if (result != null) {
						setStatus(CacheState.EXPANDED);
						if (result != null) {
					        Intent success = new Intent();
					        success.setAction("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        success.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = result;
					        success.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(success);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and ends as SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(CacheState.ERROR_EXPANDING);
						broadcastError(null, unexpanded.id);
					}
		    	} else {
		    		setStatus(CacheState.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
		    } else if ("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.action.SAVE".equals(action)) {
		    	// A null current playlist or filename makes savePlaylist end as ERROR_SAVING with
		    	// an error broadcast.
		    	setStatus(CacheState.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
		    } else if ("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.action.CANCEL".equals(action)) {
		    	// cancelling is handled in onStartCommand
		    }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
		    if ("com.mivorio.dev245803.app667300.Podcast25713.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
		    	stopSelf();
		    }
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
