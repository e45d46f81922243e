package com.aldevex.tasks;

import android.os.AsyncTask;
import timber.log.Timber;

/**
 * Static class containing helper methods that operate on any asynchronous task.
 */
public class TaskUtils {

    /**
     * Optionally cancels the given async task and notifies callers whether or not it's running
     * and/or was cancelled.
     *
     * @param task The AsyncTask to examine.
     * @param andCancel Boolean indicating whether to cancel the given task.
     * @return Boolean indicating whether the task is running, or the result of cancelling it if
     * it was cancelled.
     */
    public static boolean cancelIfRunning(AsyncTask task, boolean andCancel) {
        // A pending task counts as running, so tasks not yet started are also cancelled.
        boolean isRunning = task != null &&
                (task.getStatus() == AsyncTask.Status.RUNNING ||
                        task.getStatus() == AsyncTask.Status.PENDING);
        if (andCancel && isRunning) {
            Timber.d("Cancelling task: " + task.getClass()
                    .getSimpleName());
            // The return value becomes whether the cancel call succeeded.
            isRunning = task.cancel(true);
        } else {
            Timber.d((task != null ? task.getClass().getSimpleName() : "Task") +
                    " is running? " + isRunning);
        }
        return isRunning;
    }
}
