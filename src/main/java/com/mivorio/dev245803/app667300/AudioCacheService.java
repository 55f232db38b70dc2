/*
 * Runs as an Android service that holds an in-memory map of audio items keyed by URI string and
 * forwards the CacheListing queries and setters to it, except setListener, which stores an outside
 * listener. It drives three helper services: FileDownloader fetches files, AudioCacheSaver writes
 * the map under a file name, and AudioCacheLoader reads one back. Their results come back as
 * broadcasts to three inner receivers registered in onCreate, which update item states and
 * re-broadcast them as AudioCache broadcasts for the rest of the app. Switching cache files
 * through playAudio saves the loaded file first and parks the new name in pendingName. The saver
 * receiver then starts that load once the save ends, whether it succeeded, was cancelled or
 * failed.
 */
package com.mivorio.dev245803.app667300;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The forwarding methods below return a fixed fallback (CacheItem.empty(), an empty string, false,
 * -1 or NONE) when cache is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheListing
{
	/**
	 * These are replies from the downloader, saver and loader. Each receiver is created and
	 * registered at most once in onCreate and is unregistered and set back to null in onDestroy,
	 * so null means not registered.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private boolean loading;
	/**
	 * This is the file name of the load in flight. loadCache ignores a second request for the same
	 * name, and the loader receiver drops replies whose name differs, so only the reply to the
	 * latest request is applied.
	 */
	private String loadingName;
	/**
	 * This is the last file name whose LOADED reply was applied. It stays empty until then, which
	 * makes playAudio load directly instead of saving first.
	 */
	private String loadedName = "";
	private boolean saving;
	/**
	 * This is the file name of the save in flight. saveCache skips a request for the same name,
	 * and saver replies with another name are ignored.
	 */
	private String savingName;
	/**
	 * This is the cache file to load once the current save ends. playAudio sets it when switching
	 * files, and it is cleared as soon as that load is started.
	 */
	private String pendingName = "";
	
	private CacheListing.CacheListener listener;
	/**
	 * It starts as an empty map and is replaced outright by the map AudioCacheLoader returns. It
	 * becomes null in onDestroy, which the null checks throughout guard against.
	 */
	private CacheListing cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	
	@Override
	public final CacheItem getItem(final String uriString)
	{
		if (this.cache != null)
		{
			return this.cache.getItem(uriString);
		}
		
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory()
	{
		if (this.cache != null)
		{
			return this.cache.getCacheDirectory();
		}
		
		return "";
	}

	@Override
	public final void setListener(CacheListing.CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String uriString, final int progress)
	{
		if (this.cache != null)
		{
			this.cache.setProgress(uriString, progress);
		}
	}

	@Override
	public final void setStatusAndProgress(final String uriString, final int progress, final CacheItem.CacheState state)
	{
		if (this.cache != null)
		{
			this.cache.setStatusAndProgress(uriString, progress, state);
		}
	}

	@Override
	public final void setStatus(final String uriString, final CacheItem.CacheState state)
	{
		if (this.cache != null)
		{
			this.cache.setStatus(uriString, state);
		}
	}

	@Override
	public final void setFilePath(final String uriString, final String filePath)
	{
		if (this.cache != null)
		{
			this.cache.setFilePath(uriString, filePath);
		}
	}
	
	@Override
	public final void setComplete(final String uriString, final boolean complete)
	{
		if (this.cache != null)
		{
			this.cache.setComplete(uriString, complete);
		}
	}
	
	/**
	 * Returns true when the file is already on disk, after setting READY and sending
	 * ALREADY_IN_CACHE, or when a download was handed to FileDownloader. Returns false for a null
	 * cache, a null or empty URI, or unavailable storage, and then nothing is changed.
	 */
	public final boolean requestDownload(final String uriString, final boolean overwrite, final boolean autoplay)
	{
		boolean didStart = true;
		
		if (this.cache != null)
		{
			if (uriString != null && uriString.length() > 0)
			{
				// With overwrite false, an item marked downloaded whose file no longer exists on
				// disk falls through to a fresh download. With overwrite true, the check is
				// skipped and the file is fetched again.
				if (!overwrite && this.cache.isDownloaded(uriString))
				{
					final String filePath = this.cache.getFilePath(uriString);
					if (new File(filePath).exists())
					{
						this.cache.setStatus(uriString, CacheItem.CacheState.READY);
						
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", uriString);
						broadcast.putExtra("com.mivorio.dev245803.app667300.extra.TO_PATH", filePath);
						broadcast.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", autoplay);
						sendBroadcast(broadcast);
						
						return didStart;
						
					}
				}
				
				if (StorageChecker.isAvailable())
				{
					// QUEUED marks a request that has not started yet. cancelDownload sends no
					// cancel for an item in this state, only for one in DOWNLOADING.
					this.cache.setStatus(uriString, CacheItem.CacheState.QUEUED);
					
					// Creates the cache directory and any missing parents. The result is not
					// checked, so an existing directory is left as is.
					new File(this.cache.getCacheDirectory()).mkdirs();
					
					// The item's path is set to the temp path before the intent is built. As a
					// result, the TO_PATH read back from the cache below is that same temp path.
					final String tempPath = this.cache.getTempPath(uriString);
					this.cache.setFilePath(uriString, tempPath);

					final Intent downloaderIntent = new Intent(this, FileDownloader.class);
					downloaderIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", uriString);
					downloaderIntent.putExtra("com.mivorio.dev245803.app667300.extra.TO_PATH", this.cache.getFilePath(uriString));
					downloaderIntent.putExtra("com.mivorio.dev245803.app667300.extra.ACCEPT_HEADER", "audio/*");
					downloaderIntent.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", autoplay);
					// The downloader is always told not to overwrite, whatever the overwrite
					// argument was. That argument only decides whether an existing file is reused
					// above.
					downloaderIntent.putExtra("com.mivorio.dev245803.app667300.extra.OVERWRITE", false);

					final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					{
						unacceptableMimeTypes.add("text/html");
					}

					downloaderIntent.putStringArrayListExtra("com.mivorio.dev245803.app667300.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

					startService(downloaderIntent);
					
					return didStart;
					
				}
			}
		}
		
		// Assigns and returns false in every case that neither reused a file nor started a
		// download.
		return didStart = false;
	}
	
	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message. It is used when a loader,
	 * saver or downloader failure carries nothing more specific.
	 */
	final void broadcastError()
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev245803.app667300.extra.FILE", "");
		sendBroadcast(broadcast);
	}

	/**
	 * The state travels as its enum name, so a receiver gets a string such as "DOWNLOADING" rather
	 * than the enum value.
	 */
	final void broadcastStatus(final String uri, final CacheItem.CacheState cacheState)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev245803.app667300.extra.STATUS", cacheState.name());
		broadcast.putExtra("com.mivorio.dev245803.app667300.extra.FILE", uri);
		sendBroadcast(broadcast);
	}

	@Override
	public final boolean isCached(String uriString)
	{
		if (this.cache != null)
		{
			return this.cache.isCached(uriString);
		}
		
		return false;
	}
	
	@Override
	public final boolean isDownloaded(String uriString)
	{
		if (this.cache != null)
		{
			return this.cache.isDownloaded(uriString);
		}
		
		return false;
	}
	
	@Override
	public final int getProgress(final String uriString)
	{
		if (this.cache != null)
		{
			return this.cache.getProgress(uriString);
		}
		
		return -1;
	}
	
	@Override
	public final CacheItem.CacheState getStatus(final String uriString)
	{
		if (this.cache != null)
		{
			return this.cache.getStatus(uriString);
		}
		
		return CacheItem.CacheState.NONE;
	}

	@Override
	public final String getFilePath(final String uriString)
	{
		if (this.cache != null)
		{
			return this.cache.getFilePath(uriString);
		}
		
		return "";
	}
	
	@Override
	public final String getDisplayName(String uriString)
	{
		if (this.cache != null)
		{
			return this.cache.getDisplayName(uriString);
		}
		
		return "";
	}

	@Override
	public final String getTempPath(String uriString)
	{
		if (this.cache != null)
		{
			return this.cache.getTempPath(uriString);
		}
		
		return "";
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map as a parcelable extra plus the target name. A null
	 * or empty name, a null cache, or the name already being saved is ignored. The cast holds
	 * because each assignment to cache in this class is an AudioCacheMap or null.
	 */
	final void saveCache(final String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (this.cache != null)
			{
				if (!fileName.equals(this.savingName))
				{
					final Intent intent = new Intent(this, AudioCacheSaver.class);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", fileName);
					
					this.saving = true;
					this.savingName = fileName;
					
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Starts AudioCacheLoader for the name and records it in loadingName. The map itself arrives
	 * later through AudioCacheLoaderReceiver. A request for the name already loading is ignored.
	 */
	final void loadCache(final String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (this.cache != null)
			{
				if (!fileName.equals(this.loadingName))
				{
					final Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", fileName);
					
					this.loading = true;
					this.loadingName = fileName;
					
					startService(intent);
					
					// The name is dropped from pendingName because its load is now under way, so
					// the saver receiver will not start it a second time.
					if (fileName.equals(this.pendingName))
					{
						this.pendingName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Makes the named cache file the active one. Example: with loadedName "a.dat",
	 * playAudio("b.dat") sets pendingName to "b.dat" and saves "a.dat". The SAVED reply for
	 * "a.dat" then calls loadCache("b.dat"), and the LOADED reply sets loadedName to "b.dat". With
	 * nothing loaded it loads at once, and for the same name it only drops any pending switch. An
	 * empty name does nothing.
	 */
	public final void playAudio(final String audioFileName)
	{
		if (audioFileName.length() > 0)
		{
			if (this.loadedName == null || this.loadedName.length() == 0)
			{
				loadCache(audioFileName);
			}
			else if (!audioFileName.equals(this.loadedName))
			{
				// Save the current cache first; the pending one is loaded once saving has finished.
				this.pendingName = audioFileName;
				
				saveCache(this.loadedName);
			}
			else
			{
				this.pendingName = "";
			}
		}
	}
	
	/**
	 * Sends a CANCEL action to FileDownloader only when the item's status is DOWNLOADING; every
	 * other state is left alone. The downloader's CANCELLED reply then sets the CANCELLED state
	 * through FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String uriString)
	{
		if (this.cache != null)
		{
			if (uriString != null && uriString.length() > 0)
			{
				// Ensure it's in a cancelable state.
				final CacheItem.CacheState status = this.cache.getStatus(uriString);
				if (status != CacheItem.CacheState.QUEUED)
				{
					if (status == CacheItem.CacheState.DOWNLOADING)
					{
						final Intent cancelIntent = new Intent("com.mivorio.dev245803.app667300.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
						cancelIntent.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", uriString);
						startService(cancelIntent);
					}
				}
			}
		}
	}
	
	/**
	 * Returns true once an item marked downloaded is found on available storage, even though the
	 * deletion itself runs later in DeleteTask. Its outcome arrives only as a DELETED or ERROR
	 * broadcast. A stored path that is empty also returns true, with nothing changed. Returns
	 * false for a null cache, an empty URI, unavailable storage, or an item not marked downloaded.
	 */
	public final boolean deleteDownload(final String uriString)
	{
		if (this.cache != null)
		{
			if (uriString != null && uriString.length() > 0)
			{
				if (StorageChecker.isAvailable())
				{
					if (this.cache.isDownloaded(uriString))
					{
						final String path = this.cache.getFilePath(uriString);
						if (path != null && path.length() > 0)
						{
							if (new File(path).exists())
							{
								final DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteCallback()
								{
									@Override
									public final void onResult(boolean result)
									{
										// On success the item stays in the cache but is marked
										// incomplete and READY, and the DELETED broadcast carries
										// both the URI and the removed path.
										if (result == true)
										{
											// Reset the state and fields.
											AudioCacheService.this.setComplete(uriString, false);
											AudioCacheService.this.setStatus(uriString, CacheItem.CacheState.READY);
											
											final Intent broadcast = new Intent();
											broadcast.setAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DELETED");
											broadcast.addCategory(Intent.CATEGORY_DEFAULT);
											broadcast.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", uriString);
											broadcast.putExtra("com.mivorio.dev245803.app667300.extra.TO_PATH", path);

											AudioCacheService.this.sendBroadcast(broadcast);
										}
										else
										{
											// The failure message is the unable_to_delete_file
											// string with the path filled in.
											final String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
											
											final Intent broadcast = new Intent();
											broadcast.setAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
											broadcast.addCategory(Intent.CATEGORY_DEFAULT);
											broadcast.putExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE", message);
											broadcast.putExtra("com.mivorio.dev245803.app667300.extra.FILE", uriString);
											AudioCacheService.this.sendBroadcast(broadcast);
										}
									}
								});
								deleteTask.execute(path);
							}
							else
							{
								// A file that is already gone from disk only resets the item's
								// fields, and no broadcast is sent.
								this.cache.setComplete(uriString, false);
								this.cache.setStatus(uriString, CacheItem.CacheState.READY);
							}
						}
						
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Reports a cancelled cache load or save by its file name. Download cancellations go through
	 * the cache status instead.
	 */
	final void broadcastCancelled(final String fileName)
	{
		final Intent broadCast = new Intent();
		broadCast.setAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.CANCELLED");
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", fileName);

		sendBroadcast(broadCast);
	}
	
	/**
	 * From Android 13 (TIRAMISU) on, a runtime receiver needs an export flag;
	 * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Older versions use the
	 * two-argument form.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			this.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Hands bound clients a ServiceBinder built around this instance, so they can call its public
	 * methods directly.
	 */
	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * Returning true asks the system to call onRebind when clients bind again after all of them
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	/**
	 * Each receiver is created only when its field is null, so a repeated call does not register a
	 * second copy. The status listener set here is attached again after each load, because a
	 * loaded map replaces the instance that carried it.
	 */
	@Override
	public void onCreate()
	{
		// A null cache, or the shared AudioCacheMap.EMPTY instance, is replaced by a new map
		// before the listener is attached to it.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
		{
			this.cache = new AudioCacheMap();
		}
		
		// Each status change the cache reports becomes a STATUS_CHANGE broadcast first and is then
		// passed to the outside listener, if one is set.
		this.cache.setListener(new CacheListing.CacheListener()
		{
			@Override
			public final void onStatusChanged(final String uriString, final CacheItem.CacheState cacheState)
			{
				broadcastStatus(uriString, cacheState);

				if (AudioCacheService.this.listener != null)
				{
					AudioCacheService.this.listener.onStatusChanged(uriString, cacheState);
				}
			}
		});
		
		if (this.downloaderReceiver == null)
		{
			final IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
			{
				this.registerAppReceiver(this.downloaderReceiver, downloaderFilter);
			}
		}

		if (this.saverReceiver == null)
		{
			final IntentFilter saverFilter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev245803.app667300.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev245803.app667300.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				this.registerAppReceiver(this.saverReceiver, saverFilter);
				// The save state is reset only when the receiver is first registered, so no
				// leftover savingName makes saveCache skip a request.
				this.saving = false;
				this.savingName = "";
			}
		}

		if (this.loaderReceiver == null)
		{
			final IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev245803.app667300.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev245803.app667300.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev245803.app667300.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				this.registerAppReceiver(this.loaderReceiver, loaderFilter);
				this.loading = false;
				this.loadingName = "";
			}
		}
	}
	
	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to a default file name
	 * when none is given, and DOWNLOAD and DELETE read the URI from FROM_URI. START and SET_ITEM
	 * do nothing beyond starting the service. START_NOT_STICKY means the system does not recreate
	 * the service after killing it unless start requests are pending.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent.getAction();
		
		if (action.equals("com.mivorio.dev245803.app667300.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.mivorio.dev245803.app667300.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				fileName = "com.mivorio.dev245803.app667300_cache.dat";
			}
			
			saveCache(fileName);
		}
		else if (action.equals("com.mivorio.dev245803.app667300.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				fileName = "com.mivorio.dev245803.app667300_cache.dat";
			}
			
			loadCache(fileName);
		}
		else if (action.equals("com.mivorio.dev245803.app667300.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.mivorio.dev245803.app667300.AudioCache.action.DOWNLOAD"))
		{
			final String uriString = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
			
			requestDownload(uriString, overwrite, autoplay);
		}
		else if (action.equals("com.mivorio.dev245803.app667300.AudioCache.action.DELETE"))
		{
			// The value is the item's URI, not a file path; deleteDownload looks up the stored
			// path itself.
			final String path = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
			deleteDownload(path);
		}
		
		return START_NOT_STICKY;
	}	

	/**
	 * Unregisters each registered receiver and clears the in-flight names, then starts a save of
	 * the loaded cache before dropping it. Because savingName is cleared first, saveCache does not
	 * skip that save when a save of the same name was in flight. With nothing loaded, loadedName
	 * is empty and no save starts.
	 */
	@Override
	public void onDestroy()
	{
		if (this.downloaderReceiver != null)
		{
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null)
		{
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingName = "";
		}

		if (this.loaderReceiver != null)
		{
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingName = "";
		}
		
		saveCache(this.loadedName);
		
		if (this.cache != null)
		{
			// The listener is detached before the reference is dropped. Afterwards every
			// forwarding method returns its fallback.
			this.cache.setListener((CacheListing.CacheListener) null);
		}
		
		this.cache = null;
	}
	
	/**
	 * Turns FileDownloader replies into cache state changes and AudioCache broadcasts, but only
	 * for a URI still present in the cache; replies for other URIs are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// Only notify about items that are still in the cache.

				final String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (AudioCacheService.this.cache.isCached(url))
					{
						final String path = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.TO_PATH");

						AudioCacheService.this.cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
						
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", url);
						broadcast.putExtra("com.mivorio.dev245803.app667300.extra.TO_PATH", path);
						AudioCacheService.this.sendBroadcast(broadcast);
					}
				}
			}
			
			if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (AudioCacheService.this.cache.isCached(url))
					{
						final String path = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.TO_PATH");

						// The item is flagged complete and then given DOWNLOADED. The autoplay
						// value comes back in the downloader reply, so the choice made in
						// requestDownload survives the round trip.
						AudioCacheService.this.cache.setComplete(url, true);
						AudioCacheService.this.cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
						
						final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", false);
						
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.DOWNLOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", url);
						broadcast.putExtra("com.mivorio.dev245803.app667300.extra.TO_PATH", path);
						broadcast.putExtra("com.mivorio.dev245803.app667300.extra.AUTOPLAY", autoplay);

						AudioCacheService.this.sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (AudioCacheService.this.cache.isCached(url))
					{
						// A cancelled download gets only a status change, with no AudioCache
						// broadcast of its own.
						AudioCacheService.this.cache.setStatus(url, CacheItem.CacheState.CANCELLED);
					}
				}
			}
			else if ("com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String url = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (AudioCacheService.this.cache.isCached(url))
					{
						AudioCacheService.this.cache.setStatus(url, CacheItem.CacheState.ERROR);

						final String message = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE");
						// Without a message, the generic ERROR from broadcastError goes out
						// instead, and its FILE extra is empty, so the failing URI is not named.
						if (message != null && message.length() > 0)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The message goes under ERROR_MESSAGE and the uri under FILE, as the
							// delete error sends them, and under FROM_URI, which the episode screens match.
							broadcast.putExtra("com.mivorio.dev245803.app667300.extra.FILE", url);
							broadcast.putExtra("com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE", message);
							broadcast.putExtra("com.mivorio.dev245803.app667300.extra.FROM_URI", url);
							AudioCacheService.this.sendBroadcast(broadcast);
						}
						else
						{
							broadcastError();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Applies a loader reply only when its file name equals loadingName, so replies for a
	 * superseded load are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app667300.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals(AudioCacheService.this.loadingName))
					{
						AudioCacheService.this.loadedName = fileName;
						// The loaded map replaces the current cache entirely. Items held only in
						// the previous map are no longer reachable through this service.
						AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev245803.app667300.extra.AUDIO_CACHE");
						
						if (fileName.equals(AudioCacheService.this.pendingName))
						{
							AudioCacheService.this.pendingName = "";
						}

						// The new map needs the status listener attached again, since the one set
						// in onCreate belongs to the replaced map.
						AudioCacheService.this.cache.setListener(new CacheListing.CacheListener()
						{
							@Override
							public final void onStatusChanged(final String uriString, final CacheItem.CacheState cacheState)
							{
								broadcastStatus(uriString, cacheState);

								if (AudioCacheService.this.listener != null)
								{
									AudioCacheService.this.listener.onStatusChanged(uriString, cacheState);
								}
							}
						});

						final Intent broadCast = new Intent();
						broadCast.setAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.LOADED");
						broadCast.addCategory(Intent.CATEGORY_DEFAULT);
						broadCast.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", fileName);

						AudioCacheService.this.sendBroadcast(broadCast);

						// loadingName is cleared after the LOADED broadcast, so the same name can
						// be requested again later.
						AudioCacheService.this.loading = false;
						AudioCacheService.this.loadingName = "";
					}
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals(AudioCacheService.this.loadingName))
					{
						broadcastCancelled(fileName);

						AudioCacheService.this.loading = false;
						AudioCacheService.this.loadingName = "";
					}
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals(AudioCacheService.this.loadingName))
					{
						broadcastError();

						AudioCacheService.this.loading = false;
						AudioCacheService.this.loadingName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles saver replies whose name matches savingName. Success, cancel and error each clear
	 * the save state and then start any pending load, so a switch begun in playAudio goes ahead
	 * even when the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app667300.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals(AudioCacheService.this.savingName))
					{
						final Intent broadCast = new Intent();
						broadCast.setAction("com.mivorio.dev245803.app667300.AudioCache.broadcast.SAVED");
						broadCast.addCategory(Intent.CATEGORY_DEFAULT);
						broadCast.putExtra("com.mivorio.dev245803.app667300.extra.FILENAME", fileName);

						AudioCacheService.this.sendBroadcast(broadCast);

						AudioCacheService.this.saving = false;
						AudioCacheService.this.savingName = "";

						if (AudioCacheService.this.pendingName != null && AudioCacheService.this.pendingName.length() > 0)
						{
							// savingName was cleared just above, so loadCache does not confuse the
							// pending name with the finished save. The pending name is cleared
							// afterwards in every case.
							loadCache(AudioCacheService.this.pendingName);
							
							pendingName = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals(AudioCacheService.this.savingName))
					{
						broadcastCancelled(fileName);

						AudioCacheService.this.saving = false;
						AudioCacheService.this.savingName = "";
						
						if (AudioCacheService.this.pendingName != null && AudioCacheService.this.pendingName.length() > 0)
						{
							// A cancelled save still lets the pending load start, the same as a
							// successful one.
							loadCache(AudioCacheService.this.pendingName);
							
							pendingName = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app667300.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app667300.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals(AudioCacheService.this.savingName))
					{
						broadcastError();

						AudioCacheService.this.saving = false;
						AudioCacheService.this.savingName = "";
						
						if (AudioCacheService.this.pendingName != null && AudioCacheService.this.pendingName.length() > 0)
						{
							// A failed save broadcasts a generic error and then starts the pending
							// load anyway, so the switch is not blocked.
							loadCache(AudioCacheService.this.pendingName);
							
							pendingName = "";
						}
					}
				}
			}
		}
	}
}
