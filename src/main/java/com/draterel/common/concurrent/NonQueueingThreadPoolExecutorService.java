package com.draterel.common.concurrent;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool which never queues a task. A task starts on a free pool thread, or on a new one while
 * fewer than threadPoolSize exist. When all are busy it runs on the submitting thread, so a task
 * waiting for the tasks it submitted cannot deadlock the pool.
 */
public class NonQueueingThreadPoolExecutorService extends ThreadPoolExecutor {

	private static final RejectedExecutionHandler RUN_ON_SUBMITTER = new RejectedExecutionHandler() {

		@Override
		public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
			if (executor.isShutdown()) {
				throw new RejectedExecutionException("Executor is shut down");
			}
			task.run();
		}
	};

	public NonQueueingThreadPoolExecutorService(ThreadFactory threadFactory, int threadPoolSize) {
		super(0, threadPoolSize, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory, RUN_ON_SUBMITTER);
	}
}
