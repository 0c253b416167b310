/*
 * An AsyncTask base that holds the HTTP request in flight so it can be aborted on cancel. It turns
 * the framework's pre- and post-execute callbacks into onPrepared, onFailure and onFinish for
 * subclasses.
 */
package com.evlevo.m6park.utils;

import android.os.AsyncTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * 请求线程基类
 * 
 * 
 */
public abstract class BaseAsyncTask extends AsyncTask<Object, Integer, Object> {
	/**
	 * HTTP POST 实例
	 */
	public HttpPost mHttpPost = null;
	/**
	 * HTTP GET 实例
	 */
	public HttpGet mHttpGet = null;
	/**
	 * 判断 HTTP的请求类型
	 * 
	 */
	public boolean mbGet = true;

	/**
	 * 取消时中止正在进行的HTTP请求
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// mbGet chooses which request to abort, so it must match whichever request object the
		// subclass filled in.
		if (mbGet) {
			if (mHttpGet != null) {
				mHttpGet.abort();
			}
		} else {
			if (mHttpPost != null) {
				mHttpPost.abort();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// A null result counts as failure. onFinish still runs afterward, so on failure subclasses
		// get onFailure and then onFinish(null).
		if (result == null) {
			onFailure();
		}
		onFinish(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		onPrepared();
	}

	@Override
	protected void onProgressUpdate(Integer... progresses) {
		super.onProgressUpdate(progresses);
	}

	protected abstract void onFinish(Object result);

	protected abstract void onPrepared();

	protected abstract void onFailure();
}
