/*
 * When run, casts activity to TaxiActivity and asks it to change the task status with the given
 * flag, reason and current pending state.
 */
package com.obvalin.database

import android.app.Activity

import com.obvalin.activities.TaxiActivity

internal class RealmOperationsRefreshTasksFragmentClosure(private val activity: Activity, private val isPositive: Boolean, private val reason: String?) :
        Runnable {
    override fun run() {
        (activity as TaxiActivity).performChangeTaskStatus(isPositive, reason, RealmOperations.isPending(activity))
    }
}
