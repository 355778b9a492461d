/*
 * Reads tags from the first descriptor given to execute, using LocalInfoTask's read and release
 * helpers. onPostExecute passes the resulting TrackInfo, or null after any exception, to the
 * listener.
 */
package com.evvotia.md;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from a bundled asset; delivers null when the file cannot be read.
 */
final class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
	private final MetadataListener listener;

	AssetInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return LocalInfoTask.read(retriever);
		} catch (Exception e) {
			return null;
		} finally {
			// This runs on success and on failure, so the retriever is released and the descriptor
			// closed even when setDataSource throws.
			LocalInfoTask.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
