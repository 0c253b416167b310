/*
 * Downloads one URL on its own thread, with a 30-second connect timeout. It reports the bytes, or
 * the exception, to each listener it holds. DownloadQueue starts it through activate and drops it
 * once isFinished turns true. mFinished is set only after the listeners have run.
 */
package com.evlevo.m6park.utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Download Task
 */
public class DownloadTask extends Thread {
	public final String mUrl;

	protected ArrayList<DownloadListener> mListeners = new ArrayList<>();

	/**
	 * the http url Connection
	 */
	private HttpURLConnection connection = null;

	/**
	 * the flag to confirm this {@link DownloadTask} is finished already
	 */
	private boolean mFinished = false;

	/**
	 * the download thread priority
	 */
	protected static final int DOWNLOAD_THREAD_PRIORITY = Thread.NORM_PRIORITY;

	public DownloadTask(String url){
		mUrl = url;
	}

	public void addListener(DownloadListener listener){
		// Listeners added after the task finishes are ignored, since they would never hear a
		// result.
		if(!isFinished() && listener != null){
			mListeners.add(listener);
		}
	}

	public String getURL(){
		return mUrl;
	}

	@Override
	public void run() {
		if(!isFinished()) {
			byte[] data = null;
			try {
				// A URL that is not HTTP fails the cast, and the catch below reports that as an
				// error.
				connection = (HttpURLConnection) new URL(mUrl).openConnection();
				if (connection != null) {
					connection.setConnectTimeout(30 * 1000);
					data = new HttpApiImpl().download(connection);
					connection.disconnect();
					connection = null;
				}
				// mUrl is always passed here, so onFinished's fallback matters only to subclasses
				// that call it with another URL.
				onFinished(mUrl, data);
			} catch (Exception e) {
				notifyError(mUrl, e);
			}
			// Set after success or error alike, so the queue removes the task on its next pass.
			mFinished = true;
		}
	}

	/**
	 * onFinish, falls back to the task url when no url is given
	 */
	protected void onFinished(String redirectedURL, byte[] data){
		if (redirectedURL != null && !redirectedURL.equals("")) {
			notifyFinished(redirectedURL, data);
		} else {
			notifyFinished(mUrl, data);
		}
	}

	/**
	 * notify finished
	 */
	protected void notifyFinished(String url, byte[] data){
		for(DownloadListener listener : mListeners){
			listener.onFinish(url, data);
		}
	}

	/**
	 * notify the error message to listeners
	 */
	private void notifyError(String url, Exception e){
		for(DownloadListener listener : mListeners){
			listener.onError(url, e);
		}
	}

	protected void onAdded(){
	}

	public void activate(){
		if(!isFinished()) {
			setPriority(DOWNLOAD_THREAD_PRIORITY);
			// Thread.start rejects a second call, so each task can be activated only once.
			start();
		}
	}

	public void cancel(){
		// connection is non-null only while run is downloading, so cancel has no effect before or
		// after that.
		if(connection != null){
			connection.disconnect();
		}
	}

	public boolean isFinished(){
		return mFinished;
	}

	public void setFinished(){
		// Marking a task finished before activation makes run and activate do nothing, and the
		// queue drops the task.
		mFinished = true;
	}

	public interface DownloadListener {
		void onFinish(String url, byte[] data);
		void onError(String url, Exception ex);
	}
}
