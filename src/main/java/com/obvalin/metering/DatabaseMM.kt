/*
 * Persists a metering session in a local SQLite database: one running total distance, one on/off
 * metering state, and a table of recorded path segments with location, accuracy, device and
 * upload-status fields. Callers obtain the shared instance through getInstance, which builds a
 * fresh one after close. Segments are written with insertCurrentPathItem and later changed through
 * the update methods. They are read back by getCurrentPathItemsSaved or
 * getCurrentPathItemsToUpload, both of which rebuild parent and child ordering in
 * getCurrentPathItemsFromCursor. deleteAllCurrentPathItems rebuilds the path table only when the
 * unacknowledged backlog is empty or large.
 */
package com.obvalin.metering

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.obvalin.metering.datastructure.CurrentPathItem
import com.obvalin.utility.Log

/**
 * The constructor is private, so instances come only from getInstance, and construction opens a
 * writable database immediately.
 */
class DatabaseMM private constructor(context: Context) {



    /**
     * Opens or creates the database file named by DATABASE_NAME at DATABASE_VERSION; both creation
     * and upgrade end up in createAllTables.
     */
    private class DbHelper internal constructor(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            DatabaseMM.createAllTables(db)
        }

        /**
         * Upgrading just reruns table creation; since every statement uses CREATE TABLE IF NOT
         * EXISTS, tables already present keep their old columns and rows.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            onCreate(db)
        }

    }

    private val dbHelper = DbHelper(context)
    /**
     * Obtained once at construction and used by every method; after close() it reports not open,
     * which getInstance checks to build a replacement.
     */
    private val database: SQLiteDatabase = dbHelper.writableDatabase

    /**
     * Runs the same CREATE TABLE IF NOT EXISTS statements on every construction, so tables exist
     * even when the helper's onCreate was not called for an existing file, for example after
     * deleteAllCurrentPathItems dropped the path table.
     */
    init {
        createAllTables(database)
    }

    /**
     * After this the instance cannot be used; the next getInstance call sees database.isOpen false
     * and creates a new one.
     */
    fun close() {
        database.close()
        dbHelper.close()
        System.gc()
    }

    /**
     * Reads the first row of the single-column table; the value is stored as TEXT, so it is
     * fetched as a string and parsed. Returns 0.0 when the table is empty or when reading or
     * parsing fails.
     */
    val totalDistance: Double
        get() {
            var total = 0.0
            try {
                val projection = arrayOf(TOTAL_DISTANCE)
                val cursor = database.query(TABLE_TOTAL_DISTANCE, projection, null, null, null, null, null)
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    val disp = cursor.getString(cursor.getColumnIndex(TOTAL_DISTANCE))
                    total = java.lang.Double.parseDouble(disp)
                }
                cursor.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return total
        }

