package com.telderen.lagunellakharismaoffline2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track shipped in the assets. */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, MediaInfo> {
	private final AudioInfoListener listener;

	AssetMetadataTask(AudioInfoListener listener) {
		this.listener = listener;
	}

	@Override
	MediaInfo read(AssetFileDescriptor fd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset is a slice of the APK, so the offset and length are needed too.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} finally {
			retriever.release();
			fd.close();
		}
	}

	@Override
	void deliver(MediaInfo info) {
		report(this.listener, info);
	}
}
