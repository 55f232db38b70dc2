/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * keeping the result in a static current playlist that other classes read and replace through the
 * static accessors. Callers start it with an ACTION_* intent and its extras. Each job records its
 * progress as a CacheState, both in a field and in a private SharedPreferences file, so the static
 * getStatus helpers can query it from any context, and it reports the outcome with a broadcast.
 * Expand works on whatever playlist the last load or setCurrentPlaylist left, and can chain a
 * save. Cancel is handled on the main thread in onStartCommand, which flags the loader and builder
 * that the worker thread checks.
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

public class Podcast25720_PlaylistManager extends IntentService {

	// Intent Actions
	public final static String ACTION_ACTION_PREFIX =
			"com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.action.";
	public final static String ACTION_LOAD =
			ACTION_ACTION_PREFIX + "LOAD";
	public final static String ACTION_EXPAND =
			ACTION_ACTION_PREFIX + "EXPAND";
	public final static String ACTION_SAVE =
			ACTION_ACTION_PREFIX + "SAVE";
	public final static String ACTION_CANCEL =
			ACTION_ACTION_PREFIX + "CANCEL";

	// Extras
	public final static String EXTRA_EXTRA_PREFIX =
			"com.mivorio.dev245803.app667300.PlaylistManager.extra.";
	public final static String EXTRA_FILENAME =
			EXTRA_EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID =
			EXTRA_EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
			EXTRA_EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID =
			EXTRA_EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Carries CacheState.name() on error and not-loaded broadcasts, so receivers can tell, for
	 * example, STALE from NOT_FOUND.
	 */
	public final static String EXTRA_STATUS =
			EXTRA_EXTRA_PREFIX + "STATUS";

	// Broadcasts
	public final static String BROADCAST_BROADCAST_PREFIX =
			"com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager.broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR =
			BROADCAST_BROADCAST_PREFIX + "ERROR";
	
	// SharedPreferences file
	public final static String PREFERENCES_PLAYLISTMANAGER =
			"com.mivorio.dev245803.app667300.Podcast25720.PlaylistManager";

	// The current Playlist
	private static Playlist currentPlaylist = null;

