package com.telderen.lagunellakharismaoffline2019;

/** Result of a MetadataFetcher. */
interface ShoutcastInfoListener {
	void onInfoReady(ShoutcastInfo info);

	void onError();
}
