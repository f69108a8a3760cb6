package com.pritetix.freebookdiscovery.core;

/**
 * Web searches that TemplateSearch loads after the fixed sources; [PARAM0] is the query.
 */
public class SearchUrls {
    public static String[] searchUrls = new String[] {
            "https://www.google.com/search?q=[PARAM0]+filetype:pdf",
            "https://www.bing.com/search?q=[PARAM0]+filetype:pdf",
            "https://duckduckgo.com/html/?q=[PARAM0]+filetype:pdf",
            "https://search.yahoo.com/search?p=[PARAM0]+filetype:doc",
            "https://www.google.com/search?q=[PARAM0]+filetype:docx"
    };
}
