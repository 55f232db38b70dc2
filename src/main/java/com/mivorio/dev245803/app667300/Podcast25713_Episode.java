/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel and delete it. The activity binds to AudioService for playback
 * and to AudioCacheService for downloads and saved per-file positions, and reconciles its playlist
 * with the service's when the connection arrives. Three broadcast receivers are registered in
 * onStart and removed in onStop; they push playback state, position, track, download and cache
 * changes into the header, seek bar, status text, play/pause buttons and menus. loadTrack is the
 * central refresh: it sets trackIndex and redraws the screen for that item, and most event
 * handlers act only when the event's URL equals getCurrentFile().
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
import android.os.Build;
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
 * Detail screen for one episode; the selected episode is identified only by trackIndex within
 * playlist, so every URL-based check goes through getCurrentFile().
 */
public class Podcast25713_Episode extends MivorioActivity {
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable uses
	 * it to decide whether up-navigation has a parent to return to.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	/**
	 * Stays -1 until onCreate resolves it by class name; loadTrack later uses it to look up the
	 * activity title.
	 */
	int podcastId = -1;
	/**
	 * Gates the download, cancel and delete options-menu items and the context-menu download
	 * entries; while false, onPrepareOptionsMenu hides those three options items.
	 */
	private static boolean downloadsEnabled = false;

	/**
	 * Index of the displayed item in playlist, -1 meaning nothing is loaded yet; it is saved under
	 * "Track" across recreation and compared with audioService.currentTrackIndex to tell whether
	 * this screen shows the playing track.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;

	/**
	 * Play mode chosen for the Play button and the context-menu Play entry; onStart reloads it
	 * from PodcastPreferences, and STREAM makes setPlayingState stream an uncached file instead of
	 * downloading it first.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	private AudioService audioService;
	/**
	 * True only between onServiceConnected and disconnection or onStop, while the next flag
	 * records that bindService was already called so onStart does not bind twice before the
	 * connection arrives.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBindRequested;

	private AudioCacheService audioCacheService;
	/**
	 * Same bound/requested pair as for the audio service, tracked separately because the two
	 * bindings connect and fail independently.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Starting tint for controls and texts, used when applyToolbarColor cannot resolve a tint from
	 * the toolbar theme.
	 */
	private int toolbarTintColor = -536870913;
	private int toolbarSwatchColor;

	/**
	 * Playlist shown by this screen; it may be replaced by the service's own instance when both
	 * describe the same list, so index and state changes made by the service become visible here.
	 */
	private Playlist playlist;

	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView timeCurrentText;
	private TextView timeTotalText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;

