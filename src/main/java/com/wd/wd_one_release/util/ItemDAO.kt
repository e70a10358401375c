package com.wd.wd_one_release.util

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.wd.wd_one_release.helper.MyDBHelper
import com.wd.wd_one_release.`object`.ShareItemInfo

import java.util.ArrayList

class ItemDAO (context: Context) {

    companion object {
        val TABLE_NAME = "wd_one_table"
        val KEY_ID = "_id"
        val USER_EMAIL = "user_email"
        val USER_NAME = "user_name"
        val USER_ID = "user_id"
        val DEVICE_DSN = "device_dsn"

        /**
         * The column order here sets the positions getRecord reads: 0 is _id, 1 user_email, 2
         * user_name, 3 device_dsn and 4 user_id.
         */
        val CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                USER_EMAIL + " TEXT, " +
                USER_NAME + " TEXT, " +
                DEVICE_DSN + " TEXT NOT NULL, " +
                USER_ID + " TEXT NOT NULL) "

    }

    private val db: SQLiteDatabase = MyDBHelper.getDatabase(context)

    /* insert */
    fun insert(item: ShareItemInfo): ShareItemInfo {
        LogUtil.e("insert sql")
        // db.insert returns the new row id, or -1 on failure. That value is then written into
        // item.id, so a failed insert returns the item with id -1.
        val cv = ContentValues()
        itemToContentValues(item, cv)
        // 新增一筆資料並取得編號
        val id = db.insert(TABLE_NAME, null, cv)
        // 設定編號
        item.id = id
        // 回傳結果
        return item
    }

    /* update */
    fun update(item: ShareItemInfo): Boolean {
        LogUtil.e("update sql")
        val cv = ContentValues()
        itemToContentValues(item, cv)
        val where = USER_ID + "=?"
        // Every row whose user_id matches has its email, name and DSN overwritten. The result is
        // true when at least one row changed.
        val result = db.update(TABLE_NAME, cv, where, arrayOf(item.user_id))
        return result > 0
    }

    private fun itemToContentValues(item: ShareItemInfo, cv: ContentValues) {
        cv.put(USER_EMAIL, item.user_email)
        cv.put(DEVICE_DSN, item.device_dsn)
        cv.put(USER_ID, item.user_id)
        cv.put(USER_NAME, item.user_name)
    }

    /* delete */
    fun delete(id: Long): Boolean {
        val where = KEY_ID + "=" + id
        return db.delete(TABLE_NAME, where, null) > 0
    }

    /* get data */
    operator fun get(id: Long, user_id: String): ShareItemInfo? {
        LogUtil.e("get sql")
        var item: ShareItemInfo? = null
        val where = USER_ID + "=?"
        // All columns are selected, so the positional reads in getRecord line up. If several rows
        // share the user_id, only the first is returned; if none match, the result is null.
        val result = db.query(TABLE_NAME, null, where, arrayOf(user_id), null, null, null, null)

        if (result.moveToFirst()) {
            item = getRecord(result)
        }

        result.close()
        return item
    }

    fun getRecord(cursor: Cursor): ShareItemInfo {
        val id = cursor.getLong(0)
        val user_email = cursor.getString(1)
        val user_name = cursor.getString(2)
        val device_dsn = cursor.getString(3)
        val user_id = cursor.getString(4)
        return ShareItemInfo(id, user_email, user_name, device_dsn, user_id)
    }

    val all: ArrayList<ShareItemInfo>
        get() {
            val result = ArrayList<ShareItemInfo>()
            val cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null)
            // On a fresh cursor, moveToNext moves to the first row, so the loop visits every row,
            // and an empty table gives an empty list.
            while (cursor.moveToNext()) {
                result.add(getRecord(cursor))
            }
            cursor.close()
            return result
        }

    val count: Int
        get() {
            var result = 0
            val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME", null)
            if (cursor.moveToNext())
                result = cursor.getInt(0)
            cursor.close()
            return result
        }

    /**
     * This closes the database handle this object holds, so later queries through it will fail.
     */
    fun close() {
        db.close()
    }

    /* create sample data */
    fun createSampleData() {
        insert(ShareItemInfo(0L, "", "", "", ""))
    }
}
