/*
 * Drives the Audio555788 screen's row context menu under Robolectric. setUp registers tags for the
 * bundled tone_a.ogg asset, mounts external storage and starts the activity. The helpers build a
 * real context menu from a row, pick an item by group id and settle the Host so that tasks and
 * broadcasts finish. The tests cover the track info dialog and its cancellable lookup, a failed
 * stream lookup that is remembered, the permission steps for a ringtone, hiding the ringtone item
 * without telephony, sharing, and syncing the cache status.
 */
package com.mivorio.dev804224.app910817;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio555788ContextMenuTest {
	/**
	 * Group ids of the screen's context items; select matches on these, not on item ids.
	 */
	private static final int TRACK_INFO = 6;
	private static final int RINGTONE = 1;
	private static final int SHARE = 4;

	private Host host;
	private ActivityController<Audio555788> controller;
	private Audio555788 screen;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// The device's part: an asset's tags, found by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor tone = host.app.getAssets().openFd("Audio555788/tone_a.ogg")) {
			// The key comes from the asset's start offset, so a descriptor opened later on the
			// same asset maps to the same tags.
			final DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		}
		// Mounted storage lets the ringtone path write into the public folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(Audio555788.class).setup().visible();
		screen = controller.get();
		// Lets the first playlist load and service binding finish before tests touch the list.
		host.settle();
	}

	/** Long-presses a row as the user does and returns the menu it gets. */
	private List<MenuItem> contextMenu(int position) throws Exception {
		// ContextMenuBuilder is a hidden platform class, so it is built by reflection;
		// createContextMenu on the row view then fills it as a long-press would.
		final ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		final RecyclerView list = screen.findViewById(R.id.recycler);
		// The row must be laid out; otherwise the holder lookup returns null.
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		final List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			items.add(menu.getItem(i));
		}
		return items;
	}

	/**
	 * Returns false when the menu has no item in that group. It settles after a selection so
	 * dialogs and tasks started by it run.
	 */
	private boolean select(int position, int group) throws Exception {
		for (MenuItem item : contextMenu(position)) {
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				host.settle();
				return true;
			}
		}
		return false;
	}

	private String infoText(int id) {
		final View view = screen.trackInfoView.findViewById(id);
		// A hidden field counts as null, so tests can assert which tags the dialog leaves out.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndKeepsThemOverRotation() throws Exception {
		// Row 0 is the tone_a asset tagged in setUp; artist and year show, while album and
		// SHOUTcast status stay hidden.
		select(0, TRACK_INFO);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Tone A", infoText(R.id.title_text));
		assertEquals("Test Artist", infoText(R.id.artist_text));
		assertEquals("2024", infoText(R.id.year_text));
		assertNull(infoText(R.id.album_text));
		assertNull(infoText(R.id.shoutcast_text));
		assertEquals("A one-second tone at 440 Hz.", infoText(R.id.description_text));

		// The recreated activity is new, so the values checked next must come from its saved
		// state.
		controller.recreate();
		screen = controller.get();
		// The system shows the saved dialog again.
		screen.showDialog(2);
		assertEquals("Test Artist", infoText(R.id.artist_text));
	}

	@Test
	public void cancellingTheLookupShowsNoInfo() throws Exception {
		final List<Runnable> background = new ArrayList<>();
		// The screen's background jobs are collected here instead of being run. The progress
		// dialog can then be cancelled while the lookup is still pending. Running the jobs
		// afterwards checks that their late result leaves no task and no dialog.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		select(1, TRACK_INFO);
		final Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		host.settle();
		background.forEach(Runnable::run);
		host.settle();
		assertFalse(progress.isShowing());
		assertNull(screen.pendingTask);
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void aFailedStreamLookupIsRememberedAndSkipped() throws Exception {
		// Its playlist manager delivers a list with a live stream whose host has no status page.
		final AudioItem live = new AudioItem("http://localhost:8001/live", "Live", "", TrackType.STREAM);
		// Replaces the current playlist and sends the manager's loaded broadcast so row 0 becomes
		// the single live stream.
		Audio555788_PlaylistManager.setCurrentPlaylist(new Playlist("Audio555788/playlist_1", new ArrayList<>(Arrays.asList(live)), 1L));
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
				"com.mivorio.dev804224.app910817.Audio555788.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.settle();

		select(0, TRACK_INFO);
		// Gives the status request to localhost:8001 time to fail.
		host.settle(1000);
		assertEquals("http://localhost:8001/live", screen.lastFailedUrl);
		assertEquals("Live", infoText(R.id.title_text));
		assertNull(infoText(R.id.shoutcast_text));
		// Clears the flag so the second ask can be seen: no new task starts for the remembered
		// URL, yet the dialog shows again.
		screen.showingTrackInfo = false;
		select(0, TRACK_INFO);
		assertNull(screen.pendingTask);
		assertTrue(screen.showingTrackInfo);

		// Storage is granted, so the toast checked below comes from the track being a live stream.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(0, RINGTONE);
		assertEquals("A live stream cannot be a ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsRingtoneTakesThePermissionStepsThenSetsIt() throws Exception {
		final AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// Write-settings starts denied, so choosing the ringtone item on row 2 brings up a dialog
		// whose positive button opens the system settings screen for this app.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		select(2, RINGTONE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		// The screen now has write-settings and returns from the settings screen. It then asks for
		// storage permission, and granting that permission lets the ringtone be set.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		host.settle();
		// A default ringtone URI shows that the whole chain ran.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aRingtoneIsNotOfferedWithoutTelephony() throws Exception {
		boolean offered = false;
		for (MenuItem item : contextMenu(0)) {
			offered |= item.getGroupId() == RINGTONE;
		}
		assertTrue(offered);
		// Phone type NONE means a device without telephony; the ringtone group, offered just
		// above, must now be gone.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		for (MenuItem item : contextMenu(0)) {
			assertTrue(item.getGroupId() != RINGTONE);
		}
	}

	@Test
	public void shareTrackSendsItsDescription() throws Exception {
		// Row 1 is Tone B; the shared text is "Listening to " plus the title.
		select(1, SHARE);
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cacheSyncMarksThePlayingTrackAndStopsOthers() throws Exception {
		final AudioCacheService cache = host.service(AudioCacheService.class);
		// tone_c is marked playing and row 0 is then played. After a pause and a recreate, the
		// sync marks tone_a as playing and tone_c as stopped.
		cache.setItemStatus("tone_c.ogg", CacheItem.CacheItemStatus.PLAYING);
		screen.onItemClick(0);
		host.settle();
		screen.onPause();
		controller.recreate();
		host.settle(1000);
		assertEquals(CacheItem.CacheItemStatus.PLAYING, cache.getItem("tone_a.ogg").status);
		assertEquals(CacheItem.CacheItemStatus.STOPPED, cache.getItem("tone_c.ogg").status);
	}
}