    /**
     * Delete-then-insert keeps the table at one row at most, which the getter relies on since it
     * reads only the first row. If the insert fails after the delete, the stored total is gone and
     * the getter yields 0.0.
     */
    fun updateTotalDistance(totalDistance: Double) {
        try {
            deleteTotalDistance()
            val values = ContentValues()
            values.put(TOTAL_DISTANCE, totalDistance)
            database.insert(TABLE_TOTAL_DISTANCE, null, values)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Deletes every row and returns the number removed, or 0 on failure.
     */
    private fun deleteTotalDistance(): Int {
        try {
            return database.delete(TABLE_TOTAL_DISTANCE, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return 0
    }

    /**
     * Falls back to OFF when no row exists; otherwise returns whatever string was last stored,
     * which need not be ON or OFF.
     */
    val metringState: String get() {
        var meteringState = OFF
        val projection = arrayOf(METERING_STATE)
        val cursor = database.query(TABLE_METERING_STATE, projection, null, null, null, null, null)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            meteringState = cursor.getString(cursor.getColumnIndex(METERING_STATE))
        }
        cursor.close()
        return meteringState
    }

    /**
     * Updates all rows, since there is no where clause; when none exist, as on first use, it
     * inserts one row and reports 1. Otherwise it returns the number of updated rows, and 0 on
     * failure.
     */
    fun updateMetringState(choice: String): Int {
        var rowId = 0
        try {
            val values = ContentValues()
            values.put(METERING_STATE, choice)
            rowId = database.update(TABLE_METERING_STATE, values, null, null)
            if (rowId == 0) {
                database.insert(TABLE_METERING_STATE, null, values)
                rowId = 1
            }
        } catch (e: Exception) {
            e.printStackTrace()
            rowId = 0
        }

        return rowId
    }

    /**
     * Stores one segment from start point slat/slng to end point dlat/dlng with distance disp.
     * Acknowledged always starts at 0, so the row is picked up by getCurrentPathItemsToUpload.
     * Returns the new row id from insert, or -1 when an exception is thrown.
     */
    fun insertCurrentPathItem(parentId: Long, slat: Double, slng: Double
                              , dlat: Double, dlng: Double, disp: Double, sectionIncomplete: Int
                              , googlePath: Int, timeStamp: Long, isMock: Int
                              ,accuracy: Double,isHighAccuracy:Int, speed:Double, altitude: Double
                              ,isInternet:Int,batteryLevel:Int,bearing:Float): Long {
        var rowId: Long = 0
        try {
            val values = ContentValues()
            values.put(PARENT_ID, parentId)
            values.put(SLAT, slat)
            values.put(SLNG, slng)
            values.put(DLAT, dlat)
            values.put(DLNG, dlng)
            values.put(DISP, disp)
            values.put(SECTION_INCOMPLETE, sectionIncomplete)
            values.put(GOOGLE_PATH, googlePath)
            values.put(ACKNOWLEDGED, 0)
            values.put(COL_TIMESTAMP, timeStamp)
            values.put(COL_IS_MOCK, isMock)
            values.put(COL_ACCURACY,accuracy)
            values.put(COL_IS_HIGH_ACCURACY,isHighAccuracy)
            values.put(COL_SPEED,speed)
            values.put(COL_ALTITUDE,altitude)
            values.put(COL_INTERNET_AVAILABLE,isInternet)
            values.put(COL_BATTERY_LEVEL,batteryLevel)
            values.put(COL_BEARING,bearing)
            rowId = database.insert(TABLE_CURRENT_PATH, null, values)

        } catch (e: Exception) {
            e.printStackTrace()
            rowId = -1
        }

        return rowId
    }

    /**
     * Targets a single row by primary key and returns the rows changed, so 0 means either no row
     * with that id or a failure.
     */
    fun updateCurrentPathItemSectionIncomplete(rowId: Long, sectionIncomplete: Int): Int {
        var rowsAffected: Int
        try {
            val values = ContentValues()
            values.put(SECTION_INCOMPLETE, sectionIncomplete)
            rowsAffected = database.update(TABLE_CURRENT_PATH, values, "id=" + rowId, null)

        } catch (e: Exception) {
            e.printStackTrace()
            rowsAffected = 0
        }

        return rowsAffected
    }

    /**
     * Sets section_incomplete and google_path together in one update on the row with this id.
     */
    fun updateCurrentPathItemSectionIncompleteAndGooglePath(rowId: Long, sectionIncomplete: Int, googlePath: Int): Int {
        var rowsAffected: Int
        try {
            val values = ContentValues()
            values.put(SECTION_INCOMPLETE, sectionIncomplete)
            values.put(GOOGLE_PATH, googlePath)
            rowsAffected = database.update(TABLE_CURRENT_PATH, values, "id=" + rowId, null)

        } catch (e: Exception) {
            e.printStackTrace()
            rowsAffected = 0
        }

        return rowsAffected
    }

    /**
     * Setting acknowledged to a non-zero value takes the row out of the upload query, which
     * selects acknowledged=0 only.
     */
    fun updateCurrentPathItemAcknowledged(rowId: Long, acknowledged: Int): Int {
        var rowsAffected: Int
        try {
            val values = ContentValues()
            values.put(ACKNOWLEDGED, acknowledged)
            rowsAffected = database.update(TABLE_CURRENT_PATH, values, "id=" + rowId, null)

        } catch (e: Exception) {
            e.printStackTrace()
            rowsAffected = 0
        }

        return rowsAffected
    }

    fun updateCurrentPathItemAcknowledgedForArray(rowId: ArrayList<Long>, acknowledged: Int): Int {
        var rowsAffected: Int
        try {
            val values = ContentValues()
            values.put(ACKNOWLEDGED, acknowledged)
            // Builds the IN list from ArrayList.toString by stripping its brackets: for ids [3, 7,
            // 9] the text "[3, 7, 9]" becomes "id in(3, 7, 9)". Any SQL error is caught and
            // reported as 0 rows.
            rowsAffected = database.update(TABLE_CURRENT_PATH, values, "id in(" + rowId.toString().substring(1, rowId.toString().length - 1) + ")", null)
            Log.e("rowsAffected", "=" + rowsAffected)
        } catch (e: Exception) {
            e.printStackTrace()
            rowsAffected = 0
        }

        return rowsAffected
    }

    /**
     * Returns rows regardless of acknowledged state, then filtered and ordered by
     * getCurrentPathItemsFromCursor; empty on failure.
     */
    fun getCurrentPathItemsSaved(): ArrayList<CurrentPathItem> {
        val currentPathArrList = java.util.ArrayList<CurrentPathItem>()
        try {
            val projection = arrayOf(ID, PARENT_ID, SLAT, SLNG, DLAT, DLNG, DISP, SECTION_INCOMPLETE, GOOGLE_PATH, ACKNOWLEDGED, COL_TIMESTAMP, COL_IS_MOCK, COL_ACCURACY, COL_IS_HIGH_ACCURACY, COL_SPEED, COL_ALTITUDE, COL_INTERNET_AVAILABLE, COL_BATTERY_LEVEL,COL_BEARING)
            val cursor = database.query(TABLE_CURRENT_PATH, projection, null, null, null, null, null)
            currentPathArrList.addAll(getCurrentPathItemsFromCursor(cursor))
            cursor.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return currentPathArrList
    }

    /**
     * Reads only rows with acknowledged=0 and returns at most 900 items.
     */
    fun getCurrentPathItemsToUpload(): ArrayList<CurrentPathItem> {
        val currentPathArrList = ArrayList<CurrentPathItem>()
        try {
            val projection = arrayOf(ID, PARENT_ID, SLAT, SLNG, DLAT, DLNG, DISP, SECTION_INCOMPLETE, GOOGLE_PATH, ACKNOWLEDGED, COL_TIMESTAMP, COL_IS_MOCK, COL_ACCURACY, COL_IS_HIGH_ACCURACY, COL_SPEED, COL_ALTITUDE, COL_INTERNET_AVAILABLE, COL_BATTERY_LEVEL,COL_BEARING)
            val cursor = database.query(TABLE_CURRENT_PATH, projection, ACKNOWLEDGED + "=0", null, null, null, null)
            currentPathArrList.addAll(getCurrentPathItemsFromCursor(cursor))
            // Over the cap, the cursor is read a second time, because the helper rewinds with
            // moveToFirst, and only the first 900 items are kept. For 1,250 pending items the
            // caller gets items 0 to 899, and the rest stay pending for a later call.
            if(currentPathArrList.size > 900)
            {
                currentPathArrList.clear()
                currentPathArrList.addAll(getCurrentPathItemsFromCursor(cursor).subList(0,900))
            }
            cursor.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return currentPathArrList
    }

    /**
     * Turns rows into a list where each top-level item (parent_id -1) is followed, if its
     * google_path is 1, by the rows whose parent_id equals its id. Reading stops at the first row
     * with a non-zero section_incomplete, so that row and every row after it are left out. Rows
     * with another parent_id appear only through their parent.
     */
    private fun getCurrentPathItemsFromCursor(cursor: Cursor): ArrayList<CurrentPathItem> {
        val currentPathArrList = ArrayList<CurrentPathItem>()
        var idIndex = 0
        var parentIdIndex = 0
        var sectionIncompleteIndex = 0
        var slatIndex = 0
        var slngIndex = 0
        var dlatIndex = 0
        var dlngIndex = 0
        var dispIndex = 0
        var googlePathIndex = 0
        var acknowledgedIndex = 0
        var timeStampIndex = 0
        var isMockIndex = 0
        var accuracyIndex = 0
        var isHighAccuracyIndex = 0
        var speedIndex = 0
        var altitudeIndex = 0
        var isInternetAvailableIndex = 0
        var batteryLevelIndex = 0
        var bearingIndex = 0
        try {
            // An empty cursor returns an empty list before any column lookup.
            if (cursor.count <= 0)
                return currentPathArrList

            idIndex = cursor.getColumnIndex(ID)
            parentIdIndex = cursor.getColumnIndex(PARENT_ID)
            slatIndex = cursor.getColumnIndex(SLAT)
            slngIndex = cursor.getColumnIndex(SLNG)
            dlatIndex = cursor.getColumnIndex(DLAT)
            dlngIndex = cursor.getColumnIndex(DLNG)
            sectionIncompleteIndex = cursor.getColumnIndex(SECTION_INCOMPLETE)
            googlePathIndex = cursor.getColumnIndex(GOOGLE_PATH)
            acknowledgedIndex = cursor.getColumnIndex(ACKNOWLEDGED)
            dispIndex = cursor.getColumnIndex(DISP)
            timeStampIndex = cursor.getColumnIndex(COL_TIMESTAMP)
            isMockIndex = cursor.getColumnIndex(COL_IS_MOCK)
            accuracyIndex = cursor.getColumnIndex(COL_ACCURACY)
            isHighAccuracyIndex = cursor.getColumnIndex(COL_IS_HIGH_ACCURACY)
            speedIndex = cursor.getColumnIndex(COL_SPEED)
            altitudeIndex = cursor.getColumnIndex(COL_ALTITUDE)
            isInternetAvailableIndex = cursor.getColumnIndex(COL_INTERNET_AVAILABLE)
            batteryLevelIndex = cursor.getColumnIndex(COL_BATTERY_LEVEL)
            bearingIndex = cursor.getColumnIndex(COL_BEARING)

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                try {
                    // The first incomplete section ends the whole result, not just this row.
                    if (cursor.getInt(sectionIncompleteIndex) != 0)
                        break

                    var id = cursor.getLong(idIndex)
                    var parentId = cursor.getLong(parentIdIndex)
                    var slat = cursor.getDouble(slatIndex)
                    var slng = cursor.getDouble(slngIndex)
                    var dlat = cursor.getDouble(dlatIndex)
                    var dlng = cursor.getDouble(dlngIndex)
                    var disp = cursor.getDouble(dispIndex)
                    var sectionIncomplete = cursor.getInt(sectionIncompleteIndex)
                    var googlePath = cursor.getInt(googlePathIndex)
                    var acknowledged = cursor.getInt(acknowledgedIndex)
                    var timeStamp = cursor.getLong(timeStampIndex)
                    var isMock = cursor.getInt(isMockIndex)
                    var accuracy = cursor.getDouble(accuracyIndex)
                    var isHighAccuracy = cursor.getInt(isHighAccuracyIndex)
                    var speed = cursor.getDouble(speedIndex)
                    var altitude = cursor.getDouble(altitudeIndex)
                    var isInternetAvailable = cursor.getInt(isInternetAvailableIndex)
                    var batteryLevel = cursor.getInt(batteryLevelIndex)
                    var bearing = cursor.getFloat(bearingIndex)
                    val currentPathItem = CurrentPathItem(id, parentId, slat, slng, dlat, dlng, disp, sectionIncomplete, googlePath, acknowledged ,timeStamp,isMock
                            ,accuracy,isHighAccuracy,speed,altitude,isInternetAvailable,batteryLevel,bearing)
                    // Only root rows are added here; child rows are added in the nested scan
                    // below, right after their parent.
                    if (-1L == currentPathItem.parentId)
                        currentPathArrList.add(currentPathItem)

                    // Collect the following rows that belong to this google path item, then return to it
                    if (1 == currentPathItem.googlePath) {
                        try {
                            val id1 = currentPathItem.id
                            // The position is saved so the nested scan, which walks forward to the
                            // end, can put the cursor back on the parent row. The outer loop then
                            // continues from the row right after it.
                            val pos = cursor.position
                            cursor.moveToPosition(pos)

                            // Starts at the parent row itself, which never matches its own id as
                            // parent, and walks to the end or to the first incomplete row.
                            // Example: rows 10 (root, google_path 1), 11 (parent 10), 12 (root)
                            // and 13 (parent 10), all others with google_path 0, give 10, 11, 13,
                            // 12.
                            while (!cursor.isAfterLast) {
                                try {
                                    if (cursor.getInt(sectionIncompleteIndex) != 0)
                                        break
                                    id = cursor.getLong(idIndex)
                                    parentId = cursor.getLong(parentIdIndex)
                                    slat = cursor.getDouble(slatIndex)
                                    slng = cursor.getDouble(slngIndex)
                                    dlat = cursor.getDouble(dlatIndex)
                                    dlng = cursor.getDouble(dlngIndex)
                                    disp = cursor.getDouble(dispIndex)
                                    sectionIncomplete = cursor.getInt(sectionIncompleteIndex)
                                    googlePath = cursor.getInt(googlePathIndex)
                                    acknowledged = cursor.getInt(acknowledgedIndex)
                                    timeStamp = cursor.getLong(timeStampIndex)
                                    isMock = cursor.getInt(isMockIndex)
                                    accuracy = cursor.getDouble(accuracyIndex)
                                    isHighAccuracy = cursor.getInt(isHighAccuracyIndex)
                                    speed = cursor.getDouble(speedIndex)
                                    altitude = cursor.getDouble(altitudeIndex)
                                    isInternetAvailable = cursor.getInt(isInternetAvailableIndex)
                                    batteryLevel = cursor.getInt(batteryLevelIndex)
                                    bearing = cursor.getFloat(bearingIndex)
                                    val subPathItem = CurrentPathItem(id, parentId, slat, slng, dlat, dlng, disp, sectionIncomplete, googlePath, acknowledged ,timeStamp,isMock
                                            ,accuracy,isHighAccuracy,speed,altitude,isInternetAvailable,batteryLevel,bearing)
                                    if (id1 == subPathItem.parentId)
                                        currentPathArrList.add(subPathItem)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                                cursor.moveToNext()
                            }

                            // Restores the parent row so the outer moveToNext advances from it.
                            cursor.moveToPosition(pos)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                cursor.moveToNext()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return currentPathArrList
    }

    /**
     * Clears the path table only when the pending count is 0 or at least 800, as returned by
     * getCurrentPathItemsToUpload. That count is capped at 900 and stops at the first incomplete
     * row. Example: 500 pending keeps everything, while 0 or 850 pending wipes the table,
     * including rows not yet acknowledged.
     */
    fun deleteAllCurrentPathItems() {
        try {
            if (getCurrentPathItemsToUpload().size < 800 && !getCurrentPathItemsToUpload().isEmpty())
                return

            database.delete(TABLE_CURRENT_PATH, null, null)
            // After emptying, the table is dropped and recreated with the current column set
            // through createAllTables.
            database.execSQL("DROP TABLE " + TABLE_CURRENT_PATH)
            createAllTables(database)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }



    companion object {

        /**
         * Raising this makes the helper call onUpgrade, which only creates tables that are
         * missing.
         */
        private val DATABASE_VERSION = 2
        private val DATABASE_NAME = "metermap_database"

        private val TABLE_TOTAL_DISTANCE = "table_total_distance"
        private val TOTAL_DISTANCE = "total_distance"
        private val TABLE_METERING_STATE = "table_metering_state"
        private val METERING_STATE = "metering_state"
        /**
         * ON and OFF are the public values for metering_state; OFF is also what the getter returns
         * when nothing is stored.
         */
        const val ON = "on"
        const val OFF = "off"
        private val TABLE_CURRENT_PATH = "table_current_path"
        private val ID = "id"
        private val PARENT_ID = "parent_id"
        private val SLAT = "slat"
        private val SLNG = "slng"
        private val DLAT = "dlat"
        private val DLNG = "dlng"
        private val DISP = "disp"
        private val SECTION_INCOMPLETE = "section_incomplete"
        private val GOOGLE_PATH = "google_path"
        private val ACKNOWLEDGED = "acknowledged"
        private val COL_TIMESTAMP = "timestamp"
        private val COL_IS_MOCK = "is_mock"
        private val COL_ACCURACY = "accuracy"
        private val COL_IS_HIGH_ACCURACY = "is_high_accuracy"
        private val COL_SPEED = "speed"
        private val COL_ALTITUDE = "altitude"
        private val COL_INTERNET_AVAILABLE = "is_internet_available"
        private val COL_BATTERY_LEVEL = "battery_level"
        private val COL_BEARING = "bearing"

        /**
         * Holds the shared instance between getInstance calls; it is replaced once its database
         * has been closed.
         */
        private var dbInstance: DatabaseMM? = null

        /**
         * Creates three tables: a one-column TEXT total distance, a one-column TEXT metering
         * state, and the path table keyed by an AUTOINCREMENT id. Every statement is IF NOT
         * EXISTS, so calling this again on an existing database changes nothing.
         */
        private fun createAllTables(sqLiteDatabase: SQLiteDatabase) {

            sqLiteDatabase.execSQL(" CREATE TABLE IF NOT EXISTS " + TABLE_TOTAL_DISTANCE + " (" +
                    TOTAL_DISTANCE + " TEXT);")

            sqLiteDatabase.execSQL(" CREATE TABLE IF NOT EXISTS " + TABLE_METERING_STATE + " (" +
                    METERING_STATE + " TEXT);")

            sqLiteDatabase.execSQL(" CREATE TABLE IF NOT EXISTS " + TABLE_CURRENT_PATH + " (" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    PARENT_ID + " INTEGER, " +
                    SLAT + " REAL, " +
                    SLNG + " REAL, " +
                    DLAT + " REAL, " +
                    DLNG + " REAL, " +
                    DISP + " REAL, " +
                    SECTION_INCOMPLETE + " INTEGER, " +
                    GOOGLE_PATH + " INTEGER, " +
                    ACKNOWLEDGED + " INTEGER, " +
                    COL_TIMESTAMP + " INT8, " +
                    COL_IS_MOCK + " INTEGER, " +
                    COL_ACCURACY + " REAL," +
                    COL_IS_HIGH_ACCURACY + " INTEGER," +
                    COL_SPEED + " REAL," +
                    COL_ALTITUDE + " REAL," +
                    COL_INTERNET_AVAILABLE + " INTEGER," +
                    COL_BATTERY_LEVEL + " INTEGER," +
                    COL_BEARING + " REAL" +
                    ");")

        }

        /**
         * Creates the instance lazily on first use, and again whenever the held one's database is
         * no longer open, such as after close(); otherwise it returns the same object.
         */
        fun getInstance(context: Context): DatabaseMM {
            if (null == dbInstance)
                dbInstance = DatabaseMM(context)
            else if (!dbInstance!!.database.isOpen) {
                dbInstance = null
                dbInstance = DatabaseMM(context)
            }
            return dbInstance as DatabaseMM
        }
    }

}
