/*
 * Searches a catalog page for a query and, for each result row, opens a second page from that row
 * and reports the download link found there. search reads the tr rows of the results page, takes a
 * title from the first anchor holding an id, follows the first anchor whose text contains [1], and
 * hands the fetched page to parseDownloadLink. The two methods share progress and found. search
 * sets progress before each row, and parseDownloadLink stores the listener's answer in found,
 * which search checks to stop.
 */
package com.pritetix.freebookdiscovery.search;

import android.content.Context;
import android.net.Uri;

import com.pritetix.freebookdiscovery.core.SearchListener;
import com.pritetix.freebookdiscovery.model.DownloadItem;
import com.pritetix.freebookdiscovery.webdriver.PageFetcher;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GenLibSearch {

    private final SearchListener listener;

    private static String searchUrl = "http://gen.lib.rus.ec/search.php?req=[QUERY]&lg_topic=libgen&open=0&view=simple&res=100&phrase=0&column=def";

    private int progress;
    private boolean found;



    public GenLibSearch(Context context, final SearchListener listener) {
        this.listener = listener;
    }




    /**
     * Reports the href of the first anchor containing "GET"; a page without one reports nothing.
     * The listener's answer is stored in found, and a true value stops the search.
     */
    private void parseDownloadLink(String bookTitle, final Document doc) {

        // jsoup matches :contains against the element's text, ignoring case.
        final Element getLink = doc.getElementsByTag("a").
                select("a:contains(GET)").first();
        if (getLink == null) {
            return;
        }
        final String link = getLink.attr("href");
        found = listener.onSearchResult(progress, new DownloadItem(bookTitle, link));

    }

    /**
     * Returns -1 when the results page cannot be fetched, after calling onSearchFinished, or when
     * it has no tr rows. Returns 0 otherwise, including when the listener stops the search.
     */
    public int search(String query) {

        int i, j;

        String bookTitle;
        String responseHtml;
        String downloadHTML;
        ArrayList<Element> tables;

        final String url = searchUrl.replace("[QUERY]", Uri.encode(query, " ").replace(" ", "+"));

        final String resultsHtml = PageFetcher.fetchPage(url);
        if (resultsHtml == null) {
            listener.onSearchFinished();
            return -1;
        }

        final Element doc = Jsoup.parse(resultsHtml);
        if (doc == null) {
            return -1;
        }

        final ArrayList<Element> searchResultRows = doc.getElementsByTag("tr");
        if (searchResultRows == null) {
            return -1;
        }

        if (searchResultRows.size() == 0) {
            return -1;
        }
        // Row 0 is skipped and progress is step * i. With 26 rows, step is 100 / 26 = 3, and rows
        // 1 to 25 report 3 to 75.
        final int step = 100/searchResultRows.size();

        for (i = 1; i < searchResultRows.size(); i++) {

            this.progress = step * i;

            bookTitle = null;
            tables = searchResultRows.get(i).getElementsByTag("a");

            for (j = 0; j < tables.size(); j++) {

                // getElementsByAttribute also checks the anchor itself, so the title is the text
                // of the first anchor, or anchor descendant, that carries an id.
                Elements bookTitles = tables.get(j).getElementsByAttribute("id");

                if (bookTitles != null && bookTitles.size() > 0) {
                    bookTitle = tables.get(j).getElementsByAttribute("id").get(0).text();
                    break;
                }
            }
            // Rows without such an anchor are skipped before any second fetch.
            if (bookTitle == null) {
                continue;
            }

            if (searchResultRows.get(i).getElementsByTag("a").select("a:contains([1])") != null &&
                searchResultRows.get(i).getElementsByTag("a").select("a:contains([1])").size() != 0) {

                String link = searchResultRows.get(i).getElementsByTag("a").
                        select("a:contains([1])").first().attr("href");
                // A second page that cannot be fetched skips only this row.
                responseHtml = PageFetcher.fetchPage(link);
                if (responseHtml == null) {
                    continue;
                }

                downloadHTML = responseHtml;

                parseDownloadLink(bookTitle, Jsoup.parse(downloadHTML));
                if (found) {
                    return 0;
                }
            }
        }
        return 0;
    }
}
