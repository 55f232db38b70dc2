/*
 * Runs load, expand and save requests for one static current playlist on a background worker
 * thread, writes each step's CacheState name to private shared preferences, and reports outcomes
 * by broadcast. Loading opens a file through Playlist.PlaylistLoader and returns nothing when the
 * file's timestamp is outside the allowed age. Expanding rebuilds the current playlist with tracks
 * from four string-array resources and can then save it. Cancel requests arrive through
 * onStartCommand on the main thread and set volatile state that the worker checks. Other
 * components read the saved status through the static helpers.
 */
package com.mivorio.dev245803.app667300;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; that is why the fields shared between them
 * are volatile.
 */
public class Podcast25717_PlaylistManager extends IntentService {
	
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT. LOADED and SAVED carry EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID goes with EXPANDED, and NOT_LOADED and ERROR also carry EXTRA_STATUS with
     * the CacheState name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED        = "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED         = "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                  = "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.ERROR";

    /**
     * CANCEL takes effect in onStartCommand before the intent is queued, so it can interrupt work
     * already running on the worker thread.
     */
    public static final String ACTION_CANCEL                    = "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD                      = "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND                    = "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE                      = "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.action.SAVE";
    public static final String EXTRA_PREFIX                     = "com.mivorio.dev245803.app667300.PlaylistManager";
    public static final String EXTRA_FILENAME                   = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * Read with a default of ONE_DAY; a value of zero or less turns off the age check in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                     = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * These four ids name string-array resources for expansion, and each defaults to 0 when the
     * extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	
    /**
     * The int product 1000*60*60*24 is 86,400,000, which is below the int maximum, so it does not
     * overflow before it is widened to long.
     */
    public static final long ONE_DAY = 1000 * 60 * 60 * 24;
    
	/**
	 * Preferences file whose PLAYLIST_STATUS key holds the last CacheState name written by
	 * setStatus.
	 */
	public static final String PLAYLIST_PREFS = "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager";
    public static final String PLAYLIST_STATUS = "STATUS";
    
    /**
     * Static, so the playlist outlives each service instance and can be read by other classes in
     * the same process through the package-private accessors.
     */
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send its
     * name.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    /**
     * Set by a cancel request and not reset anywhere in this class, so later intents handled by
     * the same instance also see it.
     */
    private volatile boolean cancelled;
    
    /**
     * The worker's current loader and builder, kept in fields so the main thread can mark them
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }
    
    /**
     * These checks read the saved preference, not the field, so they show the last status written
     * by any instance, even one that has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final CacheState status = readStatus(cw);
        return status == CacheState.LOADING || status == CacheState.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final CacheState status = readStatus(cw);
        return status == CacheState.SAVING || status == CacheState.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper cw) {
        final CacheState status = readStatus(cw);
        return status == CacheState.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a CacheState constant name.
     */
    static CacheState readStatus(final ContextWrapper cw) {
        CacheState result = CacheState.UNKNOWN;
        
        final SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            result = CacheState.valueOf(prefs.getString(PLAYLIST_STATUS, CacheState.UNKNOWN.name()));
        }
            
