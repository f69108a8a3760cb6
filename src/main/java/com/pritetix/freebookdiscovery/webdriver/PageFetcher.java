/*
 * Downloads one URL and returns its whole body as a string, sending a desktop browser user agent.
 * Any exception is printed and turned into a null result.
 */
package com.pritetix.freebookdiscovery.webdriver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PageFetcher {

    private static final String USER_AGENT = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.0 Safari/532.5";

    /**
     * The page's text, or null on any failure, an error status included.
     */
    public static String fetchPage(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 90 seconds is the limit for each read. No connect timeout is set, so the platform
            // default applies to connecting.
            connection.setReadTimeout(90000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // For an HTTP error status, getInputStream throws, and the catch below turns that into
            // null.
            InputStream input = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    page.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return page.toString("UTF-8");
            } finally {
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
