/*
 * Runs Runnables on one shared, fixed-size background thread pool, built once in the static
 * initializer; execute is the only entry point.
 */
package com.pelverix.base;

import com.core.sdk.task.TaskService;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TimelyTaskExecutor {

    private static  final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ConfigManager_POOL_TIMELY#" + counter.getAndIncrement());
        }
    };

    private static  volatile  ThreadPoolExecutor executor;

    static{
        int cpuCoreCount = TaskService.getCorePoolSize();
        // Core and maximum sizes are equal, so the pool holds at most getCorePoolSize() + 2
        // threads and extra tasks wait in the queue. The 10-second keep-alive does not reclaim
        // core threads, because allowCoreThreadTimeOut is not enabled.
        executor = new ThreadPoolExecutor(cpuCoreCount + 2, cpuCoreCount + 2, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(1073741823), threadFactory);
    }

    public static void execute(Runnable runnable){
        // A null task is ignored silently.
        if(runnable == null){
            return;
        }
        // submit wraps the task in a Future that is discarded, so an exception thrown by the task
        // is stored there and never reported.
        executor.submit(runnable);
    }
}
