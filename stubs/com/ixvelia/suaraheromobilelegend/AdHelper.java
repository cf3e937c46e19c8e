// Stand-in for the ad service, which is not rebuilt here: every method does nothing.
package com.ixvelia.suaraheromobilelegend;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

	private AdHelper() {
	}

	static void loadContentAd(Activity a, LinearLayout layout) {
	}

	static void onActivityRestart() {
	}
}
