/*
 * Persists RealNameUser records in a single SQLite table keyed by uid, opened writable once in the
 * constructor and kept open until close. Callers insert or fully update a user, look one up by
 * uid, personal ID or real name, and adjust activity tracking per uid. updateUserActiveDate zeroes
 * the daily time when the date changes, while the two time updaters add an increment to the stored
 * value. Each query reads through a cursor and closes it before returning; lookups that match
 * several rows return the last one read.
 */
package com.common.android.realname;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.utils.TLog;

////////////////////////////////////////////////////////////////////////////
//NOTE: When ID data update to database, something need to be done like:
//1. Safety design with the data.
//2. Not save ID to TXT file.
public class UserDatabase {
    private static final String TAG = "UserDatabase";

    /**
     * These column names are shared by the table definition, the ContentValues keys and the query
     * projections, so renaming one changes the schema.
     */
    static final String UID = "uid";
    static final String NICK_NAME = "nickName";
    static final String REAL_NAME = "realName";
    static final String AGE = "age";
    static final String ID = "ID";
    static final String FIRST_IN_TIME = "firstInTime";
    static final String ACTIVE_DATE = "activeDate";
    static final String DAILY_ACTIVE_TIME = "dailyActiveTime";
    static final String TOTAL_ACTIVE_TIME = "totalActiveTime";

    private static final String TABLE_NAME = "user";

    /**
     * Raising this version makes onUpgrade drop and recreate the table, which loses all stored
     * users.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "user.db";
    /**
     * This projection is used by the whole-row lookups; its order does not matter because columns
     * are read by name through getColumnIndex.
     */
    private static final String[] TABLE_COLUMNS = {
        UID,
        NICK_NAME,
        REAL_NAME,
        ID,
        AGE,
        FIRST_IN_TIME,
        ACTIVE_DATE,
        DAILY_ACTIVE_TIME,
        TOTAL_ACTIVE_TIME
    };

    private DatabaseHelper mDatabaseHelper;
    /**
     * Opened in the constructor and used by every method without a check; after close() nothing
     * here should be called.
     */
    private SQLiteDatabase mDb;

    /**
     * Creates the table the first time the file is opened, and rebuilds it when the version
     * changes.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createUserTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Returns early when the stored database is already at DATABASE_VERSION.
            if (oldVersion == DATABASE_VERSION) {
                return;
            }

            Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);

            // Existing rows are dropped rather than migrated, and the table is then recreated
            // empty with the current schema.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            createUserTable(db);
        }

        private void createUserTable(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ");
            sb.append(TABLE_NAME);
            sb.append("(");

            // uid is the primary key, so insertUser with a uid already present fails and insert
            // returns -1 instead of replacing the row.
            sb.append(UID + " TEXT PRIMARY KEY, ");

            sb.append(NICK_NAME + " TEXT, ");

            sb.append(REAL_NAME + " TEXT, ");

            sb.append(ID + " TEXT, ");

            // Age and the time counters are stored as INTEGER and read back with getLong.
            sb.append(AGE + " INTEGER, ");

            sb.append(FIRST_IN_TIME + " INTEGER, ");

            sb.append(ACTIVE_DATE + " TEXT, ");

            sb.append(DAILY_ACTIVE_TIME + " INTEGER, ");

            sb.append(TOTAL_ACTIVE_TIME + " INTEGER");

            sb.append(" )");

            String sql = sb.toString();
            TLog.i(TAG, "SQL = " + sql);
            db.execSQL(sql);
        }
    }

    public UserDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // getWritableDatabase may create or upgrade the file here, so constructing this class can
        // do disk work and run onCreate or onUpgrade.
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    public void insertUser(RealNameUser user) {
        ContentValues values = new ContentValues();

        values.put(UID, user.getUid());

        values.put(NICK_NAME, user.getNickName());

        values.put(REAL_NAME, user.getRealName());

        values.put(ID, user.getID());

        values.put(AGE, user.getAge());

        values.put(FIRST_IN_TIME, user.getFirstInTime());

        values.put(ACTIVE_DATE, user.getActiveDate());

        values.put(DAILY_ACTIVE_TIME, user.getDailyActiveTime());

        values.put(TOTAL_ACTIVE_TIME, user.getTotalActiveTime());

        // insert returns the new row id, or -1 on failure such as a duplicate uid; the result is
        // only logged, and callers learn nothing of it.
        long row = mDb.insert(TABLE_NAME, null, values);
        TLog.i(TAG, "insertUser row = " + row);
    }

    /**
     * Overwrites every column of the row whose uid matches, including uid itself with the same
     * value; if no row matches, nothing is written and the logged count is 0.
     */
    public void updateUser(RealNameUser user) {
        ContentValues values = new ContentValues();

        values.put(UID, user.getUid());

        values.put(NICK_NAME, user.getNickName());

        values.put(REAL_NAME, user.getRealName());

        values.put(ID, user.getID());

        values.put(AGE, user.getAge());

        values.put(FIRST_IN_TIME, user.getFirstInTime());

        values.put(ACTIVE_DATE, user.getActiveDate());

        values.put(DAILY_ACTIVE_TIME, user.getDailyActiveTime());

        values.put(TOTAL_ACTIVE_TIME, user.getTotalActiveTime());

        String where = UID + " = ?";
        String[] whereArgs = new String[] {
                    user.getUid()
                };

        long row = mDb.update(TABLE_NAME, values, where, whereArgs);
        TLog.i(TAG, "updateUser row = " + row);
    }

