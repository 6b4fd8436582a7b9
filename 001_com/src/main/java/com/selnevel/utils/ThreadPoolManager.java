package com.selnevel.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the added tasks on at most size threads. start() may be called before every task.
 */
public class ThreadPoolManager {
	private final int size;
	private ThreadPoolExecutor pool = null;

	public ThreadPoolManager(int type, int size) {
		this.size = size;
	}

	public synchronized void start() {
		if (pool == null) {
			pool = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			pool.allowCoreThreadTimeOut(true);
		}
	}

	public void addAsyncTask(ThreadPoolTask task) {
		pool.execute(task);
	}
}
