/*
 * Downloads queued books one at a time on a background thread, records finished ones in the
 * book_grabber table, and lists, updates or deletes stored books. addToQueue appends under the
 * queue's lock and starts a worker thread only when none is running. The worker takes the head
 * item, picks a download method by the shape of its url, and removes the item once that call
 * returns. Files go under Android/data/<package>/files in external storage, named by item key and
 * extension. The listener is called without a null check, so it must be set before the first
 * addToQueue.
 */
package com.pritetix.freebookdiscovery.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.pritetix.freebookdiscovery.download.BookDownloader;
import com.pritetix.freebookdiscovery.download.DownloadListener;
import com.pritetix.freebookdiscovery.model.DownloadItem;
import com.itextpdf.text.DocumentException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BookGrabber {
    /**
     * A file name with any other extension, or none, is saved as pdf.
     */
    public static String SUPPORTED_EXTENSIONS[] = new String[] {"pdf", "doc", "docx", "ppt", "pptx", "djvu"};

    private BookGrabberListener listener;

    private final SQLiteDatabase database;
    private final BookDatabaseHelper dbHelper;
    /**
     * Its own monitor also guards the downloading flag, so adding and the worker's exit check
     * cannot interleave.
     */
    private List<DownloadItem> queue;

    /**
     * True from the moment addToQueue starts a worker until that worker finds the queue empty.
     */
    private boolean downloading = false;

    private Context context;

    public BookGrabber(Context context) {
        this.context = context;
        queue = Collections.synchronizedList(new ArrayList<DownloadItem>());
        dbHelper = new BookDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        Log.d("res", "res=" + (( Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED ) ? true : false ));
    }

    public static String encodeUrl(String url) {
        String result;

        String protectChars = ":/%?=&";
        result = Uri.encode(url, protectChars);

        return result;
    }

    /**
     * The source url is stored in bookUrl and no page count is written; updateBook sets
     * bookPageNum later.
     */
    private void insertBook(final DownloadItem downloadItem) {
        ContentValues values = new ContentValues();
        values.put("bookId", downloadItem.getKey());
        values.put("bookTitle", downloadItem.getTitle());
        values.put("bookUrl", downloadItem.getFileName());

        database.insert("book_grabber", null, values);
    }

    private void processQueue() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    // addToQueue adds and reads the flag under the same lock, so a new item is
                    // either taken here or starts a new worker once the flag is down.
                    synchronized (queue) {
                        if (queue.size() == 0) {
                            listener.onQueueFinished();
                            downloading = false;
                            break;
                        }
                    }
                    // This read sits outside the lock. That works because only this worker removes
                    // items, so the head stays this item until remove(0) below.
                    final DownloadItem book = queue.get(0);
                    // status 2: being downloaded
                    book.setStatus(2);
                    listener.onBookUpdated(book);
                    DebugLog.trace();
                    BookDownloader loader = new BookDownloader();
                    // removeBook builds the same folder, so both must change together.
                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator + "files";

                    String extension = book.getFileName().replaceAll("^.*\\.(.*)$", "$1").toLowerCase();
                    if (!Arrays.asList(SUPPORTED_EXTENSIONS).contains(extension)) {
                        extension = "pdf";
                    }

                    // For key "b7" and extension pdf the file is .../files/b7.pdf; missing folders
                    // are created first.
                    File destination = new File(filePath + File.separator + book.getKey() + "." + extension);
                    if (!destination.getParentFile().exists()){
                        destination.getParentFile().mkdirs();
                    }

                    String bookPath = destination.getAbsolutePath();
                    // The image path swaps the extension for .jpg, so .../b7.pdf gives .../b7.jpg.
                    String jpgPath =bookPath.replace("." + extension, ".jpg");

                    String encodedUrl = null;
                    // If encoding throws, encodedUrl stays null and the raw file name is used
                    // below.
                    try {
                        encodedUrl = BookGrabber.encodeUrl(book.getFileName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    DownloadListener downloadListener = new DownloadListener() {

                        @Override
                        public void onError() {
                            listener.onBookCancelled(book);
                            // status 4: download failed
                            book.setStatus(4);
                        }

                        @Override
                        public void onSuccess() {
                            listener.onBookChanged(book);
                            // A row is inserted only on success; any failure of image extraction,
                            // even a StackOverflowError, is logged and the queue goes on.
                            insertBook(book);
                            try {
                                PdfUtils.extractImages(bookPath, jpgPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (DocumentException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (StackOverflowError e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {
                            listener.onBookPaused(book);
                            // status 5: download cancelled
                            book.setStatus(5);
                        }

                        @Override
                        public void setProgress(int progress) {
                        }

                        @Override
                        public boolean onProgress(long downloaded, long total) {
                            // The listener's answer is handed back to the downloader unchanged.
                            return listener.onDownloadProgress(downloaded, total);
                        }
                    };
                    String urlQueried = encodedUrl != null ? encodedUrl : book.getFileName();
                    // A protocol-relative url starting with // goes to the HathiTrust method, and
                    // an image.issuu.com url is assembled into a pdf from the item's page count.
                    // Anything else is a plain file download.
                    if (urlQueried.startsWith("//")) {
                        loader.savePdfFromHathiTrust(urlQueried, destination.getAbsolutePath(), downloadListener);
                    } else if (urlQueried.contains("image.issuu.com")) {
                        loader.savePagesAsPdf(urlQueried, destination.getAbsolutePath(), downloadListener, book.getPages());
                    } else {
                        loader.downloadFile(urlQueried, destination.getAbsolutePath(), downloadListener);
                    }
                    listener.onBookChanged(book);
                    // still marked as downloading: status 3, downloaded
                    if (book.getStatus() == 2) {
                        book.setStatus(3);
                    }
                    // The head is removed only after the download call returns, so getQueueSize
                    // still counts the item being downloaded.
                    queue.remove(0);
                }
            }
        }).start();
    }

    public void addToQueue(final DownloadItem downloadItem) {
        // status 1: queued
        downloadItem.setStatus(1);
        synchronized (queue) {
            queue.add(downloadItem);
            if (!downloading) {
                downloading = true;
                processQueue();
            }
        }
        // Called after the lock is released, so the worker may already be downloading this item.
        listener.onBookQueued(downloadItem);
    }

    public void removeBook(final DownloadItem downloadItem) {
        String whereClause = "bookId LIKE ?";
        String[] whereArgs = new String[] { downloadItem.getKey() };
        database.delete("book_grabber", whereClause, whereArgs);

        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator + "files";
        // The name uses the item's getExtension, which must give the extension chosen at download
        // time or the file is not found.
        File destination = new File(filePath + File.separator + downloadItem.getKey() + "." + downloadItem.getExtension());
        if (destination.exists()) {
            destination.delete();
        }
    }

    public void updateBook (final DownloadItem downloadItem) {
        ContentValues values = new ContentValues();
        String whereClause = "bookId LIKE ?";
        String[] whereArgs = new String[] { downloadItem.getKey() };
        values.put("bookTitle", downloadItem.getTitle());
        values.put("bookPageNum", downloadItem.getPages());

        // Zero rows are changed when no stored row matches the key.
        int numberOfRowsEfficted = database.update("book_grabber", values, whereClause, whereArgs);
        Log.d("BookGrabber", "numberOfRowsEfficted=" + numberOfRowsEfficted);
    }

    public List<DownloadItem> getBooks() {
        String order = "bookId ASC";
        final String[] projection = {
                "bookId",
                "bookTitle",
                "bookUrl",
                "bookPageNum"
        };
        // Rows come back ordered by bookId; the cursor is closed once every row has been copied
        // into a DownloadItem.
        Cursor c = database.query("book_grabber", projection, null, null, null, null, order);
        List<DownloadItem> items = new ArrayList<DownloadItem>();
        while (c.moveToNext()) {
            String bookId = c.getString(c.getColumnIndexOrThrow("bookId"));
            String bookTitle = c.getString(c.getColumnIndexOrThrow("bookTitle"));
            String bookUrl = c.getString(c.getColumnIndexOrThrow("bookUrl"));
            int bookPageNum = c.getInt(c.getColumnIndexOrThrow("bookPageNum"));
            items.add(new DownloadItem(bookId, bookTitle, bookUrl, bookPageNum));
        }
        c.close();
        return items;
    }

    public int getQueueSize() {
        return queue.size();
    }

    public void setListener(BookGrabberListener listener) {
        this.listener = listener;
    }
}
