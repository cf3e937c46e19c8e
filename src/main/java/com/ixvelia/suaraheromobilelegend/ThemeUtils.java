/*
 * Static helpers that resolve colours and resource ids from theme attributes and derive
 * contrasting and muted colours from them.
 */
package com.ixvelia.suaraheromobilelegend;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * Resource id the theme gives the attribute; 0 when it is unset.
	 */
	static int getAttrResourceId(Context c, int attr) {
		TypedArray a = c.obtainStyledAttributes(new int[]{attr});
		int id = a.getResourceId(0, 0);
		// The TypedArray is recycled only after the value has been read out of it.
		a.recycle();
		return id;
	}

	static int getAttrColor(Context c, int attr) {
		TypedArray a = c.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * Primary colour of the given theme.
	 */
	static int getThemeColor(Context c, int themeResId) {
		// The wrapper layers the given theme over the context, so colorPrimary resolves from that
		// theme; an unset attribute gives 0.
		return getAttrColor(new ContextThemeWrapper(c, themeResId), R.attr.colorPrimary);
	}

	static int getContrastColor(int color) {
		// Luminance runs from 0 to 1, so white at 1.0 gets black and pure blue at about 0.07 gets
		// white.
		return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Inactive tint: half way between the accent and the primary colour.
	 */
	static int getMutedColor(int primary, int accent) {
		// Each ARGB channel is averaged, for example 0xFF000000 and 0xFFFFFFFF give 0xFF7F7F7F.
		return ColorUtils.blendARGB(accent, primary, 0.5f);
	}
}
