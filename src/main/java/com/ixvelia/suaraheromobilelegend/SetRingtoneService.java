/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, asset folder and sound
 * type extras. setSound copies the audio from an asset or a URL into shared storage, inserts a
 * media store row, and sets that row's URI as the system default for the type. Below Android 10 it
 * writes the file directly and replaces any earlier media row for that path; from Android 10 it
 * inserts the row first and streams into it. Every outcome, including exceptions, ends in exactly
 * one local broadcast.
 */
package com.ixvelia.suaraheromobilelegend;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder of its sound type, registers it with the media store and
 * makes it the default ringtone, notification or alarm sound. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.ixvelia.suaraheromobilelegend.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean set = false;
		try {
			// A missing RINGTONE_TYPE defaults to 0, which matches none of the three types, so
			// setSound returns false and ERROR is sent.
			set = setSound((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
					intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
					intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		if (type == RingtoneManager.TYPE_RINGTONE) {
			directory = Environment.DIRECTORY_RINGTONES;
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		} else {
			return false;
		}
		// The file name is the uri's last path segment, so "sounds/a.mp3" gives "a.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		// The type comes from the uri's extension; an unknown or missing extension falls back to
		// audio/mpeg.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
		if (mimeType == null) {
			mimeType = "audio/mpeg";
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// Exactly one of the three flags is true, matching the type, and IS_MUSIC is false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri row;
		InputStream in = openSource(item, folder);
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				target.getParentFile().mkdirs();
				copy(in, new FileOutputStream(target));
				String path = target.getAbsolutePath();
				Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
				// Deleting any row with the same path first stops the insert from adding a second
				// row for a file that was just overwritten.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
				values.put(MediaStore.MediaColumns.DATA, path);
				row = resolver.insert(table, values);
			} else {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				// From Android 10 the media store places the file under RELATIVE_PATH, and the row
				// exists before any bytes are written.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				row = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (row == null) {
					return false;
				}
				copy(in, resolver.openOutputStream(row));
			}
		} finally {
			in.close();
		}
		// Covers a failed insert on the older path, where the file has already been written.
		if (row == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
		return true;
	}

	private InputStream openSource(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset uris are relative to the folder when one is given, so folder "sounds" and uri
			// "a.mp3" open "sounds/a.mp3".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		return new URL(item.uri).openStream();
	}

	/**
	 * Closes only the output stream; the caller closes the input.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
