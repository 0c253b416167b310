/*
 * Runs every BaseAsyncTask on one shared ThreadPoolExecutor, not on AsyncTask's default executor.
 * The executor keeps up to 20 threads. Beyond 20 busy threads, tasks wait in a queue that holds
 * 200. When that queue is full, it adds threads up to 200, and past 200 running plus 200 queued it
 * rejects new work with RejectedExecutionException.
 */
package com.evlevo.m6park.utils;

import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程处理类
 */

public class AsyncTaskPool {
	/** 得到本类的实例对象只执行一次 */
	static AsyncTaskPool mInstance;

	/**
	 * 并发线程的核心线程池数量
	 * 
	 */
	private static final int corePoolSize = 20;
	/**
	 * 并发线程的最大线程数量
	 * 
	 */
	private static final int maximumPoolSize = 200;
	/** 空闲线程的存活时间（秒） */
	private static final int keepAliveTime = 20;
	/** 线程等待的队列，用于处理堵塞 */
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(
			maximumPoolSize);
	/**
	 * 实例一个线程池
	 * 
	 */
	private static final Executor threadPoolExecutor = new ThreadPoolExecutor(
			corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,
			workQueue);

	/**
	 * Created lazily on first call; later calls return the same instance.
	 */
	public static AsyncTaskPool getInstance() {
		if (mInstance == null) {
			mInstance = new AsyncTaskPool();
		}
		return mInstance;
	}

	/**
	 * 添加任务到并发线程池
	 */
	public void addTaskInPool(BaseAsyncTask task, Object... params) {
		// Devices before Honeycomb lack executeOnExecutor, so there the task falls back to
		// AsyncTask's own execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(threadPoolExecutor, params);
		} else {
			task.execute(params);
		}
	}
}
