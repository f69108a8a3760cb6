/*
 * Searches a text archive for a query and reports each PDF file in the matching items to a
 * SearchListener. search builds an advanced-search URL that asks for XML, parseSearchResponse
 * turns the doc elements of the reply into ArchiveItem pairs of title and identifier, and
 * collectResults fetches each item's file listing and reports every link that ends in .pdf.
 * listener.onSearchResult carries progress, and its true return ends the scan. Thread interruption
 * is checked between steps. The parsing loops keep the interrupt flag so the next stage sees it,
 * while collectResults clears the flag when it stops for it.
 */
package com.pritetix.freebookdiscovery.search;

import android.content.Context;

import com.pritetix.freebookdiscovery.core.SearchListener;
import com.pritetix.freebookdiscovery.model.DownloadItem;
import com.pritetix.freebookdiscovery.webdriver.PageFetcher;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ArchiveSearch {

    /**
     * Pairs a hit's title with the identifier that is appended to downloadUrl to fetch the item's
     * file listing.
     */
    class ArchiveItem {
        String title;
        String identifier;

        public ArchiveItem(String title, String identifier) {
            this.title = title;
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getTitle() {
            return title;
        }
    }


    /**
     * search replaces [QUERY] with the URL-encoded query. The URL asks for the identifier,
     * mediatype and title fields, with rows=50 and XML output.
     */
    private static String searchUrl =
        "https://archive.org/advancedsearch.php?q=[QUERY]&fl%5B%5D=identifier&fl%5B%5D=mediatype&fl%5B%5D=title&sort%5B%5D=&sort%5B%5D=&sort%5B%5D=&rows=50&page=1&callback=callback&save=yes&output=xml";
    private static String downloadUrl =
            "https://archive.org/download/";

    private final SearchListener listener;


    public ArchiveSearch(Context context, final SearchListener listener) {
        this.listener = listener;
    }




    /**
     * Parses the string into a DOM document read from a StringReader. A configuration, SAX or I/O
     * error prints a message and returns null, and callers treat null as no results.
     */
    private Document parseXml(String xml) {
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        try {
            // refuse DOCTYPE declarations so that no external entity is resolved
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // the parser does not support this feature; keep its defaults
        }

        try {
            final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            final InputSource src = new InputSource();
            src.setCharacterStream(new StringReader(xml));

            return documentBuilder.parse(src);
        } catch (ParserConfigurationException pce) {
            System.out.println("XML parse error: " + pce.getMessage());
            return null;
        } catch (SAXException se) {
            System.out.println("Wrong XML file structure: " + se.getMessage());
            return null;
        } catch (IOException ioe) {
            System.out.println("I/O exeption: " + ioe.getMessage());
            return null;
        }
    }

    /**
     * Fetches downloadUrl + identifier for each item in order and reports every anchor whose href
     * ends in .pdf, ignoring case. Each item is named title-linktext, with .pdf removed from the
     * text. Progress is the share of items already finished: with 50 items, hits from item 10
     * report (10 * 100) / 50 = 20. Returns the results gathered so far when the listener answers
     * true.
     */
    private List<DownloadItem> collectResults(List<ArchiveItem> archiveItems) {

        List<DownloadItem> results = new ArrayList<DownloadItem>();

        String html;
        String resultTitle;
        String pdfUrl;
        ArchiveItem a;
        ArrayList<Element> elements;
        DownloadItem result;
        Element e;
        String str;

        for (int i = 0; i < archiveItems.size(); i++) {

            a = archiveItems.get(i);

            html = PageFetcher.fetchPage(downloadUrl + a.getIdentifier());
            // A page that cannot be fetched is skipped, but if the interrupt flag is set the whole
            // scan ends, and interrupted() clears the flag.
            if (html == null) {
                if (Thread.interrupted()) {
                    break;
                }
                continue;
            }

            elements = Jsoup.parse(html).select("a[href]");

            for (int j = 0; j < elements.size(); j++) {

                e = elements.get(j);
                resultTitle = a.getTitle() + "-" + e.text().replace(".pdf", "");
                pdfUrl = e.attr("href");

                if (pdfUrl.toLowerCase().endsWith(".pdf")) {
                    str = pdfUrl;
                    // The href is appended to the item's folder URL, so a relative name such as
                    // book.pdf becomes downloadUrl + identifier + /book.pdf.
                    result = new DownloadItem(resultTitle, downloadUrl + a.identifier + "/" + str);
                    results.add(result);
                    final boolean interrupted =
                        listener.onSearchResult((i * 100) / archiveItems.size(), result);
                    if (interrupted) {
                        return results;
                    }
                }

                // The flag is kept, so the check below ends the scan of the items too.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }

            // interrupted() clears the flag that the inner check kept, so breaking here leaves the
            // thread uninterrupted for the caller.
            if (Thread.interrupted()) {
                break;
            }
        }
        return results;
    }

    /**
     * A null reply, an unparsable one or one without doc elements gives an empty list. In each doc
     * the text of the first str element is the identifier and that of the third is the title. A
     * doc missing either one is skipped.
     */
    private List<ArchiveItem> parseSearchResponse(String response) {
        int i;
        Node n;
        org.w3c.dom.Element ne;
        NodeList nl;
        String identifier;
        String title;
        ArchiveItem a;

        List<ArchiveItem> archiveItems = new ArrayList<ArchiveItem>();

        if (response == null) {
            return archiveItems;
        }

        // An XML declaration must come first in the document, so leading whitespace is trimmed
        // before parsing.
        response = response.trim();
        response = response.replace("\n", "");

        final Document doc = parseXml(response);

        if (doc == null) {
            return archiveItems;
        }

        final NodeList docNodes = doc.getElementsByTagName("doc");

        if (docNodes == null) {
            return archiveItems;
        }

        for (i = 0; i < docNodes.getLength(); i++) {

            n = docNodes.item(i);
            if (n == null) {
                continue;
            }

            ne = (org.w3c.dom.Element) n;

            nl = ne.getElementsByTagName("str");
            if (nl == null ||
                    ne.getElementsByTagName("str").item(2) == null ||
                    ne.getElementsByTagName("str").item(2).getChildNodes() == null ||
                    ne.getElementsByTagName("str").item(2).getChildNodes().item(0) == null) {
                title = null;
            } else {
                title = ne.getElementsByTagName("str").item(2).getChildNodes().item(0).getNodeValue();
            }

            if (ne.getElementsByTagName("str") == null ||
                    ne.getElementsByTagName("str").item(0) == null ||
                    ne.getElementsByTagName("str").item(0).getChildNodes() == null ||
                    ne.getElementsByTagName("str").item(0).getChildNodes().item(0) == null) {
                identifier = null;
            } else {
                identifier = ne.getElementsByTagName("str").item(0).getChildNodes().item(0).getNodeValue();
            }




            if (identifier != null && title != null) {
                a = new ArchiveItem(title, identifier);
                archiveItems.add(a);
            }

            // The flag is kept, so collectResults stops at its first check too.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
        }

        return archiveItems;
    }

    /**
     * Wraps the query as ("query") AND mediatype:(texts), URL-encodes it as UTF-8 and places it in
     * searchUrl. For moby dick, q carries the encoded form of ("moby dick") AND mediatype:(texts).
     * A failed fetch returns with no listener call; otherwise results reach the caller only
     * through listener.onSearchResult.
     */
    public void search(String query) {

        final String url;
        String html = null;

        try {
            url = "(\"[QUERY]\") AND mediatype:(texts)".replace("[QUERY]", query);
            html = PageFetcher.fetchPage(
                searchUrl.replace("[QUERY]", URLEncoder.encode(url, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (html == null) {
            return;
        }

        collectResults(parseSearchResponse(html));
    }
}
