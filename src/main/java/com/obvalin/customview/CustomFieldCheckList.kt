/*
 * Renders a task custom field as a tappable row that opens a separate screen to edit the field's
 * contents. render binds the label and the required marker and attaches the click listener. A
 * click packs the field, the edit-task flag and the task into a Bundle and starts a screen for a
 * result: TableItemsActivity for "Table" fields, otherwise CheckListActivity, each with its own
 * request code. updateCustomField swaps in a new field instance and refreshes the required marker.
 * event is never assigned here, so getStatus always returns null.
 */
package com.obvalin.customview

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.CheckListActivity
import com.obvalin.activities.EditTaskActivity
import com.obvalin.activities.TableItemsActivity
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.utility.Transition

@SuppressLint("InflateParams")
class CustomFieldCheckList(customViewListener: CustomViewListener) : OnClickListener, CustomField.Listener {
    private val TAG = javaClass.simpleName
    private var activity: Activity? = null
    private var customField: CustomField? = null
    private var event: ActionEvent? = null
    private val task: Task?
    private val view: View
    private var isEditTask: Boolean = false
    private val customViewListener: CustomViewListener
    private val rlCheckList: RelativeLayout
    private val tvCustomFieldLabel: TextView
    private val tvRequired: TextView

    /**
     * activity is set only when the listener is an Activity. Inflation and onClick's activity!!
     * depend on it.
     */
    init {
        if (customViewListener is Activity) {
            this.activity = customViewListener
        }
        this.customViewListener = customViewListener

        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
        task = customViewListener.currentTask
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_checklist, null)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        tvRequired = view.findViewById(R.id.tvRequired)
        rlCheckList = view.findViewById(R.id.rlCheckList)
    }

    override fun render(instance: CustomField): View {
        this.customField = instance
        customField!!.listener = this
        tvCustomFieldLabel.text = customField!!.getLabelName(activity)
        setRequiredField()
        rlCheckList.setOnClickListener(this)
        return view
    }

    /**
     * Refreshes only the required marker. The label and click listener set in render are left as
     * they were.
     */
    fun updateCustomField(instance: CustomField) {
        this.customField = instance
        setRequiredField()
    }

    private fun setRequiredField() {
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
    }


    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    override fun getStatus(): ActionEvent? {
        return this.event
    }

    override fun onClick(view: View) {
        val bundle = Bundle()
        bundle.putParcelable(CustomField::class.java.name, customField)
        bundle.putBoolean("is_edit_task", isEditTask)
        bundle.putParcelable(Task::class.java.name, task)
        // The listener records this field instance before the screen is started.
        customViewListener.setCustomFieldPosition(customField!!)

        // Only an exact, case-sensitive "Table" routes to TableItemsActivity. Any other value,
        // including null, opens CheckListActivity.
        if (customField!!.data_type == "Table") {
            Transition.transitForResult(activity!!, TableItemsActivity::class.java, Codes.Request.OPEN_SUBTASK_ACTIVITY, bundle)
        } else {
            Transition.transitForResult(activity!!, CheckListActivity::class.java, Codes.Request.OPEN_CHECKLIST_ACTIVITY, bundle)
        }
    }

    override fun getItemView(): View {
        return view
    }

    override fun getView(): Any {
        return this
    }

}
