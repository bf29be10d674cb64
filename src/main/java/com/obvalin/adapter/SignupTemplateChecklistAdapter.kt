/*
 * Shows each checklist item of a custom field as a checkbox and, on every click, writes the whole
 * list back into the field as JSON. Binding copies each item's trimmed text and check state into
 * its checkbox and disables it for read-only fields. The click handler updates that item, then
 * serializes all items into customField.fleet_data. The item list is the caller's own, so its
 * changes are visible to the caller as well.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldCheckListItem
import com.obvalin.utility.Log

import java.util.ArrayList

/*
*
* The adapter class for the RecyclerView, shows the checklist items of a custom field.
*
*/
class SignupTemplateChecklistAdapter(activity: Activity?,
                                     private val checkListItems: ArrayList<CustomFieldCheckListItem>,
                                     private val customField: CustomField) :
        RecyclerView.Adapter<SignupTemplateChecklistAdapter.ViewHolder>() {

    /**
     * A non-null activity of any other type throws ClassCastException at this cast.
     */
    private val activity: VerificationActivity? = activity as VerificationActivity?

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val cbCheckListItem: AppCompatCheckBox = itemView.findViewById(R.id.cbCheckListItem)
    }

    override fun getItemCount(): Int {
        return checkListItems.size
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_checklist_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val checkListItem = checkListItems[position]// get the object at the position of the list
        viewHolder.cbCheckListItem.text = checkListItem.value?.trim { it <= ' ' }// set checklist item value with leading and trailing spaces trimmed
        // getCheck yields a Boolean here, while setCheck below is passed the string "true" or
        // "false".
        viewHolder.cbCheckListItem.isChecked = checkListItem.getCheck()

        // Read-only fields still show their stored check state but cannot be toggled.
        if (customField.isReadOnly) {
            viewHolder.cbCheckListItem.isEnabled = false
        }
        Log.i("getCheck", "==" + position + " " + checkListItem.getCheck())
        viewHolder.cbCheckListItem.setOnClickListener(object : View.OnClickListener {// checkbox clicked
            override fun onClick(view: View?) {
                Log.i("onClick", "==" + viewHolder.cbCheckListItem.isChecked)
                // The checkbox has already toggled when onClick runs, so isChecked is the new
                // state.
                checkListItem.setCheck("" + viewHolder.cbCheckListItem.isChecked) // store the check box state
                performSaveAction()
            }
        })
    }

    private fun performSaveAction() {
        val gson = Gson()
        // TypeToken keeps the generic element type, so Gson serializes the list as
        // CustomFieldCheckListItem objects.
        val type = object : TypeToken<ArrayList<CustomFieldCheckListItem>>() {}.type // type of the list of checklist items
        val data = gson.toJson(checkListItems, type)
        // Each click replaces the stored data with the full list, not only the changed item.
        customField.fleet_data = data
    }
}
