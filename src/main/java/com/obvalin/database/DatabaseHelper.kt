/*
 * Opens the app's SQLite file and builds the location and notification tables from the SQL that
 * LocationOperations and NotificationOperations supply; any change of schema version, up or down,
 * drops both tables and recreates them empty.
 */
package com.obvalin.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context: Context?) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(LocationOperations.createTable())
        db.execSQL(NotificationOperations.createTable())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS " + LocationOperations.TABLE_NAME)
        db.execSQL("DROP TABLE IF EXISTS " + NotificationOperations.TABLE_NAME)
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    companion object {
        private const val DATABASE_NAME = "obvalin.db"
        /**
         * Changing this number makes the next open run onUpgrade or onDowngrade, wiping every
         * stored row.
         */
        private const val DATABASE_VERSION = 7
    }
}
