/*
 * Observable wrapper that runs a Callback's work on the shared AsyncTaskPool. execute builds a new
 * BaseAsyncTask, whose hooks forward to mCallback on the matching threads, and hands it to the
 * pool. With no callback set, doInBackground returns null, so the run ends in onFailure and then
 * onFinish(null).
 */
package com.evlevo.m6park.utils;

import java.util.Observable;

public abstract class BaseObserverAsyncTask extends Observable {
	public interface Callback {
		Object doInBackground(Object... params);

		void onPostExecute(Object result);

		void onPrepared();

		void onFailure();

		void onFinish(Object result);
	}

	/** 调用此类的时候需要传入一个类来实现接口 */
	protected Callback mCallback = null;

	protected BaseAsyncTask mTask;

	public BaseObserverAsyncTask() {

	}

	public BaseObserverAsyncTask(Callback callback) {
		mCallback = callback;
	}

	/**
	 * The inner task reads mCallback at each call, so a callback swapped with setCallback after
	 * execute is the one that gets the later events.
	 */
	public void createBaseAsyncTask() {
		mTask = new BaseAsyncTask() {
			@Override
			protected void onPrepared() {
				if (mCallback != null) {
					mCallback.onPrepared();
				}
			}

			@Override
			protected Object doInBackground(Object... obj) {
				Object result = null;
				if (mCallback != null) {
					result = mCallback.doInBackground(obj);
				}
				return result;
			}

			@Override
			public void onFinish(Object result) {
				if (mCallback != null) {
					mCallback.onFinish(result);
				}
			}

			@Override
			protected void onFailure() {
				if (mCallback != null) {
					mCallback.onFailure();
				}
			}
		};
	}

	public void execute(Object... params) {
		// Each call makes a new task, since an AsyncTask may run only once. mTask is then replaced
		// by the new one.
		createBaseAsyncTask();
		AsyncTaskPool.getInstance().addTaskInPool(mTask, params);
	}

	public void cancel() {
		if (mTask != null) {
			// Only the task from the most recent execute can be cancelled; passing true interrupts
			// the worker thread.
			mTask.cancel(true);
		}
	}

	public Callback getCallback() {
		return mCallback;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

}
