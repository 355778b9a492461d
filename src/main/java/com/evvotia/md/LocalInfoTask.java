/*
 * doInBackground opens the given source in a MediaMetadataRetriever, reads three tags and always
 * releases the retriever; onPostExecute passes the result, or null on any failure, to the
 * listener.
 */
package com.evvotia.md;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year from a file path, a file:// URI or an http(s) URL; delivers null
 * when the file cannot be read.
 */
final class LocalInfoTask extends TrackInfoLoader<String, TrackInfo> {
	private final MetadataListener listener;

	LocalInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
			}
			return read(retriever);
		} catch (Exception e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}

	/**
	 * Each tag the source lacks gives null for that field of TrackInfo.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	/**
	 * Errors from release are swallowed so they cannot replace the result returned from the try
	 * block.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// nothing more to free
		}
	}
}
