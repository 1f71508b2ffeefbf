package com.telderen.lagunellakharismaoffline2019;

/** Result of an AssetMetadataTask or HttpMetadataTask. */
interface AudioInfoListener {
	void onInfoReady(MediaInfo info);

	void onError();
}
