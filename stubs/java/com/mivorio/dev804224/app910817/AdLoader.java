package com.mivorio.dev804224.app910817;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads and shows no ads.
 */
final class AdLoader {

	private AdLoader() {
	}

	static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	static void onActivityRestart() {
	}
}
