/*
 * Searches a scholarly index and reports one PDF link for each result that has one. search scans
 * the first page, then counts the gs_nma page links and fetches the later pages with start offsets
 * of 10, 20 and so on, passing each page to scanResults. The two methods share two fields. search
 * sets progress before each later page, and scanResults sets found from the listener's answer.
 * Once found is true, no further page is fetched.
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

public class GoogleScholarSearch {

    private final SearchListener listener;

    private static String searchUrl = "https://scholar.google.com.eg/scholar?start=[START_RESULT_NUM]&q=[QUERY]";

    /**
     * search assigns this only before each later page, so hits from the first page report the
     * value it already holds, which is 0 on a new instance.
     */
    private int progress;
    private boolean found;


    public GoogleScholarSearch(Context context, final SearchListener listener) {
        this.listener = listener;
    }


    /**
     * Reports at most one link per result node. The listener's answer goes into found, and a true
     * answer ends the scan of the page and the search.
     */
    private void scanResults(final Document pageDocument) {

        int i;
        int j;
        String href;
        final String domPath = "gs_r gs_or gs_scl";

        final ArrayList<Element> nodes = pageDocument.getElementsByClass(domPath);
        if (nodes == null) {
            return;
        }
        Element node;
        ArrayList<Element> links;

        for (i = 0; i < nodes.size(); i++) {

            node = nodes.get(i);
            if (node == null) {
                continue;
            }

            final String htmlNode = node.html();
            if (!htmlNode.contains(".pdf")) {
                continue;
            }

            links = node.select("a[href]");
            if (links == null) {
                continue;
            }

            for (j = 0; j < links.size(); j++) {

                href = links.get(j).attr("href");

                if (!href.contains(".pdf") ||
                    href.contains("webcache.googleusercontent.com") ||
                    href.contains("sites.google.com")) {
                    continue;
                }

                int startIndex = href.indexOf("http");
                int endIndex = href.indexOf(".pdf");

                if (startIndex == -1 || endIndex == -1) {
                    continue;
                }

                String url = href.substring(startIndex, endIndex + 4);

                if (node.getElementsByClass("gs_rt").text() == null) {
                    continue;
                }

                String bookTitle = node.getElementsByClass("gs_rt").text();

                // drop bracketed tags such as [PDF] from the title
                bookTitle = bookTitle.replaceAll("\\[.*?\\]","");


                found = listener.onSearchResult(progress, new DownloadItem(bookTitle, url));
                break;
            }
            if (found) {
                return;
            }
        }
    }

    public void search(String query) {

        int i;
        Document doc;
        ArrayList<Element> pageLinks;
        final String url = searchUrl.replace("[QUERY]", Uri.encode(query, " ").replace(" ", "+"));

        final String resultsHtml =
                PageFetcher.fetchPage(
                    url.replace("[START_RESULT_NUM]", "0"));
        if (resultsHtml == null) {
            return;
        }

        final Document pageDocument = Jsoup.parse(resultsHtml);
        if (pageDocument == null) {
            return;
        }

        scanResults(pageDocument);
        if (found) {
            return;
        }

        pageLinks = pageDocument.getElementsByClass("gs_nma");
        if (pageLinks == null) {
            return;
        }

        if (pageLinks.size() == 0) {
            return;
        }
        // Page link i asks for start = i * 10. With 5 page links, step is 20, and the pages at
        // start 10 to 40 report progress 20 to 80.
        final int step = 100/pageLinks.size();

        for (i = 1; i < pageLinks.size(); i++) {

            this.progress = step * i;

            final String html =
                PageFetcher.fetchPage(
                    url.replace("[START_RESULT_NUM]", "" + i * 10));
            // A page that cannot be fetched is skipped and the loop goes on.
            if (html != null) {
                doc = Jsoup.parse(html);
                scanResults(doc);
                if (found) {
                    return;
                }
            }


        }

    }
}
