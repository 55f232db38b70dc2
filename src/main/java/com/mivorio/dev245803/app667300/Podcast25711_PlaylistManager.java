/*
 * An IntentService that loads a saved playlist from a file, builds a fuller playlist from
 * string-array resources, and saves it. LOAD, EXPAND and SAVE run one at a time on the service's
 * worker thread. CANCEL is acted on in onStartCommand, where it sets flags and cancels the current
 * loader and builder. Progress is written both to a field and to SharedPreferences under "STATUS",
 * so other components can read it through the static getStatus helpers. Results are announced by
 * broadcasts. The static playlist links the actions: LOAD sets it, EXPAND reads and replaces it,
 * and SAVE writes it out, so EXPAND and SAVE need it set beforehand.
 */
package com.mivorio.dev245803.app667300;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25711_PlaylistManager extends IntentService {

   /**
    * In-memory copy of the last status, read by broadcastError and onDestroy; volatile because
    * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
    * thread.
    */
   private volatile CacheState status = CacheState.UNKNOWN;
   /**
    * Set by CANCEL; nothing shown sets it back to false, so it stays true for this service
    * instance.
    */
   private volatile boolean cancelled;
   /**
    * Replaced by each load and save, so cancellation reaches only the latest one.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Static, so it is shared by all instances and outlives the service within the process.
    */
   private static Playlist playlist;

   public Podcast25711_PlaylistManager() {
      super("Podcast25711_PlaylistManager");
   }

   static Playlist getPlaylist() {
      return playlist;
   }
   static void setPlaylist(Playlist list) {
      playlist = list;
   }
   /**
    * Returns UNKNOWN when the key is absent; a stored name that matches no CacheState constant
    * makes valueOf throw IllegalArgumentException.
    */
   static CacheState getStatus(ContextWrapper context) {
      CacheState retStatus = CacheState.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager",
                                                                     Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         retStatus = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
      }
      return retStatus;
   }
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      CacheState retStatus = getStatus(context);
      return retStatus == CacheState.LOADING || retStatus == CacheState.EXPANDING;
   }
   static boolean isSavingOrExpanding(ContextWrapper context) {
      CacheState retStatus = getStatus(context);
      return retStatus == CacheState.SAVING || retStatus == CacheState.EXPANDING;
   }
   static boolean isExpanding(ContextWrapper context) {
      CacheState retStatus = getStatus(context);
      return retStatus == CacheState.EXPANDING;
   }
   /**
    * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
    * the data is fresh. A maxAgeMillis of zero or less turns off the age check. With a 24-hour
    * limit and a timestamp 25 hours old, diff is 90000000 and exceeds 86400000, so the status
    * becomes STALE and null is returned. A timestamp in the future also counts as stale. If the
    * loader is cancelled or failed, the status is left unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist list = null;
      loader = new Playlist.PlaylistLoader();
      if(loader != null) {
         try {
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if(!loader.isCancelled() && !loader.isFailed()) {
               long diff = now - loader.timestamp;
               if(maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                  setStatus(CacheState.STALE);
               } else {
                  list = loader.readPlaylist(this);
                  setStatus(CacheState.FRESH);
               }
            }
         }
         catch(FileNotFoundException e) {
            setStatus(CacheState.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(CacheState.ERROR_LOADING);
         }
      }

      return list;
   }
   /**
    * Needs a non-null list and a non-empty filename; otherwise it records ERROR_SAVING and sends
    * an error broadcast. On success it records SAVED and announces the filename.
    */
   private void savePlaylist(Playlist list, String filename) {
      if(list != null && filename != null && !"".equals(filename)) {
         setStatus(CacheState.SAVING);
         loader = new Playlist.PlaylistLoader(list);
         if(loader != null) {
            try {
               loader.save(this, filename);
               setStatus(CacheState.SAVED);
               Intent broadcast = new Intent();
               broadcast.setAction("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.PLAYLIST_SAVED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
               sendBroadcast(broadcast);
            }
            catch (IOException e) {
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
    * commit writes synchronously, so the status can be read back as soon as this returns; it
    * blocks the calling thread until the write finishes.
    */
   private void setStatus(CacheState newStatus) {
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager",
                                                     Context.MODE_PRIVATE);
      if(prefs != null) {
         Editor prefsEditor = prefs.edit();
         if(prefsEditor != null) {
            prefsEditor.putString("STATUS", newStatus.name());
            prefsEditor.commit();
         }
      }
   }
   /**
    * Carries the current status name, so callers set the specific error state first. The filename
    * and playlist id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS", status.name());
      if(filename != null)
         broadcast.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
      if(playlistId != null)
         broadcast.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      sendBroadcast(broadcast);
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A loader that is saving is left to finish; a pending or running load is marked cancelled.
      if(status != CacheState.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         final String action = intent.getAction();
         if ("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(CacheState.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, which is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist loadedPlaylist = null;
               loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
               // A cancel from the CANCEL flag, the loader or the builder turns the result into
               // CANCELLED_LOADING, even if a playlist was read.
               if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                  if(loadedPlaylist != null) {
                     if(loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setPlaylist(loadedPlaylist);
                        broadcast.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                     }
                  } else {
                     // Reports the status loadPlaylist left behind: STALE, NOT_FOUND or
                     // ERROR_LOADING, or still LOADING if the loader was cancelled or failed.
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcast.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.STATUS", status.name());
                     broadcast.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcast);
                  }
               } else {
                  setStatus(CacheState.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            } else {
               // A missing or empty filename fails before any file access.
               setStatus(CacheState.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if ("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.action.EXPAND".equals(action)) {
            // Set before the playlist is checked, so even an EXPAND with no current playlist
            // reports EXPANDING until it fails.
            setStatus(CacheState.EXPANDING);
            Playlist playlistToExpand = getPlaylist();
            Playlist expandedPlaylist = null;
            String playlistIdToExpand = null;
            if(playlistToExpand != null) {
               playlistIdToExpand = playlistToExpand.id;
               // Each id defaults to 0 and must name a string-array resource; getStringArray
               // throws Resources.NotFoundException for an id that does not exist, and nothing
               // here catches it.
               int filesResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
               // An empty filename forces false. A null filename still reads the extra, and if
               // that is true, savePlaylist then fails with ERROR_SAVING.
               boolean savePlaylist = !"".equals(filename) ?
                  intent.getBooleanExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
               if(cancelled) {
                  setStatus(CacheState.CANCELLED_EXPANDING);
                  broadcastError(null, playlistToExpand.id);
                  return;
               } else if (playlistToExpand != null) {
                  Resources res = getResources();
                  if(res != null) {
                     // The builder takes the id and title, copies the other metadata, and receives
                     // the four arrays as parallel track data.
                     expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                     if(expander != null) {
                        String[] audioFiles = res.getStringArray(filesResId);
                        String[] audioTitles = res.getStringArray(titlesResId);
                        String[] audioDescriptions = res.getStringArray(descriptionsResId);
                        String[] audioTrackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = expander;
                        builder.author = playlistToExpand.author;
                        builder.imageUrl = playlistToExpand.imageUrl;
                        builder.description = playlistToExpand.description;
                        builder.link = playlistToExpand.link;
                        expandedPlaylist = builder.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes)
                                                  .build();
                     }
                  }
               }
               // Cancellation is checked after the build, so a cancel that arrives mid-build
               // discards the result.
               if(expander != null && expander.isCancelled()) {
                  setStatus(CacheState.CANCELLED_EXPANDING);
                  broadcastError(null, playlistIdToExpand);
               } else if (expandedPlaylist != null) {
                  setStatus(CacheState.EXPANDED);
                  if(expandedPlaylist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     setPlaylist(expandedPlaylist);
                     broadcast.putExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     sendBroadcast(broadcast);
                  }
                  // Saving happens only after the expanded playlist has been stored and broadcast,
                  // so a save failure leaves the expansion in place.
                  if (savePlaylist)
                     savePlaylist(expandedPlaylist, filename);
               } else {
                  setStatus(CacheState.ERROR_EXPANDING);
                  broadcastError(null, playlistIdToExpand);
               }
            } else {
               // Reached when no playlist has been loaded or set beforehand.
               setStatus(CacheState.ERROR_EXPANDING);
               broadcastError(null, playlistIdToExpand);
            }
         } else if ("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.action.SAVE".equals(action)) {
            Playlist list = getPlaylist();
            // savePlaylist sets SAVING again and then replaces it with SAVED or ERROR_SAVING.
            setStatus(CacheState.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev245803.app667300.PlaylistManager.extra.FILENAME");
            savePlaylist(list, filename);
         } else if ("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so CANCEL can act while the worker is
      // busy. The intent is still handed to super afterwards and later reaches onHandleIntent,
      // which does nothing with it.
      if(intent != null) {
         final String action = intent.getAction();
         if("com.mivorio.dev245803.app667300.Podcast25711.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if(loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
