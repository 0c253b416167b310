/*
 * Re-encodes a list of image files one by one through BitmapCache.putBitmapInSDSmall on the
 * background thread, and hands the list of new paths to observers. When isLargeImage is set it
 * uses the chat size bounds and limit; otherwise it uses the blog bounds with maxPicSize 150 *
 * 1024 = 153600 and percent 80.
 */
package com.evlevo.m6park.utils.tasks;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.utils.BitmapCache;

import java.util.ArrayList;

public class DecodeMultipleSmallBitmapTask extends BaseTask{

	public int percent = 80;
	public int maxPicSize = MAX_PIC_SIZE_BLOG;
	public static final int MAX_PIC_SIZE_BLOG = 150 * 1024;
	public static final int MAX_PIC_SIZE_CHAT = 500  * 1024;

	public boolean isLargeImage = false;
	
	public DecodeMultipleSmallBitmapTask(String url){
		super(url);
		TAG = "DecodeSmallBitmapTask";
	}
	public Object doInBackground(Object... params) {
		ArrayList<String> newPath = null;
		if(params != null){
			// params[0] must be an ArrayList of paths, and the URL given to the constructor is not
			// used here.
			ArrayList<String> filePath = (ArrayList<String>) params[0];
			if(filePath != null){
				newPath = new ArrayList<String>();
				int len = filePath.size(); 
				for(int i = 0; i < len;i++){
					String newFilePath = null;
					if(isLargeImage){
						// The assignment persists on the object, so maxPicSize stays at 500 * 1024
						// = 512000 for any later run.
						maxPicSize = MAX_PIC_SIZE_CHAT;
						newFilePath = BitmapCache.putBitmapInSDSmall(filePath.get(i), COM.BIG_CHAT_PIC_MAX_WIDTH, COM.BIG_CHAT_PIC_MAX_HEIGHT, 
								percent , maxPicSize);
					}else{
						newFilePath = BitmapCache.putBitmapInSDSmall(filePath.get(i), COM.BIG_PIC_MAX_WIDTH, COM.BIG_PIC_MAX_HEIGHT,
								percent , maxPicSize);
					}

					COM.LOGE(TAG, " newFilePath :" + newFilePath);
					// Output order matches input order, with one entry per input even when the
					// returned path is null.
					newPath.add(newFilePath);		
				}
			}
		}
		return newPath;
	}

	public void onFinish(Object result) {
		super.onFinish(result);
	}
}