    public String queryUserRealNames() {
        String[] columns = {REAL_NAME};
        Cursor c = mDb.query(TABLE_NAME,
                    columns,
                    null, null, null, null, null);

        StringBuffer strBuffer = new StringBuffer();
        // Joins the non-empty real names with commas in cursor order; for example, rows "A", null
        // and "B" give "A,B", and an empty table gives an empty string.
        while (c.moveToNext()) {
            String realname = c.getString(c.getColumnIndex(REAL_NAME));
            if(!TextUtils.isEmpty(realname)) {
                // A separator is written before every name except the first one appended, so no
                // leading or trailing comma appears.
                Boolean isEmpty = TextUtils.isEmpty(strBuffer.toString());
                if(!isEmpty) {
                    strBuffer.append(",");
                }
                strBuffer.append(realname);
            }
        }
        c.close();

        return strBuffer.toString();
    }

    public RealNameUser queryUserByPersonalID(String personalID) {
        // Null or empty input returns null without querying, which is the same result as no match.
        if (TextUtils.isEmpty(personalID)) {
            Log.e(TAG, "queryUserByPersonalID: parameter personalID is null!!!!");
            return null;
        }

        String[] columns = TABLE_COLUMNS;
        String where = ID + " = ?";
        String[] whereArgs = new String[] {
                    personalID
                };
        Cursor c = mDb.query(TABLE_NAME,
                    columns,
                    where, whereArgs, null, null, null);
        RealNameUser user = null;
        // The loop overwrites user on each match, so if several rows share one ID, the last row
        // read is returned.
        while (c.moveToNext()) {
            String uid = c.getString(c.getColumnIndex(UID));

            String nickName = c.getString(c.getColumnIndex(NICK_NAME));

            String realName = c.getString(c.getColumnIndex(REAL_NAME));

            String ID = c.getString(c.getColumnIndex(UserDatabase.ID));

            Long age = c.getLong(c.getColumnIndex(AGE));

            Long firstInTime = c.getLong(c.getColumnIndex(FIRST_IN_TIME));

            String activeDate = c.getString(c.getColumnIndex(ACTIVE_DATE));

            Long dailyActiveTime = c.getLong(c.getColumnIndex(DAILY_ACTIVE_TIME));

            Long totalActiveTime = c.getLong(c.getColumnIndex(TOTAL_ACTIVE_TIME));

            user = new RealNameUser();
            user.setUid(uid);
            user.setNickName(nickName);
            user.setRealName(realName);
            user.setID(ID);
            user.setAge(age);
            user.setFirstInTime(firstInTime);
            user.setActiveDate(activeDate);
            user.setDailyActiveTime(dailyActiveTime);
            user.setTotalActiveTime(totalActiveTime);
        }

        c.close();
        return user;
    }

