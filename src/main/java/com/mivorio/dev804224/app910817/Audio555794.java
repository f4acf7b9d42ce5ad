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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as the click listener for the transport buttons and as both the item-click and
 * context-menu listener that refreshPlaylistView passes to PlaylistAdapter.
 */
public class Audio555794 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static NavigationHelper, which is shared by every instance of this
        // activity.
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
        return getString(R.string.Audio555794_activity_title);
    }

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper serves all instances and survives activity recreation.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * None of these flags is reassigned in this class; they gate the context-menu entries and
     * their handlers, and shareMenuVisible decides whether the share action is pinned to the
     * toolbar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    int appNameRes = -1;

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate;
     * renaming one drops any state saved under the old string.
     */
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_LAST_BAD_HTML = "LastBad7Html";
    private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String KEY_SHOW_PROGRESS = "StartProgressWhenActionReady";
    private final static String KEY_NEED_REFRESH = "NeedRefreshAction";
    private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String KEY_STATUS_TEXT = "StatusText";
    /**
     * Intent extra read in onCreate; a value of 0 or more names a track to play once the service
     * and playlist are both ready.
     */
    private final static String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    private final static String KEY_FROM_NOTIFICATION = "fromNotification";
    /**
     * Keys inside the file from getModePreferences; the stored values are enum names, read back
     * with valueOf.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    // Context menu groups; the first three are also used as permission request codes
    private static final int set_ringtone = 1;
    private static final int set_notification_sound = 2;
    private static final int set_alarm_sound = 3;
    private static final int share_track = 4;
    /**
     * Like the groups above, these are matched in onContextItemSelected, where the menu item id
     * carries the playlist position and the group id carries the action.
     */
    private static final int select_track_detail = 6;
    private static final int play_cached_item = 11;
    private static final int download_item = 12;
    private static final int cancel_download = 13;
    private static final int play_item = 14;
    private static final int play_item_now = 15;
    private static final int pause_item = 16;
    private static final int stop_item = 17;
    private static final int rewind_item = 18;
    private static final int remove_from_cache = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it stays
     * apart from codes 1 to 3, which reach onRequestPermissionsResult instead.
     */
    final static int ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Track-info dialog contents, filled by showTrackInfo, drawn by fillTrackInfoView and carried
     * across recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is in progress; it is saved in the bundle so a recreated activity
     * knows a lookup was pending.
     */
    AudioItem pendingItem;
    /**
     * Running lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Stream URL that isNewUrl refuses; volatile, so a write from any thread is visible to the UI
     * thread reading it.
     */
    volatile String lastFailedUrl;

    /**
     * True when the playlist comes from the manager service (load, expand, save); false when
     * onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are present; every path
     * that acts on it clears it again.
     */
    private boolean startFromBeginning;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    boolean configChanging;
    /**
     * Last status-bar text color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    private String statusText;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null while the options menu does not exist or when the refresh item was removed;
     * startRefreshAnimation then defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only on paths where the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be on screen; saved so a recreated activity keeps
     * showing it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's object when
     * both describe the same playlist, so both then share one current index.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    /**
     * Cached views; a null entry is looked up again on next use, which is why onStop nulls the
     * seek bar and title view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * Sound type (1 to 3) and row waiting on a permission; -1 in either means nothing pending, and
     * both survive the dialog, the system prompt and the settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen.
     */
    private Toast shortToast = null;
    /**
     * Both colors are recomputed by applyToolbarColors before any control is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private AudioService audioService;
    /**
     * audioServiceBinding is raised before bindService returns and the connection arrives, so a
     * second onStart in that gap does not bind twice.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Holds the return value of bindService until the connection arrives, so a failed bind stays
     * false and the next onStart retries.
     */
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync pass runs; startCacheSync cancels the previous one before starting another.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Visibility the next blink tick will apply to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from metadata
     * callbacks touch views on that thread.
     */
    private final Handler mainHandler = new Handler();
    int lastRotation = -1;
    private int autoPlayTrack = -1;        //  -1 means N/A

    /**
     * Receives the AudioService once bound, reconciles the two playlists, then carries out any
     * pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            // The binder exposes the service through serviceReference; the checks below allow
            // get() to yield null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            // Redraws the controls now that a service is known; before this they showed the idle
            // state.
            bindPlayerState();

            // A pause that began before binding is checked here directly, since the receiver only
            // reacts to later state changes.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // When the service already holds a non-empty playlist, the activity either adopts it
            // (same playlist) or leaves it alone; only an empty or missing service playlist is
            // replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Don't clobber full playlist contents with stub contents
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object keeps one shared current index and shuffle
                    // order for the list and the player.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the intent takes precedence over starting at track 0, and
                // both requests are cleared so each runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // Indicator icons follow the stored modes, which are known only now that the service
            // is bound.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            audioServiceBound = false;
        }
    };

    /**
     * Receives the cache service and syncs the list's download badges with it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheConnected = true;
            // Selects the shared cache store first, then merges this activity's own cache file
            // into it, so the sync pass that follows sees both sets of entries.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio555794_cache.dat");
            startCacheSync();
        }

        // Only the flag and listener are cleared here; onStop also drops the service reference.
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheConnected = false;
            // These are no longer valid objects
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, giving the blinking
     * shown while paused; stopTimeBlink ends it and leaves the text visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the view has been looked up do nothing, not even flipping blinkVisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time, then reschedules itself one second later for as long
     * as the service reports playing; once playback stops, the loop ends after one final update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the bar then gets -1 and the text
                // shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                // The seek bar's own message queue carries the repeat, so no Handler field is
                // needed.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio555794.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires up the controls, restores saved state, then obtains the playlist in one of three ways:
     * wait for manager work already under way, ask the manager to load, or build from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio555794_activity_title);

        // setInflatedId(NO_ID) lets the inflated controls keep the id from their own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons may already be cached by updatePlayControls, so the lookup runs
        // only when the field is null.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is required and used without a null check; fixed size lets item changes
        // avoid a full relayout of the RecyclerView.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The app name resource is read once; -1 marks it as not yet set.
        if (appNameRes == -1) {
            appNameRes = ColorHelper.getAppNameResId(this);
        }

        // Restore any runtime data we need to preserve
        boolean trackInfoRequested;
        // The bundle is present only on recreation; a fresh start keeps the field defaults.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastFailedUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // An unfinished lookup counts as a track-info request, which below forces the saved
            // playlist to be loaded with an age limit of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored title is put back on screen at once and kept in statusText for the next
            // save.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh animation that had not started yet and the refresh-item flag are carried
            // over for onCreateOptionsMenu.
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_SHOW_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Absent extra gives -1, meaning no autoplay request.
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        startFromBeginning = false;
        // Manager work already in progress, for example started before recreation, is not
        // repeated; its result broadcast will deliver the playlist.
        if (Audio555794_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; on recreation they already came
                // from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio555794_track_types, R.array.Audio555794_track_files);
            }
            //  See if we need to start with a progress animation
            if (Audio555794_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // Expandable playlists come from the manager; the rest are built here without any
            // background work.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555794_track_types, R.array.Audio555794_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // DAY_IN_MILLIS is 86,400,000, the default age limit; 0 is passed instead when
                // track info is shown or pending.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoRequested) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // The fixed id identifies this playlist in isSamePlaylist checks against the
                // service and in the manager's saved file.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio555794/playlist_3";

                builder = builder.fromResources(this, R.array.Audio555794_track_files, R.array.Audio555794_track_titles, R.array.Audio555794_track_descriptions, R.array.Audio555794_track_types);
                // Modes are read from the stored preferences, so a rebuilt playlist keeps the
                // user's last shuffle and repeat choice.
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // Set mode(s)
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        // Lets the hardware volume buttons control the music stream
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for theme colors until onToolbarSwatchReady supplies a swatch color.
        applyToolbarColors(-1);
    }


    /**
     * Chooses a primary color (theme or swatch) and a secondary color derived from it, then tints
     * the controls: transport buttons and times with primary, the shuffle and repeat indicators
     * with secondary, which updateShuffleIcon and updateRepeatIcon later adjust per mode.
     */
    private void applyToolbarColors(int dynamicToolbarColor) {
        int toolbarTheme;

        // -1 means the color is taken from the toolbar theme
        if (dynamicToolbarColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveToolbarTheme(this, toolbarTheme));
            }
        }
        else {
            // use swatch color
            primaryColor = dynamicToolbarColor;
        }
        // Secondary falls back to primary when the theme attribute does not resolve (resource id
        // 0).
        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveToolbarTheme(this, toolbarTheme), primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Only the two mode indicators use the secondary color here.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Called with the extracted swatch colors; -1 as statusBarTextColor leaves the controls
     * background unchanged, while the tint is always reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarTextColor, int dynamicToolbarColor) {
        if (statusBarTextColor != -1) {
            toolbarColor = statusBarTextColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(dynamicToolbarColor);
    }

    /**
     * Yields "audio_event" whatever the locale, since the source is a fixed lowercase literal.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services, registers the three local receivers and redraws the controls; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // Binding again while a bind is pending or held would attach a second connection to the
        // same callback.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev804224.app910817.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Only one cache binding at a time; cacheConnected is cleared in onStop after unbinding.
        if (!cacheConnected) {
            cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null only before the first start or after onStop, so every
        // start/stop cycle registers each receiver exactly once.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app910817.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev804224.app910817.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection arrives; with no service known this shows the idle controls,
        // and onServiceConnected redraws them.
        bindPlayerState();
    }

    /**
     * Returning to an expandable playlist re-reads the manager's status: an expanded result is
     * expanded again, a saved one is loaded with a one-day limit, and any other status triggers
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Audio555794_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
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
        //  Make sure our list is the one that shows after we come back.
        saveListPosition();
        // Pairs with onRetainCustomNonConfigurationInstance, which sets this flag.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, stops the sync pass, unbinds services and receivers, and drops view
     * references so the next start begins from a clean state.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is not queued behind a save or expansion the manager is already running.
        if (playlistExpandable) {
            if (!Audio555794_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads audioCacheService, which is nulled a few lines below; cancelling
        // makes its loop stop at the next item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding flag is cleared together with the bound flag, so the next onStart binds
        // again. A bind that has not connected yet, or whose service disconnected, is unbound too.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheConnected) {
            unbindService(cacheServiceConnection);
            cacheConnected = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These two are looked up again on the next bindPlayerState or setTrackTitle.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped activity does not start the animation
        // when the menu is recreated.
        stopRefreshAnimation();
    }

    /**
     * Cancels any info lookup so its callback does not reach a destroyed activity, and drops the
     * service reference kept after unbinding.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being replaced because of a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate reads back; the scroll offset of the info dialog is taken from
     * the live view only while that dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Omitted when null, so onCreate reads null and does not treat a lookup as pending.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastFailedUrl);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // Without a shown dialog the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_SHOW_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);

        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED, where the refresh animation stops.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555794_PlaylistManager.class);
        // This empty playlist carries the id and modes the manager uses as the template for the
        // expanded one; it is handed over through a static setter because the intent carries only
        // resource ids and the file name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio555794/playlist_3";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // Set mode(s)
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio555794_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555794_track_files);
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555794_track_titles);
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555794_track_descriptions);
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555794_track_types);
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.FILENAME", "Audio555794_playlist.json");

        // Saving after expansion is why the PLAYLIST_EXPANDED handler, unlike the loaded one, does
        // not call savePlaylist.
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu does not exist yet, the animation starts once onCreateOptionsMenu runs.
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, starts a cache sync, then
     * honours a pending autoplay or start-from-beginning request.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once; later playlists are swapped into it so the RecyclerView
        // keeps its adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555794));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The saved row index is applied after the new data is in place.
        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on another
            // playlist; otherwise the request is dropped. Example: paused on this playlist with
            // autoPlayTrack 3, nothing plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                //  The user asked for a specific track to be played
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // The early return leaves startFromBeginning as it is, which is already false on
                // this path.
                if (!startFromBeginning) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared after either branch so the request is not repeated on the next refresh.
            startFromBeginning = false;
        }
    }

    /**
     * Row clicks from PlaylistAdapter start that track.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current, hands the playlist to the service and starts its play action with
     * the index; if the service is not yet bound, the same intent also binds it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter supplies the item; with no adapter or no item at that index, or no service,
        // nothing is sent.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(trackIndex);
        }
        else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The play action is fetched from the service, so it is the action that service class
            // expects.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev804224.app910817.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // bindPlayerState runs from onServiceConnected when this bind completes.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindPlayerState();
        }
    }

    /**
     * Private file that holds only the shuffle and repeat modes, kept apart from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev804224.app910817.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores it, and shows a
     * toast only for a non-empty message; menu choices pass null, so they stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // commit() writes synchronously, so the next getRepeatMode reads the new value.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets and, for SHUFFLE, applies the mode to our playlist and to the service's copy, then
     * updates the icon and stores the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled again only when its order differs from ours, as
                // when the two are separate objects; when both are one object it has just been
                // shuffled.
                if (playlist == null || !servicePlaylist.isSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored mode wins; the playlist, the service and OFF are consulted only when
     * loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // loadRepeatMode gives null only without a preferences object, since a missing key already
        // defaults to OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored name; a missing key yields OFF, and a name no longer in the enum makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            String modeString = preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeString);
        }
        return null;
    }

    /**
     * As loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            String modeString = preferences.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeString);
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state and current
     * index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), as when no row is fully visible, is stored as 0.
            int index = (firstVisible == RecyclerView.NO_POSITION) ? 0 : firstVisible;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Builds the options menu: share is pinned as an icon or removed, and refresh is kept only for
     * playlists that can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The kept item is remembered for the refresh animation; an animation requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base-class variant that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current modes each time the menu opens, so it reflects
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem shuffleItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode keep the off entry.
                int targetResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        targetResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        targetResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(targetResId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices; items not handled fall through to the base class, including repeat
     * choices made while no playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The toast is shown for every use of this item.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved first, since the expanded playlist replaces the adapter
            // data.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share text comes from the service when it has a track loaded, else from the
            // playlist's current item, else from the app name. Example: now playing "Song A" with
            // a shareable URI gives the listening_to string formatted with "Song A", then a space
            // and the URI.
            case R.id.share: {
                String contentDescription = "";
                // The no_track placeholder is never shared as a title.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String titleString = audioService.getNowPlayingText();
                    if (titleString != null && titleString.length() > 0 && !titleString.equals(getString(R.string.no_track))) {
                        contentDescription = getString(R.string.listening_to, titleString);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableUrl()) {
                        if (contentDescription.length() > 0) {
                            contentDescription += " ";
                        }
                        contentDescription += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack already wraps its result in listening_to, or returns an empty
                    // string.
                    contentDescription = describeTrack(playlist.getCurrentItem());
                }

                // If nothing describes the track, the share text falls back to the app name.
                if (contentDescription.length() == 0) {
                    contentDescription = getString(R.string.listening_to, ColorHelper.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, contentDescription);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Sends the stop action only when a service is known, but always counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * False whenever either side is missing; the check runs through isSamePlaylist on the
     * service's current playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row; each entry's group is the action and its item id is
     * the row position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem itemData = playlist.getItem(position);
        if (itemData != null) {
            menu.setHeaderTitle(itemData.title);
            // Track info needs an item, so rows without one show only the generic title and the
            // remaining entries.
            menu.add(select_track_detail, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only where hasTelephony reports a phone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(set_ringtone, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(set_notification_sound, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(set_alarm_sound, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(share_track, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs the chosen row action; the position comes from the item id and the action from the
     * group id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 carries no row position, so the item is passed to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem itemData;

        switch (item.getGroupId()) {
            // Opening dialog 3 makes onPrepareDialog start the lookup for pendingItem.
            case select_track_detail: {
                if (playlist != null) {
                    itemData = playlist.getItem(position);
                    if (itemData != null) {
                        pendingItem = itemData;
                        showDialog(3);
                    }
                }
                break;
            }
            // Writing the system sound setting is checked first; the storage permission is checked
            // later inside setSoundWithPermission.
            case set_ringtone: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(set_ringtone, position);
                    }
                    else {
                        requestWriteSettingsThenSet(set_ringtone, position);
                    }
                }
                break;
            }
            case set_notification_sound: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(set_notification_sound, position);
                    }
                    else {
                        requestWriteSettingsThenSet(set_notification_sound, position);
                    }
                }
                break;
            }
            case set_alarm_sound: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(set_alarm_sound, position);
                    }
                    else {
                        requestWriteSettingsThenSet(set_alarm_sound, position);
                    }
                }
                break;
            }
            // Shares the chosen row rather than the track now playing.
            case share_track: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String contentDescription = describeTrack(track);
                            // describeTrack returns an empty string when the item has neither
                            // title nor URI, so the app name is used instead.
                            if (contentDescription.length() == 0) {
                                contentDescription = getString(R.string.listening_to, ColorHelper.getAppName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, contentDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Downloads the item and asks the cache service to fire pendingPlay when done, which
            // starts playback of this row.
            case play_cached_item: {
                if (playlist != null) {
                    itemData = playlist.getItem(position);
                    if (itemData != null && itemData.isDownloadable() && !itemData.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, so intents for different
                        // rows are not merged into one by the system.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist tempList = playlist;
                        String tempTitle = itemData.title;
                        Intent playIntent = new Intent("com.mivorio.dev804224.app910817.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev804224.app910817.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYER_TYPE", 0);
                        if (tempList != null) {
                            playIntent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYLIST_ID", tempList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYLIST_MANAGER_PREFIX", Audio555794_PlaylistManager.getActionPrefix());
                        if (tempTitle != null && !tempTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev804224.app910817.extra.TITLE", tempTitle);
                        }
                        // Lets the player reload this playlist from its saved file when it starts
                        // from the cache callback.
                        Intent loadIntent = Audio555794_PlaylistManager.createLoadIntent(this, "Audio555794_playlist.json");
                        playIntent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // Without a bound cache service the same request goes out as an
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(itemData.uri, false, true, pendingPlay);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev804224.app910817.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev804224.app910817.extra.FROM_URI", itemData.uri);
                                cacheIntent.putExtra("com.mivorio.dev804224.app910817.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev804224.app910817.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Live streams and items that are not downloadable are skipped.
            case download_item: {
                if (playlist != null) {
                    itemData = playlist.getItem(position);
                    if (itemData != null && itemData.isDownloadable() && !itemData.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(itemData.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev804224.app910817.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev804224.app910817.extra.FROM_URI", itemData.uri);
                            intent.putExtra("com.mivorio.dev804224.app910817.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case cancel_download: {
                if (playlist != null && audioCacheService != null) {
                    itemData = playlist.getItem(position);
                    if (itemData != null) {
                        audioCacheService.cancelDownload(itemData.uri);
                    }
                }
                break;
            }
            // Both entries start playback of the row.
            case play_item:
            case play_item_now: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when the row is the current item of the playlist the service is playing;
            // for any other row nothing is sent.
            case pause_item: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case stop_item: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the playing row the service seeks to 0 and the cached resume position is reset;
            // for another row only the cached position is reset, which needs the cache service.
            case rewind_item: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getEntry(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        // Without the cache service and for a row not playing, nothing changes and
                        // no redraw follows.
                        audioCacheService.setItemPosition(playlist.getEntry(position), 0);
                        changed = true;
                    }
                    // The list is redrawn so the row shows its new position.
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when bound, or through a DELETE intent otherwise.
            case remove_from_cache: {
                if (playlist != null) {
                    itemData = playlist.getItem(position);
                    if (itemData != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(itemData.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev804224.app910817.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev804224.app910817.extra.FROM_URI", itemData.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every matched group reports handled, even when a guard inside it skipped the action.
        return true;
    }

    /**
     * Records the request, then either asks for storage permission (with a rationale dialog when
     * the platform suggests one) or, if already granted, sets the sound at once.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;

        // The request code is the sound type, so onRequestPermissionsResult knows which kind to
        // set; the row comes from pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // See if we need to show any sort of rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission; cancel or dismissal clears the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio555794.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                // Reads pendingPermissionType when the button is pressed, which
                                // holds the type stored on entry.
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // With no rationale due, the system prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission already held, so the sound is set without waiting.
            switch (type) {
                case set_ringtone: {
                    setRingtone(position, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case set_notification_sound: {
                    setRingtone(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case set_alarm_sound: {
                    setRingtone(position, android.media.RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // Pending state is cleared because nothing further will call back.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button code.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Sets the pending sound when the grant arrives; codes 1 to 3 are the sound types used as
     * request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case set_ringtone: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // A denial leaves the sound unchanged; the pending state is cleared below
                    // either way.
                    setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case set_notification_sound: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case set_alarm_sound: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including ones passed to the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need for write-settings access and, on OK, opens the system screen for this
     * package; onActivityResult continues the request.
     */
    private void requestWriteSettingsThenSet(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        // Any button other than OK drops the pending request.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open the write settings panel for our package
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen for this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev804224.app910817"));
                        // The screen returns with ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE, where
                        // access is checked again.
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before API 23 (M) no runtime check exists, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Receives a lookup result, possibly off the main thread, and shows it in dialog 2 after
     * posting to the main handler.
     */
    void showTrackInfo(final AudioItem item, final Track result) {
        // The lookup is over, so a later save no longer reports it as pending.
        metadataTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog entirely, so the next lookup builds a fresh one.
                    removeDialog(3);

                    // Track.empty() is compared by identity and means nothing was found.
                    if (result != null && result != Track.empty()) {
                        String newline = System.getProperty("line.separator");

                        // A song title is put below the item title after a blank line. Example:
                        // item "Radio X" and song "Track 5" give "Radio X", two line separators,
                        // then "Track 5".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream details, one per line: server status, current and unique
                        // listeners, peak, maximum and bitrate.
                        StringBuilder builder = new StringBuilder();
                        builder.append(getString((result.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
                        builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = builder.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year stay empty, so fillTrackInfoView hides their
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Opening dialog 2 runs onPrepareDialog, which fills the view from the fields
                    // set above.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Empties the track-info fields before a new lookup fills them.
     */
    void clearTrackInfoFields() {
        // Empty strings count as missing in fillTrackInfoView, so each of these sections is hidden
        // and the title shows its fallback text.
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
        // Each section (heading, divider, text) is shown with its text when the field is non-empty
        // and hidden with GONE otherwise; nothing happens unless the dialog view exists and is
        // meant to show.
        if (showingTrackInfo && trackInfoView != null) {
            //  Title
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty or null title shows the track_has_no_title text instead.
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                }
                else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            //  Artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            // Artist, album and year follow the same show-or-hide rule.
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            //  Album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            //  Year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            //  Stream information
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            //  Description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is restored only when a description is shown, since
                    // that is the only case where this branch runs.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows a new track's info from the top.
     */
    void scrollTrackInfoToTop() {
        // Resets the stored offset as well, so a later save or fill does not restore the old
        // position.
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * False for a null URL and for the URL stored in lastFailedUrl.
     */
    private boolean isNewUrl(String itemUrl) {
        return itemUrl != null && !itemUrl.equals(lastFailedUrl);
    }

    /**
     * Builds dialog 2 (track info) and dialog 3 (lookup progress); other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so fillTrackInfoView and onSaveInstanceState can reach the
                // scroll view; the dialog supplies the parent.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        // OK and cancel both clear the flag so a recreated activity does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Indeterminate, since the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling with no running task leaves the dialog and pending item as
                        // they are.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * Fills dialog 2 from the stored fields, or starts the lookup that dialog 3 is waiting on.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 shows whatever the fields hold, so restored state appears without a new lookup.
        if (id == 2) {
            fillTrackInfoView();
        }
        else if (id == 3) {
            // The lookup target is copied to a final local so the callbacks below keep it.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams use the stream metadata task; one whose URL already failed skips
                // the request and shows empty info.
                if (audioItem.trackType.isLiveStream()) {
                    // Skip a stream whose info page already failed
                    if (isNewUrl(audioItem.uri)) {
                        // Kept so a save during the lookup reports it as pending.
                        pendingItem = audioItem;
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio555794PlaylistListener(this, audioItem));
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Track.empty() makes showTrackInfo show only the item's own title and
                    // description.
                    showTrackInfo(audioItem, Track.empty());
                    return;
                }

                // Other tracks are read from bundled assets or fetched remotely.
                pendingItem = audioItem;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(Track result) {
                        showTrackInfo(audioItem, result);
                    }
                };

                // Assets are opened by path inside the APK's asset folder.
                if (audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(new Audio555794TrackInfoCallback(this, audioItem));
                    metadataTask = task;
                    try {
                        String filename = audioItem.uri;
                        String folder = playlist.assetFolder;
                        // Example: folder "tracks" and file "a.mp3" give "tracks/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened ends the lookup and posts
                        // Audio555794ShowTrackInfoTask instead.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Audio555794ShowTrackInfoTask(this, audioItem));
                        }
                        return;
                    }
                }

                // Remote items reach showTrackInfo through the listener defined above.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                metadataTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // No pending item: posts Audio555794TrackInfoErrorTask instead.
            if (mainHandler != null) {
                mainHandler.post(new Audio555794TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Continues a sound request after the write-settings screen, retrying when access was granted
     * and dropping it when not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both values must still be set; the dialog paths reset them to -1 on cancel.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class sees every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Either unable to get the service or could not determine it wasn't here
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Validates the request and starts SetRingtoneService; checks run in order: storage mounted,
     * playlist present, valid row, not a live stream, and for ringtones a phone present, each
     * failing with its own toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        // A missing or read-only external storage stops the request here.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem track;
            if (playlist.isValidIndex(position)) {
                track = playlist.getItem(position);
            }
            else {
                track = null;
            }

            if (track != null) {
                // Live streams have no file to set as a sound.
                if (track.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without telephony; only the ringtone
                // type is refused.
                if ((!hasTelephony()) && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the item, its asset folder and the sound type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev804224.app910817.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.mivorio.dev804224.app910817.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                intent.putExtra("com.mivorio.dev804224.app910817.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case android.media.RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case android.media.RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default:
                break;
        }
        // Only the three types above reach this method from the code shown.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only mounts report a different state and give
     * false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text "title (artist, album, year)", listing only parts that are present, adds
     * the URI when shareable, and wraps the result in listening_to; with no title the URI is used
     * alone.
     */
    private String describeTrack(AudioItem track) {
        String contentDescription = "";
        if (track != null) {
            // We use title, artist, album and year when they exist
            String titleString = track.title;
            // Example: title "Song", no artist, album "Alb", year "1999" give "Song (Alb, 1999)".
            if (titleString != null && titleString.length() > 0) {
                String artistString = track.artist;
                String albumString = track.album;
                String yearString = track.year;
                boolean haveArtist = (artistString != null && artistString.length() > 0);
                boolean haveAlbum = (albumString != null && albumString.length() > 0);
                boolean haveYear = (yearString != null && yearString.length() > 0);
                // The parentheses appear only when at least one extra part is present.
                if (haveArtist || haveAlbum || haveYear) {
                    titleString += " (";
                    if (haveArtist) {
                        titleString += artistString;
                        if (haveAlbum) {
                            titleString += ", " + albumString;
                        }
                        if (haveYear) {
                            titleString += ", " + yearString;
                        }
                    }
                    else if (haveAlbum) {
                        titleString += albumString;
                        if (haveYear) {
                            titleString += ", " + yearString;
                        }
                    }
                    else if (haveYear) {
                        titleString += yearString;
                    }

                    titleString += ")";
                }

                contentDescription = titleString;
                // Shareable URIs follow the title after a space.
                if (track.isShareableUrl()) {
                    if (contentDescription.length() > 0) {
                        contentDescription += " ";
                    }
                    contentDescription += track.uri;
                }
            } else {
                // Without a title a non-empty URI is used unwrapped by parentheses.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    contentDescription = track.uri;
                }
            }
        }

        // Empty text is returned as is, so callers can fall back to the app name.
        return contentDescription.length() > 0 ? getString(R.string.listening_to, contentDescription) : contentDescription;
    }

    /**
     * Handles the transport and mode buttons; with no service, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and starts its current index.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                intent.putExtra("com.mivorio.dev804224.app910817.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev804224.app910817.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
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
            // While the service plays this list it moves the track; otherwise only the list's own
            // cursor moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // No playlist at all shows an error toast.
            if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same split as previous, with a manual advance on the list.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles off -> one track -> all tracks -> off
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view; without a menu it only records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        // Picked up when onCreateOptionsMenu runs.
        startProgressWhenReady = true;
    }

    /**
     * Collapses the action view and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets up the seek bar, times, title and play/pause buttons from the service when it is
     * playing this playlist; otherwise shows the idle state.
     */
    private void bindPlayerState() {
        // Looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is possible only on the playlist the service is playing.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Without a loaded track only the progress is reset, while the listener and
                // buttons below are still set.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view, no stored text, or
                    // the stored text is the no_track placeholder, so an existing title stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no position and shows 0:00.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressUpdater loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on each call, so the newest listener handles drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; changes made from code
                        // are ignored, while the time text follows the drag.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Returns before the idle branch, which would reset everything set above.
                updatePlayControls(audioService.isPlaying());
                return;
            }
            // Idle state: disabled bar at zero, play button, 0:00 times, placeholder title, no
            // blink, and a row redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist; results arrive as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.action.LOAD", null, this, Audio555794_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.FILENAME", "Audio555794_playlist.json");
        // Age limit passed through to the manager, which decides how it applies it.
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to save the current playlist to the shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.action.SAVE", null, this, Audio555794_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.FILENAME", "Audio555794_playlist.json");
        // The playlist goes to the manager through the static setter, since the intent carries
        // only the file name.
        Audio555794_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible when both exist.
     */
    private void updatePlayControls(boolean playing) {
        // Pause shows only when playing and the service plays this playlist. Example: playing is
        // true but the service holds another playlist, so play stays visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE tints the icon with the primary color; SEQUENTIAL and any other mode restore the
     * shuffle icon with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ only
     * by tint, primary for ALL_TRACKS and secondary for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one short toast; null or empty messages are not shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (shortToast == null) {
                shortToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (shortToast != null) {
                shortToast.setText(message);
                shortToast.show();
            }
        }
    }

    /**
     * Both time setters look their view up lazily and do nothing if it does not exist.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState can save it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops blinking and leaves the time visible; nothing happens before the time view has been
     * looked up.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks for the file at cacheDirectory + "/" + fileName; no cache service or an empty name
     * gives false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory() + "/" + fileName).exists();
    }

    /**
     * Hands a newly loaded playlist to the service, carrying the playing position over when the
     * service holds another object for the same playlist; a service playing a different playlist
     * is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist the new one is handed over without state.
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // Carrying over is needed only when the service holds a different object.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A different playlist in the service is kept, and the new one is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the playing track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept when its item is the service's current item;
                    // otherwise the item, then its URI, is searched in the new list. Example:
                    // service index -1 and the current item found at 7 in the new list give 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Invalid results, such as -1, leave the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service starts the handed-over list at offset 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Fixed answers to base-class queries: no custom window color, not a detail screen, toolbar
     * shown.
     */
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
    protected void onUserLeaveHint() {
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
     * Handles the manager's results: a loaded or expanded playlist replaces ours and is pushed to
     * the service when that is safe; a missing saved playlist triggers an expansion; an expansion
     * error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded results share the steps below; only the loaded one saves again
            // and redraws the player state.
            boolean loaded = "com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service is updated only when it exists and holds no playlist or the same
                // playlist, so another playlist's playback is not replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Stored modes override those inside the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio555794_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // syncServicePlaylist may already hand the list to the service; updateService
                    // repeats that only in the safe case.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saves the list again so the file holds the modes applied above.
                    savePlaylist();
                    // audioService is non-null here, since updateService is false whenever it is
                    // null.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindPlayerState();
                    // A pause that began before this list arrived starts the blink here.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }
            // No saved playlist: rebuild it from resources.
            if ("com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // The manager already saved the expanded list because expandPlaylist asked for
            // SAVE_AFTER_EXPANDING.
            if ("com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio555794_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the animation even when no playlist came back.
                stopRefreshAnimation();
                return;
            }
            // Only error broadcasts are examined; a saved result needs no action.
            if (!"com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev804224.app910817.Audio555794.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev804224.app910817.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Save and load errors end silently; only expansion errors stop the animation.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, but only while it plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Each state sets the title, buttons, position and blink; the rows are redrawn
            // afterwards for every state.
            if ("com.mivorio.dev804224.app910817.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev804224.app910817.extra.STATE");
                intent.getIntExtra("com.mivorio.dev804224.app910817.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button early and resets the position to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped clears a real title to an empty string but keeps the placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopTimeBlink();

                        // Only non-placeholder text is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // bindPlayerState restarts the progress loop.
                    case Playing: {
                        bindPlayerState();
                        updatePlayControls(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows play and starts the blink.
                    case Paused: {
                        updatePlayControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows show per-track state, so all are redrawn.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Follows the reported position; missing extra gives 0.
            if ("com.mivorio.dev804224.app910817.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev804224.app910817.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                return;
            }
            // Empty text becomes the placeholder; new text while stopped and showing a title
            // becomes blank, so a stopped player does not show a stale title.
            if ("com.mivorio.dev804224.app910817.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev804224.app910817.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // If we're stopped, we might still be displaying an item
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }
            // Errors show their message as the title; track changes need no action here.
            if (!"com.mivorio.dev804224.app910817.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev804224.app910817.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev804224.app910817.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Starts a new sync pass; called when the cache service connects and each time the list is
     * refreshed.
     */
    private void startCacheSync() {
        // A previous pass is cancelled so two never write cache records at once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        final CacheSyncTask task = new CacheSyncTask();
        task.activity = this;
        cacheSyncTask = task;
        task.execute();
    }

    /**
     * Reconciles each row's cache record with the files on disk and with playback, in the
     * background, then redraws the list if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's fields directly.
         */
        Audio555794 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass does not redraw, since a newer pass will.
            if (isCancelled()) {
                return;
            }

            // doInBackground returns a Boolean; null counts as false.
            boolean listNeedsRefresh = (result != null && ((Boolean) result));
            if (listNeedsRefresh && activity.playlistView != null) {
                RecyclerView.Adapter listAdapter = activity.playlistView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist item, checking for cancellation before each one.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean listNeedsRefresh = false;
            // Without a playlist or cache service nothing is checked and false is returned.
            if (list != null && activity.audioCacheService != null) {
                // Both settings are read once for the whole pass.
                boolean keepCached = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isDownloadAllowed();
                // With a player known, records are also matched against playback; otherwise only
                // files are checked.
                if (activity.audioService != null) {
                    boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, each item is compared against
                    // AudioItem.empty() instead of the player's track.
                    AudioItem currentTrack = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // Each item is checked independently; a cancelled pass stops after the current
                    // item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Make sure we still have a physical file that matches
                                if (cacheItem.isCached) {
                                    // A cached record loses the flag when caching is off or its
                                    // file is gone.
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        listNeedsRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // A finished download becomes cached if the file exists and
                                    // caching is on, else resets to NONE; either way the row is
                                    // redrawn.
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                    listNeedsRefresh = true;
                                }

                                // The status read here is the one fetched before the changes
                                // above.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is a downloadable non-stream.
                                if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING
                                        || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isPlayingThisList || !isCurrentTrack)) {
                                    // Reset play states if not playing this track
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                    // A record still marked playing or streaming for a track that
                                    // is not current is reset to STOPPED.
                                    listNeedsRefresh = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (isPlayingThisList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    listNeedsRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    listNeedsRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.isCached) {
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        listNeedsRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                    listNeedsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return listNeedsRefresh;
        }

        /**
         * Nothing to undo on cancel; onPostExecute is not called for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
