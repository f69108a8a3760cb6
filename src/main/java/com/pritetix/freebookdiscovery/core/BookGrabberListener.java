/*
 * Callbacks BookGrabber makes as items move through its queue; all but onBookQueued come from its
 * worker thread or the downloader.
 */
package com.pritetix.freebookdiscovery.core;

import com.pritetix.freebookdiscovery.model.DownloadItem;

public interface BookGrabberListener {
    boolean onDownloadProgress(long downloaded, long total);
    void onQueueFinished();
    void onBookQueued(DownloadItem item);
    void onBookCancelled(DownloadItem item);
    void onBookChanged(DownloadItem item);
    void onBookUpdated(DownloadItem item);
    void onBookPaused(DownloadItem item);
}