    public RealNameUser queryUserByRealName(String realname) {
        if (TextUtils.isEmpty(realname)) {
            Log.e(TAG, "queryUserByRealName: parameter realname is null!!!!");
            return null;
        }

        String[] columns = TABLE_COLUMNS;
        // Matching is exact text equality under SQLite's default comparison, so names that differ
        // in case or spacing do not match.
        String where = REAL_NAME + " = ?";
        String[] whereArgs = new String[] {
            realname
        };
        Cursor c = mDb.query(TABLE_NAME,
                columns,
                where, whereArgs, null, null, null);
        RealNameUser user = null;
        while (c.moveToNext()) {
            String uid = c.getString(c.getColumnIndex(UID));

            String nickName = c.getString(c.getColumnIndex(NICK_NAME));

            String realName = c.getString(c.getColumnIndex(REAL_NAME));

            String ID = c.getString(c.getColumnIndex(UserDatabase.ID));

            Long age = c.getLong(c.getColumnIndex(AGE));

            Long firstInTime = c.getLong(c.getColumnIndex(FIRST_IN_TIME));

            String activeDate = c.getString(c.getColumnIndex(ACTIVE_DATE));

            Long dailyActiveTime = c.getLong(c.getColumnIndex(DAILY_ACTIVE_TIME));

            Long totalActiveTime = c.getLong(c.getColumnIndex(TOTAL_ACTIVE_TIME));

            user = new RealNameUser();
            user.setUid(uid);
            user.setNickName(nickName);
            user.setRealName(realName);
            user.setID(ID);
            user.setAge(age);
            user.setFirstInTime(firstInTime);
            user.setActiveDate(activeDate);
            user.setDailyActiveTime(dailyActiveTime);
            user.setTotalActiveTime(totalActiveTime);
        }

        c.close();
        return user;
    }

    public RealNameUser queryUserByUUID(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            Log.e(TAG, "queryUserByUUID: parameter uuid is null!!!!");
            return null;
        }

        String[] columns = TABLE_COLUMNS;
        String where = UID + " = ?";
        String[] whereArgs = new String[] {uuid};
        Cursor c = mDb.query(TABLE_NAME,
                columns,
                where, whereArgs, null, null, null);
        RealNameUser user = null;
        // uid is the primary key, so at most one row can match here.
        while (c.moveToNext()) {
            String uid = c.getString(c.getColumnIndex(UID));

            String nickName = c.getString(c.getColumnIndex(NICK_NAME));

            String realName = c.getString(c.getColumnIndex(REAL_NAME));

            String ID = c.getString(c.getColumnIndex(UserDatabase.ID));

            Long age = c.getLong(c.getColumnIndex(AGE));

            Long firstInTime = c.getLong(c.getColumnIndex(FIRST_IN_TIME));

            String activeDate = c.getString(c.getColumnIndex(ACTIVE_DATE));

            Long dailyActiveTime = c.getLong(c.getColumnIndex(DAILY_ACTIVE_TIME));

            Long totalActiveTime = c.getLong(c.getColumnIndex(TOTAL_ACTIVE_TIME));

            user = new RealNameUser();
            user.setUid(uid);
            user.setNickName(nickName);
            user.setRealName(realName);
            user.setID(ID);
            user.setAge(age);
            user.setFirstInTime(firstInTime);
            user.setActiveDate(activeDate);
            user.setDailyActiveTime(dailyActiveTime);
            user.setTotalActiveTime(totalActiveTime);
        }

