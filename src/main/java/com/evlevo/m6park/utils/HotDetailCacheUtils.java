/*
 * Caches downloaded detail text by URL at two levels: a static map of soft references in memory,
 * backed by storage through BitmapCache. getHotDetailCache(url, pos, l) queues a
 * HotDetailDownloadTask with DownloadUtil, and that task stores the text with putHotDetailCache
 * when it completes. getHotDetailCache(url) reads memory first and falls back to storage.
 */
package com.evlevo.m6park.utils;

import com.evlevo.m6park.COM;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class HotDetailCacheUtils {

    public static final String TAG = "HotDetailCacheUtils";

    private static HashMap<String, SoftReference<String>> hotdetailHashMap = new HashMap<String, SoftReference<String>>();
    
    /**
     * The listener is attached only when a new task is created; if a task for url is already
     * registered, l is not added to it.
     */
    public static void getHotDetailCache(String url, int pos,DownloadTask.DownloadListener l){
        COM.LOGI(TAG, "pos:"+pos+" url:"+url);
        COM.LOGI(TAG, "!f.exists()");
        if (!DownloadUtil.getInstance().isTagExist(url)) {
            COM.LOGI(TAG, "!isTagExist()");
                HotDetailDownloadTask task = new HotDetailDownloadTask(url,pos);
                task.addListener(l);
            DownloadUtil.getInstance().addTask(url, task);
        }else{
            COM.LOGI(TAG, "isTagExist()");
        }      
    }
    
    public static void putHotDetailCacheDirect(String url, String str) {
        SoftReference<String> softStr = new SoftReference<String>(str);
        // The soft reference lets the garbage collector clear the text under memory pressure, so a
        // later direct get may return null.
        hotdetailHashMap.put(url, softStr);
    }

    public static void putHotDetailCache(String url,String str)
    {
        putHotDetailCacheDirect(url, str);
        BitmapCache.putHotDetailCacheInSD(url, str);
    }
    
    public static String getHotDetailCacheDirect(String url) {
        SoftReference<String> sr = hotdetailHashMap.get(url);
        String str = null;
        if (sr != null) {
            str = sr.get();
            return str;
        }
        return str;
    }

    public static String getHotDetailCache(String url)
    {
    	String str = getHotDetailCacheDirect(url);
    	
    	if(str == null)
    		str = BitmapCache.getHotDetailCacheInSD(url);
    	
    	return str;
    }
    
}
