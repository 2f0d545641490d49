package net.ralleria.roularta.rmgmagazine.executors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the downloads, a few at a time, and keeps each one's Future under its publication key.
 */
public class DownloadThreadPoolController {
    private static final ThreadPoolExecutor threadPoolExecutor =
            new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private static final Map<String, Future> runningDownloads = new ConcurrentHashMap<>();

    public static ThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    public static void addRunnable(String publicationKey, Future future) {
        runningDownloads.put(publicationKey, future);
    }
}
