/*
 * Background loader for a track packed in the app's assets: it reads the artist, album, year and
 * genre tags through MediaMetadataRetriever and hands a TrackInfo to the callback held by the
 * TrackInfoLoader base. readTags and release are package-visible statics that work on any prepared
 * retriever.
 */
package com.ixvelia.suaraheromobilelegend;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the descriptor that AssetManager.openFd gave, and closes
 * the descriptor.
 */
final class AssetTask extends TrackInfoLoader<AssetFileDescriptor> {

	AssetTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit the read to this asset's bytes inside the packed file; the
			// bare descriptor would start at the file's beginning.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A source the retriever cannot read yields null instead of a TrackInfo.
			return null;
		} finally {
			// Runs after success and failure alike, so the retriever and the descriptor are
			// released even when setDataSource throws.
			release(retriever);
			try {
				fd.close();
			} catch (IOException ignored) {
			}
		}
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception ignored) {
			// release() declares IOException from SDK 29
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Missing tags become empty strings, so a TrackInfo from readTags never holds null in
		// these four fields.
		return value == null ? "" : value;
	}
}
