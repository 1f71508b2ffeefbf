package com.telderen.lagunellakharismaoffline2019;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its URL. */
final class HttpMetadataTask extends MetadataTask<String, MediaInfo> {
	private final AudioInfoListener listener;

	HttpMetadataTask(AudioInfoListener listener) {
		this.listener = listener;
	}

	@Override
	MediaInfo read(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The headers form is the one that takes a network URL.
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever);
		} finally {
			retriever.release();
		}
	}

	@Override
	void deliver(MediaInfo info) {
		report(this.listener, info);
	}
}
