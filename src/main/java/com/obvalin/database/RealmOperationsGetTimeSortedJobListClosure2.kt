/*
 * Sorts tasks in ascending time order, comparing the parsed sorting times of the two tasks with
 * the given format and context.
 */
package com.obvalin.database

import android.content.Context

import com.obvalin.model.Task

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Comparator

internal class RealmOperationsGetTimeSortedJobListClosure2 constructor(private val simpleDateFormat: SimpleDateFormat, private val context: Context) : Comparator<Task> {
    override fun compare(task2: Task, task1: Task): Int {
        try {
            // A ParseException on either string is printed, and the method returns 0, so those two
            // tasks rank as equal.
            return simpleDateFormat.parse(task2.getTimeOfTaskForSorting(context))!!.compareTo(simpleDateFormat.parse(task1.getTimeOfTaskForSorting(context)))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return 0
    }
}
