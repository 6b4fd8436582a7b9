package com.selnevel.utils;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs queued tasks on at most size threads. type 0 takes the oldest task first, 1 the newest.
 * Tasks added before start() wait until it is called.
 */
public class ThreadPoolManager {
	private final int type;
	private final int size;
	private final LinkedList<ThreadPoolTask> tasks = new LinkedList<ThreadPoolTask>();
	private ThreadPoolExecutor pool = null;

	// 每个提交的 runner 取出一个任务执行
	private final Runnable runner = new Runnable() {
		public void run() {
			ThreadPoolTask task;
			synchronized (ThreadPoolManager.this) {
				task = tasks.poll();
			}
			if (task != null) {
				task.run();
			}
		}
	};

	public ThreadPoolManager(int type, int size) {
		this.type = type;
		this.size = size;
	}

	public synchronized void start() {
		if (pool != null) {
			return;
		}
		pool = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		pool.allowCoreThreadTimeOut(true);
		for (int i = tasks.size(); i > 0; i--) {
			pool.execute(runner);
		}
	}

	public synchronized void addAsyncTask(ThreadPoolTask task) {
		if (type == 1) {
			tasks.addFirst(task);
		} else {
			tasks.addLast(task);
		}
		if (pool != null) {
			pool.execute(runner);
		}
	}
}
