/*
 * A lazily created singleton around one single-thread executor, so submitted tasks run one at a
 * time in submission order.
 */
package com.miraro.chatbot.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's requests one after another on a single background thread.
 */
public class TaskExecutor {

    private static TaskExecutor instance;

    private ExecutorService executor;

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public synchronized void start() {
        // Repeated calls keep the first executor.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * start must have run first, because executor is null until then.
     */
    public synchronized void execute(Runnable task) {
        executor.execute(task);
    }
}
