/*
 * Runs playlist loading, expanding and saving as queued background requests, picked by the
 * intent's action in onHandleIntent, and reports each outcome by broadcast. Every phase is written
 * as a CacheState both to the status field and to a private SharedPreferences file, so other
 * components can poll it through readStatus and the is-helpers. A static current playlist is
 * shared state: LOAD and EXPAND replace it, while EXPAND and SAVE work on it, so those two need a
 * prior load, expansion or setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the
 * calling thread, where it flags the loader and expander that a running request checks.
 */
package com.mivorio.dev245803.app667300;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * Loads, expands and saves playlists in the background and reports the results by broadcast.
 */
public class Podcast25712_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expansion, and before the matching broadcast is sent.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last value passed to updateStatus; broadcastError and the not-loaded
	 * broadcast report it.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	/**
	 * These three are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the service's worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL request and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public Podcast25712_PlaylistManager() {
		super("Podcast25712_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and is fresh
	 * enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left at
	 * the caller's LOADING if the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					// was the file modified more than a certain number of milliseconds ago
					long age = now - loader.timestamp;
					// A maxAgeMs below 1 turns the age check off. With the one-day default of
					// 86400000, a file last modified 90000000 ms ago is STALE, and so is one with
					// a future timestamp, where age is negative.
					if ((maxAgeMs < 1) || ((age >= 0) && (age <= maxAgeMs))) {
						result = loader.readPlaylist(this);
						updateStatus(CacheState.FRESH);
					} else {
						updateStatus(CacheState.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(CacheState.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/** Checks the current cache status. */
	static CacheState readStatus(ContextWrapper ctxt) {
		CacheState result = CacheState.UNKNOWN;
		// The file name and the STATUS key must match updateStatus. A stored string that is not a
		// CacheState name makes valueOf throw IllegalArgumentException.
		SharedPreferences prefs = ctxt.getSharedPreferences("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager", Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains("STATUS")) {
			result = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename ends with ERROR_SAVING and an error
		// broadcast that may carry no filename.
		if ((null == playlist) || (null == filename) || ("".equals(filename))) {
			updateStatus(CacheState.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(CacheState.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		
		try {
			// Only after save returns without an IOException is SAVED stored and PLAYLIST_SAVED
			// sent with the filename.
			loader.save(this, filename);
			updateStatus(CacheState.SAVED);
        	Intent intent = new Intent();
        	intent.setAction("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intent.addCategory(Intent.CATEGORY_DEFAULT);
        	intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
        	sendBroadcast(intent);
        	return;
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(CacheState.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void updateStatus(CacheState newStatus) {
		// commit writes synchronously, so a readStatus right after this call already sees the new
		// value.
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/** Broadcasts an error message, including the current status. */
	private void broadcastError(String filename, String playlistName) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status tells receivers which phase failed; filename and playlist ID are added only
    	// when non-null.
    	intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS", status.name());
    	if (null != filename) {
    		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (null != playlistName) {
    		intent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID", playlistName);
    	}
    	sendBroadcast(intent);
	}
	
	/** Checks if the cache is still expanding a playlist. */
	static boolean isExpanding(ContextWrapper ctxt) {
		return (readStatus(ctxt) == CacheState.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		CacheState state = readStatus(ctxt);
		return (state == CacheState.LOADING) || (state == CacheState.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		CacheState state = readStatus(ctxt);
		return (state == CacheState.SAVING) || (state == CacheState.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader is left running while status is SAVING, so a save in progress can finish while
		// a load gets cancelled.
		if ((status != CacheState.SAVING) && (null != loader) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
	    if ("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.action.LOAD".equals(action)) {
	    	updateStatus(CacheState.LOADING);
	    	String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
	    	Playlist loadedPlaylist = null;
	    	// When no max age is given, the default of 86400000 ms (one day) applies.
	    	long maxAge = intent.getLongExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	    	if ((null == filename) || ("".equals(filename))) {
	    		updateStatus(CacheState.ERROR_LOADING);
				broadcastError(filename, null);
	    	} else {
				loadedPlaylist = loadPlaylist(filename, maxAge);
		    	// Cancellation is checked before the result, so a cancelled load reports
		    	// CANCELLED_LOADING even if a playlist was read; && binds tighter than ||.
		    	if (cancelled || (null != loader) && loader.isCancelled() || (null != expander) && expander.isCancelled()) {
		        	updateStatus(CacheState.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (null != loadedPlaylist) {
					if (null != loadedPlaylist) {
		            	Intent bcastIntent = new Intent();
			        	bcastIntent.setAction("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.PLAYLIST_LOADED");
			        	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// Status stays FRESH from loadPlaylist; the playlist is stored before the
			        	// broadcast so receivers calling getCurrentPlaylist see it.
			        	currentPlaylist = loadedPlaylist;
			        	bcastIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
			        	sendBroadcast(bcastIntent);
					}
				} else {
	            	// A null result that was not cancelled carries the status left by
	            	// loadPlaylist, such as STALE or NOT_FOUND.
	            	Intent bcastIntent = new Intent();
		        	bcastIntent.setAction("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	bcastIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS", status.name());
		        	bcastIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
		        	sendBroadcast(bcastIntent);
				}
	    	}
        } else if ("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.action.EXPAND".equals(action)) {
        	updateStatus(CacheState.EXPANDING);
        	// Works on a snapshot of the static field, so a later setCurrentPlaylist does not
        	// change what this request expands.
        	Playlist playlistToExpand = currentPlaylist;
        	Playlist newPlaylist = null;
        	if (null == playlistToExpand) {
        		updateStatus(CacheState.ERROR_EXPANDING);
				broadcastError(null, null);
        	} else {
		    	String playlistName = playlistToExpand.id;
		    	// All four array IDs need to be supplied; 0 is not a valid resource ID, and
		    	// getStringArray throws Resources.NotFoundException for it.
		    	int filesArrayResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", 0);
		    	int titlesArrayResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", 0);
		    	int descrArrayResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    	int typesArrayResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    	String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
		    	// An empty filename turns saving off, but a null one does not ("".equals(null) is
		    	// false), so a null filename with the flag set ends in ERROR_SAVING.
		    	boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
		    	if (cancelled) {
		        	updateStatus(CacheState.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
		    	} else if (null == playlistToExpand) {
		    		updateStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
		    	} else {
		    		Resources res = getResources();
		    		if (null != res) {
		    			expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
		    			if (expander != null) {
				    		String[] files = res.getStringArray(filesArrayResId);
				    		String[] titles = res.getStringArray(titlesArrayResId);
				    		String[] descriptions = res.getStringArray(descrArrayResId);
				    		String[] trackTypes = res.getStringArray(typesArrayResId);
				    		// The expanded playlist takes on the playback settings of the one it
				    		// replaces.
				    		expander.volumeMultiplier = playlistToExpand.volumeMultiplier;
				    		expander.useAndroidBuffer = playlistToExpand.useAndroidBuffer;
				    		expander.preBufferNextTrack = playlistToExpand.preBufferNextTrack;
				    		expander.mono = playlistToExpand.mono;
			    			newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		    			}
		    		}
		    	}
		    	// A cancelled expander wins over a built playlist, as in LOAD.
		    	if ((null != expander) && expander.isCancelled()) {
		    		updateStatus(CacheState.CANCELLED_EXPANDING);
					broadcastError(null, playlistName);
		    	} else if (null != newPlaylist) {
		        	updateStatus(CacheState.EXPANDED);
		        	if (null != newPlaylist) {
		            	Intent bcastIntent = new Intent();
			        	bcastIntent.setAction("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	currentPlaylist = newPlaylist;
			        	bcastIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
			        	sendBroadcast(bcastIntent);
		        	}
		        	if (saveAfterExpanding) {
		        		// Runs after the EXPANDED broadcast, moving status on to SAVING and then
		        		// SAVED or ERROR_SAVING.
		        		savePlaylist(newPlaylist, filename);
		        	}
		    	} else {
		    		updateStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, playlistToExpand.id);
		    	}
        	}
        } else if ("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.action.SAVE".equals(action)) {
        	// savePlaylist sets SAVING again and saves the shared current playlist; with none set,
        	// it reports ERROR_SAVING.
        	updateStatus(CacheState.SAVING);
        	Playlist playlistToSave = currentPlaylist;
        	String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
        	savePlaylist(playlistToSave, filename);
        } else if ("com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.action.CANCEL".equals(action)) {
        	// cancelling is handled in onStartCommand
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before super queues the intent, so the flags reach a
		// request already running; the CANCEL intent itself is still queued and does nothing in
		// onHandleIntent.
		if ((null != intent) && "com.mivorio.dev245803.app667300.Podcast25712.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
