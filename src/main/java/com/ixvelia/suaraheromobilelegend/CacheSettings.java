/*
 * Both checks come down to whether shared storage is mounted; automatic download has no setting of
 * its own.
 */
package com.ixvelia.suaraheromobilelegend;

import android.os.Environment;

final class CacheSettings
{
	// The cached files live on shared storage, so caching needs it mounted.
	static boolean isEnabled()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static boolean isAutoDownloadEnabled()
	{
		return isEnabled();
	}
}
