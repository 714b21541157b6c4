/*
 * Opens the local SQLite database holding the warns table through one helper returned by
 * getInstance. onCreate builds the table with an autoincrement key and text columns for title,
 * description, error code, error text and time. Raising DATABASE_VERSION makes onUpgrade drop the
 * table, losing its rows, and recreate it.
 */
package com.elmetra.qws.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库辅助类
 * 
 */
public class WarnDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "db.db";
    private static final int DATABASE_VERSION = 1;
    private static WarnDatabaseHelper instance;

    private WarnDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String sql = new StringBuffer().append("create table if not exists ").append("warns").append("(").append("innerId Integer primary key autoincrement,")
                .append("title").append(" TEXT,")
                .append("description").append(" TEXT,")
                .append("errCode").append(" TEXT,")
                .append("errDesc").append(" TEXT,")
                .append("time").append(" TEXT);")
                .toString();
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS warns");
        onCreate(db);
    }
    
    public static WarnDatabaseHelper getInstance(Context context)
    {
        if(instance == null)
        {
            // The first caller's context is the one this helper keeps for every later call.
            instance = new WarnDatabaseHelper(context);
        }
        return instance;
    }
}
