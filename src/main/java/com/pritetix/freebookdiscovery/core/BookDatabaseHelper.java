/*
 * Creates and versions the SQLite file of downloaded books, one row per book with its id, title,
 * source url and page count. Version 2 added bookPageNum, and moving from version 1 rebuilds the
 * table through a temporary copy.
 */
package com.pritetix.freebookdiscovery.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "book_grabber.db";
    public static final int DATABASE_VERSION = 2;

    private static final String CREATE_DATABASE = "CREATE TABLE book_grabber " +
            "(bookId TEXT," +
            "bookTitle TEXT," +
            "bookUrl TEXT," +
            "bookPageNum INTEGER)";

    public BookDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_DATABASE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the 1 to 2 step is handled; any other pair leaves the schema as it is.
        if (oldVersion == 1 && newVersion == 2) {
            String tmp_create_table_sql = "CREATE TABLE book_grabber (bookId TEXT,bookTitle TEXT,bookUrl TEXT,bookPageNum INTEGER)";
            tmp_create_table_sql = tmp_create_table_sql.replace("CREATE TABLE book_grabber", "CREATE TEMPORARY TABLE book_grabber_backup");
            // After both replacements the statement reads CREATE TEMPORARY TABLE
            // book_grabber_backup (bookId TEXT,bookTitle TEXT,bookUrl TEXT).
            tmp_create_table_sql = tmp_create_table_sql.replace(",bookPageNum INTEGER", "");
            db.execSQL(tmp_create_table_sql);
            db.execSQL("INSERT INTO book_grabber_backup SELECT bookId, bookTitle, bookUrl FROM book_grabber");
            db.execSQL("DROP TABLE book_grabber");
            db.execSQL("CREATE TABLE book_grabber (bookId TEXT,bookTitle TEXT,bookUrl TEXT,bookPageNum INTEGER)");
            // Old rows come back with a page count of 0.
            db.execSQL("INSERT INTO book_grabber SELECT bookId, bookTitle, bookUrl, 0 FROM book_grabber_backup");
            db.execSQL("DROP TABLE book_grabber_backup");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade never goes from 1 to 2, so this leaves the table unchanged.
        onUpgrade(db, oldVersion, newVersion);
    }
}
