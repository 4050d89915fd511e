/*
 * Keeps a local SQLite store with two tables: an event table of id and text rows, and a map table
 * that pairs a unique key with a long value. A single process-wide instance from get() serves
 * every caller, and each public method is synchronized on it so reads and writes do not
 * interleave. Most methods open the database, run one statement, then close it in a finally block,
 * so the next call reopens it. Stored events are read back as an id-to-text map and removed by a
 * list of ids.
 */
package com.zenlalio.appdata.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AppDataProvider extends SQLiteOpenHelper {
    private static final String TAG = "AppDataProvider";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "db_appdata.db";
    private static final String TABLE_EVENT = "table_event";
    private static final String TABLE_MAP = "table_map";

    private static final String COLUMN_EVENT_ID = "id";
    private static final String COLUMN_EVENT_DATA = "eventData";
    private static final String COLUMN_EVENT_DATA1 = "eventdata1";

    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_VALUE = "value";

    /**
     * Volatile so the double-checked null test in get() sees a fully built instance.
     */
    private static volatile AppDataProvider provider = null;

    private AppDataProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Wraps the application context rather than the caller's, so the singleton does not keep an
     * Activity alive; the first caller creates the instance, and later calls return that same
     * instance.
     */
    public static synchronized AppDataProvider get(Context context) {
        if (provider == null) {
            synchronized (AppDataProvider.class) {
                if (provider == null) {
                    provider = new AppDataProvider(context.getApplicationContext());
                }
            }
        }

        return provider;
    }

    /**
     * Drops and then creates both tables, so any existing rows are lost; the map table's UNIQUE
     * key constraint is what lets putMap's REPLACE overwrite a key instead of adding rows.
     */
    private boolean recreateTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT);
        StringBuffer metaMsg = new StringBuffer();
        metaMsg.append("CREATE TABLE ").append(TABLE_EVENT).append(" (").append(COLUMN_EVENT_ID).append(" varchar(10), ").append(COLUMN_EVENT_DATA).append(" TEXT, ").append(COLUMN_EVENT_DATA1).append(" TEXT ")
                .append(");");
        db.execSQL(metaMsg.toString());

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAP);
        metaMsg = new StringBuffer();
        metaMsg.append("CREATE TABLE ").append(TABLE_MAP).append(" (").append(COLUMN_KEY).append(" varchar(32), ").append(COLUMN_VALUE).append(" INTEGER, ").append(" UNIQUE ( ").append(COLUMN_KEY).append("));");

        db.execSQL(metaMsg.toString());
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        recreateTables(db);
    }

    private void close(SQLiteDatabase db) {
        try {
            if (db != null) {
                db.close();
                db = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which itself reports -1 on failure, and
     * also returns -1 when an exception is caught; only the id and eventData columns are set.
     */
    public synchronized long inserEvent(String id, String eventContent) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            long rowId = 0L;
            ContentValues values = new ContentValues();
            values.put(COLUMN_EVENT_ID, id);
            values.put(COLUMN_EVENT_DATA, eventContent);
            rowId = db.insert(TABLE_EVENT, null, values);

            return rowId;
        } catch (Exception e) {
            LogUtil.e(TAG, "[inserEvent] error.", e);
            return -1L;
        } finally {
            close(db);
        }
    }

    /**
     * Builds a map from id to eventData over all rows; if two rows share an id, the row read later
     * replaces the earlier one's text. Errors are logged and the partly filled map is returned.
     */
    public synchronized Map<String, String> selectEventList() {
        SQLiteDatabase db = getWritableDatabase();
        Map<String, String> map = new HashMap<String, String>();
        String[] columns = new String[]{COLUMN_EVENT_ID, COLUMN_EVENT_DATA};

        Cursor cursor = db.query(TABLE_EVENT, columns, null, null, null, null, null);
        try {
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
            // never runs and an empty map comes back.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                map.put(cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_ID)), cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_DATA)));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "[selectEventList] error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            close(db);
        }

        return map;
    }

    /**
     * REPLACE together with the UNIQUE key column deletes any row holding the same key and inserts
     * the new one, e.g. putMap("a", 5) then putMap("a", 7) leaves one row holding 7.
     */
    public synchronized boolean putMap(String key, long value) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("REPLACE INTO ");
            sql.append(TABLE_MAP);
            sql.append(" ( ");
            sql.append(COLUMN_KEY);
            sql.append(" , ");
            sql.append(COLUMN_VALUE);
            sql.append(" ) VALUES ( ?,?)");
            // The long is bound as its decimal string; the column's INTEGER affinity stores it
            // back as a number.
            db.execSQL(sql.toString(), new String[]{key, value + ""});
        } catch (Exception e) {
            LogUtil.e(TAG, "[inserEvent] error.", e);
            return false;
        } finally {
            close(db);
        }

        return true;
    }

    /**
     * count(id) counts only rows whose id is not null.
     */
    public synchronized int selectEventCount() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select count(id) from " + TABLE_EVENT;
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        LogUtil.e(TAG, "[selectEventCount] count = " + count);
        cursor.close();
        return count;
    }

    /**
     * Returns 0 when the key is absent, when 0 is stored, and on error, so callers cannot tell
     * these cases apart.
     */
    public synchronized long getMapValue(String key) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("select (");
            sql.append(COLUMN_VALUE);
            sql.append(") from ");
            sql.append(TABLE_MAP);
            sql.append(" where key = ?");
            Cursor cursor = db.rawQuery(sql.toString(), new String[]{key});
            cursor.moveToFirst();
            long value = 0L;
            if (cursor.getCount() > 0) {
                value = cursor.getLong(0);
            }
            cursor.close();

            return value;
        } catch (Exception e) {
            LogUtil.e(TAG, "[get] error.", e);
            return 0;
        } finally {
            close(db);
        }
    }

    /**
     * ids is spliced as-is between the IN parentheses, so it must already be a valid SQL list such
     * as 'a','b' or 1,2; a null or empty string is rejected before the database is opened.
     */
    public synchronized boolean deleteEvent(String ids) {
        if (TextUtils.isEmpty(ids)) {
            LogUtil.e(TAG, "[deleteEvent] ids is null");
            return false;
        }

        SQLiteDatabase db = getReadableDatabase();
        try {
            db.delete(TABLE_EVENT, COLUMN_EVENT_ID + " in (" + ids + ")", null);
        } catch (Exception e) {
            LogUtil.e(TAG, "[deleteEvent] error", e);
            return false;
        } finally {
            db.close();
        }
        return true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion != oldVersion) {
            recreateTables(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }
}
