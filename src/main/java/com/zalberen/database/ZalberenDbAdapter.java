/*
 * SQLite helper for the app database at DATABASE_VERSION. It creates no tables itself, and on any
 * version upgrade it drops every listed table, leaving none of them behind.
 */
package com.zalberen.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ZalberenDbAdapter extends SQLiteOpenHelper {

    // Database fields
    public static final String DATABASE_NAME = "com.zalberen";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * all the tables below. Lowering it reaches the helper's default onDowngrade, which throws.
     */
    public static final int DATABASE_VERSION = 14;

    public static final String USER_TABLE = "zalberen_user";
    public static final String BRAND_TABLE = "zalberen_brand";
    public static final String COMMUNITIES_TABLE = "zalberen_community";
    public static final String ACTIVITY_TABLE = "zalberen_activity";
    public static final String FOLLOWERS_TABLE = "zalberen_followers";
    public static final String FOLLOWING_TABLE = "zalberen_followed";
    public static final String NOTIFICATION_TABLE = "notifications";

    private static ZalberenDbAdapter instance;
    private SQLiteDatabase db;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param context
     *            the Context within which to work
     */
    private ZalberenDbAdapter(Context context) {
        // The constructor is private, so instances can only be made inside this class; the null
        // CursorFactory selects the default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.db = db;

        db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + BRAND_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + FOLLOWING_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + FOLLOWERS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + COMMUNITIES_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ACTIVITY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATION_TABLE);

        // onCreate is empty, so after the drops the database holds none of these tables.
        onCreate(db);
    }
}
