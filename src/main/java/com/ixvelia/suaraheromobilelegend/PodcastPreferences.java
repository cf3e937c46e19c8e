/*
 * Always reports the stream player type, whatever the context.
 */
package com.ixvelia.suaraheromobilelegend;

import android.content.Context;

final class PodcastPreferences {
	static PlayerType getPlayerType(Context c) {
		return PlayerType.STREAM;
	}
}
