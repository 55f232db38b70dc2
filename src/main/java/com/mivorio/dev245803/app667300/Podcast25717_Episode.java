/*
 * Displays one episode of the current podcast playlist and lets the user play, pause, rewind,
 * seek, download, cancel, delete and share it. onStart binds to AudioService and AudioCacheService
 * and registers three broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers. Most screen updates arrive asynchronously, through the two
 * ServiceConnection callbacks and the receivers, which filter events by the shown episode's uri or
 * track index. showTrack fills the episode views for trackIndex, and syncPlaybackControls aligns
 * the seek bar, time labels and play/pause buttons with the service, rescheduling positionUpdater
 * every second while playback runs. Playback and downloads are requested by sending action intents
 * to the services, or by calling the cache service directly when it is bound.
 */
package com.mivorio.dev245803.app667300;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev245803.app667300.AudioService.PlayerState;
import com.mivorio.dev245803.app667300.CacheItem.CacheState;

import java.util.Date;

/**
 * Most behaviour here depends on two pieces of shared state: playlist and trackIndex, which
 * together identify the displayed episode. It also depends on the two service references, which
 * are non-null only between a connection callback and onStop or a disconnect, so nearly every
 * handler null-checks them before use.
 */
public class Podcast25717_Episode extends MivorioActivity {
	
