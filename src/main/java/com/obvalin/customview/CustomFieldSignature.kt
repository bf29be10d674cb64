/*
 * Builds the task row for a signature custom field and opens the signature screen when the row is
 * tapped. The constructor resolves the host activity, the edit mode and the task from the
 * listener, and inflates the layout once. render binds a field to that view. Later updates come
 * through updateCustomField or reflect, and each refresh of the required marker uses the current
 * task and edit mode.
 */
package com.obvalin.customview

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.utility.Transition

class CustomFieldSignature(private val customViewListener: CustomViewListener) : View.OnClickListener, CustomField.Listener {
  private var activity: Activity? = null
  private var isEditTask: Boolean = false
  private val view: View
  private val tvCustomFieldLabel: TextView
  private val tvRequired: TextView
  private val clSignatureField: ConstraintLayout
  private val task: Task?
  private var customField: CustomField? = null
  private var event: Constants.ActionEvent? = null

  /**
   * The activity is set only when the listener is an Activity, and edit mode only when it is an
   * EditTaskActivity. The layout is inflated from that activity.
   */
  init {
    if (customViewListener is Activity)
      activity = customViewListener as Activity
    if (customViewListener is EditTaskActivity)
      isEditTask = true
    task = customViewListener.currentTask
    view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_signature, null)
    tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
    tvRequired = view.findViewById(R.id.tvRequired)
    clSignatureField = view.findViewById(R.id.clSignatureField)
  }

  /**
   * Registers this row as the field's listener, so the field can reach it through the
   * CustomField.Listener callbacks. It returns the single inflated view, so rendering again reuses
   * the same row.
   */
  override fun render(instance: CustomField): View {
    customField = instance
    customField!!.setListener(this)
    tvCustomFieldLabel!!.text = instance.getLabelName(activity)
    setRequiredField()
    clSignatureField.setOnClickListener(this)
    return view
  }


  /**
   * Replaces the bound field and re-evaluates the required marker. reflect, by contrast, swaps the
   * field without touching the UI.
   */
  fun updateCustomField(instance: CustomField?) {
    customField = instance
    setRequiredField()
  }


  private fun setRequiredField() {
    tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
  }

  /**
   * Reports the last action state kept in event, which is null until it is assigned.
   */
  override fun getStatus(): Constants.ActionEvent? {
    return event
  }

  override fun reflect(customField: CustomField) {
    this.customField = customField
  }

  /**
   * Packs the field, the edit flag and the task under fixed keys for CustomFieldSignatureView.
   * Before the screen is launched for its result, the listener is told which field is being
   * edited.
   */
  override fun onClick(v: View) {
    val bundle = Bundle()
    bundle.putParcelable(CustomField::class.java.name, customField)
    bundle.putBoolean("is_edit_task", isEditTask)
    bundle.putParcelable(Task::class.java.name, task)
    customViewListener.setCustomFieldPosition(customField!!)
    Transition.transitForResult(activity!!, CustomFieldSignatureView::class.java, Codes.Request.OPEN_CUSTOM_SIGNATURE_ACTIVITY, bundle)
  }

  override fun getItemView(): View {
    return view
  }

  /**
   * Returns this wrapper rather than the Android view. getItemView returns the view.
   */
  override fun getView(): Any {
    return this
  }
}
