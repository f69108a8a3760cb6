/*
 * Queries a document API that replies in JSON and reports each returned document as a DownloadItem
 * with a page count. search fetches the reply, and parseResponse walks response.docs and builds an
 * image URL from each documentId. found holds the listener's last answer. It is checked at the
 * start of each doc, so a true answer stops the loop before the next doc is reported.
 */
package com.pritetix.freebookdiscovery.search;

import android.content.Context;
import android.net.Uri;

import com.pritetix.freebookdiscovery.core.SearchListener;
import com.pritetix.freebookdiscovery.model.DownloadItem;
import com.pritetix.freebookdiscovery.webdriver.PageFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssuuSearch {

    private final SearchListener listener;

    /**
     * [QUERY] takes the encoded query with spaces as +. The request also carries a pagecount range
     * and asks for title and pagecount in the reply.
     */
    private static String searchUrl = "http://search.issuu.com/api/2_0/document?q=[QUERY]+pagecount:[40%20TO%201000]&pageSize=100&responseParams=title,pagecount";

    private int progress;
    private boolean found;

    public IssuuSearch(Context context, final SearchListener listener) {
        this.listener = listener;
    }




    /**
     * The reply must hold an object named response with an array named docs. A JSONException at
     * any point stops parsing, and items already reported stay reported.
     */
    private void parseResponse(String response) {

        int i;
        int pageCount;
        JSONObject responseObject;
        JSONObject obj;
        JSONArray jsonArray;
        String title;
        String pc;
        String documentId;
        String url;

        if (response == null) {
            return;
        }

        try {
            responseObject = (JSONObject) new JSONObject(response).get("response");

            if (responseObject == null) {
                return;
            }

            jsonArray = (JSONArray) responseObject.get("docs");
            if (jsonArray == null) {
                return;
            }

            for (i = 0; i < jsonArray.length(); i++) {

                obj = (JSONObject) jsonArray.get(i);
                if (obj == null) {
                    continue;
                }

                // A missing title or documentId skips the doc, a missing pagecount counts as 0.
                title = obj.optString("title", null);
                pc = obj.optString("pagecount", null);
                documentId = obj.optString("documentId", null);
                url = "http://image.issuu.com/" + documentId + "/jpg/";

                if (found) {
                    return;
                }

                if (title == null || documentId == null || url == null) {
                    continue;
                }
                if (pc == null) {
                    pc = "0";
                }
                // A pagecount such as "120" becomes the page count given to DownloadItem.
                pageCount = Integer.parseInt(pc);

                DownloadItem resultItem = new DownloadItem(title, url,
                    pageCount);

                found = listener.onSearchResult(progress, resultItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Returns -1 when the reply cannot be fetched, after calling onSearchFinished, and 0 once it
     * has been parsed.
     */
    public int search(String query)
    {
        final String url = searchUrl.replace("[QUERY]", Uri.encode(query, " ").replace(" ", "+"));

        final String resultsHtml = PageFetcher.fetchPage(url);
        if (resultsHtml == null) {
            listener.onSearchFinished();
            return -1;
        }

        parseResponse(resultsHtml);

        return 0;
    }

}
