/*
 * Owns the SQLite database "data.db" at version 1 and creates its only table, t_person, the first
 * time the database is opened.
 */
package com.spark.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper{
    
    private static final String DBNAME = "data.db";
    private static final String PERSON = "t_person";
    private static final int VERSION = 1;
    //数据库

	public DBOpenHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is the primary key, so inserting an id that already exists fails.
		db.execSQL("create table "+PERSON+" (_id varchar(4) primary key,pname varchar(20),ptype varchar(2))");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
