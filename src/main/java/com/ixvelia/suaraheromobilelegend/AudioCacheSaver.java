/*
 * Writes a cache map registered in AudioCacheService back to its file from a foreground worker,
 * then broadcasts SAVED or ERROR with the file name. The static save writes a temporary file and
 * renames it, so a failed write leaves the previous file in place. AudioCacheUpdater reuses both
 * save and the notification.
 */
package com.ixvelia.suaraheromobilelegend;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

public class AudioCacheSaver
	extends IntentService
{
	/**
	 * Differs from the player's 1 and the updater's 3, so the notifications do not replace each
	 * other.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// The saver and the updater are started as foreground services, on the channel of AudioCacheService.
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
	}

	// Writes a temporary file first and renames it over the cache file.
	static void save(Context context, String fileName, AudioCacheMap map) throws IOException
	{
		// For example, "list.cache" is written as "list.cache.tmp" first.
		String tempName = fileName + ".tmp";
		OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
		try
		{
			map.write(out);
		}
		finally
		{
			// The temp file is closed even if write throws; the exception then skips the rename.
			out.close();
		}
		// A failed rename is turned into an IOException, which the handler reports as ERROR.
		if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
			throw new IOException("Unable to rename " + tempName);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Foreground from creation, before the first intent is handled.
		startForeground(NOTIFICATION_ID, notification(this));
	}

	@Override
	public void onDestroy()
	{
		// Runs once the queue has been drained and the service stops itself, and removes the
		// notification.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FILENAME");
		// The map was registered under the name before the saver was started.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// A map that is not registered and a failed save both report ERROR.
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				save(this, fileName, map);
				result = "SAVED";
			}
			catch (IOException e) {}
		}
		Intent broadcast = new Intent("com.example.suaraheromobilelegend.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.suaraheromobilelegend.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
