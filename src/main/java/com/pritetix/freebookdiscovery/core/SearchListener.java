package com.pritetix.freebookdiscovery.core;

import com.pritetix.freebookdiscovery.model.DownloadItem;

public interface SearchListener {
    /**
     * Called on the search thread for each result; returns true when the search is to stop.
     */
    boolean onSearchResult(int progress, DownloadItem item);

    void onSearchFinished();
}
