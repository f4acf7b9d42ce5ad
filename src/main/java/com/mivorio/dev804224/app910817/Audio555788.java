/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView, plays them through a bound
 * AudioService and shows per-track download state from a bound AudioCacheService. In onCreate the
 * playlist is either built in place from resource arrays or requested from
 * Audio555788_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves, unbinds and unregisters them, so any callback may find audioService or cacheService null.
 * Shuffle and repeat modes are stored in SharedPreferences and pushed to both the local and the
 * service playlist. Long-press menus lead to a track-info dialog, ringtone setting behind a
 * two-step permission flow, sharing, and cache actions.
 */
package com.mivorio.dev804224.app910817;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the adapter, which is why refreshTrackList passes this for each
 * listener role.
 */
public class Audio555788 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

  //region Constants
  private static final String PLAYLIST_ID = "Audio555788/playlist_1";
  /**
   * One file name shared by the load, save and expand requests and by the load intent inside
   * download-and-play, so all of them read and write the same saved playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio555788_playlist.json";
  /**
   * Preference file that holds only the shuffle and repeat modes; getPrefs opens it, while list
   * position and playback state go to the activity's own getPreferences file.
   */
  private static final String PREF_NAME = "com.mivorio.dev804224.app910817.AudioActivity";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  /**
   * The stored value is a ShuffleMode name, parsed back with valueOf in getStoredShuffleMode, so
   * renaming an enum constant breaks stored settings.
   */
  private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
  /**
   * These three keys are written by saveListPosition into getPreferences, not into PREF_NAME;
   * restoreListPosition reads back only PREF_LIST_INDEX.
   */
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  private static final String PREF_LIST_INDEX = "listIndex";
  /**
   * Lowercases the type and appends _event, so the result is audio_event.
   */
  private static String getEventName() {
    final String type = "Audio".toLowerCase();
    return type + "_event";
  }
  /**
   * Dialog ids for the managed showDialog API; onCreateDialog and onPrepareDialog switch on them,
   * and a finished lookup started by the fetch dialog opens the info dialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_TRACK_FETCH = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * pending ringtone action.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Bundle keys for state kept across recreation; onSaveInstanceState writes each one and onCreate
   * reads each back, so both sides must use the same constant.
   */
  private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String SAVED_PENDING_ITEM = "GettingTrackInfo";
  /**
   * Key under which lastFailedUrl is saved and restored; only its use as a bundle key matters.
   */
  private static final String SAVED_LAST_FAILED_URL = "LastBad" + 7 + "Html";
  private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String SAVED_STATUS_TEXT = "StatusText";
  private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String SAVED_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Launch-intent extra naming a track index to play once the playlist and service are ready; read
   * in onCreate with -1 meaning none.
   */
  private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  /**
   * Extras sent to AudioService; the player type is sent as 0 throughout this class, and the track
   * index tells the play action which playlist entry to start.
   */
  private static final String SERVICE_EXTRA_PLAYER_TYPE = "com.mivorio.dev804224.app910817.extra.PLAYER_TYPE";
  private static final String SERVICE_EXTRA_TRACK_INDEX = "com.mivorio.dev804224.app910817.extra.TRACK_INDEX";
  /**
   * This screen's cache file, merged into the cache service's selected cache each time the cache
   * service connects.
   */
  private static final String CACHE_FILENAME = "Audio555788_cache.dat";

  /**
   * Storage permission checked before a track is handed to SetRingtoneService.
   */
  private static final String PERMISSION_WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

  /**
   * Context-menu group ids. Each menu item's id is the row position, so onContextItemSelected
   * reads the group for the action and the id for the track. onCreateContextMenu adds groups 1, 2,
   * 3, 4 and 6.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_RESUME = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_REWIND = 18;
  private static final int MENU_GROUP_DELETE = 19;
  //endregion

  //region Member Variables
  private int toolbarColor;
  /**
   * Last text put into the title view; saved across recreation, and compared with the no_track
   * string before being replaced by now-playing text.
   */
  private String statusText;
  /**
   * -1 until onCreate resolves it through ColorHelper; used to build the fallback share text with
   * the app name.
   */
  int appNameRes = -1;
  /**
   * Taken from the binder's serviceReference in onServiceConnected and cleared in onDestroy; it is
   * null until the first connection, so each use checks it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True only when bindService for the cache service returned true; onStop unbinds only when it is
   * set.
   */
  private boolean cacheBound;
  /**
   * Set in cacheConnection and cleared in onStop; menu actions fall back to intents sent to
   * AudioCacheService when it is null.
   */
  private AudioCacheService cacheService;

  // Broadcast receivers
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * The ringtone, playlist and player receivers are created and registered in onStart and
   * unregistered and nulled in onStop; the null checks in onStart keep a receiver from being
   * registered twice.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  // Track Info
  View trackInfoView;
  /**
   * Scroll offset of the info dialog; onSaveInstanceState captures it from the live view, and
   * fillTrackInfoView reapplies it with a posted scroll.
   */
  int trackInfoScrollY;
  /**
   * Text sections of the info dialog, filled by applyTrackInfo and cleared by
   * clearTrackInfoFields; a null or empty field hides its whole section in fillTrackInfoView.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null while a lookup runs, and saved so that a recreated
   * activity treats track info as being restored.
   */
  AudioItem pendingItem;

  /**
   * Lookup task in flight; cancelled when the fetch dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo.
   */
  MetadataTask pendingTask;
  /**
   * A live stream whose url equals this value skips the shoutcast query in onPrepareDialog;
   * volatile gives writes cross-thread visibility.
   */
  volatile String lastFailedUrl;

  /**
   * The recycler and its layout manager are set up in onCreate; saveListPosition and
   * restoreListPosition use the manager to read and set the scroll row.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action captured in onCreateOptionsMenu; null before the menu exists or when the
   * refresh item is removed, in which case expandRefreshItem only records startProgressWhenReady.
   */
  private MenuItem refreshItem;

  /**
   * True when an expansion started before the options menu existed; onCreateOptionsMenu then
   * expands the refresh item and expandRefreshItem clears the flag.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh action; it is set for expandable playlists and
   * saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True from showTrackInfo until the info dialog's OK or cancel handler runs; decides whether
   * fillTrackInfoView writes and whether the scroll offset is saved.
   */
  boolean showingTrackInfo;

  /**
   * Playlist shown in the list; it may be replaced by the service's own instance on connect, or by
   * a loaded or expanded one taken from the playlist manager.
   */
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Ringtone action waiting on a permission, with pendingTrackIndex below; -1 means nothing
   * pending, and every end of the permission flow resets both.
   */
  private int pendingPermissionType = -1;
  /**
   * Ringtone actions; each value doubles as the runtime-permission request code, so
   * onRequestPermissionsResult can tell which action to finish.
   */
  private static final int PERMISSION_USE_AS_RINGTONE = 1;
  private static final int PERMISSION_USE_AS_NOTIFICATION = 2;
  private static final int PERMISSION_USE_AS_ALARM_SOUND = 3;
  /**
   * Track index for the pending ringtone action; -1 when nothing is pending.
   */
  private int pendingTrackIndex = -1;

  /**
   * serviceBinding is true from a bindService call until onStop; serviceBound is true from
   * onServiceConnected until disconnect or onStop. onStart binds only when both are false.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Feature switches checked both when the context or options menu is built and again when one of
   * its items is handled.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Read and flipped by each blink tick: the tick shows the label when the flag was true and hides
   * it when false, then inverts it, so successive ticks alternate.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity, so it posts to the thread that constructed it; used to move dialog
   * work from lookup callbacks onto that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Running cache sync, if any; startCacheSync cancels it before starting a new one, and onStop
   * cancels it.
   */
  private CacheSyncTask cacheTask;
  /**
   * Screen rotation recorded once in onCreate; -1 if no default display was available.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launch intent, -1 for none; refreshTrackList or onServiceConnected plays
   * it once and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Whether the track arrays must be expanded by the playlist manager instead of built in place;
   * it picks the onCreate path and enables the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next refreshTrackList or service connection plays track 0 and clears it;
   * onCreate starts it as false.
   */
  private boolean playOnConnect;
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean configChanging;
  /**
   * Tints for the controls; applyThemeColors replaces these starting values when a theme or swatch
   * color resolves. Primary marks active controls, secondary marks shuffle and repeat when off.
   */
  private int primaryTint = -536870913;
  private int secondaryTint = -536870913;

  /**
   * Cached views found lazily with findViewById; onStop nulls titleView and seekBar so they are
   * looked up again after the next onStart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * One toast reused by showToast, so a new mode message replaces the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;

  /**
   * Given a tick that toggles the current-time label; startBlink and stopBlink run it while
   * playback is paused.
   */
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and current-time label once, then reposts itself one second later only
   * while the service is playing; once playback stops the loop ends, and updateControls starts it
   * again.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService == null) return;

      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        // getCurrentPosition returns -1 when no position is known; the bar then gets -1, which
        // ProgressBar clamps to its lower bound, and the label reads 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setTimeCurrent(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setTimeCurrent("0:00");
        }
        // Posting through the seek bar ties the repost to that view; a null seekBar after onStop
        // ends the loop at the next run.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  //endregion

  //region Activity Helper
  private static MivorioActivity.NavigationHelper navigationHelper =
    new MivorioActivity.NavigationHelper();
  private static boolean enabled = true;

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(this, "material");
  }

  @SuppressWarnings("unused")
  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string-array resource.
    Resources resources = getResources();
    final int arrayId = R.array.activity_000_classes;
    return resources.getStringArray(arrayId);
  }
  //endregion

  //region Activity Events
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio555788_activity_title);
  }

  @Override
  protected void setContentView() {
    // The base class calls this to set the layout; audio_main must hold the recycler and the
    // music_controls stub used in onCreate.
    setContentView(R.layout.audio_main);
  }


  /**
   * Builds the controls and list, restores saved state, then chooses a playlist path. If the
   * playlist manager is idle, expandable arrays are loaded asynchronously and other arrays are
   * built and shown at once; if it is busy, its broadcast will deliver the playlist later. Finally
   * the content ad, rotation and theme colors are set up.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Local broadcasts reach only receivers in this process; onStart registers all three receivers
    // through this manager and onStop removes them.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio555788_activity_title);

    // The controls layout replaces the stub; with NO_ID the inflated root keeps whatever id its
    // own layout gives it.
    final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      final int layoutRes = R.layout.music_controls;
      viewStub.setLayoutResource(layoutRes);
      final int id = View.NO_ID;
      viewStub.setInflatedId(id);

      final View controlsView = viewStub.inflate();
      if (controlsView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up only when not cached yet; setPlayPauseVisible uses the same lazy
    // lookup.
    if (playButton == null) {
      final int playId = R.id.play;
      playButton = (ImageButton) findViewById(playId);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      final int pauseId = R.id.pause;
      pauseButton = (ImageButton) findViewById(pauseId);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    final int prevId = R.id.prev;
    final ImageButton prevButton = (ImageButton) findViewById(prevId);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    final int nextId = R.id.next;
    final ImageButton nextButton = (ImageButton) findViewById(nextId);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    final int shuffleId = R.id.indicator_shuffle;
    final ImageButton shuffleButton = (ImageButton) findViewById(shuffleId);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    final int repeatId = R.id.indicator_repeat;
    final ImageButton repeatButton = (ImageButton) findViewById(repeatId);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    final int recyclerId = R.id.recycler;
    // Later code calls recyclerView.getAdapter() with no null check on recyclerView, so the layout
    // must provide R.id.recycler.
    recyclerView = (RecyclerView) findViewById(recyclerId);
    // setHasFixedSize tells the RecyclerView that adapter content changes do not change its own
    // size, so it can skip re-measuring itself.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameRes == -1) {
      appNameRes = ColorHelper.getAppNameResId(this);
    }

    // True when a dialog was showing or a lookup was pending before recreation; it forces the
    // playlist cache age limit below to 0.
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
      showingTrackInfo = restoringTrackInfo;

      lastFailedUrl = savedInstanceState.getString(SAVED_LAST_FAILED_URL);

      // A saved pending item means a lookup was running, which also counts as restoring track
      // info.
      pendingItem = savedInstanceState.getParcelable(SAVED_PENDING_ITEM);
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);

      trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);

      trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);

      trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);

      trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);

      trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);

      trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

      // Restores the title text at once, before any service connection refreshes it.
      statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
      if (statusText != null) {
        setStatusText(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);

      needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);

      playlistExpandable = savedInstanceState.getBoolean(SAVED_EXPANDABLE);
    } else {
      restoringTrackInfo = false;
    }

    // The launching intent supplies the auto-play index; -1 when the extra is absent.
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

      intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }

    playOnConnect = false;
    // If the manager is already loading or expanding, no new request is sent; its broadcast will
    // deliver the playlist.
    boolean playlistManagerRunning = Audio555788_PlaylistManager.isLoadingOrExpanding(this);
    if (!playlistManagerRunning) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio555788_track_types,
              R.array.Audio555788_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        final long maxAgeForPlaylistCache = DateUtils.DAY_IN_MILLIS;
        // A fresh start accepts a saved playlist up to a day old, 86,400,000 ms; with a dialog
        // showing or being restored the limit passed is 0.
        long ageLimitMillis = !showingTrackInfo && !restoringTrackInfo ? maxAgeForPlaylistCache : 0L;
        loadPlaylistAsync(ageLimitMillis);
      } else {
        // Non-expandable tracks are built in place from the files, titles, descriptions and types
        // arrays, with the stored shuffle and repeat modes, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;

        final int filesArrayId = R.array.Audio555788_track_files;
        final int titlesArrayId = R.array.Audio555788_track_titles;
        final int descriptionsArrayId = R.array.Audio555788_track_descriptions;
        final int typesArrayId = R.array.Audio555788_track_types;
        expander = expander.fromResources(this, filesArrayId, titlesArrayId, descriptionsArrayId, typesArrayId);
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        playlist = expander.build();
        refreshTrackList();
      }
    } else {
      // Only a fresh start has to work these flags out; after recreation they were restored from
      // the bundle above.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio555788_track_types,
                R.array.Audio555788_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Expands the refresh item again for an expansion already under way.
      if (Audio555788_PlaylistManager.isExpanding(this)) {
        expandRefreshItem();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, contentAdLayout);

    final String serviceName = Context.WINDOW_SERVICE;
    Object window = getSystemService(serviceName);
    final WindowManager windowManager = (WindowManager) window;
    // The rotation is read from the default display; if none is returned, displayRotation keeps
    // -1.
    final Display defaultDisplay = windowManager.getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }

    // -1 tells applyThemeColors to resolve the primary tint from the toolbar theme.
    final int defaultToolbarColor = -1;
    applyThemeColors(defaultToolbarColor);
  }

  /**
   * Works out primaryTint and secondaryTint and applies them to the controls. A toolbarColor of -1
   * resolves the primary tint from the toolbar_theme attribute; any other value is used as given.
   * The secondary tint starts equal to the primary and is replaced by the theme's secondary color
   * when the attribute resolves; if neither resolves, both keep their previous values.
   */
  private void applyThemeColors(int toolbarColor) {
    if (toolbarColor == -1) {
      final int toolbarThemeResId = R.attr.toolbar_theme;
      final int toolbarThemeId = ThemeUtils.resolveAttributeResId(this, toolbarThemeResId);
      if (toolbarThemeId != 0) {
        primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.resolveToolbarTheme(this, toolbarThemeId));
      }
    } else {
      primaryTint = toolbarColor;
    }

    secondaryTint = primaryTint;
    int toolbarThemeResId = R.attr.toolbar_theme;
    final int toolbarThemeId = ThemeUtils.resolveAttributeResId(this, toolbarThemeResId);
    if (toolbarThemeId != 0) {
      secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveToolbarTheme(this, toolbarThemeId), primaryTint);
    }

    // Play, pause, prev, next, title and times take the primary tint; shuffle and repeat take the
    // secondary one here, which updateShuffleIcon and updateRepeatIcon later set per mode.
    final int imagePlayId = R.id.play;
    final ImageView playButton = (ImageView) findViewById(imagePlayId);
    if (playButton != null) {
      final int tint = primaryTint;
      final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
      playButton.setColorFilter(tint, mode);
    }

    final int imagePauseId = R.id.pause;
    final ImageView pauseButton = (ImageView) findViewById(imagePauseId);
    if (pauseButton != null) {
      final int tint = primaryTint;
      final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
      pauseButton.setColorFilter(tint, mode);
    }

    final int trackTitleId = R.id.track_title;
    final TextView trackTitle = (TextView) findViewById(trackTitleId);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryTint);
    }

    final int timeCurrentId = R.id.time_current;
    final TextView timeCurrent = (TextView) findViewById(timeCurrentId);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryTint);
    }

    final int imagePrevId = R.id.prev;
    final ImageView prevButton = (ImageView) findViewById(imagePrevId);
    if (prevButton != null) {
      final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
      prevButton.setColorFilter(primaryTint, mode);
    }

    final int imageNextId = R.id.next;
    final ImageView nextButton = (ImageView) findViewById(imageNextId);
    if (nextButton != null) {
      final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
      nextButton.setColorFilter(primaryTint, mode);
    }

    final int imageShuffleId = R.id.indicator_shuffle;
    final ImageView shuffleIndicator = (ImageView) findViewById(imageShuffleId);
    if (shuffleIndicator != null) {
      final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
      shuffleIndicator.setColorFilter(secondaryTint, mode);
    }

    final int imageRepeatId = R.id.indicator_repeat;
    final ImageView repeatIndicator = (ImageView) findViewById(imageRepeatId);
    if (repeatIndicator != null) {
      final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
      repeatIndicator.setColorFilter(secondaryTint, mode);
    }

    int totalTimeId = R.id.time_total;
    final TextView timeTotalText = (TextView) findViewById(totalTimeId);
    if (timeTotalText != null) {
      final int tint = primaryTint;
      timeTotalText.setTextColor(tint);
    }
  }

  /**
   * A bgColor of -1 means no swatch color, so the controls bar keeps its background; the text
   * color is always reapplied, and a -1 text color falls back to the theme in applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;

      final int viewId = R.id.music_controls;
      final LinearLayout controlsLayout = (LinearLayout) findViewById(viewId);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  //endregion

  //region Activity Lifecycle
  @Override
  public void onStart() {
    // Runs each time the screen becomes visible. It re-reads the player type, binds AudioService
    // unless a bind is already pending or done, binds the cache service, registers the receivers
    // and refreshes the controls. The updateControls call here sees the service from an earlier
    // connection or none; a new bind's result arrives later in onServiceConnected.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      // Set before bindService so a second onStart before the connection arrives does not bind
      // again.
      serviceBinding = true;
      final String action = "com.mivorio.dev804224.app910817.audio.action.START";
      Class<?> serviceClass = AudioService.class;
      Intent serviceIntent = new Intent(action, null, this, serviceClass);
      final String key = SERVICE_EXTRA_PLAYER_TYPE;
      // Player type 0 is sent with every start and play request made from this class.
      serviceIntent.putExtra(key, 0);
      // BIND_AUTO_CREATE creates the service if needed; the START action travels in the bind
      // intent, which Android passes to the service's onBind rather than onStartCommand.
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // bindService returns false when the service cannot be bound, leaving cacheBound false so
      // onStop does not unbind it.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Player broadcasts handled by AudioServiceReceiver: state, now-playing text, position,
      // track change and error.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev804224.app910817.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev804224.app910817.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev804224.app910817.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev804224.app910817.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev804224.app910817.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      // Results from SetRingtoneService, handled by SetRingtoneReceiver.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev804224.app910817.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev804224.app910817.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      // Results from the playlist manager: loaded, not loaded, saved, expanded and error;
      // PlaylistManagerReceiver handles each.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Refreshes the seek bar, times and buttons from whatever service state is known at this
    // point.
    updateControls();
  }

  /**
   * Runs only when returning from the stopped state. For expandable playlists it reads the
   * manager's stored status: EXPANDED starts a new expansion, SAVED reloads the saved file with a
   * one-day limit, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.onActivityRestart();
      PlaylistStatus status = Audio555788_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        final long maxAgeForPlaylistCache = DateUtils.DAY_IN_MILLIS;
        loadPlaylistAsync(maxAgeForPlaylistCache);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Saves the first fully visible row and the playback state each time the screen leaves the
   * foreground, and clears configChanging.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    configChanging = false;
  }

  @Override
  public void onDelayedAdLoad() {
    // Reloads the content ad into the same layout when the base class signals a delayed ad load.
    super.onDelayedAdLoad();
    final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, contentAdLayout);
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding it, cancels the
   * cache sync, unbinds both services and unregisters every receiver. Clearing titleView and
   * seekBar makes updateControls and setStatusText look them up again after the next onStart.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio555788_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      // cancel(true) may interrupt doInBackground, whose loop also checks isCancelled between
      // tracks; onPostExecute skips the list refresh for a cancelled task.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // The binding flag is reset along with the bound flag, so onStart can bind again. A bind that
    // has not connected yet, or whose service disconnected, is unbound too.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      // cacheService is cleared with the unbind, so menu actions fall back to intents until the
      // cache service connects again.
      cacheService = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView = null;
    seekBar = null;
    // Also clears startProgressWhenReady, so a restarted screen does not expand the refresh item
    // unless a new expansion begins.
    collapseRefreshItem();
  }

  /**
   * Cancels a pending metadata lookup and drops the references to the pending item and the service
   * before the base class tears down.
   */
  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Marks that the activity is being recreated across a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes every key onCreate reads back. The dialog's scroll offset is captured from the live
   * view only while the info dialog shows; otherwise no scroll key is written and onCreate reads
   * 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only a non-null item is stored, so getParcelable in onCreate returns null when no lookup was
    // pending.
    if (pendingItem != null) {
      outState.putParcelable(SAVED_PENDING_ITEM, pendingItem);
    }

    outState.putString(SAVED_LAST_FAILED_URL, lastFailedUrl);

    outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is read from the live dialog view so a recreated dialog can restore it.
    if (showingTrackInfo && trackInfoView != null) {
      final int scrollViewId = R.id.scrollview;
      View scrollView = trackInfoView.findViewById(scrollViewId);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);

    outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);

    outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);

    outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);

    outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

    outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);

    outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);

    outState.putBoolean(SAVED_EXPANDABLE, playlistExpandable);

    outState.putString(SAVED_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }
  //endregion

  //region Playlist Manager Methods
  private void expandPlaylist() {
    // Asks the playlist manager service to rebuild the playlist from the four resource arrays and
    // save it afterwards. The manager receives a playlist built with only the id and the current
    // modes through setCurrentPlaylist, since the intent carries just resource ids and the file
    // name. The PLAYLIST_EXPANDED broadcast later delivers the result, and the refresh item stays
    // expanded until that broadcast or an expansion error.
    final String action = "com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.action.EXPAND";
    Context applicationContext = getApplicationContext();
    Class<?> managerClass = Audio555788_PlaylistManager.class;
    Intent intent = new Intent(action, null, applicationContext, managerClass);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = PLAYLIST_ID;
    expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName = getClass().getName();
    Playlist expandedPlaylist = expander.build();

    Audio555788_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

    intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555788_track_files);

    intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555788_track_titles);

    intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555788_track_descriptions);

    intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555788_track_types);

    intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    expandRefreshItem();
  }

  /**
   * Creates the adapter on the first call, or gives the new playlist to the existing one, then
   * restores the scroll row and starts a cache sync. With a playlist and a bound service it plays
   * autoPlayTrack, or track 0 when playOnConnect is set, but only if the service is stopped, or
   * paused on a different playlist. Example: autoPlayTrack 3 while the service is paused on this
   * same playlist plays nothing, yet autoPlayTrack still becomes -1.
   */
  private void refreshTrackList() {

    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      final int layoutId = R.layout.audio_list_row_audio555788;
      // The activity is passed for each of the adapter's listener roles.
      PlaylistAdapter adapter = new PlaylistAdapter(this, this,
              this, playlist, layoutId);
      recyclerView.setAdapter(adapter);
    } else {
      final RecyclerView.Adapter adapter = recyclerView.getAdapter();
      PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
      if (listAdapter != null) {
        listAdapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();
    startCacheSync();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads: stopped, or paused on a playlist that is not
        // this one.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without an auto-play index or playOnConnect nothing is played; playOnConnect is already
        // false in that case.
        if (!playOnConnect) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      playOnConnect = false;
    }
  }
  //endregion

  //region Options Menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Inflates the options menu, pins share as an always-shown action with the share icon or
    // removes it, and keeps or removes refresh. If an expansion started before the menu existed,
    // startProgressWhenReady makes the new refresh item expand now.
    final MenuInflater menuInflater = getMenuInflater();
    final int optionsMenuId = R.menu.audio_list_options_menu;
    menuInflater.inflate(optionsMenuId, menu);

    if (shareActionEnabled) {
      final int shareId = R.id.share;
      MenuItem item = menu.findItem(shareId);
      if (item != null) {
        final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
        item.setShowAsAction(showAsAction);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          final int iconResId = R.drawable.ic_share_black_24dp;
          item.setIcon(iconResId);
        }
      }
    } else {
      final int shareId = R.id.share;
      menu.removeItem(shareId);
    }

    if (needRefreshAction) {
      final int refreshId = R.id.refresh;
      // Captured so expandRefreshItem and collapseRefreshItem can drive the action view later.
      refreshItem = menu.findItem(refreshId);
      if (startProgressWhenReady) {
        expandRefreshItem();
      }
    } else {
      refreshItem = null;
      final int refreshId = R.id.refresh;
      menu.removeItem(refreshId);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Each time the menu opens, checks the submenu entries matching the current shuffle and repeat
    // modes. SEQUENTIAL maps to shuffle off and any other shuffle mode to on; OFF and any repeat
    // mode not named in the switch map to repeat off.
    final int shuffleId = R.id.shuffle_mode;
    MenuItem shuffleItem = menu.findItem(shuffleId);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem menuItem = subMenu.findItem(id);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    final int repeatId = R.id.repeat_mode;
    MenuItem repeatItem = menu.findItem(repeatId);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem menuItem = subMenu.findItem(id);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Returns true for handled items. Repeat items fall through to the base class when no playlist
    // is loaded yet, and both shuffle items always fall through after changing the mode.
    switch (item.getItemId()) {
      // Always shows the no_current_track message.
      case R.id.goto_current_track: {
        final int stringId = R.string.no_current_track;
        final Context context = this;
        Toast toast = Toast.makeText(context, stringId, Toast.LENGTH_LONG);
        toast.show();
        return true;
      }
      // Saves the scroll row first, then forces a fresh expansion of the playlist.
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();

        final String eventName = getEventName();
        final String description = getActivityTitleForAnalytics();
        return true;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          // A null toast text means menu changes show no toast, unlike the indicator buttons,
          // which pass a message.
          final String repeatMode1 = null;
          setRepeatModeAndNotify(repeatMode, repeatMode1);
          return true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          final String repeatMode1 = null;
          setRepeatModeAndNotify(repeatMode, repeatMode1);
          return true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          final String repeatMode1 = null;
          setRepeatModeAndNotify(repeatMode, repeatMode1);
          return true;
        }
        break;
      }
      // Builds the share text: with a loaded track, listening_to with the now-playing text, then
      // the item's uri if shareable; otherwise the description of the playlist's current item; if
      // both give nothing, listening_to with the app name. Example: now-playing text Song A and a
      // shareable uri u give the listening_to text for Song A, a space, then u.
      case R.id.share: {

        String subject = "";
        if (audioService != null && audioService.isTrackLoaded()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {
            subject = getString(R.string.listening_to, title);
          }

          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isShareableUrl()) {
            if (subject.length() > 0) {
              subject += " ";
            }
            subject += current.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          subject = describeTrack(playlist.getCurrentItem());
        }

        if (subject.length() == 0) {
          final String appName = ColorHelper.getAppName(this, appNameRes);
          subject = getString(R.string.listening_to, appName);
        }

        final String action = Intent.ACTION_SEND;
        Intent shareIntent = new Intent(action);
        final String type = "text/plain";
        shareIntent.setType(type);

        final String extra = Intent.EXTRA_TEXT;
        shareIntent.putExtra(extra, subject);

        startActivity(shareIntent);
        return true;
      }
      case R.id.shuffle_mode_off: {
        final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        final String shuffleMode1 = null;
        setShuffleModeAndNotify(shuffleMode, shuffleMode1);
        break;
      }
      case R.id.shuffle_mode_on: {
        final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
        final String repeatMode1 = null;
        setShuffleModeAndNotify(newMode, repeatMode1);
        break;
      }
      // Sends the service's stop action as a start command; nothing happens while the service is
      // not bound.
      case R.id.stop: {
        if (audioService != null) {
          final String action = audioService.getStopAction();
          Class<?> serviceClass = audioService.getClass();
          Context context = this;
          Intent intent = new Intent(action, null, context, serviceClass);
          startService(intent);
        }
        return true;
      }
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }
  //endregion

  //region List View Item Click
  private boolean isPlayingThisPlaylist() {
    // True only when the service and a playlist are both present and the service's playlist counts
    // as the same; most controls act on the service only in this case.
    return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Negative indexes such as RecyclerView.NO_POSITION are ignored.
   */
  @Override
  public final void onItemClick(int itemIndex) {
    if (itemIndex < 0) return;

    playTrack(itemIndex);

    final String eventName = getEventName();
    final String description = getActivityTitleForAnalytics();
  }

  /**
   * Marks the index current in the local playlist. If the adapter has an item at that index and
   * the service is present, the service gets this playlist and a play request for the index; with
   * no service the request is dropped, though the local index has already changed.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
    AudioItem item = null;
    if (playlistAdapter != null) {
      item = playlistAdapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      // Clears the service's startPosition and auto-resume before the request, as the pause, stop
      // and rewind menu paths also do.
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      final Class<?> serviceClass = audioService.getClass();
      Intent intent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
      final String key = SERVICE_EXTRA_TRACK_INDEX;
      intent.putExtra(key, index);
      startService(intent);

      // Clearing titleView makes updateControls treat the title as unset and write the new
      // now-playing text.
      titleView = null;
      // audioService can still be set after a disconnect cleared serviceBound; binding again with
      // the play intent restores the connection, and onServiceConnected then refreshes the
      // controls.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateControls();
      }
    }
  }
  //endregion

  //region Option Menu Helpers
  private SharedPreferences getPrefs() {
    // Opens the PREF_NAME file in private mode; used only for the shuffle and repeat modes.
    final String preferencesName = PREF_NAME;
    final int modePrivate = Context.MODE_PRIVATE;
    return getSharedPreferences(preferencesName, modePrivate);
  }

  /**
   * Applies the repeat mode to the service and the local playlist, updates the icon and stores the
   * mode name. commit writes synchronously on the calling thread. A null or empty toastText shows
   * nothing.
   */
  private void setRepeatModeAndNotify(Playlist.RepeatMode value, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(value);
    }

    if (playlist != null) {
      playlist.repeatMode = value;
    }

    updateRepeatIcon(value);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        final String key = PREF_REPEAT_MODE;
        final String value0 = value.name();
        editor.putString(key, value0);
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Sets the mode on the local playlist and reshuffles it when the mode is SHUFFLE, then does the
   * same for the service's playlist. The service copy is reshuffled only when isSameOrder reports
   * that its order differs from the local playlist; with no local playlist it is always
   * reshuffled.
   */
  private void setShuffleModeAndNotify(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    // The service playlist may be the same instance as the local one, after onServiceConnected
    // adopted it.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean needToShuffle = true;
        if (playlist != null) {
          needToShuffle = !servicePlaylist.isSameOrder(playlist);
        }
        if (needToShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {

        final String key = PREF_SHUFFLE_MODE;
        final String value = shuffleMode.name();
        editor.putString(key, value);
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * getStoredRepeatMode already falls back to OFF when nothing is stored, so the playlist, service
   * and OFF fallbacks here run only when no preferences object is available.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode value = getStoredRepeatMode();
    if (value == null) {
      if (playlist != null) {
        value = playlist.repeatMode;
      } else if (audioService != null) {
        value = audioService.getRepeatMode();
      } else {
        value = Playlist.RepeatMode.OFF;
      }
    }
    return value;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode value = getStoredShuffleMode();
    if (value == null) {
      if (playlist != null) {
        value = playlist.shuffleMode;
      } else if (audioService != null) {
        value = audioService.getShuffleMode();
      } else {
        value = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return value;
  }

  private Playlist.RepeatMode getStoredRepeatMode() {
    final SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String key = PREF_REPEAT_MODE;
      String defaultValue = Playlist.RepeatMode.OFF.name();
      String valueName = preferences.getString(key, defaultValue);
      // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
      return Playlist.RepeatMode.valueOf(valueName);
    }
    return null;
  }

  private Playlist.ShuffleMode getStoredShuffleMode() {
    final SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      final String key = PREF_SHUFFLE_MODE;
      final Playlist.ShuffleMode defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
      final String valueName = preferences.getString(key, defaultValue.name());
      return Playlist.ShuffleMode.valueOf(valueName);
    }
    return null;
  }

  /**
   * Scrolls to the row saved by saveListPosition, or row 0 if none was saved, using the activity's
   * own preferences file.
   */
  private void restoreListPosition() {
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      final String key0 = PREF_LIST_INDEX;
      final int value0 = 0;
      final int index = prefs.getInt(key0, value0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first completely visible row; with no fully visible row or an empty list the
   * manager returns NO_POSITION, which is stored as 0. With a playlist it also stores the playback
   * state name and the current index.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          final String key = PREF_LIST_INDEX;
          editor.putInt(key, index);
          if (playlist != null) {
            final String key1 = PREF_PLAYER_STATE;
            final String value2 = playlist.playbackState.name();
            editor.putString(key1, value2);

            final String key2 = PREF_CURRENT_TRACK;
            final int value3 = playlist.getCurrentIndex();
            editor.putInt(key2, value3);
          }
          editor.commit();
        }
      }
    }
  }
  //endregion

  //region List Item Context Menu

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    // Builds the long-press menu for a row and does nothing without a playlist or with an
    // out-of-range position. Each item's id is the row position. Track info needs an existing
    // item; ringtone needs a phone-capable device.
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(position)) {
      return;
    }
    final AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      final int groupId = MENU_GROUP_TRACK_INFO;
      final int itemId = position;
      final int stringId = R.string.audio_context_menu_track_info;
      menu.add(groupId, itemId, 0, stringId);
    } else {
      final int titleId = R.string.audio_context_menu_title;
      menu.setHeaderTitle(titleId);
    }
    if (ringtoneMenuEnabled) {
      if (isPhoneCapable()) {
        final int groupId = MENU_GROUP_RINGTONE;
        final int itemId = position;
        final int stringId = R.string.audio_context_menu_ringtone;
        menu.add(groupId, itemId, 0, stringId);
      }
    }
    if (notificationMenuEnabled) {
      final int groupId = MENU_GROUP_NOTIFICATION;
      final int itemId = position;
      final int stringId = R.string.audio_context_menu_notification_sound;
      menu.add(groupId, itemId, 0, stringId);
    }
    if (alarmMenuEnabled) {
      final int groupId = MENU_GROUP_ALARM_SOUND;
      final int itemId = position;
      final int stringId = R.string.audio_context_menu_alarm_sound;
      menu.add(groupId, itemId, 0, stringId);
    }
    if (shareMenuEnabled) {
      final int groupId = MENU_GROUP_SHARE;
      final int itemId = position;
      final int stringId = R.string.audio_context_menu_share;
      menu.add(groupId, itemId, 0, stringId);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {

    // The item id carries the track index and the group id the action. An id of -1 and unknown
    // groups go to the base class; each group handled here returns true.
    final int index = menuItem.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(menuItem);
    }
    final int menuGroup = menuItem.getGroupId();
    switch (menuGroup) {
      // Stores the item and opens the fetch dialog; onPrepareDialog starts the lookup for
      // pendingItem.
      case MENU_GROUP_TRACK_INFO: {
        if (playlist != null) {
          AudioItem contextItem = playlist.getItem(index);
          if (contextItem != null) {
            pendingItem = contextItem;
            showDialog(DIALOG_TRACK_FETCH);
          }
        }
        break;
      }
      case MENU_GROUP_RINGTONE: {
        if (ringtoneMenuEnabled) {
          // Write-settings access comes first: if it is already granted, go on to the storage
          // step; otherwise show the rationale leading to the system screen, and onActivityResult
          // resumes the flow.
          if (canWriteSettings()) {
            requestStoragePermission(PERMISSION_USE_AS_RINGTONE, index);
            break;
          }
          requestWriteSettingsPermission(PERMISSION_USE_AS_RINGTONE, index);
        }
        break;
      }
      case MENU_GROUP_NOTIFICATION: {
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(PERMISSION_USE_AS_NOTIFICATION, index);
            break;
          }
          requestWriteSettingsPermission(PERMISSION_USE_AS_NOTIFICATION, index);
        }
        break;
      }
      case MENU_GROUP_ALARM_SOUND: {
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(PERMISSION_USE_AS_ALARM_SOUND, index);
            break;
          }
          requestWriteSettingsPermission(PERMISSION_USE_AS_ALARM_SOUND, index);
        }
        break;
      }
      case MENU_GROUP_SHARE: {
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              String subject = describeTrack(trackItem);
              // describeTrack gives an empty string for an item with no title and no uri.
              if (subject.length() == 0) {
                final String appName = ColorHelper.getAppName(this, appNameRes);
                subject = getString(R.string.listening_to, appName);
              }

              intent = new Intent(Intent.ACTION_SEND);
              final String type = "text/plain";
              intent.setType(type);

              final String extra = Intent.EXTRA_TEXT;
              intent.putExtra(extra, subject);
            } else {
              final int stringId = R.string.error_could_not_get_selected_item;
              final int duration = Toast.LENGTH_LONG;
              Toast toast = Toast.makeText(this, stringId, duration);
              toast.show();
            }
          } else {
            final int stringId = R.string.error_no_playlist;
            final int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, stringId, duration);
            toast.show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      }
      // Starts a download that then plays the track. The play PendingIntent carries the track
      // index, player type, playlist id, the manager's action prefix, the title if any, and a
      // PendingIntent for loading the saved playlist file. Both take fresh request codes because
      // PendingIntents that differ only in extras would otherwise match an existing one and keep
      // its old extras.
      case MENU_GROUP_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          final AudioItem contextItem = playlist.getItem(index);
          // Missing, non-downloadable and live-stream items are ignored without a message.
          if (contextItem != null && contextItem.isDownloadable() && !contextItem.trackType.isLiveStream()) {
            int requestCode = RequestCodeGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = contextItem.title;
            Intent playIntent = new Intent("com.mivorio.dev804224.app910817.audio.action.PLAY",
                    null, this, AudioService.class);
            playIntent.putExtra(SERVICE_EXTRA_TRACK_INDEX, index);
            playIntent.putExtra(SERVICE_EXTRA_PLAYER_TYPE, 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio555788_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev804224.app910817.extra.TITLE", title);
            }
            Intent loadIntent = Audio555788_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // With the cache service bound the download starts directly; otherwise the same
              // request goes as a DOWNLOAD intent with autoplay set and the play PendingIntent
              // attached.
              if (cacheService != null) {
                cacheService.startDownload(contextItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev804224.app910817.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev804224.app910817.extra.FROM_URI", contextItem.uri);
                downloadIntent.putExtra("com.mivorio.dev804224.app910817.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev804224.app910817.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              final String eventName = getEventName();
              final String description = getActivityTitleForAnalytics();
            } else {
              final int stringId = R.string.error_unable_to_start_audio_service;
              Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
              toast.show();
            }
          }
        }
        break;
      }
      case MENU_GROUP_DOWNLOAD: {
        if (playlist != null) {
          final AudioItem contextItem = playlist.getItem(index);
          if (contextItem != null && contextItem.isDownloadable() && !contextItem.trackType.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(contextItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev804224.app910817.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev804224.app910817.extra.FROM_URI", contextItem.uri);
              downloadIntent.putExtra("com.mivorio.dev804224.app910817.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      }
      // Cancelling needs the bound cache service; there is no intent fallback here.
      case MENU_GROUP_CANCEL_DOWNLOAD: {
        if (playlist != null && cacheService != null) {
          final AudioItem contextItem = playlist.getItem(index);
          if (contextItem != null) {
            cacheService.cancelDownload(contextItem.uri);
          }
        }
        break;
      }
      case MENU_GROUP_PLAY:
      case MENU_GROUP_RESUME: {
        playTrack(index);

        final String eventName = getEventName();
        final String description = getActivityTitleForAnalytics();
        break;
      }
      // Pause and stop act only when the row is the current track of the playlist the service is
      // playing.
      case MENU_GROUP_PAUSE: {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          final Class<?> serviceClass = audioService.getClass();
          Intent intent = new Intent(audioService.getPauseAction(), null, this, serviceClass);
          startService(intent);
        }
        break;
      }
      case MENU_GROUP_STOP: {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          final Class<?> serviceClass = audioService.getClass();
          Intent intent = new Intent(audioService.getStopAction(), null, this, serviceClass);
          startService(intent);
        }
        break;
      }
      // If the row is the service's current track, seeks the player to 0 and also resets the
      // cached position when the cache service is bound; for any other row only the cached
      // position is reset, which needs the cache service. The list is redrawn only when something
      // changed.
      case MENU_GROUP_REWIND: {
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemPosition(playlist.getEntry(index), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setItemPosition(playlist.getEntry(index), 0);
            changed = true;
          }

          if (changed) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // With the cache service bound the cached file is deleted directly; otherwise a DELETE
      // intent goes to AudioCacheService.
      case MENU_GROUP_DELETE: {
        if (playlist != null) {
          final AudioItem contextItem = playlist.getItem(index);
          if (contextItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(contextItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.mivorio.dev804224.app910817.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev804224.app910817.extra.FROM_URI", contextItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }
  //endregion

  //region Ringtone/Notification Sound/Alarm Sound
  private void requestStoragePermission(int permissionType, int trackIndex) {

    // Records the action and track, then runs the action at once when storage write access is
    // granted. Otherwise it requests the permission, first showing a rationale dialog when the
    // system says one is due. The permission type is the request code, and
    // onRequestPermissionsResult finishes the action with pendingTrackIndex.
    pendingPermissionType = permissionType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, PERMISSION_WRITE)
            != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION_WRITE)) {
        String message = getString(R.string.file_save_permission_request);

        showPermissionRationale(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                final int count = 1;
                String[] permissions = new String[count];
                permissions[0] = PERMISSION_WRITE;
                // The stored pendingPermissionType serves as the request code.
                ActivityCompat.requestPermissions(Audio555788.this,
                        permissions, pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining or dismissing clears the pending action.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        final int count = 1;
        String[] permissions = new String[count];
        permissions[0] = PERMISSION_WRITE;
        ActivityCompat.requestPermissions(this, permissions, permissionType);
      }
    } else {
      // Unknown types do nothing, but the pending state is still cleared below.
      switch (permissionType) {
        case PERMISSION_USE_AS_RINGTONE:
          setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_USE_AS_NOTIFICATION:
          setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_USE_AS_ALARM_SOUND:
          setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the button id; back or an outside
   * tap goes to the cancel listener.
   */
  private void showPermissionRationale(String message,
                                       DialogInterface.OnClickListener clickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    final DialogInterface.OnClickListener clickHandler = clickListener;
    builder.setPositiveButton(android.R.string.ok, clickHandler);
    final DialogInterface.OnClickListener clickHandler1 = clickListener;
    builder.setNegativeButton(android.R.string.cancel, clickHandler1);
    final DialogInterface.OnCancelListener cancelHandler = cancelListener;
    builder.setOnCancelListener(cancelHandler);
    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Finishes the pending ringtone action when the first result is a grant; a denial or an empty
   * result array does nothing. Pending state is cleared for every request code, including codes
   * passed on to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_USE_AS_RINGTONE: {
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_USE_AS_NOTIFICATION: {
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_USE_AS_ALARM_SOUND: {
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Shows why access is needed, then opens the system write-settings screen for this package. The
   * result returns to onActivityResult under REQUEST_WRITE_SETTINGS, where canWriteSettings is
   * checked again and the result code is not used.
   */
  private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
    pendingPermissionType = permissionType;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionRationale(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // The package uri makes the settings screen show this app's entry.
            Uri packageUri = Uri.parse("package:com.mivorio.dev804224.app910817");
            Intent permissionIntent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(packageUri);
            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Below API 23 write-settings access needs no runtime grant, so it counts as granted; from API
   * 23 on Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    final int marshmallowApiLevel = Build.VERSION_CODES.M;
    return Build.VERSION.SDK_INT < marshmallowApiLevel ||
            Settings.System.canWrite(this);
  }
  //endregion

  //region Track Info
  void showTrackInfo(final AudioItem item, final Track track) {
    // Clears the pending state, then on the handler's thread closes the fetch dialog, fills the
    // fields from the item and track, resets the scroll and opens the info dialog.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_FETCH);
          applyTrackInfo(item, track);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * For a non-empty track the title gains the song title after two line breaks, and the shoutcast
   * text lists status, current and unique listeners, peak, maximum and bitrate, one per line; a
   * nonzero serverStatus reads as online. Example: item title Radio X with song title Tune gives
   * Radio X, a blank line, then Tune. A null or empty track keeps only the item title and an empty
   * shoutcast text.
   */
  private void applyTrackInfo(AudioItem item, Track track) {
    if (track != null && track != Track.empty()) {
      final String newLine = System.getProperty("line.separator");
      if (track.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + newLine + newLine + track.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = getString(track.serverStatus != 0 ? R.string.metadata_status_online :
              R.string.metadata_status_offline) + newLine +
              getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newLine +
              getString(R.string.metadata_peak_listeners, track.peakListeners) + newLine +
              getString(R.string.metadata_max_listeners, track.maxListeners) + newLine +
              getString(R.string.metadata_bitrate, track.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always set empty here, so their sections stay hidden.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the track-info fields before a new lookup fills them.
   */
  void clearTrackInfoFields() {
    trackInfoTitle = "";
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoShoutcast = "";
    trackInfoDescription = "";
  }

  /**
   * Fills the track-info view, if it exists, from the track-info fields.
   */
  void fillTrackInfoView() {
    // Does nothing unless the dialog is showing and its view exists. Each section, heading,
    // divider line and text, is shown when its field is non-empty and hidden with GONE otherwise.
    if (showingTrackInfo && trackInfoView != null) {
      TextView textView;
      final int titleId = R.id.title_text;
      textView = (TextView) trackInfoView.findViewById(titleId);
      if (textView != null) {
        // A null or empty title shows the track_has_no_title string instead.
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          textView.setText(trackInfoTitle);
        } else {
          final int noTitleId = R.string.track_has_no_title;
          String title = getString(noTitleId);
          textView.setText(title);
        }
      }

      final int artistHeadingId = R.id.artist_heading;
      View headingView;
      final int artistLineId = R.id.artist_line;
      View lineView;
      final int artistTextId = R.id.artist_text;
      textView = (TextView) trackInfoView.findViewById(artistTextId);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        headingView = trackInfoView.findViewById(artistHeadingId);
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        lineView = trackInfoView.findViewById(artistLineId);
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        headingView = trackInfoView.findViewById(artistHeadingId);
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        lineView = trackInfoView.findViewById(artistLineId);
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      final int albumHeadingId = R.id.album_heading;
      final int albumLineId = R.id.album_line;
      final int albumTextId = R.id.album_text;
      textView = (TextView) trackInfoView.findViewById(albumTextId);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        headingView = trackInfoView.findViewById(albumHeadingId);
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        lineView = trackInfoView.findViewById(albumLineId);
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        headingView = trackInfoView.findViewById(albumHeadingId);
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        lineView = trackInfoView.findViewById(albumLineId);
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      final int yearHeadingId = R.id.year_heading;
      final int yearLineId = R.id.year_line;
      final int yearTextId = R.id.year_text;
      textView = (TextView) trackInfoView.findViewById(yearTextId);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        headingView = trackInfoView.findViewById(yearHeadingId);
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        lineView = trackInfoView.findViewById(yearLineId);
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        headingView = trackInfoView.findViewById(yearHeadingId);
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        lineView = trackInfoView.findViewById(yearLineId);
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      final int shoutcastHeadingId = R.id.shoutcast_heading;
      final int shoutcastLineId = R.id.shoutcast_line;
      final int shoutcastTextId = R.id.shoutcast_text;
      textView = (TextView) trackInfoView.findViewById(shoutcastTextId);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        headingView = trackInfoView.findViewById(shoutcastHeadingId);
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        lineView = trackInfoView.findViewById(shoutcastLineId);
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        headingView = trackInfoView.findViewById(shoutcastHeadingId);
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        lineView = trackInfoView.findViewById(shoutcastLineId);
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        final int headingId = R.id.description_heading;
        headingView = trackInfoView.findViewById(headingId);
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }

        final int lineId = R.id.description_line;
        lineView = trackInfoView.findViewById(lineId);
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        final int textId = R.id.description_text;
        textView = (TextView) trackInfoView.findViewById(textId);
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          final int view = R.id.scrollview;
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(view);
          if (scrollView != null) {
            // The scroll is posted so it runs after the new text is laid out, when the scroll view
            // has content height; it is restored only in the branch with a description.
            final Runnable scrollRunnable = new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            };
            scrollView.post(scrollRunnable);
          }
        }
      } else {
        final int headingId = R.id.description_heading;
        headingView = trackInfoView.findViewById(headingId);
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }

        final int lineId = R.id.description_line;
        lineView = trackInfoView.findViewById(lineId);
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        final int textId = R.id.description_text;
        textView = (TextView) trackInfoView.findViewById(textId);
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Shows a new track's info from the top.
   */
  void scrollTrackInfoToTop() {
    trackInfoScrollY = 0;
    if (trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        scrollView.scrollTo(0, 0);
      }
    }
  }

  /**
   * False for a null url and for the url in lastFailedUrl; true otherwise, including whenever
   * lastFailedUrl is null.
   */
  private boolean isNewUrl(String url) {
    return url != null && !url.equals(lastFailedUrl);
  }
  //endregion

  //region Dialogs
  @Override
  protected Dialog onCreateDialog(int id) {
    // Builds a dialog the first time an id is shown; the managed-dialog API reuses it until
    // removeDialog. The info dialog inflates trackInfoView, which onPrepareDialog fills. The fetch
    // dialog is an indeterminate progress dialog whose cancel stops the lookup and removes the
    // dialog, so it is rebuilt next time.
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        Context context = this;
        final LayoutInflater inflater = LayoutInflater.from(context);
        final int layoutId = R.layout.audio_track_info;
        trackInfoView = inflater.inflate(layoutId, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(trackInfoView);
        final DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK and cancel both clear showingTrackInfo, so fillTrackInfoView stops writing and
            // onSaveInstanceState stops saving the scroll offset.
            showingTrackInfo = false;
          }
        };
        builder.setPositiveButton(android.R.string.ok, clickHandler);
        final DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };
        builder.setOnCancelListener(cancelHandler);
        dialog = builder.create();
        break;
      }
      case DIALOG_TRACK_FETCH: {
        final int stringId = R.string.getting_track_info;
        final boolean isIndeterminate = true;
        final DialogInterface.OnCancelListener onCancelListener;
        onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Acts only while a task is pending; once showTrackInfo has cleared pendingTask,
            // cancelling does not remove the dialog here.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_TRACK_FETCH);
            }
          }
        };
        Context context = this;
        ProgressDialog progressDialog = new ProgressDialog(context);
        dialog = progressDialog;
        String currentTrackInfo = getString(stringId);
        progressDialog.setMessage(currentTrackInfo);
        progressDialog.setIndeterminate(isIndeterminate);
        progressDialog.setOnCancelListener(onCancelListener);
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs each time showDialog opens a dialog. For the info dialog it fills the view. For the fetch
   * dialog it starts the lookup for pendingItem: a shoutcast query for live streams, an asset read
   * for bundled files, and a remote query otherwise, whose listener calls showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(final int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        fillTrackInfoView();
        break;
      }
      case DIALOG_TRACK_FETCH: {
        final AudioItem item = pendingItem;
        // With no pending item there is nothing to fetch, and the error task is posted to the
        // handler.
        if (item == null) {
          if (handler != null) {
            handler.post(new Audio555788TrackInfoErrorTask(this));
          }
          break;
        }
        // Live streams query shoutcast metadata unless their url matches the one stored in
        // lastFailedUrl. In that case the empty track is shown at once.
        if (item.trackType.isLiveStream()) {
          if (isNewUrl(item.uri)) {
            pendingItem = item;
            ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio555788PlaylistListener(this, item));
            pendingTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, Track.empty());
          }
          break;
        }

        pendingItem = item;
        MetadataTask.Listener listener = new MetadataTask.Listener() {
          @Override
          public void onMetadataLoaded(Track track) {
            showTrackInfo(item, track);
          }
        };
        // Asset items read their metadata from the packaged file; the playlist must be loaded
        // here, since its asset folder is read without a null check.
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(new Audio555788TrackInfoCallback(this, item));
          pendingTask = assetTask;
          try {
            String fileName = item.uri;
            String assetFolder = playlist.assetFolder;
            // Example: asset folder sounds and uri a.mp3 give sounds/a.mp3; a null or empty folder
            // leaves a.mp3.
            String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
            // openFd throws IOException for a missing asset or one stored compressed; the catch
            // clears the pending state and posts Audio555788ShowTrackInfoTask for the item.
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          } catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio555788ShowTrackInfoTask(this, item));
            }
          }
          break;
        }
        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
        pendingTask = remoteTask;
        remoteTask.execute(new String[]{item.uri});
        break;
      }
      default:
        break;
    }
  }
  //endregion

  //region Activity Result

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // After the write-settings screen, continues to the storage step if access is now granted and
    // both pending values are set; otherwise drops the pending action. Every request code also
    // reaches the base class.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          int permissionType = pendingPermissionType;
          int trackIndex = pendingTrackIndex;
          requestStoragePermission(permissionType, trackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  //endregion

  //region Ringtone
  private boolean isPhoneCapable() {
    // A missing TelephonyManager counts as capable; only a PHONE_TYPE_NONE report means no phone
    // radio.
    final String telephonyServiceName = Context.TELEPHONY_SERVICE;
    TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(telephonyServiceName);
    return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks in order: mounted storage, a loaded playlist, a valid item, not a live stream, and for
   * ringtones a phone radio; the first check that fails shows a toast. Otherwise the item, the
   * playlist's asset folder and the RingtoneManager type go to SetRingtoneService.
   */
  private void setRingtoneFromTrack(int trackIndex, int type) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          // The live-stream message names the chosen type through getRingtoneTypeLabel.
          if (item.trackType.isLiveStream()) {
            Context context = this;
            final int resId = R.string.unable_to_set_live_stream;
            final String label = getRingtoneTypeLabel(type);
            String message = getString(resId, label);
            final int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, message, duration);
            toast.show();
          } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Context context = this;
            final int ringtoneUnavailableId = R.string.unable_to_set_ringtone_on_wifi;
            final int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, ringtoneUnavailableId, duration);
            toast.show();
          } else {
            Class<?> serviceClass = SetRingtoneService.class;
            Context context = this;
            Intent intent = new Intent(context, serviceClass);

            final String itemKey = "com.mivorio.dev804224.app910817.SetRingtoneService.AUDIO_ITEM";
            final Parcelable parcelable = item;
            intent.putExtra(itemKey, parcelable);

            final String folderKey = "com.mivorio.dev804224.app910817.SetRingtoneService.AUDIO_FOLDER";
            final String assetFolder = playlist.assetFolder;
            intent.putExtra(folderKey, assetFolder);

            final String typeKey = "com.mivorio.dev804224.app910817.SetRingtoneService.RINGTONE_TYPE";
            final int ringtoneType = type;
            intent.putExtra(typeKey, ringtoneType);

            startService(intent);
          }
        } else {
          final int stringId = R.string.error_could_not_get_selected_item;
          final int duration = Toast.LENGTH_LONG;
          Toast toast = Toast.makeText(this, stringId, duration);
          toast.show();
        }
      } else {
        final int stringId = R.string.error_no_playlist;
        final int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(this, stringId, duration);
        toast.show();
      }
    } else {
      Context context = this;
      final int noStorageId = R.string.unable_to_set_no_external_storage;
      final String label = getRingtoneTypeLabel(type);
      final String message = getString(noStorageId, label);
      final int duration = Toast.LENGTH_LONG;
      final Toast toast = Toast.makeText(context, message, duration);
      toast.show();
    }
  }

  /**
   * Maps the three RingtoneManager types used here to their labels; any other type throws
   * IllegalArgumentException.
   */
  @NonNull
  private String getRingtoneTypeLabel(int type) {
    String typeLabel = "";
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        final int ringtoneId = R.string.ringtone;
        typeLabel = getString(ringtoneId);
        break;
      case RingtoneManager.TYPE_NOTIFICATION: {
        final int notificationId = R.string.notification_sound;
        typeLabel = getString(notificationId);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        final int alarmId = R.string.alarm_sound;
        typeLabel = getString(alarmId);
        break;
      }
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return typeLabel;
  }

  /**
   * True only when external storage reports MEDIA_MOUNTED; read-only and unmounted states give
   * false.
   */
  private static boolean isStorageMounted() {
    final String state = Environment.getExternalStorageState();
    final String mounted = Environment.MEDIA_MOUNTED;
    return mounted.equals(state);
  }

  /**
   * Builds the share text for an item: its title, then artist, album and year in parentheses for
   * those present, then the uri if the item is shareable. An untitled item falls back to its uri.
   * Example: title T, artist A, no album, year Y and a shareable uri u give T (A, Y) u, which is
   * then wrapped in listening_to.
   */
  private String describeTrack(AudioItem item) {
    String description = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // With none of artist, album or year present, the title stays without parentheses.
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          title = details + ")";
        }
        // In this branch the title is non-empty, so a shareable uri is always preceded by a space.
        description = item.isShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          description = item.uri;
        }
      }
    }
    // A non-empty result is wrapped in the listening-to string; an item with no title and no uri
    // gives an empty string.
    return description.length() > 0 ? getString(R.string.listening_to, description) : description;
  }
  //endregion

  //region Player Controls
  @Override
  public void onClick(View view) {
    // Handles the control buttons. Play gives this playlist to the service and plays its current
    // index, or 0 with no playlist; pause and stop send the service's actions. Prev and next go to
    // the service when it plays this playlist, otherwise they move only the local selection. The
    // indicators flip shuffle between sequential and shuffle and cycle repeat through OFF,
    // ONE_TRACK and ALL_TRACKS.
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // getCurrentIndex can be -1 when no track is current, and that value is sent as is.
        intent.putExtra(SERVICE_EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra(SERVICE_EXTRA_PLAYER_TYPE, 0);
        startService(intent);

        final String eventName = getEventName();
        final String description = getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // Without the service on this playlist, prev and next only change the local current index
      // and redraw the list; with no playlist either, an error toast appears.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.moveToNext(Playlist.AdvanceType.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL turns shuffle off.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleModeAndNotify(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleModeAndNotify(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF, each with
      // its own toast.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatModeAndNotify(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatModeAndNotify(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatModeAndNotify(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Looks up the seek bar again and returns if the layout has none. When the service plays this
   * playlist it enables seeking, sets range, position, times, title and play/pause, and restarts
   * progressUpdater while playing. Otherwise it resets the bar and times to 0:00, shows no_track,
   * stops the blink and redraws the list.
   */
  private void updateControls() {

    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService != null && isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);

      if (audioService.isTrackLoaded()) {
        seekBar.setMax(audioService.getDuration());

        // Now-playing text replaces the title only when no title view is cached, no text is set,
        // or the title still reads no_track, so a status set by a receiver is kept.
        if (titleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
          setStatusText(audioService.getNowPlayingText());
        }
        final int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setTimeCurrent(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(0);
          setTimeCurrent("0:00");
        }

        final int duration = audioService.getDuration();
        if (duration != -1) {
          setTimeTotal(TimeFormatter.format(duration));
        } else {
          setTimeTotal("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }

      // A new listener is attached on each update. Only user drags seek, and only while the
      // service plays this playlist, but the time label follows any user drag while the service is
      // bound.
      SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setTimeCurrent(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

      };
      seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

      boolean isPlaying = audioService.isPlaying();
      setPlayPauseVisible(isPlaying);
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayPauseVisible(false);
      setTimeCurrent("0:00");
      setTimeTotal("0:00");
      setStatusText(getString(R.string.no_track));
      stopBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the playlist manager to load PLAYLIST_FILENAME, passing maxAgeMillis as the age extra.
   * PlaylistManagerReceiver handles the answer, falling back to expandPlaylist on
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistAsync(long maxAgeMillis) {
    final String action = "com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.action.LOAD";
    Class<?> managerClass = Audio555788_PlaylistManager.class;
    Intent intent = new Intent(action, null, this, managerClass);
    final String extraId = "com.mivorio.dev804224.app910817.PlaylistManager.extra.FILENAME";
    final String value1 = PLAYLIST_FILENAME;
    intent.putExtra(extraId, value1);
    final String maxAgeExtraId = "com.mivorio.dev804224.app910817.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final long value2 = maxAgeMillis;
    intent.putExtra(maxAgeExtraId, value2);
    startService(intent);
  }

  /**
   * The playlist travels through the manager's static current playlist rather than the intent, so
   * it must be set before startService.
   */
  private void savePlaylist() {
    final String action = "com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.action.SAVE";
    Class<?> managerClass = Audio555788_PlaylistManager.class;
    Intent intent = new Intent(action, null, this, managerClass);
    intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio555788_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Pause shows instead of play only when isPlaying is true and the service plays this playlist;
   * whenever both buttons are found, exactly one of them is visible.
   */
  private void setPlayPauseVisible(boolean isPlaying) {
    boolean showPause = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      final int id = R.id.play;
      playButton = (ImageButton) findViewById(id);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        final int visibility = View.VISIBLE;
        playButton.setVisibility(visibility);
      }
    }
    if (pauseButton == null) {
      final int id = R.id.pause;
      pauseButton = (ImageButton) findViewById(id);
    }
    if (pauseButton != null) {
      if (showPause) {
        final int visibility = View.VISIBLE;
        pauseButton.setVisibility(visibility);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Expands the refresh action view; if the menu is not built yet, startProgressWhenReady is set
   * so onCreateOptionsMenu expands it later.
   */
  private void expandRefreshItem() {
    if (refreshItem != null) {
      final MenuItem currentItem = refreshItem;
      android.support.v4.view.MenuItemCompat.expandActionView(currentItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * startProgressWhenReady is cleared even without a menu, so a pending expand request is dropped.
   */
  private void collapseRefreshItem() {
    if (refreshItem != null) {
      final MenuItem currentItem = refreshItem;
      android.support.v4.view.MenuItemCompat.collapseActionView(currentItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * SEQUENTIAL and unknown modes show the shuffle icon in the secondary tint; SHUFFLE keeps the
   * current image and tints it with the primary color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      switch (shuffleMode) {
        case SEQUENTIAL: {
          Resources resources = getResources();
          final int shuffleIconId = R.drawable.ic_shuffle_black_24dp;
          Drawable drawable = resources.getDrawable(shuffleIconId);
          imageView.setImageDrawable(drawable);
          final int imageColor = secondaryTint;
          final PorterDuff.Mode shuffleFilterMode = PorterDuff.Mode.SRC_IN;
          imageView.setColorFilter(imageColor, shuffleFilterMode);
          break;
        }
        case SHUFFLE: {
          final int imageColor = primaryTint;
          final PorterDuff.Mode shuffleFilterMode = PorterDuff.Mode.SRC_IN;
          imageView.setColorFilter(imageColor, shuffleFilterMode);
          break;
        }
        default:
          Resources resources0 = getResources();
          final int shuffleIconId0 = R.drawable.ic_shuffle_black_24dp;
          Drawable drawable0 = resources0.getDrawable(shuffleIconId0);
          imageView.setImageDrawable(drawable0);
          final int imageColor0 = secondaryTint;
          final PorterDuff.Mode shuffleFilterMode0 = PorterDuff.Mode.SRC_IN;
          imageView.setColorFilter(imageColor0, shuffleFilterMode0);
          break;
      }
    }
  }

  /**
   * OFF shows the repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the repeat icon, both ending with the primary tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          Resources resources = getResources();
          final int repeatIconId1 = R.drawable.ic_repeat_black_24dp;
          Drawable drawable = resources.getDrawable(repeatIconId1);
          imageView.setImageDrawable(drawable);
          final int imageColor0 = secondaryTint;
          final PorterDuff.Mode mode0 = PorterDuff.Mode.SRC_IN;
          imageView.setColorFilter(imageColor0, mode0);
          break;
        case ONE_TRACK:
          Resources resources1 = getResources();
          final int repeatIconId2 = R.drawable.ic_repeat_one_black_24dp;
          Drawable drawable1 = resources1.getDrawable(repeatIconId2);
          imageView.setImageDrawable(drawable1);
          final int imageColor1 = primaryTint;
          final PorterDuff.Mode mode1 = PorterDuff.Mode.SRC_IN;
          imageView.setColorFilter(imageColor1, mode1);
          break;
        case ALL_TRACKS:
          Resources resources2 = getResources();
          final int repeatIconId3 = R.drawable.ic_repeat_black_24dp;
          Drawable drawable2 = resources2.getDrawable(repeatIconId3);
          imageView.setImageDrawable(drawable2);
          int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          imageView.setColorFilter(color);
          final int imageColor2 = primaryTint;
          final PorterDuff.Mode mode3 = PorterDuff.Mode.SRC_IN;
          imageView.setColorFilter(imageColor2, mode3);
          break;
        default:
          Resources resources3 = getResources();
          final int repeatIconId4 = R.drawable.ic_repeat_black_24dp;
          Drawable drawable3 = resources3.getDrawable(repeatIconId4);
          imageView.setImageDrawable(drawable3);
          final int imageColor3 = secondaryTint;
          final PorterDuff.Mode mode4 = PorterDuff.Mode.SRC_IN;
          imageView.setColorFilter(imageColor3, mode4);
          break;
      }
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  //endregion

  //region Play List Logic
  private void showToast(String text) {
    // Creates one short toast on first use and then reuses it, changing its text and showing it
    // again; null or empty text shows nothing.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        final int length = Toast.LENGTH_SHORT;
        toast = Toast.makeText(this, "", length);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Looks the label up once and caches it; does nothing if the layout has no such view.
   */
  private void setTimeTotal(String timeText) {
    if (totalTimeView == null) {
      final int totalTimeId = R.id.time_total;
      totalTimeView = (TextView) findViewById(totalTimeId);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  private void setTimeCurrent(String timeText) {
    if (currentTimeView == null) {
      final int currentTimeId = R.id.time_current;
      currentTimeView = (TextView) findViewById(currentTimeId);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * The text is kept in statusText even when no title view exists, so it can still be saved and
   * compared later.
   */
  private void setStatusText(String status) {
    statusText = status;
    if (titleView == null) {
      final int titleViewId = R.id.track_title;
      titleView = (TextView) findViewById(titleViewId);
    }
    if (titleView != null) {
      titleView.setText(status);
    }
  }

  /**
   * Stops blinking and forces the time label visible so it is not left hidden mid-blink; nothing
   * happens until the time view has been looked up.
   */
  private void stopBlink() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.stop();
      final int visibility = View.VISIBLE;
      currentTimeView.setVisibility(visibility);
    }
  }

  private void startBlink() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  /**
   * Finds the seek bar if needed, then zeroes it and the current-time label.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeCurrent("0:00");
  }

  /**
   * True only when the cache service is bound and a file with that name exists in its cache
   * directory; a null or empty name returns false without touching the disk.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCacheDirectory() + "/" + fileName).exists();
  }

  // Hands the given playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.verifyState();
        // When the service already holds the activity's current playlist instance, no index
        // mapping is done; a different playlist that is not the same as newPlaylist leaves the
        // service untouched.
        if (!servicePlaylist.isSameObject(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          // If the service's index does not hold its current item, the item is searched in
          // newPlaylist, first as an item and then by uri. Example: service index 4 holding the
          // playing item keeps 4; if index 4 holds another item and the playing one sits at 2 in
          // newPlaylist, 2 is used.
          if (currentIndex == -1
                  || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              currentIndex = newPlaylist.indexOf(item);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOf(item.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An out-of-range index, including -1, leaves newPlaylist's own current index.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The service's playback state is copied onto the playlist it is about to receive.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }
  //endregion

  //region Cache Sync Task
  private void startCacheSync() {
    // Cancels any running sync before starting a new one, so only the latest sync redraws the
    // list.
    if (cacheTask != null) {
      cacheTask.cancel(true);
    }
    final CacheSyncTask task = new CacheSyncTask();
    task.activity = this;
    cacheTask = task;
    task.execute();
  }

  /**
   * Reconciles each track's cache record with the files on disk and with the player's state, off
   * the UI thread, then redraws the list if anything changed. It reads the activity's fields
   * directly, so activity must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

    /**
     * Set by startCacheSync before execute; doInBackground and onPostExecute read it without a
     * null check.
     */
    Audio555788 activity;

    /**
     * Runs on the UI thread; the isCancelled check skips the redraw for a sync replaced by
     * startCacheSync or cancelled in onStop.
     */
    @Override
    protected void onPostExecute(Boolean wereChanges) {
      if (!isCancelled() && wereChanges && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * With the player bound, for each track: a cached record is marked uncached when caching is
     * off or its file is gone; a DOWNLOADED record becomes cached if its file exists, else NONE; a
     * QUEUED record starts downloading when allowed; PLAYING or STREAMING on a non-current track
     * becomes STOPPED; the current track takes STREAMING, PLAYING or PAUSED from the player.
     * Without the player only the first two checks run.
     */
    @Override
    protected Boolean doInBackground(Object... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        final boolean cacheEnabled = CacheSettings.isEnabled();
        final boolean downloadAllowed = CacheSettings.isDownloadAllowed();

        if (activity.audioService != null) {
          boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, currentTrack is AudioItem.empty(), and
          // isSameTrack against it decides which rows count as current.
          AudioItem currentTrack = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          final int trackCount = activity.playlist.size();
          changed = false;
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String sourceUri = item.uri;
              // The current-track check uses the service's current item, not the playlist's
              // current index.
              boolean trackIsCurrent = item.isSameTrack(currentTrack);
              if (activity.cacheService.containsItem(sourceUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                if (cacheItem.isCached) {
                  // A cached record survives only with caching enabled and its file present in the
                  // cache directory.
                  if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemCached(sourceUri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemCached(sourceUri, true);
                  } else {
                    activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheItemStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheItemStatus status = cacheItem.status;
                // Queued items are downloaded only when CacheSettings allows it; live streams and
                // non-downloadable items stay queued.
                if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if ((status == CacheItem.CacheItemStatus.PLAYING
                        || status == CacheItem.CacheItemStatus.STREAMING) && (!activePlaylist || !trackIsCurrent)) {
                  activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheItemStatus.STOPPED);
                  changed = true;
                }
              }
              // The current track's status is set on every pass, whether or not it has a cache
              // record.
              if (activePlaylist && trackIsCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheItemStatus.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheItemStatus.PLAYING);
                  }
                } else {
                  // A current track that is neither playing nor paused keeps its status and does
                  // not count as a change.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheItemStatus.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // Without the player, only cached and downloaded records are checked against the files
          // on disk.
          final int trackCount = activity.playlist.size();
          changed = false;
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String sourceUri = item.uri;
              if (activity.cacheService.containsItem(sourceUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                if (cacheItem.isCached) {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemCached(sourceUri, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemCached(sourceUri, true);
                  } else {
                    activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheItemStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
    }
  }
  //endregion

  //region Services and Receivers
  private ServiceConnection playerConnection = new ServiceConnection() {

    // Takes the service from the binder and refreshes the controls, starting the blink if this
    // playlist is paused. With a playlist loaded, it adopts the service's non-empty playlist when
    // it is the same one, so both share one instance, or hands the service the local playlist when
    // the service has none or an empty one. A pending autoPlayTrack, or track 0 when playOnConnect
    // is set, is then played, and the mode icons are refreshed.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      updateControls();

      // isPlayingThisPlaylist compares against the local playlist as it was before the adoption
      // below.
      if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }

      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();

        // A different non-empty playlist already in the service is left alone, and the activity
        // keeps its own.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;

            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
              listAdapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service receives the activity's playlist only when it holds none or an empty one.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // autoPlayTrack takes priority over playOnConnect, and both are cleared after playing.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playOnConnect = false;
        } else if (playOnConnect) {
          playTrack(0);
          playOnConnect = false;
        }
      }

      updateModeIcons();
    }

    // Only serviceBound clears; audioService keeps the old reference and serviceBinding stays
    // true, so onStart does not bind again, while playTrack does.
    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Selects the shared cache file, merges this screen's cache file into it, and starts a sync
    // now that a cache service is available.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceReference.get();

      cacheBound = true;

      cacheService.selectCache("audio_cache.dat");
      cacheService.loadAndMerge(CACHE_FILENAME);
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      playlistLoader = null;
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.mivorio.dev804224.app910817.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }

      if ("com.mivorio.dev804224.app910817.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  /**
   * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
   * playlist, reapply the stored modes, sync it into the service and refresh the list and icons;
   * LOADED also re-saves and refreshes the controls, and EXPANDED collapses the refresh item.
   * NOT_LOADED starts an expansion. An ERROR with ERROR_EXPANDING collapses the refresh item.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Decided before the local playlist is replaced: the service is updated only when it is
        // present and holds no playlist or one that is the same as the old local playlist.
        boolean updateService = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio555788_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The loaded playlist's own modes are overwritten with the stored ones read just above.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshTrackList();
          updateModeIcons();
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateControls();
          if (audioService != null && isPlayingThisPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
        return;
      }

      // With no saved playlist to load, the playlist is rebuilt from the resource arrays.
      if ("com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }

      if ("com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean updateService = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio555788_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshTrackList();
          updateModeIcons();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        collapseRefreshItem();
        return;
      }

      if ("com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }

      // Saving and loading errors end here without a message; only an expansion error changes the
      // screen.
      if ("com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.broadcast.ERROR".equals(action)) {

        String statusCode = intent.getStringExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.STATUS");
        if (statusCode != null) {
          // valueOf throws IllegalArgumentException for a status string that is not a
          // PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

          switch (status) {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              collapseRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors AudioService broadcasts in the controls and ignores them all unless the service plays
   * this playlist. STATE_CHANGED sets buttons, blink and progress per state and redraws the list;
   * POSITION_CHANGED moves the bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
   * a non-null message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // This check also covers an unbound service or a missing playlist, both of which make it
      // false.
      if (!isPlayingThisPlaylist()) return;

      if ("com.mivorio.dev804224.app910817.broadcast.STATE_CHANGED".equals(action)) {
        String intentState = intent.getStringExtra("com.mivorio.dev804224.app910817.extra.STATE");
        intent.getIntExtra(SERVICE_EXTRA_PLAYER_TYPE, 0);
        // valueOf throws NullPointerException when the STATE extra is missing and
        // IllegalArgumentException when it is not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intentState);
        switch (state) {
          // Preparing already shows pause and zeroes the progress before playback starts.
          case Preparing:
            if (audioService != null) {
              setStatusText(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");
            break;
          // Stopped blanks the title unless it already reads no_track.
          case Stopped:
            resetProgress();
            setPlayPauseVisible(false);
            stopBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setStatusText("");
            }
            break;
          // Playing refreshes all controls, which also restarts the progress updates.
          case Playing:
            updateControls();
            setPlayPauseVisible(true);
            stopBlink();
            break;
          // Paused shows play and blinks the current time.
          case Paused:
            setPlayPauseVisible(false);
            startBlink();
            break;
          default:
            break;
        }

        // The list is redrawn after every state change so each row can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      // Position is taken from the SEEK_POSITION extra, defaulting to 0.
      if ("com.mivorio.dev804224.app910817.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int intentSeekPosition =
                  intent.getIntExtra("com.mivorio.dev804224.app910817.extra.SEEK_POSITION", 0);
          seekBar.setProgress(intentSeekPosition);
          setTimeCurrent(TimeFormatter.format(intentSeekPosition));
        }
        return;
      }

      if ("com.mivorio.dev804224.app910817.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev804224.app910817.extra.NOW_PLAYING_TEXT");
        // Null or empty now-playing text shows no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          // Non-empty text that arrives while stopped is shown blank, as in the Stopped case,
          // unless the title already reads no_track.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setStatusText(nowPlayingText);
        return;
      }

      if ("com.mivorio.dev804224.app910817.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }

      // A null error message leaves the title unchanged.
      if ("com.mivorio.dev804224.app910817.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev804224.app910817.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }
  //endregion
}
