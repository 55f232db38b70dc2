/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * delete and share it. onStart fetches the playlist from Podcast25716_PlaylistManager, loads the
 * track at trackIndex, binds AudioService and AudioCacheService, and registers three broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers. The
 * playlist, trackIndex and the two service references are shared by the click listeners, the
 * receivers and the menu code, and each of them checks for null because either service can be
 * missing at any time. Broadcasts about playback, position, downloads and cache status are matched
 * against the uri or index of the shown track before they change the seek bar, status text,
 * play/pause buttons or menu items.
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

public class Podcast25716_Episode extends MivorioActivity {
	/**
	 * Gates the download entries: while it is false, onPrepareOptionsMenu hides the download,
	 * cancel and delete options and onCreateContextMenu skips the download-and-play and download
	 * entries, whatever the cache state is.
	 */
	private static boolean downloadEnabled = false;
	
	/**
	 * Item ids for the context menu; addMenuItem adds them and onContextItemSelected switches on
	 * them, so each value must stay unique among the items of that menu.
	 */
	private final static int CONTEXT_PLAY = 15;
	private final static int CONTEXT_PLAY_STREAM = 14;
	private final static int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private final static int CONTEXT_DOWNLOAD = 12;
	private final static int CONTEXT_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_PAUSE = 16;
	private final static int CONTEXT_STOP = 17;
	private final static int CONTEXT_REWIND = 18;
	private final static int CONTEXT_DELETE = 19;
	
	/**
	 * Last background color from onToolbarSwatchReady, applied to the music controls and episode
	 * header.
	 */
	private int toolbarColorSwatch;

	/**
	 * The options menu items are cached in onCreateOptionsMenu and stay null until the menu is
	 * first built, so every method that touches them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Looked up lazily by the download receivers on their first progress, cancel or error
	 * broadcast.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Finds the seek bar on first use and caches it; onStop clears the field, so the next call
	 * looks it up again. Callers test the return value and then use the seekBar field, which holds
	 * the same object.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Also reassigned on every syncSeekBar call, which looks the view up again without checking
	 * the cache.
	 */
	private SeekBar seekBar;
	private TextView timeTotal;
	private TextView timeCurrent;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * Starts at -1; onCreate resolves it by looking up the parent activity's index by class name,
	 * and loadTrack passes it to ActivityIndexHelper.getActivityTitle.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the shown episode; -1 means none is loaded yet. loadTrack sets it
	 * only when the playlist has an item at the new index, and onSaveInstanceState stores it under
	 * "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Read in onCreateOptionsMenu: when true the share item is shown as an action with an icon,
	 * otherwise it is removed from the menu.
	 */
	private boolean showShare = false;
	
	/**
	 * The episode list for this screen. onServiceConnected may swap it for the service's own
	 * instance when both describe the same playlist, so that the current index and player state
	 * are shared.
	 */
	private Playlist playlist;

	/**
	 * Used only to post the delayed status restore after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Sends the intent with startService so its action runs, and binds with the same intent only
	 * when not yet bound. bindRequested is set before binding so onStop unbinds even if the
	 * connection has not come up yet. When already bound, the seek bar is resynced at once,
	 * because onServiceConnected will not run again to do it.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}
	
	/**
	 * A color of -1 means use the color of the theme's toolbar_theme style; if that attribute does
	 * not resolve, themeColor keeps its previous value. The chosen color tints the play and pause
	 * icons with SRC_IN and colors the five time, status, track and date texts.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarThemeAttrId = ThemeUtils.resolveAttribute(Podcast25716_Episode.this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0) {
				themeColor = ThemeUtils.getColor(ThemeUtils.getStyle(Podcast25716_Episode.this, toolbarThemeAttrId));
			}
		} else {
			themeColor = color;
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView txt = (TextView)findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(themeColor);
		}
		txt = (TextView)findViewById(R.id.status_text);
		if (txt != null) {
			txt.setTextColor(themeColor);
		}
		txt = (TextView)findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(themeColor);
		}
		txt = (TextView)findViewById(R.id.track_text);
		if (txt != null) {
			txt.setTextColor(themeColor);
		}
		txt = (TextView)findViewById(R.id.date_text);
		if (txt != null) {
			txt.setTextColor(themeColor);
		}
	}
	
	/**
	 * The color applied last by applyToolbarColor; kept so a -1 call that finds no theme attribute
	 * reuses it.
	 */
	private int themeColor = -536870913;