        return result;
    }
    
    public Podcast25717_PlaylistManager() {
		super("Podcast25717_PlaylistManager");
	}
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * A cancel marks the running loader and builder cancelled and stops the service. The intent is
     * still passed to super, so it is queued and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * When a save is running the loader is left alone, so the file write can finish. The expander
     * is cancelled in any case.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled.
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
    protected void onHandleIntent(final Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            // Written before any work starts, so isLoadingOrExpanding reports true while the
	            // file is read.
	            setStatus(CacheState.LOADING);
	            
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
	            
	            Playlist result = null;
	            // A null or empty filename skips loading and reports ERROR_LOADING.
	            if (filename != null && !"".equals(filename)) {
	                result = loadPlaylist(filename, maxAge);
	                
	                // If any of the three cancel signals is set, the loaded result is discarded
	                // and CANCELLED_LOADING is reported instead.
	                if (!cancelled && 
	                    (loader == null || !loader.isCancelled()) &&
	                    (expander == null || !expander.isCancelled())) {
	                    if (result != null) {
	                        if (result != null) {            
	                            final Intent broadcast = new Intent();
	                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                            
	                            // The current playlist is set before the broadcast is sent, so
	                            // receivers can read it straight away.
	                            Podcast25717_PlaylistManager.setCurrentPlaylist(result);
	                            
	                            broadcast.putExtra(Podcast25717_PlaylistManager.EXTRA_FILENAME, filename);
	                            sendBroadcast(broadcast);
	                        }
	                    }
	                    else {
	                        // The status that loadPlaylist left, such as STALE or NOT_FOUND, tells
	                        // receivers why nothing was loaded. It stays LOADING if the loader
	                        // failed without throwing.
	                        final Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        broadcast.putExtra(EXTRA_STATUS, status.name());

	                        broadcast.putExtra(Podcast25717_PlaylistManager.EXTRA_FILENAME, filename);
	                        sendBroadcast(broadcast);
	                    }
	                }
	                else {
	                    setStatus(CacheState.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
	            }
	            else {
	                setStatus(CacheState.ERROR_LOADING);
	                broadcastError(filename, null);
	            }
	        }
	        
	        else if (ACTION_EXPAND.equals(action)) {
	            // Expansion works on the current playlist, so a load must have set one first;
	            // otherwise ERROR_EXPANDING is reported with neither extra.
	            setStatus(CacheState.EXPANDING);

	            Playlist expanded = null;
	            final Playlist pl = getCurrentPlaylist();

	            if (pl != null) {
	                String plId = pl.id;
	                
	                // Callers must supply all four resource ids, because each missing one leaves 0
	                // to pass to getStringArray.
	                final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes the empty check here; savePlaylist later rejects it
	                // and reports ERROR_SAVING.
	                final boolean saveAfterExpanding = 
	                    !"".equals(filename) && 
	                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	                // A cancel that arrived before building starts ends the request without
	                // touching resources.
	                if (cancelled) {
	                    setStatus(CacheState.CANCELLED_EXPANDING);
	                    broadcastError(null, plId);
	                    return;
	                }
	                else if (pl != null) { 
	                    final Resources resources = getResources();
	                    if (resources != null) {
	                        // The builder starts from the old playlist's id and title, and the
	                        // description, link, author and image URL are then copied across.
	                        expander = new Playlist.PlaylistBuilder(pl.id, pl.title);

	                        if (expander != null) {
	                            final String[] files = resources.getStringArray(FILES_RES_ID);
	                            final String[] titles = resources.getStringArray(TITLES_RES_ID);
	                            final String[] descriptions = 
	                                resources.getStringArray(DESCRIPTIONS_RES_ID);
	                            final String[] types = resources.getStringArray(TRACK_TYPES_RES_ID);

	                            expander.description = pl.description;
	                            expander.link = pl.link;
	                            expander.author = pl.author;
	                            expander.imageUrl = pl.imageUrl;
	                                
	                            // The four arrays are passed together to addTracks, and build
	                            // produces the new playlist.
	                            expanded = 
	                                expander
	                                    .addTracks(files, titles, descriptions, types)
	                                    .build();
	                        }
	                    }
	                }
	                
	                // Cancellation is checked before the result is used, so a playlist built while
	                // a cancel was arriving is discarded.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(CacheState.CANCELLED_EXPANDING);
	                    broadcastError(null, plId);
	                }
	                else {
	                    if (expanded != null) {
	                        setStatus(CacheState.EXPANDED);
	                        
	                        if (expanded != null) {            
	                            final Intent broadcast = new Intent();
	                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
	                            Podcast25717_PlaylistManager.setCurrentPlaylist(expanded);
	                            
	                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                            sendBroadcast(broadcast);
	                        }
	                        
	                        // The save runs on the same worker thread after the EXPANDED
	                        // broadcast, so receivers get EXPANDED before SAVED or ERROR.
	                        if (saveAfterExpanding) {
	                            savePlaylist(expanded, filename);
	                        }
	                    }
	                    else {
	                        setStatus(CacheState.ERROR_EXPANDING);
	                        broadcastError(null, plId);
	                    }
	                }
	            }
	            else {
	                //No handy reference to a playlist!
	                setStatus(CacheState.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(CacheState.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
	    }
    }
	
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The time is taken before open, so age is measured from when the request began.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader is cancelled or failed, the result stays null and the status is
                // left as LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long timestamp = loader.timestamp;
                    final long age = now - timestamp;
                    
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds maxAge, so STALE is set and null is returned. A timestamp
                    // in the future gives a negative age, which is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(CacheState.STALE);
                    }
                    else {
                        result = loader.readPlaylist(this);
                        status = CacheState.FRESH;
                        setStatus(status);
                    }
                }
            }
            catch (FileNotFoundException e) {
                status = CacheState.NOT_FOUND;
                setStatus(status);
            }
            catch (IOException e) {
                e.printStackTrace();
                status = CacheState.ERROR_LOADING;
                setStatus(status);
            }
        }

        return result;
    }

    private void savePlaylist(final Playlist pl, final String filename) {
        boolean saved = false;
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(CacheState.SAVING);
            
            // Replacing the loader field with one that wraps pl lets onDestroy see it; while the
            // status is SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(pl);
            
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                saved = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    
        // Invalid input and a failed write both end here as ERROR_SAVING with an error broadcast.
        if (saved) {
            setStatus(CacheState.SAVED);
            
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
        }
        else {
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
        
    /**
     * commit writes synchronously, so once this returns the static status helpers on other threads
     * read the new value.
     */
    private void setStatus(final CacheState status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the status currently in the field, so callers call setStatus before this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Podcast25717_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Podcast25717_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
