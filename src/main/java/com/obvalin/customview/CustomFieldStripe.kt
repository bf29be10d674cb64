/*
 * Holds a custom-field row for the task details screen. The constructor takes the activity and its
 * current task from the context and inflates the checklist layout once, and render returns that
 * same view.
 */
package com.obvalin.customview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.Constants
import com.obvalin.model.CustomField
import com.obvalin.model.Task

class CustomFieldStripe(context: Context) {
    private val TAG = this.javaClass.simpleName
    private val view: View
    /**
     * Readable from outside, but only this class can assign it.
     */
    var currentCustomFields: CustomField? = null
        private set

    private var event: Constants.ActionEvent? = null
    private var activity: TaskDetailsActivity? = null
    private var tvCustomFieldLabel: TextView? = null
    private var rlCheckList: RelativeLayout? = null
    private val task: Task
    private var tvRequired: TextView? = null

    init {
        if (context is TaskDetailsActivity) {
            this.activity = context
        }
        // The context must be a TaskDetailsActivity with a non-null currentTask; otherwise the
        // non-null assertions throw a NullPointerException.
        task = activity!!.currentTask!!

        view = LayoutInflater.from(context).inflate(R.layout.layout_custom_field_checklist, null)
    }

    fun render(instance: CustomField?): View {

        return view
    }

    private fun enableControls(isEnabled: Boolean) {
        rlCheckList!!.isEnabled = isEnabled
    }
}
