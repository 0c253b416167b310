/*
 * Wraps a BaseAsyncTask so its prepare, background, finish and failure hooks are forwarded to a
 * replaceable Callback, while the class itself is an Observable that subclasses use to publish
 * results. Each execute call first builds a new BaseAsyncTask through createBaseAsyncTask, then
 * hands it and the parameters to the shared AsyncTaskPool. mTask holds only the most recently
 * created task, so cancel reaches just that one.
 */
package com.evlevo.m6park.utils.tasks;

import com.evlevo.m6park.utils.AsyncTaskPool;
import com.evlevo.m6park.utils.BaseAsyncTask;

import java.util.Observable;

public abstract class BaseObserverAsyncTask extends Observable
{
	protected BaseAsyncTask mTask;
	protected Callback mCallback = null;
	
	public BaseObserverAsyncTask(){}
	public BaseObserverAsyncTask(Callback callback) {
		mCallback = callback;
	}
	public void createBaseAsyncTask(){
		  // Every forwarding hook checks mCallback for null, so a task with no callback still runs
		  // and yields a null result.
		  mTask = new BaseAsyncTask() {

			 
			@Override
			public void onPrepared() {
				if(mCallback != null){
					mCallback.onPrepared();
				}
			}

			@Override
			protected Object doInBackground(Object... params) {
				Object result = null;
				if(mCallback != null){
					result = mCallback.doInBackground(params);
				}
			
				return result;
			}

			

			

			@Override
			public void onFinish(Object result) {
			
				if(mCallback != null){
					mCallback.onFinish(result);
				}
			}

			@Override
			public void onFailure() {
				if(mCallback != null){
					mCallback.onFailure();
				}
				
			}

		};
	}
	public void execute(Object... params){
		createBaseAsyncTask();
		AsyncTaskPool.getInstance().addTaskInPool(mTask, params);
}
	public void cancel(){
		// mTask stays null until execute has run once, so calling cancel before that does nothing.
		if(mTask != null){
		mTask.cancel(true);
		}
	}
	public Callback getCallback() {
		return mCallback;
	}
	public void setCallback(Callback callback) {
		mCallback = callback;
	}
	
	public static interface Callback{
		public void onFinish(Object result);
		public void onFailure();
		public void onPrepared();
		public void onPostExecute(Object result);
		public Object doInBackground(Object... params);
	}

}
