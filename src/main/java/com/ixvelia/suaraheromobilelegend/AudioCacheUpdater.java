/*
 * Takes a cache file name, an item key and a downloaded file's path from the intent. It updates
 * that entry in the registered map, or in a map read from the file, then saves it with
 * AudioCacheSaver.save. Afterwards it broadcasts SAVED or ERROR carrying all of the request's
 * extras. Like the saver, it runs as a foreground service.
 */
package com.ixvelia.suaraheromobilelegend;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Marks an item as downloaded in a cache file that is not the current one.
public class AudioCacheUpdater
	extends IntentService
{
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// This extra name is not the FILENAME extra that the loader and saver use.
		String fileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.suaraheromobilelegend.extra.KEY");
		String result = "ERROR";
		try
		{
			// A map read from the file is not registered.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				map = read(fileName);
			}
			// Only the last path component is stored, for example "/a/b/x.mp3" becomes "x.mp3";
			// getPath rebuilds the full path from getDirectory.
			map.setFileName(key, new File(intent.getStringExtra("com.example.suaraheromobilelegend.extra.PATH")).getName());
			map.setDownloaded(key, true);
			// Each of these setters notifies the registered map's status listener when its value
			// changes.
			map.setState(key, CacheItem.State.DOWNLOADED);
			AudioCacheSaver.save(this, fileName, map);
			result = "SAVED";
		}
		catch (IOException e) {}
		Intent broadcast = new Intent("com.example.suaraheromobilelegend.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver gets back every request extra, including the key and path.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private AudioCacheMap read(String fileName) throws IOException
	{
		InputStream in;
		try
		{
			in = openFileInput(fileName);
		}
		catch (FileNotFoundException e)
		{
			// A missing file starts an empty map, so the first update creates the file.
			return new AudioCacheMap(null);
		}
		try
		{
			return AudioCacheMap.read(in);
		}
		finally
		{
			in.close();
		}
	}
}
