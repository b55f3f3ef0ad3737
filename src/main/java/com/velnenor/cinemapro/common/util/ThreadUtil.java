package com.velnenor.cinemapro.common.util;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executors whose threads carry the caller's name.
 */
public class ThreadUtil {

    /** A single worker thread. */
    public static ExecutorService buildExecutor(Context context, String name) {
        return buildExecutor(context, name, 1);
    }

    /** Up to threadCount worker threads; idle ones end after a while. */
    public static ExecutorService buildExecutor(Context context, String name, int threadCount) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCount, threadCount,
                30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                runnable -> new Thread(runnable, name + "-" + count.incrementAndGet()));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