	// State
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcasts read this field, while other components
	 * read the persisted copy through getStatus.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy flag this loader from the main thread while
	 * the worker thread uses it; it is replaced on each load and each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by an expand job; onStartCommand and onDestroy cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	public Podcast25720_PlaylistManager() {
		super("Podcast25720_PlaylistManager");	// This will be the name used to identify the worker thread
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Opens the file and, when maxaMS is positive and the stored timestamp is too old or in the
	 * future, marks the file STALE without reading it; otherwise it reads the file and marks it
	 * FRESH. With maxaMS 86,400,000 and a timestamp two days back, age is 172,800,000, so the
	 * status becomes STALE and null is returned. A zero or negative maxaMS skips the age check. If
	 * open reports cancelled or failed, null is returned and the status stays as the caller set
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxaMS) {
		Playlist p = null;
		if (null != (loader = new Playlist.PlaylistLoader())) {
			try {
				// Taken before open, so the time spent opening does not add to the measured age.
				final long now=System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if ( 0 < maxaMS && (age < 0 || age > maxaMS)) {
						setStatus(CacheState.STALE);
					} else {
						p = loader.readPlaylist(this);
						setStatus(CacheState.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND without a stack trace; other I/O errors
				// become ERROR_LOADING.
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Static method that can be called from other methods/classes to query the CacheState
	 * of this Service's most recent or current operation.
	 * @param w Must be a subclass of ContextWrapper such as Application or Activity
	 * @return CacheState - the most recent or current operation's status; CacheState.UNKNOWN
	 * can be returned if there is no information for some reason.
	 */
	static CacheState getStatus(ContextWrapper w) {
		CacheState stateToReturn = CacheState.UNKNOWN;
		SharedPreferences prefs =
				w.getSharedPreferences(PREFERENCES_PLAYLISTMANAGER, Context.MODE_PRIVATE);
	    // Even this might return null, so test for that
	    if (null != prefs) {
	        if (prefs.contains("STATUS")) {
	        	// valueOf accepts only exact CacheState constant names; setStatus stores name(),
	        	// so the values round-trip.
	        	stateToReturn=CacheState.valueOf(
	        			prefs.getString("STATUS",CacheState.UNKNOWN.name()));
	        }
	    }
		return stateToReturn;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a loader that wraps it and announces PLAYLIST_SAVED with the
	 * filename. It sets ERROR_SAVING and sends an error broadcast instead when the playlist is
	 * null, when the filename is null or empty, or when the write throws.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(CacheState.SAVING);
			// Stored in the shared loader field, so a cancel intent can flag it; onDestroy leaves
			// it alone while the status is SAVING.
			if (null != (loader =new Playlist.PlaylistLoader(playlistToSave))) {
				try {
					loader.save(this, filename);
					// Now broadcast the playlist saved message
					setStatus(CacheState.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(CacheState.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(CacheState.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first so broadcasts sent right after see the new state, then persists the
	 * name with commit, which writes synchronously, so a getStatus call made after this returns
	 * sees the same value.
	 */
	private void setStatus(CacheState stateToSet) {
		// Set the instance variable and persist in SharedPreferences
		this.status=stateToSet;
		SharedPreferences prefs =
				getSharedPreferences(PREFERENCES_PLAYLISTMANAGER, Context.MODE_PRIVATE);
	    // Even this might return null, so test for that
	    if (null != prefs) {
	    	SharedPreferences.Editor edit = prefs.edit();
	        if (null != edit) {
	        	edit.putString("STATUS",stateToSet.name());
	        	edit.commit();
	        }
	    }
	}

	// Sends an error broadcast along with the operation's status and user supplied
	// filename and/or playlistID
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so the caller must call setStatus before this to report the right
		// stage.
		i.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistID != null) {
			i.putExtra(EXTRA_PLAYLIST_ID,playlistID);
		}
		sendBroadcast(i);			
	}
	
	/**
	 * Reads the persisted status, so it works from any component without a reference to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper w) {
		return getStatus(w) == CacheState.EXPANDING;
	}
	
	/**
	 * Method can be called to find out whether there is a load operation
	 * in progress or about to start
	 * @param w - ContextWrapper
	 * @return true if a load or expand operation is in progress or about to start
	 */
	static boolean isLoadingOrExpanding(ContextWrapper w) {
		CacheState state = getStatus(w);
		return state == CacheState.LOADING || state == CacheState.EXPANDING;
	}
	
	/**
	 * Method can be called to find out whether there is a save operation
	 * in progress or about to start
	 * @param w - ContextWrapper
	 * @return true if a save or expand operation is in progress or about to start
	 */
	static boolean isSavingOrExpanding(ContextWrapper w) {
		CacheState state = getStatus(w);
		return state == CacheState.SAVING || state == CacheState.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
    @Override
    public void onDestroy() {
        // A save is left to finish: the loader is flagged cancelled only when the last status is
        // not SAVING and the loader is still running or pending.
        if (status != CacheState.SAVING) {
            if (null != loader && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expand that is still running or pending is cancelled whatever the status is.
        if (null != expander &&
        		(expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread for each queued intent in turn, so load, expand and save jobs
        // do not overlap; each job sets its status before any validation, so observers see it as
        // started.
        if (null != intent) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(CacheState.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 1000*60*60*24 = 86,400,000 ms, when the extra is absent;
                // pass zero to accept any age.
                long maxaMS = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS,
                		1000L*60L*60L*24L);	// 1 day
            	if (filename == null || "".equals(filename)) {
            		setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
            	} else {
            		// Now load the playlist
                	Playlist playlist = 
                			loadPlaylist(filename, maxaMS);
                	// Cancellation is checked before the result, so a playlist read just before a
                	// cancel is discarded and CANCELLED_LOADING is reported.
                	if (cancelled || 
                			(loader != null && loader.isCancelled())
                			||
                			(expander != null && expander.isCancelled())
                			) {
                		setStatus(CacheState.CANCELLED_LOADING);
                		broadcastError(filename, null);                		
                	} else if (playlist == null) {
    					Intent i=new Intent();
    					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    					i.addCategory(Intent.CATEGORY_DEFAULT);
    					i.putExtra(EXTRA_STATUS,status.name());
    					i.putExtra(EXTRA_FILENAME,filename);
    					sendBroadcast(i);
                	} else if (playlist != null) {
                		// Only a successful load replaces the shared playlist; the failure paths
                		// of a load keep the previous one.
                		currentPlaylist=playlist;
    					Intent i=new Intent();
    					i.setAction(BROADCAST_PLAYLIST_LOADED);
    					i.addCategory(Intent.CATEGORY_DEFAULT);
    					i.putExtra(EXTRA_FILENAME,filename);
    					sendBroadcast(i);
                	}                		
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(CacheState.EXPANDING);
            	// Snapshot of the shared playlist; if it is null because nothing was loaded or set
            	// yet, the job ends with ERROR_EXPANDING.
            	Playlist playlistToExpand = currentPlaylist;
            	Playlist resultPlaylist = null;
            	String playlistID = null;
            	if (null != playlistToExpand) {
            		playlistID = playlistToExpand.id;
                	final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename disables the chained save; a null one leaves the flag as
                	// given, and savePlaylist then reports ERROR_SAVING.
                	final boolean saveAfterExpanding = 
                			"".equals(playlistFilename) ? false :
                				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	// Checked once before building; a cancel that arrives later is caught through
                	// expander.isCancelled below.
                	if (cancelled) {
                		setStatus(CacheState.CANCELLED_EXPANDING);
                		broadcastError(null, playlistToExpand.id);
                		return;
                	} else if (null != playlistToExpand) {
                		Resources res = getResources();
                		if (null != res) {
                			// The new playlist keeps the current id and title and copies author,
                			// album, artist and genre. Its tracks come from four parallel
                			// string-array resources named by the extras, whose IDs default to 0.
                			expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
                					playlistToExpand.title);
                			if (null != expander) {
                				String[] files = res.getStringArray(filesResID);
                				String[] titles = res.getStringArray(titlesResID);
                				String[] descs = res.getStringArray(descsResID);
                				String[] trackTypes =
                						res.getStringArray(trackTypesResID);
                				expander.author = playlistToExpand.author;
                				expander.album=playlistToExpand.album;
                				expander.artist=playlistToExpand.artist;
                				expander.genre=playlistToExpand.genre;
                				resultPlaylist =
                						expander.addTracks(files, titles, descs, trackTypes).build();
                			}
                		}
                	}
                	// expander.cancel() might have actually been called by time we get to here
                	// so check for that first
                	if (expander != null && expander.isCancelled()) {
                		setStatus(CacheState.CANCELLED_EXPANDING);
                		broadcastError(null, playlistID);
                	} else if (resultPlaylist != null) {
                		// The expanded playlist replaces the shared one before the broadcast, so
                		// receivers calling getCurrentPlaylist see it; a requested save then runs
                		// afterwards on the same worker thread.
                		setStatus(CacheState.EXPANDED);
                		if (null != resultPlaylist) {
                			currentPlaylist=resultPlaylist;
                			Intent i=new Intent();
                			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			i.addCategory(Intent.CATEGORY_DEFAULT);
                			i.putExtra(EXTRA_PLAYLIST_ID,resultPlaylist.id);
                			sendBroadcast(i);                					
                		}
                		if (saveAfterExpanding) {
                			savePlaylist(resultPlaylist, playlistFilename);
                		}
                	} else {
                		setStatus(CacheState.ERROR_EXPANDING);
                		broadcastError(null, playlistID);
                	}
            	} else {
            		// Reached when no playlist was loaded; playlistID is still null, so the error
            		// broadcast carries only the status.
            		setStatus(CacheState.ERROR_EXPANDING);
            		broadcastError(null, playlistID);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Set here and again inside savePlaylist; a null current playlist or a missing
            	// filename ends as ERROR_SAVING.
            	setStatus(CacheState.SAVING);
            	Playlist playlistToSave = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(
						playlistToSave,
						filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null!=intent) {
        	final String action=intent.getAction();
        	// Runs on the main thread as each intent arrives, before it is queued, so a cancel
        	// takes effect while a job is running instead of waiting behind it.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled=true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		// Ends the service, so onDestroy cancels anything still pending; the cancel intent
        		// is still passed to super and reaches onHandleIntent, where it does nothing.
        		stopSelf();
        	}
        }
        return super.onStartCommand(intent,flags,startId);
    }    
}