	/**
	 * Static, so one helper serves every instance; used only by isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper(); 
	
	/**
	 * Adds the item only if the menu has no item with that id yet, so the same entry never appears
	 * twice when several branches of onCreateContextMenu want it. All items go in group 0 at order
	 * 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its label. For example
	 * PAUSED shows its label text, while READY shows nothing.
	 */
	private void setStatusFromState(CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(Podcast25716_Episode.this));
			}
		}		
	}
	
	/**
	 * Reads the playerType field at click time, so a changed default play mode applies from the
	 * next onStart without re-creating the listener.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			startPlayback(playerType);
		}		
	}
	
	/**
	 * Kept as a field so updatePlayPauseButtons can swap between this instance and
	 * pauseClickListener on the buttons container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}		
	}

	/**
	 * Shows exactly one of play or pause and points the container's click listener at the visible
	 * action, so a tap anywhere in the buttons area pauses while playing and plays otherwise. The
	 * views are looked up lazily; any that are missing are skipped.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
		
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Registered in onStart and unregistered in onStop, so it only acts while the screen is
	 * started. It handles state, position, now-playing text, track and error broadcasts from the
	 * audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 0);

				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.CURRENT_ITEM");

				// Controls follow this broadcast only when it comes from player type 2 and the
				// service's current item is the track on this screen, checked both by index and by
				// isSameAs. A missing PLAYER_TYPE extra reads as 0 and goes to the else branch,
				// which resets the seek bar and shows Play. The local playerType hides the field
				// of the same name.
				if (playerType == 2 &&
						playlist != null &&
						audioItem != null && 
						playlist.getCurrentIndex() == trackIndex &&
						audioItem.isSameAs(playlist.getCurrentItem())) {
					
					// valueOf needs the STATE extra to name a PlayerState constant; a missing or
					// unknown name throws, and nothing here catches it.
					PlayerState playerState = PlayerState.valueOf(stateString);
					
					updatePlayPauseButtons(playerState == PlayerState.Playing);
					
					// While playing, the position is synced and the seek updater restarted, and
					// the status prefers whatever the cache reports for this uri; PLAYING is used
					// only when the cache reports NONE.
					if (playerState == PlayerState.Playing) {	
						syncSeekBar();
						startBlink();
						setStatusFromState(resolveStatus(getCurrentUri(), CacheState.PLAYING));
					} else if (playerState == PlayerState.Paused) {
						// Pausing stops the blink task, which leaves the time text in whatever
						// visibility its last toggle set.
						stopBlink();
						setStatusFromState(CacheState.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						// On stop the bar and time go back to zero; the status falls back to
						// STOPPED, which setStatusFromState shows as empty text, unless the cache
						// has a status for the uri.
						resetSeekBar();
						startBlink();
						setStatusFromState(resolveStatus(getCurrentUri(), CacheState.STOPPED));
					} else if (playerState == PlayerState.Preparing) {
						// Buffering text is shown only for downloadable items that are not yet in
						// the cache; asset, local and already downloaded items keep their current
						// status while preparing.
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isDownloadable()) {
									if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
										showStatus(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// The goto item depends on the service's current index, which can move on when
					// a new track starts playing.
					if (PlayerState.valueOf(stateString) == PlayerState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}
				
			} else if ("com.mivorio.dev245803.app667300.broadcast.POSITION_CHANGED".equals(action)) {
				// FILE carries the playing item's uri; isCurrentFile rejects null or empty values,
				// so nothing matches when no track is loaded.
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");

				if (isCurrentFile(filename)) {					
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null) {
						// The position is also stored in the cache so that restoreProgress can put
						// the bar back there after the screen is reopened.
						cacheService.setProgress(filename, seekPosition);
					}
				}
			} else if ("com.mivorio.dev245803.app667300.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// the now playing text is not shown on this screen
			} else if ("com.mivorio.dev245803.app667300.broadcast.TRACK_CHANGED".equals(action)) {
				// A TRACK_CHANGED without the extra reads as -1; the screen reloads only when the
				// index differs, and loadTrack leaves everything as is when the playlist has no
				// item at that index.
				int index = intent.getIntExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", -1);
				if (index != trackIndex) {
					loadTrack(index);
				}
			} else if ("com.mivorio.dev245803.app667300.broadcast.ERROR".equals(action)) {
				// Shown only while bound, so an error broadcast that arrives before the service
				// connects does not change the status.
				if (audioService != null) {
					setStatusFromState(CacheState.ERROR);
				}
			}
		}
	}
		
	/**
	 * Connects to AudioService and reconciles its playlist with the one this screen holds, then
	 * refreshes the seek bar, menu and blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder; if its reference yields null, nothing
			// is marked bound and the screen stays as it was.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			if (audioService != null) {
				serviceBound = true;

				syncSeekBar();
		
				if (playlist != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					// An empty service takes this screen's playlist and player type 2, so the next
					// play intent refers to the same track indexes.
					if (svcPlaylist == null || svcPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;
					} else {
						// A different playlist in the service is replaced only when it is not
						// preparing, playing or paused, so active playback of another playlist is
						// not taken over just by opening this screen.
						PlayerState serviceState = svcPlaylist.playerState;
						if (!(serviceState == AudioService.PlayerState.Preparing || serviceState == AudioService.PlayerState.Playing || serviceState == AudioService.PlayerState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}

					// The goto and download items depend on the service, so the menu is rebuilt
					// once it is known.
					supportInvalidateOptionsMenu();
					if (audioService != null) {
						// When the service is paused on the shown track, blinking stops so the
						// time text no longer toggles.
						if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlayerState.Paused)) {
							AudioItem item1 = playlist.getCurrentItem();
							if (item1 != null) {
								AudioItem item2 = audioService.getCurrentItem();
								if (item1.isSameAs(item2)) {
									stopBlink();
								}
							}
						}
					}
				} else {
					// Without a local playlist, the service's playlist is adopted only when it is
					// non-empty, has player type 2, and its recorded activity is this class,
					// either by full class name or because the class name contains its short
					// activity name. Its current track is then loaded.
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						String className = getClass().getName();
						if (className.equals(svcPlaylist.activityClassName) || className.contains(svcPlaylist.activityName)) {
							playlist = svcPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing audioService makes every later check fall back to the not-bound paths until
			// the next connection.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so the loop ends by itself
	 * on pause or stop. The bar moves only when the service holds this playlist at trackIndex; a
	 * position of 0 or below shows 0:00. syncSeekBar is what starts it.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && 
							(audioService.currentTrackIndex == trackIndex)) {
						int currentPosition = audioService.getPosition();
						if (currentPosition > 0) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.formatTime(currentPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Follows progress, cancel and error broadcasts for the shown track's uri and updates the
	 * status line, progress bar and download menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667300.extra.TOTAL_BYTES", 0);
						// A positive TOTAL_BYTES means the size is known, so an "x of y" message
						// and a determinate bar are shown; otherwise only the downloaded byte
						// count is shown.
						if (totalBytes > 0) {	
							String statusMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							showStatus(statusMessage);

							// Both counts go through the same scaleBytes conversion, since
							// ProgressBar takes ints. The bar hides once progress reaches max.
							int progressValue = TimeFormatter.scaleBytes(progressBytes);
							int maxValue = TimeFormatter.scaleBytes(totalBytes);
							
							ProgressBar pb = downloadProgress;
							if (pb == null) {
								downloadProgress = pb = (ProgressBar)findViewById(R.id.download_progress);
							}
							
							if (pb != null) {
								pb.setMax(maxValue);
								pb.setProgress(progressValue);
								// For example 50 of 100 scaled units keeps the bar visible, while
								// 100 of 100 hides it.
								if (progressValue < maxValue) {
									pb.setVisibility(View.VISIBLE);
								} else {
									pb.setVisibility(View.GONE);
								}
							}
						} else {
							String statusMessage = TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
							showStatus(statusMessage);
						}

						// A running download changes which of download, cancel and delete should
						// show.
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						
						// A cancelled download shows its status label and hides the progress bar.
						setStatusFromState(CacheState.CANCELLED);
						
						ProgressBar pb = downloadProgress;
						if (pb == null) {
							downloadProgress = pb = (ProgressBar)findViewById(R.id.download_progress);
						}
						
						if (pb != null) {
							pb.setVisibility(View.GONE);
						}
						
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// The downloader's own message is preferred; with no message the generic
						// ERROR label is shown instead.
						String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatus(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusFromState(CacheState.ERROR);
						}
						
						ProgressBar pb = downloadProgress;
						if (pb == null) {
							downloadProgress = pb = (ProgressBar)findViewById(R.id.download_progress);
						}
						
						if (pb != null) {
							pb.setVisibility(View.GONE);
						}
						
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Follows the cache service's broadcasts for the shown track and keeps the status line,
	 * progress bar and download menu items in step with them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED".equals(action)) {
				// Compared with cacheFilename, the file this screen passes to playAudio on connect
				// and to saveCache in onStop.
				String cacheFilePath = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				if (cacheFilePath != null) {
					if (cacheFilePath.equals(cacheFilename)) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {

						updateDownloadMenuItems();

					}
				}
			
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {

						ProgressBar pb = downloadProgress;
						if (pb == null) {
							downloadProgress = pb = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (pb != null) {
							pb.setVisibility(View.GONE);
						}

						updateDownloadMenuItems();

						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
						if (autoPlay) {
							// The play intent carries the same track index and player type 2 that
							// startPlayback sends.
							Intent pintent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							setStatusFromState(CacheState.PLAYING);
	
							if (fromUri != null && cacheService != null && playlist != null) {
								// -1 means the audio service is not bound; then only the status is
								// stored and the saved progress is kept as it was.
								int currentPosition = audioService != null ? audioService.getPosition() : -1;

								if (currentPosition != -1) {
									cacheService.setStatusAndProgress(fromUri, currentPosition, CacheState.PLAYING);
								} else {
									cacheService.setStatus(fromUri, CacheState.PLAYING);
								}
							}
							
							pintent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
							pintent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
							startAudioService(pintent);
						} else {
							// Without autoplay the episode is only marked DOWNLOADED, together
							// with the current position when the audio service is bound.
							setStatusFromState(CacheState.DOWNLOADED);

							if (fromUri != null && cacheService != null && playlist != null) {
								int currentPosition = audioService != null ? audioService.getPosition() : -1;

								if (currentPosition != -1) {
									cacheService.setStatusAndProgress(fromUri, currentPosition, CacheState.DOWNLOADED);
								} else {
									cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
				
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED".equals(action)) {
				// The deleted message is shown at once and replaced 4500 ms later by the live
				// status, so it stays readable for about four and a half seconds.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {
						showStatus(context.getString(R.string.status_deleted));
						if (handler != null) {
							Runnable r = new Runnable() {
								@Override
								public void run() {
									// Playing wins over paused, and both win over the cache
									// status; without a bound audio service the cache status alone
									// is used.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusFromState(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusFromState(CacheState.PAUSED);
										} else if (cacheService != null) {
											setStatusFromState(cacheService.getStatus(getCurrentUri()));
										}
									} else if (cacheService != null) {
										setStatusFromState(cacheService.getStatus(getCurrentUri()));
									}
									updateDownloadMenuItems();
								}
							};
							handler.postDelayed(r, 4500);
						}

						// The long toast reports the deletion even after the status line has
						// reverted.
						Toast.makeText(Podcast25716_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}		
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {

						// A cancelled cache download shows its label and re-checks which download
						// items should show.
						setStatusFromState(CacheState.CANCELLED);
						updateDownloadMenuItems();

					}
				}				
				
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {
				
						// As with the downloader, a non-empty ERROR_MESSAGE extra is shown in
						// place of the generic error label.
						String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatus(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusFromState(CacheState.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the uri in the FILE extra, not in FROM_URI.
				String changedUri = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILE");

				if (changedUri != null && changedUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (changedUri.equals(currentUri)) {
				
						String statusString = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.STATUS");
						if (statusString != null) {
							// The STATUS extra must name a CacheState constant, since valueOf
							// throws on any other value.
							CacheState newStatus = CacheState.valueOf(statusString);
							
							setStatusFromState(newStatus);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}
	
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Name of the cache data file used by the cache service for this podcast.
	 */
	private static final String cacheFilename = "Podcast25716_cache.dat";		
	
	/**
	 * Flipped on every run of the blinker task to alternate the time text between visible and
	 * invisible.
	 */
	private boolean blinkState;
	
	/**
	 * Each run of the wrapped task flips the time text's visibility; it does nothing until
	 * timeCurrent has been looked up.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkState) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	
	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}
	
	/**
	 * Starting needs timeCurrent, which only getCurrentTime assigns, so blinking starts only after
	 * the time text has been set once. The text is made visible so each blink cycle begins from a
	 * shown state.
	 */
	private void startBlink() {
		if (blinker != null && timeCurrent != null) {
			blinker.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * serviceBound follows the connection callbacks, while bindRequested records a pending bind;
	 * onStop unbinds when either one is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private AudioService audioService;

	/**
	 * Default play mode; onStart replaces it with the user's preference from PodcastPreferences.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * Same bound and requested pair as for the audio service, used for AudioCacheService.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	
	/**
	 * Once bound, the cache service is pointed at this podcast's cache file, and the shown track's
	 * status and saved position are restored.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			// Marked bound even when the reference is null, so onStop still unbinds.
			cacheBound = true;
			if (cacheService != null) {
				cacheService.playAudio(cacheFilename);
				
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						
						refreshStatus(trackItem.uri);
						
						if (audioService != null) {
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = audioService.currentTrackIndex == trackIndex;
							// True whenever the service holds this playlist at this track, whether
							// playing or not; in that case the service's live position wins over
							// the stored one.
							boolean isPlaying = samePlaylist && isCurrentTrack;	
							
							if (!isPlaying) {
								restoreProgress(trackItem.uri);
							}
						} else {
							restoreProgress(trackItem.uri);
						}
					}
					// Download state is known only once the cache is bound, so the menu items are
					// recomputed here.
					updateDownloadMenuItems();
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};
	
	/**
	 * Updates the download, cancel and delete items only when their visibility must change and
	 * invalidates the menu at most once. Without a cache service or playlist all three are hidden.
	 * Invalidating makes onPrepareOptionsMenu run again, and that is where downloadEnabled
	 * applies.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidateMenu = false;
		
		AudioCacheService svc = cacheService;
		if (svc != null && playlist != null) {

			String currentUri = getCurrentUri();
			boolean invalidateMenuItem;

			AudioItem currentItem = playlist.getItem(trackIndex);
			// True only for a downloadable item that the cache does not yet hold; this gates both
			// download and cancel.
			boolean isDownloadable = 
					currentItem != null && 
					currentItem.isDownloadable() &&
					!cacheService.isDownloaded(currentUri);
			
			invalidateMenuItem = false;
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				// For example an item whose status is DOWNLOADING shows cancel but not download,
				// while a status of NONE shows download.
				boolean showDownload = isDownloadable && isDownloadable(currentUri);
				if (isVisible != showDownload) {
					invalidateMenuItem = true;
					downloadItem.setVisible(showDownload);
				}
			}
			
			if (invalidateMenuItem) {
				invalidateMenu = true;
			}

			invalidateMenuItem = false;
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean showCancelDownload = isDownloadable && (cacheService.getStatus(currentUri) == CacheState.DOWNLOADING);
				if (isVisible != showCancelDownload) {
					invalidateMenuItem = true;
					cancelDownloadItem.setVisible(showCancelDownload);
				}
			}
			
			if (invalidateMenuItem) {
				invalidateMenu = true;
			}
			
			invalidateMenuItem = false;
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				// Delete appears only for a downloadable item that is already in the cache.
				boolean showDelete = currentItem != null && currentItem.isDownloadable() && (cacheService.isDownloaded(getCurrentUri()));
				if (isVisible != showDelete) {
					invalidateMenuItem = true;
					deleteItem.setVisible(showDelete);
				}
			}
			
			if (invalidateMenuItem) {
				invalidateMenu = true;
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				invalidateMenu = true;
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				invalidateMenu = true;
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				invalidateMenu = true;
				deleteItem.setVisible(false);
			}
		}	
		
		if (invalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * True when the service holds this playlist, whether or not it is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlaying;
	}
	
	/**
	 * Adds the track check, so it is true whether the service is playing, paused or stopped on
	 * this track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * A null or empty filename never matches, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()));
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex, which no broadcast uri can
	 * match.
	 */
	private String getCurrentUri() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}
	
	/**
	 * The bar's progress becomes SEEK_TO when playback starts, so playback resumes where the bar
	 * shows; 0 when the bar cannot be found.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Acts only when the service holds this playlist at this track. The cache is marked PAUSED
	 * before the PAUSE intent is sent, so the stored status is already set when the service's
	 * state broadcast arrives.
	 */
	private void pausePlayback() {
		boolean isPlayingCurrentTrack = audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);

		if (isPlayingCurrentTrack) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * False without a cache service; otherwise true only for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		AudioCacheService svc = cacheService;
		if (svc != null) {
			CacheState status = svc.getStatus(uri);
			result = (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
		}		
		return result;
	}
	
	/**
	 * False without a cache service; otherwise true for any status outside QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, such as NONE, CANCELLED or ERROR.
	 */
	private boolean isDownloadable(String uri) {
		boolean result = false;
		AudioCacheService svc = cacheService;
		if (svc != null) {
			CacheState status = svc.getStatus(uri);
			result = !(status == CacheState.QUEUED || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING);
		}
		return result;		
	}
	
	/**
	 * Hands the playlist to the bound service with autoplay on, then chooses by item kind. Asset
	 * and local items play at once. Downloadable items play from the cache when downloaded, stream
	 * when the mode is STREAM, and otherwise start a download that plays when it finishes. Any
	 * other item gets no play intent from here.
	 */
	private void startPlayback(PlaybackMode playerType) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				
				AudioItem playItem = playlist.getItem(trackIndex);			
				if (playItem != null) {
					if (playItem.isAsset() || playItem.isLocal()) {
						Intent pintent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						pintent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
						pintent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
						
						// The current bar position is sent as SEEK_TO and stored as progress so
						// that a stop and restart resumes at the same point.
						int seekTo = getSeekPosition();
						pintent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekTo);	
						if (cacheService != null) {
							cacheService.setProgress(playItem.uri, seekTo);
						}
						
						setStatusFromState(CacheState.PLAYING);
						
						startAudioService(pintent);
					} else if (!playItem.isStreamOnly() && playItem.isDownloadable()) {
						if (cacheService != null) {
							if (cacheService.isDownloaded(playItem.uri)) {
								Intent pintent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								pintent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
								pintent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
								
								int seekTo = getSeekPosition();
								pintent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekTo);	
								cacheService.setProgress(playItem.uri, seekTo);

								// The label reads PLAYING unless the service is already streaming
								// this same file, in which case STREAMING is kept.
								if (audioService == null || (!isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming())) {
									setStatusFromState(CacheState.PLAYING);
								} else {
									setStatusFromState(CacheState.STREAMING);
								}
								
								startAudioService(pintent);
							} else if (playerType == PlaybackMode.STREAM) {
								Intent pintent = new Intent("com.mivorio.dev245803.app667300.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								pintent.putExtra("com.mivorio.dev245803.app667300.extra.TRACK_INDEX", trackIndex);
								pintent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
								
								int seekTo = getSeekPosition();
								pintent.putExtra("com.mivorio.dev245803.app667300.extra.SEEK_TO", seekTo);	
								cacheService.setProgress(playItem.uri, seekTo);
								
								// The reverse rule: STREAMING unless the service is already
								// playing this same file from the cache.
								if (audioService == null || (!isCurrentFile(audioService.getCurrentItem().uri)) || !audioService.isPlayingFromCache()) {
									setStatusFromState(CacheState.STREAMING);
								} else {
									setStatusFromState(CacheState.PLAYING);
								}
								
								startAudioService(pintent);
							} else {
								// Starts a download only when the cache status allows one, so a
								// queued or running download is not requested twice.
								if (isDownloadable(playItem.uri)) {
									String fromUri = playItem.uri;
									if (fromUri != null && fromUri.length() > 0) {
										if (StorageChecker.isAvailable()) {
											cacheService.setProgress(playItem.uri, getSeekPosition());	
											// The third argument true matches the
											// download-and-play context action, so the file plays
											// once the download is done; a false return shows a
											// toast.
											if (!cacheService.requestDownload(fromUri, false, true)) {
												Toast.makeText(Podcast25716_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(Podcast25716_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						} else {
							// Downloadable items cannot be played without the cache service, so
							// the user is told instead.
							Toast.makeText(Podcast25716_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}			
					}				
				}
			}
		}
	}
	
	/**
	 * Switches the screen to the item at index: fills title, track number, date, description and
	 * artist, restores the stored status and position, sets the duration, refreshes the menus, and
	 * mirrors the service's state when it is on this track. An index with no item changes nothing,
	 * trackIndex included.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
		
			if (item != null) {
				trackIndex = index;
				
				String title = item.title;
				String description = item.description;
				String date = "";
				if (item.date != null && item.date.length() > 0) {
					Date parsedDate = DateParser.parse(item.date);
					Date now = new Date();
					if (parsedDate != null) {
						// Relative text at minute resolution with abbreviated units and months. A
						// date that does not parse is shown as given.
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView txt = (TextView)findViewById(R.id.title_text);			
				if (txt != null) {
					txt.setText(title);
				}
			
                txt = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                	// The position is one-based: index 0 in a playlist of 12 reads as 1 of 12.
                	String trackText = getString(R.string.x_of_y, trackIndex+1, playlist.size());
	            	if (txt != null) {
	                	txt.setText(trackText);
	                	txt.setVisibility(View.VISIBLE);
	            	}
                } else {
                	if (txt != null) {
                		txt.setVisibility(View.GONE);
                	}
                }

                txt = (TextView)findViewById(R.id.date_text);
            	if (date != null && date.length() > 0) {
                	if (txt != null) {
                		txt.setText(date);
	                	txt.setVisibility(View.VISIBLE);
                	}
            	} else {
                	if (txt != null) {
	                	txt.setVisibility(View.GONE);
                	}
            	}
			
				txt = (TextView)findViewById(R.id.description_text);			
				if (txt != null) {
					if (description != null) {
						txt.setText(description);
					} else {
						txt.setText(getString(R.string.no_description));
					}
				}

				// the artist views show only when the item has an artist
				String artist = item.artist != null ? item.artist : "";
				
            	TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
            	View artistLine = findViewById(R.id.artist_line);
            	TextView artistText = (TextView)findViewById(R.id.artist_text);
            	if (artist.length() > 0) {
            		if (artistHeading != null) {
            			artistHeading.setVisibility(View.VISIBLE);
            		}
            		if (artistLine != null) {
            			artistLine.setVisibility(View.VISIBLE);
            		}
            		if (artistText != null) {
            			artistText.setText(artist);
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

            	// Status first, then position, both from the cache; they stay unchanged while the
            	// cache service is unbound.
            	refreshStatus(item.uri);
            	
            	restoreProgress(item.uri);
            	
            	// Without a positive duration, the total time and bar maximum keep the values of
            	// the previously shown track.
            	if (item.duration > 0) {
            		setTotalTime(TimeFormatter.formatDuration(item.duration));
            		if (getSeekBar() != null) {
	            		// The duration is multiplied by 1000, for example 90 becomes 90000;
	            		// syncSeekBar later replaces this with the service's own duration when it
	            		// is on this track.
	            		seekBar.setMax(item.duration * 1000);
            		}
            	}
			
            	updateGotoMenuItem();
            	updateDownloadMenuItems();
            	
            	if (audioService != null) {
            		updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack());
            		
            		// playerState stays null when the service is on another track, so none of the
            		// branches below run and only the buttons show Play.
            		PlayerState playerState = isPlayingCurrentTrack() ? audioService.getPlayerState() : null;
            		if (playerState == PlayerState.Playing) {	
            			syncSeekBar();
            			startBlink();
            			setStatusFromState(resolveStatus(getCurrentUri(), CacheState.PLAYING));
            		} else if (playerState == PlayerState.Paused) {
            			stopBlink();
            			setStatusFromState(CacheState.PAUSED);
            		} else if (playerState == PlayerState.Stopped) {
            			resetSeekBar();
            			startBlink();
            			setStatusFromState(resolveStatus(getCurrentUri(), CacheState.STOPPED));
	                } else if (playerState == PlayerState.Preparing) {
	                	startBlink();
	            		if (playlist != null) {
	            			AudioItem trackItem = playlist.getItem(trackIndex);
	            			if (trackItem != null) {
	            				if (trackItem.isDownloadable()) {
	            					if (cacheService == null || !cacheService.isDownloaded(trackItem.uri)) {
	            						showStatus(getString(R.string.buffering));
	            					}
	            				}
	            			}
	            		}
	                }
            	}

				String activityTitle = "Podcast (" + ActivityIndexHelper.getActivityTitle(this, podcastId) + ")";
            }
		}
	}
	
	/**
	 * Puts the bar and the current time back to zero, finding the bar first if it is not cached
	 * yet.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Re-finds the bar, then takes position and duration from the service when it is prepared and
	 * on this track, or else the stored progress from the cache. It also installs the drag
	 * listener and sets the play/pause buttons. Nothing happens while the view or the audio
	 * service is missing.
	 */
	private void syncSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isPlayingCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);			
			
			if (audioService.isPrepared() && isPlayingCurrentTrack) {
				// The service's duration replaces the maximum loadTrack derived from the item, so
				// positions and range come from the same source.
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					
					String posString = TimeFormatter.formatTime(currentPosition);
					setCurrentTime(posString);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalDuration = audioService.getDuration();
				if (totalDuration > 0) {
					String totalDurationString = TimeFormatter.formatTime(totalDuration);
					setTotalTime(totalDurationString);
				} else {
					setTotalTime("0:00");
				}
		
				// Restarts the once-a-second updater; when paused, the bar stays at the synced
				// position.
				if (audioService.isPlaying()) {
					// ensure the seekbar is updated
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				
				if (cacheService != null && item != null) {
					int startPosition = cacheService.getProgress(item.uri);
					
					if (startPosition > 0) {
						seekBar.setProgress(startPosition);
						
						String posString = TimeFormatter.formatTime(startPosition);
						setCurrentTime(posString);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}					
				} else {
					seekBar.setProgress(0);
				}
			}
			
            // A new listener replaces the old one on each sync, so only one is ever active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            	@Override
            	public void onStartTrackingTouch(SeekBar seekBar) {
            		
            	}

            	@Override
            	public void onStopTrackingTouch(SeekBar seekBar) {
            		
            	}

            	@Override
            	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            		// Only user drags are acted on, so setProgress calls from the updater and
            		// receivers never loop back into seekTo.
            		if (fromUser && audioService != null) {
            			boolean isPlayingCurrentTrack_LOCALIZED = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);			

            			// Dragging while another track plays only moves this track's stored
            			// position without seeking the service.
            			if (isPlayingCurrentTrack_LOCALIZED) {
            				audioService.seekTo(progress);
            			}

            			String posString = TimeFormatter.formatTime(progress);
            			setCurrentTime(posString); 

            			if (cacheService != null) {
            				cacheService.setProgress(getCurrentUri(), progress);
            			}
            		}
            	}
            });

            updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack);
		}
	}
	
	/**
	 * Shows the goto item when the service holds this playlist, a track is loaded and the
	 * service's current index differs from the shown one. For example, showing track 3 while track
	 * 5 plays shows it. The menu is invalidated only when the visibility changes.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean showGoto;
			if (audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex)) {
				showGoto = true;
			} else {
				showGoto = false;
			}		
				
			if (visible != showGoto) {
				gotoTrackItem.setVisible(showGoto);
				
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Sets free text on the status line, used for messages that have no CacheState label.
	 */
	private void showStatus(String status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}		
	}

	/**
	 * Returns the cache status unless it is NONE or the cache is unbound, in which case the
	 * default is used. For example, NONE with default PLAYING gives PLAYING, and DOWNLOADED gives
	 * DOWNLOADED.
	 */
	private CacheState resolveStatus(String uri, CacheState defaultValue) {
		CacheState status;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		} else {
			status = CacheState.NONE;
		}
		
		return status != CacheState.NONE ? status : defaultValue;
	}
	
	/**
	 * Leaves the status line unchanged while the cache service is unbound.
	 */
	private void refreshStatus(String uri) {
		if (cacheService != null) {
			CacheState status = cacheService.getStatus(uri);
			setStatusFromState(status);
		}
	}
	
	/**
	 * Only a positive stored position moves the bar; 0 leaves the bar where it already is.
	 */
	private void restoreProgress(String uri) {
		AudioCacheService svc = cacheService;
		if (svc != null) {
			int startPosition = svc.getProgress(uri);
			
			if (startPosition > 0) {
				SeekBar bar = getSeekBar();
				
				if (bar != null) {
					seekBar.setProgress(startPosition);
					
					String posString = TimeFormatter.formatTime(startPosition);
					setCurrentTime(posString);
				}
			}			
		}	
	}
	
	/**
	 * Wires the play, pause and container views to their click listeners and registers them for
	 * the context menu, so a long press opens onCreateContextMenu. It also resolves podcastId and
	 * restores a saved trackIndex so onStart can load it once the playlist has been fetched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast25716_activity_title);
		
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (podcastId == -1) {
			podcastId = ActivityIndexHelper.findActivityIndexByName(Podcast25716_Episode.this, "com.mivorio.dev245803.app667300.Podcast25716");
		}
		
		if (savedInstanceState != null) {
			// Bundle.getInt yields 0 when the key is absent, though onSaveInstanceState always
			// writes it.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}
		
		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int localTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					playlist = Podcast25716_PlaylistManager.getCurrentPlaylist();

					loadTrack(localTrackIndex);
				}
			}
		}
				
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 applies the theme's toolbar color until onToolbarSwatchReady supplies another one.
		applyToolbarColor(-1);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}	
	
	/**
	 * Inflates the episode menu and keeps references to the goto, download, cancel and delete
	 * items so later state changes can toggle them without rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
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

	/**
	 * Runs after each invalidation and sets the items from the current state. Goto shows when the
	 * service holds this playlist and its current index is set and differs from trackIndex. The
	 * download items need downloadEnabled, a cache service and a playlist, and are hidden
	 * otherwise.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			boolean showGoto;
			
			if (playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				
				showGoto = playlistPlaying && currentIndex != -1 && currentIndex != trackIndex;
			} else {
				showGoto = false;
			}

			gotoTrackItem.setVisible(showGoto);
		}
		
		AudioCacheService svc = cacheService;
		if (downloadEnabled && svc != null && playlist != null) {

			String currentUri = getCurrentUri();
			boolean showDownload;
			boolean showCancelDownload;

			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadable = 
					currentItem != null && 
					currentItem.isDownloadable() &&
					!cacheService.isDownloaded(currentUri);
		
			if (downloadItem != null) {
				showDownload = isDownloadable && isDownloadable(currentUri);
				downloadItem.setVisible(showDownload);
			}
			
			if (cancelDownloadItem != null) {
				// Here cancel also shows for QUEUED, whereas updateDownloadMenuItems shows it only
				// for DOWNLOADING.
				showCancelDownload = isDownloadable && isQueuedOrDownloading(currentUri);
				cancelDownloadItem.setVisible(showCancelDownload);
			}
			
			if (deleteItem != null) {
				boolean showDelete = currentItem != null && currentItem.isDownloadable() && cacheService.isDownloaded(getCurrentUri());
				deleteItem.setVisible(showDelete);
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
	
	/**
	 * Builds the long-press menu from the current state. A downloadable item not yet in the cache
	 * gets download, cancel and stream entries by cache status; other items get play. Pause and
	 * stop are offered only for the track the service is on, rewind when the bar is past 0, and
	 * delete when the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (cacheService != null && playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isDownloadable() && !cacheService.isDownloaded(getCurrentUri())) {
							
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, Podcast25716_Episode.CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, Podcast25716_Episode.CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
					} 
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, Podcast25716_Episode.CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);						
					}
					
					String uri = getCurrentUri();
					boolean canStream = false;
					AudioCacheService cs = cacheService;
					if (cs != null) {
						CacheState status = cs.getStatus(uri);
						// Streaming is offered only when the item is not already streaming,
						// downloading, downloaded, playing or paused; for example a NONE status
						// allows it.
						canStream = !(status == CacheState.STREAMING || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING || status == CacheState.PAUSED);
					}
					if (canStream) {
						addMenuItem(menu, Podcast25716_Episode.CONTEXT_PLAY_STREAM, R.string.audio_context_menu_stream);
					}
				
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, Podcast25716_Episode.CONTEXT_PAUSE, R.string.audio_context_menu_pause);							
					}
				
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, Podcast25716_Episode.CONTEXT_STOP, R.string.audio_context_menu_stop);							
					}							
		
				} else if (audioService != null) {	
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItem(menu, Podcast25716_Episode.CONTEXT_PLAY, R.string.audio_context_menu_play);							
					}	
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, Podcast25716_Episode.CONTEXT_PAUSE, R.string.audio_context_menu_pause);							
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, Podcast25716_Episode.CONTEXT_STOP, R.string.audio_context_menu_stop);													
					}
				} else if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
					addMenuItem(menu, Podcast25716_Episode.CONTEXT_PLAY, R.string.audio_context_menu_play);							
				}			
				
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, Podcast25716_Episode.CONTEXT_REWIND, R.string.audio_context_menu_rewind);	
					}
				}
				
				if (cacheService.isDownloaded(getCurrentUri())) {
					addMenuItem(menu, Podcast25716_Episode.CONTEXT_DELETE, R.string.audio_context_menu_delete);
				}
			}			
		}
	}
	
	/* Handles item selections */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every context id returns true whether or not its action ran; unknown ids go to the
		// superclass.
		boolean result = true;
		switch (item.getItemId()) {
			case Podcast25716_Episode.CONTEXT_PLAY: {
				// Plain play uses the preferred mode, while CONTEXT_PLAY_STREAM below forces
				// STREAM so the download branch of startPlayback is skipped.
				startPlayback(playerType);

				break;
			}
			
			case Podcast25716_Episode.CONTEXT_PLAY_STREAM: {
				startPlayback(PlaybackMode.STREAM);
				
				break;
			}

	    	case Podcast25716_Episode.CONTEXT_PAUSE: {
	    		if (isPlayingCurrentTrack()) {
	    			pausePlayback();
	    		}
	    		break;
	    	}
	    	
	    	case Podcast25716_Episode.CONTEXT_STOP: {
	    		// Stop is sent only when the service holds this playlist, so it does not stop
	    		// another playlist's playback.
	    		if (isPlaylistPlaying()) {
	    			Intent sintent = new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(sintent);
	    		}
	    		break;
	    	}
	    	
	    	case Podcast25716_Episode.CONTEXT_REWIND: {
	    		if (isPlaylistPlaying()) {
	    			// Rewinds the service and clears the stored progress of the playlist's current
	    			// item; the bar is reset only when that item is the shown one.
	    			audioService.seekTo(0);
	    			if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
	    			}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");	
						}
					}		    			
	    		}
	    		break;
	    	}
	    	
	    	case Podcast25716_Episode.CONTEXT_DOWNLOAD_AND_PLAY: {
	    		AudioCacheService cs = cacheService;
	    		if (cs != null) {
	    			// When bound, the request goes straight to the service with the play-when-done
	    			// flag; otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
	    			cs.requestDownload(getCurrentUri(), false, true);
	    		} else {
	    			Intent dintent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		dintent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
		    		dintent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", true);
			    	startService(dintent);		    			
	    		}

	    		break;
	    	}
	    	
	    	case Podcast25716_Episode.CONTEXT_DOWNLOAD: {
	    		AudioCacheService cs = cacheService;
	    		if (cs != null) {
	    			cs.requestDownload(getCurrentUri(), false, false);
	    		} else {
	    			Intent dintent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		dintent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
		    		dintent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
			    	startService(dintent);		    			
	    		}

	    		break;
	    	}
	    	
	    	case Podcast25716_Episode.CONTEXT_CANCEL_DOWNLOAD: {
	    		AudioCacheService cs = cacheService;
	    		if (cs != null) {
	    			// Cancelling needs the bound service; with no binding the selection does
	    			// nothing.
	    			cs.cancelDownload(getCurrentUri());
	    		}
	    		break;
	    	}
	    	
	    	case Podcast25716_Episode.CONTEXT_DELETE: {
	    		AudioCacheService cs = cacheService;
	    		if (cs != null) {
	    			// Deletion goes through the bound service, or through a DELETE intent when the
	    			// service is not bound.
	    			cs.deleteDownload(getCurrentUri());
	    		} else {
	    			Intent dintent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		dintent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
	    			startService(dintent);
	    		}
	    		break;
	    	}
			
	    	default: {
	    		result = super.onContextItemSelected(item);
	    		break;
	    	}	    	
		}
		
		return result;
	}
	
	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the options menu items, each returning true, and passes unknown ids to the
		// superclass.
		boolean result;
		switch (item.getItemId()) {
			case R.id.preferences: {
				startActivity(new Intent(this, PodcastPreferences.class));
				result = true;
				break;
			}

			case R.id.share: {
				// Builds "title (artist, album, date) uri" from whichever details exist. For
				// example title "Ep 5" with only an album "Show" gives "Ep 5 (Show) uri". A date
				// that does not parse is left out, without a playlist the activity title is used,
				// and with no item the text stays empty.
				String shareText = "";
				String activityTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(trackIndex);
					if (shareItem != null) {
						String itemTitle = shareItem.title;
						String author = shareItem.artist;
						String album = shareItem.album;
						String pubDate = shareItem.date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;
						if (hasAuthor || hasAlbum || hasDate) {
							String details = itemTitle + " (";
							if (hasAuthor) {
								details = details + author;
								if (hasAlbum) {
									details = details + ", " + album;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(pubDate);
									if (parsedDate != null) {
										details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								details = details + album;
								if (hasDate) {
									Date parsedDate = DateParser.parse(pubDate);
									if (parsedDate != null) {
										details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date parsedDate = DateParser.parse(pubDate);
								if (parsedDate != null) {
									// With only a date there is nothing before it, so no comma is
									// added.
									details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemTitle = details + ")";
						}
						shareText = itemTitle + " " + shareItem.uri;
					}
				} else {
					shareText = activityTitle;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is wrapped in the listening_to string and offered to any app that
				// accepts plain text.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(shareIntent);
				result = true;
				break;
			}

			case R.id.stop: {
				if (isPlaylistPlaying()) {
					Intent sintent = new Intent("com.mivorio.dev245803.app667300.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(sintent);
				}
				result = true;
				break;
			}

			case R.id.download: {
				AudioCacheService cs = cacheService;
				if (cs != null) {
					cs.requestDownload(getCurrentUri(), false, false);
				} else {
					Intent dintent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					dintent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
					dintent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
					startService(dintent);
				}
				result = true;
				break;
			}

			case R.id.cancel_download: {
				AudioCacheService cs = cacheService;
				if (cs != null) {
					cs.cancelDownload(getCurrentUri());
				}
				result = true;
				break;
			}

			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						// Jumps the screen to the track the service playlist is on; -1 means no
						// current track and shows a toast instead.
						loadTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			}

			case R.id.rewind: {
				if (isPlaylistPlaying()) {
					// Same rewind as the context action: the service and the stored progress go
					// back to 0, and the bar only when it shows that track.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				result = true;
				break;
			}

			case R.id.delete: {
				AudioCacheService cs = cacheService;
				if (cs != null) {
					cs.deleteDownload(getCurrentUri());
				} else {
					Intent dintent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					dintent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", getCurrentUri());
					startService(dintent);
				}
				result = true;
				break;
			}

			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The index is read back in onCreate under the same "Track" key.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		
		savedState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
		
	@Override
	protected boolean isDetailActivity() {
		return true;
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
	
	/**
	 * An activity reused with a new intent picks up the manager's current playlist, if there is
	 * one, and loads the requested track; an index of -1 keeps the track already shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			Playlist currentPlaylist = Podcast25716_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			
			int localTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (localTrackIndex != -1) {
				loadTrack(localTrackIndex);
			}
		}
	}
	
	/**
	 * Runs in order: fetch the playlist, load the track, read the default play mode, bind both
	 * services, register the receivers, then sync the seek bar. The bind and register steps are
	 * guarded by flags and null fields, so repeated starts do not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if (playlist == null) {
			if (playlist == null) {
				playlist = Podcast25716_PlaylistManager.getCurrentPlaylist();
			}
			playlist = Podcast25716_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			// A track kept from an earlier start or a saved state wins over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);		
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int localTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (localTrackIndex != -1) {
						loadTrack(localTrackIndex);
					}
				}
			}
		}
		
		playerType = PodcastPreferences.getDefaultPlayMode(Podcast25716_Episode.this);
		
    	// Binding happens once per start; bindRequested stays set until onStop clears it.
    	if (!serviceBound) {
    		if (!bindRequested) {
	    		bindRequested = true;
    			Intent intent = new Intent("com.mivorio.dev245803.app667300.audio.action.START", null, getApplicationContext(), AudioService.class);
    			intent.putExtra("com.mivorio.dev245803.app667300.extra.PLAYER_TYPE", 2);
    			bindService(intent, audioConnection, BIND_AUTO_CREATE);
    		}
    	}      	

    	if (!cacheBound) {
    		if (!cacheBindRequested) {
	    		cacheBindRequested = true;
	    		Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	    		bindService(intent, cacheConnection, BIND_AUTO_CREATE);
    		}
    	}
	    	
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so every start registers a fresh one.
		if (audioReceiver == null) {
			IntentFilter filter = 
					new IntentFilter("com.mivorio.dev245803.app667300.broadcast.STATE_CHANGED");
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
			IntentFilter downloaderFilter = 
					new IntentFilter("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = 
					new IntentFilter("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}			
		}

		// The audio service is usually not connected yet, and then this call does nothing;
		// onServiceConnected syncs again once it is.
		syncSeekBar();
	}
	
	/**
	 * Saves the cache first, through the bound service or a SAVE_CACHE intent, so progress and
	 * status survive the unbinding. It then unbinds both services, resets their flags so onStart
	 * binds again, unregisters the receivers and forgets the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		AudioCacheService svc = cacheService;
		if (svc != null) {
			svc.saveCache(cacheFilename);
		} else {
			Intent intent = new Intent("com.mivorio.dev245803.app667300.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", cacheFilename);
			startService(intent);
		}    				
		
    	if (serviceBound || bindRequested) {
    		unbindService(audioConnection);
    		serviceBound = false;
    		bindRequested = false;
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

		// The cached views are dropped so the lazy getters look them up again after the next
		// start.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onDestroy() {
		// The repeating blink task is stopped before destruction.
		stopBlink();
		super.onDestroy();
	}
	
	/**
	 * A background of -1 keeps the current backgrounds; the foreground is always applied, and -1
	 * there means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColorSwatch = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColorSwatch);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColorSwatch);
			}
		}
		applyToolbarColor(foregroundColor);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Decided by the shared navigationHelper with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    public void onBackPressed() {
    	// finish is called before the default back handling.
    	finish();
    	super.onBackPressed();
    }
	
	/**
	 * Lazily finds and caches the current-time view; blinking cannot start until this has run
	 * once.
	 */
	private TextView getCurrentTime() {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		return timeCurrent;
	}
	
	private void setCurrentTime(String text) {
		TextView txt = getCurrentTime();
		if (txt != null) {
			txt.setText(text);
		}
	}
	
	/**
	 * Lazily finds and caches the total-time view.
	 */
	private TextView getTotalTime() {
		if (timeTotal== null) {
			timeTotal= (TextView)findViewById(R.id.time_total);
		}
		return timeTotal;
	}
	
	private void setTotalTime(String text) {
		TextView txt = getTotalTime();
		if (txt != null) {
			txt.setText(text);
		}
	}
		
	/**
	 * Null whenever the screen is stopped; onStart creates and registers it, and onStop
	 * unregisters and clears it.
	 */
	private AudioServiceReceiver audioReceiver;
}
