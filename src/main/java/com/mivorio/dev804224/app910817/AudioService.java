/*
 * Plays a playlist's tracks through one MediaPlayer at a time. For each track it uses the asset in
 * the playlist's asset folder, or the shared cache's file when that is cached and still exists, or
 * else streams the url. Start commands drive play, pause, stop and skip. A PLAY for another
 * playlist is held in pendingPlay until onPlaylistLoaded reports that playlist and posts the play
 * to the main thread. Every state change goes through setState, which mirrors it into the playlist
 * and broadcasts it.
 */
package com.mivorio.dev804224.app910817;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist in the background with a {@link MediaPlayer}: an asset from the
 * playlist's asset folder, a track saved in the audio cache, or else the track's url. It is bound
 * by the screens and started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, and reports
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev804224.app910817.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = R.id.audio_playback_notification;

	/**
	 * Set in onCreate and cleared in onDestroy; volatile because the static playlist hooks read it
	 * from a manager's thread.
	 */
	private static volatile AudioService instance;

	/** Offset in milliseconds at which the next track starts; cleared once used. */
	public int startPosition;

	/**
	 * Moves loaded-playlist notices from the manager's thread onto the main thread, where the
	 * player control methods run.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True when the current track plays from its url rather than from an asset or a cached file.
	 */
	private boolean streaming;
	private boolean autoResume;
	/**
	 * Set only when a focus loss paused playback, so a later focus gain resumes that pause and no
	 * pause made by the user.
	 */
	private boolean pausedByFocusLoss;
	/** A PLAY request waiting for its playlist to be loaded. */
	private Intent pendingPlay;

	/**
	 * Called on a playlist manager's thread when a saved playlist was loaded. A play request that
	 * waits for this playlist then starts.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// The state is copied before the pending play is posted, so the loaded copy already points
		// at the current track.
		copyPlaybackState(loaded);
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playPending(loaded);
				}
			});
		}
	}

	/**
	 * Called on a playlist manager's thread when a playlist was expanded.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		copyPlaybackState(expanded);
	}

	/**
	 * Gives a new copy of the playlist the running service plays its current track and state.
	 */
	private static void copyPlaybackState(Playlist newPlaylist) {
		final AudioService service = instance;
		final Playlist playing = service != null ? service.playlist : null;
		// Only a different object that isSamePlaylist matches is updated; the playing object
		// itself already holds the state.
		if (newPlaylist != null && playing != null && playing != newPlaylist && playing.isSamePlaylist(newPlaylist)) {
			final AudioItem current = playing.getCurrentItem();
			if (current != null) {
				// The index is looked up by uri in the new copy rather than copied, so it names
				// the same track there.
				newPlaylist.setCurrentIndex(newPlaylist.indexOf(current.uri));
			}
			newPlaylist.playbackState = playing.playbackState;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Notification channels exist only from Android O; older versions post the notification
		// without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and is ignored.
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY without a playlist id, or for the playlist already held, plays at once; any
			// other id waits for that playlist to load.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Another playlist: have its manager load it, then play from onPlaylistLoaded.
				pendingPlay = intent;
				// With no load intent the request stays pending until some load of that playlist
				// is reported.
				final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				try {
					if (loadIntent != null) {
						loadIntent.send();
					}
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the request, so a later load of that playlist
					// starts nothing.
					pendingPlay = null;
				}
			} else {
				// Without a track index the current index is played; with current index 3 and no
				// extra, track 3 plays, and if it is already loaded and paused it resumes.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			skip(true);
		} else if (ACTION_PREVIOUS.equals(action)) {
			skip(false);
		}
		return START_NOT_STICKY;
	}

	private void playPending(Playlist loaded) {
		// Only a load whose id matches the waiting request starts playback; any other load leaves
		// the request waiting.
		if (pendingPlay != null && loaded.id != null && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
			final int index = pendingPlay.getIntExtra(EXTRA_TRACK_INDEX, 0);
			pendingPlay = null;
			setPlaylist(loaded);
			play(index);
		}
	}

	//region Player control
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			broadcastError(getString(R.string.no_track));
			return;
		}
		final AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		// A track that is still loaded is not prepared again: a paused one resumes, and a
		// preparing or playing one is left as it is.
		if (player != null && item.isSameTrack(currentItem) && state != PlaybackState.Stopped) {
			if (state == PlaybackState.Paused) {
				resume();
			}
			return;
		}
		prepare(item);
	}

	private void prepare(AudioItem item) {
		// Releasing the old player first also abandons audio focus, so at most one player exists
		// at a time.
		releasePlayer();
		currentItem = item;
		streaming = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// Assets never consult the cache; for any other track a cached file takes precedence
			// over streaming its uri.
			final String cachedPath = item.isAsset() ? null : findCachedPath(item.uri);
			if (item.isAsset()) {
				try (AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.assetFolder))) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else {
				player.setDataSource(item.uri);
				streaming = true;
			}
			// Preparing is broadcast before prepareAsync, whose completion arrives in onPrepared;
			// a failure in any step here goes to fail instead.
			setState(PlaybackState.Preparing);
			broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
			broadcastNowPlayingText();
			startForeground(NOTIFICATION_ID, buildNotification());
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(item);
		}
	}

	private void pause() {
		// Ignored unless Playing, so a track that is still preparing cannot be paused.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// Passing false keeps the notification shown while the service leaves the foreground.
			stopForeground(false);
		}
	}

	private void resume() {
		// Resuming needs granted audio focus; when it is refused the state stays Paused.
		if (state == PlaybackState.Paused && requestFocus()) {
			player.start();
			setState(PlaybackState.Playing);
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText();
		stopForeground(true);
	}

	private void skip(boolean forward) {
		if (playlist == null) {
			return;
		}
		// When the playlist reports no move, nothing in the service changes.
		final boolean moved = forward ? playlist.moveToNext(Playlist.AdvanceType.MANUAL) : playlist.moveToPrevious();
		if (!moved) {
			return;
		}
		// While stopped only the index moves and listeners are told; playback does not start.
		if (state == PlaybackState.Stopped) {
			broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		} else {
			prepare(playlist.getCurrentItem());
		}
	}

	private void fail(AudioItem item) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		broadcastError(getString(R.string.unable_to_play_track, item.title));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
			// Focus is abandoned only when a player existed, which ties focus to the player's
			// lifetime.
			audioManager.abandonAudioFocus(this);
		}
	}

	private boolean requestFocus() {
		// Every focus request clears pausedByFocusLoss, so a manual resume or a new track ends any
		// wait for a focus gain.
		pausedByFocusLoss = false;
		return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** The shared cache's file for the url, if it is cached and still on disk; else null. */
	static String findCachedPath(String uri) {
		// Only the map registered for the shared cache file is consulted; when none is registered,
		// every non-asset track streams.
		final AudioCacheMap cache = AudioCacheService.findCacheMap(SHARED_CACHE_FILENAME);
		final String path = cache != null && cache.isCached(uri) ? cache.getPath(uri) : null;
		// The cached flag alone is not enough: a file missing from disk makes the track stream
		// instead.
		return path != null && new File(path).exists() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// startPosition applies to one prepared track and is cleared whether or not it was used; a
		// value of 90000 starts the track 90 seconds in.
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
		}
		startPosition = 0;
		if (requestFocus()) {
			mediaPlayer.start();
			setState(PlaybackState.Playing);
		} else {
			// Without focus the track stays prepared but Paused, so a later resume can start it.
			setState(PlaybackState.Paused);
		}
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// When the playlist has no next track for an automatic advance, playback stops and the
		// notification is removed.
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
			prepare(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(currentItem);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Any change other than a gain pauses audio that is playing; a gain resumes only a pause
		// caused here, and only with autoResume on.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (pausedByFocusLoss && autoResume) {
				resume();
			}
		} else if (state == PlaybackState.Playing) {
			pause();
			pausedByFocusLoss = true;
		}
	}
	//endregion

	//region Notification and broadcasts
	private Notification buildNotification() {
		final Intent tapIntent = new Intent();
		// Without an activity class name the tap intent names no component.
		if (playlist != null && playlist.activityClassName != null) {
			tapIntent.setClassName(this, playlist.activityClassName);
		}
		tapIntent.putExtra("fromNotification", true);
		tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(R.string.app_name))
				.setContentIntent(PendingIntent.getActivity(this, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Kept in the playlist too, so copyPlaybackState can hand the state on to a new copy
			// of the playlist.
			playlist.playbackState = newState;
		}
		final Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
	//endregion

	//region Members the screens call
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isTrackLoaded() {
		// A player exists from prepare until release, but state Stopped counts as not loaded even
		// while one exists.
		return player != null && state != PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return streaming && isTrackLoaded();
	}

	public int getCurrentPosition() {
		// -1 means no position: while stopped or preparing the player is not queried.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPlaying() || isPaused()) {
			// Seeks only while playing or paused; in other states the request is dropped and
			// nothing is broadcast.
			player.seekTo(position);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return isTrackLoaded() && currentItem.title != null ? currentItem.title : "";
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
	//endregion
}
