/*
 * Re-encodes the single file at mUrl through BitmapCache on the background thread and wraps the
 * new path, together with the isLargeImage flag, in a DecodeBitmapResult for observers. A null URL
 * gives a null result.
 */
package com.evlevo.m6park.utils.tasks;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.types.DecodeBitmapResult;
import com.evlevo.m6park.utils.BitmapCache;

public class DecodeSmallBitmapTask extends BaseTask{

	public int percent = 70;
	public int maxPicSize = MAX_PIC_SIZE_BLOG;
	/**
	 * 100 * 1024 = 102400, which is smaller than the 153600 the multi-file task uses, and percent
	 * also starts lower here, at 70 instead of 80.
	 */
	public static final int MAX_PIC_SIZE_BLOG = 100 * 1024;
	public static final int MAX_PIC_SIZE_CHAT = 500  * 1024;

	public boolean isLargeImage = false;
	
	public DecodeSmallBitmapTask(String url){
		super(url);
		TAG = "DecodeSmallBitmapTask";
	}
	public Object doInBackground(Object... params) {
		DecodeBitmapResult result = null;
		String filePath = null;
		String newFilePath = null;
		filePath = mUrl;
		if(filePath == null){
			return null;
		}else{
				BitmapCache.removeBitmapInSD(filePath);
			if(isLargeImage){
				// The assignment persists, so later runs of this object keep the chat limit of
				// 512000.
				maxPicSize = MAX_PIC_SIZE_CHAT;
				newFilePath = BitmapCache.putBitmapInSDSmall(filePath, COM.BIG_CHAT_PIC_MAX_WIDTH, COM.BIG_CHAT_PIC_MAX_HEIGHT, 
						percent , maxPicSize);
		}else{
			 newFilePath = BitmapCache.putBitmapInSDSmall(filePath, COM.BIG_PIC_MAX_WIDTH, COM.BIG_PIC_MAX_HEIGHT,
					percent ,maxPicSize);
		}
			COM.LOGE(TAG, " newFilePath :" + newFilePath);
			result = new DecodeBitmapResult();
			result.fileName = newFilePath;
			result.largeImage = isLargeImage;
			return result;	
		}
	}

	public void onFinish(Object result) {
		super.onFinish(result);
	}
}
