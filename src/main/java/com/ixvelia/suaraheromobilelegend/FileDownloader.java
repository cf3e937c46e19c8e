/*
 * Runs file downloads on the IntentService worker thread, one request at a time, and reports each
 * stage as a local broadcast that carries the request's own extras. onStartCommand runs on the
 * main thread before a request is queued. It records every download URI in queued. A CANCEL either
 * marks a pending URI in cancelled or, when nothing with that URI is pending, is answered at once.
 * The worker checks cancelled before starting and after every read. onHandleIntent's finally
 * clears the URI from both sets, so the sets are shared between the two threads under the
 * service's monitor.
 */
package com.ixvelia.suaraheromobilelegend;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one file at a time, in arrival order. CANCEL is acted on in onStartCommand on the main
 * thread; every cancel ends in a CANCELLED broadcast.
 */
public class FileDownloader
	extends IntentService
{
	/**
	 * Actions and extras are matched as exact strings, so a CANCEL must carry the same FROM_URI
	 * extra as the download it is meant to stop.
	 */
	private static final String CANCEL = "com.example.suaraheromobilelegend.FileDownloader.action.CANCEL";
	private static final String FROM_URI = "com.example.suaraheromobilelegend.extra.FROM_URI";
	// URIs queued or running, and those of them to be cancelled. Guarded by this.
	private final Set<String> queued = new HashSet<>();
	private final Set<String> cancelled = new HashSet<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Read before taking the lock; for a CANCEL this is the URI of the download to stop.
		String fromUri = intent.getStringExtra(FROM_URI);
		synchronized (this)
		{
			if (!CANCEL.equals(intent.getAction())) {
				queued.add(fromUri);
			}
			else if (queued.contains(fromUri)) {
				cancelled.add(fromUri);
			}
			else {
				// Nothing with this URI is pending, so the cancel is answered here; the CANCEL
				// intent still reaches onHandleIntent, which ignores it.
				broadcast("CANCELLED", intent);
			}
		}
		// CANCEL is queued as well, so the service stops once the worker has passed it.
		return super.onStartCommand(intent, flags, startId);
	}

	private synchronized boolean isCancelled(String fromUri)
	{
		return cancelled.contains(fromUri);
	}

	private void broadcast(String name, Intent request)
	{
		// The action is the fixed prefix plus name, so PROGRESS gives an action ending in
		// .broadcast.PROGRESS; all request extras are copied, so receivers can tell downloads
		// apart by FROM_URI.
		Intent broadcast = new Intent("com.example.suaraheromobilelegend.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(FROM_URI);
		File file = new File(intent.getStringExtra("com.example.suaraheromobilelegend.extra.TO_PATH"));
		try
		{
			if (isCancelled(fromUri)) {
				broadcast("CANCELLED", intent);
			}
			else
			{
				broadcast("DOWNLOADING", intent);
				if (download(fromUri, file, intent)) {
					broadcast("DOWNLOADED", intent);
				}
				else
				{
					// A cancelled download has left a partial file, which is removed before
					// reporting.
					file.delete();
					broadcast("CANCELLED", intent);
				}
			}
		}
		catch (Exception e)
		{
			// Every failure, including the HTTP status and content-type checks in download,
			// deletes the partial file and adds the exception message to a copy of the request.
			file.delete();
			Intent error = new Intent(intent);
			error.putExtra("com.example.suaraheromobilelegend.extra.ERROR_MESSAGE", e.getMessage());
			broadcast("ERROR", error);
		}
		finally
		{
			// Runs on every outcome, so a later CANCEL for this URI is answered immediately
			// instead of marking a finished download.
			synchronized (this)
			{
				queued.remove(fromUri);
				cancelled.remove(fromUri);
			}
		}
	}

	// Copies the response to file; false when cancelled meanwhile.
	private boolean download(String fromUri, File file, Intent intent) throws IOException
	{
		// From API 30 only this call creates the app's external folder.
		getExternalFilesDir(null);
		file.getParentFile().mkdirs();
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try
		{
			connection.setRequestProperty("Accept", intent.getStringExtra("com.example.suaraheromobilelegend.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Integer division keeps only the status class, so 200 and 206 pass while 304 or 404
			// throw.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.suaraheromobilelegend.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null)
			{
				// Drops parameters and case, so "Text/HTML; charset=utf-8" becomes "text/html";
				// list entries must therefore be lower case and carry no parameters.
				type = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable.contains(type)) {
					throw new IOException("Unacceptable content type " + type);
				}
			}
			// getContentLength returns -1 when the length is unknown, so total is 0 in that case.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			// Starting at 0 makes the first chunk always send a progress broadcast, because
			// elapsedRealtime is far past 500 ms by then.
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) >= 0; )
				{
					// Checked before each chunk is written, so a cancel takes effect within one
					// read of at most 16384 bytes; the finally below still closes both streams.
					if (isCancelled(fromUri)) {
						return false;
					}
					out.write(buffer, 0, n);
					done += n;
					// Progress is sent at most twice a second.
					if (SystemClock.elapsedRealtime() - lastProgress >= 500)
					{
						lastProgress = SystemClock.elapsedRealtime();
						Intent progress = new Intent(intent);
						progress.putExtra("com.example.suaraheromobilelegend.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.example.suaraheromobilelegend.extra.TOTAL_BYTES", total);
						broadcast("PROGRESS", progress);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			return true;
		}
		finally
		{
			connection.disconnect();
		}
	}
}
