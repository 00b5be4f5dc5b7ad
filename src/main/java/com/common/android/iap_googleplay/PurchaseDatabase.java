/*
 * Wraps one SQLite table through a SQLiteOpenHelper, which creates the table the first time the
 * database is opened. Writes go to the writable database through updatePurchasedItem and
 * deletedPurchasedItem. Reads return a raw cursor over every row. The helper opens the database on
 * the first get call and keeps it until close.
 */
package com.common.android.iap_googleplay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local cache of owned purchases, one row per sku: the store code, the purchase ("json") and its
 * SkuDetails ("details"), both as Gson JSON. Read by the local restore.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "purchased";

    private static final String STORE = "store";
    private static final String SKU = "sku";
    private static final String JSON = "json";
    private static final String DETAILS = "details";

    private final DatabaseHelper mDatabaseHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // sku is the primary key, so each sku has at most one row. This is what lets the
            // insert in updatePurchasedItem replace a row instead of adding a second one.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + SKU + " TEXT PRIMARY KEY, "
                    + STORE + " INTEGER, " + JSON + " TEXT, " + DETAILS + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    /**
     * @return every cached row; the caller closes the cursor
     */
    public Cursor queryAllPurchasedItems() {
        // The query has no selection and no ordering, so the rows come back in whatever order
        // SQLite returns them.
        return mDatabaseHelper.getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);
    }

    /**
     * Inserts the sku's row, or replaces it when the sku is already cached.
     */
    public void updatePurchasedItem(int store, String sku, String purchaseJson, String detailsJson) {
        ContentValues values = new ContentValues();
        values.put(SKU, sku);
        values.put(STORE, store);
        values.put(JSON, purchaseJson);
        values.put(DETAILS, detailsJson);
        // CONFLICT_REPLACE removes the old row with the same sku and inserts this one. For
        // example, saving sku A twice leaves one row that holds the second json and details.
        mDatabaseHelper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deletedPurchasedItem(String sku) {
        // Deleting a sku that has no row removes nothing and raises no error.
        mDatabaseHelper.getWritableDatabase().delete(TABLE_NAME, SKU + "=?", new String[]{sku});
    }

    public void close() {
        mDatabaseHelper.close();
    }
}
