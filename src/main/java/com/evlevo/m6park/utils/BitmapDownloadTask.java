/*
 * Download task for images: it decodes the fetched bytes into a reduced bitmap and stores or
 * discards them. It then broadcasts the URL so listeners can refresh.
 */
package com.evlevo.m6park.utils;

import android.content.Intent;
import android.graphics.Bitmap;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;

public class BitmapDownloadTask extends DownloadTask {
	String mIntentBroadcast;

	public BitmapDownloadTask(String url, String intentBroadcast) {
		super(url);
		mIntentBroadcast = intentBroadcast;
	}

	@Override
	protected void onFinished(String url, byte[] value) {
		Bitmap bitmap = COM.BitmapByteArrayToSmallBitmap(value);

		// A null bitmap covers both a failed download and undecodable bytes; either way the SD
		// copy for this URL is removed.
		if (bitmap == null) { // 图片无法解码，删除文件
			BitmapCache.removeBitmapFromSD(url);
		} else {
			// Valid images are kept in both caches, both keyed by the URL: the raw bytes on SD and
			// the decoded bitmap in memory.
			BitmapCache.putBitmapInSD(url, value);
			BitmapCache.putBitmapToMemoryCache(url, bitmap);
		}
		// The broadcast goes out even when decoding failed, so receivers must handle a missing
		// image. A null or empty action sends nothing.
		if (mIntentBroadcast != null && !mIntentBroadcast.equals("")) {
			Intent intent = new Intent(mIntentBroadcast);
			intent.putExtra("INTENT_IMAGE_URL", url);
			MyApp.getContext().sendBroadcast(intent);
		}
		System.gc();
		super.onFinished(url, value);
	}
}
