/*
 * Loads one saved cache map from app-private storage on a worker thread and registers it with
 * AudioCacheService under its file name. It then sends a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and the caller's
 * MERGE_AND_DELETE flag, so the receiver can find the registered map and decide what to do with
 * it.
 */
package com.ixvelia.suaraheromobilelegend;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads cache files one at a time, so a screen's own file is merged only after the shared one.
public class AudioCacheLoader
	extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FILENAME");
		String result = "LOADED";
		try
		{
			// A missing file raises FileNotFoundException here, so nothing is registered and the
			// result is FILE_NOT_FOUND.
			InputStream in = openFileInput(fileName);
			try
			{
				// The map is registered before the broadcast, because only the name travels.
				AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(in));
			}
			finally
			{
				// Runs even when read throws, so the stream is never left open.
				in.close();
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			// A version mismatch thrown by AudioCacheMap.read also ends here.
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.suaraheromobilelegend.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.suaraheromobilelegend.extra.FILENAME", fileName);
		// Echoed back to the receiver, defaulting to false when the request did not set it.
		broadcast.putExtra("com.example.suaraheromobilelegend.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.suaraheromobilelegend.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
