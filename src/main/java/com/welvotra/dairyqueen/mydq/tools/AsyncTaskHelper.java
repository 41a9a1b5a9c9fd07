package com.welvotra.dairyqueen.mydq.tools;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Starts AsyncTasks side by side on the thread pool rather than one after another.
 */
public class AsyncTaskHelper {

    /**
     * Loads AsyncTask from the main thread, so that its handler is bound to the main looper even when
     * the first task is started from a worker thread.
     */
    public static void initAsyncTask() {
        try {
            Class.forName(AsyncTask.class.getName());
        } catch (ClassNotFoundException e) {
            // AsyncTask is part of the platform.
        }
    }

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        execute(task, AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, Executor executor, P... params) {
        task.executeOnExecutor(executor, params);
    }
}
