/*
 * Keeps one CacheItem per item URI and lets callers query and change its state, download flag,
 * progress and file name. Each setter creates the entry on first use and notifies the status
 * listener only when the value actually changes. The map is stored as a versioned list of binary
 * records through write and read. mergeFrom copies another map in and deletes, on a background
 * task, the file that a replaced entry used to name, reporting the outcome through MapListener.
 * createFileName picks names that are unique among the entries and among the files already in the
 * cache directory.
 */
package com.ixvelia.suaraheromobilelegend;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records keyed by item URI. Access is synchronized, because the screens' sync tasks and
 * the worker services use the maps off the main thread.
 */
public class AudioCacheMap
{
	public interface MapListener
	{
		void onFileDeleted(String key, String path, boolean deleted);
	}

	/**
	 * A shared instance with no map listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/**
	 * read rejects a file whose first int differs from this.
	 */
	private static final int VERSION = 1;
	private final Map<String, CacheItem> items = new HashMap<>();
	/**
	 * Told the result of each file deletion started by mergeFrom, on the main thread, from the
	 * task's onPostExecute.
	 */
	MapListener mapListener;
	/**
	 * Gets the URI and current state after any setter changes an entry, so a change of the
	 * download flag or progress reports an unchanged state.
	 */
	AudioCacheBinding.StatusListener statusListener;

	public AudioCacheMap(MapListener listener)
	{
		mapListener = listener;
	}

	synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// Unknown URIs share one static empty item, so writing to the returned object would affect
		// every later miss.
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.State getState(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.State.NONE;
	}

	synchronized boolean isDownloaded(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	// An entry key gives the path of its file; any other key is taken as a file name.
	synchronized String getPath(String key)
	{
		// For example, "a.mp3" with no entry gives "<cache dir>/a.mp3", while an entry whose file
		// name is still empty gives "".
		if (key == null || key.length() == 0) {
			return "";
		}
		CacheItem item = items.get(key);
		String name = item != null ? item.fileName : key;
		return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
	}

	synchronized void setState(String uri, CacheItem.State state)
	{
		CacheItem item = items.get(uri);
		// A first call always creates the entry and notifies, even with NONE; later calls with the
		// same state do nothing.
		if (item == null || item.state != state)
		{
			item = entry(uri);
			item.state = state;
			changed(uri, item);
		}
	}

	synchronized void setDownloaded(String uri, boolean downloaded)
	{
		CacheItem item = items.get(uri);
		if (item == null || item.cached != downloaded)
		{
			item = entry(uri);
			item.cached = downloaded;
			changed(uri, item);
		}
	}

	synchronized void setProgress(String uri, int progress)
	{
		CacheItem item = items.get(uri);
		if (item == null || item.progress != progress)
		{
			item = entry(uri);
			item.progress = progress;
			changed(uri, item);
		}
	}

	synchronized void setFileName(String uri, String fileName)
	{
		CacheItem item = items.get(uri);
		if (item == null || !item.fileName.equals(fileName))
		{
			item = entry(uri);
			item.fileName = fileName;
			changed(uri, item);
		}
	}

	/**
	 * Callers must hold this map's lock; every caller is a synchronized method.
	 */
	private CacheItem entry(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri, CacheItem item)
	{
		// Called with the map's lock held.
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, item.state);
		}
	}

	// The entry's file name, or a new one made from the URI that no other entry or file uses.
	synchronized String createFileName(String uri)
	{
		CacheItem item = items.get(uri);
		if (item != null && item.fileName.length() > 0) {
			return item.fileName;
		}
		String name = Uri.parse(uri).getLastPathSegment();
		name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		if (name.length() == 0) {
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading-dot name such as ".x" whole, so its variants are ".x_1", ".x_2".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; isUsed(uri, name); i++) {
			name = base + "_" + i + extension;
		}
		return name;
	}

	private boolean isUsed(String uri, String name)
	{
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			// The URI's own entry is skipped, so its current name does not count as taken.
			if (!e.getKey().equals(uri) && e.getValue().fileName.equals(name)) {
				return true;
			}
		}
		// Files on disk that no entry names still block the name, so they are not overwritten.
		return new File(getDirectory(), name).exists();
	}

	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.ixvelia.suaraheromobilelegend/files/audio_cache").getPath();
	}

	// Copies the entries of other in; other wins on the same key. The file of a replaced entry
	// that named another file is deleted.
	void mergeFrom(AudioCacheMap other)
	{
		// Skipping a self-merge keeps the loop from comparing each entry with itself.
		if (other == null || other == this) {
			return;
		}
		Map<String, CacheItem> entries;
		// The other map is copied under its own lock, which is released before this map's lock is
		// taken, so the two locks are never held together.
		synchronized (other) {
			entries = new HashMap<>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> e : entries.entrySet())
			{
				final String key = e.getKey();
				// The CacheItem objects themselves are shared, so after a merge a setter on either
				// map changes both. Merging does not notify the status listener.
				CacheItem old = items.put(key, e.getValue());
				// For example, old "a.mp3" replaced by "a_1.mp3" deletes a.mp3 if it exists, while
				// an equal or empty old name keeps the file.
				if (old != null && old.fileName.length() > 0 && !old.fileName.equals(e.getValue().fileName))
				{
					final String path = new File(getDirectory(), old.fileName).getPath();
					if (new File(path).exists())
					{
						new DeleteFileTask(new DeleteFileTask.Callback()
						{
							@Override
							public void onResult(boolean deleted)
							{
								if (mapListener != null) {
									mapListener.onFileDeleted(key, path, deleted);
								}
							}
						}).execute(path);
					}
				}
			}
		}
	}

	/**
	 * Record layout: version, count, then for each entry the key, file name, cached flag, state
	 * name and progress. The stream is flushed but not closed; the caller closes it.
	 */
	synchronized void write(OutputStream out) throws IOException
	{
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		data.writeInt(VERSION);
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			CacheItem item = e.getValue();
			data.writeUTF(e.getKey());
			data.writeUTF(item.fileName);
			data.writeBoolean(item.cached);
			data.writeUTF(item.state.name());
			data.writeInt(item.progress);
		}
		data.flush();
	}

	static AudioCacheMap read(InputStream in) throws IOException
	{
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		int version = data.readInt();
		if (version != VERSION) {
			throw new IOException("Unknown cache file version " + version);
		}
		AudioCacheMap map = new AudioCacheMap(null);
		// A count of zero or less yields an empty map.
		for (int count = data.readInt(); count > 0; count--)
		{
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			item.fileName = data.readUTF();
			item.cached = data.readBoolean();
			String state = data.readUTF();
			try
			{
				// An unknown state name leaves NONE, and the rest of the record is still read so
				// the stream stays aligned.
				item.state = CacheItem.State.valueOf(state);
			}
			catch (IllegalArgumentException e) {}
			item.progress = data.readInt();
			map.items.put(key, item);
		}
		return map;
	}
}
