/*
 * Process-wide SQLiteOpenHelper for dalbenor.db at schema version 1. init must run before any DAO
 * calls getInstance, which returns null until then, and a later init replaces the instance. When
 * the database file is first created, onCreate builds the tag, loss and settings tables.
 */
package cn.dalbenor.luggage_tag.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    static DatabaseHelper instance;

    DatabaseHelper(Context context) {
        super(context, databaseName, null, 1);
    }

    public static DatabaseHelper getInstance() {
        return instance;
    }

    public static void init(Context context) {
        appContext = context;
        instance = new DatabaseHelper(appContext);
    }


    static String databaseName = "dalbenor.db";
    static Context appContext = null;

    @Override
    public void onCreate(SQLiteDatabase db) {
        TagDao.createTagTable(db);
        LostDao.createLostTable(db);
        SettingsDao.createSettingsTable(db);
        onUpgrade(db, db.getVersion(), 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
