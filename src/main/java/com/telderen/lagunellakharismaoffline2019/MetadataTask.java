package com.telderen.lagunellakharismaoffline2019;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info fetches. The screen keeps the running one as trackInfoTask, so the
 * progress dialog's cancel can stop it. Any failure of read() is delivered as a null result.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Reads the result from one source, off the main thread. */
	abstract Result read(Params source) throws Exception;

	/** Hands the result, or null when reading failed, to the listener on the main thread. */
	abstract void deliver(Result result);

	@Override
	protected final Result doInBackground(Params... sources) {
		try {
			return read(sources[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Result result) {
		deliver(result);
	}

	/** The tags the track-info dialog shows, from a retriever whose source is set. */
	static MediaInfo readTags(MediaMetadataRetriever retriever) {
		MediaInfo info = new MediaInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	/** Reports tags read by the two retriever tasks. */
	static void report(AudioInfoListener listener, MediaInfo info) {
		if (info != null) {
			listener.onInfoReady(info);
		} else {
			listener.onError();
		}
	}
}
