package com.draterel.common.concurrent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Hands every task to the delegate at once, on the submitting thread, and counts it until it ends.
 * join() waits until every task submitted through it has ended, including tasks submitted by those
 * tasks.
 */
public class LocalTrackingExecutorService extends AbstractExecutorService {

	private ExecutorService delegate;
	private boolean shutdownDelegate;
	private String name;
	private int active;
	private boolean shutdown;

	public LocalTrackingExecutorService(ExecutorService delegate, boolean shutdownDelegate, String name) {
		this.delegate = delegate;
		this.shutdownDelegate = shutdownDelegate;
		this.name = name;
	}

	@Override
	public void execute(final Runnable task) {
		synchronized (this) {
			if (shutdown) {
				throw new RejectedExecutionException(name+" is shut down");
			}
			++active;
		}
		try {
			delegate.execute(new Runnable() {

				@Override
				public void run() {
					try {
						task.run();
					} finally {
						ended();
					}
				}
			});
		} catch (RuntimeException e) {
			ended();
			throw e;
		}
	}

	private synchronized void ended() {
		--active;
		notifyAll();
	}

	/**
	 * Waits until every task submitted through this executor has ended.
	 */
	public synchronized void join() throws InterruptedException {
		while (active>0) {
			wait();
		}
	}

	@Override
	public void shutdown() {
		synchronized (this) {
			shutdown = true;
		}
		if (shutdownDelegate) {
			delegate.shutdown();
		}
	}

	@Override
	public List<Runnable> shutdownNow() {
		shutdown();
		return Collections.emptyList();
	}

	@Override
	public synchronized boolean isShutdown() {
		return shutdown;
	}

	@Override
	public synchronized boolean isTerminated() {
		return shutdown && active==0;
	}

	@Override
	public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		long deadline = System.nanoTime()+unit.toNanos(timeout);
		while (!isTerminated()) {
			long left = deadline-System.nanoTime();
			if (left<=0) {
				return false;
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return true;
	}

	@Override
	public String toString() {
		return name;
	}
}
