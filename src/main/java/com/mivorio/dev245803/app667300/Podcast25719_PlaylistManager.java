/*
 * Loads a playlist from a file, builds an expanded copy of the current playlist from string-array
 * resources, and saves a playlist to a file, reporting each outcome through a broadcast. Intents
 * are queued and handled one at a time on the IntentService worker thread by onHandleIntent, which
 * dispatches on the action. A successful load or expand replaces the static currentPlaylist, which
 * the EXPAND and SAVE actions then read. Each phase is also written as a CacheState name to
 * private SharedPreferences, so other components can poll progress through readStatus. Cancel
 * intents are acted on in onStartCommand, which sets flags the worker checks.
 */
package com.mivorio.dev245803.app667300;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev245803.app667300.Playlist.PlaylistBuilder;
import com.mivorio.dev245803.app667300.Playlist.PlaylistLoader;
import com.mivorio.dev245803.app667300.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25719_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the single "STATUS" key written by setStatus
	 * and read by readStatus.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED  = "com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app667300.Podcast25719.PlaylistManager.broadcast.ERROR";
	
    /**
     * Static, so it outlives any one service instance and is shared with the rest of the package
     * through the getter and setter.
     */
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the persisted status; volatile because onStartCommand and onDestroy run on
     * the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    private volatile PlaylistBuilder expander;
    private volatile PlaylistLoader storage;
    /**
     * Nothing in this class sets it back to false, so once set it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    
    public Podcast25719_PlaylistManager() {
        super("Podcast25719_PlaylistManager");
    }

    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
        return;
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored name that is not a CacheState
     * constant makes valueOf throw IllegalArgumentException.
     */
    static CacheState readStatus(ContextWrapper cw){
    	CacheState res = CacheState.UNKNOWN;
    	
        SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(prefs != null){
        	if(prefs.contains("STATUS")){
        		res = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
        	}
        }
        
    	return res;
    }

    static boolean isExpanding(ContextWrapper cw){
    	return readStatus(cw) == CacheState.EXPANDING;
    }
    
    /**
     * Example: with a stored status of LOADING this returns true, while isSavingOrExpanding
     * returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw){
    	CacheState st = readStatus(cw);
    	return (st == CacheState.LOADING) || (st == CacheState.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw){
    	CacheState st = readStatus(cw);
    	return (st == CacheState.SAVING) || (st == CacheState.EXPANDING);
    }
    
    @Override
    public void onCreate(){
    	super.onCreate();
    	return;
    }
    
    @Override
    public void onDestroy(){
    	// A save in progress is left to finish, so the file is written completely; a running load
    	// is cancelled by setting the loader state directly.
    	if(status != CacheState.SAVING){
	    	if(storage != null){
	    		if(storage.isPending() || storage.isRunning()){
	    			storage.state = LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	
    	if(expander != null){
    		if(expander.isPending() || expander.isRunning()){
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    	return;
    }
    
    /**
     * The field is updated first, then the value is persisted with commit(), which writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(CacheState state){
    	status = state;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(prefs != null){
        	SharedPreferences.Editor editor = prefs.edit();
        	if(editor != null){
        		editor.putString("STATUS", state.name());
        		editor.commit();
        	}
        }
        return;
    }
    
    private void broadcastError(String fileName, String playlistId){
    	Intent broadcast = new Intent();
		broadcast.setAction(Podcast25719_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of failure so receivers can tell which phase failed; the
		// file name and playlist id are added only when non-null.
		broadcast.putExtra(Podcast25719_PlaylistManager.EXTRA_STATUS, status.name()); 
		if(fileName != null){
    		broadcast.putExtra(Podcast25719_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if(playlistId != null){
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
    }
    
    /**
     * Returns null on cancel, loader failure, a stale file, a missing file or an I/O error. On
     * cancel or failure it returns early and the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis){
    	Playlist result = null;
    	
		// Stored in the field rather than a local, so a cancel from onStartCommand or onDestroy
		// can reach this loader while open() is running.
		storage = new PlaylistLoader();
		if(storage != null){
	    	try{
	    		long timestamp = System.currentTimeMillis();
				storage.open(this, fileName);
		       	if(storage.isCancelled() || storage.isFailed()){
		       		return result;
		       	}
				
	    		long ageMillis = timestamp - storage.timestamp;
	    		// Example: with maxAgeMillis 86,400,000 and a file stamped 30 hours ago, ageMillis
	    		// is 108,000,000, so the file is marked STALE and not read. A timestamp in the
	    		// future also counts as stale, and maxAgeMillis of zero or less disables the
	    		// check.
	    		if((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))){
	    			setStatus(CacheState.STALE);
	    		}else{
	    			result = storage.readPlaylist(this);
	    			setStatus(CacheState.FRESH);
	    		}
	    		
	    	} catch(FileNotFoundException e){
	    		setStatus(CacheState.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	        	setStatus(CacheState.ERROR_LOADING);
	        }
		}
    	
    	return result;
    }
    
    private void savePlaylist(Playlist playlist, String fileName){
    	// A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING
    	// plus an error broadcast; only success returns early.
    	if((playlist != null) && (fileName != null) && (!"".equals(fileName))){
	    	setStatus(CacheState.SAVING);
	    	storage = new PlaylistLoader(playlist);
			if(storage != null){
		    	try {
					storage.save(this, fileName);
			    	setStatus(CacheState.SAVED);
			    	if(true){
				        Intent broadcast = new Intent();
						broadcast.setAction(Podcast25719_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    		broadcast.putExtra(Podcast25719_PlaylistManager.EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
			    	}
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    	
    	setStatus(CacheState.ERROR_SAVING);
		broadcastError(fileName, null);
    	
    	return;
    }
    
    /**
     * Runs on the worker thread, one queued intent at a time, so the actions never overlap each
     * other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // gets the data from the passed intent

        if(intent != null){
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(CacheState.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 hours, which is 86,400,000 milliseconds.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
                if((fileName != null) && (!"".equals(fileName))){
                	Playlist temp = loadPlaylist(fileName, maxAgeMillis);
                	// Cancellation is checked after the load returns, so a cancel that arrived
                	// mid-load wins over whatever loadPlaylist produced.
                	if(cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())){
        	    		setStatus(CacheState.CANCELLED_LOADING);
        	    		broadcastError(fileName, null);
                	}else if(temp != null){
                    	if(temp != null){
			    	    	if(true){
					        	Intent broadcast = new Intent();
								broadcast.setAction(Podcast25719_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// currentPlaylist is replaced only when a load succeeds; on
								// failure the previous playlist stays current.
								currentPlaylist = temp;
								
					    		broadcast.putExtra(Podcast25719_PlaylistManager.EXTRA_FILENAME, fileName);
								sendBroadcast(broadcast);
				        	}
                        }
                	}else{
			    		if(true){
				        	Intent broadcast = new Intent();
							broadcast.setAction(Podcast25719_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
				        	// ERROR_LOADING, or still LOADING when the loader itself failed.
				        	broadcast.putExtra(Podcast25719_PlaylistManager.EXTRA_STATUS, status.name()); 
				    		broadcast.putExtra(Podcast25719_PlaylistManager.EXTRA_FILENAME, fileName);
							sendBroadcast(broadcast);
		            	}
                	}
                }else{
		    		setStatus(CacheState.ERROR_LOADING);
		    		broadcastError(fileName, null);
		    	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(CacheState.EXPANDING);

            	// Takes a local copy of the static field, so a concurrent setCurrentPlaylist
            	// cannot swap the playlist during the expansion.
            	Playlist original = currentPlaylist;

            	if(original == null){
            		// nothing loaded that could be expanded
            		setStatus(CacheState.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}

            	String id = null;
		        if(original != null){
		        	id = original.id;
		        }
            	
            	// An absent extra yields 0, and getStringArray throws Resources.NotFoundException
            	// for that id, so callers must supply all four resource ids.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// A null file name passes the empty-string check, so it can still enable saving;
        		// savePlaylist then rejects the null name and reports ERROR_SAVING.
        		final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        		// expand
            	Playlist temp = null;
            	if(cancelled){
    	    		setStatus(CacheState.CANCELLED_EXPANDING);
    	    		broadcastError(null, original.id);
    	    		return;
            	}else if(original != null){
                    final Resources res = getResources();
                    if(res != null){
                    	// The builder takes the original id and title, and the metadata is copied
                    	// over, so the expanded playlist keeps the original's id for receivers.
                    	expander = new PlaylistBuilder(original.id, original.title);
                        if(expander != null){
	                        final String[] files = res.getStringArray(filesResId);
	                        final String[] titles = res.getStringArray(titlesResId);
	                        final String[] descriptions = res.getStringArray(descriptionsResId);
	                        final String[] trackTypes = res.getStringArray(trackTypesResId);
	                        
	                        expander.author = original.author;
	                        expander.imageUrl = original.imageUrl;
	                        expander.description = original.description;
	                        expander.link = original.link;

	        		        temp = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
		        // Catches a cancel issued from onStartCommand while the builder was adding tracks
		        // or building.
		        if((expander != null) && expander.isCancelled()){
    	    		setStatus(CacheState.CANCELLED_EXPANDING);
    	    		broadcastError(null, id);
                }else if(temp != null){
        	    	setStatus(CacheState.EXPANDED);

        	    	if(temp != null){
			    		if(true){
				        	Intent broadcast = new Intent();
							broadcast.setAction(Podcast25719_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The shared playlist is replaced before the broadcast goes out, so a
							// receiver that reads it gets the expanded version.
							currentPlaylist = temp;
							
			        		broadcast.putExtra(Podcast25719_PlaylistManager.EXTRA_PLAYLIST_ID, temp.id);
							sendBroadcast(broadcast);
		                }
                    }
	        		
	        		// Saving happens after the expanded broadcast, so the status moves from
	        		// EXPANDED through SAVING to SAVED or ERROR_SAVING.
	        		if(saveAfterExpanding){
	        			savePlaylist(temp, fileName);
	            	}
                }else{
    	    		setStatus(CacheState.ERROR_EXPANDING);
    	    		broadcastError(null, id);
    	    	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again only when its arguments are valid; otherwise it
            	// moves straight to ERROR_SAVING.
            	setStatus(CacheState.SAVING);

            	Playlist p = currentPlaylist;
        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(p, fileName);
            } else if (ACTION_CANCEL.equals(action)) { 
            	// cancelling is handled in onStartCommand
            } 
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
     * takes effect while the worker is still busy with an earlier intent. The cancel intent is
     * still passed to super, which queues it, and onHandleIntent then ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
    	if(
    			(intent != null) && 
    			(ACTION_CANCEL.equals(intent.getAction()))){
    		cancelled = true;
        	if(storage != null){
        		// cancel the loading process
        		storage.state = LoaderState.CANCELLED;
        	}
        	if(expander != null){
        		// cancel the expanding process
        		expander.cancel();
        	}
        	// Stopping the service leads to onDestroy, which cancels any pending or running loader
        	// and builder again.
        	stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
