/*
 * Process-wide singleton around a cached thread pool: addThreadTask runs each Runnable on an idle
 * pooled thread or on a new one, with no limit.
 */
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 运行时共用的后台线程池
 */
public class ThreadPool {
	private static final ThreadPool sInstance = new ThreadPool();
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	public static ThreadPool self() {
		return sInstance;
	}

	public void addThreadTask(Runnable task) {
		mExecutor.execute(task);
	}
}
