/*
 * Transfers remote content: fetchText buffers a whole response into a String, downloadFile streams
 * a URL to a local file, and the two page-by-page methods fetch numbered JPEG page images and add
 * each, scaled to fit A4, to a new iText PDF. Progress goes to a DownloadListener whose onProgress
 * return value sets the shared cancelled field; the loops stop once it is true, then delete the
 * partial file and call onCancel. downloadFile hands SSL and https connect failures to
 * downloadFileWithFallback.
 */
package com.pritetix.freebookdiscovery.download;

import android.util.Log;

import com.pritetix.freebookdiscovery.core.DebugLog;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;


public class BookDownloader  {
    /**
     * Only downloadFile resets it, so after a cancel the PDF methods on this instance fetch no
     * pages until downloadFile runs again.
     */
    private boolean cancelled = false;

    /**
     * Returns the body decoded with the platform default charset; on a bad URL or an IOException
     * it prints the trace and returns the bytes received so far, possibly none.
     */
    static public String fetchText(String url) {
        ByteArrayOutputStream bos = null;
        java.util.List<String> lines = new java.util.ArrayList<String>();
        InputStream is = null;
        bos = new ByteArrayOutputStream();
        try {
            URL web = new URL(url);

            URLConnection ucon = web.openConnection();

            // 2,000,000 ms is about 33 minutes.
            ucon.setReadTimeout(2000000);

            ucon.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel " +
                    "Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0" +
                    ".249.0 Safari/532.5");
           // This is a process-wide property, so it reaches every later connection, not just this
           // one.
           System.setProperty("http.agent", "");

            ucon.connect();


            int contentLength = ucon.getContentLength();
            // Avoids dividing by zero below when the length is missing (-1) or 0.
            if (contentLength <= 0) contentLength = 1;
            is = web.openStream();
            byte[] byteBuffer = new byte[1024];

            int bytesRead = -1;

            long count = 0;
            int oldProgress = 0;
            int progress = 0;
            while ((bytesRead = is.read(byteBuffer)) != -1) {

                count += bytesRead;
                progress = (int) (count * 100 / contentLength);
                if (oldProgress != progress) {

                    oldProgress = progress;
                }

                bos.write(byteBuffer, 0, bytesRead);
            }

            if(is!=null)  is.close();
            bos.close();


        } catch (MalformedURLException e) {
            try {
                if(is!=null) is.close();
                bos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();

        } catch (FileNotFoundException e) {
            // Must come before IOException, its superclass; it is handled the same way.
            try {
                if(is!=null) is.close();
                bos.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();

        } catch (IOException e) {
            try {
                if(is!=null) is.close();
                bos.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            e.printStackTrace();
        }

        // Still valid after bos.close(), since closing a ByteArrayOutputStream does not discard
        // its buffer.
        return bos.toString();
    }


    /**
     * Fetches baseUrl + "page_N.jpg" for N = 1, 2, ..., so baseUrl must already end with its
     * separator. totalPage only scales the percentage; pages past it are fetched while the server
     * serves them.
     */
    public void savePagesAsPdf(String baseUrl, String outputPath, DownloadListener listener, int totalPage) {
        int pageNo = 1;
        File localFile = new File(outputPath);
        try {
            Document document = new Document(PageSize.A4, 1, 1, 1, 1);
            PdfWriter.getInstance(document, new FileOutputStream(localFile.getAbsolutePath()));
            document.open();

            int progress = 0,oldProgress = 0;
            while (!cancelled) {
                String pageUrl = baseUrl + "page_" + pageNo + ".jpg";
                // Only the status code is used; Image.getInstance below fetches the page again,
                // and any failure there ends in onError.
                HttpURLConnection huc = (HttpURLConnection) new URL(pageUrl).openConnection();
                int responseCode =     huc.getResponseCode();
                // a 403 marks the end of the page sequence
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN )   {
                    break;
                }

                Image jpeg = Image.getInstance(pageUrl);

                jpeg.setAlignment(Image.ALIGN_MIDDLE);
                jpeg.setBorder(Image.BOX);
                jpeg.setBorderWidth(1f);
                // Keeps the aspect ratio within A4's 595 × 842 points.
                jpeg.scaleToFit(PageSize.A4.getWidth(), PageSize.A4.getHeight());
                document.add(jpeg);

                // With totalPage 40, page 3 gives 7; a totalPage of 0 throws and ends in onError.
                progress = pageNo * 100/ totalPage;
                if(oldProgress!=progress){
                    listener.setProgress(progress<0 ||progress>100? 0:progress);
                    // Cancel is checked only when the percentage changes: with totalPage 300,
                    // pages 1 and 2 give 0, and page 3 is the first to reach the listener.
                    cancelled = listener.onProgress(pageNo,totalPage);
                    oldProgress = progress;
                }
                pageNo++;


            }

            document.close();
            if (cancelled) {
                localFile.delete();
                listener.onCancel();
            }else
            listener.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError();
            Log.d("Error....", e.toString());

        }
    }

    /**
     * Streams urlPath into outputPath, creating missing parent directories.
     */
    public void downloadFile(String urlPath, String outputPath, DownloadListener listener) {

        InputStream input = null;
        FileOutputStream output = null;

        File localFile = null;
        try {
            // Clears a cancel left by an earlier call on this instance.
            cancelled=false;
            listener.setProgress(0);
            localFile = new File(outputPath);

            if (!localFile.getParentFile().exists()) {
                localFile.getParentFile().mkdirs();
            }

            URL url = new URL(urlPath);
            DebugLog.init();
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setReadTimeout(2000000);
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel " +
                    "Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0" +
                    ".249.0 Safari/532.5");
           System.setProperty("http.agent", "");

            urlConnection.setRequestMethod("GET");

            // If the header length is 1 or less, the available() estimate of the opened body is
            // used, then 1 if still not positive, so the percentage never divides by zero.
            int contentLength = urlConnection.getContentLength();
            if (contentLength <= 0) contentLength = 1;
            output = new FileOutputStream(localFile);

            input = urlConnection.getInputStream();
            if(contentLength<=1)
            contentLength = input.available();

            if(contentLength<=0)  contentLength = 1;

            byte[] byteBuffer = new byte[1024];

            int bytesRead = -1;

            long count1 = 0;
            int progress=0,oldProgress=0
                    ;

            // The read comes before the cancel check, so the chunk read after a cancel is dropped.
            while ((bytesRead = input.read(byteBuffer)) > 0 && !cancelled) {
                count1 += bytesRead;
                output.write(byteBuffer, 0, bytesRead);
                progress = (int)(count1 * 100/ contentLength);
                if(oldProgress!=progress){

                    listener.setProgress(progress<0 ||progress>100? 0:progress);
                    oldProgress = progress;
                }

                // Called on every chunk, unlike setProgress.
                cancelled= listener.onProgress(count1, contentLength);
            }

            output.close();
            if(input!=null)input.close();


            // A cancel gives onCancel. A real length (above 1) with a shorter file, e.g. 8000 of
            // 10000 bytes, gives onError; otherwise onSuccess. An available() length counts as
            // real, so 20000 bytes after an estimate of 512 succeed.
            if(contentLength>1 || cancelled)
            {
                if(localFile.length()<contentLength || cancelled){
                    if(cancelled)
                        listener.onCancel();
                    else  listener.onError();
                }
                else {
                    if(localFile.length()>= contentLength)
                        listener.onSuccess();
                }

            }  else     listener.onSuccess();

            if(cancelled)
                localFile.delete();

        }  catch (Exception e) {


            // Cleanup comes before any retry, so the fallback starts a fresh file.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if(localFile!=null)
                localFile.delete();

            // retry once when the secure connection fails, still over https
            if(e.toString().toLowerCase().contains("javax.net.ssl.SSLHandshakeException".toLowerCase())
                    || (e.toString().toLowerCase().contains("java.net.ConnectException".toLowerCase()) && urlPath.toLowerCase().startsWith("https")) ) {
                // Matches the lowercased class name or message in e.toString(). The fallback runs
                // once, and its failures end in onError.
                downloadFileWithFallback(urlPath,outputPath,listener);
            }else
            {
                listener.onError();

                Log.d("Error....", e.toString());
            }

        }

    }


