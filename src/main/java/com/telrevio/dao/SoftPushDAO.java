/*
 * Reads and writes soft_push rows through the helper DaoFactory supplies, so a text can be checked
 * before it is forwarded again and old days can be removed.
 */
package com.telrevio.dao;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrevio.moldel.PushSoft;

/**
 * The texts forwarded to the band, per user and day.
 */
public class SoftPushDAO {
    private final SQLiteOpenHelper helper;

    SoftPushDAO(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /** How many rows of this user hold this text. */
    public int queryMessagePush(String uid, String message) {
        // Counts exact matches of both uid and message; 0 means the text has not been stored for
        // this user.
        return (int) DatabaseUtils.longForQuery(helper.getReadableDatabase(),
                "SELECT COUNT(*) FROM soft_push WHERE uid = ? AND message = ?", new String[]{uid, message});
    }

    public void insert(PushSoft push) {
        ContentValues values = new ContentValues();
        values.put("uid", push.getUid());
        values.put("year", push.getYear());
        values.put("month", push.getMonth());
        values.put("day", push.getDay());
        values.put("message", push.getMessage());
        // Adds a row every time, even when the same text is already stored; duplicates are avoided
        // only by callers checking queryMessagePush first.
        helper.getWritableDatabase().insert("soft_push", null, values);
    }

    /** Removes this user's rows dated before the given day. */
    public void deleteDatabyDate(String uid, int year, int month, int day) {
        // year * 10000 + month * 100 + day turns a date into one number ordered like the calendar,
        // so month 3 day 7 sorts below month 3 day 12; rows dated on the given day are kept.
        helper.getWritableDatabase().execSQL("DELETE FROM soft_push WHERE uid = ? AND year * 10000 + month * 100 + day < ?",
                new Object[]{uid, year * 10000 + month * 100 + day});
    }
}
