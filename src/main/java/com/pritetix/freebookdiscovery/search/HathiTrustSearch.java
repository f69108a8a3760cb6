/*
 * Searches a full-text catalog and reports the volume links of each hit. search fetches one
 * results page and passes it to scanResults. scanResults opens each hit's catalog record with
 * Jsoup.connect and reports the links of class rights-pd fulltext found there. A true answer from
 * the listener ends the scan, and search then returns 0.
 */
package com.pritetix.freebookdiscovery.search;

import android.content.Context;
import android.net.Uri;

import com.pritetix.freebookdiscovery.core.SearchListener;
import com.pritetix.freebookdiscovery.model.DownloadItem;
import com.pritetix.freebookdiscovery.webdriver.PageFetcher;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HathiTrustSearch {

    private final SearchListener listener;

    private static String searchUrl = "https://catalog.hathitrust.org/Search/Home?lookfor=[QUERY]&searchtype=all&ft=ft&setft=true";

    private int progress;


    public HathiTrustSearch(Context context, final SearchListener listener) {
        this.listener = listener;
    }

    private void scanResults(final Document pageDocument) {

        int j;
        String str;

        final ArrayList<Element> nodes = pageDocument.getElementsByClass("yui-ge");

        String resultTitle;
        String resultTitle1;
        String resultTitle2;
        String url;
        String bookTitleHref;
        Document bookTitleHrefDom;

        // The first node of class yui-ge is skipped. Each later node gives a title, made of the
        // title line, a newline and the author line, and a relative record href.
        for (int i = 1; i < nodes.size(); i++) {

            resultTitle1 =
                nodes.get(i).getElementsByClass("resultItemLine1 results_title").text();
            resultTitle2 =
                nodes.get(i).getElementsByClass("resultItemLine2 results_author").text();
            resultTitle = resultTitle1 + "\n" + resultTitle2;

            bookTitleHref = nodes.get(i).getElementsByClass("cataloglinkhref").attr("href");

            bookTitleHrefDom = null;
            try {
                // The record href is joined to the catalog host and fetched directly. An
                // IOException skips this hit.
                bookTitleHrefDom = Jsoup.connect("https://catalog.hathitrust.org" + bookTitleHref).get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bookTitleHrefDom == null) {
                continue;
            }

            final ArrayList<Element> volumeLinks =
                bookTitleHrefDom.getElementsByClass("rights-pd fulltext");

            for (j = 0; j < volumeLinks.size(); j++) {

                url = volumeLinks.get(j).attr("href");

                if (resultTitle != null && resultTitle.length() > 0 && url != null) {
                    str = "";
                    // Volumes after the first get their index appended, so three volumes of T are
                    // named T, T1 and T2.
                    if (j > 0) {
                        str += j;
                    }
                    // A true return from the listener stops the search.
                    if (listener.onSearchResult(progress, new DownloadItem(resultTitle + str, url))) {
                        return;
                    }
                }
            }
        }
    }



    /**
     * Returns -1 when the page cannot be fetched, after calling onSearchFinished, and 0 once the
     * page has been scanned.
     */
    public int search(String query) {

        final String url = searchUrl.replace("[QUERY]", Uri.encode(query, " ").replace(" ", "+"));

        final String resultsHtml = PageFetcher.fetchPage(url);
        if (resultsHtml == null) {
            listener.onSearchFinished();
            return -1;
        }

        final Document pageDocument = Jsoup.parse(resultsHtml);
        if (pageDocument == null) {
            return -1;
        }

        scanResults(pageDocument);

        return 0;
    }
}
