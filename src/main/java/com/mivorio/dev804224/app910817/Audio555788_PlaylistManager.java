package com.mivorio.dev804224.app910817;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *<ul><li>
 * List of incoming intents:
 *<ul><li>
 * <b><i>PREFIX</i>.action.LOAD</b> action:
 * <i>load playlist and broadcast loaded playlist</i><br>
 * <b><i>Required fields:</i></b><br>
 * <tt><b>FILENAME</b> - the filename of the playlist to load<br>
 * <b>MAX_AGE_MILLISECS</b> - the maximum age of the playlist, in milliseconds.
 * Set to -1 or 0 to ignore the age.<br>
 *</tt></li><li>
 * <b><i>PREFIX</i>.action.EXPAND</b> action:
 * <i>expand loaded playlist, passing in any updated source strings
 * and broadcast expanded playlist.</i><br>
 * <b><i>Required fields:</i></b><br>
 * <tt><b>FILES_RES_ID</b> - resource ID for strings array of files</tt><br>
 * <tt><b>TITLES_RES_ID</b> - resource ID for strings array of titles</tt><br>
 * <tt><b>DESCRIPTIONS_RES_ID</b> - resource ID for strings array of descriptions</tt><br>
 * <tt><b>TRACK_TYPES_RES_ID</b> - resource ID for strings array of track types</tt><br>
 * <b><i>Optional fields:</i></b><br>
 * <tt><b>SAVE_AFTER_EXPANDING</b> - boolean to save playlist after expanding
 * (FILENAME field must be present).</tt><br>
 *</li><li>
 * <b><i>PREFIX</i>.action.SAVE</b> action:
 * <i>save currently loaded playlist to supplied filename and broadcast saved</i><br>
 * <b><i>Required fields:</i></b><br>
 * <tt><b>FILENAME</b> - the filename in which to save the playlist</tt><br>
 *</li><li>
 * <b><i>PREFIX</i>.action.CANCEL</b> action:
 * <i>cancel any currently active operation.</i><br>
 *</li>
 *</ul>
 *</li><li>
 * List of outgoing broadcasts:
 *<ul><li>
 * <b><i>PREFIX</i>.broadcast.PLAYLIST_LOADED</b> broadcast:<br>
 * <tt><b>FILENAME</b> - the filename of the playlist that was loaded<br>
 * <b>PLAYLIST_ID</b> - the playlist identifier.<br>
 *</tt></li><li>
 * <b><i>PREFIX</i>.broadcast.PLAYLIST_EXPANDED</b> broadcast:<br>
 * <tt><b>PLAYLIST_ID</b> - the playlist identifier.<br>
 *</tt></li><li>
 * <b><i>PREFIX</i>.broadcast.PLAYLIST_SAVED</b> broadcast:<br>
 * <tt><b>FILENAME</b> - the filename of the playlist that was saved<br>
 *</tt></li><li>
 * <b><i>PREFIX</i>.broadcast.PLAYLIST_NOT_LOADED</b> broadcast:<br>
 * <tt><b>STATUS</b> - the playlist manager status<br>
 * <b>FILENAME</b> - the filename of the playlist that was not loaded<br>
 *</tt></li><li>
 * <b><i>PREFIX</i>.broadcast.ERROR</b> broadcast:<br>
 * <tt><b>STATUS</b> - the playlist manager status<br>
 * <b>FILENAME</b> - the filename of the playlist (if appropriate)<br>
 * <b>PLAYLIST_ID</b> - the error occurred while expanding a specific playlist.
 *</tt></li>
 *</ul>
 */
