/*
 * Runs a Callback's work as a BaseAsyncTask in AsyncTaskPool and relays each task hook to
 * whichever Callback is currently set. Every call to execute builds a fresh task and adds it to
 * the pool with the given params, and cancel acts on the task built most recently. Each hook
 * checks mCallback for null, so with no callback the task still runs and produces null.
 */
package com.evlevo.m6park.accesser;

import com.evlevo.m6park.utils.AsyncTaskPool;
import com.evlevo.m6park.utils.BaseAsyncTask;

import java.util.Observable;

/**
 * Accesser based on Observable and base async task
 *
 */
public abstract class MOBJAMAccesser extends Observable {

    protected BaseAsyncTask mTask;
    protected Callback mCallback = null;

    public MOBJAMAccesser(){
    }

    public MOBJAMAccesser(Callback callback){
        mCallback = callback;
    }

    /**
     * The anonymous task reads the mCallback field each time a hook fires, not when the task is
     * built. A setCallback after execute therefore changes which callback later hooks reach.
     */
    private void createAsyncTask() {
        mTask = new BaseAsyncTask() {

            @Override
            public void onPrepared() {
                if(mCallback != null){
                    mCallback.onPrepared();
                }
            }

            @Override
            protected Object doInBackground(Object... params) {
                return mCallback != null ? mCallback.doInBackground(params) : null;
            }

            @Override
            public void onFinish(Object result) {
                // a failure (null) already reached the callback through onFailure
                if(mCallback != null && result != null){
                    mCallback.onFinish(result);
                }
            }

            @Override
            public void onFailure() {
                if(mCallback != null){
                    // Always reports canceled as true, whatever caused the failure.
                    mCallback.onFailure(true);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
            }

        };
    }

    public void execute(Object... params) {
        createAsyncTask();
        AsyncTaskPool.getInstance().addTaskInPool(mTask, params);
    }

    /**
     * Only the task from the latest execute is referenced. Tasks from earlier calls are not
     * cancelled here.
     */
    public void cancel(){
        if(mTask != null){
            mTask.cancel(true);
        }
    }

    public Callback getCallback() {
        return mCallback;
    }

    public void setCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    public static interface Callback{
        void onFailure(boolean canceled);

        void onPrepared();

        Object doInBackground(Object... params);

        void onFinish(Object result);
    }
}
