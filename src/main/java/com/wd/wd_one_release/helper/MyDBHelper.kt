/*
 * Opens the app's SQLite database and creates its single table from the SQL held in ItemDAO.
 */
package com.wd.wd_one_release.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.wd.wd_one_release.util.ItemDAO

class MyDBHelper(context: Context , name:String, factory: SQLiteDatabase.CursorFactory?, version:Int) : SQLiteOpenHelper(context, name, factory, version){
    companion object{
        public val DATABASE_NAME = "wd_one_db.db"
        public val VERSION = 1

        /**
         * Each call builds a new helper, and writableDatabase runs onCreate the first time or
         * onUpgrade when VERSION rises.
         */
        fun getDatabase(context: Context):SQLiteDatabase{
            return MyDBHelper(context, MyDBHelper.DATABASE_NAME, null, MyDBHelper.VERSION).writableDatabase
        }
    }
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(ItemDAO.CREATE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade keeps no rows, because the table is dropped and then rebuilt empty by
        // onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + ItemDAO.TABLE_NAME)
        onCreate(db)
    }
}
