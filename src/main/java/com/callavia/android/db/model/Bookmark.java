package com.callavia.android.db.model;

/**
 * A saved article or other asset. Two bookmarks are the same when their ids are.
 */
public class Bookmark {
    public String id;
    public String title;
    public String date;
    public String contentType;
    public String previewUrl;
    public String mediaUrl;
    public boolean synced;

    @Override
    public boolean equals(Object o) {
        return o instanceof Bookmark && id != null && id.equals(((Bookmark) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
