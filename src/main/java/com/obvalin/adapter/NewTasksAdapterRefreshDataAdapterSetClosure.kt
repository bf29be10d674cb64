/*
 * Redraws every NewTasksAdapter row on the activity's UI thread, whatever thread calls it.
 */
package com.obvalin.adapter

internal class NewTasksAdapterRefreshDataAdapterSetClosure(private val adapter: NewTasksAdapter) : Runnable {
    override fun run() {
        adapter.activity.runOnUiThread { adapter.notifyDataSetChanged() }
    }
}
