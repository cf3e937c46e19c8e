/*
 * Static helpers that read the theme's accent colour and the application's label from a Context;
 * the private constructor keeps the class from being instantiated.
 */
package com.ixvelia.suaraheromobilelegend;

import android.content.Context;

final class AppInfo {

	private AppInfo() {
	}

	static int getAccentColor(Context c) {
		return ThemeUtils.getAttrColor(c, R.attr.colorAccent);
	}

	/**
	 * The app's label. The int argument is not used.
	 */
	static String getAppName(Context c, int unused) {
		return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
	}
}
