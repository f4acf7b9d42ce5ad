/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with download state kept by a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or requested from Audio555803_PlaylistManager, which loads, expands or saves it
 * in the background and answers by local broadcast. The `playlist` field is the shared state: it
 * is handed to the service, replaced by the service's equivalent instance or by the manager's
 * result, and read by the adapter, menus and CacheSyncTask. onStart binds both services and
 * registers three receivers, and onStop releases them in a matching order, so every callback that
 * uses `playerService` or `cacheService` checks for null. Context-menu actions cover track info
 * (loaded by async metadata tasks into a managed dialog), sharing, downloads and setting a track
 * as a ringtone, notification or alarm sound through a two-step permission flow.
 */
package com.mivorio.dev804224.app910817;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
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
 * Activity to display the playlist items in a list.
 */

public class Audio555803 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * fixed key "material" to decide whether a parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Set in onCreate, before onStart registers the three receivers with it; onStop unregisters
     * them through the same instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Group ids for context-menu entries. onCreateContextMenu stores the track position as the
     * item id, so onContextItemSelected picks the action from the group id alone; each value must
     * stay distinct from the others or two actions would share one case.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * -1 means the application-name resource has not been looked up yet; onCreate resolves it once
     * through ColorHelper, and the share actions use it for the fallback text when a track gives
     * nothing to share.
     */
    int appNameRes = -1;
    /**
     * Holds PERM_RINGTONE, PERM_NOTIF or PERM_ALARM while a permission dialog, system permission
     * request or write-settings screen is pending, and -1 otherwise. Dialog listeners and
     * onActivityResult read it back, because those callbacks receive no track or action of their
     * own.
     */
    private int pendingRequestCode = -1;

    /**
     * The track index for a pending permission action.
     */
    private int pendingTrackIndex = -1;

    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view could not be found.
     * It is saved and restored across recreation, and comparisons with the no_track string decide
     * whether a new now-playing text may replace it.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist shown in the list. It is null until built from resources or delivered by the
     * playlist manager, and may be swapped for the service's own equivalent instance in
     * onServiceConnected, so every user checks it for null first.
     */
    private Playlist playlist;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private ImageButton pauseButton;
    private ImageButton playButton;

    private Toast toast = null;

    /**
     * Both colors start at the same fixed value and are replaced by applyColors. accentColor tints
     * the transport buttons, the title and the time labels, and marks shuffle or repeat as on;
     * tintColor colors the shuffle and repeat indicators when they are off.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * The dark swatch color from the toolbar, used as the controls' background once
     * onToolbarSwatchReady delivers one other than -1.
     */
    private int swatchColor;

    /**
     * Looked up again by each refreshPlaybackUi call and cleared in onStop, so a stale view from a
     * stopped activity is not updated by the ticker or by broadcasts.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTrackTitle. It is reset to null in onStop and after playTrackAt
     * starts a track; refreshPlaybackUi treats a null titleView as a reason to take the title from
     * the service again.
     */
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Permission request codes
     */
    private static final int PERM_RINGTONE = 1;
    /**
     * The PERM_* values serve both as pendingRequestCode and as the request code of
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can map a result back to
     * the sound type.
     */
    private static final int PERM_NOTIF = 2;
    private static final int PERM_ALARM = 3;
    /**
     * Ids for the managed dialogs of showDialog; they share no namespace with the permission
     * codes, so PERM_NOTIF and DIALOG_TRACK_INFO having the same value does not clash.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult only reacts to this
     * value.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys in the activity's audio preferences file. Each stores the enum's name(), which
     * readSavedRepeatMode and readSavedShuffleMode turn back with valueOf, so renaming an enum
     * constant would make a stored value throw IllegalArgumentException.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * The refresh action item, found in onCreateOptionsMenu only when needRefresh is true and null
     * otherwise; startRefreshAnimation defers through startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Track-info dialog state. fillTrackInfo writes these fields, fillTrackInfoView copies them
     * into the dialog, and onSaveInstanceState and onCreate carry them across recreation together
     * with the scroll offset of the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is on screen; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Set when the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and restored from saved state.
     */
    private boolean needRefresh;
    /**
     * True when the playlist has to come from the playlist manager rather than straight from
     * resources; it gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the playlist are present;
     * every path that acts on it clears it.
     */
    private boolean autoPlayPending;
    /**
     * The dialog content inflated in onCreateDialog; null until the track-info dialog is first
     * created.
     */
    private View trackInfoView;

    /**
     * Obtained from the binder's serviceReference in onServiceConnected, so it may be null, and
     * cleared in onDestroy.
     */
    private AudioService playerService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, which keeps one binding per start.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Initially the result of bindService, then set again when the connection arrives; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;

    /**
     * At most one cache sync runs from this activity: startCacheSync cancels the previous task
     * before starting a new one, and onStop cancels the last.
     */
    private Audio555803.CacheSyncTask cacheTask;
    /**
     * The metadata lookup in flight and its track. pendingTrackItem is parcelled into the saved
     * state, so after recreation onPrepareDialog for the progress dialog still finds the item to
     * look up.
     */
    MetadataTask pendingTask;
    AudioItem pendingTrackItem;
    /**
     * A live-stream URL that isNewUrl treats as already tried; it is saved under the
     * "LastBad7Html" key, and volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastFailedUrl;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Gates for the context-menu entries; onCreateContextMenu adds an entry only when its flag is
     * true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Phase of the current-time blink; the blinker's runnable shows the view when it is true and
     * hides it when it is false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posts from metadata callbacks run on the
     * UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed either in
     * onServiceConnected or in refreshPlaylistView, whichever first has both a service and a
     * playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * onStop unregisters it and sets it to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reconciles the activity with the playback service when the binding connects: the UI is
     * refreshed, then the two playlists are matched, then any pending auto-play starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // The service is paused on this playlist, so the time label blinks to show the paused
            // state.
            if (playerService != null && isPlayingCurrentPlaylist()
                    && playerService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist equivalent to ours, the activity
            // adopts the service's instance so both see the same current index and order. If the
            // service holds nothing, it is given ours. A different non-empty playlist in the
            // service is left alone and the local one stays.
            if (playlist != null && playerService != null) {
                Playlist serviceList = playerService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        playerService.startPosition = 0;
                        // startPosition 0 and auto-resume off are set whenever this activity hands
                        // or adopts a playlist, so playback starts from the beginning of a track
                        // rather than from a stored offset.
                        playerService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoResume(false);
                }

                // An explicit track from the intent wins over autoPlayPending; both are cleared
                // here so the later refreshPlaylistView does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; playerService keeps its last value and serviceBinding
            // stays set, so onStart will not bind again until onStop unbinds.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, one cache file is selected and the activity's own file is
     * loaded and merged; the sync starts only after both calls because CacheSyncTask reads
     * cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio555803_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService is kept here and only cleared in onStop.
            cacheBound = false;
            cacheListener = null;
        }
    };

    private AudioCacheListener cacheListener;
    private AudioCacheService cacheService;

    /**
     * Each run flips the current-time label between visible and invisible. blinkVisible starts
     * false, so the first tick hides the label and the second shows it again; stopBlinking forces
     * it visible when blinking ends.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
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
     * Updates the seek bar and elapsed time once per second. It reschedules itself on the seek bar
     * only while the service is playing, so ticking stops after a pause or stop and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int pos = playerService.getCurrentPosition();
                    // -1 means the service has no position; the bar still gets -1, which the
                    // SeekBar clamps to its minimum, and the label is reset to "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Delegates to the shared helper with this activity and the fixed key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio555803_activity_title);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * An empty override, so the superclass hook is not run when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio555803_activity_title);

        // The player controls are inflated from a ViewStub. With NO_ID the inflated view keeps the
        // id from its own layout, and the stub is hidden if inflation gives nothing.
        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updateControlVisibility toggles them on
        // every state change; it repeats the same lazy lookup when the fields are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // All transport and mode buttons share this activity as click listener; onClick tells them
        // apart by view id.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout manager is kept in a field because saveListState and restoreListPosition use
        // it to save and restore the first visible row.
        recycler = (RecyclerView) this.findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = ColorHelper.getAppNameResId(this);
        }

        // restoringTrackInfo becomes true when the dialog was showing or a lookup was in progress;
        // it then forces a fresh playlist load instead of accepting a cached one.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState; a missing key gives
            // null, false or the default 0.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written straight into the title view so it shows before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is requested from it and
        // arrives later through PlaylistManagerReceiver, while a plain playlist is built here from
        // resource arrays and shown at once. When the manager is busy, the activity waits for its
        // broadcast and leaves playlist null.
        if (!Audio555803_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555803_track_types,
                    R.array.Audio555803_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // A cached playlist up to one day old is accepted unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Built with the same id, expansion mode, modes and activity class name as in
                // expandPlaylist, so both paths describe the same playlist.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio555803/playlist_4";

                final Playlist.PlaylistExpander configured = expander
                        .fromResources(this, R.array.Audio555803_track_files, R.array.Audio555803_track_titles,
                                R.array.Audio555803_track_descriptions, R.array.Audio555803_track_types);
                configured.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode prefer the stored preferences, so the new
                // playlist starts in the modes the user last chose.
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.activityClassName = getClass().getName();
                playlist = configured.build();
                refreshPlaylistView();
            }
        } else {
            // With saved state the flags were restored above; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio555803_track_types,
                        R.array.Audio555803_track_files);
            }

            // Shows the refresh animation while the manager is still expanding, which is deferred
            // through startProgressWhenReady because the menu does not exist yet.
            if (Audio555803_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded as lastRotation.
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to take the accent from the toolbar theme.
        applyColors(-1);
    }

    /**
     * color -1 means no color was given: the accent then comes from the toolbar theme's primary
     * color and keeps its previous value if the theme attribute does not resolve. tintColor starts
     * as the accent and is replaced by the theme's secondary color when the theme resolves. For
     * example, applyColors(-1) with no toolbar_theme attribute leaves both colors unchanged.
     */
    private void applyColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveToolbarTheme(this, themeId));
            }
        } else {
            this.accentColor = color;
        }
        tintColor = this.accentColor;

        // The theme is resolved again here because the first lookup only ran on the -1 branch; the
        // tint is computed for both branches.
        final int themeId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveToolbarTheme(this, themeId), this.accentColor);
        }

        // Transport buttons and time and title labels get the accent; the shuffle and repeat
        // indicators get the tint, which updateShuffleIcon and updateRepeatIcon switch to the
        // accent when a mode is on.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(this.accentColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(this.accentColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(this.accentColor);
        }
    }

    /**
     * A darkColor of -1 means no swatch, so the controls keep their background; lightColor is
     * passed on as is, and -1 there falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int darkColor, final int lightColor) {
        if (darkColor != -1) {
            swatchColor = darkColor;

            final LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }

        applyColors(lightColor);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding, receivers and the UI refresh are set up here and undone in onStop, so they match
     * the visible lifetime of the activity.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart, or playTrackAt, does not
        // bind twice before the connection arrives.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent svc = new Intent("com.mivorio.dev804224.app910817.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is sent with the start action; the same value is used for every play
            // intent built in this activity.
            svc.putExtra("com.mivorio.dev804224.app910817.extra.PLAYER_TYPE", 0);
            this.bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns whether the bind was started, so a failed bind leaves cacheBound
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, now-playing text, position, track changes and errors from the service;
        // AudioServiceReceiver drops all of them unless the service is playing this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app910817.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev804224.app910817.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev804224.app910817.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev804224.app910817.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev804224.app910817.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app910817.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev804224.app910817.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Results of the playlist manager's load, save and expand work, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the stopped state until the service connects; onServiceConnected refreshes again
        // with real values.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are re-requested. An EXPANDED status triggers a new expansion, a
     * SAVED status a load that accepts a file up to one day old, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Audio555803_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is stored in the activity's preferences here, and
        // restoreListPosition reads it back.
        saveListState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written to its file only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio555803_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The sync task is cancelled before unbinding the cache service, since its loop reads
        // cacheService.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The binding flags are cleared together so that onStart binds again. A bind that has not
        // connected yet, or whose service disconnected, is unbound too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references makes refreshPlaybackUi and setTrackTitle look them up
        // again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // An unfinished metadata lookup is cancelled and its item dropped before the superclass
        // tears the activity down; playerService is cleared too.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        this.playerService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being replaced for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is in progress; onCreate treats its
        // presence as a lookup to resume.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the base playlist, publishes it as the manager's current playlist, and asks the
     * manager to expand it from the resource arrays. SAVE_AFTER_EXPANDING makes the manager save
     * the result under the same file name that loadPlaylist reads, and the expanded list comes
     * back through a PLAYLIST_EXPANDED broadcast that stops the animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio555803_PlaylistManager.class);
        final Playlist.PlaylistExpander listExpander = new Playlist.PlaylistExpander(this);
        listExpander.id = "Audio555803/playlist_4";
        listExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        listExpander.shuffleMode = getShuffleMode();
        listExpander.repeatMode = getRepeatMode();
        listExpander.activityClassName = this.getClass().getName();
        Audio555803_PlaylistManager.setCurrentPlaylist(listExpander.build());

        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555803_track_files);
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555803_track_titles);
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555803_track_descriptions);
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555803_track_types);
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.FILENAME", "Audio555803_playlist.json");
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position and starts a new cache sync. Auto-play happens only with both a playlist and
     * a service: it plays when the service is stopped, or paused on a different playlist; a
     * service that is playing, or paused on this list, is left alone.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555803));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(playerService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playlistMatch). For example, a service paused on this same playlist gets false
                // and keeps its paused track.
                if (playerService.isStopped() || playerService.isPaused() && !playlistMatch) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track is consumed even when the service state prevented playing it.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistMatch = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !playlistMatch) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Starts playing the selected AudioItem in the playlist.
     *
     * @param itemNum Ordinal position of the selected AudioItem in playlist.
     */
    @Override
    public final void onItemClick(int itemNum) {
        if (itemNum < 0) {
            return;
        }

        playTrackAt(itemNum);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the local playlist, hands the playlist to the service and
     * starts it with a play intent carrying the index. The track is looked up through the adapter,
     * so nothing is sent when the adapter is missing or has no item there, or when the service is
     * not connected.
     */
    private void playTrackAt(final int itemNum) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemNum);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem selectedTrack = (adapter != null) ? adapter.getItem(itemNum) : null;

        if (selectedTrack != null && playerService != null) {
            playerService.setPlaylist(this.playlist);
            playerService.startPosition = 0;
            playerService.setAutoResume(false);
            Intent i = new Intent(this.playerService.getPlayAction(), null, this, playerService.getClass());
            i.putExtra("com.mivorio.dev804224.app910817.extra.TRACK_INDEX", itemNum);
            startService(i);

            // Clearing titleView makes the refresh below take the now-playing text from the
            // service.
            titleView = null;

            // When the connection was lost, the play intent is also used to bind again;
            // onServiceConnected then refreshes the UI, so the refresh here is skipped.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * A private preferences file shared by the repeat and shuffle settings, separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev804224.app910817.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon and stores the
     * mode with commit, a synchronous write. Callers from the options menu pass a null message, so
     * only the indicator button shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = this.getAudioPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists. For SHUFFLE the local list is shuffled, and the service's
     * list is shuffled only when its order differs from the local list, so a service list already
     * in the local order is not shuffled a second time. Switching back to SEQUENTIAL only changes
     * the mode field and shuffles nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (playerService != null) {
            p = playerService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = playlist != null ? !p.isSameOrder(playlist) : true;
                if (reshuffle) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = this.getAudioPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * readSavedRepeatMode returns null only when no preferences object is available, because an
     * absent key falls back to OFF; the playlist and service branches are reached only in that
     * case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * As with repeat, an absent key yields SEQUENTIAL, so the playlist and service fallbacks apply
     * only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = this.getAudioPrefs();

        if (prefs != null) {
            final String m = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(m);
        }

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = this.getAudioPrefs();

        if (prefs != null) {
            final String m = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(m);
        }

        return mode;
    }

    /**
     * The row index comes from the activity's own preferences, 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * When no row is completely visible, for example in an empty list, NO_POSITION is stored as
     * row 0. The playlist's playback state name and current index are stored alongside when a
     * playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == RecyclerView.NO_POSITION) {
                listPos = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is kept as an always-shown action when shareMenuVisible is true; the refresh
     * item is kept only when needRefresh is true. A deferred refresh animation starts here,
     * because refreshItem exists only from this point on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current modes. Any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and any repeat mode other than ONE_TRACK and ALL_TRACKS
     * checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem submenuItem;
                final Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuItem = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    submenuItem = sub.findItem(R.id.shuffle_mode_on);
                }

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem submenuItem;
                final Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        submenuItem = sub.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        submenuItem = sub.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        submenuItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The repeat entries act only with a playlist; without one, handled stays false and
            // the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.refresh: {
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Share text comes from the service when a track is loaded: the now-playing text in
            // the listening_to string, unless it is empty or the no_track text, then a space and
            // the item URL if it can be shared. For example, text "X" and a shareable URI "u" give
            // listening_to("X") followed by " u". Otherwise the local current item is formatted by
            // buildShareText, and an empty result falls back to listening_to with the app name.
            case R.id.share: {
                String share = "";
                if (playerService != null && playerService.isTrackLoaded()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }

                    final AudioItem item2 = playerService.getCurrentItem();
                    if (item2 != null && item2.isShareableUrl()) {
                        if (share.length() > 0) {
                            share += " ";
                        }

                        share += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = buildShareText(playlist.getCurrentItem());
                }

                if (share.length() == 0) {
                    share = getString(R.string.listening_to, ColorHelper.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this,
                            playerService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when this activity's playlist is equivalent to the service's; the receivers, seek
     * bar and prev/next buttons use it to decide whether the service is playing this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.playerService != null && this.playlist != null
                && this.playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * The position is stored as each item's id. A track-info entry is added only when the item
     * exists, and the ringtone entry only on devices with telephony. An invalid position adds
     * nothing, so no menu entries appear.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem ai = this.playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.isPhoneDevice()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the check is true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // onCreateContextMenu stores the track position as the menu item id, so the id is read
        // back as a playlist index. The group id selects the action.
        final int position = item.getItemId();
        // AdapterView.INVALID_POSITION is -1; such an item, and any unknown group, is passed to
        // the superclass. All handled groups return true, even when their guard skipped the
        // action.
        if (position != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        final AudioItem ai = this.playlist.getItem(position);
                        if (ai != null) {
                            // The item is stored before showDialog, because onPrepareDialog for
                            // the progress dialog reads pendingTrackItem to start the lookup.
                            pendingTrackItem = ai;
                            this.showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Queues a download of a non-live, downloadable track with a PendingIntent that
                // starts playback of this track in AudioService when the download completes. A
                // second PendingIntent lets the receiver reload the playlist from its saved file.
                // The request goes straight to the bound cache service, or as a DOWNLOAD intent
                // with AUTOPLAY true when it is not bound.
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodeGenerator.
                            // PendingIntents with equal intents and the same code would otherwise
                            // be reused and carry the wrong extras.
                            final int requestCode = RequestCodeGenerator.next();

                            // Local copies of the playlist and title so the intent is built from
                            // one consistent snapshot.
                            final Playlist playlist = this.playlist;
                            final String title = selectedItem.title;
                            final Intent intent = new Intent("com.mivorio.dev804224.app910817.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev804224.app910817.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio555803_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev804224.app910817.extra.TITLE", title);
                            }

                            final Intent playlistLoadIntent = Audio555803_PlaylistManager
                                    .createLoadIntent(this, "Audio555803_playlist.json");
                            intent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));

                            final PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);

                            // A null PendingIntent means playback could not be scheduled, so an
                            // error toast replaces the download request.
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true, pi);
                                } else {
                                    final Intent startDownloadIntent = new Intent(
                                            "com.mivorio.dev804224.app910817.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    startDownloadIntent.putExtra("com.mivorio.dev804224.app910817.extra.FROM_URI",
                                            selectedItem.uri);
                                    startDownloadIntent.putExtra("com.mivorio.dev804224.app910817.extra.AUTOPLAY", true);
                                    startDownloadIntent.putExtra("com.mivorio.dev804224.app910817.extra.AUTOPLAY_INTENT",
                                            pi);

                                    startService(startDownloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                // A plain download without autoplay; live streams and non-downloadable items are
                // skipped.
                case MENU_GROUP_DOWNLOAD: {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            } else {
                                final Intent startDownloadIntent = new Intent(
                                        "com.mivorio.dev804224.app910817.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                startDownloadIntent.putExtra("com.mivorio.dev804224.app910817.extra.FROM_URI",
                                        selectedItem.uri);
                                startDownloadIntent.putExtra("com.mivorio.dev804224.app910817.extra.AUTOPLAY", false);

                                startService(startDownloadIntent);
                            }
                        }
                    }

                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case MENU_GROUP_STOP_DOWNLOAD: {
                    if (this.playlist != null && cacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    break;
                }
                // Deleting the cached copy works with or without a bound cache service, through
                // the DELETE intent in the second case.
                case MENU_GROUP_DELETE_DOWNLOAD: {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent(
                                        "com.mivorio.dev804224.app910817.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev804224.app910817.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                }
                // The three sound actions share one flow: if writing system settings is allowed,
                // the storage-permission step runs at once; otherwise the write-settings screen is
                // requested first and onActivityResult continues from there.
                case MENU_GROUP_RINGTONE:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            runPermissionAction(PERM_RINGTONE, position);
                        } else {
                            requestWriteSettingsThen(PERM_RINGTONE, position);
                        }
                    }

                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            runPermissionAction(PERM_NOTIF, position);
                        } else {
                            requestWriteSettingsThen(PERM_NOTIF, position);
                        }
                    }

                    break;
                case MENU_GROUP_ALARM:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            runPermissionAction(PERM_ALARM, position);
                        } else {
                            requestWriteSettingsThen(PERM_ALARM, position);
                        }
                    }

                    break;
                // buildShareText already wraps its text in listening_to; an item with neither
                // title nor URL falls back to the app name.
                case MENU_GROUP_SHARE:
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        String share;

                        if (this.playlist != null) {
                            AudioItem ai = this.playlist.getItem(position);
                            if (ai != null) {
                                share = buildShareText(ai);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to,
                                            ColorHelper.getAppName(this, appNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                // PLAY and PLAY_NOW both start the track through playTrackAt.
                case MENU_GROUP_PLAY: {
                    this.playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }
                case MENU_GROUP_PLAY_NOW: {
                    this.playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }
                // Pause and stop act only when the service is playing this playlist and the
                // selected row is its current track; other rows are ignored.
                case MENU_GROUP_PAUSE: {
                    if (this.playerService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.playerService.getPlaylist())
                            && this.playlist.isCurrent(position)) {
                        this.playerService.startPosition = 0;
                        this.playerService.setAutoResume(false);

                        final Intent i = new Intent(this.playerService.getPauseAction(), null, this,
                                playerService.getClass());
                        this.startService(i);
                    }

                    break;
                }
                case MENU_GROUP_STOP: {
                    if (this.playerService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.playerService.getPlaylist())
                            && this.playlist.isCurrent(position)) {
                        this.playerService.startPosition = 0;
                        this.playerService.setAutoResume(false);

                        final Intent i = new Intent(this.playerService.getStopAction(), null, this,
                                playerService.getClass());
                        this.startService(i);
                    }

                    break;
                }
                // For the service's current track this playlist's service seeks to 0 and the
                // cache's stored position is reset; for any other row only the stored position is
                // reset, which needs a bound cache service. The list is redrawn only when
                // something changed.
                case MENU_GROUP_RESTART:
                    if (this.playerService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.playerService.getPlaylist())
                                && this.playlist.isCurrent(position)) {
                            this.playerService.startPosition = 0;
                            this.playerService.setAutoResume(false);
                            this.playerService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemPosition(this.playlist.getEntry(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPosition(this.playlist.getEntry(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            final RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the action and track, then checks the storage permission. When it is already
     * granted, the sound is set at once and the pending state cleared. Otherwise the request goes
     * out, after an explanation dialog if the system asks for one, and onRequestPermissionsResult
     * finishes the work with the stored track index.
     */
    private void runPermissionAction(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog listener sends pendingRequestCode, not the parameter,
                                // because it runs later; the fields still hold this call's values
                                // unless the dialog was dismissed.
                                ActivityCompat.requestPermissions(Audio555803.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // showPermissionDialog wires the negative button to this same
                            // listener, so Cancel arrives here and clears the pending state.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, positive, cancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERM_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_NOTIF:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_ALARM:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument; the
     * cancel listener covers back and outside touches.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener positive,
                                      final DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * An empty result array means the request was cancelled, and a denial does nothing either; in
     * every case the pending action and track are cleared afterwards, so a second result cannot
     * act on them. Codes other than the three sound types go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_NOTIF:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the action and track, then offers the system screen where the user grants this
     * package permission to change system settings. The return lands in onActivityResult with
     * REQUEST_WRITE_SETTINGS; declining or cancelling clears the pending state here.
     */
    private void requestWriteSettingsThen(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this application's package, so the settings screen
                        // opens on this app's entry.
                        goToSettings.setData(Uri.parse("package:com.mivorio.dev804224.app910817"));
                        startActivityForResult(goToSettings, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, positive, cancel);
    }

    /**
     * Called when a metadata task finishes. Pending state is cleared right away, and the dialog
     * work is posted to the UI thread: the progress dialog is removed, fields are filled,
     * scrolling resets to the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final Track result) {
        pendingTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Track.empty() is compared by reference, so only that shared instance counts as no
     * metadata. The title gets the stream's song title after a blank line when one exists. Artist,
     * album and year are always cleared.
     */
    private void fillTrackInfo(final AudioItem item, final Track result) {
        if (result != null && result != Track.empty()) {
            // The platform line separator joins the title parts and the status lines.
            final String br = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + br + br + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            // A non-zero serverStatus selects the online text. The block is five lines: status,
            // current and unique listeners, peak, maximum and bitrate, joined by separators with
            // none after the last.
            sb.append(getString((result.serverStatus != 0) ? R.string.metadata_status_online :
                    R.string.metadata_status_offline)).append(br)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(br)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(br)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(br)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));

            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item's own description is used whether or not stream metadata arrived.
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
        // Nothing happens unless the dialog is showing and inflated. Each section's heading,
        // divider line and text are shown only when the field is non-empty and hidden with GONE
        // otherwise; an empty title shows the track_has_no_title text instead.
        if (showingTrackInfo && trackInfoView != null) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            View v1 = trackInfoView.findViewById(R.id.artist_heading);
            View v2 = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (v1 != null) {
                    v1.setVisibility(View.VISIBLE);
                }

                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }

                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v1 != null) {
                    v1.setVisibility(View.GONE);
                }

                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }

                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            v1 = trackInfoView.findViewById(R.id.album_heading);
            v2 = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (v1 != null) {
                    v1.setVisibility(View.VISIBLE);
                }

                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }

                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v1 != null) {
                    v1.setVisibility(View.GONE);
                }

                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }

                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            v1 = trackInfoView.findViewById(R.id.year_heading);
            v2 = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (v1 != null) {
                    v1.setVisibility(View.VISIBLE);
                }

                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }

                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v1 != null) {
                    v1.setVisibility(View.GONE);
                }

                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }

                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
            v2 = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (v1 != null) {
                    v1.setVisibility(View.VISIBLE);
                }

                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }

                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v1 != null) {
                    v1.setVisibility(View.GONE);
                }

                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }

                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            v1 = trackInfoView.findViewById(R.id.description_heading);
            v2 = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (v1 != null) {
                    v1.setVisibility(View.VISIBLE);
                }

                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }

                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out; the saved
                    // offset is applied only when a description is shown.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (v1 != null) {
                    v1.setVisibility(View.GONE);
                }

                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }

                if (tv != null) {
                    tv.setVisibility(View.GONE);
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
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                sv.scrollTo(0, 0);
            }
        }
    }

    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Managed dialogs are created once per id and reused, while onPrepareDialog runs before every
     * show. Both dismissal paths of the track-info dialog clear showingTrackInfo so it is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog creates a fresh one; without a running task nothing changes.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dlg) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            Audio555803.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            fillTrackInfoView();
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Track info is loaded by source. A live stream goes to ShoutcastMetadataTask unless its URL
            // equals lastFailedUrl, in which case empty metadata is shown. An asset goes to
            // AssetMetadataTask, and anything else to RemoteMetadataTask. Every task reports back through
            // showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        // The item is written back because it is read from the field into a local
                        // before the branch.
                        pendingTrackItem = item;

                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new TrackPlaylistListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, Track.empty());
                    return;
                }

                pendingTrackItem = item;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(final Track result) {
                        showTrackInfo(item, result);
                    }
                };

                // An asset is opened as a file descriptor, prefixed with the playlist's asset
                // folder when one is set; for folder "audio" and URI "a.mp3" the path is
                // "audio/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(new TrackInfoLoadedCallback(this, item));
                    pendingTask = task;
                    try {
                        String from = item.uri;
                        String folder = playlist.assetFolder;
                        if (folder != null && !"".equals(folder)) {
                            from = folder + "/" + from;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(from)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                    }
                    return;
                }

                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No pending item means there is nothing to look up, so an error runnable is posted.
            if (uiHandler != null) {
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code is ignored; whether the user granted the setting is read again with
        // canWriteSettings. When granted and both pending fields are set, the flow goes on to the
        // storage-permission step; otherwise the pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    runPermissionAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported phone type of NONE, as on a
     * device without telephony, gives false.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and for ringtones a phone device. A passing item is handed with its asset
     * folder and sound type to SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsSound(int itemNum, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem;
                if (playlist.isValidIndex(itemNum)) {
                    selectedItem = playlist.getItem(itemNum);
                } else {
                    selectedItem = null;
                }

                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        String fmt = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev804224.app910817.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev804224.app910817.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev804224.app910817.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String fmt = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type must be one of the three RingtoneManager constants that the callers in this activity
     * pass; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds text like "Song (Artist, Album, Year) url", leaving out empty fields. For example,
     * title "A" with only year "1999" gives "A (1999)". An item without a title shares its URL.
     * A non-empty result is wrapped in the listening_to string; an item with neither gives "".
     */
    private String buildShareText(final AudioItem item) {
        String share = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean fieldArtist = artist != null && artist.length() > 0;
                final boolean fieldAlbum = album != null && album.length() > 0;
                final boolean fieldYear = year != null && year.length() > 0;

                if (fieldArtist || fieldAlbum || fieldYear) {
                    title += " (";
                    if (fieldArtist) {
                        title += artist;
                        if (fieldAlbum) {
                            title += ", " + album;
                        }

                        if (fieldYear) {
                            title += ", " + year;
                        }
                    } else if (fieldAlbum) {
                        title += album;
                        if (fieldYear) {
                            title += ", " + year;
                        }
                    } else if (fieldYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                share = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    share = item.uri;
                }
            }
        }

        return share.length() > 0 ? getString(R.string.listening_to, share) : share;
    }

    /**
     * Each control sends one intent to the bound service; nothing happens for play, pause or stop
     * while the service is not connected.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (this.playerService != null) {
                    // Play hands the local playlist to the service and sends its current index as
                    // is, including -1 when no track is current.
                    this.playerService.setPlaylist(playlist);
                    this.playerService.startPosition = 0;

                    final Intent i = new Intent(this.playerService.getPlayAction(), null, this,
                            playerService.getClass());
                    int trackNum = 0;
                    if (playlist != null) {
                        trackNum = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.mivorio.dev804224.app910817.extra.TRACK_INDEX", trackNum);
                    i.putExtra("com.mivorio.dev804224.app910817.extra.PLAYER_TYPE", 0);
                    this.startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.playerService != null) {
                    final Intent i = new Intent(this.playerService.getPauseAction(), null, this,
                            playerService.getClass());
                    this.startService(i);
                }
            } else if (id == R.id.stop) {
                if (this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this,
                            playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, prev and next go to the service;
                // otherwise only the local selection moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.playerService.getPreviousAction(), null, this,
                            playerService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();

                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.playerService.getNextAction(), null, this,
                            playerService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);

                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE, and any non-sequential
                // mode counts as on.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                final Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Without a menu item yet, the request is kept in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Joins the cache directory and the file name with "/", so "t.mp3" in "/data/c" is checked as
     * "/data/c/t.mp3"; a missing service or an empty name gives false without touching the file
     * system.
     */
    private boolean cacheFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory() + "/" + fileName).exists();
    }

    /**
     * Resets the bar to the start and the elapsed time to "0:00", looking up the bar if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected when the
     * service is playing an equivalent list.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            final Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                // The service's list is replaced only if it already is the local playlist object
                // or is equivalent to newPlaylist; an unrelated list makes the method return
                // without handing anything over.
                Playlist.verifyState();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it points at the item being played.
                    // Otherwise the playing item is searched in newPlaylist, first as an item and
                    // then by URI; when it is not found, -1 leaves the current selection
                    // untouched.
                    int trackNum = servicePlaylist.getCurrentIndex();
                    if (trackNum == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNum),
                            playerService.getCurrentItem())) {
                        AudioItem audioItem = playerService.getCurrentItem();
                        if (audioItem != null) {
                            trackNum = newPlaylist.indexOf(audioItem);
                            if (trackNum == -1) {
                                trackNum = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackNum)) {
                        newPlaylist.setCurrentIndex(trackNum);
                    }
                }

                // The new playlist takes the service's playback state before it is handed over, so
                // the list shows the right state for the current track.
                newPlaylist.playbackState = playerService.getState();
            }

            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * AsyncTask.execute runs tasks one after another on a single background thread, and the
     * cancelled task stops at its next loop check, so only the newest sync updates the list.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        final CacheSyncTask task = new CacheSyncTask();
        task.activity = this;
        cacheTask = task;
        task.execute();
    }

    /**
     * Reconciles the cache service's record of every playlist item with the files on disk and with
     * the player. Stale cached flags are cleared, finished downloads are marked cached or reset,
     * queued items are downloaded when allowed, and playing or streaming marks on items the player
     * is not on are turned to STOPPED. It returns whether anything changed so onPostExecute knows
     * to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio555803 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Nothing is done without a playlist and a cache service; the result is then false and
            // the list is not redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheOn = CacheSettings.isEnabled();
                final boolean autoDownload = CacheSettings.isDownloadAllowed();

                if (activity.playerService != null) {
                    final boolean playerIsCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());

                    AudioItem audioItem;
                    // When the player is on another playlist, the current-item comparison runs
                    // against AudioItem.empty() instead of the player's item.
                    if (playerIsCurrentPlaylist) {
                        audioItem = activity.playerService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }

                    final int end = activity.playlist.size();
                    for (int i = 0; i < end && !this.isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean currentItem = item.isSameTrack(audioItem);
                            if (activity.cacheService.containsItem(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.isCached) {
                                    // A cached flag stays only while caching is enabled and the
                                    // file exists; otherwise it is cleared.
                                    if (!(cacheOn && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cacheOn && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheItemStatus status = cacheItem.status;
                                if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING
                                        || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playerIsCurrentPlaylist || !currentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's current item gets STREAMING, PLAYING or PAUSED; when
                            // the player is neither playing nor paused, the item is skipped and
                            // changed stays as it was.
                            if (playerIsCurrentPlaylist && currentItem) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.playerService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cache flags are reconciled; play states are left
                    // as they are.
                    final int end = activity.playlist.size();
                    for (int i = 0; i < end && !this.isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.isCached) {
                                    if (cacheOn && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheOn && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Returned as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a task that was not cancelled and changed something, and
         * only while the recycler exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && activity.recycler != null) {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev804224.app910817.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev804224.app910817.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the player controls from service broadcasts, but only while the service is playing
     * this playlist; broadcasts about any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev804224.app910817.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev804224.app910817.extra.STATE");
                intent.getIntExtra("com.mivorio.dev804224.app910817.extra.PLAYER_TYPE", 0);

                // The state extra is turned into the enum with valueOf, so the service must send a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On stop the progress resets and the title is blanked unless it already shows
                    // the no_track text.
                    case Stopped:
                        resetProgress();
                        updateControlVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updateControlVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updateControlVisibility(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows show the new state.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev804224.app910817.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev804224.app910817.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev804224.app910817.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev804224.app910817.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty one is blanked while the
                // service is stopped and a real title is already shown; for example text "Song"
                // with a stopped service and title "Old" gives "".
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev804224.app910817.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev804224.app910817.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.mivorio.dev804224.app910817.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Pause is shown only while playing this playlist and play in every other case, so exactly one
     * of the two is visible once both are found.
     */
    private void updateControlVisibility(final boolean isPlaying) {
        boolean playModeEnabled = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playModeEnabled = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playModeEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playModeEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches the tint to the accent; every other
     * mode resets the shuffle icon with the off tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon in the accent color, ALL_TRACKS the plain repeat icon in
     * the accent color, and OFF and any other mode the plain icon in the off tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, reapply the stored modes, sync it with the service and refresh the
     * list. LOADED also saves the list and updates the controls, and NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Whether the service may take the new list is decided before playlist is
                // replaced, by comparing the service's list with the old local one; a service
                // holding a different list keeps it.
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Modes are read before the assignment below, so the stored preferences win over
                // whatever the loaded list carries.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist loadedPlaylist = Audio555803_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylistToFile();

                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (playerService != null && isPlayingCurrentPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, for example one older than the requested maximum age,
                // so it is built again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist loadedPlaylist = Audio555803_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // The expanded list is not saved here, because the expand request asked the
                    // manager to save it after expanding.
                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                // The animation stops on this broadcast even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only an expansion error changes
                // the UI, by stopping the refresh animation.
                final String code = intent.getStringExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.STATUS");
                if (code != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * One Toast is reused, so quick mode toggles replace the text on screen rather than queuing
     * several toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Like setCurrentTime, it looks up its view lazily and does nothing while the view does not
     * exist.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is recorded before the view lookup so the title survives in the saved state even
     * without a view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The label is forced visible so blinking never stops with the time hidden; without a time
     * view nothing is stopped.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the service playing this playlist, the bar is enabled, sized to the track duration and
     * set to the current position, the title is taken from the service when none is shown yet, the
     * ticker starts while playing, and a seek listener is attached again. In every other case the
     * controls are reset to the no-track state and the list is redrawn. Without a seek bar in the
     * layout nothing happens.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (playerService.isTrackLoaded()) {
                    seekBar.setMax(this.playerService.getDuration());

                    // The service title replaces the shown one only when no title view was found
                    // yet, no title is stored, or it is the no_track placeholder.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.playerService.getNowPlayingText());
                    }

                    int pos = this.playerService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 means none is known and shows "0:00".
                    pos = this.playerService.getDuration();
                    if (pos != -1) {
                        setTotalTime(TimeFormatter.format(pos));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (this.playerService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list;
                        // the elapsed label follows the drag in either case.
                        if (fromUser && playerService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) { }
                });

                updateControlVisibility(playerService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updateControlVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager accepts a saved file no older than maxAgeMilliseconds, so 0 forces fresh data;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        final Intent i = new Intent("com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.action.LOAD", null,
                this, Audio555803_PlaylistManager.class);
        i.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.FILENAME", "Audio555803_playlist.json");
        i.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(i);
    }

    /**
     * Uses the same file name as loadPlaylist and expandPlaylist, so the saved playlist is the one
     * the next load reads.
     */
    private void savePlaylistToFile() {
        final Intent i = new Intent("com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.action.SAVE", null,
                this, Audio555803_PlaylistManager.class);
        i.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.FILENAME", "Audio555803_playlist.json");

        // The playlist manager saves whatever playlist it currently holds.
        Audio555803_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

}
