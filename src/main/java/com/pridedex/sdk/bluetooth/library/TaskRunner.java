package com.pridedex.sdk.bluetooth.library;

import android.util.Log;

/**
 * Runs the tasks a worker thread hands it, one after another on that thread, until it is stopped.
 * A task that throws does not end the worker.
 */
public class TaskRunner {
    private volatile boolean stopped;

    public void runTask(Runnable task) {
        if (stopped || task == null) return;
        try {
            task.run();
        } catch (RuntimeException e) {
            Log.e("TaskRunner", "task failed", e);
        }
    }

    public void stop() {
        stopped = true;
    }
}
