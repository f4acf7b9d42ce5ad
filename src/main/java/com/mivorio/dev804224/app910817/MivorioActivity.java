package com.mivorio.dev804224.app910817;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the screen's content through {@link #setContentView()}
 * and its title in the action bar, and gives the screens' hooks their defaults.
 */
public class MivorioActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs right after super.onCreate, so a subclass's layout is in place before its own code
		// after super.onCreate.
		setContentView();
	}

	/**
	 * Sets the screen's layout; called from onCreate.
	 */
	protected void setContentView() {
	}

	protected void setToolbarTitle(int titleId) {
		final ActionBar actionBar = getActionBar();
		// getActionBar is null when the theme has no action bar; the window title is used instead.
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showSearch) {
		return true;
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Routes the platform hook to the overridable one, so the object a subclass returns is
		// kept across a configuration change.
		return onRetainCustomNonConfigurationInstance();
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		// No parents by default, so NavigationHelper reports none.
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called with the toolbar's background and text colours; -1 means none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * Tells whether a screen above this one exists in the app.
	 */
	public static class NavigationHelper {

		public NavigationHelper() {
		}

		public boolean isParentReachable(Activity activity, String style) {
			if (activity instanceof MivorioActivity) {
				for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
					try {
						// The first listed class that loads is enough to count as reachable.
						Class.forName(className);
						return true;
					} catch (ClassNotFoundException e) {
						// not part of this app
					}
				}
			}
			return false;
		}
	}
}
