/*
 * Stores and reads LostRecord rows in table dbt_losts through DatabaseHelper.getInstance(), so
 * DatabaseHelper.init must have run first. Each method other than createLostTable opens the
 * writable database, runs one statement or query, and closes the database before returning.
 * getLostRecordsByMac, insertLostRecord and countLostByMac swallow exceptions and return what they
 * have. The other methods let exceptions reach the caller.
 */
package cn.dalbenor.luggage_tag.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dalbenor.luggage_tag.model.LostRecord;

import java.util.ArrayList;

public class LostDao {
    /**
     * Reads columns by name, so the query must select all six data columns. The checked field has
     * no column and stays false.
     */
    static LostRecord cursorToRecord(Cursor cursor) {
        LostRecord record = new LostRecord();
        record.mac = cursor.getString(cursor.getColumnIndex("mac"));
        record.timeTick = cursor.getLong(cursor.getColumnIndex("timeTick"));
        record.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        record.lng = cursor.getDouble(cursor.getColumnIndex("lng"));
        record.addr = cursor.getString(cursor.getColumnIndex("addr"));
        record.address = cursor.getString(cursor.getColumnIndex("address"));
        return record;
    }

    public static ArrayList<LostRecord> getAllLostRecords() {
        ArrayList<LostRecord> records = new ArrayList<LostRecord>();
        // Sorts by mac descending and then newest first, so each tag's records are contiguous,
        // with its latest loss first.
        String sql = String.format(" select * from %s order by mac desc, timeTick desc", "dbt_losts");
        SQLiteDatabase sqd = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = sqd.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            LostRecord record = cursorToRecord(cursor);
            records.add(record);
        }
        cursor.close();
        sqd.close();
        return records;
    }

    public static ArrayList<LostRecord> getLostRecordsByMac(String mac) {
        ArrayList<LostRecord> records = new ArrayList<LostRecord>();
        String sql = String.format(" select * from %s  where mac = ? order by timeTick desc", "dbt_losts");
        SQLiteDatabase sqd = DatabaseHelper.getInstance().getWritableDatabase();
        // If the query fails, the exception is dropped and the records collected so far, possibly
        // none, are returned.
        try {
            Cursor cursor = sqd.rawQuery(sql, new String[]{mac});
            while (cursor.moveToNext()) {
                LostRecord record = cursorToRecord(cursor);
                records.add(record);
            }
            cursor.close();
        } catch (Exception e) {
        }

        sqd.close();
        return records;
    }

    /**
     * Every LostRecord field except checked has a column. uid is a generated key that no record
     * field carries.
     */
    public static void createLostTable(SQLiteDatabase db) {
        db.execSQL("create table dbt_losts(uid Integer primary key autoincrement,mac varchar(50), timeTick long, lat double, lng double, addr varchar(100), address varchar(256))");
    }

    public static void insertLostRecord(LostRecord record) {
        SQLiteDatabase sqd = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("mac", record.mac);
        contentValues.put("timeTick", record.timeTick);
        contentValues.put("lat", record.lat);
        contentValues.put("lng", record.lng);
        contentValues.put("addr", record.addr);
        contentValues.put("address", record.address);
        // Errors from the insert are ignored, and the caller receives no result either way.
        try {
            sqd.insert("dbt_losts", null, contentValues);
        } catch (Exception ex) {
        }
        sqd.close();
    }

    public static void deleteLostRecord(String mac, long timeTick) {
        String sql = String.format("delete from %s where mac=? and timeTick=?", "dbt_losts");
        SQLiteDatabase sqd = DatabaseHelper.getInstance().getWritableDatabase();
        // timeTick is bound as its decimal text, so 1700000000000 becomes "1700000000000". Every
        // row with both that mac and that tick is deleted.
        sqd.execSQL(sql, new Object[]{mac, String.valueOf(timeTick)});
        sqd.close();
    }

    public static int countLostByMac(String mac) {
        int len = 0;
        SQLiteDatabase sDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        String sql_count = "select * from dbt_losts where mac = ?";
        try {
            Cursor cursor = sDatabase.rawQuery(sql_count, new String[]{mac});
            // Counts by stepping through every matching row. A failure returns the count reached
            // so far.
            while (cursor.moveToNext()) {
                len++;
            }
            cursor.close();
        } catch (Exception ex) {

        }
        sDatabase.close();
        return len;
    }

    public static int deleteLostByMac(String mac) {
        SQLiteDatabase sDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = sDatabase.compileStatement("delete from dbt_losts where mac = ?");
        statement.bindString(1, mac);
        // Returns how many rows the delete removed, which is 0 when the mac has none.
        int len = statement.executeUpdateDelete();
        sDatabase.close();
        return len;
    }
}
