/*
 * Searches a journal library and reports the PDF source of each result that offers an /epdf reader
 * link. search collects those links from the results page, then calls fetchPdf for each one in
 * turn. fetchPdf loads the /pdf form of the page and reports the src of its pdfDocument element.
 * found is set only by fetchPdf, when the listener returns true, and it stops the loop in search.
 */
package com.pritetix.freebookdiscovery.search;

import android.content.Context;
import android.net.Uri;

import com.pritetix.freebookdiscovery.core.SearchListener;
import com.pritetix.freebookdiscovery.download.BookDownloader;
import com.pritetix.freebookdiscovery.model.DownloadItem;
import com.pritetix.freebookdiscovery.webdriver.PageFetcher;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class WileySearch {

    private final SearchListener listener;
    private static String searchUrl =
        "http://onlinelibrary.wiley.com/advanced/search/results/reentry?scope=allContent&query=[QUERY]&inTheLastList=6&queryStringEntered=false&searchRowCriteria[0].fieldName=all-fields&searchRowCriteria[0].booleanConnector=and&searchRowCriteria[1].fieldName=all-fields&searchRowCriteria[1].booleanConnector=and&searchRowCriteria[2].fieldName=all-fields&searchRowCriteria[2].booleanConnector=and";

    private boolean found;


    public WileySearch(Context context, final SearchListener listener) {
        this.listener = listener;
    }

    /**
     * i is the progress value to report. A page that cannot be fetched, or that has no pdfDocument
     * element, reports nothing. The title is the page title with the site name removed.
     */
    private void fetchPdf(String url, int i) {

        // For a link ending /doi/abc/epdf, the page fetched ends /doi/abc/pdf.
        final String htmlPdf = BookDownloader.fetchText(url.replace("/epdf", "/pdf"));
        if (htmlPdf == null) {
            return;
        }

        final Document pdfDocument = Jsoup.parse(htmlPdf);

        final Element fileCanvas = pdfDocument.getElementById("pdfDocument");

        if (fileCanvas == null || fileCanvas.html() == null) {
            return;
        }

        final boolean interrupted =
            listener.onSearchResult(i, new DownloadItem(
                pdfDocument.title().replace("Wiley Online Library", ""),
                fileCanvas.attr("src")));
        if (interrupted) {
            found = interrupted;
        }
    }

    public void search(String query) {

        int i;
        Element pageLink;
        String bookTitle;

        List<String> links;

        final String html =
            PageFetcher.fetchPage(searchUrl.replace("[QUERY]", Uri.encode(query, " ").replace(" ", "+")));
        if (html == null) {
            return;
        }

        final Document doc = Jsoup.parse(html);

        final ArrayList<Element> pageLinks = doc.select("a[href]");

        links = new ArrayList<String>();
        for (i = 0; i < pageLinks.size(); i++) {

            pageLink = pageLinks.get(i);

            bookTitle = pageLink.text();
            if (bookTitle.trim().equals("")) {
                bookTitle = "Result " + i;
            }

            // bookTitle is reused to hold the href. Only hrefs ending in /epdf are kept, prefixed
            // with the site host. Duplicate hrefs are not removed, so each copy is fetched.
            bookTitle = pageLink.attr("href");
            if (bookTitle.endsWith("/epdf")) {
                links.add("http://onlinelibrary.wiley.com" + bookTitle);
            }
        }

        for (i = 0; i < links.size(); i++) {

            bookTitle = links.get(i);

            // Progress counts finished links: with 4 links, the calls report 25, 50, 75 and 100.
            fetchPdf(bookTitle, (i + 1) * 100 / links.size());

            if (found) {
                break;
            }
        }
    }

}
