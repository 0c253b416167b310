/*
 * Keeps one process-wide map from a caller's tag to its own DownloadQueue, with a null tag stored
 * as GLOBAL_QUEUE. A tag's queue is created and started on first use. cancel stops that queue and
 * forgets its tag. The map is a plain HashMap with no locking.
 */
package com.evlevo.m6park.utils;

import java.util.HashMap;

/**
 * 下载工具类
 */
public class DownloadUtil {

	public static final String GLOBAL_QUEUE = "global_queue";
	private static DownloadUtil instance;
	private HashMap<Object, DownloadQueue> downloadTaskMap = new HashMap<>();

	private DownloadUtil() {
	}

	public static DownloadUtil getInstance() {
		if (instance == null) {
			instance = new DownloadUtil();
		}
		return instance;
	}

	/**
	 * 添加全局任务
	 */
	public void addGlobalTask(DownloadTask task){
		addTask(null, task);
	}

	/**
	 * add task for this context
	 */
	public void addTask(Object tag, DownloadTask task) {
		// getQueue creates and starts a queue that keeps polling even when empty, so each tag's
		// thread lives until cancelled.
		DownloadQueue queue = getQueue(tag);
		if (queue == null) {
			queue = new DownloadQueue(true);
			downloadTaskMap.put(tag, queue);
		}
		queue.addTask(task);
	}

	/**
	 * is the tag exist in download pool
	 */
	public boolean isTagExist(Object tag) {
		// The tag is checked as given, so isTagExist(null) does not find the global queue.
		return downloadTaskMap.containsKey(tag);
	}

	public void removeTask(Object tag) {
		// Only the map entry is removed, and the queue thread keeps running.
		downloadTaskMap.remove(tag);
	}

	private DownloadQueue getQueue(Object tag) {
		if (tag == null) tag = GLOBAL_QUEUE;
		DownloadQueue queue = downloadTaskMap.get(tag);
		if (queue == null) {
			queue = new DownloadQueue(false);
			downloadTaskMap.put(tag, queue);
			queue.start();
		}
		return queue;
	}

	/**
	 * 取消全局任务
	 */
	public void cancelGlobalQueue(){
		cancel(null);
	}

	/**
	 * 清除下载记录
	 */
	public void clear(){
		// Forgets every queue without cancelling it, so their threads keep polling.
		if(downloadTaskMap != null) downloadTaskMap.clear();
	}

	/**
	 * 取消指定TAG的所有下载任务
	 */
	public void cancel(Object tag) {
		// the global queue is stored under GLOBAL_QUEUE, not under null
		if (tag == null) tag = GLOBAL_QUEUE;
		// Checking first stops getQueue from creating and starting a fresh queue just to cancel
		// it.
		if (isTagExist(tag)) {
			getQueue(tag).cancel();
			removeTask(tag);
		}
	}
}
