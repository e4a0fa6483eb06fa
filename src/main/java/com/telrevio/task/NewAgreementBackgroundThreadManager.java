/*
 * Single app-wide queue that runs submitted tasks one at a time on one background thread.
 */
package com.telrevio.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background queue that every packet to the band goes through, in order.
 */
public class NewAgreementBackgroundThreadManager {
    private static final NewAgreementBackgroundThreadManager instance = new NewAgreementBackgroundThreadManager();
    /**
     * One worker thread, so tasks run strictly in submission order and a slow task delays every
     * later one.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    public static NewAgreementBackgroundThreadManager getInstance() {
        return instance;
    }

    public void addTask(Runnable task) {
        queue.execute(task);
    }
}
