/*
 * SQLite helper for the local message store, which is one table whose column order matters,
 * because the list screen reads rows by position (0 id, 1 title, 2 content, 4 date, 5 time, 6
 * read).
 */
package com.soldezo.message;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private String DB_COMPLETE_PATH;   //資料庫完整路徑
    static final String _DBName ="Sms.db";
    static final int _DBVersion = 3;
    private static final String _TableName ="SmsList";

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context,name,factory,version);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging is turned off for every connection.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //建立 SmsList 資料表的 SQL 語法
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+_TableName+"( _id INTEGER PRIMARY KEY AUTOINCREMENT, _TITLE VARCHAR(50), " +
                "_CONTENT VARCHAR(50),_DATETIME DATETIME(20),_DATE DATE(10),_TIME TIME(10),_READ TEXT(4));";
        db.execSQL(CREATE_TABLE);    //執行建立資料表
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops and recreates the table, so all stored messages are lost on
        // upgrade.
        String DROP_TABLE = "DROP TABLE "+_TableName;
        db.execSQL(DROP_TABLE);
        onCreate(db);
    }
}
