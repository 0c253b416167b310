/*
 * Runs a low-priority control thread that checks a list of DownloadTask threads every 100 ms. On
 * each pass it drops finished tasks, counts live ones and starts waiting ones until six are live
 * at once. addTask adds tasks from the caller's thread, up to 128 held at a time, and each pass
 * works on a snapshot of the list. cancel stops the loop and disconnects live tasks. With
 * exitWhenEmpty set, the thread ends once no task is live or waiting.
 */
package com.evlevo.m6park.utils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Download Queue
 */
public class DownloadQueue extends Thread {

	/**
	 * the main thread priority
	 */
	protected static final int CONTROL_THREAD_PRIORITY = Thread.MIN_PRIORITY;

	/**
	 * the max concurrent download task
	 */
	private static final int MAX_DOWNLOAD_CONCURRENT = 6;

	/**
	 * the task finish checking cycle time
	 */
	private static final int LOOP_TICK = 100;

	/**
	 * the max queue length
	 */
	private static final int MAX_DOWNLOAD_TASK_QUEUE = 128;

	private boolean exitWhenEmpty = false;
    private volatile boolean running = true;

    // Added to from the caller's thread while the queue thread copies and removes.
    private CopyOnWriteArrayList<DownloadTask> mTaskQueue = new CopyOnWriteArrayList<>();

	public DownloadQueue(){
		this(false);
	}

	public DownloadQueue(boolean exitWhenEmpty){
		this.exitWhenEmpty = exitWhenEmpty;
	}

	@Override
    public void run() {
        while (running){
			if(mTaskQueue == null){
				mTaskQueue = new CopyOnWriteArrayList<>();
			}
            try {
				// Snapshot the list so the scan sees a fixed set while addTask and the removals
				// below change the live list.
				DownloadTask[] taskArray = mTaskQueue.toArray(new DownloadTask[mTaskQueue.size()]);
				ArrayList<DownloadTask> waitingQueue = new ArrayList<>();
				int activeCount = 0;
				if(taskArray != null) {
					for (int i = 0; i < taskArray.length; i++) {
						DownloadTask tmpTask = taskArray[i];
						if (tmpTask != null) {
							// A live thread counts as active, a dead thread that is finished is
							// removed, and a dead one that is not finished has never been started,
							// so it waits.
							if (tmpTask.isAlive()) {
								activeCount++;
							} else {
								if (tmpTask.isFinished()) {
									mTaskQueue.remove(tmpTask);
								} else {
									waitingQueue.add(tmpTask);
								}
							}
						}
					}
				}

				// With no work left, a queue made with exitWhenEmpty ends its thread here, while
				// any other queue keeps polling.
				if(activeCount == 0 && waitingQueue.size() == 0){
					if(exitWhenEmpty) break;
				}else {
					if(activeCount < MAX_DOWNLOAD_CONCURRENT && waitingQueue.size() > 0){
						// Example: with 4 active and 5 waiting, the limit is 2, so only the first
						// 2 waiting tasks in list order start.
						int activeLimited = MAX_DOWNLOAD_CONCURRENT - activeCount;
						int activeTimes = (activeLimited < waitingQueue.size() ? activeLimited : waitingQueue.size());
						for (int i = 0; i < activeTimes; i++) {
							DownloadTask task = waitingQueue.get(i);
							if(task != null) {
								task.activate();
							}
						}
					}
                }
				loopSleep();
            }catch (OutOfMemoryError ignored){
            }
        }
    }

	private void loopSleep(){
		try {
			Thread.sleep(LOOP_TICK);
		} catch (Exception ignored) {
		}
	}

	@Override
	public synchronized void start() {
		this.setPriority(CONTROL_THREAD_PRIORITY);
		super.start();
	}

	public void cancel(){
        // The loop stops after its current pass; only live tasks are disconnected, and waiting
        // tasks stay unstarted.
        running = false;
		if(mTaskQueue != null) {
			for (DownloadTask task : mTaskQueue) {
				if (task != null && task.isAlive()) {
					task.cancel();
				}
			}
		}
	}

    public void addTask(DownloadTask task){
        if(task != null && mTaskQueue != null) {
            // A task beyond 128 held tasks is dropped silently and gets no onAdded call. Duplicate
            // URLs are accepted, so callers can check with hasTask first.
            if (mTaskQueue.size() < MAX_DOWNLOAD_TASK_QUEUE) {
                mTaskQueue.add(task);
                task.onAdded();
            }
        }
    }

	public boolean hasTask(String url){
		if(mTaskQueue != null){
			for(DownloadTask task : mTaskQueue){
				// Finished tasks still match until the queue thread removes them on a later pass.
				if(task.getURL().equals(url)){
					return true;
				}
			}
		}
		return false;
	}
}
