/*
 * Transfer callbacks: percentage, progress whose true return cancels, and outcomes.
 */
package com.pritetix.freebookdiscovery.download;

public interface DownloadListener  {
    void setProgress(int percent);

    boolean onProgress(long loaded, long maxSize);

    void onError();


    void onSuccess();

    void onCancel();
}
