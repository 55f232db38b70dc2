/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads and system-sound
 * actions through AudioService, AudioCacheService, SetRingtoneService and
 * Podcast25717_PlaylistManager. onCreate builds the playlist from resource arrays or asks the
 * manager to load it. onStart binds both services and registers four receivers; onStop saves,
 * cancels the sync, unbinds and unregisters. The two ServiceConnection objects hand the playlist
 * to the player and the cache to the adapter, then start CacheSyncTask, which reconciles cache
 * records with storage and player state off the UI thread. Shared state: the playlist, both
 * service references, pending permission ids and the track-info fields the dialogs read.
 */
package com.mivorio.dev245803.app667300;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast25717 extends MivorioActivity 
		implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Registered in onStart with a filter for exactly the two SetRingtoneService actions tested
	 * here, and unregistered in onStop, so it only receives broadcasts while the activity is
	 * started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.mivorio.dev245803.app667300.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
	}

	/**
	 * Turns AudioCacheService broadcasts into list redraws, auto-play starts, toasts and cache
	 * re-syncs. The receiver is registered in onStart, after onCreate has assigned recyclerView,
	 * so the field is set whenever a broadcast arrives here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    		// A status change of any item can alter a row's download or play badge, so the
	    		// whole list is redrawn rather than one row.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
	        } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action) ||
        			"com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	        	// The source URL is the key that ties a download to a playlist row. A finished
	        	// download for a URL that is not in this playlist gives index -1 and is ignored.
	        	String urlString = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
	        	if (urlString != null && urlString.length() > 0) {
		        	int index = -1;
		        	if (playlist != null) {
		        		index = playlist.indexOfUri(urlString);
		        	}
		        	if (index != -1) {
		        		// AUTOPLAY is true for the Download-and-play context entry (group 11) when
		        		// it goes through a service intent, and false for plain Download (group
		        		// 12), so only the former starts playback here.
		        		boolean autoPlay = intent.getBooleanExtra(
		        				"com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
				        if (autoPlay) {
				        	// The bound service is given this playlist first, so that TRACK_INDEX
				        	// in the intent below is read against this playlist's order and not
				        	// against whatever list the player held before.
				        	if (audioService != null) {
				        		audioService.setPlaylist(playlist);
				        		audioService.playerType = 2;
				        		audioService.setAutoPlay(true);
				        	}
				        	// Sent even when the service is not bound yet; startService creates it
				        	// if needed and the PLAY intent carries the index and player type on
				        	// its own.
				        	Intent serviceIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY",
				        			null, Podcast25717.this, AudioService.class);
					        serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", index);
					        serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
					        startService(serviceIntent);
					        // bindAudioService returns at once when the service is already bound
					        // or a bind is in progress, so calling it after every download does
					        // not bind twice.
					        bindAudioService();
				        }
		        	}
	        	}
	        } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
	        	// Only deletions of URLs in this playlist produce a toast; deletions triggered
	        	// from other screens for other lists pass silently.
	        	String urlString = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
	        	if (urlString != null && urlString.length() > 0) {
	        		if (playlist != null) {
	        			int index = playlist.indexOfUri(urlString);
	        			if (index != -1) {
		        			Toast.makeText(Podcast25717.this,
		        					R.string.downloaded_file_deleted,
		        					Toast.LENGTH_LONG).show();
	        			}
	        		}
	        	}
	        } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
	        	String fileName = intent.getStringExtra(
	        			"com.mivorio.dev245803.app667300.extra.FILENAME");
	        	// LOADED is matched against CACHE_FILE_NAME, the same name cacheConnection passes
	        	// to the cache service on connect. Only once that load is reported are the cache
	        	// records re-synced and the rows redrawn.
	        	if (fileName != null && fileName.equals(CACHE_FILE_NAME)) {
	        		startCacheSync();
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
	        	}
	        } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)) {
	        } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
	    		// An ERROR broadcast without a message, or with an empty one, shows nothing.
	    		String errorMessage = intent.getStringExtra(
	    				"com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
	    		if (errorMessage != null && errorMessage.length() > 0) {
		    		Toast.makeText(Podcast25717.this,
		    				errorMessage,
		    				Toast.LENGTH_LONG).show();
	    		}
	        }
		}
	}
	
	/**
	 * Background pass over the playlist that corrects each item's cache record. doInBackground
	 * returns true when it changed at least one record, and onPostExecute then redraws the list on
	 * the UI thread. startCacheSync and onStop cancel it, and both loops stop at the next item
	 * after a cancel.
	 */
	final class CacheSyncTask 
			extends AsyncTask<Object, Object, Boolean> {
	    public CacheSyncTask() {
	    }

	    /**
	     * Runs off the UI thread and reads the outer fields playlist, audioService and
	     * audioCacheService; a null playlist or cache service gives false and no redraw.
	     */
	    protected Boolean doInBackground(Object... params) {
	        boolean result = false;
	        // The playlist is copied into a local, so a playlist broadcast that replaces the field
	        // during the pass does not switch lists halfway through the loop.
	        Playlist playlist = Podcast25717.this.playlist;

	        if (playlist != null && audioCacheService != null) {
	            // Both storage checks are made once per pass and reused for every item, not once
	            // per item.
	            boolean storageMounted = StorageChecker.isAvailable();
	            boolean enableAutoDownload = StorageChecker.canDownload();

	            if (audioService != null) {
	                // The player's current track only counts when the player holds this same
	                // playlist; otherwise AudioItem.empty() is compared instead, and for the same
	                // reason every isCurrentTrack test below is gated on playerIsCurrentPlaylist.
	                boolean playerIsCurrentPlaylist = 
	                        playlist.isSamePlaylist(audioService.getPlaylist());
	                AudioItem currentTrack = playerIsCurrentPlaylist ?
	                        audioService.getCurrentItem() : AudioItem.empty();

	                int count = playlist.size();
	                // Checking isCancelled in the loop condition lets cancel(true) end the pass
	                // between items.
	                for (int index = 0; 
	                        index < count && !isCancelled(); 
	                        index++) {
	                    AudioItem item = playlist.getItem(index);
	                    if (item != null) {
	                        String uriString = item.uri;
	                        boolean isCurrentTrack = item.isSameAs(currentTrack);

	                        if (audioCacheService.isCached(uriString)) {
	                            CacheItem cacheItem = 
	                                    audioCacheService.getItem(uriString);
	                            // A record marked complete whose file is gone is demoted to
	                            // incomplete. If storage is not mounted, storageMounted is false,
	                            // so every complete record in the list is demoted in one pass.
	                            if (cacheItem.complete) {
	                                boolean fileCached = storageMounted &&
	                                        hasCachedFile(uriString);
	                                if (!fileCached) {
	                                    audioCacheService.setComplete(
	                                            uriString, false);
	                                    result = true;
	                                }
	                            }
	                            CacheItem.CacheState status =
	                                    cacheItem.state;
	                            // Queued items get a download request only when auto download is
	                            // allowed, and never for items that are not downloadable or are
	                            // live streams.
	                            if (enableAutoDownload &&
	                                    status == CacheItem.CacheState.QUEUED) {
	                                if (item.isDownloadable() &&
	                                        !item.type.isLiveStream()) {
	            	    					audioCacheService.requestDownload(
	            	    							item.uri,
	            	    							false, false);
	                                }
	                            } else if ((status == CacheItem.CacheState.PLAYING ||
	                                    status == CacheItem.CacheState.STREAMING) &&
	                                    (!playerIsCurrentPlaylist || !isCurrentTrack)) {
	                                // A PLAYING or STREAMING record left on a track the player is
	                                // not on is reset to STOPPED. Example: track 3 was PLAYING and
	                                // the player moved to track 4, so track 3 becomes STOPPED and
	                                // track 4 is set from the player below.
	                                audioCacheService.setStatus(uriString, 
	                                        CacheItem.CacheState.STOPPED);
	                                result = true;
	                            }
	                        }
	                        
	                        // This runs whether or not the item passed the isCached check, so the
	                        // current track always gets a STREAMING, PLAYING or PAUSED record from
	                        // the live player state; a stopped player leaves it unchanged.
	                        if (playerIsCurrentPlaylist && isCurrentTrack) {
	                            if (audioService.isPlaying()) {
	                                if (audioService.isStreaming()) {
	                                    audioCacheService.setStatus(
	                                            uriString, 
	                                            CacheItem.CacheState.STREAMING);
	                                    result = true;
	                                } else {
	                                    audioCacheService.setStatus(
	                                            uriString, 
	                                            CacheItem.CacheState.PLAYING);
	                                    result = true;
	                                }
	                            } else if (audioService.isPaused()) {
	                                audioCacheService.setStatus(uriString, 
	                                        CacheItem.CacheState.PAUSED);
	                                result = true;
	                            }
	                        }
	                    }
	                }
	            } else {
	                // Without a bound audio service only the completeness check runs; play states
	                // cannot be checked against a player, so they are left as they are.
	                int count = playlist.size();
	                for (int index = 0; 
	                        index < count && !isCancelled(); 
	                        index++) {
	                    AudioItem item = playlist.getItem(index);
	                    if (item != null) {
	                        String uriString = item.uri;
	                        if (audioCacheService.isCached(uriString)) {
	                            CacheItem cacheItem = 
	                                    audioCacheService.getItem(uriString);
	                            if (cacheItem.complete) {
	                                boolean fileCached = storageMounted &&
	                                        hasCachedFile(uriString);
	                                if (!fileCached) {
	                                    audioCacheService.setComplete(uriString, false);
	                                    result = true;
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        }

	        return new Boolean(result);
	    }
	    
	    protected void onCancelled() {
	    }

	    /**
	     * A cancelled task does not redraw, and the list is only notified when at least one record
	     * was changed.
	     */
	    protected void onPostExecute(Boolean result) {
	        if (!isCancelled()) {
	            if (result) {
	                if (recyclerView != null) {
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
	                }
	            }
	        }
	    }
	}

    /**
     * Adopts playlists published by Podcast25717_PlaylistManager. LOADED and EXPANDED take the
     * manager's current playlist, NOT_LOADED falls back to expanding from resources, and an
     * expansion error clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Computed before the playlist field is replaced, against the old list: true when
	        	// the service has no playlist or holds the same one, false when no service is
	        	// bound. Only when true is the new list pushed to the player below.
	        	boolean serviceFollowingSavedPlaylist = audioService != null ?
	        			(audioService.getPlaylist() != null ?
	        					(audioService.getPlaylist()).isSamePlaylist(playlist) :
	        					true) :
	        					false;
	        	// Repeat mode is forced to OFF and the play order taken from getPlaybackOrder,
	        	// overriding whatever the loaded file carried.
	        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	        	Playlist.PlayOrder playOrder = getPlaybackOrder();
				Playlist savedPlaylist = Podcast25717_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// The sync runs before bindAdapter, so the rows first drawn already carry the
					// player's current index and player state.
					syncPlaylistWithService(playlist);
					bindAdapter();
					// Re-saves the adopted list under the same JSON file name and republishes it
					// as the manager's current playlist.
					savePlaylist();
					// serviceFollowingSavedPlaylist is false whenever audioService was null, so
					// the dereference here only happens with a bound service.
					if (serviceFollowingSavedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}	        	
	        } else if ("com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// Expansion is started with SAVE_AFTER_EXPANDING set, so the EXPANDED branch below
	        	// does not call savePlaylist itself.
	        	expandPlaylist();
	        } else if ("com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Same three-way test as the LOADED branch: no service gives false, a service
	        	// without a playlist gives true, otherwise isSamePlaylist decides.
	        	boolean serviceFollowingExpandedPlaylist = audioService != null ?
	        			(audioService.getPlaylist() != null ?
	        					(audioService.getPlaylist()).isSamePlaylist(playlist) :
	        					true) :
	        					false;
	        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	        	Playlist.PlayOrder playOrder = getPlaybackOrder();
				Playlist playlist2 = Podcast25717_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncPlaylistWithService(playlist);
					bindAdapter();
					if (serviceFollowingExpandedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner started by expandPlaylist is removed even when the manager has no
				// current playlist to hand over.
				hideRefreshProgress();
	        } else if ("com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// A missing STATUS extra leaves the spinner as it is.
	        	String statusString = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS");
	        	if (statusString != null) {
	        		// valueOf throws IllegalArgumentException for a name that is not a
	        		// CacheState constant. Only ERROR_EXPANDING clears the refresh progress.
	        		CacheState status = CacheState.valueOf(statusString);
	        		switch (status) {
		        		case ERROR_EXPANDING: {
		        			hideRefreshProgress();
		        			break;
		        		}
		        		default: {
		        			break;
		        		}
	        		}
	        	}
	        }
		}
	}
    
	/**
	 * -1 means not yet looked up; onCreate replaces it with ActivityIndexHelper.findActivityIndex,
	 * and the share actions pass it to getActivityTitle for the fallback text.
	 */
	int themeColor = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Static, so one value is shared by every instance; it gates the Download and
     * Download-and-play context entries (groups 11 and 12).
     */
    private static boolean offlineCacheEnabled = false;
    /**
     * True when the track resources describe a list the manager must expand. It decides whether
     * onRestart reloads and onStop saves through the manager, and is carried across recreation as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item; while null, showRefreshProgress
     * can only mark the spinner as pending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once refreshMenuItem is found; saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved and restored so a recreated dialog reopens at the
     * same place; reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by setTrackInfoFields, saved and restored through the
     * bundle, and shown by onPrepareDialog, where a null or empty value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before the progress dialog is shown and cleared
     * when the fetch ends, fails or is cancelled. It is saved as "GettingTrackInfo" so a pending
     * fetch survives recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    Cancellable trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed; isNewErrorHtml compares against it
     * so that stream is not fetched again. volatile makes a write from the fetch callback visible
     * to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be shown; the dialog's OK button and cancel clear it,
     * and it is saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
	
	/**
	 * File name handed to the cache service on connect; the LOADED broadcast carrying this same
	 * name triggers a cache re-sync.
	 */
	private static final String CACHE_FILE_NAME = "Podcast25717_cache.dat";
	/** Refresh playlist once a day */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000;
	
    /**
     * Ids for the managed dialogs; showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * all switch on them.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Supplies the audio_main layout to the base class, which inflates it before onCreate looks up
	 * the recycler view.
	 */
	@Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }
	
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared navigationHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    
    /**
     * Gets the parent activities for this activity from a string array resource
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns string indicating the type of the current activity for analytics
     * @return analytics string
     */
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast";
    }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * -1 means no swatch colour was found, so the previous toolbarColor is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int alphaTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

    /**
     * Keys into the activity's own preferences: savePreferences writes all three and bindAdapter
     * reads LIST_INDEX_KEY to restore the scroll position.
     */
    static final String PLAYER_STATE_KEY = "playerState";
    static final String LIST_INDEX_KEY = "listIndex";
    static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";

 	/**
 	 * Menu group (1 ringtone, 2 notification, 3 alarm) and playlist position carried across the
 	 * permission dialogs, the system permission prompt and the settings screen; -1 means nothing
 	 * is pending. The group also serves as the permission request code.
 	 */
 	private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * The list this screen shows; replaced by manager broadcasts, or by the service's own instance
     * when the connected player already holds the same playlist.
     */
    private Playlist playlist;
    private CacheListing adapterSource;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private int toolbarColor;
    /**
     * Last status message, kept even if the title view is not found, and saved as "StatusText" so
     * it is shown again after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Bound is set by cacheConnection on connect; binding is set when bindService is called.
     * Either one makes onStart skip a second bind and makes onStop unbind.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace the text instead of
     * queuing a toast per tap.
     */
    private Toast statusToast = null;
	private int defaultTrackIndex = -536870913;
	// Starts the first track once the playlist and the player are both ready
	private boolean pendingRefresh;

	private int defaultSeekPosition = -536870913;
    /**
     * audioServiceBinding is set when bindService is called and audioServiceBound when the
     * connection arrives; bindAudioService checks both so it does not issue a second bind, and
     * onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Gate the ringtone, notification and alarm groups (1, 2, 3) in onContextItemSelected; a
     * disabled group does nothing when chosen.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * shareEnabled gates the Share context entry and its handler; showShareAction decides whether
     * the toolbar share item stays and is pinned as an action.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Created with the activity on the thread that constructs it; fetch callbacks post dialog and
     * status work through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * On connect the binder is unwrapped to the service. If the player already holds a non-empty
     * list that isSamePlaylist to this one, the screen adopts the player's instance so both share
     * current index and state; a player with no list, or an empty one, is given this list. A
     * player on a different non-empty list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			// The cast assumes the binder is a ServiceBinder whose serviceReference holds an
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) rawBinder)
					.serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Something is playing, if it's this playlist, connect to it
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) 
                                recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.setPlaylist(servicePlaylist);
	                    }
					}
				} else {
					// The service has no playlist yet, hand it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
			    // Cache states depend on what the player is doing, so a sync is started as soon as
			    // the player is known.
			    startCacheSync();
				// A pending first-track start that bindAdapter could not run without a service is
				// carried out here.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Rebuilds the menu so goto_current_track's visibility is recomputed with the service
			// available.
			supportInvalidateOptionsMenu();
		}

		/**
		 * On disconnect should reset bound flag to false
		 */
		@Override
		public final void onServiceDisconnected(ComponentName classname) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			audioServiceBound = false;
		}
	};

    /**
     * On connect the cache service gets CACHE_FILE_NAME (its LOADED broadcast triggers another
     * sync), the player's auto play is re-enabled when it holds this playlist, the adapter
     * receives the cache, and a sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
            audioCacheService = 
                    (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.playAudio(CACHE_FILE_NAME);
            if (audioService != null && playlist != null && 
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            PlaylistAdapter adapter = 
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
	        startCacheSync();
		}

		/**
		 * On disconnect should reset bound flag to false
		 */
		@Override
		public final void onServiceDisconnected(ComponentName classname) {
            // The adapter loses the cache, so rows stop reading state from a service that is gone.
            cacheServiceBound = false;
            adapterSource = null;
            PlaylistAdapter adapter = 
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheListing) null);
            }
		}
	};

    /**
     * Each run flips currentTimeView between visible and invisible; RepeatingTask decides how
     * often it runs. Nothing happens while the time view has not been looked up.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Cancels any running pass before starting a new one, so at most one task is referenced. A
     * cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old pass does not
     * redraw.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }
    
    /**
     * Copies the player's position into the seek bar and time label, then reposts itself after
     * 1000 ms, but only while the player is playing, so the updates stop on pause or stop. A
     * position of -1 shows "0:00"; prepareTrackInfo removes pending runs.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
		            if (position != -1) {
		                seekBar.setProgress(position);
		                setCurrentTimeText(TimeFormatter.formatTime(position));
		            } else {
		                seekBar.setProgress(position);
		                setCurrentTimeText("0:00");
		            }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
	
	/**
	 * True only for a non-null value that differs from lastBadHtml. Example: lastBadHtml "s" gives
	 * false for "s", true for "t", and false for null.
	 */
	private boolean isNewErrorHtml(String html) {
		boolean result = false;
		
		if (html != null && !html.equals(lastBadHtml)) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * The text is stored before the view lookup, so onSaveInstanceState can save it even when no
	 * view was found. The view is looked up lazily because playTrack and onStop reset
	 * trackTitleView to null.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

    /**
     * Same lazy lookup as setStatusText, for the time_current view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Marks the index as current on the playlist, reads the item through the adapter and, only if
     * both the item and a bound service exist, sends the PLAY action with the index. Without a
     * service nothing plays; pendingRefresh lets onServiceConnected start track 0 later.
     */
    private void playTrack(int index) {
        AudioItem currentItem = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(index);
        }

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX",
            		index);
            // The cache's saved progress becomes SEEK_TO so playback resumes where it stopped.
            // Example: progress 0 after a Rewind gives SEEK_TO 0; a negative value adds no extra
            // and the player decides the start.
            if (audioCacheService != null) {
                int offset = audioCacheService.getProgress(
                        currentItem.uri);
                if (offset >= 0) {
                    serviceIntent.putExtra(
                            "com.mivorio.dev245803.app667300.extra.SEEK_TO",
                            offset);
                }
            }
            startService(serviceIntent);
            // Forces setStatusText to look the view up again on its next call.
            trackTitleView = null;
            // If the service is not bound yet, do so now
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(serviceIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the player and the playlist, then writes its name under "REPEAT_MODE" in
     * a named preferences file with commit, which writes synchronously. A null or empty toastText,
     * as passed by the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
            String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev245803.app667300.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", 
                            Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(toastText);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Sets the item as the system ringtone, notification or alarm sound.
     * 
     * @param itemIndex Index of item in Playlist
     * @param soundType RingtoneManager.TYPE_ constant indicating Ringtone,
     *     Notification, or Alarm
     */
    @SuppressLint("NewApi") 
    private void setAsSystemSound(int itemIndex, int soundType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, then the phone test; each failure shows its own toast and stops there.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Set as sound is not valid for a live stream
                        Toast.makeText(this,
                        		getString(
                        				R.string.unable_to_set_live_stream,
                        				getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // onCellular stays true unless TelephonyManager reports PHONE_TYPE_NONE.
                        // Example: a device with no phone radio may set a notification or alarm
                        // sound, but a ringtone request gets the unable_to_set_ringtone_on_wifi
                        // toast.
                        boolean onCellular = true;
                        TelephonyManager tm = (TelephonyManager)
                                getSystemService(TELEPHONY_SERVICE);
                        if (tm != null && 
                                tm.getPhoneType() == 
                                TelephonyManager.PHONE_TYPE_NONE) {
                            onCellular = false;
                        }
                        if (onCellular || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type; its RINGTONE_SET or ERROR broadcast goes to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.mivorio.dev245803.app667300.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(
                                    "com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
            		getString(
            				R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; every caller in this class passes one of the three constants.
     */
    private String getSoundTypeName(int soundType) {
        String result = null;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
            	result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
            	result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
            	result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
            }
        }

        return result;
    }
    
    /**
     * True only when the cache service is bound, the URL is non-empty, and the path the cache
     * reports for it exists on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String urlString) {
        boolean result = false;
        
        if (audioCacheService != null) {
            if (urlString != null && urlString.length() > 0) {
                // See if the media file is actually in the cache
                String path = audioCacheService.getFilePath(urlString);
                File songFile = new File(path);
                if (songFile.exists()) {
	        		result = true;
                }
            }
        }
        
        return result;
    }

    /**
     * Publishes an empty playlist shell (folder, manual mode, play order, repeat OFF, episode
     * activity) as the manager's current playlist before starting the EXPAND service call. The
     * manager reports back through PLAYLIST_EXPANDED or ERROR, which clear the spinner shown here.
     */
    private void expandPlaylist() {
        // Expand the file/folder spec into a playlist
        Intent intent = new Intent(
                "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.action.EXPAND",
                null, 
                getApplicationContext(), 
                Podcast25717_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast25717/podcast_playlist_667300_245803_25717";
        builder.mode = Playlist.PlaylistMode.MANUAL;
        builder.playOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25717_Episode";

        Podcast25717_PlaylistManager.setCurrentPlaylist(builder.build());
        
        // Pass the resource ID's of the arrays to the PlaylistManager service, it
        // will do the expansion work
        intent.putExtra(
                "com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25717_track_files);
        intent.putExtra(
                "com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25717_track_titles);
        intent.putExtra(
                "com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25717_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25717_track_types);
        intent.putExtra(
                "com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME",
                "Podcast25717_playlist.json");
        intent.putExtra(
                "com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
    
    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age; it answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand from resources.
     * onCreate passes 0 or one day, onRestart one day.
     */
    private void loadPlaylist(long refreshTimeoutInMs) {
        Intent intent = new Intent(
                "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.action.LOAD",
                null, 
                this, 
                Podcast25717_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME",
                "Podcast25717_playlist.json");
        intent.putExtra(
        		"com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS",
        			refreshTimeoutInMs);
        startService(intent);
    }
    
    /**
     * Stores the pending group and position, then either acts at once when storage permission is
     * already granted, or asks for it with the group as request code so onRequestPermissionsResult
     * knows which sound to set. When the platform says a rationale is due, an explanation dialog
     * comes first; declining or cancelling it clears the pending pair.
     */
    private void ensureStorageAccess(int menuId, int itemId) {
        this.pendingGroupId = menuId;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingGroupId still equals menuId here, so the request
                                        // code matches the case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Podcast25717.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroupId);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Do nothing
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                    default: {
                                        // Do nothing
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Do nothing
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuId);
                // result handled in onRequestPermissionsResult
            }
        } else {
            // Permission has already been granted
            switch (menuId) {
	            // Groups 1, 2 and 3 map to ringtone, notification and alarm; any other group sets
	            // nothing but still clears the pending pair.
	            case 1: {
	            	setAsSystemSound(itemId,
	                        RingtoneManager.TYPE_RINGTONE);
	                break;
	            }
	            case 2: {
	            	setAsSystemSound(itemId,
	                        RingtoneManager.TYPE_NOTIFICATION);
	                break;
	            }
	            case 3: {
	            	setAsSystemSound(itemId,
	                        RingtoneManager.TYPE_ALARM);
	                break;
	            }
	        	default: {
	        		break;
	        	}
	        }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult checks canWriteSettings again and, if allowed, continues to
     * ensureStorageAccess with the saved group and position.
     */
    private void requestSettingsPermission(int menuId, int itemId) {
        this.pendingGroupId = menuId;
        this.pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app667300"));
                                startActivityForResult(intent, 50);
                                // onActivityResult handles the rest
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Do nothing
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                            }
                            default: {
                                // Do nothing
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Do nothing
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
    }
    
    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument; back or
     * an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String text,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 (M) the WRITE_SETTINGS permission has no runtime check, so the result is true;
     * from M on it is Settings.System.canWrite.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                result = true;
            }
        } else {
            result = true;
        }

        return  result;
    }

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track and player state when it is playing the same playlist.
	 */
	private void syncPlaylistWithService(Playlist expandedPlaylist) {
	    if (audioService != null && expandedPlaylist != null) {
	    	Playlist servicePlaylist = audioService.getPlaylist();
	        if (servicePlaylist != null) {
	        	Playlist.prepare();
	        	// A player list equal to the current playlist field skips the index search. A
	        	// player list that is not the same playlist as the new one returns early, so the
	        	// player keeps its own list and is not handed this one.
	        	if (!servicePlaylist.isEqualTo((Object)playlist)) {
	        		if (!servicePlaylist.isSamePlaylist(expandedPlaylist)) {
	        			return;
	        		}
	        		// The player's saved index is kept when the item at that index is still the
	        		// item being played; otherwise the played item is searched for in the new
	        		// list, first by equality and then by URI. Example: the player is on X at
	        		// index 4, and the new list has X at index 2, so index 2 becomes current.
	        		int currentSavedIndex = servicePlaylist.getCurrentIndex();
	        		if (currentSavedIndex == -1 ||
	        				!AudioItem.areSame(
		        					servicePlaylist.getItem(
		        							currentSavedIndex),
		                            audioService.getCurrentItem())) {
		        		AudioItem currentItem = audioService.getCurrentItem();
		        		if (currentItem != null) {
		        			currentSavedIndex = expandedPlaylist.indexOf(currentItem);
		        			if (currentSavedIndex == -1) {
		        				currentSavedIndex = expandedPlaylist.indexOfUri(currentItem.uri);
		        			}
		        		} else {
		        			currentSavedIndex = -1;
		        		}
	        		}
	        		// An index of -1, or one outside the new list, leaves the new list's own
	        		// current index unchanged.
	        		if (expandedPlaylist.isValidIndex(currentSavedIndex)) {
	        			expandedPlaylist.setCurrentIndex(currentSavedIndex);
	        		}
	        	}
	            // The player state is copied whenever the service has any list.
	            // onCreateContextMenu2 reads playlist.playerState to decide between Play, Pause and
	            // Stop.
	            expandedPlaylist.playerState = audioService.getPlayerState();
	        }
	        // Reached when the player had no list, when its list equalled the current field, or
	        // when it was the same playlist.
	        audioService.setPlaylist(expandedPlaylist);
	        audioService.playerType = 2;
	    }
	}

	/**
	 * Binds with a START intent carrying player type 2; onServiceConnected sets audioServiceBound,
	 * and the two flags keep overlapping calls from binding twice.
	 */
	private void bindAudioService() {
		// Attempt to bind audio service
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent serviceStart = new Intent(
			        "com.mivorio.dev245803.app667300.audio.action.START",
					null, this, AudioService.class);
			serviceStart.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 
			        2);
			bindService(serviceStart, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * First call creates the adapter with the playlist and whatever cache service is bound (null
	 * is allowed; cacheConnection supplies it later); later calls swap the playlist and cache into
	 * the existing adapter. The scroll position stored by savePreferences is then restored.
	 */
	private void bindAdapter() {
		if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
		        recyclerView.setAdapter(
		                new PlaylistAdapter(
		                Podcast25717.this,
		                this,
		                this,
		                playlist,
		                audioCacheService,
		                R.layout.podcast_list_row_podcast25717));
    		} else {
    		    PlaylistAdapter adapter = 
    		            (PlaylistAdapter)recyclerView.getAdapter();
    		    if (adapter != null) {
    		        adapter.setPlaylist(playlist);
    		        if (audioCacheService != null) {
    		            adapter.setCache(audioCacheService);
    		        }
    		    }
    		}
		    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		    if (preferences != null) {
		    	int scrollPosition = preferences.getInt(LIST_INDEX_KEY, 0);
		    	if (layoutManager != null) {
		    		layoutManager.scrollToPosition(scrollPosition);
		    	}
		    }
		    if (pendingRefresh) {
		        if (playlist != null && audioService != null) {
		            boolean serviceFollowsPlaylist = 
		                    playlist.isSamePlaylist(audioService.getPlaylist());
	                // && binds tighter than ||, so this reads "stopped, or paused on another
	                // list". Example: paused on this playlist starts nothing; paused on another
	                // list plays track 0. Without a service pendingRefresh stays set for
	                // onServiceConnected.
	                if (audioService.isStopped() ||
	                        audioService.isPaused() && !serviceFollowsPlaylist) {
	                    playTrack(0);
	                }
	                pendingRefresh = false;
		        }
		    }
		} 
	}
	
	/**
	 * Publishes this playlist as the manager's current one before starting SAVE, so the service
	 * saves this instance; the resulting PLAYLIST_SAVED broadcast changes nothing on this screen.
	 */
	private void savePlaylist() {
	    Intent intent = new Intent(
	            "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.action.SAVE",
	            null, this, Podcast25717_PlaylistManager.class);
	    intent.putExtra(
	            "com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME",
	            "Podcast25717_playlist.json");
        Podcast25717_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
	}

	/**
	 * True only with a bound service whose list is the same playlist as this one; prev, next and
	 * AudioServiceReceiver rely on it.
	 */
	private boolean isPlayingThisPlaylist() {
	    return audioService != null && 
	            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private Playlist.PlayOrder getPlaybackOrder() {
	    Playlist.PlayOrder result = Playlist.PlayOrder.SEQUENTIAL;
	    
	    if (result == null) {
	        if (playlist != null) {
	            result = playlist.playOrder;
	        } else if (audioService != null) {
	            result = audioService.getPlayOrder();
	        } else {
	            result = Playlist.PlayOrder.SEQUENTIAL;
	        }
	    }
	    
	    return result;
	}
	
	/**
	 * Stores the first fully visible row (RecyclerView.NO_POSITION, for example on an empty list,
	 * becomes 0), plus the player state name and current index when a playlist exists. Nothing is
	 * written until layoutManager exists.
	 */
	private void savePreferences() {
	    if (layoutManager != null) {
	        int firstCompletelyVisibleItemPosition = 
	                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor prefsEditor = prefs.edit();
	            if (prefsEditor != null) {
	            	prefsEditor.putInt(LIST_INDEX_KEY, firstCompletelyVisibleItemPosition);
			    	if (playlist != null) {
			    		prefsEditor.putString(
			    				PLAYER_STATE_KEY, playlist.playerState.name());
			    		prefsEditor.putInt(CURRENT_TRACK_INDEX_KEY,
			    				playlist.getCurrentIndex());
			    	}
	                prefsEditor.commit();
	            }
	        }
	    }
	}
	
	/**
	 * Called by the fetch callbacks when details arrive. Request state is cleared at once, and the
	 * dialog swap is posted through handler: the progress dialog is removed, the fields are
	 * filled, scroll resets to the top and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metaData) {
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfoFields(item, metaData);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Used by the track-info helpers: clears the finished request, so onSaveInstanceState stops
	 * saving the item and the progress dialog's cancel handler finds no task.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Makes the next showing of the info dialog start scrolled to the top.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** Stops the seek bar updates while the track-info dialog is up. */
	void prepareTrackInfo() {
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
	}
	
	/**
	 * StreamMetadata.empty() is compared by identity. Example: title "Ep 1" and song title "Live
	 * set" give "Ep 1", a blank line, then "Live set". A zero online value shows offline, and any other
	 * value shows online.
	 */
	private void setTrackInfoFields(AudioItem item, StreamMetadata metaData) {
		if (metaData != null && metaData != StreamMetadata.empty()) {
			String lineSeparator = 
					System.getProperty("line.separator");
			if (metaData.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + 
						lineSeparator + metaData.getSongTitle(); 
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = 
					((metaData.online != 0) ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)) + lineSeparator +
					getString(R.string.metadata_current_listeners,
							metaData.currentListeners, metaData.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners,
							metaData.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners,
							metaData.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate,
							metaData.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared on every call, so onPrepareDialog hides those three
		// sections; only title, stream status and description can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;		
	}

	/**
	 * Builds "title (artist, album, date) uri" inside the listening_to string, dropping empty
	 * parts. Example: title "Ep 1", artist "Band", no album or year, uri "u" gives "Ep 1 (Band)
	 * u". No title but a uri gives just the uri; neither gives "" and callers fall back to the
	 * activity title.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				// Put the track title first
				result = item.title;
				// The item may have artist, album, and year,
				// which we should also include if set
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistExists = artist != null && artist.length() > 0;
				boolean albumExists =  album != null && album.length() > 0;
				boolean yearExists = year != null && year.length() > 0;
				if (artistExists || albumExists || yearExists) {
					result += " (";
					if (artistExists) {
						result += artist;
						if (albumExists) {
							result += ", " + album;
						}
						if (yearExists) {
							// The year string is parsed by DateParser and shown as an abbreviated
							// date in the device's format.
							result += ", " + DateUtils.formatDateTime(
									this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (albumExists) {
						result += album;
						if (yearExists) {
							result += ", " + DateUtils.formatDateTime(
									this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (yearExists) {
						result += DateUtils.formatDateTime(
								this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
					}
					result += ")";
				}
				if (result.length() > 0) {
					result += " ";
				}
				result += item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				result = item.uri;
			}
		}

		result = result.length() > 0 ? getString(R.string.listening_to, result) : "";
		
		return result;
	}

    /**
     * True only with a bound cache service and a state other than STREAMING, DOWNLOADING,
     * DOWNLOADED or PLAYING; it decides whether the Stream entry (group 14) is offered.
     */
    private boolean canStream(String uriString) {
        boolean result = false;
        
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(uriString);
            if (state != CacheItem.CacheState.STREAMING &&
                    state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED &&
                    state != CacheItem.CacheState.PLAYING) {
                result = true;
            }
        }
        
        return result;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The playlist is published
     * to the manager before launch, and the launch goes through AdLoader.showInterstitial with an
     * ActivityLauncher wrapping the intent; CLEAR_TOP reuses an episode screen already in the
     * task.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent trackIntent = new Intent(this, Podcast25717_Episode.class);
            trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            trackIntent.putExtra("TRACK_INDEX", position);
            Podcast25717_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, trackIntent));
        }
    }

 	/**
 	 * Each entry's group id encodes the action and its item id the position, which
 	 * onContextItemSelected decodes: 11 download and play, 12 download, 13 cancel download, 14
 	 * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Without a bound cache
 	 * service only Share can appear.
 	 */
 	@Override
    public void onCreateContextMenu2(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
	        AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Remote, downloadable items that are not yet downloaded use the streaming branch;
				// local, non-downloadable or already downloaded items use the playback branch
				// below.
				if (item != null && item.isDownloadable() &&
						!item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
					if (offlineCacheEnabled) {
						if (canDownload(item.uri)) {
					        if (audioCacheService.getStatus(item.uri) != 
					                CacheItem.CacheState.STREAMING) {
					            menu.add(11, position, 0,
					                    R.string.audio_context_menu_download_and_play);
					        }
							menu.add(12, position, 0, 
									R.string.audio_context_menu_download);
						}					
					}
					boolean downloading = isDownloading(item.uri);
					if (downloading) {
						menu.add(13, position, 0, 
								R.string.audio_context_menu_cancel_download);
					}
	                if (canStream(item.uri)) {
	                    menu.add(14, position, 0,
	                            R.string.audio_context_menu_stream);
	                }
					// "This track" means the player holds this playlist and the position is its
					// current index; Pause needs that plus active playback.
					boolean playingThisTrack = audioService != null &&
					            playlist.isSamePlaylist(audioService.getPlaylist()) &&
					            playlist.isCurrentIndex(position);
					if (playingThisTrack && audioService.isPlaying()) {
	                    menu.add(16, position, 0,
	                            R.string.audio_context_menu_pause);
					}
					if (playingThisTrack &&
							(audioService.isPlaying() || audioService.isPaused())) {
	                    menu.add(17, position, 0,
	                            R.string.audio_context_menu_stop);
	                    if (audioService != null && audioService.getPosition() > 0) {
	                        menu.add(18,
	                                position, 0,
	                                R.string.audio_context_menu_rewind);
	                    }
					} else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                position, 0,
                                R.string.audio_context_menu_rewind);
					}
				} else {
					boolean playingThisTrack = audioService != null &&
				            playlist.isSamePlaylist(audioService.getPlaylist()) &&
				            playlist.isCurrentIndex(position);
				    // This branch reads playlist.playerState rather than asking the service.
				    // Example: current track Paused gives Play and Stop, plus Rewind when the
				    // position is above 0, but no Pause.
				    AudioService.PlayerState state = playlist.playerState;
    				if (!playingThisTrack || state != AudioService.PlayerState.Playing) {
	                    menu.add(15, position, 0,
	                            R.string.audio_context_menu_play);
    				}
					if (playingThisTrack) {
	                	if (state == AudioService.PlayerState.Playing ||
	                			state == AudioService.PlayerState.Preparing) {
	                        menu.add(16, position, 0,
	                                R.string.audio_context_menu_pause);
	                    }
				        if (state != AudioService.PlayerState.Stopped) {
	                        menu.add(17, position, 0,
	                                R.string.audio_context_menu_stop);
				        }
				        if (audioService != null && audioService.getPosition() > 0) {
	                        menu.add(18,
                                    position, 0,
	                                R.string.audio_context_menu_rewind);
					    }
					} else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                position, 0,
                                R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for downloaded items
					if (item != null && (audioCacheService.isDownloaded(item.uri))) {
					    menu.add(19, position, 0,
					            R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4,
						position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * The item id is the row position and the group id picks the action, matching
     * onCreateContextMenu2. An id of -1 or an unknown group goes to the superclass; every known
     * group returns true even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean result;

        if (position != -1) {
            switch (item.getGroupId()) {
                // Play and Stream (group 14 below) both use playTrack, which resumes from the
                // cache's saved progress.
                case 15: {
                    playTrack(position);
                    break;
                }
                // Pause and Stop act only when the player holds this playlist and the chosen row
                // is its current track; otherwise the choice does nothing.
                case 16: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
        				audioService.playerType = 2;
                		audioService.setAutoPlay(true);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, Podcast25717.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null, Podcast25717.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // On the current track the player seeks to 0 and the saved progress is zeroed; on
                // any other track only the saved progress is zeroed, so its next playTrack sends
                // SEEK_TO 0.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updateView = false;

                        if (playlist.isSamePlaylist(
                                audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(position), 0);
                            }
                            updateView = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(position), 0);
                            updateView = true;
                        }
                         
                        if (updateView) {
                    		RecyclerView.Adapter adapter = 
                    		        recyclerView.getAdapter();
                    		if (adapter != null) {
                    			adapter.notifyDataSetChanged();
                    		}
                        }
                    }
                    break;
                }
                // Deletes directly when the cache service is bound, otherwise through a DELETE
                // service intent; the resulting DELETED broadcast shows the toast in
                // AudioCacheServiceReceiver.
                case 19: {
                    if (playlist != null) {
            		    AudioItem audioItem = playlist.getItem(position);
            		    if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                // Request the audio cache service delete the file
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev245803.app667300.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);                                
                                serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI",
                                                        audioItem.uri);
                                startService(serviceIntent);
                            }
            		    }
            		}
                    break;
                }
                case 14:
                    playTrack(position);
                    break;
                // Plain Download asks for AUTOPLAY false; group 11 below asks for true, and its
                // DOWNLOADED broadcast then starts playback in AudioCacheServiceReceiver.
                case 12: {
                    if (playlist != null) {
            		    AudioItem audioItem = playlist.getItem(position);
            		    if (audioItem != null && audioItem.isDownloadable() &&
            		            !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri,
                                		false, false);
                            } else {
                                // Request the audio cache service download the file
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);                                
                                serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI",
                                                        audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
            		    }
            		}
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                // Request the audio cache service download the file
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);                                
                                serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI",
                                                        audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Setting a system sound needs WRITE_SETTINGS first and storage access second;
                // each step saves the group and position so the chain can continue after a system
                // screen returns.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAccess(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAccess(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAccess(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Cancel needs a bound cache service; without one the choice does nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
            		    AudioItem audioItem = playlist.getItem(position);
            		    if (audioItem != null) {
               		        audioCacheService.cancelDownload(audioItem.uri);
            		    }
            		}
                    break; }
                // Shares describeTrack's text, or "listening to" with the activity title when that
                // text is empty; a missing item or playlist shows an error toast and nothing is
                // sent.
                case 4: {
            		if (shareEnabled) {
            			Intent sharingIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareBody = describeTrack(
										audioItem);
								if (shareBody.length() == 0) {
									shareBody = getString(
											R.string.listening_to,
											ActivityIndexHelper.getActivityTitle(this, themeColor));
								}
								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
							} else {
								Toast.makeText(this, 
										R.string.error_could_not_get_selected_item, 
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, 
									R.string.error_no_playlist, 
									Toast.LENGTH_LONG).show();
						}
						if (sharingIntent != null) {
							startActivity(sharingIntent);
						}
            		}
                	break;
            	}
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }
 	
 	/**
 	 * True only with a bound cache service and a state other than QUEUED, DOWNLOADING, DOWNLOADED
 	 * or PLAYING; it gates the two download entries.
 	 */
 	private boolean canDownload(String uriString) {
 		boolean result = false;
 		
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uriString);
			if (status != CacheItem.CacheState.QUEUED &&
					status != CacheItem.CacheState.DOWNLOADING &&
					status != CacheItem.CacheState.DOWNLOADED &&
					status != CacheItem.CacheState.PLAYING) {
				result = true;
			}
		}
		
		return result;
	}
 	
 	/**
 	 * True only when the bound cache service reports DOWNLOADING for the URL, which shows the
 	 * Cancel entry.
 	 */
 	private boolean isDownloading(String uriString) {
 		boolean result = false;
 		
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uriString);
			if (status == CacheItem.CacheState.DOWNLOADING) {
				result = true;
			}
		}
		
		return result;
	}

 /**
  * Wires the recycler, restores saved state, then picks the playlist source. If the manager is
  * idle, an expandable list is loaded through it and a fixed list is built from the resource
  * arrays and bound at once. If the manager is busy, its broadcast supplies the list later, and
  * the spinner is shown while it expands.
  */
 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Podcast25717_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = ActivityIndexHelper.findActivityIndex(this);
		}
		
        boolean needFetchTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each bundle key must match the one written in onSaveInstanceState; a mismatch
			// silently reads null or false.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	        if (pendingTrackItem != null) {
	        	needFetchTrackInfo = true;
	        }
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Cleared on every create, so bindAdapter and onServiceConnected do not start track 0 on
		// their own unless the flag is set again.
		pendingRefresh = false;

		if (!Podcast25717_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = 
					Playlist.isExpandable(this,
					        R.array.Podcast25717_track_types,
							R.array.Podcast25717_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long refreshAge = 0;
				// Maximum age is 0 while the info dialog is showing or a fetch is pending, and one
				// day (86400000 ms) otherwise.
				if (!showingTrackInfo && !needFetchTrackInfo) {
					refreshAge = MAX_PLAYLIST_AGE_MILLISECS;
				}
			    loadPlaylist(refreshAge);
			} else {
				Playlist.PlaylistBuilder builder = 
						new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast25717/podcast_playlist_667300_245803_25717";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Podcast25717_track_files,
						R.array.Podcast25717_track_titles,
						R.array.Podcast25717_track_descriptions,
				        R.array.Podcast25717_track_types);
				trackBuilder.mode = Playlist.PlaylistMode.MANUAL;
				trackBuilder.playOrder = getPlaybackOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.activityClassName = "com.mivorio.dev245803.app667300.Podcast25717_Episode";
				playlist = trackBuilder.build();
				bindAdapter();
			}
		} else {
		    // Only a fresh start recomputes expandability here; after recreation the saved
		    // "PlaylistIsExpandable" and "NeedRefreshAction" values are kept.
		    if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this,
		                R.array.Podcast25717_track_types,
				        R.array.Podcast25717_track_files);
		        needRefresh = playlistExpandable;
		    }
		    if (Podcast25717_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
		    }
		}

		// Makes the volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
	}
	
	/**
	 * Play hands the playlist to the player and sends PLAY with its current index (0 without a
	 * playlist). Prev and next drive the player when it holds this playlist, otherwise they only
	 * move the playlist's own index and redraw. Repeat cycles through the three modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Connect to playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(),
							null, Podcast25717.this, audioService.getClass());
					// getCurrentIndex is passed as is, so a playlist with no current track sends
					// its own -1.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX",
							index);
			        serviceIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 
			                2);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Podcast25717.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, Podcast25717.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(),
							null, Podcast25717.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, 
			    				R.string.error_no_playlist, 
			    				Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
			    if (isPlayingThisPlaylist()) {
    				Intent intent = new Intent(
    				        audioService.getSkipAction(),
    						null, Podcast25717.this, audioService.getClass());
    				startService(intent);
			    } else {
			        if (playlist != null) {
			            playlist.advance(Playlist.AdvanceReason.MANUAL);
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
			                adapter.notifyDataSetChanged();
			            }
			        } else {
	                    Toast.makeText(this, 
	                            R.string.error_no_playlist, 
	                            Toast.LENGTH_LONG).show();
			        }
			    }
			} else if (id == R.id.indicator_shuffle) {
				Playlist.PlayOrder playOrder = getPlaybackOrder();
				String toastText;
				if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
					playOrder = Playlist.PlayOrder.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					playOrder = Playlist.PlayOrder.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// null mode counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, 
		                        getString(R.string.repeat_is_off));
						break;
					}
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
		                        getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
		                        getString(R.string.repeating_all_songs));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The share item stays and is pinned as an action only when showShareAction is set. The
	 * refresh item is kept only when needRefresh is set, and a spinner requested earlier is shown
	 * now that refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
            	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareMenuItem != null) {
	            	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        } else {
        	menu.removeItem(R.id.share);
        }
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}					
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * goto_current_track is visible only when the player holds this playlist and it has a current
	 * index; supportInvalidateOptionsMenu calls from the connection and the playlist receiver
	 * rerun this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean serviceFollowsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentSavedIndex = playlist.getCurrentIndex();
                item.setVisible(serviceFollowsPlaylist && currentSavedIndex != -1);
            } else {
                item.setVisible(false);
            }
        }
        
		return super.onPrepareOptionsMenu(menu);
	}

   /**
    * Returns true for handled items and defers the rest to the superclass. Repeat items act only
    * with a playlist and show no toast.
    */
   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        	case R.id.shuffle_mode_off: {
        		Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        		break;
        	}
        	case R.id.shuffle_mode_on: {
        		Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
        		break;
        	}
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Counted as handled even when no service is bound and nothing is sent.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Podcast25717.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Saves scroll and player state before rebuilding the list from resources, so
            // bindAdapter can restore the scroll afterwards.
            case R.id.refresh: {
                savePreferences();
				expandPlaylist();
            	handled = true;
            	break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(Podcast25717.this, 
                        PodcastPreferences.class);
                startActivity(intent);
            	handled = true;
            	break;
            }
    		// While the player is active, shares its track title (unless it equals the no_track
    		// text) followed by the item URI; otherwise describeTrack of the playlist's current
    		// item; with nothing found, "listening to" with the activity title.
    		case R.id.share: {
    			String currentTrack = "";
    			if (audioService != null && audioService.isActive()) {
    				String trackName = audioService.getTrackTitle();
    				if (trackName != null && trackName.length() > 0 &&
    						!trackName.equals(getString(R.string.no_track))) {
    					currentTrack = getString(R.string.listening_to, trackName);
    				}
    				AudioItem currentItem = audioService.getCurrentItem();
    				if (currentItem != null) {
    					if (currentTrack.length() > 0) {
    						currentTrack += " ";
    					}
    					currentTrack += currentItem.uri;
    				}
    			} else if (playlist != null &&
    					playlist.getCurrentIndex() != -1) {
    				currentTrack = describeTrack(playlist.getCurrentItem());
    			}
    			if (currentTrack.length() == 0) {
    				currentTrack = getString(
    						R.string.listening_to,
    						ActivityIndexHelper.getActivityTitle(this, themeColor));
    			}
    			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    			sharingIntent.setType("text/plain");
    			sharingIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
    			startActivity(sharingIntent);
    			handled = true;
    			break;
    		}
    		// Uses the same condition as the menu visibility in onPrepareOptionsMenu and shows
    		// no_current_track when it fails.
    		case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean serviceFollowsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentSavedIndex = playlist.getCurrentIndex();
                    
                    if (serviceFollowsPlaylist && currentSavedIndex != -1) {
                        Intent trackIntent = new Intent(Podcast25717.this, 
                                Podcast25717_Episode.class);
			            trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    trackIntent.putExtra("TRACK_INDEX", 
	                            currentSavedIndex);
                        Podcast25717_PlaylistManager.setCurrentPlaylist(playlist);
	                    startActivity(trackIntent);
                    } else {
                        Toast.makeText(this, 
                                R.string.no_current_track, 
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, 
                            R.string.no_current_track, 
                            Toast.LENGTH_LONG).show();
                }
    		    handled = true;
    		    break;
            }
            default:
                break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * For expandable lists, the manager's stored status decides what to redo: EXPANDED expands
	 * again from resources, SAVED reloads the JSON with a one-day maximum age, and any other
	 * status does nothing.
	 */
	@Override
	    protected void onRestart() {
	    super.onRestart();
	    if (playlistExpandable) {
	    	AdLoader.onActivityRestart();
	        CacheState status = 
	                Podcast25717_PlaylistManager.readStatus(this);
	        if (status == CacheState.EXPANDED) {
		        expandPlaylist();
	        } else if (status == CacheState.SAVED) {
		        long refreshAge = MAX_PLAYLIST_AGE_MILLISECS;
		        loadPlaylist(refreshAge);
	        }
	    }
	}
	
	/**
	 * Writes the keys onCreate reads back. The scroll offset is only stored while the info dialog
	 * is showing and its view exists; otherwise onCreate falls back to 0.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onSaveInstanceState(Bundle bundle) {
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(bundle);

		if (pendingTrackItem != null) {
	        bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
        bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
    	bundle.putString("TrackInfoTitle", trackInfoTitle);
    	bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    	bundle.putString("TrackInfoArtist", trackInfoArtist);
    	bundle.putString("TrackInfoYear", trackInfoYear);
    	bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Shows a progress indicator in place of the refresh action, or defers it
	 * until the action is available
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Removes the spinner and clears progressPending, so a later onCreateOptionsMenu does not show
	 * it again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Managed dialogs: the info dialog inflates a new trackInfoView each time it is created, and
	 * its OK or cancel clear showingTrackInfo. The progress dialog's cancel stops the running
	 * fetch and discards the dialog.
	 */
	@SuppressLint("NewApi")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = 
						new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				result = builder.create();
				break;
			}
			case DIALOG_GET_TRACK_INFO: {
		        ProgressDialog progressDialog = new ProgressDialog(this);
		        result = progressDialog;
		        progressDialog.setMessage(
		        		getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// With no running task, for example after the fetch has finished, cancel
						// leaves the state and dialog as they are.
						if (trackInfoTask != null) {
				    		trackInfoTask.cancel(true);
				    		trackInfoTask = null;
				    		pendingTrackItem = null;
				    		removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
		        });
		        break;
	 		}
	 		default: {
	 			result = super.onCreateDialog(id);
	 			break;
	 		}
		}
		
		return result;
	}

	/**
	 * Runs before every showing. For the info dialog each of the five sections is shown only when
	 * its text is non-empty. For the progress dialog it starts a new fetch of pendingTrackItem
	 * each time, choosing a stream, asset or remote reader by item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because a ScrollView cannot reach an offset
								// before it has been laid out with its content.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
			        String uriString = item.uri;
			        // Example: the first fetch for stream "s" fails and onError stores "s" in
			        // lastBadHtml; the next request for "s" skips the network and shows the dialog
			        // with empty metadata, which displays the title and description only.
			        if (isNewErrorHtml(uriString)) {
			        	pendingTrackItem = item;
			        	RemoteTrackInfoTask2.DownloadListener listener = 
			        			new RemoteTrackInfoTask2.DownloadListener() {
			        		@Override
			        		public void onMetadataReceived(StreamMetadata metaData) {
			        			showTrackInfo(item, metaData);
			        		}

			        		@Override
			        		public void onError(String uri, int code) {
			        			trackInfoTask = null;
			        			pendingTrackItem = null;
			        			lastBadHtml = item.uri;
			        			if (handler != null) {
			        				handler.post(new Runnable() {
			        					public void run() {
			        						removeDialog(DIALOG_GET_TRACK_INFO);
			        						setStatusText(getString(
			        								R.string.unable_to_open_track,
			        								item.uri));
			        					}
			        				});
			        			}
			        		}
			        	};
			        	RemoteTrackInfoTask2 streamTask = new RemoteTrackInfoTask2(listener);
			        	trackInfoTask = streamTask;
			            streamTask.execute(uriString);
			        }
			        else {
			        	StreamMetadata metaData = StreamMetadata.empty();
			        	showTrackInfo(item, metaData);
			        }
				} else {
					pendingTrackItem = item;
				    OnTrackInfoListener listener = 
				    		new OnTrackInfoListener() {
				    	@Override
				    	public void onTrackInfo(TrackInfo trackInfo) {
				    		// Non-null details go to Podcast25717TrackInfoListener with this
				    		// activity and the item; null is handled like a failure.
				    		if (trackInfo != null) {
				    			new Podcast25717TrackInfoListener(Podcast25717.this, item).onTrackInfo(trackInfo);
				    			return;
				    		}
				    		trackInfoTask = null;
				    		pendingTrackItem = null;
				    		if (handler != null) {
				    			handler.post(new Runnable() {
				    				public void run() {
				    					removeDialog(DIALOG_GET_TRACK_INFO);
				    					setStatusText(getString(
				    							R.string.unable_to_open_track,
				    							item.uri));
				    				}
				    			});
				    		}
				    	}
				    };
				    if (item.isAsset()) {
				        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
				        trackInfoTask = assetTask;
					    try {
					        String uriString = item.uri;
					        String baseFolder = playlist.folder;
					        String assetPath = uriString;
							// Assets are looked up under the playlist folder. Example: folder "f"
							// and uri "a.mp3" open "f/a.mp3"; a null or empty folder opens the uri
							// as given.
							if (baseFolder != null &&
									!"".equals(baseFolder)) {
								assetPath = baseFolder + "/" + uriString;
							}
					        AssetFileDescriptor fd = getAssets().openFd(assetPath);
					        assetTask.execute(fd);
					    } catch (IOException e) {
					        e.printStackTrace();
						    trackInfoTask = null;
					        pendingTrackItem = null;
					        if (handler != null) {
					        	handler.post(new Runnable() {
					        		public void run() {
					        			removeDialog(DIALOG_GET_TRACK_INFO);
					        			setStatusText(
					        					getString(
					        					R.string.unable_to_open_asset_file,
					        					item.uri));
					        		}
					        	});
					        }						        
					    }
				    } else {
				        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
				        trackInfoTask = remoteTask;
				        remoteTask.execute(item.uri);
				    }								
				}
			} else {
				// No pending item, for example after recreation without one, only removes the
				// progress dialog and sets a status message.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							setStatusText(getString(
									R.string.cannot_find_next_track_for_info));
						}
					});
				}
			}
		}
	}
	
    /**
     * The request code is the menu group sent by ensureStorageAccess, and a grant sets that sound
     * for the saved position. The pending pair is cleared afterwards in every case, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        default: {
            super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
            break;
        }
        }

        pendingGroupId = -1;
        pendingItemId = -1;
    }    

    /**
     * Request 50 comes back from the write-settings screen. The result code is not consulted;
     * canWriteSettings is read again, and if allowed the saved group and position continue into
     * ensureStorageAccess, otherwise they are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, 
                                    int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingGroupId != -1 && pendingItemId != -1) {
                        ensureStorageAccess(pendingGroupId, pendingItemId);
                    }
                } else {
                    pendingGroupId = -1;
                    pendingItemId = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * Reads the play mode, binds both services (each guarded by its bound and binding flags) and
	 * registers the four receivers. onStop unregisters them and sets each field to null, so the
	 * null checks let every onStart register them again exactly once.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();

	    // Attempt to bind service
	    if (!cacheServiceBound && !cacheServiceBinding) {
	        cacheServiceBinding = true;
	        Intent serviceIntent = new Intent(
	                "com.mivorio.dev245803.app667300.AudioCache.action.START",
	                null, Podcast25717.this, AudioCacheService.class);
	        bindService(serviceIntent, cacheConnection,
	                Context.BIND_AUTO_CREATE);
	    }

	    if (audioCacheReceiver == null) {
	        IntentFilter statusChangeFilter = 
	                new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
	        statusChangeFilter.addAction(
	        		"com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
	        statusChangeFilter.addAction(
	        		"com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
	        statusChangeFilter.addAction(
	        		"com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
	        statusChangeFilter.addAction(
	                "com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
	        statusChangeFilter.addAction(
	        		"com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
	        statusChangeFilter.addAction(
	                "com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
	        statusChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null) {
	            registerReceiver(audioCacheReceiver, statusChangeFilter);
	        }
	    }
                	    
	    if (audioServiceReceiver == null) {
	        IntentFilter intentFilter = 
	                new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
	        intentFilter.addAction(
	                "com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction(
	                "com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
	        intentFilter.addAction(
	                "com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
	        intentFilter.addAction(
	                "com.mivorio.dev245803.app667300.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	            registerReceiver(audioServiceReceiver, intentFilter);
	        }
	    }
                	    
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneSetFilter = 
					new IntentFilter(
							"com.mivorio.dev245803.app667300.SetRingtoneService.RINGTONE_SET");
			ringtoneSetFilter.addAction(
					"com.mivorio.dev245803.app667300.SetRingtoneService.ERROR");
			ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneSetFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = 
					new IntentFilter("com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
			        "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.mivorio.dev245803.app667300.Podcast25717.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds the player, detaches the cache from the adapter before unbinding the cache
	 * service, unregisters all receivers, drops view references and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Podcast25717_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}	    

	    if (cacheSyncTask != null) {
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
	    }
	    
	// Unbind audio service
	if (audioServiceBound || audioServiceBinding) {
		unbindService(audioConnection);
		audioServiceBound = false;
		audioServiceBinding = false;
	}

	PlaylistAdapter adapter = 
	        (PlaylistAdapter) recyclerView.getAdapter();
	if (adapter != null) {
		adapter.setCache((CacheListing) null);
	}

	// Unbind cache service
	if (cacheServiceBound || cacheServiceBinding) {
		unbindService(cacheConnection);
        cacheServiceBound = false;
        cacheServiceBinding = false;
	}
    
	    if (audioCacheReceiver != null) {
	        unregisterReceiver(audioCacheReceiver);
	        audioCacheReceiver = null;
	    }
	    
	    if (audioServiceReceiver != null) {
	        unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }
	    
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}

	/**
	 * Cancels any running fetch and clears the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Saves scroll position and player state on every pause, so bindAdapter can restore them the
	 * next time the adapter is bound.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only marks retainingInstance before delegating to the superclass.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reacts to player broadcasts only while the player holds this playlist. A state change
	 * redraws the list, a position change moves the seek bar and time label, and an error with a
	 * message becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        boolean serviceFollowsPlaylist = isPlayingThisPlaylist();
	        if (serviceFollowsPlaylist) {
	            if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
	                String trackName = 
	                        intent.getStringExtra(
	                                "com.mivorio.dev245803.app667300.extra.STATE");
	                int streamType = intent.getIntExtra(
	                        "com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
		    		RecyclerView.Adapter adapter = 
		    		        recyclerView.getAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
	            } else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action)) {
	                // Position updates are skipped while seekBar is null, which onStop forces.
	                if (seekBar != null) {
	                    int position = 
	                            intent.getIntExtra(
	                                    "com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(position);
	                    setCurrentTimeText(TimeFormatter.formatTime(position));
	                }
	            } else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            } else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)) {
	            } else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action)) {
	                String errorMessage = 
	                        intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
	                if (errorMessage != null) {
	                    setStatusText(errorMessage);
	                }
	            }
	        }
		}
	}
}
