/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and publishes each
 * outcome as a broadcast. The playlist being worked on lives in a static field, and each phase is
 * written to shared preferences as a CacheState, so other components can query progress through
 * readStatus and the is… helpers without binding to the service. LOAD fills the shared playlist
 * from a file. EXPAND and SAVE read that playlist, so a successful LOAD or a setCurrentPlaylist
 * call must come first. CANCEL is caught in onStartCommand on the main thread, which sets the
 * cancelled flag and cancels the live loader and builder.
 */
package com.mivorio.dev245803.app667300;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast25718_PlaylistManager extends IntentService {
	/**
	 * Loader for the current load or save; volatile because onStartCommand and onDestroy on the
	 * main thread mark it cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the worker thread checks it after loading and
	 * before and after expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; it supplies the STATUS extra of
	 * broadcasts and lets onDestroy leave a save running.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;

	/**
	 * Shared by every instance and by callers; a successful LOAD or EXPAND replaces it, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist; 

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Podcast25718_PlaylistManager() {
		super("Podcast25718_PlaylistManager");
	}

	
	// Returns: the playlist, or null if it could not be loaded or has expired
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Leaves status unchanged on cancellation, so it stays LOADING from onHandleIntent;
		// otherwise sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns non-null only for
		// FRESH.
		Playlist playlist = null;
		this.fileTask = new Playlist.PlaylistLoader();
		if (this.fileTask == null) { return playlist; }
		try {
			// Taken before opening, so time spent reading the file does not count toward its age.
			long now = System.currentTimeMillis();
			this.fileTask.open(this, filename);
			if (this.fileTask.isCancelled()) {
				// The task was cancelled.
			}
			else if (this.fileTask.isFailed()) {
				// There was a read error.
				this.setStatus(CacheState.ERROR_LOADING);
			}
			else {
				// The task completed.
				long fileAgeMillis = now - this.fileTask.timestamp;
				// A maxAgeMillis of zero or less turns expiry off; a negative age, meaning a
				// timestamp in the future, counts as expired. With the default one-day limit of
				// 86400000 ms, a file written 25 hours ago is 90000000 ms old, so it is STALE and
				// null is returned.
				if ((maxAgeMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
					// The file has expired.
					this.setStatus(CacheState.STALE);
				}
				else {
					playlist = this.fileTask.readPlaylist(this);
					this.setStatus(CacheState.FRESH);
				}
			}
		}
		catch (FileNotFoundException e) { 
			// Caught before IOException because FileNotFoundException is its subclass; a missing
			// file becomes NOT_FOUND instead of ERROR_LOADING.
			this.setStatus(CacheState.NOT_FOUND); 
		}
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(CacheState.ERROR_LOADING);
		}
		return playlist;
	}
	
	static CacheState readStatus(ContextWrapper context) {
		final SharedPreferences preferences;
		// UNKNOWN is returned when no status has ever been stored; a stored string that names no
		// constant makes valueOf throw IllegalArgumentException.
		CacheState result = CacheState.UNKNOWN;
		
		// Must use the same preferences name and key as setStatus.
		preferences = context.getSharedPreferences("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			result = CacheState.valueOf(preferences.getString("STATUS", CacheState.UNKNOWN.name()));
		}
		return result;
	}
	

	static void setCurrentPlaylist(Playlist value) {
		Podcast25718_PlaylistManager.currentPlaylist = value;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast, as an IOException does.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(CacheState.SAVING);
			// Stored in fileTask and preceded by SAVING so onDestroy sees the saving status and
			// does not cancel the write.
			this.fileTask = new Playlist.PlaylistLoader(playlist);
			if (this.fileTask == null) { return; }
			try {
				this.fileTask.save(this, filename);
				this.setStatus(CacheState.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps the ERROR_SAVING lines below for the failure paths only.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(CacheState.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(CacheState newStatus) {
		final SharedPreferences preferences;
		SharedPreferences.Editor editor;

		// The field is updated before persisting, so broadcastError sees the new value even if the
		// preferences cannot be written.
		this.status = newStatus;
		preferences = this.getSharedPreferences("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null) { return; }
		editor = preferences.edit();
		if (editor == null) { return; }
		editor.putString("STATUS", newStatus.name());
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// status.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell a cancellation from a load, expand or
		// save error; filename and id extras are added only when non-null.
		broadcastIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted status, not the field, so they work from any context
		// without a running service.
		return (readStatus(context) == CacheState.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		CacheState status = readStatus(context);
		return ((status == CacheState.LOADING) || (status == CacheState.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		CacheState status = readStatus(context);
		return ((status == CacheState.SAVING) || (status == CacheState.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled, and
		// a live expansion is cancelled below.
		if (this.status != CacheState.SAVING) { 
			if ((this.fileTask != null) && (this.fileTask.isPending() || this.fileTask.isRunning())) {
				this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expandTask != null) {
			if (this.expandTask.isPending() || this.expandTask.isRunning()) {
		    	this.expandTask.cancel();
			}
		}
		super.onDestroy();	
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(CacheState.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE_MILLISECS extra, a cached file older than one day counts as
				// stale.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); 
				// Fails at once on a missing or empty filename, without touching storage.
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(CacheState.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation overrides the result: a playlist that loaded fully is still
					// discarded and reported as CANCELLED_LOADING.
					if (this.cancelled || 
						((this.fileTask != null) && this.fileTask.isCancelled()) ||
						((this.expandTask != null) && this.expandTask.isCancelled())) {
						this.setStatus(CacheState.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast goes out, so receivers reading
								// getCurrentPlaylist get the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
				}
				
			}
			else if ("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(CacheState.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistId;
				Playlist expandedPlaylist = null;
				Resources resources;
				boolean saveAfterExpand = false;
				
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id defaults to 0 when absent and must name a string-array resource for
					// getStringArray to succeed.
					int filesResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so SAVE_AFTER_EXPANDING is still read;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A cancel that arrived before expansion reports CANCELLED_EXPANDING and skips
					// the build; the check at the first branch below then sends nothing more.
					if (this.cancelled) {
						this.setStatus(CacheState.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					}
					else if (!(playlist == null)) {
						resources = this.getResources();
						if (resources != null) {
							this.expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (this.expandTask != null) {
								// Retrieve the track URIs, track titles, etc. from the string array resources.
								String[] uris = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata so the expanded playlist
								// keeps its description, image, author and link.
								this.expandTask.description = playlist.description;
								this.expandTask.imageUrl = playlist.imageUrl;
								this.expandTask.author = playlist.author;
								this.expandTask.link = playlist.link;
								expandedPlaylist = this.expandTask.addTracks(uris, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (this.cancelled) {
						// The cancelled request was already reported above.
					}
					else if ((this.expandTask != null) && this.expandTask.isCancelled()) {
						this.setStatus(CacheState.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// The playlist was successfully expanded.
						this.setStatus(CacheState.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						// An error occurred while expanding the playlist.
						this.setStatus(CacheState.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor id.
					this.setStatus(CacheState.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself; a null current playlist or filename ends
				// in ERROR_SAVING.
				this.setStatus(CacheState.SAVING);
				this.savePlaylist(Podcast25718_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand, which sets the cancelled flag.
			}
		}
	}

	/**
	 * Invoked on the application's main UI thread. Called by the system every
	 * time a client explicitly starts the service by calling
	 * {@link android.content.Context#startService}, providing the arguments it
	 * supplied and a unique integer token representing the start request. Do
	 * not call this method directly...
	 * 
	 * @see android.app.Service#onStartCommand
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// If a cancel has been requested, set the cancelled flag and stop the running tasks.
			// This runs on the main thread, so the cancel takes effect without waiting for
			// the worker thread to finish its current request.
			if ("com.mivorio.dev245803.app667300.Podcast25718.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread; the worker thread may be busy with an earlier
				// intent and sees the flag at its next check.
				this.cancelled = true;
				if (this.fileTask != null) {
					this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expandTask != null) {
			    	this.expandTask.cancel();
				}
				// Stopping triggers onDestroy, which cancels any load or expansion still pending
				// or running.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, so onHandleIntent later receives it
		// and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