	/**
	 * -1 means the index has not been looked up yet; onCreate resolves it once from the activity
	 * class name.
	 */
	int activityId = -1;
	/**
	 * -1 means no episode is shown. Only showTrack changes it, and only when the playlist has an
	 * item at the requested index. The value is saved under the key "Track" in
	 * onSaveInstanceState.
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item. When true, the item is pinned to
	 * the toolbar with a share icon.
	 */
	private boolean showShare = false;
	private Playlist playlist;
	/**
	 * onPrepareOptionsMenu and onCreateContextMenu check this flag. While it is false, they hide
	 * or leave out the download entries.
	 */
	private static boolean downloadsEnabled = false;
	/**
	 * Mode used by the play button and context item 15. onStart replaces it on every start with
	 * PodcastPreferences.getDefaultPlayMode.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * The four menu item references are cached when the options menu is inflated and stay null
	 * before that, so every user checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * These view references are looked up lazily on first use. onStop clears statusText and
	 * seekBar so they are looked up again after a restart.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	/**
	 * Used only to post the delayed status reset after a downloaded file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Starting tint; applyToolbarTint overwrites it with the theme or swatch color.
	 */
	private int tintColor = -536870913;
	/**
	 * Single listener instances, so updatePlayPauseButtons can switch the buttons layout's click
	 * target between play and pause without allocating.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	private int toolbarSwatch;
	/**
	 * Visibility the next blinker tick applies to the current time label; it flips after each
	 * tick.
	 */
	private boolean blinkVisible;
	// Toggles the current time label on every tick so that it blinks
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			// currentTimeText is fetched lazily by setCurrentTimeText. Until that happens, ticks
			// change nothing and blinkVisible keeps its value.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Set by audioConnection and cleared in onStop or on disconnect. Code outside the connection
	 * callbacks must treat it as possibly null at any point.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	/**
	 * The requested flag is raised before bindService and the bound flag once the connection
	 * arrives. onStop unbinds when either is set, so a bind still pending at stop time is released
	 * too.
	 */
	private boolean serviceBindRequested, serviceBound;
	private boolean cacheBindRequested, cacheBound;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * onStop nulls seekBar, so this re-fetches it from the layout the next time it is needed.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) { //Postpone fetching this element
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache's own status and falls back to the caller's value when the cache reports
	 * NONE or is not bound. For example, a cached STREAMING is returned as is, while NONE with a
	 * fallback of PLAYING yields PLAYING.
	 */
	private CacheState resolveCacheStatus(String uri, CacheState statusIfNone) {
		CacheState status = cacheService != null ? cacheService.getStatus(uri) : CacheState.NONE;
		return status == CacheState.NONE ? statusIfNone : status;
	}
	
    /**
     * A tint of -1 means use the color of the theme's toolbar_theme style. If that attribute
     * resolves to 0, tintColor keeps its previous value. The result colors the play and pause
     * icons (SRC_IN keeps the icon shape) and the time, status, track and date labels.
     */
    private void applyToolbarTint(int tint) {
		if (tint == -1) {
			int style = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (style != 0) {
				tintColor = ThemeUtils.getColor(ThemeUtils.getStyle(this, style));
			}
		} else {
			tintColor = tint;
		}
    	ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}							    		
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(tintColor);
		}
		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(tintColor);
		}
		time = (TextView)findViewById(R.id.time_total);
		if (time != null) {
			time.setTextColor(tintColor);
		}
		TextView text = (TextView)findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
	}
	
	/**
	 * The service is always started, so it keeps running after this activity unbinds. It is bound
	 * only if not yet bound. When it is already bound, no new connection callback will come, so
	 * the controls are synced here instead.
	 */
	private void startAndBindPlayback(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackControls();
		}
	}

	/**
	 * Skips an id that is already present, so an item is never listed twice.
	 */
	private static void addContextMenuItem(ContextMenu menu, int itemId, int stringId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringId);
		}
	}
	
 	// Called when the activity is first created. 
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		// Registering the play button, pause button and buttons layout for context menus makes a
		// long press open the state-dependent menu built in onCreateContextMenu.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25717_activity_title);
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		// The lookup uses a fixed activity class name and runs only while activityId is still -1.
		if (activityId == -1) {
			activityId = ActivityIndexHelper.findActivityIndexByName(this, "com.mivorio.dev245803.app667300.Podcast25717");
		}
				
		//Restore prior state if necessary
		if (savedInstanceState != null) {
			// Restores the shown track index. It is shown here only if a playlist is already
			// present; otherwise onStart shows the restored index once it loads the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// The playlist is re-read from the manager, and the index comes from the TRACK_INDEX
		// extra. showTrack leaves trackIndex at -1 when the playlist has no item at that index.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
	        	int index = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast25717_PlaylistManager.getCurrentPlaylist();
	        	showTrack(index);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Volume keys control the media stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 applies the theme color until onToolbarSwatchReady supplies a swatch-derived
        // tint.
        applyToolbarTint(-1);
	} 

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept so later state changes can toggle their visibility without searching
        // the menu again.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled, the share item is forced to always show as a toolbar action
        // with its own icon.
        if (showShare) {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (item != null) {
		    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			item.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
        } else {
        	menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-track item shows only when the service holds this playlist, has a current
		// index, and that index differs from the shown one. For example, service on track 3 while
		// showing track 5 makes it visible; showing track 3 hides it.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean showState = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(showState && playingTrack != -1 && playingTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// All three download items are hidden unless downloads are enabled, the cache service is
		// bound and a playlist is present.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// At most one of the three items can be visible. Download and cancel both require a
			// downloadable item that is not downloaded yet. Download additionally needs a status
			// other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, while cancel needs QUEUED or
			// DOWNLOADING. Delete requires the file to be downloaded.
			boolean downloadEnabled = item != null && item.isDownloadable() && !cacheService.isDownloaded(uri);
	        if (downloadItem != null) {
	        	downloadItem.setVisible(downloadEnabled && isDownloadable(uri));
	        }
	        if (cancelDownloadItem != null) {
            	cancelDownloadItem.setVisible(downloadEnabled && isQueuedOrDownloading(uri));
	        }
	        if (deleteItem != null) {
        		String uri2 = getCurrentUri();
	        	deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isDownloaded(uri2));
	        }
		} else {
	        if (downloadItem != null) {
	        	downloadItem.setVisible(false);
	        }
	        if (cancelDownloadItem != null) {
            	cancelDownloadItem.setVisible(false);
	        }
	        if (deleteItem != null) {
	        	deleteItem.setVisible(false);
	        }			
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	  @Override
	  public boolean onContextItemSelected(MenuItem item) {
	        // Ids 11 to 19 are the ones onCreateContextMenu adds. Unknown ids go to the
	        // superclass.
	        switch (item.getItemId()) {
	            case 11: //Download and play
	            	// When the cache is bound, the download is requested directly. Otherwise
	            	// AudioCacheService is started with a DOWNLOAD intent, whose AUTOPLAY extra
	            	// mirrors the third requestDownload argument. Item 11 asks for autoplay, item
	            	// 12 does not.
	            	if (cacheService != null) {
	            		cacheService.requestDownload(getCurrentUri(), false, true);
	            	} else {
	            		Intent downloadIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            		downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
	            		downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
	           			startService(downloadIntent);
	            	}
	                return true;
	            case 12: //Download
	            	if (cacheService != null) {
	            		cacheService.requestDownload(getCurrentUri(), false, false);
	            	} else {
	            		Intent downloadIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            		downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
	            		downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
	            		startService(downloadIntent);
	            	}
	                return true;
	            case 13: //Cancel Download 
	            	// Cancelling needs a bound cache service; there is no intent fallback.
	            	if (cacheService != null) {
	            		cacheService.cancelDownload(getCurrentUri());
	            	}
	                return true;
	            case 14: //Stream 
	            	playWithMode(PlaybackMode.STREAM);
	                return true;
	            case 15: //Preferred Play Mode 
	            	playWithMode(playbackMode);
	                return true;
	            case 16: //Pause
	            	// Pauses only if the service is on this playlist and on the shown track.
	            	if (isCurrentTrackPlaying()) {
	            		pausePlayback();
	            	}
	                return true;
	            case 17: //Stop
	            	// Stop is sent whenever the service holds this playlist, even if it is on a
	            	// different track than the one shown.
	            	if (isPlayingThisPlaylist()) {
		            	Intent stopIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	           			startService(stopIntent);
	            	}
	                return true;
	            case 18: //Rewind
	            	if (isPlayingThisPlaylist()) {
		            	// Rewind seeks the service to 0 and clears the saved progress of the
		            	// playlist's current item, which may not be the shown track. The seek bar
		            	// and time label are reset only when the shown track is the one in the
		            	// service.
		            	audioService.seekTo(0);
		            	if (cacheService != null && playlist != null) {
		            		AudioItem currentItem = playlist.getCurrentItem();
		            		if (currentItem != null) {
    			            	cacheService.setProgress(currentItem.uri, 0);
		            		}
		            	}
		            	if (getSeekBar() != null && isCurrentTrackPlaying()) {
			            	seekBar.setProgress(0);
							setCurrentTimeText("0:00");
		            	}
	            	}
	                return true;
	            case 19: //Delete
	            	if (cacheService != null) {
	            		cacheService.deleteDownload(getCurrentUri());
	            	} else {
	            		Intent deleteIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	           			deleteIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
	           			startService(deleteIntent);
	            	}
	                return true;
	            default: 	
	            	return super.onContextItemSelected(item);       	
	        }
	  }
	  
	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View v,
	      ContextMenu.ContextMenuInfo menuInfo) {
	    // Items depend on whether the episode is remote (downloadable but not yet downloaded),
	    // whether the audio service is bound, and whether the service is on this track.
	    super.onCreateContextMenu(menu, v, menuInfo);
	    if (menu != null) {
		    menu.setHeaderTitle(R.string.audio_context_menu_title);
		    if (cacheService != null && playlist != null) {
			    AudioItem item = playlist.getItem(trackIndex);
		    	// Remote means a downloadable item whose uri the cache does not hold as
		    	// downloaded.
		    	boolean isRemote = item != null && item.isDownloadable() && !cacheService.isDownloaded(getCurrentUri());
		    	if (isRemote) {
				    	if (downloadsEnabled && isDownloadable(getCurrentUri())) {
					    	addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					    	addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
				    	}
					    if (isQueuedOrDownloading(getCurrentUri())) {
					    	addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					    }
						String uri = getCurrentUri();
						CacheState status;
			    		// Streaming is offered unless the cache status is STREAMING, DOWNLOADING,
			    		// DOWNLOADED, PLAYING or PAUSED. For example, QUEUED or NONE still gets
			    		// the stream item, but DOWNLOADING does not.
			    		boolean isStreamable = cacheService != null && (status = cacheService.getStatus(uri)) != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED; 
					    if (isStreamable) {
					    	addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
					    }
					    // isCurrentTrackPlaying is false whenever audioService is null, so the &&
					    // operator keeps audioService.isPlaying() from being reached with a null
					    // service.
					    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					    	addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
					    }
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
		    	} else if (audioService != null) {
				    // For a local or downloaded episode, play uses the preferred mode (id 15)
				    // rather than forcing streaming.
				    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				    	addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				    }
				    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				    	addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				    }
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
		    	} else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
		    		// This branch runs with audioService null, so isCurrentTrackPlaying is false
		    		// and the play item is always added here.
		    		addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
		    	}
			    // Rewind is offered only when the seek bar is already fetched and shows a position
			    // past 0.
			    if (seekBar != null && seekBar.getProgress() > 0) {
			    	addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			    }
			    if (cacheService.isDownloaded(getCurrentUri())) {
				    addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
			    }
		    }
	    }
	  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so every handled id reports the selection as consumed; only the default
		// case asks the superclass.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.stop:
				// Same as context item 17: stop whenever the service holds this playlist.
				if (isPlayingThisPlaylist()) {
	            	Intent stopIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	           			startService(stopIntent);
					
				}
				break;
			case R.id.download:
				// Same as context item 12: download without autoplay, directly or through a
				// DOWNLOAD intent.
				if (cacheService != null) {
					cacheService.requestDownload(getCurrentUri(), false, false);
	            } else {
	            	Intent downloadIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            	downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
	            	downloadIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
	           		startService(downloadIntent);
	            }
				break;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
	            }
				break;
		   case R.id.goto_current_track:
			   // Jumps to the service's current index in this playlist. A toast explains the case
			   // where there is no current track or no playlist.
			   if (playlist != null) {
				   int index = playlist.getCurrentIndex();
				   if (index != -1) {
					   showTrack(index);
				   } else {
					   Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				   }   
			   } else {
				   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			   }
			   break;
		   case R.id.rewind:
            	// Same rewind as context item 18; the service's current item's progress is cleared
            	// even if another track is shown.
            	if (isPlayingThisPlaylist()) {
	            	audioService.seekTo(0);
	            	if (cacheService != null && playlist != null) {
	            		AudioItem curItem = playlist.getCurrentItem();
	            		if (curItem != null) {
		            		cacheService.setProgress(curItem.uri, 0);
	            		}
	            	}
	            	// Only if this is the current track should we change the user interface
	            	if (getSeekBar() != null && isCurrentTrackPlaying()) {
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
	            	}
            	}
            	break;
		   case R.id.delete:
           		// Deletion works either directly through the bound cache or via a DELETE intent to
           		// AudioCacheService.
           		if (cacheService != null) {
           			cacheService.deleteDownload(getCurrentUri());
           		} else {
           			Intent deleteIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
           			deleteIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
           			startService(deleteIntent);
           		}
           		break;
		   case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
		        startActivity(intent);				   
		        break;
		   case R.id.share:
			   // Shares text built from the shown item, in the form "title (artist, album, date)
			   // uri", wrapped in the listening_to string.
			   String currentTitle = getTitle().toString();
			   String output = "";
			   // Without a playlist, the activity title is shared. With a playlist but no item at
			   // trackIndex, output stays empty.
			   if (playlist == null) {
				   output = currentTitle;
			   } else {
				   AudioItem currentItem = playlist.getItem(trackIndex);
				   if (currentItem != null) {
					   String title = currentItem.title;
					   String artist = currentItem.artist;
					   String album = currentItem.album;
					   String dateValue = currentItem.date;
					   boolean hasArtist = artist != null && artist.length() > 0;
					   boolean hasAlbum = album != null && album.length() > 0;
					   boolean hasDate = dateValue != null && dateValue.length() > 0;
					   // Parts are joined with ", " in artist, album, date order, and parentheses
					   // are added only when at least one part is non-empty. For example, artist
					   // "A" and a parseable date give "Title (A, <short date>) uri".
					   if (hasArtist || hasAlbum || hasDate) {
						   title += " (";
						   if (hasArtist) {
							   title += artist;
							   if (hasAlbum) {
								   title += ", " + album;
							   }
							   if (hasDate) {
									// Dates that DateParser cannot parse are left out of the text.
									Date date = DateParser.parse(dateValue);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
							   }
						   } else if (hasAlbum) {
							   title += album;
							   if (hasDate) {
									Date date = DateParser.parse(dateValue);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
							   }
						   } else if (hasDate) {
								Date date = DateParser.parse(dateValue);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
						   }
						   title += ")";
					   }
					   // A space separates the descriptive text from the episode uri.
					   title += " ";
					   output = title + currentItem.uri;
				   }
			   }
		       Intent sendIntent = new Intent();
		       sendIntent.setAction(Intent.ACTION_SEND);
		       sendIntent.setType("text/plain");
		       sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, output)); 
		       startActivity(sendIntent);
	           break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
        // Finishes this activity explicitly before the superclass back handling runs.
        finish();
		super.onBackPressed();
	}

	/**
	 * Called when the activity receives a new intent while it is running.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, such as the one in onStart, see the new extras.
		// The playlist is replaced only when the manager has one, and an index of -1 leaves the
		// shown episode unchanged.
		if (intent != null) {
			setIntent(intent);
        	Playlist newPlaylist = Podcast25717_PlaylistManager.getCurrentPlaylist();
       	 	if (newPlaylist != null) {
       	 		playlist = newPlaylist;
       	 	}
        	int index = intent.getIntExtra("TRACK_INDEX", -1);
        	if (index != -1) {
        		showTrack(index);
        	}
		}
    }

	@Override
	protected void onStart() {
		super.onStart();
		// The playlist is loaded only when none is held yet.
		if (playlist == null) {
			playlist = Podcast25717_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast25717_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A restored trackIndex wins over the intent's TRACK_INDEX extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		// Re-read on every start so a change made in PodcastPreferences takes effect when the user
		// returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to the audio and cache services unless already bound or a bind is pending
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service for the bind. PLAYER_TYPE 2 is the same type
			// this activity puts on PLAY intents and accepts in state broadcasts.
			Intent startIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// The cache service is bound the same way, guarded by its own pair of flags.
			bindService(new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start. onStop unregisters it and nulls
		// the field, so the next onStart registers a fresh one.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		// On the first start audioService is usually still null, so this does nothing;
		// audioConnection calls it again once the service connects.
		syncPlaybackControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The cache is saved under the same file name that cacheConnection passes to playAudio and
		// that the LOADED broadcast is matched against.
		if (cacheService != null) {
			cacheService.saveCache("Podcast25717_cache.dat");
		} else {
			Intent saveIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", "Podcast25717_cache.dat");
			startService(saveIntent);
		}
		// Unbinding also clears both flags and the reference, so onStart will bind again and no
		// handler uses a stale service.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Blinking stops because the activity is no longer visible; the seek bar and status label
		// are re-fetched after the next start.
		if (blinker != null) {
			blinker.stop();
		}
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
   
	@Override
    protected void onPause() {
        super.onPause();
    }
    
	
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
    	// Read back under the same key in onCreate.
    	savedInstanceState.putInt("Track", trackIndex);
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
    protected void onToolbarSwatchReady(int headerBgColor, int swatchBoosted) {
        // A header color of -1 leaves the backgrounds of the controls bar and the episode header
        // unchanged.
        if (headerBgColor != -1) {
        	toolbarSwatch = headerBgColor;
        	LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
    		if (layout != null) {
		    	layout.setBackgroundColor(toolbarSwatch);
    		}
        	layout = (LinearLayout)findViewById(R.id.episode_header);
    		if (layout != null) {
		    	layout.setBackgroundColor(toolbarSwatch);
    		}
        }
    	// applyToolbarTint treats -1 as "use the theme color", so a missing boosted swatch falls
    	// back to the theme.
    	applyToolbarTint(swatchBoosted);
    }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	  
	
    private final class PlayClickListener implements View.OnClickListener {

		PlayClickListener() {
		}

		@Override
		public final void onClick(View v) {
			// The mode is read at click time, so a mode loaded in onStart is used without
			// re-registering the listener.
			playWithMode(playbackMode);
		}
    }

    private final class PauseClickListener implements View.OnClickListener {

		PauseClickListener() {
		}

		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
    }

	private void playWithMode(PlaybackMode mode) {
		// Nothing happens without a playlist or with an invalid trackIndex. The playlist is handed
		// to the service first, so the TRACK_INDEX in the PLAY intent refers to this playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Marks the service's player type as 2. AudioServiceReceiver accepts state changes
				// only when the broadcast's PLAYER_TYPE is 2.
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
        	if (item != null) {
        		// Ready and local items are played directly without going through the cache
    			if (item.isAsset() || item.isLocal()) {
	            	//Send intent to start playback of this URI
	            	Intent playIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    			// Asset and local items are played at once. Downloadable items that are not
	    			// stream-only are played from the cache if downloaded, streamed in STREAM
	    			// mode, or otherwise downloaded with autoplay. Items matching neither case,
	    			// such as stream-only ones, start nothing here.
	    			int trackNum = trackIndex;
			    	playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackNum);
			    	playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
			    	
			    	//Specify if user scrubbed seek position
	    			int seekTo = getSeekPosition();
			    	playIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekTo);
			    	if (cacheService != null) {
			    		cacheService.setProgress(item.uri, seekTo);
			    	}
            		// The status is set before the service responds; the next STATE_CHANGED
            		// broadcast replaces it.
            		setStatusText(CacheState.PLAYING);
			    	
					startAndBindPlayback(playIntent);
	    		} else if (!item.isStreamOnly() && item.isDownloadable()) {
		    		// Without a bound cache service, remote items cannot be played or downloaded
		    		// from here, and a toast says so.
		    		if (cacheService != null) {
		    			if (cacheService.isDownloaded(item.uri)) {
			    			Intent playIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			    			int trackNum = trackIndex;
					    	playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackNum);
					    	playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
					    	
					    	//Specify if user scrubbed seek position
			    			int seekTo = getSeekPosition();
					    	playIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekTo);
					    	cacheService.setProgress(item.uri, seekTo);
			    			// A downloaded file that the service is already streaming keeps the
			    			// STREAMING label; otherwise it shows PLAYING.
			    			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
			            		setStatusText(CacheState.STREAMING);
			            	} else {
			            		setStatusText(CacheState.PLAYING);
			            	}
			    			startAndBindPlayback(playIntent);
			    		} else {
			    			if (mode == PlaybackMode.STREAM) {
				            	Intent playIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				    			int trackNum = trackIndex;
						    	playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackNum);
						    	playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
						    	
						    	//Specify if user scrubbed seek position
				    			int seekTo = getSeekPosition();
						    	playIntent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekTo);
						    	cacheService.setProgress(item.uri, seekTo);
				    			// When the service already plays this file from the cache, the
				    			// label stays PLAYING; otherwise it shows STREAMING.
				    			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
				            		setStatusText(CacheState.PLAYING);
				            	} else {
				            		setStatusText(CacheState.STREAMING);
				            	}
				    			startAndBindPlayback(playIntent);
				    		//Downloading initiates the download and plays the file as soon as it's ready
				    		} else if (isDownloadable(item.uri)) {
				    			// The download is requested with autoplay, so
				    			// AudioCacheServiceReceiver starts playback when DOWNLOADED
				    			// arrives with the AUTOPLAY extra set. The current seek position
				    			// is stored as progress first.
				    			String uri = item.uri;
				    			if (uri != null && uri.length() > 0) {
				    				if (StorageChecker.isAvailable()) {
								    	cacheService.setProgress(item.uri, getSeekPosition());
						    			// A false result from requestDownload means the download
						    			// did not start, and a toast reports it.
						    			if (!cacheService.requestDownload(uri, false, true)) {
						    				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						    			}
				    				} else {
				    					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				    				}
				    			}
				    		}
			    		}
		    		} else {
		    			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		    		}
			    }
        	}
		}
	}
  
	private void pausePlayback() {
        // Simply pause the audio service if it's this episode that's playing
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
        	// The cache status becomes PAUSED before the PAUSE intent is sent, so status lookups
        	// agree with the pause even before the service broadcasts it.
        	if (cacheService != null) {
	        	cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
        	}
        	Intent pauseIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
       		startService(pauseIntent);
        }
	}
	
	private boolean isPlayingThisPlaylist() {
		// Unlike isCurrentTrackPlaying, this does not compare track indexes, so it also holds
		// while another track of this playlist plays.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Reacts to PROGRESS, CANCELLED and ERROR broadcasts from the file downloader. Each branch
	 * ignores broadcasts whose FROM_URI differs from the shown episode's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.TOTAL_BYTES", 0L);
					// With a known total, the status reads "x of y" and the progress bar is shown.
					// With a total of 0 (unknown), only the byte count so far is shown.
					if (totalBytes > 0L) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// ProgressBar works with ints, so both byte counts go through the same
						// scaleBytes call before being used as max and progress.
						int initialValue = TimeFormatter.scaleBytes(progressBytes);
						int terminalValue = TimeFormatter.scaleBytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(terminalValue);
							downloadProgress.setProgress(initialValue);					
							if (initialValue < terminalValue) { //Don't show element once download is completed
								downloadProgress.setVisibility(View.VISIBLE);
							} else {
								downloadProgress.setVisibility(View.GONE);
							}
						}
					} else {
						setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}	
                    updateDownloadMenuItems();
				}
            } else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// On cancel or error the progress bar is hidden and the download menu items
					// are recomputed.
					setStatusText(CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
                    updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// A non-empty ERROR_MESSAGE is shown inside the error_message string;
					// otherwise the generic ERROR label is used.
					String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
                    updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Receives the audio service's broadcasts for state, position, track and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateText = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
				// A missing PLAYER_TYPE extra defaults to 0, so such state broadcasts go to the
				// reset branch.
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
				AudioItem current = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.CURRENT_ITEM");
				// Only handle events of the native player for the displayed track
				if (playerType == 2 &&
					playlist != null && current != null && playlist.getCurrentIndex() == trackIndex &&
					current.isSameAs(playlist.getCurrentItem())) {
					// STATE must be the exact name of a PlayerState constant, because Enum.valueOf
					// throws for any other string.
					PlayerState playerState = PlayerState.valueOf(playerStateText);
					updatePlayPauseButtons(playerState == PlayerState.Playing);
					if (playerState == PlayerState.Playing) {
						syncPlaybackControls();
						stopBlinking();
	            		// While playing, the label shows the cache's status for the uri (for
	            		// example STREAMING) and falls back to PLAYING when the cache has none.
	            		setStatusText(resolveCacheStatus(getCurrentUri(), CacheState.PLAYING));
					} else if (playerState == PlayerState.Paused) {
						startBlinking();
	            		setStatusText(CacheState.PAUSED);
	            	} else if (playerState == PlayerState.Stopped) {
						resetSeekBar();
						stopBlinking();
	            		setStatusText(resolveCacheStatus(getCurrentUri(), CacheState.STOPPED));
					} else if (playerState == PlayerState.Preparing) {
						stopBlinking();
						// Buffering is shown only for downloadable items that the cache does not
						// hold as downloaded, or when the cache is not bound.
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
			        		if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
			            		setStatusMessage(getString(R.string.buffering));
			        		}
						}
					}
		            // Playing may mean the service moved to another track of this playlist, so the
		            // go-to item is recomputed.
		            if (PlayerState.valueOf(playerStateText) == PlayerState.Playing) {
		            	updateGotoTrackItem();
		            }
				} else {
					// Events for another player type, another item, or when the playlist's current
					// index is not the shown track reset the controls to the stopped look.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
	        } else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action)) {
	        	String file = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
	        	if (isCurrentFile(file)) {
	        		// The position is in milliseconds, the same unit the seek bar uses, and is
	        		// also stored as the file's cache progress.
	        		int value = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
	        		if (getSeekBar() != null) {
	        			seekBar.setProgress(value);
		     			setCurrentTimeText(TimeFormatter.formatTime(value));
	        		}
	        		if (cacheService != null) {
		             	cacheService.setProgress(file, value);
	        		}
	        	}
	        } else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)) {
		    	int currentTrack = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", -1);
		    	// The display follows the service to its new track; showTrack ignores indexes
		    	// without an item.
		    	if (currentTrack != trackIndex) {
		    		showTrack(currentTrack);
		    	}
            } else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound.
				if (audioService != null) {
            		setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Receives the cache service's broadcasts. Most are filtered by the shown uri, except LOADED,
	 * which is filtered by the cache file name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				// Once this activity's cache file is loaded, the download statuses are known, so
				// the menu items are recomputed.
				if (filename != null && filename.equals("Podcast25717_cache.dat")) {
                    updateDownloadMenuItems();
				}
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
				}
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and an already-cached file are handled the same way: hide
				// the progress bar, recompute the menu, then autoplay or mark the file downloaded.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
                    updateDownloadMenuItems();
                    if (intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false)) {
		            	Intent playIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		            	setStatusText(CacheState.PLAYING);
                    	if (fromUri != null && cacheService != null && playlist != null) {
                    		// -1 stands for "no position", used when the audio service is not
                    		// bound; then only the status is stored. For example, a bound service
                    		// at 42000 stores progress 42000 together with PLAYING.
                    		int progress = audioService != null ? audioService.getPosition() : -1;
                    		if (progress != -1) { //Set progress too if we have it
		                    	cacheService.setStatusAndProgress(fromUri, progress, CacheState.PLAYING);
                    		} else {
		                    	cacheService.setStatus(fromUri, CacheState.PLAYING);
                    		}
                    	}
				    	// This PLAY intent carries the track index and player type but no SEEK_TO
				    	// extra, unlike the intents built in playWithMode.
				    	playIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
				    	playIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
						startAndBindPlayback(playIntent);
                    } else {
		            	setStatusText(CacheState.DOWNLOADED);
                    	if (fromUri != null && cacheService != null && playlist != null) {
                    		int progress = audioService != null ? audioService.getPosition() : -1;
                    		if (progress != -1) { //Set progress too if we have it
		                    	cacheService.setStatusAndProgress(fromUri, progress, CacheState.DOWNLOADED);
                    		} else {
		                    	cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                    		}
                    	}
                    }
				}
            } else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The "deleted" message stays for 4.5 seconds, then the posted runnable
					// replaces it with the current status.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// Restore the regular status text after a short delay
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
					        	// The service's playing or paused state wins; otherwise the
					        	// cache's status for the uri is shown, and with neither service
					        	// bound the message stays.
					        	if (audioService != null) {
					        		if (audioService.isPlaying()) {
					            		setStatusText(CacheState.PLAYING);
					        		} else if (audioService.isPaused()) {
					            		setStatusText(CacheState.PAUSED);
				            		} else if (cacheService != null) {
					            		setStatusText(cacheService.getStatus(getCurrentUri()));
					        		}
				        		} else if (cacheService != null) {
				            		setStatusText(cacheService.getStatus(getCurrentUri()));
				        		}
				        		updateDownloadMenuItems();
							}
						}, 4500L);
					}
					// The toast uses the activity as context rather than the receiver's context.
					Toast.makeText(Podcast25717_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheState.CANCELLED);
                    updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheState.ERROR);
					}
                    updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					// This action carries the uri in the FILE extra instead of FROM_URI, and
					// STATUS must name a CacheState constant for valueOf.
					String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
					if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
						String statusText = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATUS");
						if (statusText != null) {
							CacheState status = CacheState.valueOf(statusText);
		            		setStatusText(status);
		                    updateDownloadMenuItems();
						}
				}
			}
		}
	}
	
    private boolean isCurrentFile(String filename) {
    	// Null or empty names never match, even when no episode is shown.
    	return filename != null && filename.length() > 0 ? filename.equals(getCurrentUri()) : false;
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(value);
		}
	}
	
	/**
	 * Returns the seek bar and current time label to the start without touching the service or the
	 * saved progress.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(String value) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(value);
		}
	}
	
	/**
	 * STOPPED and READY clear the label; any other state shows its own label.
	 */
	private void setStatusText(CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
    		if (status == CacheState.STOPPED || status == CacheState.READY) {
    			statusText.setText("");
    		} else {
    			statusText.setText(status.getLabel(this));
    		}
		}
	}

	/**
	 * Free text for progress, error and deletion messages. The next setStatusText call overwrites
	 * it.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	// Shows either the play or the pause button and routes clicks on the button area accordingly
	private void updatePlayPauseButtons(boolean playing) {
		// For example, playing=true hides play, shows pause, and makes taps on the buttons layout
		// pause; playing=false does the reverse.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = (View)findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private String getCurrentUri() {
		// Returns "" when there is no playlist or no item at trackIndex, so comparisons with
		// broadcast uris never match.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		// Every uri match in the receivers and menu code goes through this value.
		return item != null ? item.uri : "";
	}

  	private int getSeekPosition() {
  		// Milliseconds from the seek bar, or 0 while the bar cannot be found.
  		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Only a positive saved position is applied; 0 or an unbound cache leaves the seek bar
	 * unchanged.
	 */
	private void restoreSavedProgress(String fileUri) {
		if (cacheService != null) {
			int position = cacheService.getProgress(fileUri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
		}
	}

	private void showTrack(int index) {
		if (playlist != null) {
			// Indexes without an item are ignored, so the previous episode stays shown.
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				// trackIndex is set before anything else because getCurrentUri, the status helpers
				// and the menu updates all read it.
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateText = "";
				// A parseable date is shown relative to now in abbreviated form; a date DateParser
				// cannot parse is shown as the raw string.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
		 			Date today = new Date();
		 			if (date != null) {
		 				dateText = DateUtils.getRelativeTimeSpanString(
			    				date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		 			} else {
		 				dateText = item.date;
		 			}
				}
				TextView element = (TextView)findViewById(R.id.title_text);
				if (element != null) {
					element.setText(title);
				}
				element = (TextView)findViewById(R.id.track_text);
	 			if (trackIndex != -1 && playlist != null) {
		 			// The position is one-based: trackIndex 0 in a playlist of 12 is formatted
		 			// with 1 and 12.
		 			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		 			if (element != null) {
		 				element.setText(text);
		 				element.setVisibility(View.VISIBLE);
		 			}
	 			} else if (element != null) {
	 				element.setVisibility(View.GONE);
	 			}
	 			element = (TextView)findViewById(R.id.date_text);
	 			if (dateText != null && dateText.length() > 0) {
	 				if (element != null) {
		 				element.setText(dateText);
		 				element.setVisibility(View.VISIBLE);
	 				}
	 			} else if (element != null) {
	 				element.setVisibility(View.GONE);
	 			}
	 			element = (TextView)findViewById(R.id.description_text);
	 			if (element != null) {					
	 				if (description != null) {
			    		element.setText(description);
	 				} else {
	 					element.setText(getString(R.string.no_description));
	 				}
	 			}
	 			TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
	 			View artistLine = (View)findViewById(R.id.artist_line);
	 			TextView artistText = (TextView)findViewById(R.id.artist_text);
	 			// A null artist is treated as empty, which hides the heading, divider and text.
	 			String artistListText = item.artist != null ? item.artist : "";
	 			if (artistListText.length() > 0) {
	 				if (artistHeading != null) {
	 					artistHeading.setVisibility(View.VISIBLE);
	 				}
	 				if (artistLine != null) {
	 					artistLine.setVisibility(View.VISIBLE);
	 				}
		 			if (artistText != null) {
		 				artistText.setText(artistListText);
		 				artistText.setVisibility(View.VISIBLE);
		 			}
	 			} else {
	 				// Hide entirely if empty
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

	 			// Both calls do nothing while the cache service is unbound; cacheConnection
	 			// repeats them once it connects.
	 			refreshCacheStatus(item.uri);	
	 			
	 			restoreSavedProgress(item.uri);
	 			
	 			// A duration of 0 or less leaves the total time label and the seek bar maximum as
	 			// they were.
	 			if (item.duration > 0) {
	 				setTotalTimeText(TimeFormatter.formatDuration(item.duration));
	 				if (getSeekBar() != null) {
	 				    // The seek bar works in milliseconds, so an episode with duration 90 gets
	 				    // a maximum of 90000.
	 				    seekBar.setMax(item.duration * 1000); //milliseconds
	 				}
	 			}

				// Moving to another track can change which menu items apply, so both menu updates
				// run after every switch.
				updateGotoTrackItem();

				updateDownloadMenuItems();

	 			
	 			if (audioService != null) {
	 				// The pause button shows only when the service is playing this very track.
	 				updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying());
		            // The state is null when the service is on another track, and then none of the
		            // branches below runs.
		            PlayerState state = isCurrentTrackPlaying() ? audioService.getPlayerState() : null;
		            if (state == PlayerState.Playing) {
			        	syncPlaybackControls();
			        	stopBlinking();
		        		setStatusText(resolveCacheStatus(getCurrentUri(), CacheState.PLAYING));
			        } else if (state == PlayerState.Paused) {
			        	startBlinking();
	            		setStatusText(CacheState.PAUSED);
		            } else if (state == PlayerState.Stopped) {
				    	resetSeekBar();
						stopBlinking();
	            		setStatusText(resolveCacheStatus(getCurrentUri(), CacheState.STOPPED));
			        } else if (state == PlayerState.Preparing) {
			        	stopBlinking();
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(trackIndex);
			        		if (item2 != null && item2.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(item2.uri))) {
			            		setStatusMessage(getString(R.string.buffering));
			        		}
						}
		            }
	 			}
			    StringBuilder builder = new StringBuilder();
				builder.append("Podcast (");
				builder.append(ActivityIndexHelper.getActivityTitle(this, activityId));
				builder.append(")");
			}
		}
	}
	
	private void refreshCacheStatus(String uri) {
		if (cacheService != null) {
 		   	CacheState status = cacheService.getStatus(uri);
 		   	setStatusText(status);
		}
	}
	
	// Synchronizes the seek bar, the time labels and the play/pause buttons with the audio service
	private void syncPlaybackControls() {
		// The seek bar is looked up again on every call, replacing any cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			// With a prepared service on this track, the bar and labels take the service's
			// duration and position. Otherwise, the saved cache progress for the shown item is
			// used.
			if (audioService.isPrepared() && isCurrentTrackPlaying) {
				seekBar.setMax(audioService.getDuration());
				int value = audioService.getPosition();
 				if (value > 0) {
 					seekBar.setProgress(value);
 					setCurrentTimeText(TimeFormatter.formatTime(value));
 				} else {
 					seekBar.setProgress(0);
 					setCurrentTimeText("0:00");
 				}
 				int totalSeconds = audioService.getDuration();
 				if (totalSeconds > 0) {
 					setTotalTimeText(TimeFormatter.formatTime(totalSeconds));
 				} else {
 					setTotalTimeText("0:00");
 				}

                // This schedules a runnable to update the progress every second
                final int msDelay = 1000;
                // Starts the one-second update chain only while playing; positionUpdater keeps
                // rescheduling itself from there.
                if (audioService != null && audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, msDelay);
                }
			} else {
				int seekPosition = 0;
				AudioItem currenItem = playlist != null ? playlist.getItem(trackIndex) : null;
				// Without a bound cache or an item, the bar goes to 0 and the time label is left
				// unchanged.
				if (cacheService != null && currenItem != null) {
				    seekPosition = cacheService.getProgress(currenItem.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);					
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0); 
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is replaced on each sync. fromUser filters out programmatic setProgress
			// calls, so only the user's drags move playback.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrackPlaying) {
							// Seeks the service only when it is on this track. Otherwise the
							// position is just stored as progress and is sent as SEEK_TO on the
							// next play.
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
			            	cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
	        });
	 		
			// Same rule as showTrack: pause visible only while the service is playing this track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying);
		}
	}
	
	 private void updateGotoTrackItem() {
    	if (gotoTrackItem != null) {
    		boolean current = gotoTrackItem.isVisible();
    		// Visible when the service holds this playlist at a track other than the shown one.
    		// The menu is invalidated only when the visibility actually changes.
    		boolean visibleState = (audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && (playlist == null || playlist.getCurrentIndex() != trackIndex)); 
    		if (current != visibleState) {
	    		gotoTrackItem.setVisible(visibleState);
	    		supportInvalidateOptionsMenu();
    		}
    	}
    }
	 
	private void updateDownloadMenuItems() {
        // Only show menu items if the url is remote, download caching is supported, and the file isn't already downloaded
		boolean menuLayoutChanged = false;
    	// Unlike onPrepareOptionsMenu, this recomputation does not check downloadsEnabled.
    	if (cacheService != null && playlist != null) {
    		String uri = getCurrentUri();
    		boolean remoteFile = false;
    		AudioItem item = playlist.getItem(trackIndex);
    		remoteFile = item != null && item.isDownloadable() && !cacheService.isDownloaded(uri);
    		if (downloadItem != null) {
	    		boolean current = downloadItem.isVisible();
	    		boolean visibleState = remoteFile && isDownloadable(uri);
	    		if (current != visibleState) {
		    		downloadItem.setVisible(visibleState);
		    		menuLayoutChanged = true;
	    		}
    		}
    		if (cancelDownloadItem != null) {
	    		boolean current = cancelDownloadItem.isVisible();
	    		// Here cancel is tied to the DOWNLOADING status alone.
	    		boolean visibleState = remoteFile && cacheService != null && cacheService.getStatus(uri) == CacheState.DOWNLOADING;
	    		if (current != visibleState) {
		    		cancelDownloadItem.setVisible(visibleState);
		    		menuLayoutChanged = true;
	    		}
    		}
            if (deleteItem != null) {
	    		boolean current = deleteItem.isVisible();
	    		boolean visibleState = item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentUri());
	    		if (current != visibleState) {
		    		deleteItem.setVisible(visibleState);
		    		menuLayoutChanged = true;
	    		}
            }
    	} else {
        	if (downloadItem != null && downloadItem.isVisible()) {
        		downloadItem.setVisible(false);
    			menuLayoutChanged = true;
        	}
        	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        		cancelDownloadItem.setVisible(false);
    			menuLayoutChanged = true;
        	}
        	if (deleteItem != null && deleteItem.isVisible()) {
        		deleteItem.setVisible(false);
    			menuLayoutChanged = true;
            }
    	}
    	// Invalidating the menu makes onPrepareOptionsMenu run again, so it is done only when an
    	// item's visibility flipped.
    	if (menuLayoutChanged) {
    		supportInvalidateOptionsMenu();
    	}
    }
	 
	/**
	 * True for any cache status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example
	 * NONE or CANCELLED give true. Without a bound cache it returns false.
	 */
	private boolean isDownloadable(String uri) { // Whether a download option can be made available
		boolean result = false;
		if (cacheService != null) {
 		   	CacheState status = cacheService.getStatus(uri);
 		   	if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING) {
 		   		result = true;
 		   	}
		}
		return result;
	}
	
	/**
	 * False whenever the cache service is not bound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		if (cacheService != null) {
 		   	CacheState status = cacheService.getStatus(uri);
 		   	if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
 		   		result = true;
 		   	}
		}
		return result;
	}
	
	private boolean isCurrentTrackPlaying() {
		// Also true while the service is paused or stopped on this track; only the playlist and
		// track index are compared.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex; 
	}

	  /**
	   * Refreshes the bar and time label for the current track, then reposts itself after 1000 ms
	   * while playing. A pause ends the chain after one more update, and a null seekBar after
	   * onStop ends it at once.
	   */
	  private Runnable positionUpdater = new Runnable() {
	        @Override
	        public void run() {
	        // Only if this is the current track should we change the user interface
	        if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// Position updates apply only when the service is on the shown track; the chain
				// itself continues regardless.
				boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (isCurrentTrackPlaying) {
		            int position = audioService.getPosition();
		            if (position > 0) {
		                seekBar.setProgress(position);
		                setCurrentTimeText(TimeFormatter.formatTime(position));
		            } else {
		                seekBar.setProgress(0);
	      				setCurrentTimeText("0:00");
		            }
				}

	            if (audioService.isPlaying()) {
	                // This schedules a runnable to update the progress every second
	                final int msDelay = 1000;
	                seekBar.postDelayed(positionUpdater, msDelay);
	            }
	        }
	        }
	  };
	  
	  private void startBlinking() {
	        // Starts the repeating toggle of the current time label's visibility used while
	        // paused.
	        if (blinker != null) {
	        	blinker.start();
	        }
	  }
	  
	  private void stopBlinking() {
	        if (blinker != null) {
	        	// The blinker is stopped only once the time label exists, and the label is forced
	        	// visible because the last tick may have hidden it.
	        	if (currentTimeText != null) {
	        		blinker.stop();
	        		currentTimeText.setVisibility(View.VISIBLE);
	        	}
	        }
	  }
		
    private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
	        // The binder holds a reference to the service. If that reference is empty,
	        // audioService stays null and serviceBound stays false.
	        ServiceBinder binder = (ServiceBinder)service;
	        audioService = (AudioService)binder.serviceReference.get();
	        if (audioService != null) {
       	       	serviceBound = true;
	            syncPlaybackControls();

	        	if (playlist != null) {
	        		Playlist servicePlaylist = audioService.getPlaylist();
	        		if (servicePlaylist != null && servicePlaylist.size() != 0) {
	        			if (playlist.isSamePlaylist(servicePlaylist)) {
	    	        		// For the same playlist, the service's instance is adopted so both
	    	        		// share current index and player state. A different playlist replaces
	    	        		// the service's only when that one is not preparing, playing or
	    	        		// paused.
	    	        		playlist = servicePlaylist;
	        			} else if (servicePlaylist.playerState != PlayerState.Preparing && servicePlaylist.playerState != PlayerState.Playing && servicePlaylist.playerState != PlayerState.Paused) {
		        			audioService.setPlaylist(playlist);
		        			audioService.playerType = 2;
	        			}
	        		} else {
	        			// A service holding no playlist, or an empty one, simply receives this
	        			// activity's playlist.
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 2;
	        		}
	        		
	        		supportInvalidateOptionsMenu();
	        		
	                // Resume the blink cycle if the displayed track is the paused one
	            	if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlayerState.Paused) {
				    	// Blinking resumes when the shown track is the playlist's current one, the
				    	// service is paused and it holds that same item.
				    	AudioItem item = playlist.getCurrentItem();
	                	if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
	                	}
	                }
	        	} else {
	        		// Without its own playlist, the activity adopts the service's, but only for
	        		// player type 2 and a playlist whose recorded activity class or name matches
	        		// this class.
	        		Playlist servicePlaylist = audioService.getPlaylist();
	        		if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
		        		String activityClassName = Podcast25717_Episode.this.getClass().getName();
	        			if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityName)) {
		        			playlist = servicePlaylist;
		        			showTrack(playlist.getCurrentIndex());
	        			}
	        		}
	        	}
	        }
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
	        // Clearing the reference makes every handler fall back to its "service not bound"
	        // branch.
	        serviceBound = false;
	        audioService = null;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
	        // cacheBound is set even when the binder's reference is empty, so onStop still
	        // unbinds.
	        cacheService = (AudioCacheService)binder.serviceReference.get();
	        cacheBound = true;

       	 	if (cacheService != null) {
	        	// Passes the same cache file name that onStop saves to and that the LOADED
	        	// broadcast is compared with.
	        	cacheService.playAudio("Podcast25717_cache.dat");
	        	if (playlist != null) {
	        		AudioItem item = playlist.getItem(trackIndex);
	        		if (item != null) {
	             	   	refreshCacheStatus(item.uri);
		        		// Saved progress is restored only when the service is not on this track,
		        		// so a live position from syncPlaybackControls is not overwritten.
		        		boolean isCurrentTrackPlaying = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex : false;
		        		if (!isCurrentTrackPlaying) {
		        			restoreSavedProgress(item.uri);
		        		}
	        		}
    				updateDownloadMenuItems();
	        	}
        	}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
	        // With the cache gone, the menu and status code take their unbound branches until the
	        // next bind.
	        cacheBound = false;
	        cacheService = null;
		}
	};
}
