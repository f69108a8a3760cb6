/*
 * Keeps searches in two SQLite tables linked by searchId: one searches row per search and one
 * results row per item. saveResults writes both in one transaction. loadAllResults lists the
 * searches, and loadResults rebuilds one search's items in their original order. deleteResult and
 * clearCache remove rows from both tables.
 */
package com.pritetix.freebookdiscovery.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pritetix.freebookdiscovery.model.DownloadItem;
import com.pritetix.freebookdiscovery.model.Volume;

import java.util.ArrayList;
import java.util.List;

/**
 * The search history: each finished search with its results, kept in SQLite.
 */
public class ResultCache extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "result_cache.db";
    public static final int DATABASE_VERSION = 1;

    public ResultCache(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // searchId is the INTEGER PRIMARY KEY, so it is the rowid and must be unique. If two saves
        // land in the same millisecond, insert rejects the second searches row by returning -1
        // without throwing, while that save's results rows are still added under the same id.
        db.execSQL("CREATE TABLE searches (searchId INTEGER PRIMARY KEY, query TEXT, resultCount INTEGER)");
        // Results have no key of their own. position keeps each item's index in the saved list.
        db.execSQL("CREATE TABLE results (searchId INTEGER, position INTEGER, title TEXT, fileName TEXT, pages INTEGER, fileSize INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores one search under the current time in milliseconds, which is also its date.
     */
    public void saveResults(String query, List<DownloadItem> results) {
        SQLiteDatabase db = getWritableDatabase();
        // The timestamp serves as both the row id and the date of the search.
        long searchId = System.currentTimeMillis();
        // If anything throws before setTransactionSuccessful, endTransaction rolls back, so a
        // search is stored either with all its results or not at all.
        db.beginTransaction();
        try {
            ContentValues search = new ContentValues();
            search.put("searchId", searchId);
            search.put("query", query);
            search.put("resultCount", results.size());
            db.insert("searches", null, search);
            for (int i = 0; i < results.size(); i++) {
                DownloadItem item = results.get(i);
                ContentValues result = new ContentValues();
                result.put("searchId", searchId);
                // Storing the list index lets loadResults restore the order with position ASC. For
                // example, items A, B, C get positions 0, 1, 2.
                result.put("position", i);
                result.put("title", item.getTitle());
                result.put("fileName", item.getFileName());
                result.put("pages", item.getPages());
                result.put("fileSize", item.getFileSize());
                db.insert("results", null, result);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * One Volume a search, newest first: the id, the query as title and the result count as pages.
     */
    public List<Volume> loadAllResults() {
        // Ids are millisecond times, so descending id order puts the newest search first.
        Cursor c = getReadableDatabase().query("searches", new String[] {"searchId", "query", "resultCount"},
                null, null, null, null, "searchId DESC");
        List<Volume> volumes = new ArrayList<Volume>();
        while (c.moveToNext()) {
            volumes.add(new Volume(c.getLong(0), c.getString(1), c.getInt(2)));
        }
        c.close();
        return volumes;
    }

    public List<DownloadItem> loadResults(long searchId) {
        Cursor c = getReadableDatabase().query("results", new String[] {"title", "fileName", "pages", "fileSize"},
                "searchId = ?", new String[] {String.valueOf(searchId)}, null, null, "position ASC");
        List<DownloadItem> items = new ArrayList<DownloadItem>();
        while (c.moveToNext()) {
            // The constructor takes title, file name and pages; the size is set afterwards from
            // the fourth column.
            DownloadItem item = new DownloadItem(c.getString(0), c.getString(1), c.getInt(2));
            item.setFileSize(c.getLong(3));
            items.add(item);
        }
        c.close();
        return items;
    }

    public void deleteResult(long searchId) {
        String[] args = new String[] {String.valueOf(searchId)};
        SQLiteDatabase db = getWritableDatabase();
        // Removes the rows of both tables for the id; an unknown id deletes nothing.
        db.delete("results", "searchId = ?", args);
        db.delete("searches", "searchId = ?", args);
    }

    public void clearCache() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row but keeps both tables.
        db.delete("results", null, null);
        db.delete("searches", null, null);
    }
}
