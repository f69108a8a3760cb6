/*
 * Holds one book row: title, file name, page count, queue key, integer status and a file size
 * whose non-positive values double as display states.
 */
package com.pritetix.freebookdiscovery.model;


public class DownloadItem {
    private long fileSize;
    private String fileName;
    private String title;
    private int status;
    private int pages;

    /**
     * Set to a time-based string when the item is queued from the list.
     */
    private String key;

    public DownloadItem(String title, String fileName) {
        this.title = title;
        this.fileName = fileName;
        // -2 is the pending state the list shows before a size is known.
        fileSize = -2;
    }

    public DownloadItem(String title, String fileName, int pages) {
        this.title = title;
        this.fileName = fileName;
        this.pages = pages;
        fileSize = -2;
    }

    public DownloadItem(String title, String fileName, int pages, long size) {
        this.title = title;
        this.fileName = fileName;
        this.pages = pages;
        // Stored negated, so a positive size reads as non-positive until setFileSize replaces it;
        // 2 gives -2, the pending value.
        fileSize = -size;
    }

    public DownloadItem(String key,String title, String fileName, int pages) {
        this.key=key;
        this.title = title;
        this.fileName = fileName;
        fileSize=-2;
        this.pages=pages;
    }

    public String getKey() {

        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getFileSize() {

        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    /**
     * Text after the last dot, lowercased: "Book.Final.PDF" gives "pdf"; a name with no dot is
     * returned whole, lowercased.
     */
    public String getExtension() {
        return fileName.replaceAll("^.*\\.(.*)$", "$1").toLowerCase();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
