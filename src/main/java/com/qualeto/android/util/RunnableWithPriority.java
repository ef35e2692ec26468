package com.qualeto.android.util;

/**
 * A task for PriorityThreadPoolExecutor: queued tasks run in the order compareTo gives, the
 * smallest first.
 */
public abstract class RunnableWithPriority<T extends RunnableWithPriority<T>> implements Runnable, Comparable<T> {
}
