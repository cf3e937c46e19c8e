/*
 * Fetches the status page on the same protocol, host and port as a stream URI, parses its
 * comma-separated body into a TrackInfo, and delivers the result on the main thread.
 * doInBackground stores the URI and an error code in fields, and onPostExecute reads them
 * afterwards. With a ResultListener the result and any error go to that listener. Otherwise the
 * TrackInfoLoader base handles the result through its callback.
 */
package com.ixvelia.suaraheromobilelegend;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (/7.html on the stream's host): listeners, status, bitrate
 * and the song title.
 */
final class HtmlTask extends TrackInfoLoader<String> {

	interface ResultListener {
		void onResult(TrackInfo result);

		void onError(String uri, int code);
	}

	/** No usable page: a bad URI or an HTTP status other than 200. */
	static final int ERROR_NO_PAGE = -1;
	/** The page could not be read. */
	static final int ERROR_IO = -2;
	/** The page does not hold the seven comma-separated values. */
	static final int ERROR_FORMAT = -3;

	private final ResultListener listener;
	private String uri;
	/**
	 * Stays 0 on success; it is set to one of the ERROR_ values just before a null result is
	 * returned.
	 */
	private int errorCode;

	HtmlTask(ResultListener listener) {
		super(null);
		this.listener = listener;
	}

	HtmlTask(TrackInfoCallback callback) {
		super(callback);
		this.listener = null;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		uri = uris[0];
		String page;
		try {
			URL url = new URL(uri);
			// getPort is -1 when the URI names no port, which URL treats as the protocol default;
			// the stream URI's path and query are dropped.
			URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_NO_PAGE;
					return null;
				}
				page = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IllegalArgumentException | java.net.MalformedURLException e) {
			errorCode = ERROR_NO_PAGE;
			return null;
		} catch (IOException e) {
			errorCode = ERROR_IO;
			return null;
		}
		TrackInfo info = parse(page);
		if (info == null) {
			errorCode = ERROR_FORMAT;
		}
		return info;
	}

	/**
	 * The body holds currentListeners, status, peakListeners, maxListeners, uniqueListeners,
	 * bitrate and the song title, separated by commas.
	 */
	static TrackInfo parse(String page) {
		// The tags must appear exactly as lower-case "<body>" and "</body>"; the 6 added below
		// skips the opening tag.
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>");
		if (start < 0 || end < start) {
			return null;
		}
		// The limit of 7 keeps commas inside the title, so "3,1,10,100,5,128,Artist, Song" gives
		// the title "Artist, Song"; fewer than seven fields fails.
		String[] values = page.substring(start + 6, end).split(",", 7);
		if (values.length != 7) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		try {
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.status = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The title may hold HTML entities or tags, which fromHtml turns into plain text.
		info.text = Html.fromHtml(values[6]).toString().trim();
		return info;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		if (listener == null) {
			super.onPostExecute(result);
			return;
		}
		if (result == null) {
			listener.onError(uri, errorCode);
		}
		listener.onResult(result);
	}
}
