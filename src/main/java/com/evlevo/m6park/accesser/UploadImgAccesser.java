/*
 * Uploads a single picture through BaseSendFileAccesser as a multipart request to the upload
 * action.
 */
package com.evlevo.m6park.accesser;

import com.evlevo.m6park.chat.BaseSendFileAccesser;

import java.util.HashMap;

/**
 * Uploads one picture as a multipart "file": the reply text (file_name, the uploaded file's name,
 * and its url) goes to the observers as it came, null when there was none.
 */
public class UploadImgAccesser extends BaseSendFileAccesser {
	final String TAG = "UploadImgAccesser";
	static final String URL = "http://member.forumsite.example/index.php?act=upload";

	public UploadImgAccesser(boolean bGet) {
		super(false, URL);
	}

	public void start(String path) {
		HashMap<String, String> param = new HashMap<String, String>();
		// The key is the inherited file field, and its value is the local path of the picture to
		// send.
		param.put(file, path);
		execute(param);
	}

	@Override
	public void execute(Object... params) {
		super.execute(params);
	}

	@Override
	public Object doInBackground(Object... params) {
		return super.doInBackground(params);
	}
}
