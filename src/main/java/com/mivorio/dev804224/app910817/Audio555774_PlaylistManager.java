/*
 * Background service that loads, expands and saves playlists, handling one intent at a time on its
 * worker thread and reporting each outcome as a local broadcast. The latest playlist sits in a
 * static field shared with the rest of the process: LOAD and EXPAND replace it, and EXPAND and
 * SAVE read it, so EXPAND and SAVE need an earlier LOAD or `setPlaylist`. Progress is kept in a
 * volatile field and also written to private preferences, so other components can query it through
 * `getStatus`. Cancel intents are intercepted on the main thread, where they set flags that the
 * worker checks after loading or expanding.
 */
package com.mivorio.dev804224.app910817;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio555774_PlaylistManager extends IntentService {

	/**
	 * Preference key under which the current status name is stored.
	 */
	private static final String KEY_STATUS               = "STATUS";

	/**
	 * Serves as the preferences file name and, with a trailing dot, as the prefix of every action.
	 */
	private static final String PREFS                    = "com.mivorio.dev804224.app910817.Audio555774.PlaylistManager";

	private static final String PREFIX                   = PREFS + ".";

	/**
	 * Extras use this separate prefix, which differs from the action prefix.
	 */
	private static final String EXTRA_PREFIX             = "com.mivorio.dev804224.app910817.PlaylistManager.";

	public static  final String ACTION_LOAD              = PREFIX + "action.LOAD";
	public static  final String ACTION_EXPAND            = PREFIX + "action.EXPAND";
	public static  final String ACTION_SAVE              = PREFIX + "action.SAVE";
	public static  final String ACTION_CANCEL            = PREFIX + "action.CANCEL";
	public static  final String ACTION_PLAYLIST_LOADED   = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static  final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static  final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static  final String ACTION_PLAYLIST_SAVED    = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static  final String ACTION_ERROR             = PREFIX + "broadcast.ERROR";
	public static  final String EXTRA_FILENAME           = EXTRA_PREFIX + "extra.FILENAME";
	public static  final String EXTRA_STATUS             = EXTRA_PREFIX + "extra.STATUS";
	public static  final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static  final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static  final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static  final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum age in milliseconds of a saved file; LOAD defaults it to one day, and zero or less
	 * turns the age check off.
	 */
	public static  final String EXTRA_MAX_AGE            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static  final String EXTRA_SAVE_AFTER_EXPAND  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static  final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Shared by every component in the process; the worker thread writes it after a successful
	 * LOAD or EXPAND.
	 */
	private static Playlist     currentPlaylist;
	
	/**
	 * Volatile because `onStartCommand` and `onDestroy` touch these on the main thread while
	 * `onHandleIntent` runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile   fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean    cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio555774_PlaylistManager() {
		super("Audio555774_PlaylistManager");
	}

	static void setPlaylist(Playlist playlist) {
        Audio555774_PlaylistManager.currentPlaylist = playlist;
    }

	static Playlist getPlaylist() {
        return Audio555774_PlaylistManager.currentPlaylist;
    }

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// While saving, `fileLoader` holds the saver, so only a load that is still pending or
		// running is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the cancel intent still goes to `super` and later reaches `onHandleIntent`,
	 * which does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// `createLoadIntent` passes 0 here, which turns the staleness check off.
			final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			// An empty or missing filename fails at once with `ERROR_LOADING`; the filename extra
			// is included only if it is not null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMS);
			// Succeeds only if no cancel has been seen: not the service flag, not the loader
			// state, and not an expander left over from an earlier EXPAND in this instance.
			if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio555774_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// The status extra holds whatever `loadPlaylist` set: `STALE`, `NOT_FOUND` or
					// `ERROR_LOADING`.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// A cancelled load is reported through the general error broadcast, not
				// `PLAYLIST_NOT_LOADED`.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Taken once, so the expansion works on the playlist as it was when this intent
			// started.
			final Playlist original = currentPlaylist;
			final String playlistId;
			final int filesResId;
			final int titlesResId;
			final int descriptionsResId;
			final int trackTypesResId;
			final String filename;
			final boolean save;
			Playlist playlist = null;
			if (original != null) {
				playlistId = original.id;
				// Each id defaults to 0 when absent, and `getStringArray` throws
				// `Resources.NotFoundException` for an id it cannot resolve, so callers must
				// supply all four.
				filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename          = intent.getStringExtra(EXTRA_FILENAME);
				// A save follows only when the flag is set and the filename is not the empty
				// string.
				save              = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
				// Expand the playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
				}
				else if (original != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander starts from the original's id, creation time, title, track
						// type, creator and `lastId`, so the expanded playlist keeps the
						// original's identity.
						expander = new Playlist.PlaylistExpander(original.id, original.created);
						if (expander != null) {
							expander.title = original.title;
							expander.trackType = original.trackType;
							expander.creator = original.creator;
							expander.lastId = original.lastId;
			                playlist = expander.expand(
			                		res.getStringArray(filesResId), 
			                		res.getStringArray(titlesResId), 
			                		res.getStringArray(descriptionsResId), 
			                		res.getStringArray(trackTypesResId)
			                ).getPlaylist();
						}
					}
				}
				// Cancellation is checked after `expand` returns, and a cancelled expander takes
				// precedence over any result it produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// `AudioService` is told first; the shared playlist is then replaced and the
					// broadcast carries its id.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio555774_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs in the same intent after the `EXPANDED` broadcast, moving the
					// status on to `SAVING` and then `SAVED` or `ERROR_SAVING`.
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the shared playlist holds when this intent is handled; a null
			// playlist or filename ends in `ERROR_SAVING`.
			savePlaylist(Audio555774_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns a playlist only when the file is read in full and is fresh; every other path returns
	 * null and leaves its reason in the status. A cancelled read leaves the status at `LOADING`.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// Load/parse the playlist
				final long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// A cancelled or failed read leaves the result null; a failed one is ERROR_LOADING.
				final boolean interrupted = fileLoader.isCancelled() || fileLoader.hasError();
				if (interrupted) {
					// Do not load something if we canceled
					if (fileLoader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long age = now - fileLoader.timestamp;
					// A negative age means the stored timestamp is in the future, which also
					// counts as stale. Example: a one-day limit (86,400,000 ms) and a file two
					// days old (age 172,800,000 ms) give `STALE` and a null result.
					if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = fileLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Only a successful write returns early; a null playlist, a null or empty filename, or a write
	 * error all fall through to `ERROR_SAVING` and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing `fileLoader` with a saver, while the status is `SAVING`, keeps `onDestroy`
			// from marking it cancelled.
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference, so broadcasts sent afterwards read the new
		// status name from the field.
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// `commit` writes synchronously on the worker thread, so the stored status is on
				// disk before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns `UNKNOWN` when no status was ever stored; `valueOf` throws
	 * `IllegalArgumentException` if the stored name is not a constant of the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		} 
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555774_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L); // never treat the saved file as stale
		return intent;
	}

	/**
	 * Signals a completed save, carrying the filename the playlist was written to.
	 */
	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status extra is read from the field, so each caller calls `setStatus` first; null
	 * arguments are left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every action string starts with this prefix, so a receiver can match all of this service's
	 * actions by it.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

}