	/**
	 * Single listener instances are kept so updatePlayPauseButtons can swap the buttons container
	 * between play and pause behaviour without allocating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Runs when the audio service bind completes; it refreshes the seek bar and buttons, then
	 * decides whose playlist wins.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; if that reference has already been
			// cleared, the result is null and nothing below runs, leaving audioServiceBound false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {
				audioServiceBound = true;

				// Synced before any playlist swap so the controls reflect whatever the service is
				// doing right now.
				syncPlaybackUi();

				if (playlist != null) {
					Playlist serviceList = audioService.getPlaylist();

					// An empty or missing service playlist is treated like no playlist, so this
					// screen's list and the player type 2 used throughout this file are handed
					// over.
					if (serviceList == null || serviceList.size() == 0) {
						// Service does not have a playlist so assign ours to it
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						// Service has a playlist
						if (playlist.isSamePlaylist(serviceList)) {
							// This is the same playlist, update ours with the service current list
							playlist = serviceList;
						} else {
							// A different playlist is only replaced when the service is idle;
							// Preparing, Playing or Paused means another list is in use and it is
							// left untouched.
							PlayerState state = serviceList.playerState;
							if (state == PlayerState.Preparing || state == PlayerState.Playing || state == PlayerState.Paused) {
								// Service is already playing or prepared to play a different playlist
							} else {
								// Replace the list with our list
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}

					// The goto-current-track item depends on the service playlist, so the options
					// menu is rebuilt once the playlist has been settled.
					supportInvalidateOptionsMenu();

					// Check if this is the currently playing track
					if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
							audioService.state == PlayerState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							if (item.isSameAs(audioService.getCurrentItem()))
								startBlink();
						}
					}
				} else {
					// Update only (update UI)
					Playlist serviceList = audioService.getPlaylist();
					// Without a local playlist, the screen adopts the service's list only when it
					// is non-empty, was started with player type 2, and records this activity as
					// its owner.
					if (serviceList != null &&
						serviceList.size() > 0 &&
						audioService.getPlayerType() == 2) {
						String className = getClass().getName();
						// Ownership matches either on the full class name or when this class name
						// contains the stored short activity name.
						if (className.equals(serviceList.activityClassName)
							|| className.contains(serviceList.activityName)) {
							playlist = serviceList;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Runs when the cache service bind completes; it loads the cache file by name and then
	 * restores the status text and saved position for the displayed item.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Set before the null check, so a cleared service reference still counts as bound and
			// onStop will unbind it.
			cacheServiceBound = true;

			if (audioCacheService != null) {
				// The same cache file name is used by onStop when saving and by the LOADED
				// broadcast filter, so all three must stay in step.
				audioCacheService.playAudio("Podcast25713_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);
						if (audioService != null) {
							// The saved cache position is restored only for a track that is not
							// the one the service is playing; for the active track syncPlaybackUi
							// already shows the live position.
							boolean theCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;

							if (!theCurrentTrack)
								restoreDownloadProgress(item.uri);
						} else {
							restoreDownloadProgress(item.uri);
						}
					}
					// Menu items depend on cache state that was unknown until now, so their
					// visibility is recomputed here.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	// Blink handler
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				if (blinkVisible)
					timeCurrentText.setVisibility(View.VISIBLE);
				else
					timeCurrentText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible;

	/**
	 * Polls the service once per second to move the seek bar; it reposts itself only while the
	 * service is playing, so a pause or stop ends the loop after one more tick.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean thisPlaylist = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
					// The seek bar is only moved when the service is playing this playlist's item
					// at trackIndex, but the loop keeps rescheduling while any playback continues
					// so it resumes if the user navigates back to that track.
					boolean theCurrentTrack = thisPlaylist
						&& audioService.currentTrackIndex == trackIndex;

					if (theCurrentTrack) {
						int pos = audioService.getPosition();
						// A position of zero or below is shown as "0:00" instead of being
						// formatted.
						if (pos > 0) {
							seekBar.setProgress(pos);
							setCurrentTimeText(TimeFormatter.formatTime(pos));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25713_activity_title);

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Grab the activity id
		if (podcastId == -1) {
			// The activity index is found by this class's fully qualified name without the
			// _Episode suffix.
			podcastId = ActivityIndexHelper.findActivityIndexByName(this, "com.mivorio.dev245803.app667300.Podcast25713");
		}

		if (savedInstanceState != null) {
			// The track index saved by onSaveInstanceState is read back here; it is only applied
			// when a playlist already exists, otherwise onStart loads it.
			trackIndex = savedInstanceState.getInt("Track");
			// Load actual track information
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		// Load the track from the original intent
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// Load the playlist maintained by the static list
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				// Track requests arrive with a TRACK_INDEX extra and use the playlist held by
				// Podcast25713_PlaylistManager.
				playlist = Podcast25713_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// The banner is placed into the contentAdLayout container of the inflated layout.
		AdLoader.loadBanner(this, (LinearLayout) (findViewById(R.id.contentAdLayout)));

		// Allow hardware volume keys to control media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to resolve the tint from the toolbar theme, since no swatch is
		// known yet.
		applyToolbarColor(-1);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent == null)
			return;

		// Reload playlist if necessary
		setIntent(intent);

		// The manager's playlist replaces ours only when it exists, so a missing global list keeps
		// the current one.
		Playlist currentPlaylist = Podcast25713_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist != null) {
			playlist = currentPlaylist;
		}

		// An intent without TRACK_INDEX only refreshes the playlist and leaves the displayed track
		// as it is.
		int index = intent.getIntExtra("TRACK_INDEX", -1);
		if (index != -1) {
			// If a track index was specified, this is a request to display a track
			loadTrack(index);
		}
	}

	@Override
	protected void onDestroy() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent;

		if (playlist == null) {
			// Load the playlist maintained by the static list
			playlist = Podcast25713_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast25713_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A trackIndex surviving from a previous start or from saved state wins over the
			// TRACK_INDEX of the launching intent.
			if (trackIndex != -1) {
				// If a track index was specified, this is a request to display a track
				loadTrack(trackIndex);
			} else {
				// Load track index from original intent
				Intent i = getIntent();
				if (i != null) {
					int index = i.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						// If a track index was specified, this is a request to display a track
						loadTrack(index);
					}
				}
			}
		}

		// Update play button
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBindRequested) {
			// Bind to service, if it hasn't already been (stopped state)
			audioServiceBindRequested = true;
			// The START action and player type 2 go with the bind intent; BIND_AUTO_CREATE creates
			// the service if it is not running.
			intent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBindRequested) {
			// Bind to service, if it hasn't already been (stopped state)
			cacheServiceBindRequested = true;
			intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null; onStop nulls them after unregistering, so each
		// start registers exactly one of each.
		if (audioReceiver == null) {
			// Playback events from AudioService: state, now-playing text, position, track change
			// and error.
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667300.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerLocalReceiver(audioReceiver, filter);
		}

		// Progress, completion, cancellation and error events for file downloads.
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				registerLocalReceiver(fileDownloaderReceiver, filter);
		}

		// Cache service events, including the LOADED event that tells when the named cache file is
		// ready.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				registerLocalReceiver(audioCacheReceiver, filter);
		}

		// Run at the end so the seek bar reflects the service even when the connection was already
		// up from before.
		syncPlaybackUi();
	}

	/**
	 * From API 33 (TIRAMISU) a runtime receiver must state whether other apps may send to it;
	 * RECEIVER_NOT_EXPORTED keeps these receivers to broadcasts from this app.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Persist the cache data before unbinding service
		if (audioCacheService != null)
			audioCacheService.saveCache("Podcast25713_cache.dat");
		else {
			Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", "Podcast25713_cache.dat");
			startService(intent);
		}

		// Unbind from the player service
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// These views are looked up again on the next use, so a recreated layout is not referenced
		// through stale fields.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is killed and restarted.
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.download: {
				if (audioCacheService != null) {
					// The third argument is false, unlike the download-and-play context entry, so
					// the file is only downloaded and not played when done.
					audioCacheService.requestDownload(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				// Cancelling needs the bound service; without it the tap is consumed and nothing
				// happens.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			case R.id.rewind: {
				// Rewind applies only when the service plays this playlist: it seeks to 0, clears
				// the saved position of the service's current item, and resets the seek bar only
				// if that item is the displayed one.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem item;
						item = playlist.getCurrentItem();
						if (item != null) {
							audioCacheService.setProgress(item.uri, 0);
						}
					}
					if (getSeekBar() != null && isThisTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					// getCurrentIndex of -1 means no item is current, which is reported with a
					// toast instead of loading.
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						loadTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.stop:
				// Stop is sent as a STOP start intent to AudioService, and only when it is playing
				// this playlist.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
						"com.mivorio.dev245803.app667300.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.share: {
				// Check for a track title and album name
				String subject = "";
				String artist = "";
				String album = "";
				String date = "";
				String url = "";
				String message = "";

				// The activity title is the fallback subject when no playlist exists.
				subject = this.getTitle().toString();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						subject = item.title;
						artist = item.artist;
						album = item.album;
						date = item.date;
						url = item.uri;

						// Empty or null artist, album and date are skipped so the parenthesis
						// lists only present values; e.g. title "Ep1", artist "Band", no album or
						// date gives "Ep1 (Band)", then a space and the item URI are appended.
						boolean validArtist = artist != null && artist.length() > 0;
						boolean validAlbum = album != null && album.length() > 0;
						boolean validDate = date != null && date.length() > 0;

						if (validArtist || validAlbum || validDate) {
							message = subject + " (";

							if (validArtist) {
								message += artist;
								if (validAlbum) {
									message += ", " + album;
								}
								if (validDate) {
									// A date DateParser cannot parse is left out, and a parsed one
									// is shown as an abbreviated date without time.
									Date dateValue = DateParser.parse(date);
									if (dateValue != null) {
										message += ", " + DateUtils.formatDateTime(
											this,
											dateValue.getTime(),
											DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (validAlbum) {
								message += album;
								if (validDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null) {
										message += ", " + DateUtils.formatDateTime(
											this,
											dateValue.getTime(),
											DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (validDate) {
								Date dateValue = DateParser.parse(date);
								if (dateValue != null) {
									message += DateUtils.formatDateTime(
										this,
										dateValue.getTime(),
										DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							subject = message + ")";
						}

						message = subject + " " + url;
					}
				} else {
					message = subject;
				}

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The composed text is wrapped in the listening_to string resource and offered to
				// any app handling plain-text ACTION_SEND.
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				startActivity(sharingIntent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Grab the goto current item for visibility toggling
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		// Grab the download menu items
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing enabled the share item is forced onto the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove share menuItem if disabled
			menu.removeItem(R.id.share);
		}

		// Delegates to the base activity's overload with the inflater so it can add its own items.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show/hide the goto current item
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				// We will only show this option if the playIndex is a valid index
				// and is different than this track index
				gotoCurrentItem.setVisible(sameList && index != -1 && index != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String localFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);

			// A file counts as remote when the item can be downloaded but the cache does not have
			// it yet; download needs a startable cache state and cancel needs a queued or
			// downloading one.
			boolean isRemote = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(localFile);
			if (downloadItem != null) {
				downloadItem.setVisible(isRemote && canStartDownload(localFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemote && isDownloadInProgress(localFile));
			}
			if (deleteItem != null) {
				// Delete is offered only for a downloadable item whose file is already cached.
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile()));
			}
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			boolean isRemote = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile());
			// Remote files get download, cancel, stream, pause and stop choices; cached or local
			// ones get play, pause and stop.
			if (isRemote) {
				if (downloadsEnabled && canStartDownload(getCurrentFile())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}

				if (isDownloadInProgress(getCurrentFile())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered only when the cache state is not STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED, so a file already in use is not opened twice.
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheState state = audioCacheService.getStatus(getCurrentFile());
					canStream = state != CacheState.STREAMING
						&& state != CacheState.DOWNLOADING
						&& state != CacheState.DOWNLOADED
						&& state != CacheState.PLAYING
						&& state != CacheState.PAUSED;
				}

				if (canStream) {
					// Add stream menu item if the file is not already in use
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isThisTrackActive() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isThisTrackActive() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}

				if (isThisTrackActive() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (!isThisTrackActive() || !audioService.isPlaying()) {
				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
			}

			// Rewind is offered only when the seek bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isDownloaded(getCurrentFile())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so the base class or an earlier pass
	 * cannot produce duplicates.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResourceId) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case 11: { // Download and play
				if (audioCacheService != null) {
					// The last argument true asks the cache service to start playback once the
					// download finishes; the DOWNLOADED broadcast with AUTOPLAY then starts the
					// player.
					audioCacheService.requestDownload(getCurrentFile(), false, true);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
					startService(intent);
				}
				return true;
			}
			case 12: { // Download
				if (audioCacheService != null) {
					audioCacheService.requestDownload(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: { // Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case 14: { // Stream
				// Forces streaming regardless of the preferred play mode.
				setPlayingState(PlaybackMode.STREAM);
				return true;
			}
			case 15: { // Play
				// Uses the preferred mode from PodcastPreferences, the same path as the Play
				// button.
				setPlayingState(playerType);
				return true;
			}
			case 16: { // Pause
				// Pause only applies when the service is on this screen's track.
				if (isThisTrackActive()) {
					pausePlayback();
				}
				return true;
			}
			case 17: { // Stop
				if (isPlaylistPlaying()) {
					// Playback in progress
					Intent intent = new Intent(
						"com.mivorio.dev245803.app667300.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: { // Rewind
				// Same rewind steps as the options-menu entry.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem item;
						item = playlist.getCurrentItem();
						if (item != null) {
							audioCacheService.setProgress(item.uri, 0);
						}
					}
					if (getSeekBar() != null && isThisTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case 19: { // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onBackPressed() {
		// Kill this activity when the user presses the back button
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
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
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(tintColor);
	}

	private void applyToolbarColor(int color) {
		// -1 means take the tint from the toolbar theme attribute; a theme attribute that resolves
		// to 0 keeps the previous tint.
		if (color == -1) {
			// Resolve the tint color from the toolbar theme
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTintColor = ThemeUtils.getColor(ThemeUtils.getStyle(this, toolbarTheme));
			}
		} else {
			toolbarTintColor = color;
		}

		// The play and pause icons get the tint through SRC_IN so only their shapes are
		// recoloured; the time, status, track and date texts use it as text colour.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTintColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(toolbarTintColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarTintColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(toolbarTintColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(toolbarTintColor);
		}
	}

	/**
	 * Looks up the seek bar again, then fills it either from the live service position when this
	 * track is prepared in the service, or from the position saved in the cache for the item's
	 * URI.
	 */
	private void syncPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean thisPlaylist = playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
			boolean theCurrentTrack = thisPlaylist
				&& audioService.currentTrackIndex == trackIndex;

