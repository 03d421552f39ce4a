/*
 * Stores and reads Tag rows in table dbt_tags through the shared DatabaseHelper. Each method other
 * than createTagTable opens the writable database, runs one statement and closes it. Rows are
 * matched by device_mac, and insertTag adds without checking, so a mac can have several rows;
 * findFirstTag, getTagName and updateTag work over that. No query here filters on markedForDelete.
 * Caught errors show only as empty lists, false, null or 0.
 */
package cn.dalbenor.luggage_tag.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dalbenor.luggage_tag.model.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagDao {
    public static List<Tag> getAllTags() {
        List<Tag> list = new ArrayList<Tag>();
        // Returns every row, including tags with markedForDelete set. A failure returns the tags
        // read before it.
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            String sql_tags = " select * from dbt_tags";
            Cursor cursor = sqLiteDatabase.rawQuery(sql_tags, null);
            while (cursor.moveToNext()) {
                Tag tag = new Tag();
                tag.mac = cursor.getString(cursor.getColumnIndex("device_mac"));
                tag.name = cursor.getString(cursor.getColumnIndex("device_name"));
                // device_isdelete holds markedForDelete as "true" or "false"; anything else, including
                // null, parses as false.
                tag.markedForDelete = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("device_isdelete")));
                list.add(tag);
            }
            cursor.close();
        } catch (Exception e) {
        }
        sqLiteDatabase.close();
        return list;
    }

    public static void createTagTable(SQLiteDatabase db) {
        // device_mac has no unique constraint, so duplicate macs are allowed; uid is the only key.
        db.execSQL("create table dbt_tags(" +
                "uid Integer primary key autoincrement," +
                "device_mac varchar(50), " +
                "device_name varchar(50)," +
                "device_isdelete varchar(50) )");
    }

    public static void insertTag(Tag tag) {
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("device_mac", tag.mac);
        contentValues.put("device_name", tag.name);
        contentValues.put("device_isdelete", String.valueOf(tag.markedForDelete));
        try {
            // Errors are ignored, and the caller receives no result either way.
            sqLiteDatabase.insert("dbt_tags", null, contentValues);
        } catch (Exception e) {
        }
        sqLiteDatabase.close();
    }

    public static boolean hasTag(String mac) {
        SQLiteDatabase sqd = DatabaseHelper.getInstance().getWritableDatabase();
        String sql = " select * from dbt_tags where device_mac = ?";
        boolean ishas = false;
        try {
            Cursor cursor = sqd.rawQuery(sql, new String[]{mac});
            // One row is enough, so the loop exits at once.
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

    public static List<Tag> getTagsByMac(String mac) {
        List<Tag> list = new ArrayList<Tag>();
        String sql_tags = " select * from dbt_tags where device_mac = ?";
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            Cursor cursor = sqLiteDatabase.rawQuery(sql_tags, new String[]{mac});
            while (cursor.moveToNext()) {
                Tag tag = new Tag();
                tag.mac = cursor.getString(cursor.getColumnIndex("device_mac"));
                tag.name = cursor.getString(cursor.getColumnIndex("device_name"));
                tag.markedForDelete = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("device_isdelete")));
                list.add(tag);
            }
            cursor.close();
        } catch (Exception e) {
        }
        sqLiteDatabase.close();
        return list;
    }

    public static boolean updateTag(Tag tag) {
        // The order matches the two SET placeholders, followed by the WHERE mac.
        String[] datas = new String[]{tag.name, String.valueOf(tag.markedForDelete), tag.mac};
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        boolean issuccess = false;
        try {
            String sql = "update dbt_tags set device_name =?," +
                    " device_isdelete = ?  " +
                    "where device_mac= ?";
            db.execSQL(sql, datas);
            // True when no SQLException was thrown, even if no row matched. Every row with this
            // mac is updated.
            issuccess = true;
        } catch (SQLException e) {
        }
        db.close();
        return issuccess;
    }

    /**
     * Each call queries the database through findFirstTag. A stored null name is returned as null
     * rather than as the default.
     */
    public static String getTagName(String mac) {
        String tagName;
        Tag tag = findFirstTag(mac);
        if (tag != null) {
            tagName = tag.name;
        } else {
            // A fixed default name, used when no row has this mac.
            tagName = "JW-ALARM";
        }
        return tagName;
    }

    public static Tag findFirstTag(String mac) {
        List<Tag> tagList = getTagsByMac(mac);
        // Returns the first row in query order, with no ORDER BY, or null when there is none.
        return tagList.size() > 0 ? tagList.get(0) : null;
    }

    public static int deleteTagsByMac(String mac) {
        int mlen = 0;
        SQLiteDatabase sDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        String sql_delete = "delete from dbt_tags where device_mac = ?";
        try {
            SQLiteStatement statement = sDatabase.compileStatement(sql_delete);
            statement.bindString(1, mac);
            // Returns the number of rows removed, which is 0 when none matched or when the
            // statement threw.
            mlen = statement.executeUpdateDelete();
        } catch (Exception ex) {

        }
        sDatabase.close();
        return mlen;
    }
}
