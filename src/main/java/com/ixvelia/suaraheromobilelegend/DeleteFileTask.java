/*
 * Deletes the given paths on a background thread and reports one combined result to the callback
 * on the main thread; AudioCacheMap.mergeFrom uses it for the files of replaced entries.
 */
package com.ixvelia.suaraheromobilelegend;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFileTask
	extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult(boolean deleted);
	}

	private final Callback callback;

	public DeleteFileTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// True only if every path was deleted.
		boolean deleted = true;
		for (String path : paths) {
			// &= still attempts every path after a failure; with no paths the result is true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (callback != null) {
			callback.onResult(deleted);
		}
	}
}
