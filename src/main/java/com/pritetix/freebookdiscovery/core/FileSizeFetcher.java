/*
 * Asks a server for a file's size with a HEAD request. It returns 0 when the url cannot be built
 * and -1 when no size is learned. A ConnectException on https retries once over http, while an SSL
 * handshake failure or any other error ends the attempts.
 */
package com.pritetix.freebookdiscovery.core;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileSizeFetcher {

	public FileSizeFetcher(Context context) {

	}

	public int fetchContentLength(String url) {
		DebugLog.trace();
		URL connectionUrl = null;
		try {
			connectionUrl = new URL(BookGrabber.encodeUrl(url));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (connectionUrl == null)
			return 0;

		// Stays -1 if every attempt fails; getContentLength also gives -1 when the header is
		// absent or above the int range.
		int contentLength = -1;
		// Second attempt only after falling back from https to http.
		for (int i = 0; i < 2; i++) {
			try {
				DebugLog.trace();
				HttpURLConnection con = (HttpURLConnection) connectionUrl.openConnection();
				con.setReadTimeout(90000);
				con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.0 Safari/532.5");
				System.setProperty("http.agent", "");
				con.setRequestMethod("HEAD");
				con.getInputStream();
				contentLength = con.getContentLength();
				// Without a length header, the bytes available on the stream at once are used
				// instead.
				if (contentLength < 0) {
					InputStream inputStream = con.getInputStream();
					if (contentLength <= 1) {
						contentLength = inputStream.available();
					}
				}

				con.getInputStream().close();
				break;
			} catch (Exception e) {
				if (e.toString().toLowerCase().contains("javax.net.ssl.SSLHandshakeException".toLowerCase()) &&
						connectionUrl.getProtocol().equals("https")) {
					break;
				} else if (e.toString().toLowerCase().contains("java.net.ConnectException".toLowerCase()) &&
						connectionUrl.getProtocol().equals("https")) {
					try {
						connectionUrl = new URL(connectionUrl.toString().replace("https", "http"));
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
				} else {
					Log.d("Error....", e.toString());
					break;
				}
			}
		}
		return contentLength;
	}

}
