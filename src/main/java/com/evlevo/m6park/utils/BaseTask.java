/*
 * Base request that is its own Callback and reports each finished run to its Observers. Subclasses
 * supply the background work by overriding doInBackground.
 */
package com.evlevo.m6park.utils;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.Settings;

public class BaseTask extends BaseObserverAsyncTask implements BaseObserverAsyncTask.Callback {
	private static final boolean DEBUG = false;
	public String mUrl;
	protected Settings mSettings;

	public BaseTask(String url) {
		mUrl = url;
		mSettings = Settings.getInstance();
		// Registering itself makes the inner task's events arrive at this object's overrides.
		setCallback(this);
	}

	public String TAG;

	public BaseTask() {
	}

	@Override
	public void onPrepared() {

	}

	@Override
	public Object doInBackground(Object... params) {
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
	}

	@Override
	public void onFailure() {
		// setChanged is not called here, so Observable delivers nothing from this call. Observers
		// still get null through onFinish, which follows.
		notifyObservers(null);
	}

	@Override
	public void onFinish(Object result) {
		COM.LOGE(TAG, "BaseAccesser onFinish++ result:" + result);
		// Observable delivers only after setChanged, and then clears the flag, so each finish
		// notifies once.
		setChanged();
		notifyObservers(result);
		COM.LOGE(TAG, "BaseAccesser onFinish--");
	}

}
