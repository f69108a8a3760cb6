/*
 * Runs a search defined by a URL template and collects the document links on the loaded page.
 * search fills the template, loads it through a WebViewDriver bound to the given ViewGroup, and
 * scans every anchor for a .pdf, .docx or .doc link. Each link found is reported to the listener
 * and added to the returned list.
 */
package com.pritetix.freebookdiscovery.search;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.pritetix.freebookdiscovery.core.SearchListener;
import com.pritetix.freebookdiscovery.model.DownloadItem;
import com.pritetix.freebookdiscovery.webdriver.WebViewDriver;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TemplateSearch {

    private final SearchListener listener;

    private final WebViewDriver pageLoader;

    private String[] extensions = new String[] { ".pdf", ".docx", ".doc"};




    public TemplateSearch(Context context, final SearchListener listener, final ViewGroup parent) {
        this.listener = listener;
        this.pageLoader = new WebViewDriver(parent);
    }

    /**
     * Returns null when the page cannot be loaded. Otherwise returns the items reported before any
     * stop request, each reported at progress 100.
     */
    public List<DownloadItem> search(String templateUrl, String[] searchQueryParams) {


        int i;
        String url;
        String html;
        String url2;
        String bookTitle;

        final List<DownloadItem> items = new ArrayList<DownloadItem>();

        // fill the [PARAMn] placeholders of the template with the URL-encoded parameters
        for (i = 0; i < searchQueryParams.length; i++) {

            templateUrl = templateUrl.replace("[PARAM" + i + "]", Uri.encode(searchQueryParams[i], " "));
        }

        // Uri.encode leaves spaces unencoded, and here they become +, so the parameter a b&c gives
        // a+b%26c.
        url = templateUrl.
                          replace(" ", "+");


        html = this.pageLoader.loadPageHtml(url);
        if (html == null) {
            return null;
        }

        final Document doc = Jsoup.parse(html);

        ArrayList<Element> pageLinks = doc.select("a[href]");

        Element pageLink;

        for (i = 0; i < pageLinks.size(); i++) {

            pageLink = pageLinks.get(i);

            bookTitle = pageLink.text();
            if (bookTitle.trim().equals("")) {
                // Anchors without text are named by their index, such as Result 7.
                bookTitle = "Result " + i;
            }

            url2 = pageLink.attr("href");
            for (int idx = 0; idx < this.extensions.length; idx++) {

                if (!url2.contains(this.extensions[idx])) {
                    continue;
                }
                int startIndex = url2.indexOf("http");
                int endIndex = url2.indexOf(this.extensions[idx]);

                if (startIndex == -1 || endIndex == -1) {
                    continue;
                }

                // The URL is cut after the first extension that it holds and taken once.
                url2 = url2.substring(startIndex, endIndex + this.extensions[idx].length());

                // Links into webcache.googleusercontent.com are neither reported nor added, but
                // they still end the extension loop.
                if (!url2.contains("webcache.googleusercontent.com")) {
                    final boolean interrupted =
                        listener.onSearchResult(100, new DownloadItem(bookTitle, url2));
                    if (interrupted) {
                        // The item reported when the listener asks to stop is not added to the
                        // returned list, and no later link is reported.
                        return items;
                    }
                    items.add(new DownloadItem(bookTitle, url2));
                }
                break;
            }
        }

        return items;
    }

}
