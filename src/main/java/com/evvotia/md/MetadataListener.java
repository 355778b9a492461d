/*
 * Callback through which tag readers such as LocalInfoTask hand back what they read.
 */
package com.evvotia.md;

interface MetadataListener {
	/** Called on the main thread with the tags read, or null when none could be read. */
	void onTrackInfo(TrackInfo trackInfo);
}
