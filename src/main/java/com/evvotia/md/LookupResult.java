/*
 * Immutable holder for the seven values MetadataTask parses from a status page, in the order the
 * page lists them.
 */
package com.evvotia.md;

/**
 * The status of a live stream as its server's 7.html tells it.
 */
final class LookupResult {
	/**
	 * All zeros and an empty title. Callers test identity with empty(), so a real page that
	 * happens to hold all zeros still counts as a result.
	 */
	private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int serverStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String streamTitle;

	LookupResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/** The shared "no result" instance; callers compare with ==. */
	static LookupResult empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}