        c.close();
        return user;
    }

    public void updateUserDailyActiveTime(Long activeTime, String uuid) {
        Long lastRecordTime = queryUserDailyActiveTime(uuid);
        // Adds the increment to the stored value in milliseconds; for example, stored 600000 plus
        // 120000 writes 720000, logged as 10 and 12 min. An unknown uid reads 0, and the update
        // then matches no row.
        activeTime += lastRecordTime;
        ContentValues values = new ContentValues();

        values.put(DAILY_ACTIVE_TIME, activeTime);

        String where = UID + " = ?";
        String[] whereArgs = new String[] {uuid};
        long row = mDb.update(TABLE_NAME, values, where, whereArgs);
        TLog.i(TAG, "updateUserDailyActiveTime row = " + row
                    + ",lastRecordTime = " + lastRecordTime/1000/60 + " min, update time = " + activeTime/1000/60 + " min");
    }

    public void updateUserTotalActiveTime(Long activeTime, String uuid) {
        // This accumulates and writes like the daily counter, but updateUserActiveDate never
        // resets it.
        Long lastRecordTime = queryUserTotalActiveTime(uuid);
        activeTime += lastRecordTime;
        ContentValues values = new ContentValues();

        values.put(TOTAL_ACTIVE_TIME, activeTime);

        String where = UID + " = ?";
        String[] whereArgs = new String[] {uuid};
        long row = mDb.update(TABLE_NAME, values, where, whereArgs);
        TLog.i(TAG, "updateUserTotalActiveTime row = " + row
                    + ",lastRecordTime = " + lastRecordTime/1000/60 + " min, update time = " + activeTime/1000/60 + " min");
    }

    public void updateUserActiveDate(String activeDate, String uuid) {
        String lastRecordDate = queryUserActiveDate(uuid);
        ContentValues values = new ContentValues();
        values.put(ACTIVE_DATE, activeDate);
        // When the new date differs from the stored one, the daily counter is zeroed in the same
        // update, so daily time restarts at each new date; the same date leaves it intact.
        if(!activeDate.equals(lastRecordDate)) {
            values.put(DAILY_ACTIVE_TIME, 0L);
        }
        String where = UID + " = ?";
        String[] whereArgs = new String[] {uuid};
        long row = mDb.update(TABLE_NAME, values, where, whereArgs);
        TLog.i(TAG, "updateUserActiveDate row = " + row);
    }

    public Long queryUserDailyActiveTime(String uuid) {
        String[] columns = {DAILY_ACTIVE_TIME};
        String selectin = UID + " = ?";
        String[] selectArgs = new String[] {uuid};
        Cursor c = mDb.query(TABLE_NAME, columns, selectin, selectArgs, null, null, null);
        // Defaults to 0 when no row matches; because uid is unique, the loop reads at most one
        // row.
        Long dailyActiveTime = 0L;
        while(c.moveToNext())
            dailyActiveTime = c.getLong(c.getColumnIndex(DAILY_ACTIVE_TIME));
        c.close();
        return dailyActiveTime;
    }

    public Long queryUserTotalActiveTime(String uuid) {
        String[] columns = {TOTAL_ACTIVE_TIME};
        String selectin = UID + " = ?";
        String[] selectArgs = new String[] {uuid};
        Cursor c = mDb.query(TABLE_NAME, columns, selectin, selectArgs, null, null, null);
        Long totalActiveTime = 0L;
        while(c.moveToNext())
            totalActiveTime = c.getLong(c.getColumnIndex(TOTAL_ACTIVE_TIME));
        c.close();
        return totalActiveTime;
    }

    public String queryUserActiveDate(String uuid) {
        String[] columns = {ACTIVE_DATE};
        String selection = UID + " = ?";
        String[] selectArgs = new String[] {uuid};
        Cursor c = mDb.query(TABLE_NAME, columns, selection, selectArgs, null, null, null);
        // Defaults to an empty string when no row matches, which never equals a stored date.
        String activeDate = "";
        while(c.moveToNext())
            activeDate = c.getString(c.getColumnIndex(ACTIVE_DATE));
        c.close();
        return activeDate;
    }

    public void deleteByUUID(String uuid) {
        // A null or empty uid returns without deleting; otherwise the single matching row is
        // removed, and the log shows 0 when none exists.
        if (TextUtils.isEmpty(uuid)) {
            TLog.i(TAG, "deleteByUUID: uuid is null");
            return;
        }

        String where = UID + " = ?";
        String[] whereArgs = new String[] {uuid};

        long row = mDb.delete(TABLE_NAME, where, whereArgs);
        TLog.i(TAG, "deleteByUUID row = " + row);
    }
}
