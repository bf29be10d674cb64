/*
 * Stores device location samples in the locations table and reads or deletes them. Each instance
 * opens a writable handle through DatabaseHelper and puts it in the companion, so all instances
 * share the last opened handle. Saving, reading and deleting by timestamp close that handle when
 * done, so a new instance has to be built before each such call. Deleting everything closes it
 * too.
 */
package com.obvalin.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.google.gson.Gson
import com.obvalin.model.AppLocation
import com.obvalin.utility.Log

class LocationOperations(context: Context?) {
    private val TAG = "LocationOperations"

    init {
        val databaseHelper = DatabaseHelper(context)
        database = databaseHelper.writableDatabase
    }

    /**
     * @param appLocation Application Specific Location Object used to store single location detail in database
     * @return row id of inserted location
     */
    fun saveLocation(appLocation: AppLocation): Long {
        Log.e(TAG, "Saving Location: " + Gson().toJson(appLocation))
        val values = ContentValues()
        values.put(COL_TIMESTAMP, appLocation.timestamp)
        values.put(COL_LATITUDE, appLocation.latitude)
        values.put(COL_LONGITUDE, appLocation.longitude)
        // Booleans are stored as 1 or 0 in INT columns and turned back by comparing with 1 in
        // getAllLocations.
        values.put(COL_IS_MOCK, if (appLocation.isMock) 1 else 0)
        values.put(COL_ACCURACY, appLocation.accuracy)
        values.put(COL_IS_HIGH_ACCURACY, if (appLocation.isHighAccuracy) 1 else 0)
        values.put(COL_SPEED, appLocation.speed)
        values.put(COL_ALTITUDE, appLocation.altitude)
        values.put(COL_INTERNET_AVAILABLE, if (appLocation.isInternetAvailable) 1 else 0)
        values.put(COL_BATTERY_LEVEL, appLocation.batteryLevel)
        // timestamp is the primary key, so a second sample with the same timestamp fails the
        // insert, and insert then returns -1 instead of a row id.
        val insertedId = database!!.insert(TABLE_NAME, null, values)
        Log.e(TAG, "Location Inserted: $insertedId")
        database!!.close()
        return insertedId
    }

    /**
     * @return list of all the locations stored in database
     */
    fun getAllLocations(): ArrayList<AppLocation> {
        val cursor =
            database!!.query(TABLE_NAME, projection, null, null, null, null, null)
        val appLocations = ArrayList<AppLocation>()
        // On an empty table moveToFirst leaves the cursor past the end, so the loop is skipped and
        // an empty list comes back.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val appLocation = AppLocation()
            // Indexes follow the order of projection, so adding or moving a column there means
            // updating every index below.
            appLocation.timestamp = cursor.getLong(0)
            appLocation.latitude = cursor.getDouble(1)
            appLocation.longitude = cursor.getDouble(2)
            appLocation.setIsMock(cursor.getInt(3) == 1)
            appLocation.accuracy = cursor.getFloat(4)
            appLocation.setIsHighAccuracy(cursor.getInt(5) == 1)
            appLocation.speed = cursor.getFloat(6)
            appLocation.altitude = cursor.getDouble(7)
            appLocation.setIsInternetAvailable(cursor.getInt(8) == 1)
            appLocation.batteryLevel = cursor.getInt(9)
            appLocations.add(appLocation)
            cursor.moveToNext()
        }
        cursor.close()
        database!!.close()
        return appLocations
    }

    /**
     * Deletes all the locations from database
     */
    fun deleteAllLocations() {
        // Closes the handle when done, like the other methods here.
        database!!.execSQL("DELETE FROM $TABLE_NAME")
        database!!.close()
    }

    /**
     * Deletes the locations up to the given timestamp from database
     */
    fun deleteAllLocations(timestamp: Long): Int {
        // Deletes every row at or below the cutoff: with timestamp 1000, rows stamped 999 and 1000
        // go and 1001 stays. Returns the count removed.
        val rowsAffected = database!!.delete(TABLE_NAME, "$COL_TIMESTAMP<=$timestamp", null)
        Log.e(TAG, "Locations Deleted: $rowsAffected")
        database!!.close()
        return rowsAffected
    }


    companion object {
        const val TABLE_NAME = "locations"
        /**
         * Shared by every instance and set again by each constructor.
         */
        private var database: SQLiteDatabase? = null
        private const val COL_TIMESTAMP = "timestamp"
        private const val COL_LATITUDE = "latitude"
        private const val COL_LONGITUDE = "longitude"
        private const val COL_IS_MOCK = "is_mock"
        private const val COL_ACCURACY = "accuracy"
        private const val COL_IS_HIGH_ACCURACY = "is_high_accuracy"
        private const val COL_SPEED = "speed"
        private const val COL_ALTITUDE = "altitude"
        private const val COL_INTERNET_AVAILABLE = "is_internet_available"
        private const val COL_BATTERY_LEVEL = "battery_level"
        private val projection = arrayOf(
            COL_TIMESTAMP,
            COL_LATITUDE,
            COL_LONGITUDE,
            COL_IS_MOCK,
            COL_ACCURACY,
            COL_IS_HIGH_ACCURACY,
            COL_SPEED,
            COL_ALTITUDE,
            COL_INTERNET_AVAILABLE,
            COL_BATTERY_LEVEL
        )

        /**
         * To create database table with above fields
         * @return Sql query to create database table
         */
        @JvmStatic
        fun createTable(): String {
            // Column order here matches projection, and the INT8 timestamp key keeps one row per
            // instant.
            val createCommand = "CREATE TABLE " + TABLE_NAME + " (" +
                    "$COL_TIMESTAMP INT8 PRIMARY KEY, " +
                    "$COL_LATITUDE REAL, " +
                    "$COL_LONGITUDE REAL, " +
                    "$COL_IS_MOCK INT," +
                    "$COL_ACCURACY REAL," +
                    "$COL_IS_HIGH_ACCURACY INT," +
                    "$COL_SPEED REAL," +
                    "$COL_ALTITUDE REAL," +
                    "$COL_INTERNET_AVAILABLE INT," +
                    COL_BATTERY_LEVEL + " INT)"
            return createCommand
        }
    }
}
