package com.velnenor.entrance.sdk.internal.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Gives the executor that network downloads run on, one for the whole process.
 */
public class NetExecutorServiceFactory {
    private static final int THREADS = 4;
    private static ExecutorService sExecutorService;

    public static synchronized ExecutorService getExecutorService() {
        if (sExecutorService == null) {
            sExecutorService = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "Entrance SDK net");
                    // Downloads must not keep the process alive on their own.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return sExecutorService;
    }
}
