/*
 * Declares StatusListener, a callback that receives a URI and its new CacheItem.State.
 */
package com.ixvelia.suaraheromobilelegend;

public interface AudioCacheBinding
{
	interface StatusListener
	{
		void onStatusChanged(String fromUri, CacheItem.State state);
	}
}
