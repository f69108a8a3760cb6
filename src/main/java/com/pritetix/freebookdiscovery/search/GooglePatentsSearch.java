/*
 * Runs a patent search and turns each result into a direct PDF link. Each element with class r
 * gives a title from its text and a patent number cut from its first href, and that number is
 * placed into the patent image storage URL. Results are reported with progress step * i until the
 * rows end or the listener returns true.
 */
package com.pritetix.freebookdiscovery.search;

import android.content.Context;
import android.net.Uri;

import com.pritetix.freebookdiscovery.core.SearchListener;
import com.pritetix.freebookdiscovery.model.DownloadItem;
import com.pritetix.freebookdiscovery.webdriver.PageFetcher;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class GooglePatentsSearch {

    private final SearchListener listener;

    private static String searchUrl = "https://www.google.com/search?dcr=0&tbm=pts&source=hp&q=[QUERY]";


    public GooglePatentsSearch(Context context, final SearchListener listener) {
        this.listener = listener;
    }



    public void search(String query) {


        int i;
        final String url = searchUrl.replace("[QUERY]", Uri.encode(query, " ").replace(" ", "+"));

        final String resultsHtml = PageFetcher.fetchPage(
            url.replace("[START_RESULT_NUM]", "0"));
        if (resultsHtml == null) {
            return;
        }

        final Element doc = Jsoup.parse(resultsHtml);
        if (doc == null) {
            return;
        }

        final ArrayList<Element> searchResultRows = doc.getElementsByClass("r");
        if (searchResultRows == null) {
            return;
        }

        if (searchResultRows.size() == 0) {
            return;
        }
        // With 10 rows, step is 10 and the rows report 0 to 90. More than 100 rows give a step of
        // 0.
        final int step = 100/searchResultRows.size();

        for (i = 0; i < searchResultRows.size(); i++) {

            String resultTitle = searchResultRows.get(i).text();
            String href = searchResultRows.get(i).getElementsByAttribute("href").attr("href");

            String str = null;

            // the patent number sits between "/patents/" and the query string
            if (href.indexOf("/patents/") != -1 && href.indexOf("?") != -1) {
                // For href /patents/US1234567?cl=en, str is US1234567 and the reported URL ends in
                // pdfs/US1234567.pdf.
                str = href.substring(href.indexOf("/patents/") + "/patents/".length(), href.indexOf("?"));
            }

            if (str != null) {
                final boolean interrupted =
                    listener.onSearchResult(step * i,
                        new DownloadItem(resultTitle,
                            "https://patentimages.storage.googleapis.com/pdfs/" + str + ".pdf"));
                if (interrupted) {
                    return;
                }
            }
        }



    }
}
