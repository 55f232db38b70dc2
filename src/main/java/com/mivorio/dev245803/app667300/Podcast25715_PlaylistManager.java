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
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a separate handler thread.
 */
public class Podcast25715_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance. It is written on the worker thread after a
     * successful LOAD or EXPAND and read through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    /**
     * The fields below are volatile because onStartCommand() and onDestroy() run on the main
     * thread while onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus() also stores it in SharedPreferences for
     * readStatus().
     */
    private volatile CacheState status = CacheState.UNKNOWN;



    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast25715_PlaylistManager() {
	super("Podcast25715_PlaylistManager");
    }



    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    };



    /**
     * Handle loading of playlist in a background thread.
     * 
     * @param filename
     *            The file to use for the loaded playlist.
     * @param maxAgeMillisecs
     *            The maximum permitted age (in milliseconds) of the file to use
     *            for this playlist. If the file is older than this, it should
     *            be considered to be stale, and therefore not loaded. If this is
     *            0 or less, the file age is not checked and will be loaded no
     *            matter how old it is.
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	// Stays null when the load is cancelled, marked failed, stale, missing or failing. Only the
	// cancelled and failed cases leave the status unchanged.
	Playlist p = null;

	// Set up the loader.
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	    try {
		// Taken before opening, so time spent opening the file does not add to its age.
		long now = System.currentTimeMillis();

		// Open the file.
		loader.open(this, filename);

		// Only proceed if loading hasn't been cancelled or already
		// failed.
		if (loader.isCancelled() || loader.isFailed()) {
		    return p;
		}

		// Check the file modification date. If maxAgeMillisecs has a
		// positive value, it indicates the maximum permitted age of the
		// file (in milliseconds). If the file is older than this, we
		// consider that to be stale, and therefore will not load it.
		long age = now - loader.timestamp;
		// A negative age means the file claims a future time, and it is treated as stale too. For
		// example, with maxAge 86400000 and a file 25 hours old, age is 90000000, which exceeds
		// maxAge, so the status is STALE.
		if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
		    this.setStatus(CacheState.STALE);
		    return p;
		}

		// Load the playlist.
		p = loader.readPlaylist(this);

		// Update status.
		this.setStatus(CacheState.FRESH);
	    } catch (FileNotFoundException e) {
		// Save status.
		this.setStatus(CacheState.NOT_FOUND);
	    } catch (IOException e) {
		// Update status.
		e.printStackTrace();
		this.setStatus(CacheState.ERROR_LOADING);
	    }
	}

	return p;
    }



    /**
     * Read the CacheStatus from SharedPreferences.
     * 
     * @param c
     *            The Context to use for retrieving SharedPreferences.
     * @return a CacheStatus indicating the current status of the service.
     */
    static CacheState readStatus(ContextWrapper c) {
	// Stays UNKNOWN when no status has been stored yet.
	CacheState s = CacheState.UNKNOWN;

	// This preferences name and the "STATUS" key must match setStatus().
	SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs != null && prefs.contains("STATUS")) {
	    String name = prefs.getString("STATUS", CacheState.UNKNOWN.name());
	    // valueOf() throws IllegalArgumentException for a stored name that is no longer a
	    // CacheState constant, so renaming constants breaks stored values.
	    s = CacheState.valueOf(name);
	}
	return s;
    }



    /**
     * Set the current playlist.
     * 
     * @param p
     *            The Playlist instance to use to update the static
     *            currentPlaylist.
     */
    static void setCurrentPlaylist(Playlist p) {
	currentPlaylist = p;
    };



    /**
     * Handle saving the current playlist in a background thread.
     * 
     * @param p
     *            The Playlist to save.
     * @param filename
     *            The file to use for the saved playlist.
     */
    private void savePlaylist(Playlist p, String filename) {
	// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING plus an
	// error broadcast.
	if (p != null && filename != null && !"".equals(filename)) {
	    // Update status.
	    this.setStatus(CacheState.SAVING);

	    // Set up the loader (since we'll use that for saving).
	    loader = new Playlist.PlaylistLoader(p);
	    if (loader == null) {
		return;
	    }

	    try {
		// Save the playlist.
		loader.save(this, filename);

		// Update status.
		this.setStatus(CacheState.SAVED);

		// Broadcast the 'playlist saved' message.
		Intent i = new Intent();
		i.setAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(i);
		// Returning here skips the error path below; an IOException falls through to it.
		return;
	    } catch (IOException e) {
		// Update status.
		e.printStackTrace();
	    }
	}

	// Update status.
	this.setStatus(CacheState.ERROR_SAVING);

	// Broadcast the error message.
	broadcastError(filename, null);
    }



    /**
     * Set the status of this service.
     * 
     * @param status
     *            The status to set for this service.
     */
    private void setStatus(CacheState status) {
	// broadcastError() reads this field, so setStatus() must run before it.
	this.status = status;

	// Save the playlist cache status so that readStatus() can read it.
	SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor e = prefs.edit();

	    if (e != null) {
		e.putString("STATUS", status.name());
		// commit() writes synchronously, so readStatus() called right afterwards sees the new
		// value.
		e.commit();
	    }
	}

    };



    /**
     * Broadcast a message indicating that an error occurred.
     * 
     * @param filename
     *            The filename of the playlist, or null.
     * @param playlistId
     *            The id of the playlist, or null.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent i = new Intent();
	i.setAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.ERROR");
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS", status.name());
	if (filename != null) {
	    i.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
	}
	if (playlistId != null) {
	    i.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}
	sendBroadcast(i);
    }



    /**
     * Indicate whether or not we're currently expanding a playlist in a
     * background thread.
     * 
     * @return boolean indicating whether or not we're currently expanding a
     *         playlist in a background thread.
     * @see #readStatus(ContextWrapper)
     */
    static boolean isExpanding(ContextWrapper c) {
	return (readStatus(c) == CacheState.EXPANDING);
    }



    /**
     * Indicate whether or not we're currently loading or expanding a playlist
     * in a background thread.
     * 
     * @return boolean indicating whether or not we're currently loading or
     *         expanding a playlist in a background thread.
     * @see #readStatus(ContextWrapper)
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
	CacheState ss = readStatus(c);
	return (ss == CacheState.LOADING || ss == CacheState.EXPANDING);
    }



    /**
     * Indicate whether or not we're currently saving or expanding a playlist
     * in a background thread.
     * 
     * @return boolean indicating whether or not we're currently saving or
     *         expanding a playlist in a background thread.
     * @see #readStatus(ContextWrapper)
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
	CacheState ss = readStatus(c);
	return (ss == CacheState.SAVING || ss == CacheState.EXPANDING);
    }



    @Override
    public void onCreate() {
	super.onCreate();
    }



    @Override
    public void onDestroy() {
	// A save in progress is left to finish; only a load or an expansion is cancelled.
	if (status != CacheState.SAVING) {
	    if (loader != null && (loader.isPending() || loader.isRunning())) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	}
	if (expander != null && (expander.isPending() || expander.isRunning())) {
	    expander.cancel();
	}

	super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
	// Don't do anything if the intent is null. This can happen if the
	// system is restarting the service after being terminated through
	// lack of resources.
	if (intent == null) {
	    // A null intent returns without changing the status.
	    return;
	}

	// Determine the action.
	String action = intent.getAction();
	if ("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.action.LOAD".equals(action)) {
	    // Update status.
	    this.setStatus(CacheState.LOADING);

	    // Load the playlist.
	    final String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
	    // Defaults to 86400000 ms (24 hours). A value of 0 or less disables the age check.
	    long maxAge = intent.getLongExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

	    // Check that we have a filename.
	    if (filename == null || "".equals(filename)) {
		// Update status.
		this.setStatus(CacheState.ERROR_LOADING);

		// Broadcast the error message.
		this.broadcastError(filename, null);

		return;
	    }

	    // Load the playlist.
	    Playlist p = null;
	    // loadPlaylist() replaces the loader field, so a CANCEL arriving now targets this load.
	    p = Podcast25715_PlaylistManager.this.loadPlaylist(filename, maxAge);
	    // Cancellation is checked after loading, so a playlist loaded while a cancel arrived is
	    // discarded. This also happens when an expander from an earlier EXPAND is cancelled.
	    if (!this.cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		if (p != null) {
		    // Broadcast the 'playlist loaded' message.
		    if (p != null) {
			Intent i = new Intent();
			i.setAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			// Store the playlist for use elsewhere.
			Podcast25715_PlaylistManager.currentPlaylist = p;

			// currentPlaylist is assigned before this broadcast, so receivers can read it through
			// getCurrentPlaylist().
			i.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		    }
		} else {
		    // Broadcast the 'playlist not loaded' message.
		    Intent i = new Intent();
		    i.setAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    i.addCategory(Intent.CATEGORY_DEFAULT);
		    // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader was
		    // already cancelled or failed.
		    i.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS", status.name());
		    i.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
		    sendBroadcast(i);
		}
	    } else {
		// Update status.
		this.setStatus(CacheState.CANCELLED_LOADING);

		// Broadcast the error message.
		this.broadcastError(filename, null);
	    }
	} else if ("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.action.EXPAND".equals(action)) {
	    // Update status.
	    this.setStatus(CacheState.EXPANDING);

	    // Get the current playlist.
	    Playlist currentPlaylist = Podcast25715_PlaylistManager.this.getCurrentPlaylist();
	    if (currentPlaylist != null) {
		// Captured here so the error broadcasts below still name the playlist being expanded.
		final String playlistId = currentPlaylist.id;

		// Load the playlist.
		Playlist p = null;
		// Each of the four extras must name a string-array resource. With the default 0,
		// getStringArray() throws Resources.NotFoundException.
		int fileResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", 0);
		int titleResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", 0);
		int descriptionResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

		String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");

		// An empty filename disables saving. A null filename passes this test, and savePlaylist()
		// then reports ERROR_SAVING.
		boolean shouldSave = (!("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

		// The cancelled flag is only ever set to true, so once a CANCEL arrives every later EXPAND
		// in this instance is refused.
		if (this.cancelled) {
		    // Update status.
		    this.setStatus(CacheState.CANCELLED_EXPANDING);

		    // Broadcast the error message.
		    this.broadcastError(null, currentPlaylist.id);
		    return;
		} else if (currentPlaylist != null) {
		    Resources res = getResources();
		    if (res != null) {
			// Set up an expander to expand the playlist.
			expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
			// A new builder for each expansion replaces the field, so CANCEL and onDestroy() reach
			// the current one.
			if (expander != null) {
			    // Expand the playlist.
			    String[] files = res.getStringArray(fileResId);
			    String[] titles = res.getStringArray(titleResId);
			    String[] descriptions = res.getStringArray(descriptionResId);
			    String[] trackTypes = res.getStringArray(trackTypesResId);
			    // The builder takes only the id and title in its constructor; the remaining
			    // metadata is copied here.
			    expander.author = currentPlaylist.author;
			    expander.imageUrl = currentPlaylist.imageUrl;
			    expander.description = currentPlaylist.description;
			    expander.link = currentPlaylist.link;
			    p = expander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		    }
		}

		// Checked before the null result, so a cancelled expansion reports CANCELLED_EXPANDING
		// rather than ERROR_EXPANDING.
		if (expander != null && expander.isCancelled()) {
		    // The expansion was cancelled.

		    // Update status.
		    this.setStatus(CacheState.CANCELLED_EXPANDING);

		    // Broadcast the error message.
		    this.broadcastError(null, playlistId);

		    return;
		}

		if (p == null) {
		    // Update status.
		    this.setStatus(CacheState.ERROR_EXPANDING);

		    // Broadcast the error message.
		    this.broadcastError(null, playlistId);

		    return;
		}

		// Update status.
		this.setStatus(CacheState.EXPANDED);

		// Broadcast the 'playlist expanded' message.
		if (p != null) {
		    Intent i = new Intent();
		    i.setAction("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    i.addCategory(Intent.CATEGORY_DEFAULT);

		    // Store the playlist for use elsewhere.
		    Podcast25715_PlaylistManager.currentPlaylist = p;

		    i.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID", p.id);
		    sendBroadcast(i);
		}

		// Save the playlist, if needed.
		if (shouldSave) {
		    savePlaylist(p, filename);
		}
	    } else {
		// Update status.
		this.setStatus(CacheState.ERROR_EXPANDING);

		// Broadcast the error message.
		this.broadcastError(null, null);

		return;
	    }
	} else if ("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.action.SAVE".equals(action)) {
	    // Update status.
	    this.setStatus(CacheState.SAVING);

	    // Save the current playlist.
	    String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
	    // Saves the static current playlist. If none is loaded, the result is ERROR_SAVING.
	    savePlaylist(Podcast25715_PlaylistManager.this.getCurrentPlaylist(), filename);
	} else if ("com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.action.CANCEL".equals(action)) {
	    // This is actually handled by onStartCommand() instead.
	}

    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// CANCEL is handled here because onStartCommand() runs at once on the main thread, whereas
	// onHandleIntent() would queue it behind the running job.
	if (intent != null && "com.mivorio.dev245803.app667300.Podcast25715.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	    this.cancelled = true;
	    if (loader != null) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (expander != null) {
		expander.cancel();
	    }
	    stopSelf();
	}

	// super still queues the intent, so CANCEL also reaches onHandleIntent(), where it does
	// nothing.
	return super.onStartCommand(intent, flags, startId);
    }
}
