/*
 * Launches one app screen under Robolectric through a Host, which supplies the system's side of
 * bound and started services. The activity is found by querying this package's launcher intents
 * and matching the class name. The local media server is started only if that screen's track files
 * include http URLs. Once the activity is set up, visible and settled, the decor view is drawn
 * into a bitmap, and the action bar title, each playlist row and the track-title text are printed.
 */
package com.mivorio.dev804224.app910817;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts the screen named by -Dscreen through its launcher intent, as the device's home screen
 * would, lets it settle, saves target/SCREEN.png and prints what it shows. Run it with
 * mvn -B -q test -Dtest=LaunchScreen -Dscreen=Audio555788 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		// Audio555788 is used when no -Dscreen property is given.
		final String screen = System.getProperty("screen", "Audio555788");
		final Host host = new Host();
		// setPackage limits the query to this app's own launcher activities.
		final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		Intent launch = null;
		for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(home, 0)) {
			// Matching on "." plus the screen name stops a name such as XAudio555788 from matching
			// Audio555788; if more than one entry matches, the last one is used.
			if (info.activityInfo.name.endsWith("." + screen)) {
				launch = new Intent(home).setClassName(host.app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		if (launch == null) {
			throw new IllegalArgumentException("No launcher entry for " + screen);
		}
		// Looks up the array named after the screen, for example Audio555788_track_files; if none
		// exists getIdentifier returns 0 and getStringArray throws.
		final String[] files = host.app.getResources().getStringArray(
				host.app.getResources().getIdentifier(screen + "_track_files", "array", host.app.getPackageName()));
		final MediaServer server = Arrays.stream(files).anyMatch(file -> file.startsWith("http")) ? new MediaServer() : null;
		try {
			final Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			// visible() attaches the window, so the decor view is laid out and has the width and
			// height used for the bitmap below.
			final Activity activity = Robolectric.buildActivity(screenClass, launch).setup().visible().get();
			// Allows background threads two seconds to post their work, while started services'
			// intents continue to be delivered.
			host.settle(2000);

			final View root = activity.getWindow().getDecorView();
			final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory, which is the project root when run
			// through Maven.
			try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("title: " + activity.getActionBar().getTitle());
			final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
			// A screen whose recycler has no adapter prints no rows.
			for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
				System.out.println("row " + i + ": " + adapter.getItem(i).title + " - " + adapter.getItem(i).description);
			}
			System.out.println("status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
			System.out.println("screenshot: target/" + screen + ".png");
		} finally {
			// The server is null when no track file is an http URL.
			if (server != null) {
				server.close();
			}
		}
	}
}
