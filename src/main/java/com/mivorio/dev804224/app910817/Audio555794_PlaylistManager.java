package com.mivorio.dev804224.app910817;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link android.app.IntentService} loads, expands and saves playlists.
 *
 * {@link #ACTION_LOAD} - loads a saved playlist file and broadcasts
 * {@link #BROADCAST_PLAYLIST_LOADED} or {@link #BROADCAST_PLAYLIST_NOT_LOADED}.
 *
 * {@link #ACTION_EXPAND} - expands the loaded playlist from string array resources,
 * broadcasts {@link #BROADCAST_PLAYLIST_EXPANDED} and optionally saves the result.
 *
 * {@link #ACTION_SAVE} - saves the loaded playlist and broadcasts {@link #BROADCAST_PLAYLIST_SAVED}.
 *
 * {@link #ACTION_CANCEL} - stops the current operation and the service.
 *
 * Failures and cancellations are broadcast with {@link #BROADCAST_PLAYLIST_ERROR} along with the status.
 * The latest status is also kept in the shared preferences of this service.
 */
public class Audio555794_PlaylistManager extends IntentService
{
   /** Action to load the playlist. */
   private static final String ACTION_PREFIX = getActionPrefix();
   /**
    * ACTION_PREFIX is declared above this line, so it is already set when the action strings are
    * built. Moving it below them would make each action start with "null".
    */
   private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

   /** Action to expand the loaded playlist. When finished a broadcast is sent.
    * Can be cancelled using {@link #ACTION_CANCEL}. */
   private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

   /** Action to save the loaded playlist to the given file. */
   private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

   /** Action to cancel the current operation and stop the service. */
   private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

   /**
    * This is static so that it outlives any one instance of the service. It holds the last
    * playlist that was loaded or expanded, and later intents read it.
    */
   private static Playlist loadedPlaylist;

   // This can be changed from different threads.
   private volatile boolean cancelled;
   /**
    * The status is written on the worker thread and read in onStartCommand and onDestroy on the
    * main thread, which is why it is volatile.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
   /**
    * The expander and the playlist file are volatile so that a cancel from the main thread can
    * reach the operation running on the worker thread.
    */
   private volatile Playlist.PlaylistExpander expander=null;
   private volatile Playlist.PlaylistFile playlistFile=null;

   /**
    * IntentService needs a no-argument constructor, and the name passed here becomes the name of
    * its worker thread.
    */
   public Audio555794_PlaylistManager()
   {
      super("Audio555794_PlaylistManager");
   }

   /**
    * Whatever is set here is what later expand and save intents will act on.
    */
   static void setLoadedPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;

   }

   static Playlist getLoadedPlaylist() { return loadedPlaylist; }

   @Override
   public void onCreate()
   {
      super.onCreate();
      localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Cancel a running load unless we are saving, and a running expansion.
      if (status != PlaylistStatus.SAVING)
      {
         // A save that is already running is left to finish so that the file is not left half
         // written. Only a load, or a save started from another status, is marked cancelled.
         if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
         {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
         }
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int aFlags, int startId)
   {  // A cancel request is handled at once instead of being queued.
      if (intent != null)
      {
         if (ACTION_CANCEL.equals(intent.getAction()))
         {
            // The cancelled flag is never reset, so every later intent handled by this instance
            // sees it as set.
            cancelled = true;
            if (playlistFile != null)
               playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();

            stopSelf();
         }
      }

      // Cancel intents are still passed on to the queue, and onHandleIntent ignores them there.
      return super.onStartCommand(intent, aFlags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {  // Load a playlist from a saved file.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(PLAYLIST_FILENAME);
            // If the extra is missing, the limit is 24 hours. createLoadIntent passes 0, which
            // removes the limit.
            long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, MILLISECS_24h);

            // This local shadows the static field. The field is only replaced once a load has
            // succeeded.
            Playlist loadedPlaylist;
            // An empty or missing filename is reported as ERROR_LOADING without any attempt to
            // read a file.
            if (filename == null || "".equals(filename))
            {
               loadedPlaylist = null;
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
                // Try to load the file.
               loadedPlaylist = loadFile( filename, maxAge);
               // Cancellation is checked first, so a playlist that was read but then cancelled is
               // dropped and never published.
               if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (loadedPlaylist != null)
               {
                  if (loadedPlaylist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static field is set before the broadcast goes out, so receivers can
                     // read it with getLoadedPlaylist.
                     Audio555794_PlaylistManager.loadedPlaylist = loadedPlaylist;
                     broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
                     broadcastIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
                     localBroadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // This is reached for NOT_FOUND, STALE or ERROR_LOADING. The status that
                  // loadFile set is sent with the broadcast.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(Audio555794_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(PLAYLIST_STATUS, status.name());
                  broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
                  localBroadcastManager.sendBroadcast(broadcastIntent);
               }
            }
         } // End for load playlist.
         else if (ACTION_EXPAND.equals(action))
         {  // Expand the list of track names, locations and types.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist=null; // By default we return this.
            // A snapshot of the static field is taken so that the loop works on one playlist even
            // if the field is replaced meanwhile.
            Playlist loadedPlaylist = Audio555794_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist != null)
            {
               String playlistId = loadedPlaylist.id;

                  // A missing resource id defaults to 0, and getStringArray throws
                  // Resources.NotFoundException for 0.
                  int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
                  int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
                  int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                  int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
                  String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                  // A missing filename is null and passes this test, but saveFile then rejects it
                  // and reports ERROR_SAVING.
                  boolean saveAfterExpanding = !"".equals(filename) &&
                     intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);

                  if (cancelled)
                  {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, loadedPlaylist.id);
                  }
                  else if (loadedPlaylist != null)
                  {
                     Resources resources = getResources();
                     if (resources != null)
                     {
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.created);
                        if (expander != null)
                        {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);

                           // Give it all the information we know from the loaded Playlist.
                           expander.title = loadedPlaylist.title;
                           // These values come from the loaded playlist and are shared with the
                           // expander by reference.
                           expander.trackType = loadedPlaylist.trackType;
                           expander.creator = loadedPlaylist.creator;
                           expander.lastId = loadedPlaylist.lastId;

                           playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                     }
                  }

               // The expander field may still hold one from an earlier run when this run skipped
               // creating a new one, and that older expander is what gets checked here.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // Hand the expanded playlist to the service.
                  AudioService.onPlaylistExpanded(playlist);

                  if (playlist != null)
                  {  // Send the new playlist: currently loaded.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the loaded one, so a later save action
                     // writes the expanded result.
                     Audio555794_PlaylistManager.loadedPlaylist = playlist;
                     broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                     localBroadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // The save happens after the expanded broadcast, so receivers learn of the
                  // expansion before the file is written.
                  if (saveAfterExpanding)
                     saveFile(playlist, filename);
               }
               else // The expanded playlist is null.
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else // loadedPlaylist == null
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } // End for expand playlist.
         else if (ACTION_SAVE.equals(action))
         {  // Save the loaded playlist into a file
            setStatus(PlaylistStatus.SAVING);

            Playlist loadedPlaylist = Audio555794_PlaylistManager.loadedPlaylist;
            String filename = intent.getStringExtra(PLAYLIST_FILENAME);
            // When no playlist has been loaded, or the filename is null or empty, saveFile reports
            // ERROR_SAVING.
            saveFile(loadedPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Handled in onStartCommand.
         }
      }
   }

   /** Read the playlist from the saved file.
    * The file is read synchronously.
    *
    * @param aFilename - the name of the saved file.
    *
    * @param maxAgeMillis - maximum age of the saved file. If the age is 0 or less then there is no age limit.
    *
    * @return null if the file could not be read, was stale or the loading was cancelled.
    */
   private Playlist loadFile(String aFilename, long maxAgeMillis)
   {
      Playlist retval = null;

      // The field is replaced so that a cancel can reach this file while it loads.
      playlistFile = new Playlist.PlaylistFile();
      if (playlistFile != null)
      {
         try
         {
            // The time is read before the load, so the time spent reading the file is not counted
            // in the age.
            long currentDate = System.currentTimeMillis();
            long thisAgeMillis;
            playlistFile.load(this, aFilename);
            if (!playlistFile.isCancelled() && !playlistFile.hasError())
            {
               Playlist.PlaylistFile loadedPlaylistFile = playlistFile;
               thisAgeMillis = currentDate - loadedPlaylistFile.timestamp;
               // A saved time in the future gives a negative age, and that counts as stale. For
               // example, with a 24h limit, a file saved 25 hours ago is stale and one saved 23
               // hours ago is fresh.
               if (maxAgeMillis > 0 && (thisAgeMillis < 0 || thisAgeMillis > maxAgeMillis))
                  setStatus(PlaylistStatus.STALE);
               else
               {
                  retval = loadedPlaylistFile.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // The AudioService is only told about fresh playlists.
                  AudioService.onPlaylistLoaded(retval);
               }
            }
            else if (playlistFile.hasError())
               setStatus(PlaylistStatus.ERROR_LOADING);
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return retval;
   } // private Playlist loadFile(...)

   private void saveFile(Playlist aExpandedPlaylist, String aPlaylistFileName)
   {
      Playlist outputPlaylist = aExpandedPlaylist;
      // Once this check passes, ERROR_SAVING is only reported when save throws an IOException.
      if (outputPlaylist != null && aPlaylistFileName != null && !"".equals(aPlaylistFileName))
      {
         setStatus(PlaylistStatus.SAVING);
         playlistFile = new Playlist.PlaylistFile(aExpandedPlaylist);
         if (playlistFile == null)
            return;
         try
         {
            playlistFile.save(this, aPlaylistFileName);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast intent with the name of the save file and not the playlist saved since it could
            // be large.
            broadcastSaved(aPlaylistFileName);
            return; // Success!
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      // Only failures reach here so...
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(aPlaylistFileName, null);
   }

   private void setStatus(PlaylistStatus aStatus)
   {
      status = aStatus;
      // Every status change is committed to the preferences, so other components can poll it with
      // readStatus.
      saveStatus(STATUS_KEY, aStatus);
   }

   /** Save the latest status into the shared preferences of the PlaylistManager. */
   private void saveStatus(String aKey, PlaylistStatus aValue)
   {
      SharedPreferences sharedPreferences =
         getSharedPreferences("com.mivorio.dev804224.app910817.Audio555794.PlaylistManager", MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null)
         {
            editor.putString(aKey, aValue.name());
            // commit writes synchronously on the worker thread, so readers see the status once it
            // returns.
            editor.commit();
         }
      }
   }

   /** Get the latest state of loading, expanding or saving from the shared preferences
    * of the PlaylistManager in the given context.
    *
    * @return - {@link PlaylistStatus#UNKNOWN} if no status was saved.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper)
   {
      PlaylistStatus retval = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences =
         wrapper.getSharedPreferences("com.mivorio.dev804224.app910817.Audio555794.PlaylistManager", MODE_PRIVATE);
      if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
      {
         String statusString = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
         // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
         // constant.
         retval = PlaylistStatus.valueOf(statusString);
      }
      return retval;
   }

   /** Tell if the latest status is expanding a playlist. */
   static boolean isExpanding(ContextWrapper wrapper)
   {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /** Tell if the latest status is loading or expanding a playlist. */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /** Tell if the latest status is saving or expanding a playlist. */
   static boolean isSavingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * The intent is explicit to this service and carries no age limit, so a saved file of any age
    * will load.
    */
   static Intent createLoadIntent(Context context, String playlistFilename)
   {
      Intent retval = new Intent(Audio555794_PlaylistManager.ACTION_LOAD,
         null, context, Audio555794_PlaylistManager.class);
      retval.putExtra(Audio555794_PlaylistManager.PLAYLIST_FILENAME, playlistFilename);
      // No age limit.
      retval.putExtra(Audio555794_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS, 0L);
      return retval;
   }
   private void broadcastSaved(String aPlaylistFileName)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio555794_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(PLAYLIST_FILENAME, aPlaylistFileName);
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   private void broadcastError(String aFilename, String aPlaylistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio555794_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status set just before this call tells receivers which operation failed or was
      // cancelled.
      broadcastIntent.putExtra(PLAYLIST_STATUS, status.name());
      if (aFilename != null)
         broadcastIntent.putExtra(PLAYLIST_FILENAME, aFilename);
      if (aPlaylistId != null)
         broadcastIntent.putExtra(PLAYLIST_ID, aPlaylistId);
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   /** The prefix of the actions and broadcasts of this service.
    */
   public static String getActionPrefix()
   {
      return "com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.";
   }

   /** The filename of the playlist for either loading or saving.
    */
   public static final String PLAYLIST_FILENAME = "com.mivorio.dev804224.app910817.PlaylistManager.extra.FILENAME";
   /** The resource id of the string array of the track files.
    */
   public static final String PLAYLIST_FILES_RES_ID = "com.mivorio.dev804224.app910817.PlaylistManager.extra.FILES_RES_ID";
   /** The maximum age of the saved playlist in milliseconds.
    * A value of 0 or less means there is no limit.
    */
   public static final String PLAYLIST_MAX_AGE_MILLISECS = "com.mivorio.dev804224.app910817.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /** The resource id of the string array of the track titles.
    */
   public static final String PLAYLIST_TITLES_RES_ID = "com.mivorio.dev804224.app910817.PlaylistManager.extra.TITLES_RES_ID";

   /** The resource id of the string array of the track descriptions.
    */
   public static final String PLAYLIST_DESCRIPTIONS_RES_ID = "com.mivorio.dev804224.app910817.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   /** The resource id of the string array of the track types.
    */
   public static final String PLAYLIST_TRACK_TYPES_RES_ID = "com.mivorio.dev804224.app910817.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /** The identifier of the playlist.
    */
   public static final String PLAYLIST_ID = "com.mivorio.dev804224.app910817.PlaylistManager.extra.PLAYLIST_ID";

   /** Used when expanding to indicate whether the expanded playlist should be saved. */
   public static final String PLAYLIST_SAVE_AFTER_EXPANDING = "com.mivorio.dev804224.app910817.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /** Key of the status in the shared preferences. */
   public static final String STATUS_KEY = "STATUS";
   /**
    * This carries the PlaylistStatus name, which can be read back with PlaylistStatus.valueOf.
    */
   public static final String PLAYLIST_STATUS = "com.mivorio.dev804224.app910817.PlaylistManager.extra.STATUS";

   /** Sent when a playlist has been loaded from a saved file. */
   public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";

   /** Sent when the playlist has been saved. */
   public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";

   /** Sent when loading, expanding or saving a playlist failed or was cancelled.
    * The status is included.
    */
   public static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix()+"broadcast.ERROR";

   /** Sent when the saved file was read but no playlist was loaded, e.g. because it was missing or stale.
    * The status is included.
    */
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

   /** Sent when the playlist has been expanded. */
   public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";

   /** Default maximum age of the saved playlist. */
   public static final int MILLISECS_24h = 1000*60*60*24;
}
