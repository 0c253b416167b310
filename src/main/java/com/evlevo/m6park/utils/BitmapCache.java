/*
 * Caches images in two layers: a static map of soft references keyed by URL, and files on external
 * storage under FOLDER_NAME, each named by the part of the URL after its last "/". The ImageView
 * helpers look in memory first, then on disk, and on a disk hit copy the bitmap into the memory
 * map; on a miss they queue a BitmapDownloadTask with DownloadUtil and show a placeholder. Other
 * methods write re-encoded JPEGs into the cache, copy or save pictures into FOLDER_SAVED_PIC and
 * tell the media scanner, and store text files named by the MD5 of a key. The static
 * cacheFloderExist flag records that the cache folder has been ensured, and clear() resets it.
 * Most disk methods return early when external storage is not mounted.
 */
package com.evlevo.m6park.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCache {
	/**
	 * Tag for the length-mismatch log in getHotDetailCacheInSD.
	 */
	private static final String TAG="BitmapCache";
	private static final boolean DEBUG=false;

	public static final String FOLDER_NAME = COM.FOLDER_NAME;
	public static final String FOLDER_SAVED_PIC=COM.FOLDER_SAVED_PIC;
	
	/**
	 * Image kinds for SetImageView(view, smallbitmapurl, url, type); only PERSON_FACE, GROUP_FACE
	 * and BIG_IMG pick a placeholder there, and the two BACK kinds leave the view as it was.
	 */
	public static final int TYPE_PERSON_FACE=1;
	public static final int TYPE_GROUP_FACE=2;
	public static final int TYPE_PERSON_BACK=3;
	public static final int TYPE_GROUP_BACK=4;
	public static final int TYPE_BIG_IMG=5;
	/**
	 * Set to true once the cache folder has been checked or created, so createCacheFolder(false)
	 * can skip the filesystem; clear() sets it back to false so the next write checks again.
	 */
	private static boolean cacheFloderExist=false;
	/**
	 * 50 * 1024 = 51200 bytes, the default size limit used by putBitmapInSDSmall(String).
	 */
	public static final int MAX_BITMAP_SIZE_FOR_COMPRESS_Q=50*1024;
	/**
	 * Soft references let the garbage collector reclaim bitmaps under memory pressure, so a key
	 * can stay in the map while its bitmap is gone.
	 */
	private static HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Returns null both for a key never stored and for one whose bitmap has been reclaimed;
	 * callers treat both as a miss and go on to the disk.
	 */
	public static Bitmap getBitmapFromMemoryCache(String bitmapUrl) {
		SoftReference<Bitmap> sr = bitmapCache.get(bitmapUrl);
		if (sr == null) {
			return null;
		}
		return sr.get();
	}

	/**
	 * Replaces any earlier entry for the same key.
	 */
	public static void putBitmapToMemoryCache(String bitmapUrl, Bitmap bitmap) {
		bitmapCache.put(bitmapUrl, new SoftReference<Bitmap>(bitmap));
	}

	/**
	 * Empties only the memory layer; files on disk stay.
	 */
	public static void clear() {
		if (bitmapCache!=null){
			bitmapCache.clear();
			}
		cacheFloderExist=false;
	}
	
	public static Bitmap getBitmapFromSD(String bitmapUrl) {
		if (bitmapUrl == null||bitmapUrl.equals("")) {
			return null;
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		// With no "/" in the URL, lastIndexOf returns -1, so the whole string becomes the file
		// name.
		String bitmapName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/") + 1);
		File file = new File(FOLDER_NAME, bitmapName);
		if (file.exists()) {
			// The existence check uses File(FOLDER_NAME, name) but the decode uses FOLDER_NAME +
			// name, and the two name the same file only when FOLDER_NAME ends with a separator.
			return COM.BitmapPathToSamllBitmap(FOLDER_NAME+bitmapName,COM.BIG_CHAT_PIC_MAX_WIDTH,COM.BIG_CHAT_PIC_MAX_HEIGHT);
		}
		return null;
	}
	
	/**
	 * When bLocalUrl is true the argument is a full file path: it is decoded and passed through
	 * COM.rotateBitmapByPath without checking that it exists. Otherwise it maps to the cache file
	 * like the one-argument form, but decodes with COM's default size and without rotation.
	 */
	public static Bitmap getBitmapFromSD(String bitmapUrl ,boolean bLocalUrl) {
		if (bitmapUrl == null||bitmapUrl.equals("")) {
			return null;
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		if(bLocalUrl){
			Bitmap bitmap= COM.BitmapPathToSamllBitmap(bitmapUrl);
			bitmap=COM.rotateBitmapByPath(bitmap, bitmapUrl);
			return bitmap;
		}
		String bitmapName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/") + 1);
		File file = new File(FOLDER_NAME, bitmapName);
		if (file.exists()) {
			Bitmap bitmap= COM.BitmapPathToSamllBitmap(FOLDER_NAME+bitmapName);
			return bitmap;
			
		}
		return null;
	}
	
	/**
	 * Only tests that the cache file exists, without decoding it; null or unmounted storage gives
	 * false.
	 */
	public static boolean isBitmapCached(String bitmapUrl) {
		if (bitmapUrl == null) {
			return false;
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		String bitmapName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/") + 1);
		File file = new File(FOLDER_NAME, bitmapName);
		return file.exists();
	}

	/**
	 * Reads the whole cache file into one array sized by available(). Returns null for null or "",
	 * for unmounted storage, for a missing file and after an IOException.
	 */
	public static byte[] getBitmapDataFromSD(String bitmapUrl) {
		byte[] data=null;
		if (bitmapUrl == null||bitmapUrl.equals("")) {
			return data;
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return data;
		}
		String bitmapName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/") + 1);
		File file = new File(FOLDER_NAME, bitmapName);
		if (file.exists()) {
			FileInputStream in=null;
			try {
				in = new FileInputStream(file);
				data=new byte[in.available()];
				in.read(data);	
			} catch(FileNotFoundException e ){
			} catch(IOException e2){
				// Null tells the caller the read failed.
				data=null;
				if(in!=null){
					try {
						in.close();
					} catch (IOException e1) {
					}
				}
			}
			finally{
				if(in!=null){
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			
			if (data!=null)
				return data;			
		}
		return data;
	}

	/**
	 * Builds the cache path without checking storage or whether the file exists; null gives "".
	 */
	public static String getFileInSDPath(String bitmapUrl) {
		if (bitmapUrl == null) {
			return "";
		}
		String bitmapName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/") + 1);
		String filePath = FOLDER_NAME+bitmapName;
		return filePath;
	}
	
	/**
	 * Re-encodes a local image into the cache under its own file name, unless that cache file
	 * already exists, in which case the path is returned unchanged. Steps: cap the size limit,
	 * decode scaled to width and height, rotate per the path, encode JPEG at 100, then lower the
	 * quality until the bytes fit.
	 */
	public static String putBitmapInSDSmall(String localFileName
						,float width, float height, int compressPercent, int maxPicSize) {
		String destPath=BitmapCache.getFileInSDPath(localFileName);
		File imageFile=new File(destPath);
		if(imageFile!=null&&!imageFile.exists()){
			File oriFile=new File(localFileName);
			// A source much smaller than the limit tightens it to twice the source size: a
			// 10000-byte file with maxPicSize 51200 gets a limit of 20000.
			if(oriFile!=null&&oriFile.exists()&&2*oriFile.length() < maxPicSize){
				maxPicSize = (int) (2*oriFile.length());
			}
			Bitmap smallBmp=COM.BitmapPathToSamllBitmap(localFileName,width,height);
			if(smallBmp!=null){
				smallBmp = COM.rotateBitmapByPath(smallBmp, localFileName);
				
				ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
				boolean stateOk = smallBmp.compress(Bitmap.CompressFormat.JPEG, 100, tmpStream);
				float fpercent = 100f;
				if (stateOk && tmpStream != null) {
					// lower the JPEG quality until the data fits into maxPicSize or the quality is 0
					while (tmpStream.size() > maxPicSize && (int)fpercent > 0) {
						// Each pass keeps 60% of the quality, truncated when encoding, so the
						// qualities tried are 100, 60, 36, 21, 12, 7, 4, 2, 1, 1 and 0, at most
						// eleven encodings. The result can still be larger than the limit.
						fpercent = fpercent * 0.6f;
						tmpStream.reset();
						stateOk = smallBmp.compress(Bitmap.CompressFormat.JPEG, (int)fpercent, tmpStream);
					}
					
					if (stateOk && tmpStream != null) {
						byte[] data = tmpStream.toByteArray();
						// putBitmapInSD names the file by the same last segment, so this equals
						// the path computed above when storage is mounted; when it is not,
						// localFileName comes back.
						destPath = BitmapCache.putBitmapInSD(localFileName, data);
					}
				}
			}
		}
		
		// The cache path is returned whether or not a file was written, so a null decode or a
		// failed compress still yields a path that may not exist.
		return destPath;
	}
	
	/**
	 * Returns true when there was nothing to delete, false for null or a failed delete; it does
	 * not check that storage is mounted.
	 */
	public static boolean removeBitmapInSD(String localFileName) {
		boolean ret = true;
		if (localFileName == null) {
			ret = false;
		} else {
			String destPath=BitmapCache.getFileInSDPath(localFileName);
			File imageFile = new File(destPath);
			if (imageFile.exists()) {
				ret = imageFile.delete();
			}
		}
		
		return ret;
	}
	
	/**
	 * Uses the big picture size limits, quality argument 70 and the 51200-byte limit.
	 */
	public static String putBitmapInSDSmall(String localFileName) {
		return putBitmapInSDSmall(localFileName,COM.BIG_PIC_MAX_WIDTH,COM.BIG_PIC_MAX_HEIGHT ,70  ,BitmapCache.MAX_BITMAP_SIZE_FOR_COMPRESS_Q);
	}
	
	public static String putFileInSD(String bitmapUrl, byte[] data) {
		return putBitmapInSD(bitmapUrl,data);
	}

	/**
	 * Gives the path savePic reports before a deferred save: FOLDER_SAVED_PIC, then the last URL
	 * segment, then ".jpg", so ".../p123" becomes "p123.jpg".
	 */
	public static String createSavedPicPath(String bitmapUrl) {
		String bitmapName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/") + 1)+".jpg";
		String filePath=FOLDER_SAVED_PIC + bitmapName;
		return filePath;
	}
	
	/**
	 * Null data gives "", and unmounted storage gives bitmapUrl back unchanged. An existing file
	 * is never overwritten, and a write error is only printed while the path is still returned.
	 */
	public static String saveBitmapInSD(String bitmapUrl, byte[] data) {
		String filePath = bitmapUrl;
		if (data == null) {
			return "";
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return filePath;
		}

		File floder = new File(FOLDER_SAVED_PIC);
		if (!floder.exists()) {
			floder.mkdirs();
		}
		
		String bitmapName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/") + 1)+".jpg";
		File file = new File(FOLDER_SAVED_PIC, bitmapName);
		filePath = FOLDER_SAVED_PIC + bitmapName;

		if (!file.exists()) {
			FileOutputStream outStream = null;
			try {
				file.createNewFile();
				outStream = new FileOutputStream(file);
				outStream.write(data);
				outStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return filePath;
	}
	
	/**
	 * Creates the camera photo folder, including parents, if storage is mounted and it is missing.
	 */
	public static void createCameraPhotoFolder() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File floderTmp = new File(COM.FOLDER_CAMERA_PHOTO_NAME);
				if(!floderTmp.exists()){
					floderTmp.mkdirs();
				}
		}
	}
	
	/**
	 * bforce skips the flag check. The .nomedia file and the camera and web view folders are made
	 * only in the call that creates the cache folder itself.
	 */
	public static void createCacheFolder(boolean bforce) {
	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		if(bforce ||(!cacheFloderExist)){
			File floder = new File(FOLDER_NAME);
			if(!floder.exists()){
				floder.mkdirs();
					
				//if cachefolder was created,add a nomedia file to hide it in mobile gallery

				File floder1 =new File(FOLDER_NAME,".nomedia");
				try{
					if(!floder1.exists()){
						// .nomedia asks the media scanner not to index the folder, so cached
						// images stay out of the gallery.
						floder1.createNewFile();
					}
				}catch(IOException e) {
					COM.LOGE("IOException", "exception in createNewFile() method");
					// Returning here leaves the flag false. The next call finds the folder already
					// there and so does not try the .nomedia file or the subfolders again.
					return;
				}
				File floderTmp = new File(COM.FOLDER_CAMERA_PHOTO_NAME);
				if(!floderTmp.exists()){
					floderTmp.mkdirs();
				}
				File webViewFloderTmp=new File(COM.FOLDER_WEBVIEW_NAME);
				if(!webViewFloderTmp.exists()){
					webViewFloderTmp.mkdirs();
				}
			}
			cacheFloderExist=true;	
		}
		}
	}
	
	/**
	 * Writes bytes into the cache under the URL's last segment, and the first write wins.
	 * "a/x.png" and "b/x.png" map to the same file, so the second is skipped. Null data gives "",
	 * and unmounted storage gives bitmapUrl back.
	 */
	public static String putBitmapInSD(String bitmapUrl, byte[] data) {
		String filePath = bitmapUrl;
		if (data == null) {
			return "";
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return filePath;
		}
		createCacheFolder(false);	
		
		String bitmapName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/") + 1);
		File file = new File(FOLDER_NAME, bitmapName);
		filePath = FOLDER_NAME + bitmapName;
		if (!file.exists()) {
			FileOutputStream outStream = null;
			try {
				file.createNewFile();
				outStream = new FileOutputStream(file);
				outStream.write(data);
				outStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
		return filePath;
	}
	
	/**
	 * Deletes the cache file for a URL and ensures the cache folder on the way; bitmapUrl must not
	 * be null because substring is called on it.
	 */
	public static void removeBitmapFromSD(String bitmapUrl) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return ;
		}
			
		if(!cacheFloderExist){
			File floder = new File(FOLDER_NAME);
			if(!floder.exists()){
				floder.mkdirs();		
			}
			cacheFloderExist=true;	
		}

		String bitmapName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/") + 1);
		File file = new File(FOLDER_NAME, bitmapName);
		if (file.exists()) {
			file.delete();		
		}
	}
	
	/**
	 * Stores text, encoded as UTF-8, in a cache file named by the MD5 of sKey. Null content gives
	 * "", and unmounted storage gives the bare hash rather than a path.
	 */
	public static String putHotDetailCacheInSD(String sKey, String content) {
		String filePath ="";
		if (content == null) {
			return filePath;
		}
		filePath = MD5Utils.MD5(sKey);
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return filePath;
		}
		createCacheFolder(false);	
		File file = new File(FOLDER_NAME, filePath);
		filePath = FOLDER_NAME + filePath;
		if (file.exists()) {
			// Unlike putBitmapInSD, an existing file is replaced: it is renamed to the path plus
			// the current time in milliseconds and that copy is deleted before the new write.
			File newFile = new File(filePath + System.currentTimeMillis());
			file.renameTo(newFile);
			newFile.delete();
		}
		FileOutputStream outStream = null;
		try {
			file.createNewFile();
			outStream = new FileOutputStream(file);
			outStream.write(content.getBytes("UTF-8"));
			outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return filePath;
	}
	
	public static String getHotDetailCacheInSD(String sKey) {	
		// Returns "" when storage is unmounted, the file is absent, or the file cannot be opened or read.
		String retStr = "";
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return retStr;
		}
			
		if(!cacheFloderExist){
			File floder = new File(FOLDER_NAME);
			if(!floder.exists()){
				floder.mkdirs();			
			}
			cacheFloderExist=true;	
		}

		// Uses the same MD5 name as putHotDetailCacheInSD, so the two work as a pair keyed by
		// sKey.
		String bitmapName = MD5Utils.MD5(sKey);
		File file = new File(FOLDER_NAME, bitmapName);
		if (file.exists()) {

			try {
				long contentLen = file.length();
				FileInputStream is = new FileInputStream(file);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Reads in chunks of 10240 bytes into a growing buffer instead of trusting the
				// file length up front.
				int bufferSize = 10240;
				byte[] buffer = new byte[bufferSize];
				int readLen = 0;
				try {
					while (true) {
						readLen = is.read(buffer);
						if (readLen < 0) {
							break;
						}
						baos.write(buffer, 0, readLen);
					}
				} catch(OutOfMemoryError mErr) {
					// TODO: too big html content need to be saved by temp file, to avoid OutOfMemory
					return retStr;
				} catch (IOException e) {
					e.printStackTrace();
					return retStr;
				} finally {
					try {
						is.close();
					} catch (IOException e) {
					}
				}

				// A length mismatch is only logged; whatever was read is still decoded and
				// returned.
				if (contentLen > 0 && baos.size() != contentLen) {
					Log.e(TAG, String.format("Expected len[%s], but readlen[%s]", contentLen, baos.size()));
				}
				retStr = new String(baos.toByteArray(), "UTF-8");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return retStr;
	}
	
	/**
	 * Memory, then disk, then download. On a miss the listener goes on a new BitmapDownloadTask
	 * queued under the URL, and default_bitmap is shown. A bitmap found in either layer is put
	 * into the memory map and shown; the returned bitmap is null on a miss.
	 */
	public static  Bitmap SetImageView(final ImageView view,Bitmap default_bitmap,String url,DownloadTask.DownloadListener listener){
		Bitmap resultbitmap=getBitmapFromMemoryCache(url);
		if(resultbitmap==null){
			resultbitmap=BitmapCache.getBitmapFromSD(url);
		}
	
		if(resultbitmap==null){
			BitmapDownloadTask task=new BitmapDownloadTask(url,null);
			task.addListener(listener);
			DownloadUtil.getInstance().addTask(url,task);
			
			view.setImageBitmap(default_bitmap);	
		}
		else{
			BitmapCache.putBitmapToMemoryCache(url,resultbitmap);
			view.setImageBitmap(resultbitmap);	
			}
		return resultbitmap;
	}	
	
	/**
	 * Same lookup as SetImageView, but the placeholder resource uses CENTER_INSIDE and a real
	 * image uses CENTER_CROP; a memory hit is not put into the map again.
	 */
	public static  Bitmap SetImageViewBlogPic(final ImageView view,int default_icon_id,String url,DownloadTask.DownloadListener listener){
		Bitmap resultbitmap=getBitmapFromMemoryCache(url);
		if(resultbitmap==null){
			resultbitmap=BitmapCache.getBitmapFromSD(url);
			if(resultbitmap==null){
				BitmapDownloadTask task=new BitmapDownloadTask(url,null);
				task.addListener(listener);
				DownloadUtil.getInstance().addTask(url,task);
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
				view.setImageResource(default_icon_id);
				}
			else{
				BitmapCache.putBitmapToMemoryCache(url,resultbitmap);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP); 
				view.setImageBitmap(resultbitmap);	
			}
		}
		else{
			view.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			view.setImageBitmap(resultbitmap);
		}
		return resultbitmap;
	}	
	
	/**
	 * Same steps as SetImageViewBlogPic, but the queued task has no listener.
	 */
	public static  Bitmap PreDwonLoadPic(final ImageView view,int default_icon_id,String url){
		Bitmap resultbitmap=getBitmapFromMemoryCache(url);
		if(resultbitmap==null){
			resultbitmap=BitmapCache.getBitmapFromSD(url);
			if(resultbitmap==null){
				BitmapDownloadTask task=new BitmapDownloadTask(url,null);
				DownloadUtil.getInstance().addTask(url,task);
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				view.setImageResource(default_icon_id);
				}
			else{
				BitmapCache.putBitmapToMemoryCache(url,resultbitmap);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP); 
				view.setImageBitmap(resultbitmap);	
			}
		}
		else{
			view.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			view.setImageBitmap(resultbitmap);
		}
		return resultbitmap;
	}	
	
	/**
	 * When default_icon_id is positive, a miss decodes that resource and returns it, so the result
	 * is non-null even though the download is still pending. This overload accepts a null view and
	 * then only queues or caches.
	 */
	public static  Bitmap SetImageView(final ImageView view,int default_icon_id,String url,DownloadTask.DownloadListener listener){
		Bitmap resultbitmap=getBitmapFromMemoryCache(url);
		if(resultbitmap==null){
			resultbitmap=BitmapCache.getBitmapFromSD(url);
		}
	
		if(resultbitmap==null){
			BitmapDownloadTask task=new BitmapDownloadTask(url,null);
			task.addListener(listener);
			DownloadUtil.getInstance().addTask(url,task);
			if(default_icon_id>0){
				resultbitmap= COM.BitmapResToSamllBitmap(MyApp.getContext().getResources(),default_icon_id);
				if(view!=null){
					view.setImageBitmap(resultbitmap);	
				}
			}
		}
		else{
			BitmapCache.putBitmapToMemoryCache(url,resultbitmap);
			if(view!=null)
			view.setImageBitmap(resultbitmap);	
			}
		return resultbitmap;
	}	
	
	/**
	 * The placeholder path uses CENTER_INSIDE on a light grey background, rgb(238, 238, 238). An
	 * image uses FIT_XY on a transparent background. The task carries intentBroadcast, and the
	 * view itself is returned.
	 */
	public static ImageView SetImageViewBlogAdapterOnePic(final ImageView view,int default_icon_id,String url,String intentBroadcast){
		Bitmap resultbitmap=getBitmapFromMemoryCache(url);
		if(resultbitmap==null){
			resultbitmap=BitmapCache.getBitmapFromSD(url);
			if(resultbitmap==null){
				BitmapDownloadTask task=new BitmapDownloadTask(url,intentBroadcast);
				DownloadUtil.getInstance().addTask(url,task);
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
				view.setImageResource(default_icon_id);
				view.setBackgroundColor(Color.rgb(238, 238, 238));
				}
			else{
				BitmapCache.putBitmapToMemoryCache(url,resultbitmap);
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setScaleType(ImageView.ScaleType.FIT_XY);  
				view.setImageBitmap(resultbitmap);	
			}
		}
		else{
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setScaleType(ImageView.ScaleType.FIT_XY); 
			view.setImageBitmap(resultbitmap);
		}
		return view;
	}	
	
	/**
	 * Same steps as PreDwonLoadPic: no listener, and the bitmap or null is returned.
	 */
	public static  Bitmap SetImageViewBlogPic1(final ImageView view,int default_icon_id,String url){
		Bitmap resultbitmap=getBitmapFromMemoryCache(url);
		if(resultbitmap==null){
			resultbitmap=BitmapCache.getBitmapFromSD(url);
			if(resultbitmap==null){
				BitmapDownloadTask task=new BitmapDownloadTask(url,null);
				DownloadUtil.getInstance().addTask(url,task);
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
				view.setImageResource(default_icon_id);
				}
			else{
				BitmapCache.putBitmapToMemoryCache(url,resultbitmap);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP); 
				view.setImageBitmap(resultbitmap);	
			}
		}
		else{
			view.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			view.setImageBitmap(resultbitmap);
		}
		return resultbitmap;
	}
	
	/**
	 * Like SetImageViewBlogAdapterOnePic, but the image is shown with CENTER_CROP instead of
	 * FIT_XY.
	 */
	public static ImageView SetImageViewBlogPic(final ImageView view,int default_icon_id,String url,String intentBroadcast){
		Bitmap resultbitmap=getBitmapFromMemoryCache(url);
		if(resultbitmap==null){
			resultbitmap=BitmapCache.getBitmapFromSD(url);
			if(resultbitmap==null){
				BitmapDownloadTask task=new BitmapDownloadTask(url,intentBroadcast);
				DownloadUtil.getInstance().addTask(url,task);
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
				view.setImageResource(default_icon_id);
				view.setBackgroundColor(Color.rgb(238, 238, 238));
				}
			else{
				BitmapCache.putBitmapToMemoryCache(url,resultbitmap);
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP); 
				view.setImageBitmap(resultbitmap);	
			}
		}
		else{
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			view.setImageBitmap(resultbitmap);
		}
		return view;
	}	
	/**
	 * Never downloads: a miss leaves the view untouched and returns null, so the caller can tell
	 * the picture is not cached yet.
	 */
	public static ImageView SetMultiplePicImageView(ImageView view,String url){
		Bitmap resultbitmap=getBitmapFromMemoryCache(url);
		if(resultbitmap==null){
			resultbitmap=BitmapCache.getBitmapFromSD(url);
		}
	
		if(resultbitmap==null){
			view = null;
		}
		else{
			BitmapCache.putBitmapToMemoryCache(url,resultbitmap);
			view.setImageBitmap(resultbitmap);	
			}
		return view;
	}
	
	/**
	 * On a miss the placeholder is set only when default_icon_id is non-zero; otherwise the view
	 * keeps its current image.
	 */
	public static ImageView SetImageView(final ImageView view,int default_icon_id,String url,String intentBroadcast){
		Bitmap resultbitmap=getBitmapFromMemoryCache(url);
		if(resultbitmap==null){
			resultbitmap=BitmapCache.getBitmapFromSD(url);
		}
	
		if(resultbitmap==null){
			BitmapDownloadTask task=new BitmapDownloadTask(url,intentBroadcast);
			DownloadUtil.getInstance().addTask(url,task);
			if(default_icon_id!=0)
				view.setImageResource(default_icon_id);
		}
		else{
			BitmapCache.putBitmapToMemoryCache(url,resultbitmap);
			view.setImageBitmap(resultbitmap);	
			}
		return view;
	}	
	
	/**
	 * Returns true only when a cached bitmap was shown; a miss queues the download and sets no
	 * placeholder.
	 */
	public static boolean SetImageView(final ImageView view,String url,String intentBroadcast){
		boolean bBack=false;
		Bitmap resultbitmap=getBitmapFromMemoryCache(url);
		if(resultbitmap==null){
			resultbitmap=BitmapCache.getBitmapFromSD(url);
		}
	
		if(resultbitmap==null){
			BitmapDownloadTask task=new BitmapDownloadTask(url,intentBroadcast);
			DownloadUtil.getInstance().addTask(url,task);
		}
		else{
			bBack=true;
			BitmapCache.putBitmapToMemoryCache(url,resultbitmap);
			view.setImageBitmap(resultbitmap);	
			}
		return bBack;
	}	
	/**
	 * On a miss the scale type changes to CENTER_INSIDE even when default_icon_id is 0 and no
	 * placeholder is set.
	 */
	public static ImageView SetImageViewBlogPic(final ImageView view,
			int default_icon_id, String url) {
		Bitmap resultbitmap = getBitmapFromMemoryCache(url);
		if (resultbitmap == null) {
			resultbitmap = BitmapCache.getBitmapFromSD(url);
			if (resultbitmap == null) {
				BitmapDownloadTask task = new BitmapDownloadTask(url, null);
				DownloadUtil.getInstance().addTask(url, task);
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				if (default_icon_id != 0)
					view.setImageResource(default_icon_id);
			} else {
				BitmapCache.putBitmapToMemoryCache(url, resultbitmap);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setImageBitmap(resultbitmap);
			}
		} else {
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setImageBitmap(resultbitmap);
		}
		return view;
	}

	
	/**
	 * Sets default_icon_id on every miss, with no zero check.
	 */
	public static ImageView SetImageView(final ImageView view,
			int default_icon_id, String url) {
		Bitmap resultbitmap = getBitmapFromMemoryCache(url);
		
		if (resultbitmap == null) {
			resultbitmap = BitmapCache.getBitmapFromSD(url);
		}

		if (resultbitmap == null) {
			BitmapDownloadTask task = new BitmapDownloadTask(url, null);
			DownloadUtil.getInstance().addTask(url, task);
			view.setImageResource(default_icon_id);
		} else {
			BitmapCache.putBitmapToMemoryCache(url, resultbitmap);
			view.setImageBitmap(resultbitmap);
		}
		return view;
	}
	
	/**
	 * Looks up both the full image and a small version. On a miss it queues the full download with
	 * a fixed broadcast name and shows the small bitmap if there is one, otherwise a placeholder
	 * chosen by type. Only the full bitmap is put into the memory map.
	 */
	public static ImageView SetImageView(final ImageView view,String smallbitmapurl, String url,int type) {
			Bitmap resultbitmap = getBitmapFromMemoryCache(url);
			Bitmap oldbitmap = getBitmapFromMemoryCache(smallbitmapurl);
			
			if (resultbitmap == null) {
				resultbitmap = BitmapCache.getBitmapFromSD(url);
			}
			
			if (oldbitmap == null) {
				oldbitmap = BitmapCache.getBitmapFromSD(smallbitmapurl);
			}
	
			if (resultbitmap == null) {
				BitmapDownloadTask task = new  BitmapDownloadTask(url,"M6PARK_BROADCAST_DOWNLOAD_HEADIMAGE");
				DownloadUtil.getInstance().addTask(url,task);
				if(oldbitmap == null){
					switch(type){
					case  BitmapCache.TYPE_PERSON_FACE:
						view.setImageResource(R.drawable.default_avatar_s);
						break;
					case BitmapCache.TYPE_GROUP_FACE:
						view.setImageResource(R.drawable.default_group_s);
						break;
					case BitmapCache.TYPE_BIG_IMG:
						view.setImageResource(R.drawable.default_fullview);//default picture
						break;
					}
				} else{
					view.setImageBitmap(oldbitmap);
				}
	        
			} else {
				BitmapCache.putBitmapToMemoryCache(url, resultbitmap);
				view.setImageBitmap(resultbitmap);
				DialogAPI.hideProgressDialog();
			}
		
			// Runs on every path, so on a hit the dialog hide is called twice.
			DialogAPI.hideProgressDialog();
			return view;
	}
	
	/**
	 * Decodes a local file at 100 by 100, encodes JPEG at 100 and caches it under neturl + "_s",
	 * so ".../abc.jpg" is stored as "abc.jpg_s"; an existing file of that name is kept.
	 */
	public static void RenameAndSaveToCache(String localtemppath,String neturl){
		Bitmap resBitmap= COM.BitmapPathToSamllBitmap(localtemppath,100f,100f);
		if(resBitmap!=null){
				ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
				boolean bret=resBitmap.compress(Bitmap.CompressFormat.JPEG, 100, localByteArrayOutputStream);
                   if(bret){
                 	   byte[] data=localByteArrayOutputStream.toByteArray();
                 	  putBitmapInSD(neturl+"_s",data);
	            }
		}	
	}
	
	/**
	 * Copies the file byte for byte to the cache path for neturl and returns COM.copyFile's result
	 * unchanged.
	 */
	public static int putLocalFileToNetCache(String localtemppath,String neturl){
		String destPath=BitmapCache.getFileInSDPath(neturl);
		int ret = COM.copyFile(localtemppath,destPath);
		return ret;
	}
	
	/**
	 * 根据 图片本地路径 与图片需记录url 将达到预期条件的图片存入网络缓存文件目录
	 * @param localtemppath 图片本地路径
	 * @param neturl 原始网络连接
	 * @param width 将达到的宽度
	 * @param height 将达到的高度 
	 */
	public static void putLocalFileToNetCache(String localtemppath,String neturl,int width,int height){
        // Decodes and then passes through COM.zoomImg with the same width and height, encodes JPEG
        // at 100 and stores under neturl's last segment; an existing cache file is kept.
        Bitmap mBitmap= COM.BitmapPathToSamllBitmap(localtemppath,width,height);
		if(mBitmap!=null){
			mBitmap = COM.zoomImg(mBitmap, width, height);
			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
			boolean bret = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, localByteArrayOutputStream);
		     if(bret){
				 byte[] data=localByteArrayOutputStream.toByteArray();
				 putBitmapInSD(neturl,data);
				 }
		}
	}
	
	/**
	 * Only forwards to insertImg.
	 */
	public static void sdScan(String file) {
		insertImg(file);
	}

	/**
	 * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with the file's URI through the application
	 * context, so the media scanner picks up the saved picture.
	 */
	public static void insertImg(String file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(file));
        intent.setData(uri);
        MyApp.getContext().sendBroadcast(intent);
	}

	/**
	 * Three routes to FOLDER_SAVED_PIC + last segment + ".jpg". A bitmap in memory is re-encoded
	 * as JPEG 70 and written. A cached file is copied byte for byte. Anything else queues a
	 * SavePicTask and returns the expected path without a scan.
	 */
	public static String savePic(String neturl) {
		Bitmap bitmap = getBitmapFromMemoryCache(neturl);
		String bitmapName;
		String newPath;
		String oldPath;
		if(bitmap != null){
			byte[]data = Bitmap2Bytes(bitmap);
			newPath = saveBitmapInSD(neturl,data);
			sdScan(newPath);
		} else if(isBitmapCached(neturl)) {
			bitmapName = neturl.substring(neturl.lastIndexOf("/") + 1);
			oldPath = FOLDER_NAME + bitmapName;
			newPath = FOLDER_SAVED_PIC+bitmapName+".jpg";
			copyFile(oldPath,newPath);
			sdScan(newPath);
		} else {
			SavePicTask task = new SavePicTask(neturl);
			DownloadUtil.getInstance().addTask(neturl, task);
			newPath = createSavedPicPath(neturl);
		}
		return newPath;
	}
	
	/**
	 * Makes sure FOLDER_SAVED_PIC exists, then copies oldPath to newPath in chunks. A missing
	 * source does nothing, and an existing target is truncated by FileOutputStream. Errors are
	 * only printed.
	 */
	public static void copyFile(String oldPath, String newPath) {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File floder = new File(FOLDER_SAVED_PIC);
			if(!floder.exists()){
				floder.mkdirs();		
			}
	        try { 
	        	File oldfile=new File(oldPath);
	            if (oldfile.exists()) { 
	                InputStream inStream = new FileInputStream(oldPath); 
	                FileOutputStream fs = new FileOutputStream(newPath); 
	                byte[] buffer = new byte[1444]; 
	                int byteread = 0;
	                while ( (byteread = inStream.read(buffer)) != -1) { 
	                    fs.write(buffer, 0, byteread); 
	                } 
	                inStream.close(); 
	                fs.close(); 
	            } 
	        }  catch (Exception e) { 
	            e.printStackTrace();
	        } 
		}
	}  	
	
	/**
	 * Always encodes as JPEG at quality 70, whatever the bitmap's source format was.
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm){
	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   bm.compress(Bitmap.CompressFormat.JPEG, 70, baos);
	   return baos.toByteArray();
	  }
	/**
	 * The result of delete() is ignored, so a failed delete goes unnoticed.
	 */
	public static void deleteFile(File file) {
	    if(file.exists())			
	       file.delete();
	}
}
