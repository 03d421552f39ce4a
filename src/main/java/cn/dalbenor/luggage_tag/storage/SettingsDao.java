/*
 * Persists Settings2 in table dbt_sttings, with every value stored as text and parsed back on
 * read. Each method other than createSettingsTable gets the writable database from DatabaseHelper,
 * runs one statement and closes it. insertSettings always adds a row, hasSettings reports whether
 * any row exists for a mac, and updateSettings rewrites existing rows, so choosing between insert
 * and update is up to the caller. Errors these methods catch show up only as default results such
 * as 0, false, null or a shorter list.
 */
package cn.dalbenor.luggage_tag.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dalbenor.luggage_tag.model.Settings2;

import java.util.ArrayList;
import java.util.List;

public class SettingsDao {

    public static int deleteSettingsByMac(String mac) {
        int mlen = 0;
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        String sql_delete = "delete from dbt_sttings where device_mac = ?";
        try {
            SQLiteStatement statement = sqLiteDatabase.compileStatement(sql_delete);
            statement.bindString(1, mac);
            // Returns the number of rows removed, which is 0 both when none matched and when the
            // statement failed.
            mlen = statement.executeUpdateDelete();
        } catch (Exception e) {
        }
        sqLiteDatabase.close();
        return mlen;
    }

    public static void createSettingsTable(SQLiteDatabase db) {
        // All option columns are varchar. getSettingsByMac parses them back, so the text format
        // written by insertSettings and updateSettings must stay the same.
        db.execSQL("create table dbt_sttings(" +
                "uid Integer primary key autoincrement," +
                "device_mac varchar(50), " +
                "need_alarm_when_return_preset_range varchar(50)," +
                " need_alarm_when_out_of_preset_range varchar(50)," +
                "alert_time varchar(50)," +
                "alert_distance varchar(50)," +
                "alert_sound varchar(50) )");
    }

    public static void insertSettings(Settings2 settings) {
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("device_mac", settings.mac);
        // Booleans become "true" or "false", alertTime its decimal text (15 becomes "15"), and
        // alertDistance its double text such as "9.5". A null alertSound stores NULL.
        contentValues.put("need_alarm_when_return_preset_range", String.valueOf(settings.alarmOnReturn));
        contentValues.put("need_alarm_when_out_of_preset_range", String.valueOf(settings.alarmOnOutOfRange));
        contentValues.put("alert_time", String.valueOf(settings.alertTime));
        contentValues.put("alert_distance", String.valueOf(settings.alertDistance));
        contentValues.put("alert_sound", settings.alertSound);
        try {
            // There is no check for an existing row for this mac, so a second insert leaves two
            // rows.
            sqLiteDatabase.insert("dbt_sttings", null, contentValues);
        } catch (Exception e) {
        }
        sqLiteDatabase.close();
    }

    public static Settings2 findFirstSettings(String mac) {
        List<Settings2> list = getSettingsByMac(mac);
        // Takes the first row the query returns, with no ORDER BY, and returns null when the mac
        // has no settings.
        return list.size() > 0 ? list.get(0) : null;
    }

    public static boolean updateSettings(Settings2 settings) {
        // The order must match the five SET placeholders, followed by the WHERE mac.
        String[] datas = new String[]{String.valueOf(settings.alarmOnReturn), String.valueOf(settings.alarmOnOutOfRange), String.valueOf(settings.alertTime), String.valueOf(settings.alertDistance), settings.alertSound, settings.mac};
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        boolean issuccess = false;
        try {
            String sql = "update dbt_sttings set need_alarm_when_return_preset_range =?," +
                    " need_alarm_when_out_of_preset_range = ? ," +
                    "alert_time = ? , " +
                    "alert_distance = ? , " +
                    "alert_sound = ?  " +
                    "where device_mac= ?";
            db.execSQL(sql, datas);
            // True whenever no SQLException was thrown, even if no row had this mac. Every
            // matching row receives the new values.
            issuccess = true;
        } catch (SQLException e) {
        }
        db.close();
        return issuccess;
    }

    public static List<Settings2> getSettingsByMac(String mac) {
        List<Settings2> list = new ArrayList<Settings2>();
        String sql_settings = " select * from dbt_sttings where device_mac = ?";
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            Cursor cursor = sqLiteDatabase.rawQuery(sql_settings, new String[]{mac});
            while (cursor.moveToNext()) {
                Settings2 zk800Settings = new Settings2();
                zk800Settings.mac = cursor.getString(cursor.getColumnIndex("device_mac"));
                // parseBoolean yields true only for "true" in any case; NULL or any other text
                // gives false.
                zk800Settings.alarmOnReturn = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("need_alarm_when_return_preset_range")));
                zk800Settings.alarmOnOutOfRange = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("need_alarm_when_out_of_preset_range")));
                // parseInt throws on a NULL or non-numeric alert_time. The catch below then ends
                // the loop and keeps the rows already added.
                zk800Settings.alertTime = Integer.parseInt(cursor.getString(cursor.getColumnIndex("alert_time")));
                // The stored double text is parsed as a float and widened, so "9.5" reads back
                // exactly, but 9.1 comes back as 9.100000381469727.
                zk800Settings.alertDistance = Float.parseFloat(cursor.getString(cursor.getColumnIndex("alert_distance")));
                zk800Settings.alertSound = cursor.getString(cursor.getColumnIndex("alert_sound"));
                list.add(zk800Settings);
            }
            cursor.close();
        } catch (Exception e) {
        }
        sqLiteDatabase.close();
        return list;
    }

    public static boolean hasSettings(String mac) {
        SQLiteDatabase sqd = DatabaseHelper.getInstance().getWritableDatabase();
        String sql = " select * from dbt_sttings where device_mac = ?";
        boolean ishas = false;
        try {
            Cursor cursor = sqd.rawQuery(sql, new String[]{mac});
            // Stops at the first row, so any number of matching rows reads as true.
            while (cursor.moveToNext()) {
                ishas = true;
                break;
            }
            cursor.close();
        } catch (Exception e) {

        }
        sqd.close();
        return ishas;
    }
}
