package com.qualeto.android.util;

import java.util.Comparator;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed-size pool whose waiting tasks are taken in their priority order (RunnableWithPriority's
 * compareTo), for execute as well as submit. The index is a shared counter that callers use to
 * hand out orders.
 */
public class PriorityThreadPoolExecutor<T extends RunnableWithPriority<T>> extends ThreadPoolExecutor {

	private static final long KEEP_ALIVE_SECONDS = 30;

	private final AtomicInteger index = new AtomicInteger();

	public PriorityThreadPoolExecutor(int poolSize) {
		super(poolSize, poolSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11,
				new PriorityComparator<T>()));
		// Idle threads end, so an unused pool holds no threads.
		allowCoreThreadTimeOut(true);
	}

	public AtomicInteger getIndex() {
		return index;
	}

	/**
	 * submit wraps the task in a future; this future keeps the task so the queue can still order
	 * it.
	 */
	@Override
	protected <V> RunnableFuture<V> newTaskFor(Runnable runnable, V value) {
		return new PriorityFutureTask<V>(runnable, value);
	}

	private static class PriorityFutureTask<V> extends FutureTask<V> {
		private final Runnable task;

		PriorityFutureTask(Runnable task, V value) {
			super(task, value);
			this.task = task;
		}
	}

	/**
	 * Compares the tasks themselves, whether they were queued bare (execute) or in a future
	 * (submit).
	 */
	private static class PriorityComparator<T extends RunnableWithPriority<T>> implements Comparator<Runnable> {
		@SuppressWarnings("unchecked")
		@Override
		public int compare(Runnable lhs, Runnable rhs) {
			return ((T) unwrap(lhs)).compareTo((T) unwrap(rhs));
		}

		private static Runnable unwrap(Runnable runnable) {
			return runnable instanceof PriorityFutureTask ? ((PriorityFutureTask<?>) runnable).task : runnable;
		}
	}
}