			// Only the live track uses the service's duration as seek bar maximum; otherwise the
			// maximum set by loadTrack from the item duration stays.
			if (audioService.isPrepared() && theCurrentTrack) {
				// The audioService has a playlist and a prepared audioService player

				// Get the total duration of the current item
				seekBar.setMax(audioService.getDuration());

				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// Display the total time
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatTime(duration));
				} else {
					setTotalTimeText("0:00");
				}

				// Starts the once-per-second position loop only while playing; positionUpdater
				// then keeps itself going.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				AudioItem item = null;

				if (playlist != null)
					item = playlist.getItem(trackIndex);

				// When neither the service nor the cache has a position, the bar is reset to 0 but
				// the time text is not touched.
				if (audioCacheService != null && item != null) {
					int pos = audioCacheService.getProgress(item.uri);
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on every sync and reads the current fields when it fires,
			// so it follows whichever track is displayed at that time.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count: the service seeks only when this is its current
					// track, while the new position is always shown and saved in the cache for the
					// displayed file, so a later play starts from there.
					if (fromUser && audioService != null) {
						boolean thisPlaylist = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist());
						boolean theCurrentTrack = thisPlaylist
							&& audioService.currentTrackIndex == trackIndex;

						if (theCurrentTrack)
							audioService.seekTo(progress);

						setCurrentTimeText(TimeFormatter.formatTime(progress));

						if (audioCacheService != null) {
							// Persist the setting
							audioCacheService.setProgress(getCurrentFile(),
								progress
							);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && theCurrentTrack);
		}
	}

	/**
	 * Exactly one of play and pause is visible, and tapping the surrounding buttons area performs
	 * the action of the visible button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Starts the blink timer, which toggles the current-time text visibility on each tick.
	 */
	private void startBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlink() {
		// Stopping also forces the text visible, since the timer may have left it hidden
		// mid-blink.
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if needed and moves it and the time text back to the start.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setStatusText(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show an empty status line; every other state shows its label.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void showStatus(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Shows the cache state of the given file in the status line; nothing changes without a bound
	 * cache service.
	 */
	private void refreshCacheStatus(String file) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(file));
		}
	}

	/**
	 * Only a positive saved position moves the bar and text, so an unknown file keeps the current
	 * display.
	 */
	private void restoreDownloadProgress(String file) {
		if (audioCacheService != null) {
			int pos = audioCacheService.getProgress(file);
			if (pos > 0 && getSeekBar() != null) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.formatTime(pos));
			}
		}
	}

	/**
	 * Redraws the screen for the item at index; a missing playlist or item returns early, so
	 * trackIndex only changes when the index resolves to an item.
	 */
	private void loadTrack(int index) {
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		trackIndex = index;

		String title;
		String description;
		String date;

		title = item.title;
		description = item.description;

		date = "";
		// Parsed dates are shown relative to now with minute resolution and abbreviations; a date
		// that cannot be parsed is shown as the raw string.
		if (item.date != null && item.date.length() > 0) {
			Date dateObject = DateParser.parse(item.date);
			Date today = new Date();
			if (dateObject != null) {
				date = DateUtils.getRelativeTimeSpanString(dateObject.getTime(),
					today.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date;
			}
		}

		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		if (titleTextView != null)
			titleTextView.setText(title);

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The track counter is one-based: index 0 of a 5-item playlist shows with 1 and 5
			// passed to the x_of_y string.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (trackTextView != null) {
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null)
				dateTextView.setVisibility(View.GONE);
		}

		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			// A null description shows the no_description placeholder.
			if (description != null) {
				descriptionTextView.setText(description);
			} else {
				descriptionTextView.setText(getString(R.string.no_description));
			}
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);

		// Empty or missing artist hides the heading, line and text so no empty section remains.
		String artist = item.artist != null ? item.artist : "";
		if (artist.length() > 0) {
			// Make sure the controls are shown
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			// Hide artist controls if artist tag is empty
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}

		// Status and saved position are restored before the duration is applied, so the bar keeps
		// its saved progress once the maximum is set.
		refreshCacheStatus(item.uri);
		restoreDownloadProgress(item.uri);

		// Durations are in seconds and the seek bar works in milliseconds, e.g. 90 gives a maximum
		// of 90000; an unknown duration of 0 leaves the previous maximum.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatDuration(item.duration));

			if (getSeekBar() != null) {
				// Use millisecond granularity
				seekBar.setMax(item.duration * 1000);
			}
		}

		// Both menu helpers invalidate the options menu only if visibility actually changed.
		updateGotoCurrentItem();
		updateDownloadMenuItems();

		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying() && isThisTrackActive());

			// The service state is applied only when this is its active track; otherwise state is
			// null and none of the branches run.
			PlayerState state = isThisTrackActive() ? audioService.getPlayerState() : null;
			if (state == PlayerState.Playing) {
				syncPlaybackUi();
				stopBlink();
				// During playback the cache state is shown when it is known, e.g. STREAMING, and
				// PLAYING otherwise.
				setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
			} else if (state == PlayerState.Paused) {
				startBlink();
				setStatusText(CacheState.PAUSED);
			} else if (state == PlayerState.Stopped) {
				resetProgress();
				stopBlink();
				setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
			} else if (state == PlayerState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null) {
						// "Buffering" is shown only for a downloadable item not yet in the cache,
						// i.e. one being streamed.
						if (playItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(playItem.uri))) {
							showStatus(getString(R.string.buffering));
						}
					}
				}
			}
		}

		String running = "Podcast (" + ActivityIndexHelper.getActivityTitle(this, podcastId) + ")";
	}

	/**
	 * Returns the cache service's state for url, falling back to defaultState when the service is
	 * unbound or reports NONE.
	 */
	private CacheState resolveCacheState(String url, CacheState defaultState) {
		CacheState resolvedState = defaultState;
		if (audioCacheService != null)
			resolvedState = audioCacheService.getStatus(url);
		if (resolvedState == CacheState.NONE)
			resolvedState = defaultState;
		return resolvedState;
	}

	/**
	 * True when the bound service holds this screen's playlist, whatever track or state it is in.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Current seek bar progress in milliseconds, or 0 when no seek bar exists; used as the SEEK_TO
	 * start position.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Null and empty URLs never match, so an empty getCurrentFile result cannot match an empty
	 * broadcast value.
	 */
	private boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentFile());
	}

	/**
	 * True only when the service plays this playlist and its current index equals trackIndex.
	 */
	private boolean isThisTrackActive() {
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * URI of the displayed item, or an empty string when there is no playlist or item; cache calls
	 * and broadcast matching use this as the key.
	 */
	private String getCurrentFile() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * Counts queued and downloading as in progress, which drives the cancel entries.
	 */
	private boolean isDownloadInProgress(String url) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getStatus(url);
			return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
		}
		return false;
	}

	/**
	 * A new download may start unless the file is queued, downloading, already downloaded or
	 * playing; without the cache service it is never allowed.
	 */
	private boolean canStartDownload(String url) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getStatus(url);
			return state != CacheState.QUEUED
				&& state != CacheState.DOWNLOADING
				&& state != CacheState.DOWNLOADED
				&& state != CacheState.PLAYING;
		}
		return false;
	}

	/**
	 * Starts playback of the displayed item in the given mode: local and asset files play
	 * directly, a cached download plays from the cache, and an uncached download streams in STREAM
	 * mode or is downloaded first with autoplay.
	 */
	private void setPlayingState(PlaybackMode playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service takes our playlist and autoplay before the PLAY intent arrives, so
				// TRACK_INDEX refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isAsset()) {
					Intent intent = new Intent(
						"com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
					// The seek bar position goes both into SEEK_TO and into the cache, so playback
					// starts where the bar shows and the saved position agrees.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekPosition);
					setStatusText(CacheState.PLAYING);
					startAudioService(intent);
				} else if (!item.isStreamOnly() && item.isDownloadable()) {
					if (audioCacheService != null) {
						// See if the file is in the cache
						if (audioCacheService.isDownloaded(item.uri)) {
							// Play from cache
							Intent intent = new Intent(
								"com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekPosition);

							// Save the current playback location of this file
							audioCacheService.setProgress(
								item.uri, seekPosition);

							// If the service is already streaming this same file, the status keeps
							// showing streaming instead of playing.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								setStatusText(CacheState.STREAMING);
							} else {
								setStatusText(CacheState.PLAYING);
							}

							startAudioService(intent);
						} else {
							if (playerType == PlaybackMode.STREAM) {
								// Stream the file
								Intent intent = new Intent(
									"com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekPosition);

								// Save the current playback location of this file
								audioCacheService.setProgress(
									item.uri, seekPosition);

								// If the service already plays this file from the cache, the
								// status shows playing instead of streaming.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
									// we are now playing from the cached file
									setStatusText(CacheState.PLAYING);
								} else {
									setStatusText(CacheState.STREAMING);
								}

								startAudioService(intent);
							} else {
								// Download and play
								if (canStartDownload(item.uri)) {
									String url = item.uri;
									if (url != null && url.length() > 0) {
										if (StorageChecker.isAvailable()) {
											audioCacheService.setProgress(item.uri, getSeekPosition());
											if (!audioCacheService.requestDownload(url, false, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						// Downloadable items cannot be played at all without the cache service,
						// which the toast reports.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Pauses only when the service is on this screen's track; the cache status is set to PAUSED
	 * first so cache-driven status shows paused before the player's broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean wasPlaying = playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;

			if (wasPlaying) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
				}

				Intent intent = new Intent(
					"com.mivorio.dev245803.app667300.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Starts the service with the play intent so it keeps running, then binds if needed; when
	 * already bound no new connection callback comes, so the controls are synced here.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	/**
	 * Lazily looks up the seek bar, since onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Shows goto-current-track when this playlist is playing and its current index differs from
	 * trackIndex; the menu is rebuilt only when visibility flips.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentItem != null) {
			boolean oldValue = gotoCurrentItem.isVisible();
			boolean newValue = audioService != null && trackIndex != -1
				&& isPlaylistPlaying()
				&& !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (oldValue != newValue) {
				gotoCurrentItem.setVisible(newValue);

				// Trigger options menu refresh
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and rebuilds the options menu once, only
	 * when at least one item changed.
	 */
	private void updateDownloadMenuItems() {
		boolean updateMenu = false;
		if (audioCacheService != null && playlist != null) {
			String localFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);

			boolean isRemote = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(localFile);
			if (downloadItem != null) {
				boolean oldValue = downloadItem.isVisible();
				boolean newValue = isRemote && canStartDownload(localFile);
				if (oldValue != newValue) {
					downloadItem.setVisible(newValue);
					updateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldValue = cancelDownloadItem.isVisible();
				// Here cancel is shown only for DOWNLOADING, while onPrepareOptionsMenu also shows
				// it for QUEUED.
				boolean newValue = isRemote && audioCacheService != null
					&& audioCacheService.getStatus(localFile) == CacheState.DOWNLOADING;
				if (oldValue != newValue) {
					cancelDownloadItem.setVisible(newValue);
					updateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean oldValue = deleteItem.isVisible();
				boolean newValue = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
				if (oldValue != newValue) {
					deleteItem.setVisible(newValue);
					updateMenu = true;
				}
			}
		} else {
			// Without the cache service or a playlist every visible download item is hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateMenu = true;
			}
		}

		if (updateMenu) {
			// Trigger options menu refresh
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Play button handler, using the preferred play mode.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			setPlayingState(playerType);
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Applies file-download events to the status line and progress bar, but only for the displayed
	 * file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");

				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					long prog = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.TOTAL_BYTES", 0);

					// With a known total the status shows "x of y" and the bar shows progress; an
					// unknown total of 0 shows only the byte count so far.
					if (max > 0) {
						String progressMessage = TimeFormatter.formatProgress(
							context,
							prog,
							max,
							context.getString(R.string.downloading_x_of_y_bytesize));
						showStatus(progressMessage);

						// Byte counts are scaled with TimeFormatter.scaleBytes before the int
						// casts used by ProgressBar.
						prog = TimeFormatter.scaleBytes(prog);
						max = TimeFormatter.scaleBytes(max);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax((int) max);
							downloadProgress.setProgress((int) prog);
							// The bar hides once progress reaches the maximum.
							downloadProgress.setVisibility(prog < max ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressMessage = TimeFormatter.formatSize(
							context,
							prog,
							context.getString(R.string.downloading_x_bytesize));
						showStatus(progressMessage);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");

				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					setStatusText(CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");

				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");

					// A non-empty error message from the downloader is shown; otherwise the
					// generic ERROR label is used.
					if (message != null && message.length() > 0) {
						showStatus(context.getString(
							R.string.error_message,
							message));
					} else {
						setStatusText(CacheState.ERROR);
					}

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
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
	 * Applies cache service events; except LOADED, which matches the cache file name, each acts
	 * only for the displayed file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");

				// LOADED refers to a cache file by name and only the one this activity loads
				// matters here.
				if (file != null && file.equals("Podcast25713_cache.dat")) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");

				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");

				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					// Hide progress bar
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();

					// A download requested with autoplay starts playback here; the cache records
					// PLAYING with the live position when the audio service is bound, else only
					// the state.
					if (intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false)) {
						Intent autoPlayIntent = new Intent(
							"com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheState.PLAYING);
						if (audioCacheService != null && url != null && playlist != null) {
							int pos = -1;
							if (audioService != null)
								pos = audioService.getPosition();
							if (pos != -1)
								audioCacheService.setStatusAndProgress(url, pos, CacheState.PLAYING);
							else
								audioCacheService.setStatus(url, CacheState.PLAYING);
						}
						// The PLAY intent carries trackIndex and player type 2 but no SEEK_TO,
						// unlike setPlayingState.
						autoPlayIntent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
						autoPlayIntent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
						startAudioService(autoPlayIntent);
					} else {
						// Without autoplay the file is marked DOWNLOADED, with the same position
						// rule as above.
						setStatusText(CacheState.DOWNLOADED);
						if (audioCacheService != null && url != null && playlist != null) {
							int pos = -1;
							if (audioService != null)
								pos = audioService.getPosition();
							if (pos != -1)
								audioCacheService.setStatusAndProgress(url, pos, CacheState.DOWNLOADED);
							else
								audioCacheService.setStatus(url, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");

				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					// The deleted notice stays for 4500 ms (5000 - 500), after which the status
					// returns to the player state, or to the cache state when the player is
					// neither playing nor paused.
					showStatus(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusText(CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheState.PAUSED);
									else {
										if (audioCacheService != null)
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								} else {
									if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}

								updateDownloadMenuItems();
							}
						}, 5000 - 500);
					}

					Toast.makeText(Podcast25713_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");

				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					setStatusText(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");

				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");

					if (message != null && message.length() > 0) {
						showStatus(context.getString(
							R.string.error_message,
							message));
					} else {
						setStatusText(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes name the file under the FILE extra and the new state by its enum
				// name, which is turned back into a CacheState.
				String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");

				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					CacheState newState;
					String mask = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATUS");
					if (mask != null) {
						newState = CacheState.valueOf(mask);
						setStatusText(newState);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Applies playback events from AudioService to the controls of the displayed track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
				String mask = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.CURRENT_ITEM");

				// A state change counts for this screen only when it comes from player type 2 and
				// the service's current item is this playlist's current item at trackIndex; any
				// other change resets progress, shows Play and stops blinking.
				if (playerType == 2 && playlist != null && item != null
						&& playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					PlayerState newState = PlayerState.valueOf(mask);

					// Update the UI to reflect the current playback state
					updatePlayPauseButtons(newState == PlayerState.Playing);

					if (newState == PlayerState.Playing) {
						syncPlaybackUi();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
					} else if (newState == PlayerState.Paused) {
						startBlink();
						setStatusText(CacheState.PAUSED);
					} else if (newState == PlayerState.Stopped) {
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
					} else if (newState == PlayerState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem playItem = playlist.getItem(trackIndex);
							if (playItem != null) {
								if (playItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(playItem.uri))) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}

					// Once playback starts, the goto-current-track item is recomputed.
					if (PlayerState.valueOf(mask) == PlayerState.Playing)
						updateGotoCurrentItem();
				} else {
					// Reset progress and update play buttons when not for this activity
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");
				// Position updates for the displayed file move the bar and are also saved in the
				// cache, so the last position survives when playback stops.
				if (isCurrentFile(url)) {
					int pos = intent.getIntExtra(
						"com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(url, pos);
					}
				}
			} else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)) {
				int detectedTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", -1);
				// When the service moves to another track, the screen follows it by loading that
				// index.
				if (detectedTrackIndex != trackIndex) {
					loadTrack(detectedTrackIndex);
				}
			} else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action)) {
				// Errors only change the status while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
}
