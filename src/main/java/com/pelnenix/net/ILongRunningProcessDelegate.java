package com.pelnenix.net;

/**
 * Progress callbacks of a long-running process such as a download.
 */
public interface ILongRunningProcessDelegate {
    void processDidUpdateToPercentComplete(Object runningObject, int percentComplete);

    void processDidBeginTask(Object runningObject, String message);

    void processDidComplete(Object runningObject, String message);

    void processDidError(Object runningObject, String errorMessage, Exception exception);
}
