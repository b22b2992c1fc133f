/*
 * Backs the feed items with a single SQLite table in rss_feed.db. The helper creates the table on
 * first open, insert adds a row and returns the given URI with the new row id, and query runs
 * against that table. The URI is not examined, so every URI reaches the same table.
 */
package com.melroria.ticketslkcmapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The feed items, in one SQLite table; rows are inserted and queried.
 */
public class RssFeedProvider extends ContentProvider {

    private static final class Database extends SQLiteOpenHelper {
        Database(Context context) {
            // Version 1; the schema is created in onCreate only when the database file is first
            // made.
            super(context, "rss_feed.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, guid TEXT,"
                    + " link TEXT, media_link TEXT, description TEXT, content TEXT, channel_id INTEGER,"
                    + " pubdate TEXT, updated TEXT, thumb TEXT, summary TEXT, has_date INTEGER,"
                    + " last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private Database database;

    @Override
    public boolean onCreate() {
        // The helper opens the database lazily, on the first insert or query, not here.
        database = new Database(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.getWritableDatabase().insert("items", null, values);
        // SQLiteDatabase.insert returns -1 on failure, reported as a null URI; otherwise the id is
        // appended, for example .../items/7.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return database.getReadableDatabase().query("items", projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
