/*
 * Holds the artist, album and year tags of one track, each as read.
 */
package com.evvotia.md;

/**
 * Tags read from an audio file; any of them may be null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
