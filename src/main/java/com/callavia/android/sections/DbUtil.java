/*
 * A static store of bookmarks in one SQLite table keyed by id, reached through the helper that
 * init builds; every other method uses that helper, so none works before init. Reads go through
 * query, which turns each row into a new Bookmark, and inserts and full updates go through values,
 * which maps fields to columns with synced as 1 or 0. Only saveBookmark and deleteBookmark, and
 * only with sync true, also hand the bookmark to APIService.
 */
package com.callavia.android.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callavia.android.db.model.Bookmark;
import com.callavia.android.services.APIService;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks in a local SQLite table. Where sync is true, a change is also sent to the server.
 * init is called once at the app's start.
 */
public class DbUtil {
    private static final String TABLE = "bookmarks";

    private static SQLiteOpenHelper helper;

    public static void init(Context context) {
        // SQLiteOpenHelper calls onCreate only when bookmarks.db is first created, at version 1.
        helper = new SQLiteOpenHelper(context, "bookmarks.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // id is the primary key, so a second row with the same id is refused.
                db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, title TEXT, date TEXT,"
                        + " content_type TEXT, preview_url TEXT, media_url TEXT, synced INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static List<Bookmark> getBookmarks() {
        return query(null, null);
    }

    public static List<Bookmark> getUnsyncedBookmarks() {
        return query("synced = ?", new String[]{"0"});
    }

    public static boolean isBookmarked(String id) {
        return !query("id = ?", new String[]{id}).isEmpty();
    }

    public static void saveBookmark(Bookmark bookmark, boolean sync) {
        // insert returns -1 instead of throwing when the id is already stored, so a duplicate
        // leaves the saved row as it was; the server call below still runs.
        helper.getWritableDatabase().insert(TABLE, null, values(bookmark));
        if (sync) {
            // BookmarksTest expects the row to turn synced once this call has reached the server.
            APIService.addBookmark(bookmark, null);
        }
    }

    public static void updateBookmark(Bookmark bookmark) {
        helper.getWritableDatabase().update(TABLE, values(bookmark), "id = ?", new String[]{bookmark.id});
    }

    public static void setBookmarkSynced(Bookmark bookmark) {
        // Both the object and the row are marked, so a caller holding this Bookmark sees the
        // change without reading it again.
        bookmark.synced = true;
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        helper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{bookmark.id});
    }

    public static void deleteBookmark(Bookmark bookmark, boolean sync) {
        // The row is deleted before the server call, so the local delete stands whatever that call
        // does; only the id is used to match.
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{bookmark.id});
        if (sync) {
            APIService.removeBookmark(bookmark);
        }
    }

    private static ContentValues values(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("id", bookmark.id);
        values.put("title", bookmark.title);
        values.put("date", bookmark.date);
        values.put("content_type", bookmark.contentType);
        values.put("preview_url", bookmark.previewUrl);
        values.put("media_url", bookmark.mediaUrl);
        values.put("synced", bookmark.synced ? 1 : 0);
        return values;
    }

    /**
     * A null selection, as getBookmarks passes, matches every row; an empty result gives an empty
     * list, and the cursor is closed when the try ends.
     */
    private static List<Bookmark> query(String selection, String[] args) {
        List<Bookmark> bookmarks = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark();
                bookmark.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                bookmark.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                bookmark.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                bookmark.contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
                bookmark.previewUrl = cursor.getString(cursor.getColumnIndexOrThrow("preview_url"));
                bookmark.mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_url"));
                // Any stored value other than 1 reads as not synced.
                bookmark.synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1;
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }
}
