/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, chosen by intent action, and reports each outcome as a broadcast. Every step records a
 * CacheState both in a volatile field and in private shared preferences, so other components can
 * ask about progress through the static helpers without binding to the service. The playlist last
 * loaded or expanded lives in a static field that expand and save read, so one of those or
 * setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand on the main
 * thread, which flags the running loader or expander while the worker is still busy.
 */
package com.mivorio.dev245803.app667300;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist load, expand and save requests.
 */
public class Podcast25716_PlaylistManager extends IntentService {

    /**
     * Intent actions dispatched by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand and
     * reaches onHandleIntent only as a no-op.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry the status
     * name so listeners can tell failure kinds apart.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager.broadcast.ERROR";
    
    /**
     * Preference file and key holding the name of the last CacheState, written by setStatus and
     * read by getStatus, so the value outlives the service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev245803.app667300.Podcast25716.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    public static final String PARAM_FILENAME = "com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME";
    public static final String PARAM_FILES_RES_ID = "com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = "com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra holding a long age limit in milliseconds; a load without it uses one day, and zero or
     * a negative value turns the staleness check off.
     */
    public static final String PARAM_MAX_AGE = "com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PARAM_STATUS = "com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS";
    public static final String PARAM_PLAYLIST_ID = "com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread; loader is replaced by every load and every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirror of the last value given to setStatus, read by onDestroy and copied into broadcasts.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so a later load or expand in
     * the same instance reports itself cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static so it outlives each service instance; it is shared by the whole process and is not
     * persisted.
     */
    private static Playlist currentPlaylist;

    public Podcast25716_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Podcast25716_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they answer from any
     * context, even when no service instance is running, with the last state written.
     */
    static boolean isExpanding(ContextWrapper context) {
        CacheState state = getStatus(context);
        return (state == CacheState.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        CacheState state = getStatus(context);
        return (state == CacheState.LOADING) || (state == CacheState.EXPANDING);
    }    
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        CacheState state = getStatus(context);
        return (state == CacheState.SAVING) || (state == CacheState.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a CacheState name.
     */
    static CacheState getStatus(ContextWrapper context) {
        CacheState result = CacheState.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            result = CacheState.valueOf(prefs.getString(PREF_STATUS, CacheState.UNKNOWN.name()));
        }
        
        return result;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        /*
         * Cancel any loading in progress. Saving is an exception and is left to finish.
         */
        if (status != CacheState.SAVING) {
            // The loader has no cancel method here, so its state is set directly; the expander
            // below is cancelled whatever the status, including during a save after expanding.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so isLoadingOrExpanding is true for the whole read; a
                // null or empty filename then fails at once without touching the loader.
                setStatus(CacheState.LOADING);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, using the instance flag and
                    // the cancelled state of either worker, and it wins over any playlist that was
                    // read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(CacheState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on success, and the status stays
                                // FRESH as set by loadPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(PARAM_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            /* failed to load a valid playlist - inform listeners */
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells listeners why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, LOADING after a failed open, or FRESH when
                            // readPlaylist returned null.
                            broadcast.putExtra(PARAM_STATUS, status.name());
                            broadcast.putExtra(PARAM_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist that copies the current one's id and metadata
                // and adds tracks from four parallel string-array resources.
                setStatus(CacheState.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // Resource ids default to 0 when absent, and getStringArray is then handed 0.
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String cacheFilename = intent.getStringExtra(PARAM_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false; with the
                    // flag true, savePlaylist(playlist, null) then sets ERROR_SAVING and
                    // broadcasts an error.
                    boolean saveAfterExpanding = ("".equals(cacheFilename) == false) &&
                            intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // The cancel flag is checked before any resources are read, so a cancelled
                    // expand returns without creating an expander.
                    if (cancelled) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before addTracks runs, so a
                            // cancel arriving through onStartCommand can reach it during the
                            // build.
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null) {
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.author = source.author;
                                expander.link = source.link;
                                playlist = 
                                        expander.addTracks(res.getStringArray(filesResId),
                                                res.getStringArray(titlesResId),
                                                res.getStringArray(descriptionsResId),
                                                res.getStringArray(typesResId)).build();
                            }
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancelled expander wins over any built playlist, which is then discarded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(CacheState.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the optional save, which is given
                            // the new playlist directly.
                            currentPlaylist = playlist;
                            broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        } 
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, cacheFilename);
                        }
                    } else {
                        /* error expanding */
                        setStatus(CacheState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);                
                }
            }  else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(CacheState.SAVING);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            } 
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets it interrupt work
        // already running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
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
     * Opens the cached file and reads it only when its timestamp is fresh enough. For example,
     * with a one-day limit of 86400000 and a timestamp two days old, elapsed is 172800000, which
     * exceeds the limit, so the status becomes STALE and null is returned without reading. A
     * timestamp in the future gives a negative elapsed value and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                
                // A cancelled or failed open leaves the status at LOADING and returns null.
                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled or failed: nothing to return
                } else {
                    long elapsed = now - loader.timestamp;
                    if (maxAgeMillis > 0) {
                        if ((elapsed < 0) || (elapsed > maxAgeMillis)) {
                            setStatus(CacheState.STALE);
                        } else {
                            result = loader.readPlaylist(this);
                            setStatus (CacheState.FRESH);
                        }
                    } else {
                        // no stale check
                        result = loader.readPlaylist(this);
                        setStatus(CacheState.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(CacheState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }           
        }
        
        return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(filename, null);            
        } else {
            setStatus(CacheState.SAVING);
            // The save reuses the loader field, wrapping the playlist, so a concurrent onDestroy
            // sees a saving loader and, because status is SAVING, leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    // SAVED and the saved broadcast follow only a save call that threw nothing; an
                    // IOException gives ERROR_SAVING and an error broadcast naming the file.
                    setStatus(CacheState.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PARAM_FILENAME, filename);
                    sendBroadcast(broadcast);            
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(CacheState.ERROR_SAVING);     
                    broadcastError(filename, null);
                }        
            }      
        }
    }

    /**
     * Updates the field and the persisted value together; commit writes synchronously, which is
     * acceptable here because setStatus runs on the worker thread except from no other caller.
     */
    private void setStatus(CacheState status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at call time, so callers set the failure status before
        // calling; the filename and playlist id are added only when they are non-null.
        broadcast.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);    
    }
}
