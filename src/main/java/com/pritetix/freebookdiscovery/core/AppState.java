package com.pritetix.freebookdiscovery.core;

import com.pritetix.freebookdiscovery.model.DownloadItem;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the activities, fragments and adapters of the app.
 */
public class AppState {
    public static AdManager adManager;
    public static InterstitialAdManager interstitialAdManager;
    public static BillingHelper billingHelper;
    /**
     * The results the search tab lists.
     */
    public static List<DownloadItem> books;
    /**
     * The download queue and library of downloaded books.
     */
    public static BookGrabber searchTask;
    public static List<DownloadItem> fileManager = new ArrayList<DownloadItem>();
}
