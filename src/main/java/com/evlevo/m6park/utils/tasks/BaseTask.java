/*
 * Serves as its own Callback when built with a URL, and turns a finished background result into an
 * Observable notification so that registered observers receive it.
 */
package com.evlevo.m6park.utils.tasks;

import com.evlevo.m6park.COM;

public class BaseTask extends BaseObserverAsyncTask implements BaseObserverAsyncTask.Callback {
	private static final boolean DEBUG = false;
	public String mUrl;
	public String TAG;

	public BaseTask(String url) {
		super();
		mUrl = url;
		// Only this constructor registers the task as its callback; the no-argument one leaves
		// mCallback null until setCallback is called.
		setCallback(this);
	}

	public BaseTask() {
		super();
	}

	@Override
	public Object doInBackground(Object... params) {
		return null;
	}

	@Override
	public void onFailure() {
		notifyObservers(null);
	}

	@Override
	public void onFinish(Object result) {
		COM.LOGE(TAG, "BaseAccesser onFinish++ result:" + result);
		// java.util.Observable notifies observers only when the changed flag is set, so setChanged
		// must come first.
		setChanged();
		notifyObservers(result);
		COM.LOGE(TAG, "BaseAccesser onFinish--");
	}

	@Override
	public void onPrepared() {
	}

	@Override
	public void onPostExecute(Object result) {
	}

}
