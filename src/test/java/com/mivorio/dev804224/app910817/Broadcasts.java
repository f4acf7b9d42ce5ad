package com.mivorio.dev804224.app910817;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the local broadcasts with the given actions, as a screen's receiver would get them.
 */
class Broadcasts extends BroadcastReceiver {
	/**
	 * Broadcasts are kept in arrival order. Tests may clear the list to look only at later ones.
	 */
	final List<Intent> received = new ArrayList<Intent>();

	Broadcasts(Context context, String... actions) {
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A filter matches only intents whose categories it contains, so broadcasts sent with the
		// default category still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** Delivers what is queued and returns the last broadcast with the action, or null. */
	Intent last(String action) {
		// Local broadcasts are delivered on the main looper, so queued ones are handed over first.
		shadowOf(Looper.getMainLooper()).idle();
		Intent found = null;
		// The whole list is scanned so that the latest matching broadcast is returned.
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}
}
