package com.aldevex.http;

public interface PropertyDbUpdateListener
{
    /**
     * Invoked when a progress update is available
     * @param message info/status message
     * @param progress fraction completed/progress indication
     */
    void onUpdateProgress(String message, double progress);

    /**
     * Called when the update status changes
     * @param newStatus The new status
     */
    void onUpdateStatus(PropertyDbUpdateWebService.UpdateStatus newStatus);

    /**
     * Invoked when an error occurs
     * @param exception the exception that occurred
     */
    void onUpdateError(Exception exception);

    /**
     * Invoked when the update service is cancelled
     */
    void onUpdateCancelled();
}