    /**
     * A second attempt through a plain URLConnection with no read timeout, no User-Agent and no
     * parent-directory creation; cancelled is not reset. Its loop and outcome rules match
     * downloadFile.
     */
    public void downloadFileWithFallback(String urlPath, String outputPath, DownloadListener listener) {
        InputStream input = null;
        FileOutputStream output = null;
        File localFile = null;
        try {

            localFile = new File(outputPath);
            output = new FileOutputStream(localFile);

            URL url = new URL(urlPath);

            URLConnection urlConnection = (URLConnection) url.openConnection();
            input = urlConnection.getInputStream();

            input.available();

            // Not clamped: -1 makes the percentage negative (shown as 0) and ends in onSuccess; 0
            // makes the division throw, ending in onError.
            int contentLength = urlConnection.getContentLength();

            byte[] byteBuffer = new byte[1024];

            int bytesRead = -1;

            long count1 = 0;


            int oldProgress = 0;
            while ((bytesRead = input.read(byteBuffer)) != -1   && !cancelled) {

                count1 += bytesRead;
                output.write(byteBuffer, 0, bytesRead);
                int newProgress = (int) (count1 * 100 / contentLength);
                if (oldProgress != newProgress) {

                    listener.setProgress(newProgress<0 || newProgress>100? 0: newProgress);
                    oldProgress = newProgress;
                }
                cancelled= listener.onProgress(count1, contentLength);

            }

            output.close();
            if(input!=null)input.close();
            if(contentLength>1 || cancelled)
            {
                if(localFile.length()<contentLength || cancelled){
                    if(cancelled)
                        listener.onCancel();
                    else  listener.onError();
                }
                else {
                    if(localFile.length()>= contentLength)
                        listener.onSuccess();
                }

            }else     listener.onSuccess();


            if(cancelled)
                localFile.delete();

        } catch (Exception e) {
            e.printStackTrace();

            try {
                if (input != null) input.close();
                if (output != null) output.close();
                if (localFile != null)
                    localFile.delete();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            listener.onError();

            Log.d("Error....", e.toString());

        }
    }

    /**
     * Rewrites a handle URL into an image-service query and adds pages seq=1, 2, ... at width 850
     * to a PDF at pdfPath until the stop rule below or a cancel.
     */
    public void savePdfFromHathiTrust(String url, String pdfPath, DownloadListener downloadListener) {

        File localFile = new File(pdfPath);
        try {
            int sizePage=850;

            com.itextpdf.text.Document document = new com.itextpdf.text.Document(PageSize.A4, 1, 1, 1, 1);
            PdfWriter.getInstance(document, new FileOutputStream(localFile.getAbsolutePath()));
            document.open();
            // A url without this handle prefix passes through unchanged.
            url = url.replace("//hdl.handle.net/2027/","https://babel.hathitrust.org/cgi/imgsrv/image?id=");
            int oldLength = 0;
            int progress=0;
            int page = 1;
            // stops when a page has the same size as the previous one
            while (!cancelled) {


                String urlPath=url + ";seq=" + page + ";width="+sizePage;
                URLConnection urlConnection = new URL(urlPath).openConnection();
                // Fetched by its own request. If every length is -1, page 1 (compared with the
                // initial 0) is added and page 2 stops the loop, giving one page.
                Integer length = urlConnection.getContentLength();

                if(oldLength == length)  break;

                Image jpeg = Image.getInstance(urlPath);
                jpeg.setAlignment(Image.ALIGN_MIDDLE);
                jpeg.setBorder(Image.BOX);
                jpeg.setBorderWidth(1f);
                jpeg.scaleToFit(PageSize.A4.getWidth(), PageSize.A4.getHeight());
                document.add(jpeg);

                    // A running byte total, passed as loaded with maxSize 0; setProgress is never
                    // called here.
                    progress +=length;


                cancelled= downloadListener.onProgress(progress,0);
                page++;
                oldLength=length;

            }

            document.close();
            if (cancelled) {
                localFile.delete();
                downloadListener.onCancel();
            }else
                downloadListener.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            downloadListener.onError();
            Log.d("Error....", e.toString());

        }

    }
}
