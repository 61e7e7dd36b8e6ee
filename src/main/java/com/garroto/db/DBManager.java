/*
 * Provides insert, fetch and delete over the position-record table. open must run first, since it
 * builds the helper and the writable database the other methods use. insert, fetch and delete
 * catch and log their own exceptions, so callers get no error back.
 */
package com.garroto.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garroto.Utils;
import com.garroto.data.AVLData;
import com.garroto.data.AVLOrder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;

import java.util.Stack;

public class DBManager {
    private DBHelper dbHelper;
    private ReactApplicationContext context;

    private SQLiteDatabase database;
    private final String TAG = "DBManager";

    public DBManager(ReactApplicationContext context) {
        this.context = context;
    }

    public DBManager open() throws SQLException {
        try {
            dbHelper = new DBHelper(context);
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return this;
    }

    /**
     * The flag is stored as an int, and fetch reads only 1 as true. SQLiteDatabase.insert returns
     * -1 rather than throwing on a constraint failure, so a duplicate timestamp keeps the old row
     * and logs nothing here.
     */
    public void insert(String timeStamp, String order, int isFakeTimestamp) {
        try {
            ContentValues contentValue = new ContentValues();
            contentValue.put(DBHelper.AVL_COLUMN_ID, timeStamp);
            contentValue.put(DBHelper.AVL_ORDER, order);
            contentValue.put(DBHelper.IS_FAKE_TIMESTAMP, isFakeTimestamp);
            database.insert(DBHelper.AVL_TABLE_NAME, null, contentValue);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Reads all rows in whatever order SQLite returns them and pushes each onto the caller's
     * stack, so the last row read ends up on top. The same stack is returned, partly filled if an
     * exception stops the loop.
     */
    public Stack<AVLData> fetch(Stack<AVLData> orders) {
        Cursor cursor = null;
        try {
            String[] columns = new String[]{DBHelper.AVL_COLUMN_ID, DBHelper.AVL_ORDER, DBHelper.IS_FAKE_TIMESTAMP};
            cursor = database.query(DBHelper.AVL_TABLE_NAME, columns, null, null, null, null, null);
            Gson gson = new Gson();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String actualTimestamp = cursor.getString(cursor.getColumnIndex(DBHelper.AVL_COLUMN_ID));
                String serializedOrder = cursor.getString(cursor.getColumnIndex(DBHelper.AVL_ORDER));
                int isFakeTimestamp = cursor.getInt(cursor.getColumnIndex(DBHelper.IS_FAKE_TIMESTAMP));
                // Gson returns null for a null or empty string. Malformed JSON throws instead and
                // ends the whole fetch.
                AVLOrder order = gson.fromJson(serializedOrder, AVLOrder.class);
                if (order == null) {
                    // skip rows that hold no order
                    cursor.moveToNext();
                    continue;
                }
                WritableMap readableMap = Utils.constructWritableMap(order);
                orders.push(new AVLData(readableMap, isFakeTimestamp==1, actualTimestamp));
                cursor.moveToNext();
            }
        } catch (Exception error) {
            Log.e(TAG, error.getLocalizedMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return orders;
    }

    /**
     * Removes the row whose key equals timeStamp, such as the actualTimestamp of an AVLData from
     * fetch. The value is bound as a parameter, not spliced into the SQL.
     */
    public void delete(String timeStamp) {
        try {
            database.delete(DBHelper.AVL_TABLE_NAME, DBHelper.AVL_COLUMN_ID + "=?", new String[]{timeStamp});
        } catch (Exception error) {
            Log.e(TAG, error.getLocalizedMessage());
        }
    }

    public void close() {
        try {
            dbHelper.close();
        } catch (Exception error) {
            Log.e(TAG, error.getLocalizedMessage());
        } finally {
            dbHelper.close();
       }
    }
}