public class Audio555788_PlaylistManager extends IntentService {
	/**
	 * Settings file name is the action prefix without its trailing dot.
	 */
	private static final String PREFS_FILE = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so the loaded playlist outlives each service instance and is shared with callers of
	 * the static accessors.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio555788_PlaylistManager() {
		super("Audio555788_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a pending or running load is flagged as
		// cancelled.
		if (status != PlaylistStatus.SAVING) {// don't cancel while saving
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the calling thread, because onHandleIntent runs queued
			// intents one at a time and would reach it only after the current work ends.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Stays set for the life of this instance, so later LOAD and EXPAND intents in the
				// same queue also report cancellation.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// Defaults to one day, 24*60*60*1000 = 86400000 ms, when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// No filename supplied...
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Loading cancelled...
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Not loaded...
				if (playlist == null) {
					final Intent notLoaded = new Intent();
					notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, e.g. NOT_FOUND, STALE or
					// ERROR_LOADING.
					notLoaded.putExtra(getExtraPrefix() + "STATUS", status.name());
					notLoaded.putExtra(getExtraPrefix() + "FILENAME", filename);
					broadcastManager.sendBroadcast(notLoaded);
				// Loaded...
				} else {
					// Broadcast loaded
					if (playlist != null) {
						final Intent loaded = new Intent();
						loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers reading getCurrentPlaylist see the
						// new playlist.
						Audio555788_PlaylistManager.setCurrentPlaylist(playlist);
						loaded.putExtra(getExtraPrefix() + "FILENAME", filename);
						loaded.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loaded);
					}
				}
				return;
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				String playlistId = null;
				String filename = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Nothing to expand
				final Playlist original = Audio555788_PlaylistManager.getCurrentPlaylist();
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = original.id;
		    	// Resource IDs of the string arrays describing the sources
				final int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
				// Optional filename in which to save the expanded playlist
				filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// A null filename still passes this check; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					final Resources resources = getResources();
					if (original != null && resources != null) {
						expander = new Playlist.PlaylistExpander(original.id, original.created);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Carry the current playlist's details over to the expander
							expander.title = original.title;
							expander.trackType = original.trackType;
							expander.creator = original.creator;
							// lastId is carried over so new entries continue numbering after the
							// existing ones.
							expander.lastId = original.lastId;
							playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				// Announce new playlist
				if (playlist != null) {
					final Intent expanded = new Intent();
					expanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the shared playlist before announcing it, so receivers read the
					// expanded version.
					Audio555788_PlaylistManager.setCurrentPlaylist(playlist);
					expanded.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(expanded);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Status is set here and again in savePlaylist so a save is marked even before
				// validation.
				savePlaylist(Audio555788_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(getExtraPrefix() + "FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a {@link Playlist} into memory<br>
	 * @param filename the file to load the Playlist data from
	 * @param maxAgeMillisecs the maximum age of the playlist in milliseconds, 0 or less to ignore the age
	 * @return the Playlist loaded into memory, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				// The current time is taken before load so the file's age is measured from when
				// loading began.
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Negative age means a timestamp in the future; it is treated as stale when an age
				// limit applies.
				final long age = now - loader.timestamp;
				// Accept the playlist if its age is not checked or it is young enough
				if (!(maxAgeMillisecs > 0) || (age >= 0 && age <= maxAgeMillisecs)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field so onDestroy can see it; onDestroy skips cancelling while
		// status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		} else {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Also written to preferences so other components can read the status through readStatus.
		status = newStatus;
		storeStatus(STATUS_KEY, status);
	}

	private void storeStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the status is on disk before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING; 
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio555788_PlaylistManager.class);
		intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		// Zero turns off the age check, so any saved playlist is accepted.
		intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent saved = new Intent();
		saved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(getExtraPrefix() + "FILENAME", filename);
		broadcastManager.sendBroadcast(saved);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent error = new Intent();
		error.setAction(getActionPrefix() + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which tells receivers what failed.
		error.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (filename != null)
			error.putExtra(getExtraPrefix() + "FILENAME", filename);
		if (playlistId != null)
			error.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(error);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.";
	}

	private static String getExtraPrefix() {
		return "com.mivorio.dev804224.app910817.PlaylistManager.extra.";
	}
	
}
