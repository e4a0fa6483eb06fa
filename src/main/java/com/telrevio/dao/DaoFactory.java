/*
 * One SQLite helper per application that creates the soft_push table on first open and hands out
 * DAOs by number; each DAO shares this helper and opens the database through it.
 */
package com.telrevio.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's database and its DAOs, one factory per application. DAO 15 is the pushes'.
 */
public class DaoFactory extends SQLiteOpenHelper {
    /**
     * Number passed to getDAO for a SoftPushDAO.
     */
    public static final int SOFT_PUSH = 15;
    private static final Map<Context, DaoFactory> instances = new WeakHashMap<Context, DaoFactory>();

    private DaoFactory(Context app) {
        // Database file zeroner.db at schema version 1, created through the application context.
        super(app, "zeroner.db", null, 1);
    }

    public static synchronized DaoFactory getInstance(Context context) {
        Context app = context.getApplicationContext();
        DaoFactory factory = instances.get(app);
        if (factory == null) {
            factory = new DaoFactory(app);
            instances.put(app, factory);
        }
        return factory;
    }

    public Object getDAO(int id) {
        if (id == SOFT_PUSH) {
            // A new DAO on every call; all of them use this helper and its database connection.
            return new SoftPushDAO(this);
        }
        // Any other number gives null.
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; date parts are separate integers that
        // SoftPushDAO combines.
        db.execSQL("CREATE TABLE soft_push (uid TEXT, year INTEGER, month INTEGER, day INTEGER, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
