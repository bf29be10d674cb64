/*
 * Keeps job notifications in the app_notifications table: saveNotification flattens an
 * AppNotification into a row, allNotifications rebuilds objects from every row, and the delete
 * methods remove rows by job or all at once. A constructor opens a writable handle through
 * DatabaseHelper only when the companion shared by all instances holds no open one. None of
 * these methods close it, so it stays open for later calls. The context is kept only to format the
 * date when saving.
 */
package com.obvalin.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.obvalin.model.AppNotification

class NotificationOperations(private val context: Context?) {
    init {
        val databaseHelper = DatabaseHelper(context)
        // Reuses the handle an earlier instance left in the companion while it is still open.
        if (database?.isOpen != true) {
            database = databaseHelper.writableDatabase
        }
    }

    /**
     * @param notification Application Specific Notification object to store its detail in database
     * @return row id of inserted notification
     */
    fun saveNotification(notification: AppNotification): Long {
        val values = ContentValues()
        // Stored through its value property and read back as an Int converted to a string for
        // setJob_type.
        values.put(COL_JOB_TYPE, notification.job_type.value)
        values.put(COL_START_TIME, notification.start_time)
        values.put(COL_FLAG, notification.flag)
        values.put(COL_JOB_ID, notification.job_id)
        values.put(COL_START_ADDRESS, notification.start_address)
        values.put(COL_ACCEPT_BUTTON, notification.accept_button)
        values.put(COL_END_TIME, notification.end_time)
        values.put(COL_END_ADDRESS, notification.end_address)
        values.put(COL_MESSAGE, notification.message)
        values.put(
            COL_CUSTOMER_NAME,
            notification.cust_name
        )
        // The date column is filled from getDate with the held context, and read back through
        // setD.
        values.put(COL_DATE, notification.getDate(context))
        values.put(COL_ARRIVED_AT, notification.arrived_at)

        // If putting is_available throws, the trace is printed and the row is still inserted
        // without that column.
        try {
            values.put(COL_IS_AVAILABLE,
                notification.is_available)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        values.put(COL_TIMER, notification.timer)
        values.put(COL_ADDITIONAL_FIELDS, notification.additionalFields)
        // Returns the new row id, or -1 if the insert fails.
        return database!!.insert(TABLE_NAME, null, values)
    }

    /**
     * @return list of all the notifications stored in database
     */
    val allNotifications: ArrayList<AppNotification>
        get() {
            // Reads every row, with no filter or ordering, each time the property is accessed.
            val cursor =
                database!!.query(TABLE_NAME, projection, null, null, null, null, null)
            val notifications = ArrayList<AppNotification>()
            // An empty table leaves the cursor past the end, so the loop is skipped and an empty
            // list is returned.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val notification = AppNotification()
                // Index 0 is the id column from projection and is not copied. Indexes 1 to 15
                // follow projection order, and numeric columns are turned into strings for the
                // setters that take text.
                notification.setJob_type(cursor.getInt(1).toString())
                notification.start_time = cursor.getString(2)
                notification.setFlag(cursor.getInt(3).toString())
                notification.job_id = cursor.getInt(4)
                notification.start_address = cursor.getString(5)
                notification.setAccept_button(cursor.getInt(6).toString())
                notification.end_time = cursor.getString(7)
                notification.end_address = cursor.getString(8)
                notification.message = cursor.getString(9)
                notification.cust_name = cursor.getString(10)
                notification.setD(cursor.getString(11))
                notification.setArrived_at(cursor.getString(12))
                notification.setIs_available(cursor.getInt(13).toString())
                notification.setTimer(cursor.getInt(14).toString())
                notification.additionalFields = cursor.getString(15)
                notifications.add(notification)
                cursor.moveToNext()
            }
            // The cursor is closed but the shared handle stays open.
            cursor.close()
            return notifications
        }

    /**
     * To remove the notifications of a job from database
     */
    fun deleteNotifications(jobId: String?) {
        // A null job id deletes nothing; otherwise the id is bound as a query argument rather than
        // joined into the SQL.
        if (jobId != null) {
            database!!.delete(TABLE_NAME, "$COL_JOB_ID=?", arrayOf(jobId))
        }
    }

    fun deleteAllNotifications() {
        // Clears the table in one statement and leaves the handle open.
        database!!.execSQL("DELETE FROM $TABLE_NAME")
    }

    companion object {
        const val TABLE_NAME = "app_notifications"
        /**
         * Shared across instances and assigned on construction when no open handle is held.
         */
        private var database: SQLiteDatabase? = null
        private const val COL_ID = "id"
        private const val COL_JOB_TYPE = "job_type"
        private const val COL_START_TIME = "col_start_time"
        private const val COL_FLAG = "col_flag"
        private const val COL_JOB_ID = "col_job_id"
        private const val COL_START_ADDRESS = "col_start_address"
        private const val COL_ACCEPT_BUTTON = "col_accept_button"
        private const val COL_END_TIME = "col_end_time"
        private const val COL_END_ADDRESS = "col_end_address"
        private const val COL_MESSAGE = "col_message"
        private const val COL_CUSTOMER_NAME = "col_cust_name"
        private const val COL_DATE = "col_d"
        private const val COL_ARRIVED_AT = "col_arrived_at"
        private const val COL_IS_AVAILABLE = "col_is_available"
        private const val COL_TIMER = "col_timer"
        private const val COL_ADDITIONAL_FIELDS = "col_additional_fields"
        /**
         * Its order sets the cursor indexes used by allNotifications.
         */
        private val projection = arrayOf(
            COL_ID,
            COL_JOB_TYPE,
            COL_START_TIME,
            COL_FLAG,
            COL_JOB_ID,
            COL_START_ADDRESS,
            COL_ACCEPT_BUTTON,
            COL_END_TIME,
            COL_END_ADDRESS,
            COL_MESSAGE,
            COL_CUSTOMER_NAME,
            COL_DATE,
            COL_ARRIVED_AT,
            COL_IS_AVAILABLE,
            COL_TIMER,
            COL_ADDITIONAL_FIELDS
        )

        /**
         * To create database table with above fields
         * @return Sql query to create database table
         */
        fun createTable(): String {
            // Builds the schema that DatabaseHelper runs on create; column order matches
            // projection.
            val createCommand = ("CREATE TABLE "
                    + TABLE_NAME + " ("
                    + COL_ID + " INT AUTO_INCREMENT" + " PRIMARY KEY, "
                    + COL_JOB_TYPE + " INT, "
                    + COL_START_TIME + " TEXT, "
                    + COL_FLAG + " INT, "
                    + COL_JOB_ID + " INT, "
                    + COL_START_ADDRESS + " TEXT, "
                    + COL_ACCEPT_BUTTON + " INT, "
                    + COL_END_TIME + " TEXT, "
                    + COL_END_ADDRESS + " TEXT, "
                    + COL_MESSAGE + " TEXT, "
                    + COL_CUSTOMER_NAME + " TEXT, "
                    + COL_DATE + " TEXT, "
                    + COL_ARRIVED_AT + " TEXT, "
                    + COL_IS_AVAILABLE + " TEXT, "
                    + COL_TIMER + " INT, "
                    + COL_ADDITIONAL_FIELDS + " TEXT"
                    + " )")
            return createCommand
        }
    }
}
