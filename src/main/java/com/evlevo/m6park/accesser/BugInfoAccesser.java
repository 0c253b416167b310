/*
 * Posts the device id, app version and the given content to the buginfo endpoint. When the reply's
 * status is "50000", it clears KEY_EXCEPTION in Settings. In every case it then passes the raw
 * reply string, or null, on to observers.
 */
package com.evlevo.m6park.accesser;

import android.content.Context;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.json.JSONObjectHelper;

import java.util.HashMap;

public class BugInfoAccesser extends BaseAccesser {
	final String TAG = "AccountInfoAccesser";
	static final String URL 	= "http://member.forumsite.example/index.php?app=index&act=buginfo";
	public static final String RESULT_OK_CODE = "50000";


	public BugInfoAccesser(boolean bGet) {
		super(URL);
	}
	
	public void start(Context cxt, String content) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("devid", COM.getDeviceIdAll(cxt));
		params.put("version", COM.getVersionName(cxt));
		params.put("content", content);
		execute(params);
	}

	@Override
	public void execute(Object... params) {
		super.execute(params);
	}

	@Override
	public Object doInBackground(Object... params) {
		return super.doInBackground(params);
	}

	@Override
	public void onFinish(Object result) {
		if (result != null) {
			JSONObjectHelper jo = new JSONObjectHelper((String)result);
			if (null != jo) {
				String status = jo.getString("status");
				// Any other status, or a null reply, leaves the stored KEY_EXCEPTION value as it
				// was.
				if (RESULT_OK_CODE.equals(status)) {
					Settings.getInstance().putString(Settings.KEY_EXCEPTION, "");
				}
			}
		}
		super.onFinish(result);
	}
}
