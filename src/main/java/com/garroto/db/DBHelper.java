/*
 * Opens the SQLite database that queues position records, creating on first use one table keyed by
 * timestamp text. The table holds the serialized order as text and an integer fake-timestamp flag.
 */
package com.garroto.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.facebook.react.bridge.ReactApplicationContext;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "avlPosterData";

    public static final String AVL_COLUMN_ID = "avlTimestamp";
    public static final String AVL_ORDER = "avlOrder";
    public static final String IS_FAKE_TIMESTAMP = "fakeTimestamp";
    public static final String AVL_TABLE_NAME = "avlData";
    private final String TAG = "SQLiteOpenHelper";

    /**
     * With the timestamp as primary key, a second row with an equal timestamp cannot be inserted.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            AVL_TABLE_NAME + "(" + AVL_COLUMN_ID + " TEXT PRIMARY KEY, " +
            AVL_ORDER + " TEXT  NOT NULL, " + IS_FAKE_TIMESTAMP + " INTEGER);";

    public DBHelper(ReactApplicationContext context) {
        // Version 1. onCreate runs only when the database does not yet exist, and onUpgrade does
        // nothing.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
