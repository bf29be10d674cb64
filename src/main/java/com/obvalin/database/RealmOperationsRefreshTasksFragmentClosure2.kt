/*
 * When run, casts activity to TaskDetailsActivity and passes the flag, reason and current pending
 * state to its performChangeTaskStatus.
 */
package com.obvalin.database

import android.app.Activity

import com.obvalin.activities.TaskDetailsActivity

internal class RealmOperationsRefreshTasksFragmentClosure2(private val activity: Activity, private val isPositive: Boolean, private val reason: String?) : Runnable {
    override fun run() {
        (activity as TaskDetailsActivity).performChangeTaskStatus(isPositive, reason, RealmOperations.isPending(activity))
    }
}
