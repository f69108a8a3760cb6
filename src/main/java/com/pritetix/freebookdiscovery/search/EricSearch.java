/*
 * Fetches one page of results for a query and reports each result row that carries a link as a
 * DownloadItem. Rows are elements with class r_i. The title comes from the row's r_t and r_a parts
 * and the link from the first href inside its r_f footer. Progress grows by an even step per row,
 * and a true answer from listener.onSearchResult ends the loop.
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
import org.jsoup.select.Elements;

public class EricSearch {

    private final SearchListener listener;

    private static String searchUrl = "https://eric.ed.gov/?q=[QUERY]&ft=on";

    /**
     * Holds the progress of the row being reported; it is set at the top of each loop pass.
     */
    private int progress;

    public EricSearch(Context context, final SearchListener listener) {
        this.listener = listener;
    }

    public void search(String query) {

        // The query is URL-encoded, with spaces as "+".
        final String url = searchUrl.replace("[QUERY]", Uri.encode(query, " ").replace(" ", "+")).
                           replace("[START_RESULT_NUM]", "0");

        final String resultsHtml = PageFetcher.fetchPage(url);
        if (resultsHtml == null) {
            return;
        }

        final Element doc = Jsoup.parse(resultsHtml);
        if (doc == null) {
            return;
        }

        final ArrayList<Element> searchResultRows = doc.getElementsByClass("r_i");
        if (searchResultRows == null) {
            return;
        }

        int i;
        if (searchResultRows.size() == 0) {
            return;
        }
        // Integer division. For example, 4 rows give a step of 25 and progress of 0, 25, 50 and 75.
        // With more than 100 rows the step is 0.
        final int step = 100/searchResultRows.size();

        for (i = 0; i < searchResultRows.size(); i++) {

            this.progress = step * i;

            // The title is the r_t text, followed by a newline and the r_a text when authors
            // exist, as in Title\nAuthor.
            final Elements titles = searchResultRows.get(i).getElementsByClass("r_t");
            final Elements authors = searchResultRows.get(i).getElementsByClass("r_a");
            String str = "";
            String resultTitle;
            if (titles != null && titles.size() > 0) {
                resultTitle = titles.text();
            } else {
                resultTitle = "";
            }

            if (authors != null && authors.size() > 0) {
                resultTitle += "\n" + authors.text();
            }

            // attr on Elements gives the href of the first element that has one, or an empty
            // string. A row without a footer link therefore leaves str empty and is not reported.
            final ArrayList<Element> footers = searchResultRows.get(i).getElementsByClass("r_f");
            if (footers != null && footers.size() > 0 &&
                    footers.get(0).getElementsByAttribute("href") != null &&
                    footers.get(0).getElementsByAttribute("href").attr("href") != null ) {
                str = footers.get(0).getElementsByAttribute("href").attr("href");
            }

            if (str.length() > 0) {
                final boolean interrupted =
                        listener.onSearchResult(this.progress,
                                    new DownloadItem(resultTitle, str));
                if (interrupted) {
                    return;
                }
            }
        }
    }

}
