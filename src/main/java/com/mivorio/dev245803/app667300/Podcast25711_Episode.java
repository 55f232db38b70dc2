/*
 * Shows one episode of a podcast playlist: its text details, play and pause buttons, a seek bar, a
 * status line, and download, cancel and delete actions for the cached audio file. onStart binds
 * two services, the audio player and the audio cache, and registers three broadcast receivers.
 * onStop saves the cache, unbinds both services and unregisters the receivers, so every service
 * and receiver field can be null outside that window and each use checks for it. Broadcasts are
 * matched against the current track's URI before they change the status text, download progress
 * bar, seek bar or menu visibility. The shown track is trackIndex into playlist; loadTrack
 * switches it and refreshes the views, and the playlist is shared with the player once it
 * connects.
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

import java.util.Date;

public class Podcast25711_Episode extends MivorioActivity
{
	/**
	 * Turns cache-service broadcasts into status text, progress bar and menu changes. LOADED is
	 * matched by cache file name and STATUS_CHANGE by its FILE extra. Every other branch needs a
	 * non-empty FROM_URI equal to the shown track's URI, so events for other episodes leave this
	 * screen unchanged.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// LOADED carries the cache file name, not a URI. Only the file name this screen saves
			// to in onStop triggers a menu refresh.
			if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals("Podcast25711_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				// getCurrentFileUrl returns "" when no track is loaded. The length check on
				// fromUri means an empty extra can never match that empty URL.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// The progress bar is looked up on first use and kept in downloadProgress.
					// Hiding it here ends the byte-count display that FileDownloaderReceiver shows
					// while the file loads.
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}

					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}

					updateMenuItems();

					// AUTOPLAY is true for download-and-play requests: requestDownload with a true
					// last argument, or the DOWNLOAD intent with AUTOPLAY set. Only then does
					// finishing the download start playback; a plain download just marks the file
					// as DOWNLOADED.
					if (intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false))
					{
						Intent intent1 = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);

						setStatusState(CacheItem.CacheState.PLAYING);

						if (audioCacheService != null && playlist != null)
						{
							// A position of -1 stands for "player not bound". In that case only
							// the status is written to the cache, otherwise the status goes in
							// together with the live position.
							int progress = (audioService != null ? audioService.getPosition() : -1);
							if (progress != -1)
							{
								audioCacheService.setStatusAndProgress(fromUri, progress, CacheItem.CacheState.PLAYING);
							}
							else
							{
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
						}

						// Player type 2 is the same value the STATE_CHANGED handler requires, so
						// the player's later state broadcasts for this playback are applied to
						// this screen.
						intent1.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
						intent1.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);

						// bindAudioService always delivers this PLAY intent through startService.
						// It binds only if no binding exists yet.
						bindAudioService(intent1);
					}
					else
					{
						setStatusState(CacheItem.CacheState.DOWNLOADED);

						if (audioCacheService != null && playlist != null)
						{
							int progress = (audioService != null ? audioService.getPosition() : -1);
							if (progress != -1)
							{
								audioCacheService.setStatusAndProgress(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// The "deleted" text is a short notice. After 4500 ms the runnable below
					// replaces it with a state taken from the player (playing or paused) or,
					// failing that, from the cache's status for the file.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (uiHandler != null)
					{
						// The delayed status reads the player and cache fields again when it runs,
						// not now. If onStop has cleared them by then, the status text is left as
						// it is.
						uiHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusState(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusState(CacheItem.CacheState.PAUSED);
									}
									else
									{
										if (audioCacheService != null)
										{
											setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
										}
									}
								}
								else
								{
									if (audioCacheService != null)
									{
										setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast25711_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// A cancelled download only changes the status and the menu here. The byte
					// progress bar is hidden by FileDownloaderReceiver's own CANCELLED branch.
					setStatusState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
					// A non-empty error text from the service is shown inside the error_message
					// format string. Without one, the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusState(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
				// STATUS_CHANGE names its file in the FILE extra rather than FROM_URI, but applies
				// the same non-empty, equal-to-current-URL test.
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl()))
				{
					String statusStr = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATUS");
					if (statusStr != null)
					{
						// statusStr must be the exact name of a CacheState constant; Enum.valueOf
						// throws IllegalArgumentException for any other string.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusStr);
						setStatusState(state);
						updateMenuItems();
					}
				}
			}
		}	
	}
	
	/**
	 * Follows the player's broadcasts. State changes apply only to this screen's track. Position
	 * updates move the seek bar and are also saved as cache progress. A track change moves this
	 * screen to the new index.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.CURRENT_ITEM");
				// The state applies here only when all of these hold: the broadcast comes from
				// player type 2, the playlist's current index is the shown track, and the
				// broadcast item is the same as the playlist's current item. Any other state
				// change resets the seek bar to 0, shows the play button and starts the blinking
				// time.
				if (playerType == 2 && playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// STATE must be present and name a PlayerState constant, because each
					// comparison below calls valueOf on it.
					setPlayingState(AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing);
					if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing)
					{
						updateSeekBar();
						startBlink();
						// resolveCacheState keeps the cache's own status, such as DOWNLOADED, when
						// it has one. It falls back to PLAYING only when the cache reports NONE or
						// is unbound.
						setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
					}
					else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Paused)
					{
						stopBlink();
						setStatusState(CacheItem.CacheState.PAUSED);
					}
					else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Stopped)
					{
						resetSeekBar();
						startBlink();
						setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					}
					else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Preparing)
					{
						// "Buffering" is shown only for a downloadable item whose file is not yet
						// in the cache, or when the cache service is unbound. A cached file shows
						// no message while preparing.
						startBlink();
						if (playlist != null)
						{
							AudioItem currentItem1 = playlist.getItem(trackIndex);
							if (currentItem1 != null && currentItem1.isDownloadable())
							{
								if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem1.uri))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					
					// Starting playback can move the playlist's current index away from the shown
					// track. The "go to current track" menu item is re-evaluated here for that
					// case.
					if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing)
					{
						updateGotoMenuItem();
					}
				}
				else
				{
					resetSeekBar();
					setPlayingState(false);
					startBlink();
				}
			}
			else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
				// isCurrentFile needs a non-empty FILE equal to the shown track's URL, so
				// positions from another track never move this seek bar.
				if (isCurrentFile(file))
				{
					// SEEK_POSITION uses the same units as the seek bar maximum and defaults to 0
					// when missing. It is also written to the cache so a later visit can restore
					// it through updateProgressFromCache.
					int seekPos = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					}

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(file, seekPos);
					}
				}
			}
			else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update here
			}
			else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", -1);
				// A missing TRACK_INDEX reads as -1. The screen reloads only when the index
				// differs from the one shown; loadTrack ignores indices with no playlist item.
				if (newTrackIndex != trackIndex)
				{
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action))
			{
				// Player errors change the status only while the player is bound, so a broadcast
				// arriving after onStop has no effect.
				if (audioService != null)
				{
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows byte-level download progress for the current track and hides the progress bar on
	 * cancel or error. Each branch needs FROM_URI to equal the shown track's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					long progress = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown. In that case only the downloaded
					// byte count is shown, and the progress bar is left as it is.
					if (total > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// ProgressBar takes int values, so both long byte counts go through
						// TimeFormatter.scaleBytes. Max and progress are scaled the same way so
						// their ratio stays comparable.
						int progressK = TimeFormatter.scaleBytes(progress);
						int totalK = TimeFormatter.scaleBytes(total);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalK);
							downloadProgress.setProgress(progressK);
							// The bar stays visible only while scaled progress is below the scaled
							// total. For example, a scaled 300 of 1200 shows it, and 1200 of 1200
							// hides it.
							downloadProgress.setVisibility(progressK < totalK ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Called on every progress broadcast. updateMenuItems invalidates the menu
					// only when an item's visibility actually changes, so repeated progress events
					// do not rebuild the menu.
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					setStatusState(CacheItem.CacheState.CANCELLED);

					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusState(CacheItem.CacheState.ERROR);
					}

					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);

    	setToolbarTitle(R.string.Podcast25711_activity_title);

		 // The play button, pause button and their container are looked up once and kept in
		 // fields. All three are registered for the same context menu, so a long press on any of
		 // them opens the playback and download menu.
		 if (playButton == null)
		 {
			 playButton = (ImageButton)findViewById(R.id.play);
		 }
		 if (playButton != null)
		 {
			 playButton.setOnClickListener(playClickListener);
			 registerForContextMenu(playButton);
		 }
		
		 if (pauseButton == null)
		 {
			 pauseButton = (ImageButton)findViewById(R.id.pause);
		 }
		 if (pauseButton != null)
		 {
			 pauseButton.setOnClickListener(pauseClickListener);
			 registerForContextMenu(pauseButton);
		 }
		
		 if (buttonsView == null)
		 {
			 buttonsView = findViewById(R.id.buttons);
		 }
		 if (buttonsView != null)
		 {
			 registerForContextMenu(buttonsView);
		 }
		
		 // podcastId is resolved only while it is still -1, by looking up the parent podcast
		 // activity's index by class name. loadTrack uses it to fetch that activity's title.
		 if (podcastId == -1)
		 {
			 podcastId = com.mivorio.dev245803.app667300.ActivityIndexHelper.findActivityIndexByName(Podcast25711_Episode.this, "com.mivorio.dev245803.app667300.Podcast25711");
		 }
        
         // Restores the index saved under "Track" in onSaveInstanceState. The track loads here
         // only if a playlist already exists; otherwise onStart loads it once the playlist manager
         // provides one.
         if (savedInstanceState != null)
         {
        	trackIndex = savedInstanceState.getInt("Track");
        	
        	if (playlist != null && trackIndex != -1)
        	{
        		loadTrack(trackIndex);
        	}
         }
         
     	if (playlist != null && trackIndex == -1)
     	{
    		Intent intent = getIntent();
    		if (intent != null)
    		{
    	    	// This local trackIndex hides the field. loadTrack copies it into the field only
    	    	// if the playlist has an item at that index, so -1 leaves the field at -1.
    	    	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    	    	playlist = Podcast25711_PlaylistManager.getPlaylist();
    	    	loadTrack(trackIndex);
    		}
     	}

	    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    // Makes the hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	     
	    // -1 asks applyToolbarColor to take the icon color from the toolbar theme instead of a
	    // given color.
	    applyToolbarColor(-1);
    }

    @Override
	protected void onDestroy()
    {
		// Stops the repeating blink task before teardown so it no longer toggles the time text of
		// a destroyed screen.
		stopBlink();
		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
    	setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Gates the download entries in both the context menu and onPrepareOptionsMenu. While false,
	 * those entries are never offered.
	 */
	private static boolean downloadsAllowed = false;
	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be
	 * navigated to.
	 */
	private static MivorioActivity.NavigationHelper parentReachability = new MivorioActivity.NavigationHelper();
    
    @Override
	protected String getActivityTypeForAnalytics()
    {
		return "Podcast Episode";
	}
    
	private ProgressBar downloadProgress;
	
    /**
     * -1 means the parent podcast's activity index has not been looked up yet; onCreate resolves
     * it once.
     */
    int podcastId = -1;
    private TextView statusText;
    /**
     * -1 means no track is shown. Methods that read the playlist through this index treat -1 like
     * an index with no item.
     */
    private int trackIndex = -1;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until the options menu
     * has been created. Every visibility update checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * Recomputes the download, cancel and delete visibility from the cache state of the shown
     * track. It invalidates the options menu only when something changed. Invalidation runs
     * onPrepareOptionsMenu, which applies the final visibility and also checks downloadsAllowed.
     * Without a cache service or a playlist, all three items are hidden.
     */
    private void updateMenuItems()
    {
		if (audioCacheService != null && playlist != null)
		{
			String currentFileUrl = getCurrentFileUrl();
			boolean itemChanged = false;

			AudioItem item = playlist.getItem(trackIndex);
			// "Downloadable" here means the item allows downloading and its file is not yet in the
			// cache.
			boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentFileUrl) );

	    	if (downloadItem != null)
	    	{
	    		boolean currentValue = downloadItem.isVisible();
	    		// Download is offered only while the cache status is none of QUEUED, DOWNLOADING,
	    		// DOWNLOADED or PLAYING; see isStreamable.
	    		boolean newValue = isDownloadable && isStreamable(currentFileUrl);
	    		if (currentValue != newValue)
	    		{
	    			downloadItem.setVisible(newValue);
	    			itemChanged = true;
	    		}
	    	}
			
	    	if (cancelDownloadItem != null)
	    	{
	    		boolean currentValue = cancelDownloadItem.isVisible();
	    		// Cancel appears only while the status is DOWNLOADING. onPrepareOptionsMenu also
	    		// shows it for QUEUED.
	    		boolean newValue = isDownloadable && audioCacheService != null && audioCacheService.getStatus(currentFileUrl) == CacheItem.CacheState.DOWNLOADING;
	    		if (currentValue != newValue)
	    		{
	    			cancelDownloadItem.setVisible(newValue);
	    			itemChanged = true;
	    		}
	    	}
			
	    	if (deleteItem != null)
	    	{
	    		boolean currentValue = deleteItem.isVisible();
	    		// Delete depends on the file already being in the cache, so it is shown exactly
	    		// when the download item's isDownloadable test fails only because the file is
	    		// cached.
	    		boolean newValue = item != null && item.isDownloadable() && audioCacheService.isDownloaded(currentFileUrl);
	    		if (currentValue != newValue)
	    		{
	    			deleteItem.setVisible(newValue);
	    			itemChanged = true;
	    		}
	    	}

	    	if (itemChanged)
			{
				supportInvalidateOptionsMenu();
			}
		}
		else
		{
			boolean itemChanged = false;

	    	if (downloadItem != null)
	    	{
	    		if (downloadItem.isVisible())
	    		{
	    			downloadItem.setVisible(false);
	    			itemChanged = true;
	    		}
	    	}
			
	    	if (cancelDownloadItem != null)
	    	{
	    		if (cancelDownloadItem.isVisible())
	    		{
	    			cancelDownloadItem.setVisible(false);
	    			itemChanged = true;
	    		}
	    	}

	    	if (deleteItem != null)
	    	{
	    		if (deleteItem.isVisible())
	    		{
	    			deleteItem.setVisible(false);
	    			itemChanged = true;
	    		}
	    	}

	    	if (itemChanged)
			{
				supportInvalidateOptionsMenu();
			}
		}
    }
   
    /**
     * Writes free text such as buffering, byte counts or error text to the status line. The view
     * is looked up the first time and kept until onStop clears it.
     */
    private void setStatusMessage(String message)
    {
    	if (statusText == null)
    	{
    		statusText = (TextView)findViewById(R.id.status_text);
    	}
    	
    	if (statusText != null)
    	{
    		statusText.setText(message);
    	}
    }
    
    /**
     * Writes a cache or player state to the status line. STOPPED and READY clear the text; every
     * other state shows its own label.
     */
    private void setStatusState(CacheItem.CacheState state)
    {
    	if (statusText == null)
    	{
    		statusText = (TextView)findViewById(R.id.status_text);
    	}

    	if (statusText != null)
    	{
    		if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
    		{
    			statusText.setText("");
    		}
    		else
    		{
    			statusText.setText(state.getLabel(Podcast25711_Episode.this));
    		}
    	}
    }
    
    private void setTotalTime(String string)
    {
    	if (totalTimeText == null)
    	{
    		totalTimeText = (TextView)findViewById(R.id.time_total);
    	}

    	if (totalTimeText != null)
    	{
    		totalTimeText.setText(string);
    	}
    }
    
    private void setCurrentTime(String string)
    {
    	if (currentTimeText == null)
    	{
    		currentTimeText = (TextView)findViewById(R.id.time_current);
    	}

    	if (currentTimeText != null)
    	{
    		currentTimeText.setText(string);
    	}
    }
    
    /**
     * Returns "" when there is no playlist or no item at trackIndex. Callers compare it only
     * against non-empty strings, so the empty result never counts as a match.
     */
    private String getCurrentFileUrl()
    {
    	AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
    	return (item != null ? item.uri : "");
    }

	/**
	 * Shows the playlist item at trackIndex1 and makes it the current track. If there is no
	 * playlist or no item at that index, nothing changes, trackIndex included. After filling in
	 * the texts, it pulls cache status and saved progress, sets the seek bar range, refreshes the
	 * menus, and syncs the buttons with the player when one is bound.
	 */
	private void loadTrack(int trackIndex1)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex1);
			if (item != null)
			{
				trackIndex = trackIndex1;
				String title = item.title;
				String description = item.description;
				String artist = item.artist != null ? item.artist : "";
				String dateAdded = "";
				
				// A date that DateParser can read is shown relative to now at minute resolution,
				// with abbreviated units and month. One it cannot read is shown as the raw string.
				// An empty or missing date hides the date line.
				if (item.date != null && item.date.length() > 0)
				{
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null)
					{
						dateAdded = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateAdded = item.date;
					}
				}
				
				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(title);
				}
				
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// The label counts from one: trackIndex 0 in a 12-item playlist passes 1 and
					// 12 to the x_of_y format.
					String currentAndTotal = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(currentAndTotal);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}
				
				TextView publishedText = (TextView)findViewById(R.id.date_text);
				if (dateAdded != null && dateAdded.length() > 0)
				{
					if (publishedText != null)
					{
						publishedText.setText(dateAdded);
						publishedText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (publishedText != null)
					{
						publishedText.setVisibility(View.GONE);
					}
				}

				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null)
				{
					if (description != null)
					{
						textView.setText(description);
					}
					else
					{
						textView.setText(getString(R.string.no_description));
					}
				}
				
				TextView heading = (TextView)findViewById(R.id.artist_heading);
				View hr = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// An empty artist (a null artist was already turned into "") hides the heading,
				// the divider and the text together, so no empty artist section is left behind.
				if (artist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (hr != null)
					{
						hr.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (hr != null)
					{
						hr.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				// Status and saved progress come from the cache service. Both calls do nothing
				// until that service is bound, and cacheConnection repeats them when it connects.
				updateCacheStatus(item.uri);
				updateProgressFromCache(item.uri);

				// The seek bar counts in thousandths of item.duration's unit. A duration of 90
				// gives a maximum of 90000. A duration of 0 or less leaves both the total time and
				// the maximum unchanged.
				if (item.duration > 0)
				{
					String totalTime = TimeFormatter.formatDuration(item.duration);
					setTotalTime(totalTime);

					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoMenuItem();
				updateMenuItems();

				// The pause button shows only if the player is playing and this is the track it is
				// on. For any other track, state is null and none of the branches below run.
				if (audioService != null)
				{
					setPlayingState(audioService.isPlaying() && isCurrentTrackPlaying());

					AudioService.PlayerState state = isCurrentTrackPlaying() ? audioService.getPlayerState() : null;
					if (state == AudioService.PlayerState.Playing)
					{
						updateSeekBar();
						startBlink();
						setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlayerState.Paused)
					{
						stopBlink();
						setStatusState(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlayerState.Stopped)
					{
						resetSeekBar();
						startBlink();
						setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlayerState.Preparing)
					{
						startBlink();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isDownloadable())
							{
								if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

                StringBuilder builder = new StringBuilder();
     			builder.append("Podcast");
     			String activityTitle = com.mivorio.dev245803.app667300.ActivityIndexHelper.getActivityTitle(this, podcastId);
     			builder.append(" ");
     			builder.append("(");
     			builder.append(activityTitle);
     			builder.append(")");
			}
		}
    }
	
	private int toolbarIconColor = 0xDFFFFFFF;
	private int toolbarSwatchColor;
	
	/**
	 * Tints the play and pause icons and colors the time, status, track and date texts with one
	 * color. The chosen color is kept in toolbarIconColor.
	 */
	private void applyToolbarColor(int color)
	{
		// -1 means: take the icon color from the toolbar theme
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// 0 means the theme does not set the toolbar_theme attribute. In that case the
			// previous toolbarIconColor, 0xDFFFFFFF at first, is kept.
			if (toolbarTheme != 0)
			{
				toolbarIconColor = ThemeUtils.getColor(ThemeUtils.getStyle(this, toolbarTheme));
			}
		}
		else
		{
			toolbarIconColor = color;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}

		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null)
		{
			status.setTextColor(toolbarIconColor);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}
	}
	
	/**
	 * Called with colors for the toolbar. A background of -1 leaves the music controls and episode
	 * header backgrounds unchanged. The title color is always passed on, and -1 there selects the
	 * theme color in applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor)
	{
		if (bgColor != -1)
		{
			toolbarSwatchColor = bgColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarSwatchColor);
			}

			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(titleColor);
	}

    /**
     * Restores the position last saved in the cache for a file. Only a positive value moves the
     * seek bar and time text, so 0 or an unbound cache leaves them as they are.
     */
    private void updateProgressFromCache(String file)
    {
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(file);
            if (progress > 0)
            {
	        	if (getSeekBar() != null)
	        	{
	        		seekBar.setProgress(progress);
	        		setCurrentTime(TimeFormatter.formatTime(progress));
	        	}
            }
        }
    }

    /**
     * Puts the seek bar and the current-time text back to zero. It is used when the player stops
     * or reports a state for another track.
     */
    private void resetSeekBar()
    {
    	if (seekBar == null)
    	{
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}

    	if (seekBar != null)
    	{
    		seekBar.setProgress(0);
    	}
    	setCurrentTime("0:00");
    }
	
	/**
	 * Syncs the seek bar with the player. If the player is prepared and on this track, it uses the
	 * live position and duration and, while playing, starts the once-a-second refresh. Otherwise
	 * it shows the position saved in the cache. It also installs the drag listener and updates the
	 * play/pause buttons. The seek bar is looked up fresh on each call.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	
		if (seekBar != null && audioService != null)
		{
			boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && isCurrentTrack)
			{	
				seekBar.setMax(audioService.getDuration());
				
				int seekPos = audioService.getPosition();
				if (seekPos > 0)
				{
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.formatTime(seekPos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();

				if (duration > 0)
				{
					String totalTime = TimeFormatter.formatTime(duration);
					setTotalTime(totalTime);
				}
				else
				{
					setTotalTime("0:00");
				}

                if (audioService.isPlaying())
                {
                    // Starts the seekBarRunnable chain. The runnable posts itself again every 1000
                    // ms for as long as the player keeps playing.
                    seekBar.postDelayed(seekBarRunnable, 1000);
                }
			}
			else
			{
				AudioItem currentItem = (playlist != null ? playlist.getItem(trackIndex) : null);
				if (audioCacheService != null && currentItem != null)
				{
		            int progress = audioCacheService.getProgress(currentItem.uri);
		            if (progress > 0)
		            {
		        		seekBar.setProgress(progress);
		        		setCurrentTime(TimeFormatter.formatTime(progress));
		            }
		            else
		            {
		        		seekBar.setProgress(0);
		        		setCurrentTime("0:00");
		            }
		        }
		        else
		        {
		    		// Without a cache service or a current item, only the bar is zeroed; the time
		    		// text keeps its last value.
		    		seekBar.setProgress(0);
		        }
			}
		
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar arg0)
				{
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar arg0)
				{
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// A user drag seeks the player only when it is on this track. The new time and
					// cache progress are updated in every case, so a later play starts from the
					// dragged position through getSeekPosition.
					if (fromUser && audioService != null)
					{
						boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
						if (isCurrentTrack)
						{
							audioService.seekTo(progress);
						}
					
						setCurrentTime(TimeFormatter.formatTime(progress));
						
						if (audioCacheService != null)
						{
							String file = getCurrentFileUrl();
							audioCacheService.setProgress(file, progress);
						}
					}				
				}
			});
			
			// isCurrentTrack is the value computed above, so another track playing in the same
			// service still shows the play button here.
			setPlayingState(audioService.isPlaying() && isCurrentTrack);
		}
	}
	
    /**
     * True only when the player is bound, holds the same playlist, and is positioned on the shown
     * track. A true result also guarantees audioService is non-null.
     */
    private boolean isCurrentTrackPlaying()
    {
	    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }
    
    /**
     * True when the bound player holds this playlist, whichever track it is on. Stop and rewind
     * use this test.
     */
    private boolean isPlaylistPlaying()
    {
	    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The index is read back under the same "Track" key in onCreate.
        outState.putInt("Track", trackIndex);
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	private int getSeekPosition()
	{
    	// 0 when the seek bar cannot be found. The value is the start offset sent as SEEK_TO when
    	// playback begins.
    	return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	/**
	 * The "go to current track" item shows when the player holds this playlist and its current
	 * index is set and differs from the shown track. The menu is invalidated only on an actual
	 * change.
	 */
	private void updateGotoMenuItem()
    {
		if (gotoCurrentItem != null)
		{
			boolean value = gotoCurrentItem.isVisible();
			boolean newValue = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist != null && playlist.getCurrentIndex() != trackIndex));
			if (value != newValue)
			{
				gotoCurrentItem.setVisible(newValue);
				supportInvalidateOptionsMenu();
			}
		}
    }

    /**
     * Skips ids the menu already holds, so the same action is never listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId)
    {
    	MenuItem item = menu.findItem(id);
    	if (item == null)
    	{
    		menu.add(Menu.NONE, id, Menu.NONE, resourceId);
    	}
    }

	/**
	 * Builds the long-press menu only when both the cache service and a playlist are present;
	 * otherwise the menu has just its header. Tracks that cannot be downloaded, or are already
	 * cached, get play, pause and stop. Tracks still to be fetched get download, cancel and stream
	 * entries. Rewind and delete are added in both cases when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

    	if (menu != null)
    	{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item == null || !item.isDownloadable() || audioCacheService.isDownloaded(getCurrentFileUrl()))
				{
			    	if (audioService != null)
			    	{
				    	// With no player bound, isCurrentTrackPlaying is false, so the else branch
				    	// below always offers Play.
				    	if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				    	{
							addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				    	}
				    	if (isCurrentTrackPlaying() && audioService.isPlaying())
				    	{
				    		addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				    	}
				    	if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				    	{
				    		addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				    	}
			    	}
			    	else
			    	{
				    	if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				    	{
							addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				    	}
			    	}
				}
				else
				{
			    	// Download entries need downloadsAllowed and a cache status that is none of
			    	// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
			    	if (downloadsAllowed && isStreamable(getCurrentFileUrl()))
			    	{
			    		addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
			    		addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
			    	}
					
			    	if (isQueuedOrDownloading(getCurrentFileUrl()))
			    	{
			    		addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			    	}
					
			    	String currentFileUrl = getCurrentFileUrl();
			    	boolean canStream = false;
			    	if (audioCacheService != null)
			    	{
			    		CacheItem.CacheState status = audioCacheService.getStatus(currentFileUrl);
			    		// Streaming is offered unless the file is already streaming, downloading,
			    		// downloaded, playing or paused. QUEUED or NONE still allow it.
			    		canStream = (status != CacheItem.CacheState.STREAMING &&
			    				status != CacheItem.CacheState.DOWNLOADING &&
			    				status != CacheItem.CacheState.DOWNLOADED &&
			    				status != CacheItem.CacheState.PLAYING &&
			    				status != CacheItem.CacheState.PAUSED);
			    	}
			    	if (canStream)
			    	{
			    		addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
			    	}
	
		        	// isCurrentTrackPlaying being true guarantees audioService is non-null, so the
		        	// isPlaying and isPaused calls are reached only with a bound player.
		        	if (isCurrentTrackPlaying() && audioService.isPlaying())
		        	{
		        		addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
		        	}
		        	if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
		        	{
		        		addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
		        	}
				}

		    	// Rewind is offered whenever the bar shows a position above 0, even if nothing is
		    	// playing.
		    	if (seekBar != null && seekBar.getProgress() > 0)
		    	{
					addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
		    	}
		    	
		    	if (audioCacheService.isDownloaded(getCurrentFileUrl()))
		    	{
					addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
		    	}
			}
    	}
	}
	
	/**
	 * Local ids for context menu entries. onContextItemSelected handles each one, and any other id
	 * goes to the superclass.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
    
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		
		switch (item.getItemId())
		{
		case CONTEXT_MENU_PLAY:
			// Play uses the preferred mode read from PodcastPreferences in onStart. The Stream
			// entry forces STREAM mode.
			startPlaybackFrom(playMode);
			result = true;
			break;
		
		case CONTEXT_MENU_PAUSE:
			if (isCurrentTrackPlaying())
			{
				pausePlayback();
			}
			result = true;
			break;
		
		case CONTEXT_MENU_STOP:
			// Stop is sent only when the player holds this playlist, so another playlist's
			// playback is left running.
			if (isPlaylistPlaying())
			{
	        	startService(new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			result = true;
			break;

		case CONTEXT_MENU_REWIND:
			if (isPlaylistPlaying())
			{
	        	// isPlaylistPlaying guarantees audioService is non-null. The saved progress reset
	        	// is that of the playlist's current item, which may differ from the shown track.
	        	// The visible bar is reset only when the two are the same.
	        	audioService.seekTo(0);
				
	    		if (audioCacheService != null && playlist != null)
	    		{
					AudioItem currentItem1 = playlist.getCurrentItem();
					if (currentItem1 != null)
					{
						audioCacheService.setProgress(currentItem1.uri, 0);
					}
	    		}
	    		
				if (getSeekBar() != null && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			result = true;
			break;
			
		case CONTEXT_MENU_STREAM:
			startPlaybackFrom(PlaybackMode.STREAM);
			result = true;
			break;
			
		case CONTEXT_MENU_DOWNLOAD:
	    	if (audioCacheService != null)
	    	{
	    		// The last argument matches the AUTOPLAY extra the fallback intent sends: false
	    		// here and true for download-and-play. Without a bound cache service, the same
	    		// request goes to the service as an intent.
	    		audioCacheService.requestDownload(getCurrentFileUrl(), false, false);
	    	}
	    	else
	    	{
		    	Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    	intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFileUrl());
		    	intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
		    	startService(intent);
	    	}
	    	result = true;
			break;
			
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
	    	if (audioCacheService != null)
	    	{
	    		// Cancel has no intent fallback, so it does nothing until the cache service is
	    		// bound.
	    		audioCacheService.cancelDownload(getCurrentFileUrl());
	    	}
	    	result = true;
			break;
			
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
	    	if (audioCacheService != null)
	    	{
	    		audioCacheService.requestDownload(getCurrentFileUrl(), false, true);
	    	}
	    	else
	    	{
		    	Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    	intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFileUrl());
		    	intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
		    	startService(intent);
	    	}
	    	result = true;
			break;
			
		case CONTEXT_MENU_DELETE:
	    	if (audioCacheService != null)
	    	{
	    		audioCacheService.deleteDownload(getCurrentFileUrl());
	    	}
	    	else
	    	{
		    	Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    	intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFileUrl());
		    	startService(intent);
	    	}
	    	result = true;
			break;
			
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		
		return result;
	}
	
	/**
	 * Tracks the player binding. On connect it shares the playlist between this screen and the
	 * player and refreshes the seek bar. With no playlist of its own, it may adopt the player's
	 * playlist.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
			audioService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// If the binder's reference yields null, the connection is ignored and audioBound
			// stays false.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			if (audioService != null)
			{
				audioBound = true;
				
				updateSeekBar();

				// If the player already holds this same playlist, the player's instance is adopted
				// so both see one current index and state. If it holds a different one, this
				// playlist replaces it only when the player is not preparing, playing or paused.
				// If it holds none or an empty one, this playlist is handed over.
				if (playlist != null)
				{
					Playlist sp = audioService.getPlaylist();
					if (sp != null && sp.size() != 0)
					{
						if (playlist.isSamePlaylist(sp))
						{
							playlist = sp;
						}
						else if (sp.playerState != AudioService.PlayerState.Preparing &&
								sp.playerState != AudioService.PlayerState.Playing &&
								sp.playerState != AudioService.PlayerState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
					
					// When the player is paused on this same track, the time text stops blinking
					// to show it is held, not stopped.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlayerState.Paused)
					{
						AudioItem currentItem2 = playlist.getCurrentItem();
						if (currentItem2 != null)
						{
							AudioItem serviceItem = audioService.getCurrentItem();
							if (currentItem2.isSameAs(serviceItem))
							{
								stopBlink();
							}
						}
					}
				}
				else
				{
					Playlist sp = audioService.getPlaylist();
					if (sp != null && sp.size() > 0)
					{
						// A playlist is adopted only from player type 2 and only if it was
						// recorded for this activity class. The match is either the exact class
						// name or the class name containing the stored activity name.
						if (audioService.getPlayerType() == 2)
						{
							String activityClassName = getClass().getName();
							if (activityClassName.equals(sp.activityClassName) || activityClassName.contains(sp.activityName))
							{
								playlist = sp;
	
								// Call loadTrack to ensure we have updated metadata (title, description, etc.)
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}
	};
    
    /**
     * startService delivers the command in startIntent every time. Binding happens only once, with
     * audioBindRequested set so onStop releases it even before the connection arrives. When
     * already bound, only the seek bar is refreshed.
     */
    private void bindAudioService(Intent startIntent)
    {
    	startService(startIntent);
		if (!audioBound)
		{
	   		audioBindRequested = true;
	   		bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
    }
    
    /**
     * True only for QUEUED or DOWNLOADING; false whenever the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String fileUrl)
    {
    	boolean result = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
			return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
		}
		return result;
    }

	/**
	 * False whenever the cache service is unbound. Otherwise true for any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, PAUSED or CANCELLED count as streamable.
	 */
	private boolean isStreamable(String fileUrl)
	{
    	boolean result = false;
    	
    	if (audioCacheService != null)
    	{
			CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
			
			if (status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING)
			{
				result = true;
			}
    	}
    	
		return result;
	}

    /**
     * Returns the cache's status for the file unless it is NONE or the cache is unbound, in which
     * case defaultState is used. For example, a cached file with player state PLAYING resolves to
     * DOWNLOADED, and an uncached one resolves to PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState defaultState)
    {
    	CacheItem.CacheState result = CacheItem.CacheState.NONE;
    	if (audioCacheService != null)
    	{
    		result = audioCacheService.getStatus(fileUrl);
    	}
    	
    	if (result == CacheItem.CacheState.NONE)
    	{
    		result = defaultState;
    	}
    	
    	return result;
    }

    /**
     * Acts only when the player is on the shown track of this playlist. The cache status is set to
     * PAUSED before the PAUSE command goes out, so the screen can show PAUSED before the player's
     * own broadcast arrives.
     */
    private void pausePlayback()
    {
	 	if (audioService != null && playlist != null)
		{
			boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
			if (isCurrentTrack)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}
		    	startService(new Intent("com.mivorio.dev245803.app667300.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
    }

	/**
	 * Starts the shown track by one of three paths. Local or asset items play directly.
	 * Downloadable items that are not stream-only play from the cache if already downloaded, play
	 * over the network in STREAM mode, and otherwise are requested as a download-and-play.
	 * Stream-only or non-downloadable remote items are not started here. The playlist must exist
	 * and trackIndex must be a valid index.
	 */
	private void startPlaybackFrom(PlaybackMode mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// Hands the bound player this playlist with autoplay on before the PLAY intent is
				// sent, so the TRACK_INDEX in the intent refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isLocal() || item.isAsset())
				{
					Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);

					intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);

					// Playback resumes from the seek bar's current value, and that value is stored
					// as the file's cache progress too.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekTo);

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(item.uri, seekTo);
					}

					setStatusState(CacheItem.CacheState.PLAYING);
					bindAudioService(intent);
				}
				else if (!item.isStreamOnly() && item.isDownloadable())
				{
					if (audioCacheService != null)
					{
						if (audioCacheService.isDownloaded(item.uri))
						{
							Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);

							intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);

							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekTo);

							audioCacheService.setProgress(item.uri, seekTo);

							// The status says STREAMING while the player is streaming this same
							// file; otherwise it says PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							{
								setStatusState(CacheItem.CacheState.STREAMING);
							}
							else
							{
								setStatusState(CacheItem.CacheState.PLAYING);
							}
							bindAudioService(intent);
						}
						else
						{
							if (mode == PlaybackMode.STREAM)
							{
								Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);

								intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);

								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekTo);

								audioCacheService.setProgress(item.uri, seekTo);

								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
								{
									setStatusState(CacheItem.CacheState.PLAYING);
								}
								else
								{
									setStatusState(CacheItem.CacheState.STREAMING);
								}
								bindAudioService(intent);
							}
							else
							{
								// A download starts only if the file is not already queued,
								// downloading, downloaded or playing, has a non-empty URL and
								// storage is available. Each failure shows a toast, except the
								// first two, which do nothing.
								if (isStreamable(item.uri))
								{
									String fileUrl = item.uri;
									if (fileUrl != null && fileUrl.length() > 0)
									{
										if (StorageChecker.isAvailable())
										{
											int seekTo = getSeekPosition();
											audioCacheService.setProgress(item.uri, seekTo);

											// The last argument true asks for playback once the
											// file arrives. The DOWNLOADED or ALREADY_IN_CACHE
											// broadcast with AUTOPLAY then starts the player in
											// AudioCacheServiceReceiver.
											if (!audioCacheService.requestDownload(fileUrl, false, true))
											{
												Toast.makeText(Podcast25711_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else
										{
											Toast.makeText(Podcast25711_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
					else
					{
						Toast.makeText(Podcast25711_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
    
    /**
     * The *BindRequested flags are set when bindService is called, and the *Bound flags when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is set, so a bind still pending at stop is released as well.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private boolean cacheBound;
    private boolean cacheBindRequested;

	@Override
	protected void onStop()
	{  		
		// Saves the cache state to the file name shared with LOADED and playAudio. If the cache
		// service is not bound, a SAVE_CACHE intent carries the same name. Clearing statusText and
		// seekBar at the end makes the next use look the views up again.
		super.onStop();
		
		if (audioCacheService != null)
		{
			audioCacheService.saveCache("Podcast25711_cache.dat");
		}
		else
		{
			Intent startIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			startIntent.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", "Podcast25711_cache.dat");
			startService(startIntent);
		}
		
		if (audioBound || audioBindRequested)
		{
	    	unbindService(audioConnection);
	    	audioBound = false;
	    	audioBindRequested = false;
	    	audioService = null;
		}
    	
	    if (cacheBound || cacheBindRequested)
	    {
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheBindRequested = false;
    		audioCacheService = null;
	    }

	    if (audioServiceReceiver != null)
	    {
	    	unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
    	
	    if (fileDownloaderReceiver != null)
	    {
	    	unregisterReceiver(fileDownloaderReceiver);
	    	fileDownloaderReceiver = null;
	    }
    	
	    if (audioCacheServiceReceiver != null)
	    {
	    	unregisterReceiver(audioCacheServiceReceiver);
	    	audioCacheServiceReceiver = null;
	    }
	    
	    statusText = null;
	    seekBar = null;
	}
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Starts as STREAM and is replaced in each onStart by the preference value.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	/**
	 * Tracks the cache binding. On connect it passes the same cache file name used in onStop, then
	 * fills in the shown track's cache status and menus. Saved progress is restored only when the
	 * player is not on this track, because the live position takes priority over the stored one.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			
			cacheBound = true;
			
			if (audioCacheService != null)
			{
				audioCacheService.playAudio("Podcast25711_cache.dat");
		
				if (playlist != null)
				{
					AudioItem currentItem = (playlist != null ? playlist.getItem(trackIndex) : null);
					if (currentItem != null)
					{
						updateCacheStatus(currentItem.uri);
						boolean isCurrentTrack = (audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex);
						if (!isCurrentTrack)
						{
							updateProgressFromCache(currentItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Gets the playlist from the manager if none is held, and loads the saved index or else the
     * intent's TRACK_INDEX. It then reads the play mode, binds both services unless a bind is
     * bound or pending, registers the three receivers, and syncs the seek bar. Each step is undone
     * in onStop.
     */
    @Override
	protected void onStart()
    {    
    	super.onStart();

    	if (playlist == null)
    	{
    		playlist = Podcast25711_PlaylistManager.getPlaylist();
    		playlist = Podcast25711_PlaylistManager.getPlaylist();
    	}
    	
    	if (playlist != null)
    	{
	    	if (trackIndex != -1)
	    	{
	    		loadTrack(trackIndex);
	    	}
	    	else
	    	{
	    		Intent intent = getIntent();
	    		if (intent != null)
	    		{
	    			int trackIndex1 = intent.getIntExtra("TRACK_INDEX", -1);
	    			if (trackIndex1 != -1)
	    			{
	    				loadTrack(trackIndex1);
	    			}
	    		}
	    	}
    	}

	    playMode = PodcastPreferences.getDefaultPlayMode(this);
    	
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

	    if (audioServiceReceiver == null)
	    {
	    	// Each filter also requires CATEGORY_DEFAULT. The receivers are created only when
	    	// their field is null, which onStop restores after unregistering.
	    	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	registerReceiver(audioServiceReceiver, intentFilter);
	    }

	    if (fileDownloaderReceiver == null)
	    {
	    	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	fileDownloaderReceiver = new FileDownloaderReceiver();
	    	registerReceiver(fileDownloaderReceiver, intentFilter);
	    }
	
	    if (audioCacheServiceReceiver == null)
	    {
	    	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
	    	intentFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	    	registerReceiver(audioCacheServiceReceiver, intentFilter);
	    }
	
	    updateSeekBar();	    
    }

	@Override
	protected void onResume()
	{	
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// The new intent replaces the stored one, and the playlist is refreshed when the manager
		// has one. The track changes only if TRACK_INDEX is present; -1 keeps the current track.
		if (intent != null)
		{
			setIntent(intent);
			
			Playlist pl = Podcast25711_PlaylistManager.getPlaylist();
			if (pl != null)
			{
				playlist = pl;
			}
			
	    	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    	if (trackIndex != -1)
	    	{
	    		loadTrack(trackIndex);
	    	}
		}
	}

    private final class PlayClickListener implements View.OnClickListener
    {
       @Override
       public void onClick(View v)
       {
 	      // Uses the preferred play mode, the same as the context menu's Play entry.
 	      startPlaybackFrom(playMode);
       }
    }
    
    private final class PauseClickListener implements View.OnClickListener
    {
       @Override
       public void onClick(View v)
       {
 	      pausePlayback();
       }
    }
    
    private ImageButton playButton;
    private ImageButton pauseButton;
   	private View buttonsView;
	
	/**
	 * Shows either play or pause, never both. The container's click handler is set to the opposite
	 * action: while playing, a tap on it pauses; otherwise it plays.
	 */
	private void setPlayingState(boolean isPlaying)
   	{
	   	if (playButton == null)
	   	{
	   		playButton = (ImageButton)findViewById(R.id.play);
	   	}

	 	if (pauseButton == null)
	 	{
	 		pauseButton = (ImageButton)findViewById(R.id.pause);
	 	}

	 	if (buttonsView == null)
	 	{
	 		buttonsView = findViewById(R.id.buttons);
	 	}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

	 	if (pauseButton != null)
	 	{
	 		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	 	}
   	}

    private Playlist playlist;

    /**
     * Posts the delayed status restore after a cache DELETED broadcast, on the thread that created
     * this activity.
     */
    private final Handler uiHandler = new Handler();
    
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Looks up the seek bar the first time and after onStop clears it. Callers still check for
	 * null, since the layout may lack the view.
	 */
	private SeekBar getSeekBar()
	{
	    if (seekBar == null)
	    {
 	  	  seekBar = (SeekBar)findViewById(R.id.seekbar);
	    }
	    return seekBar;
	}
	private boolean showShareAction = false;

	/**
	 * Captures the goto, download, cancel and delete items so later updates can toggle them. Their
	 * visibility is decided in onPrepareOptionsMenu. The share item is kept and pinned to the
	 * toolbar only when showShareAction is set, and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareAction)
		{
			MenuItem shareAction = menu.findItem(R.id.share);
	        if (shareAction != null)
	        {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }
	        if (shareAction != null)
	        {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	shareAction.setIcon(R.drawable.ic_share_black_24dp);
	        }
		}
		else
		{
			menu.removeItem(R.id.share);
		}

	    return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean result = true;
        
		switch (menuItem.getItemId())
		{
			case R.id.preferences:
				
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			case R.id.share:
				// Builds the share text as title plus a parenthesised list of artist, album and
				// formatted date where present, then the URI. For example, title T, artist A and a
				// parseable date D give "T (A, D) uri". Without a playlist the window title is
				// shared. With a playlist but no item, the text stays empty.
				String fileUrl = "";
				String currentPageTitle = getTitle().toString();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						String title = item.title;
						String artist = item.artist;
						String album = item.album;
						String pubDate = item.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (pubDate != null && pubDate.length() > 0);

						if (hasArtist || hasAlbum || hasDate)
						{
							String carrier = title + " (";
							if (hasArtist)
							{
								carrier += artist;
								if (hasAlbum)
								{
									carrier += ", " + album;
								}
								if (hasDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
									{
										carrier += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum)
							{
								carrier += album;
								if (hasDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
									{
										carrier += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									carrier += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							carrier += ")";

							title = carrier;
						}
				    	fileUrl = title + " " + item.uri;
					}
				}
				else
				{
			    	fileUrl = currentPageTitle;
				}
		    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    	shareIntent.setType("text/plain");
		    	shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, fileUrl));
		    	startActivity(shareIntent);
				break;
				
			case R.id.cancel_download:
		    	if (audioCacheService != null)
		    	{
		    		audioCacheService.cancelDownload(getCurrentFileUrl());
		    	}
				break;
				
			case R.id.download:
		    	if (audioCacheService != null)
		    	{
		    		audioCacheService.requestDownload(getCurrentFileUrl(), false, false);
		    	}
		    	else
		    	{
			    	Intent intent1 = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	intent1.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFileUrl());
			    	intent1.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
			    	startService(intent1);
		    	}
				break;
				
			case R.id.delete:
		    	if (audioCacheService != null)
		    	{
	    			audioCacheService.deleteDownload(getCurrentFileUrl());
		    	}
		    	else
		    	{
			    	Intent intent1 = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    	intent1.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFileUrl());
			    	startService(intent1);
		    	}
				break;

			case R.id.stop:
				if (isPlaylistPlaying())
				{
	            	startService(new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class));
	            }
				break;
				
			// Works like the context menu's rewind. The saved progress of the playlist's current
			// item is reset, and the visible bar only if that item is the shown one.
			case R.id.rewind:
				if (isPlaylistPlaying())
				{
	            	audioService.seekTo(0);
					
		    		if (audioCacheService != null && playlist != null)
		    		{
						AudioItem currentItem1 = playlist.getCurrentItem();
						if (currentItem1 != null)
						{
							audioCacheService.setProgress(currentItem1.uri, 0);
						}
		    		}
		    		
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null)
				{
					// -1 means the playlist has no current track, and a toast says so instead of
					// switching.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						loadTrack(currentIndex);
					}
					else
					{
						Toast.makeText(Podcast25711_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Podcast25711_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			default:
				result = super.onOptionsItemSelected(menuItem);
				break;
		}
		
		return result;
    }
    
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    /**
     * Sets final menu visibility each time the menu is prepared or invalidated. "Go to current
     * track" needs the player to hold this playlist and have a current index that differs from the
     * shown one. Download, cancel and delete additionally need downloadsAllowed, and cancel is
     * shown here for QUEUED as well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	if (gotoCurrentItem != null)
    	{
		    if (playlist != null && audioService != null)
		    {
		    	boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		    	int currentIndex = playlist.getCurrentIndex();
		    	
		    	gotoCurrentItem.setVisible(isPlaylistPlaying && currentIndex != -1 && currentIndex != trackIndex);
		    }
		    else
		    {
		    	gotoCurrentItem.setVisible(false);
		    }
    	}

		if (downloadsAllowed && audioCacheService != null && playlist != null)
		{
			String currentFileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentFileUrl));
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && isStreamable(currentFileUrl));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFileUrl));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(currentFileUrl));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Writes the cache's status for the file to the status line. It does nothing while the cache
     * service is unbound.
     */
    private void updateCacheStatus(String file)
    {
    	String fileUrl = file;
    	if (audioCacheService != null)
    	{
    		setStatusState(audioCacheService.getStatus(fileUrl));
    	}
    }

	/**
	 * True only for a non-empty file equal to the shown track's URL, so "" and null never match.
	 */
	private boolean isCurrentFile(String file)
	{
		String currentFile = getCurrentFileUrl();
		return (file != null && file.length() > 0 && file.equals(currentFile));
	}
    
	// Toggles the visibility of the current time text while playback is not running
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
	{
		// Flips on every tick, and starts false, so the first tick hides the time text. Ticks do
		// nothing until currentTimeText has been looked up.
		private boolean blinkVisible;

		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				if (blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Only stops the ticks; it does not set the time text's visibility.
     */
    private void stopBlink()
    {
        if (blinkTimer != null)
        {
        	blinkTimer.stop();
        }
    }

    /**
     * Needs currentTimeText to be already looked up, otherwise blinking does not start. The text
     * is made visible right away so the blink begins from a shown state.
     */
    private void startBlink()
    {
        if (blinkTimer != null && currentTimeText != null)
        {
        	blinkTimer.start();
        	currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the seek bar and time from the player once a second. The refresh runs only while
     * the player is playing or paused and only moves the bar for the shown track. It posts itself
     * again only while playing, so pausing or stopping ends the chain until updateSeekBar starts
     * it again.
     */
    private Runnable seekBarRunnable = new Runnable()
    {
        @Override
        public void run()
        {
    		if (seekBar != null && audioService != null)
    		{
    			if (audioService.isPlaying() || audioService.isPaused())
    			{
    				boolean isCurrentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
    				if (isCurrentTrack)
    				{
	          		    int seekPos = audioService.getPosition();
						if (seekPos > 0)
						{
							seekBar.setProgress(seekPos);
							setCurrentTime(TimeFormatter.formatTime(seekPos));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
    				}

    				if (audioService != null && audioService.isPlaying())
    				{
    					seekBar.postDelayed(seekBarRunnable, 1000);
    				}
    			}
    		}
        }
    };
}
