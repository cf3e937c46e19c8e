/*
 * A mutable record for one cache entry, stored field by field in AudioCacheMap's file format; a
 * new item has no file name, is not cached, is NONE and has progress 0.
 */
package com.ixvelia.suaraheromobilelegend;

public class CacheItem
{
	public enum State
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	// The file is in the cache.
	public boolean cached;
	// File name inside AudioCacheMap.getDirectory().
	public String fileName = "";
	public State state = State.NONE;
	// Resume position.
	public int progress;
	/**
	 * Returned by AudioCacheMap.getItem for unknown URIs; its fields are public, so writes to it
	 * would reach every such lookup.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public static CacheItem empty()
	{
		return EMPTY;
	}
}
