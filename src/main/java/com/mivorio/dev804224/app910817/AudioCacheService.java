/*
 * Keeps a map of cached audio items keyed by URL and hands the slow work to other services:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read the map under
 * a file name, and AudioCacheUpdater updates a map that is not the current one. Four inner
 * receivers take those services' local broadcasts, update item status in the current map, and send
 * the service's own BROADCAST_* events to the rest of the app. An active-download counter keeps
 * the service in the foreground with one progress notification, and when it drains a save runs if
 * any status changed after the last successful save. A static registry maps file names to cache
 * maps, so a map can be found by name while it is being saved, loaded or merged. onCreate must run
 * first, because it creates the broadcast manager, the notification channel, the first map and the
 * receivers that everything else relies on.
 */
package com.mivorio.dev804224.app910817;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by the ACTION_* intents in onStartCommand, and as a bound
 * one whose binder hands callers this instance, so they can call download, selectCache and the
 * item accessors directly.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Actions that onStartCommand dispatches on; ACTION_START and ACTION_SET_ITEM trigger no work
     * there, so sending them only gets the service created and started.
     */
    public static final String ACTION_START = "com.mivorio.dev804224.app910817.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev804224.app910817.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev804224.app910817.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev804224.app910817.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev804224.app910817.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.mivorio.dev804224.app910817.AudioCache.action.DELETE";

    /**
     * Outgoing events, sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process that match that category get them.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev804224.app910817.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev804224.app910817.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.mivorio.dev804224.app910817.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev804224.app910817.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev804224.app910817.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev804224.app910817.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev804224.app910817.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev804224.app910817.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev804224.app910817.AudioCache.broadcast.ERROR";

    /**
     * Extra keys shared by requests to this service, requests to the worker services, the workers'
     * result broadcasts and this service's own broadcasts; the receivers below read FROM_URI,
     * TO_PATH, FILENAME and AUTOPLAY back from results to match them to requests.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev804224.app910817.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev804224.app910817.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.mivorio.dev804224.app910817.extra.FILENAME";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev804224.app910817.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev804224.app910817.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILE = "com.mivorio.dev804224.app910817.extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev804224.app910817.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_KEY = "com.mivorio.dev804224.app910817.extra.KEY";
    public static final String EXTRA_STATUS = "com.mivorio.dev804224.app910817.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev804224.app910817.extra.ERROR_MESSAGE";

    /**
     * Name of the private SharedPreferences file that holds the "notfound_<filename>" flags
     * written by markNotFound.
     */
    private static final String PREFS = "AudioCacheService";
    /**
     * Passed as the size to every AudioCacheMap this service creates, and returned by
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * The map all item reads and writes go to; it is replaced by switchCache and by a
     * merge-and-delete load, and set to null in onDestroy.
     */
    private AudioCacheMap cache;
    /**
     * File name that the current map is saved to and loaded from; while it is empty, saves and
     * loads that fall back to it are dropped by the length checks in startSave and startLoad.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty for none; a second startSave for the same name is
     * skipped, and saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, or empty for none; used like savingFileName to skip
     * duplicate loads and ignore stale CANCELLED, FILE_NOT_FOUND and ERROR results.
     */
    private String loadingFileName;
    /**
     * A load to start once the current save finishes; every saver outcome starts it, and startLoad
     * clears it when it loads that same name.
     */
    private String pendingFileName = "";
    /**
     * hasPendingChanges compares this with lastSaveTime: each item status change and each applied
     * load stamps it, and a matching SAVED result stamps lastSaveTime. Example: change at 1000,
     * SAVED at 1200 gives false; a further change at 1300 gives true again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Number of downloads currently holding the service in the foreground.
     */
    private int activeDownloads;

    /**
     * Each receiver is null until onCreate registers it and again after onDestroy unregisters it,
     * so onCreate only registers those still null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Returns false for a null or empty name, so only a real file flagged by markNotFound is
     * reported; loadAndMerge uses this to avoid asking for a file already known to be gone.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean isNotFound = false;
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            if (prefs != null)
                isNotFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return isNotFound;
    }

    /**
     * Sets the flag with apply, which updates the in-memory preferences at once and writes to disk
     * later; no method in this class clears it, so a flagged file stays skipped by loadAndMerge.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Runs when the last active download ends and from onDestroy; startSave still skips the
     * request if currentFileName is empty or a save of that name is already running.
     */
    private void saveCurrentIfChanged()
    {
        if (hasPendingChanges())
        {
            System.currentTimeMillis();
            startSave(currentFileName, cache);
        }
    }

    /**
     * Android creates services through a public no-argument constructor, so all setup lives in
     * onCreate instead.
     */
    public AudioCacheService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcast manager has to exist before the receivers are registered below and before
        // any broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets up the cache directory before any map is created or any path is generated from it.
        CacheSettings.setDirectory(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later every notification, including the one startForeground shows, needs a
        // channel; this one is low importance, hidden on the lock screen, and has no badge, lights
        // or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY sentinel with a fresh one, then attaches the status
        // listener so every item status change stamps lastChangeTime and is broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        cache.statusListener = cacheStatusListener;

        IntentFilter filter;

        // Listens for the five FileDownloader results that FileDownloaderReceiver handles; the
        // other three blocks register their receivers the same way for the saver, the loader and
        // the updater.
        if (downloaderReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev804224.app910817.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev804224.app910817.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev804224.app910817.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev804224.app910817.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app910817.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev804224.app910817.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev804224.app910817.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app910817.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight; the loader block below does the same for
                // loadingFileName.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev804224.app910817.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev804224.app910817.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev804224.app910817.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app910817.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev804224.app910817.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev804224.app910817.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app910817.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Returns START_NOT_STICKY, so after the process is killed the system does not recreate the
     * service just to restart it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
            // do nothing
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to the current one; if both are empty,
            // saveCache passes an empty name and startSave ignores it.
            if ((filename == null || filename.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;

            // With ONLY_IF_CHANGED set, the save runs only when some status changed after the last
            // SAVED result; without it, the save always runs, subject to startSave's guards.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasPendingChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;

            startLoad(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // OVERWRITE becomes forceIfExists, which skips the check for a file that is already
            // cached on disk.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev804224.app910817.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            // The boolean result is dropped here; callers learn the outcome from the DELETED or
            // ERROR broadcast, or from the item's status.
            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Needs a non-empty name, a map, and a name that differs from the save in flight. Example:
     * while "a" is saving, another request for "a" is dropped, but a request for "b" starts and
     * replaces savingFileName, so results for "a" are then ignored by the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 &&
            cache != null && !filename.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the file name, so the map is registered under that
            // name first so it can be found with findCacheMap.
            registerCacheMap(filename, cache);

            intent.putExtra(EXTRA_FILENAME, filename);

            // Set before the service starts, so a repeat request made before the saver replies is
            // caught by the guard above.
            savingFileName = filename;
            // Uses startForegroundService on API 26 and later and startService before that,
            // through ContextCompat.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCache(String filename)
    {
        startSave(filename, cache);
    }

    /**
     * Uses the same guard as startSave, but checks against loadingFileName; the loader's LOADED
     * result for the current file is what switches the service over to the loaded map.
     */
    final void startLoad(String filename)
    {
        if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);

            // A load started directly for the pending name satisfies that pending request, so it
            // is not started a second time after the next save result.
            if (filename.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Static, so every instance and any caller of findCacheMap share it; it is created on first
     * registration as a ConcurrentHashMap. A null map removes the entry, and an empty name is
     * ignored.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or a registry that has not been created
     * yet.
     */
    public static AudioCacheMap findCacheMap(String filename)
    {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(filename);

        return map;
    }

    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Asks the loader for another cache file in merge-and-delete mode; the current file and files
     * flagged not found are skipped. The loader receiver's LOADED branch then merges the current
     * map into the loaded one, adopts it, deletes the source file and flags it.
     */
    public final void loadAndMerge(String filename)
    {
        if (filename.length() > 0 &&
            !isMarkedNotFound(this, filename) &&
            !filename.equals(currentFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra("com.mivorio.dev804224.app910817.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers the map before saving so the saver can find it; with an empty currentFileName both
     * calls do nothing.
     */
    private void persistCurrent()
    {
        registerCacheMap(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * If no map is registered under the name, a fresh empty map becomes current, is registered,
     * and a load is started; the later LOADED result calls this again and finds a registered map.
     * If a map is found, it takes over this service's callbacks and, when saveCurrent is true and
     * it is a different object, first absorbs the current map's items.
     */
    private void switchCache(String filename, boolean saveCurrent)
    {
        AudioCacheMap newCache = findCacheMap(filename);
        if (newCache == null)
        {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            cache.statusListener = cacheStatusListener;
            registerCacheMap(filename, cache);

            startLoad(filename);
        }
        else
        {
            // Rewires the callbacks so deletions and status changes in the adopted map reach this
            // instance.
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = cacheStatusListener;

            if (saveCurrent && cache != null && newCache != cache)
                newCache.merge(cache);

            cache = newCache;
        }
        // Updated in both branches, so the LOADED result for this name is later recognised as the
        // current file.
        currentFileName = filename;
    }

    /**
     * An empty name is ignored and the current name returns at once. When no file was selected
     * yet, the unnamed map is merged into the target instead of being saved under an empty name.
     * Otherwise the current map is saved under its own name before switching without a merge.
     * Example: current "a", select "b": "a" is saved, then "b" is found or loaded.
     */
    public final void selectCache(String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                if (filename.equals(currentFileName))
                    return;

                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }
                persistCurrent();
            }
            // Also reached when cache is null, in which case there is nothing to save or merge.
            switchCache(filename, false);
        }
    }

    private boolean hasPendingChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * URLs whose download this instance is tracking for the active-download counter; created
     * lazily and set back to null when it becomes empty, so null means none.
     */
    private Set<String> queuedUrls;
    private void addQueued(String url)
    {
        if (queuedUrls == null)
            queuedUrls = new ArraySet<String>();

        queuedUrls.add(url);
    }
    final boolean isQueued(String url)
    {
        return (queuedUrls != null && url != null && queuedUrls.contains(url));
    }

    /**
     * Plain request with no forced re-download and no autoplay; returns what startDownload
     * returns.
     */
    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder downloadNotification;
    /**
     * One builder is reused, so progress updates change its state and startDownload resets the
     * content text each time it builds the first notification.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (downloadNotification == null)
        {
            downloadNotification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotification;
    }

    /**
     * Returns true when the URL is already queued, already on disk, or handed to FileDownloader,
     * and false when there is no map, the URL is empty, or caching is disabled.
     */
    public final boolean startDownload(String fromUri, boolean forceIfExists, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Returns before the counter is raised, so a repeat request for a URL in flight is not
        // counted twice.
        if (isQueued(fromUri))
            return true; // already queued

        // Always set a notification, in order to immediately show status
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startDownloadForeground(notification);

        // This check comes after startDownloadForeground has already raised activeDownloads, so a
        // false return here lowers that count again.
        if (cache == null || fromUri == null || fromUri.length() <= 0)
        {
            endDownloadForeground();
            return false;
        }

        // A cached entry counts only if its file still exists; if the file is missing, the request
        // falls through and downloads it again.
        if (!forceIfExists && cache.isCached(fromUri))
        {
            String existingPath = cache.getPath(fromUri);
            File existingFile = new File(existingPath);
            if (existingFile.exists())
            {
                // Marks the item READY and reports the existing path; the counter raised above is
                // lowered again straight away.
                cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                broadcastAlreadyInCache(fromUri, existingPath);
                endDownloadForeground();
                return true;
            }
        }

        // With caching disabled, the code skips to the end, lowers the counter and returns false.
        if (CacheSettings.isEnabled())
        {
            // Set to QUEUED before the downloader starts, so cancelDownload can already act on it.
            cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
            new File(cache.getDirectory()).mkdirs();
            // The generated path is stored on the item, and TO_PATH reads it back from the map, so
            // the downloader writes to the path the map now holds.
            String tempPath = cache.generatePath(fromUri);
            cache.setPath(fromUri, tempPath);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
            intent.putExtra("com.mivorio.dev804224.app910817.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            if (autoplayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            // Records which cache file was current when the download was asked for; the receiver
            // compares it with currentFileName to decide whether the result updates the current
            // map or goes to AudioCacheUpdater.
            intent.putExtra("com.mivorio.dev804224.app910817.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.mivorio.dev804224.app910817.extra.TIMESTAMP", System.currentTimeMillis());

            intent.putExtra("com.mivorio.dev804224.app910817.extra.OVERWRITE", false);

            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev804224.app910817.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            startService(intent);

            // From here the URL counts as queued: later requests return early, and the
            // downloader's result lowers the counter.
            addQueued(fromUri);

            return true;
        }

        endDownloadForeground();
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL intent, and its status is not changed here;
     * the CANCELLED broadcast that comes back sets the status and lowers the counter.
     */
    public final void cancelDownload(String key)
    {
        if (cache != null && key != null && key.length() > 0)
        {
            CacheItem.CacheItemStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheItemStatus.QUEUED ||
                status == CacheItem.CacheItemStatus.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.mivorio.dev804224.app910817.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, key);
                cancelIntent.putExtra("com.mivorio.dev804224.app910817.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev804224.app910817.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the key is cached and caching is enabled, even though the file is deleted
     * later in the background. If the file is already gone, the item is marked uncached and READY
     * with no broadcast. An empty stored path leaves the item as it is but still returns true.
     */
    public final boolean deleteCachedFile(String key)
    {
        if (cache != null && key != null && key.length() > 0 && CacheSettings.isEnabled())
        {
            if (cache.isCached(key))
            {
                final String url = key;
                final String path = cache.getPath(url);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteCallback()
                            {
                                @Override
                                public void onComplete(boolean success)
                                {
                                    // Only a successful delete clears the cached flag; a failure
                                    // leaves the item cached and sends an error that names the
                                    // path.
                                    if (success)
                                    {
                                        cache.setCached(url, false);
                                        cache.setStatus(url, CacheItem.CacheItemStatus.READY);
                                        broadcastDeleted(url, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                        fileDeleteTask.execute(path);
                    }
                    else
                    {
                        cache.setCached(url, false);
                        cache.setStatus(url, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This accessor and those below forward to the current map and fall back to an empty value,
     * false, or no action when there is no map, as after onDestroy.
     */
    public final String getCacheDirectory()
    {
        String path = "";
        if (cache != null)
            path = cache.getDirectory();
        return path;
    }

    public final CacheItem getItem(String key)
    {
        CacheItem item;
        if (cache != null)
            item = cache.getItem(key);
        else
            item = CacheItem.empty();
        return item;
    }

    public final boolean containsItem(String key)
    {
        if (cache != null)
            return cache.containsItem(key);
        else
            return false;
    }

    public final boolean isCached(String key)
    {
        if (cache != null)
            return cache.isCached(key);
        else
            return false;
    }

    public final void setItemCached(String key, boolean cached)
    {
        if (cache != null)
            cache.setCached(key, cached);
    }

    public final void setItemPosition(String key, int position)
    {
        if (cache != null)
            cache.setPosition(key, position);
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status)
    {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setItemPositionAndStatus(String key, int position, CacheItem.CacheItemStatus status)
    {
        if (cache != null)
            cache.setPositionAndStatus(key, position, status);
    }

    public final String getItemPath(String key)
    {
        String path;
        if (cache != null)
            path = cache.getPath(key);
        else
            path = "";
        return path;
    }

    public final String getItemTempPath(String key)
    {
        String path;
        if (cache != null)
            path = cache.getTempPath(key);
        else
            path = "";
        return path;
    }

    /**
     * Given to every map this service creates or adopts; the map calls it after deleting one of
     * its own files, and the result becomes a DELETED broadcast or an error with the key in
     * EXTRA_FILE.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback()
    {
        @Override
        public void onDeleteComplete(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    private AudioCacheListener.StatusListener listener;
    /**
     * Attached to every current map; each status change stamps lastChangeTime, so a later save
     * becomes pending, and broadcasts the status name with the key in EXTRA_FILE.
     */
    private AudioCacheListener.StatusListener cacheStatusListener = new AudioCacheListener.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            String action = AudioCacheService.BROADCAST_STATUS_CHANGE;
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            // An extra listener, if one is set, is told after the broadcast has gone out.
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first, so late worker results cannot touch the map while it
     * is being torn down.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any pending save is started while cache is still set; startSave registers the map under
        // its name, so the saver can reach it after this instance lets go of it.
        saveCurrentIfChanged();

        if (cache != null)
        {
            // The map can outlive the service in the static registry, so its callbacks are
            // detached and it no longer calls into this destroyed instance.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Each bind gets a ServiceBinder wrapping this instance; returning true from onUnbind asks
     * Android to call onRebind when clients bind again.
     */
    @Override
    public IBinder onBind(Intent arg0)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * One id is shared by the foreground notification and the progress updates, so each update
     * replaces the previous one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each result carries the cache file name the download was requested under; when it
            // differs from the current file, the result still applies to the current map if the
            // map holds the URL.
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev804224.app910817.extra.AUDIO_CACHE_FILENAME");
            boolean cacheFilenameMatch = (cacheFilename != null && cacheFilename.equals(currentFileName));

            if ("com.mivorio.dev804224.app910817.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 &&
                    (cacheFilenameMatch || cache.containsItem(url)))
                {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);

                    // Also tracks downloads that this instance did not queue, so their later
                    // result lowers the counter, which endDownloadForeground keeps at zero or
                    // above.
                    addQueued(url);
                    broadcastDownloading(url, path);
                }
            }

            // Marks the item cached and DOWNLOADED, fires the autoplay PendingIntent if one was
            // given (a cancelled one is ignored), removes the URL from the queue, broadcasts
            // DOWNLOADED, and lowers the counter if the URL was counted.
            if ("com.mivorio.dev804224.app910817.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0)
                {
                    if (cacheFilenameMatch || cache.containsItem(url))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setCached(url, true);
                        cache.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Worked out before the URL is removed, because after removal isQueued
                        // always returns false.
                        boolean wasCounted = (cacheFilenameMatch || isQueued(url));
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        broadcastDownloaded(url, path);

                        if (wasCounted)
                        {
                            endDownloadForeground();
                        }
                    }

                    // Runs whether or not the block above updated the current map. Example: a
                    // download started under "a" finishes after the user switched to "b", so
                    // AudioCacheUpdater is given the original extras plus the file, key and path,
                    // and updates the stored map for "a".
                    if (!cacheFilenameMatch)
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                            url != null && !url.isEmpty() &&
                            path != null && !path.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.mivorio.dev804224.app910817.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.mivorio.dev804224.app910817.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra(EXTRA_KEY, url);
                            updateIntent.putExtra("com.mivorio.dev804224.app910817.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Updates the notification with the file name and the byte counts; the counts are cast
            // to int, so values above Integer.MAX_VALUE wrap.
            if ("com.mivorio.dev804224.app910817.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 &&
                    (cacheFilenameMatch || cache.containsItem(url)))
                {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev804224.app910817.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev804224.app910817.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    String filename = "";
                    if (path != null)
                    {
                            // Takes the text after the last '/' or, failing that, the last '\\'.
                            // Example: "/data/cache/song.mp3" gives "song.mp3"; a path with no
                            // separator is shown as it is.
                            int lastSlash = path.lastIndexOf('/');
                            if (lastSlash < 0)
                                lastSlash = path.lastIndexOf('\\');
                            if (lastSlash >= 0)
                                filename = path.substring(lastSlash + 1);
                            else
                                filename = path;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Posting under the foreground id updates the existing notification in place.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }

            // Sets the item to CANCELLED and, if the URL was counted, removes it from the queue
            // and lowers the counter; no service-level broadcast is sent for a cancelled download.
            if ("com.mivorio.dev804224.app910817.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 &&
                    (cacheFilenameMatch || cache.containsItem(url)))
                {
                    cache.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);

                    if (cacheFilenameMatch || isQueued(url))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        endDownloadForeground();
                    }
                }
            }

            // Sets the item to ERROR and sends BROADCAST_ERROR through the one-argument overload,
            // so the downloader's message ends up in EXTRA_FILE; with no message, EXTRA_FILE is
            // empty.
            if ("com.mivorio.dev804224.app910817.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 &&
                    (cacheFilenameMatch || cache.containsItem(url)))
                {
                    cache.setStatus(url, CacheItem.CacheItemStatus.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(errorMessage);
                    else
                        broadcastError();

                    if (cacheFilenameMatch || isQueued(url))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        endDownloadForeground();
                    }
                }
            }
        }
    }

    /**
     * This helper and those below send local broadcasts with CATEGORY_DEFAULT; the URL and path
     * ones put the key in EXTRA_FROM_URI and the path in EXTRA_TO_PATH.
     */
    final void broadcastDownloaded(String url, String path)
    {
        String action = BROADCAST_DOWNLOADED;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String path)
    {
        String action = BROADCAST_ALREADY_IN_CACHE;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String path)
    {
        String action = BROADCAST_DOWNLOADING;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        String action = BROADCAST_LOADED;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        String action = BROADCAST_CANCELLED;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path)
    {
        String action = BROADCAST_DELETED;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        String action = BROADCAST_ERROR;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String errorMessage)
    {
        // the message is sent in the FILE extra
        String action = BROADCAST_ERROR;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument overload, this puts the key in EXTRA_FILE and the text in
     * EXTRA_ERROR_MESSAGE, so BROADCAST_ERROR receivers have to check both extras.
     */
    final void broadcastErrorMessage(final String filename, final String errorMessage)
    {
        String action = BROADCAST_ERROR;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void startDownloadForeground(Notification notification)
    {
        // Every call that gets past the queued check in startDownload lands here, including calls
        // that return early or find the file already cached; those lower the counter at once. A
        // started download lowers it when its downloader or updater result arrives, and it is
        // clamped there so it never goes negative.
        activeDownloads++;
        // Called on every count, with the same id, so the service stays in the foreground and
        // shows the latest notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Example: two downloads raise the count to 2; the first result brings it to 1 and the service
     * stays in the foreground; the second brings it to 0, which starts any pending save and
     * removes the notification. The already-cached shortcut goes from 0 to 1 and back to 0, so it
     * also checks for a pending save.
     */
    private void endDownloadForeground()
    {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Acts only on results for savingFileName. All three outcomes clear it and start any pending
     * load, but only SAVED stamps lastSaveTime, so after a cancel or an error the changes stay
     * pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev804224.app910817.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName))
                {
                    // Status changes stamped after this moment make hasPendingChanges true again.
                    lastSaveTime = System.currentTimeMillis();

                    String actionBroadcast = AudioCacheService.BROADCAST_SAVED;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(actionBroadcast);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev804224.app910817.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev804224.app910817.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED has two modes: a plain load is applied only if its file is still current,
            // while a merge-and-delete load is applied only to a file other than the current one.
            if ("com.mivorio.dev804224.app910817.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0)
                {
                    boolean loaded = false;

                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev804224.app910817.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        if (filename.length() > 0 && !filename.equals(currentFileName))
                        {
                            // The loaded map has to be in the registry under its own name; if it
                            // is not found, the result is dropped and nothing is broadcast.
                            AudioCacheMap newCache = findCacheMap(filename);
                            if (newCache != null)
                            {
                                loaded = true;

                                newCache.deleteCallback = deleteCallback;
                                newCache.statusListener = cacheStatusListener;

                                // The current map's items are merged into the loaded map, which
                                // becomes current and is registered under the current file's name.
                                // Example: current "main", merge "old": the map for "old" absorbs
                                // main's items and is then saved as "main".
                                if (newCache != cache && cache != null)
                                    newCache.merge(cache);
                                cache = newCache;
                                registerCacheMap(currentFileName, cache);

                                // The source file lives in the app's private files directory; it
                                // is deleted in the background, the outcome is ignored, and the
                                // file is flagged so loadAndMerge will not ask for it again.
                                final File loadedFile = getFileStreamPath(filename);
                                final String loadedPath = loadedFile.getAbsolutePath();
                                if (loadedFile.exists())
                                {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                        new FileDeleteTask.FileDeleteCallback()
                                        {
                                            @Override
                                            public void onComplete(boolean success)
                                            {
                                            }
                                        });
                                    fileDeleteTask.execute(loadedPath);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                        }
                    }
                    else
                    {
                        // A load for a file the user has since moved away from is ignored; when it
                        // matches, switchCache adopts the registered map and merges the current
                        // one into it.
                        if (filename.equals(currentFileName))
                        {
                            loaded = true;

                            switchCache(filename, true);

                            if (filename.equals(pendingFileName))
                                pendingFileName = "";
                        }
                    }

                    if (loaded)
                    {
                        // Counts the loaded or merged state as an unsaved change, so the next save
                        // trigger writes it out.
                        lastChangeTime = System.currentTimeMillis();

                        // let listeners know the cache was just loaded
                        broadcastLoaded(filename);
                        // Only plain loads set loadingFileName, so a merge result must not clear a
                        // plain load that is in flight.
                        if (!mergeAndDelete)
                            loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev804224.app910817.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            // In merge mode a missing file is just flagged; in plain mode only the load in flight
            // reports an error, and the file is not flagged.
            if ("com.mivorio.dev804224.app910817.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev804224.app910817.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            // Errors from merge-mode loads are ignored; plain-mode errors are reported only for
            // the load in flight.
            if ("com.mivorio.dev804224.app910817.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev804224.app910817.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads whose cache file was not current when they finished; the
     * current map's item status is not changed here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // DOWNLOADED is broadcast either way, and autoplay fires if it was asked for; only a
            // URL still queued here is removed and lowers the counter.
            if ("com.mivorio.dev804224.app910817.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev804224.app910817.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    boolean wasCounted = isQueued(url);
                    if (wasCounted)
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        broadcastDownloaded(url, path);

                        endDownloadForeground();
                    }
                    else
                    {
                        broadcastDownloaded(url, path);
                    }
                }
            }

            // CANCELLED and ERROR from the updater send no broadcast; they only release the queue
            // entry and the counter when the URL was counted.
            if ("com.mivorio.dev804224.app910817.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0 &&
                        isQueued(url))
                {
                    if (queuedUrls != null)
                    {
                        queuedUrls.remove(url);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }

                    endDownloadForeground();
                }
            }

            if ("com.mivorio.dev804224.app910817.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0 &&
                        isQueued(url))
                {
                    if (queuedUrls != null)
                    {
                        queuedUrls.remove(url);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }

                    endDownloadForeground();
                }
            }
        }
    }
}
