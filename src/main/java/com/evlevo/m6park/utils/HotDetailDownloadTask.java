/*
 * Download task for one detail page that decodes the body as UTF-8, stores it through
 * HotDetailCacheUtils and removes itself from DownloadUtil.
 */
package com.evlevo.m6park.utils;

import com.evlevo.m6park.COM;

import java.io.UnsupportedEncodingException;

public class HotDetailDownloadTask extends DownloadTask {

    String mContent;
    int mPos;
    String mIntentBroadcast;
    String TAG = "HotDetailDownloadTask";

    public HotDetailDownloadTask(String url, int pos) {
        super(url);
        COM.LOGE(TAG, " start pos:" + pos + " url:"+url);
        mPos = pos;

    }

    @Override
    protected void onFinished(String url, byte[] data) {
        // On a null body the task is removed without calling super.onFinished.
        if (data == null) {
            COM.LOGE(TAG, "onFinished data == null url:"+url);
            DownloadUtil.getInstance().removeTask(url);
        } else {
            try {
                // The text is cached before super.onFinished runs, so listeners can read it from
                // the cache.
                HotDetailCacheUtils.putHotDetailCache(url, new String(data, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            COM.LOGE(TAG, "onFinished pos:" + mPos+" url:"+url);
            DownloadUtil.getInstance().removeTask(url);
            // Passes the url with "|" and the position appended, e.g. "url|3", instead of the bare
            // url.
            super.onFinished(url+"|"+mPos, data);
        }
    }

}
