package com.zalteza.zapr.basesdk.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The thread pool shared by the network request workers.
 */
public class RequestPoolExecutor {

    private static final int POOL_SIZE = 2;

    private static ScheduledThreadPoolExecutor executor;

    /**
     * Returns the shared ScheduledThreadPoolExecutor, creating it on the first call.
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(POOL_SIZE);
        }
        return executor;
    }
}
