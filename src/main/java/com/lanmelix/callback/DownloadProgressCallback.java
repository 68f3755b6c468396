/*
 * Callback that reports download progress as a retry count and a total.
 */
package com.lanmelix.callback;

public interface DownloadProgressCallback {
    void onDownloadProgress(int retryCount, int totalNum);
}
