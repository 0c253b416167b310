/*
 * Downloads an image; when it finishes, saves the bytes to external storage and media-scans the
 * file before the base handling runs.
 */
package com.evlevo.m6park.utils;

public class SavePicTask extends DownloadTask {
    public SavePicTask(String url) {
        super(url);
    }

    @Override
    protected void onFinished(String url, byte[] imgData) {
        String file = BitmapCache.saveBitmapInSD(url, imgData);
        BitmapCache.sdScan(file);
        super.onFinished(url, imgData);
    }
}
