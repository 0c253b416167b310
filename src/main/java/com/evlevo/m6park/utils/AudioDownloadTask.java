/*
 * Download task for audio: it writes the fetched bytes to the SD cache and passes the result on,
 * tagged with the item position.
 */
package com.evlevo.m6park.utils;

public class AudioDownloadTask extends DownloadTask {
	String TAG = "AudioDownloadTask";
	String mIntentBroadcast;
	String mContent;
	String mCacheFileName;
	int mPos;

	public AudioDownloadTask(String url, int pos, String cacheFileName) {
		super(url);
		mPos = pos;
		mCacheFileName = cacheFileName;
	}

	@Override
	protected void onFinished(String url, byte[] value) {
		// A failed download only drops the task from DownloadUtil's registry; nothing is cached or
		// passed on.
		if (value == null) {
			DownloadUtil.getInstance().removeTask(url);
		} else {
			BitmapCache.putBitmapInSD(url, value);
			DownloadUtil.getInstance().removeTask(url);
			// The position is appended to the URL key, so url "clip.amr" with pos 3 is reported as
			// "clip.amr|3".
			super.onFinished(url + "|" + mPos, value);
		}
	}
}
