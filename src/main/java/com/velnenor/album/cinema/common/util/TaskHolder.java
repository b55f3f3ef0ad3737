package com.velnenor.album.cinema.common.util;

import java.util.ArrayDeque;

/**
 * TaskHolder wraps list of tasks to be executed later.
 *
 */
public class TaskHolder {

    /**
     * A FIFO queue with no synchronization; use it from one thread. ArrayDeque rejects null tasks.
     */
    private final ArrayDeque<Runnable> mTask = new ArrayDeque<>();

    /**
     * Adds a runnable as the task on the tail of the queue.
     * @param task {@code Runnable} to be executed later.
     */
    public void add(Runnable task) {
        mTask.offer(task);
    }

    /**
     * Clear all enqueued tasks.
     */
    public void clear() {
        mTask.clear();
    }

    /**
     * Executes all tasks in the queue from the head of the queue.
     */
    public void executeAll() {
        // Loops until the queue is empty, so a task added by a running task runs in the same call.
        // Calling clear() from inside a task drops the remaining tasks.
        while (!mTask.isEmpty()) {
            Runnable task = mTask.poll();
            if (task != null) {
                task.run();
            }
        }
    }
}
