/*
 * Finds the app's display name from its manifest label.
 */
package com.mivorio.dev804224.app910817;

import android.content.Context;

/**
 * Looks up the app's name.
 */
final class ColorHelper {

	private ColorHelper() {
	}

	static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int appNameResId) {
		// A labelRes of zero, meaning no label resource, falls back to the package manager's label
		// for the app.
		return appNameResId > 0 ? context.getString(appNameResId)
				: context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
