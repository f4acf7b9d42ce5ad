/*
 * Static helpers that read from a Context's theme: an attribute resolves either to the resource id
 * it points to or to a colour, with a fallback when the theme lacks it.
 */
package com.mivorio.dev804224.app910817;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * @return the resource the attribute points to, or 0 if the theme does not set it
	 */
	static int resolveAttributeResId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// Passing true follows references, so the id is the final resource rather than another
		// attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context resolveToolbarTheme(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	static int getPrimaryColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	static int getSecondaryColor(Context context, int fallback) {
		return resolveColor(context, android.R.attr.textColorSecondary, fallback);
	}

	static int resolveColor(Context context, int attr) {
		// The fallback 0 is a fully transparent colour.
		return resolveColor(context, attr, 0);
	}

	private static int resolveColor(Context context, int attr, int fallback) {
		// The TypedArray must be recycled once read, so the colour is copied out before recycle.
		final TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		final int color = array.getColor(0, fallback);
		array.recycle();
		return color;
	}
}
