/*
 * Renders each row of a table custom field as a list item: each row is a list of cells that lines
 * up by index with the column definitions in head. The column typed status is not drawn as a
 * field. Its value instead picks whether the complete and cancel buttons or a completed or
 * canceled label are shown. Tapping complete, cancel or undo writes "1", "2" or "0" into that
 * status cell. In edit mode the change stays in the activity's table JSON; otherwise
 * performSaveAction saves it to the local cache or sends it to the API, and hitCount tracks saves
 * still pending.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.obvalin.R
import com.obvalin.activities.TableItemsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.TableField
import com.obvalin.database.RealmOperations
import com.obvalin.location.LocationUtils
import com.obvalin.model.BodyList
import com.obvalin.model.CustomField
import com.obvalin.model.subtask.Body
import com.obvalin.model.subtask.Head
import com.obvalin.model.subtask.TableData
import com.obvalin.retrofit2.ApiInterface
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * The activity is cast straight to TableItemsActivity, so any other Activity throws at
 * construction; head must have an entry for every cell index used in a row.
 */
class TableItemsAdapter(activity: Activity, internal var bodyList: List<BodyList>, private val head: List<Head>, private var isEditTask: Boolean) : RecyclerView.Adapter<TableItemsAdapter.ViewHolder>() {
    /**
     * Passed to every TableField render; null until updateAdapter supplies one.
     */
    private var linkedTreeMap: LinkedTreeMap<String, String>? = null
    /**
     * Captured in onCreateViewHolder and used for Restring lookups while binding, so it is null
     * before the first holder is created.
     */
    private var context: Context? = null
    internal val activity: TableItemsActivity = activity as TableItemsActivity
    /**
     * Raised by performSaveAction and lowered in updateDatabase, so it counts saves that have
     * started but not yet finished.
     */
    internal var hitCount = 0
    /**
     * Set to UPDATING when a save starts and SUCCESSFUL when updateDatabase runs.
     */
    internal var event: Constants.ActionEvent? = null
    @JvmField
    val TAG: String = TableItemsAdapter::class.java.simpleName

    /**
     * Replaces the whole list but notifies only one position, so other rows show their old views
     * until they are rebound.
     */
    fun updateAdapter(bodyList: List<BodyList>, linkedTreeMap: LinkedTreeMap<String, String>?, position: Int) {
        this.bodyList = bodyList
        this.linkedTreeMap = linkedTreeMap
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_table_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bodies = bodyList[position]

        // ---------------------------------------------  Assign Position --------------------------------------------
        if (isEditTask) {
            // In edit mode each cell is stamped with its row index.
            for (i in bodies.indices) {
                bodies[i].position = position
            }
        }

        // ---------------------------------------------  Render Table Fields --------------------------------------
        holder.llTableFields.removeAllViews()
        holder.btnComplete.text = Restring.getString(context, R.string.complete)
        holder.btnCancel.text = Restring.getString(context, R.string.cancel)
        // Walks the cells by index and reads head[i] for each, so a row with more cells than head
        // has columns throws IndexOutOfBounds.
        for (i in bodies.indices) {
            if (Utils.assign(head[i].type).equals("status", ignoreCase = true)) {
                if (isEditTask) {
                    // "1" shows the completed label, "2" the canceled label, and any other value
                    // shows the complete and cancel buttons.
                    when (bodies[i].getVal("")) {
                        "1" -> {
                            holder.linearTaskCompleted.visibility = View.VISIBLE
                            holder.llCompleteCancel.visibility = View.GONE
                            holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background)
                            holder.btnAction.setText(Restring.getString(activity, R.string.completed))
                        }
                        "2" -> {
                            holder.linearTaskCompleted.visibility = View.VISIBLE
                            holder.llCompleteCancel.visibility = View.GONE
                            holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background)
                            holder.btnAction.setText(Restring.getString(activity, R.string.canceled_text))
                        }
                        else -> {
                            holder.llCompleteCancel.visibility = View.VISIBLE
                            holder.linearTaskCompleted.visibility = View.GONE
                        }
                    }
                } else if (activity.currentTask!!.isEditable(activity.currentTaskCustomField, isEditTask)) {
                    when (bodies[i].getVal("")) {
                        "1" -> {
                            holder.linearTaskCompleted.visibility = View.VISIBLE
                            holder.llCompleteCancel.visibility = View.GONE
                            holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background)
                            holder.btnAction.setText(Restring.getString(activity, R.string.completed))
                        }
                        "2" -> {
                            holder.linearTaskCompleted.visibility = View.VISIBLE
                            holder.llCompleteCancel.visibility = View.GONE
                            holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background)
                            holder.btnAction.setText(Restring.getString(activity, R.string.canceled_text))
                        }
                        else -> {
                            holder.llCompleteCancel.visibility = View.VISIBLE
                            holder.linearTaskCompleted.visibility = View.GONE
                        }
                    }
                } else {
                    // Read-only: both areas start hidden, and only a completed task shows the
                    // label, with undo hidden; an unknown status value hides the label again.
                    holder.llCompleteCancel.visibility = View.GONE
                    holder.linearTaskCompleted.visibility = View.GONE
                    if (activity.currentTask!!.isCompleted) {
                        holder.rlUndo.visibility = View.GONE
                        holder.linearTaskCompleted.visibility = View.VISIBLE
                        when (bodies[i].getVal("")) {
                            "1" -> {
                                holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background)
                                holder.btnAction.setText(Restring.getString(activity, R.string.completed))
                            }
                            "2" -> {
                                holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background)
                                holder.btnAction.setText(Restring.getString(activity, R.string.canceled_text))
                            }
                            else -> holder.linearTaskCompleted.visibility = View.GONE
                        }
                    }
                }
            } else {
                // Every non-status column becomes a TableField view appended in column order; the
                // container was emptied above, so recycled holders do not keep old fields.
                val tableField = TableField(activity).render(bodies[i], head[i], isEditTask, linkedTreeMap)
                holder.llTableFields.addView(tableField)
            }
            // This runs inside the loop, so a status cell handled later can make the areas visible
            // again. For example, with an editable cell at index 0 and status at index 2, the
            // status branch decides the final visibility.
            if (bodies[i].isEditable) {
                holder.llCompleteCancel.visibility = View.GONE
                holder.linearTaskCompleted.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return bodyList.size
    }

    // --------------------------------------------- ViewHolder --------------------------------------------------
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val btnComplete: Button = itemView.findViewById(R.id.btnComplete)
        val btnCancel: Button = itemView.findViewById(R.id.btnCancel)
        val btnAction: Button = itemView.findViewById(R.id.btnAction)
        /**
         * The undo view is found by the rlRevert id, which is the id onClick matches.
         */
        val rlUndo: RelativeLayout = itemView.findViewById(R.id.rlRevert)
        val llTableFields: LinearLayout = itemView.findViewById(R.id.llTablesItems)
        val linearTaskCompleted: LinearLayout = itemView.findViewById(R.id.linearTaskCompleted)
        val llCompleteCancel: LinearLayout = itemView.findViewById(R.id.llCompleteCancel)

        /**
         * All three clickable views share the one onClick below, which branches on the view id.
         */
        init {
            btnComplete.setOnClickListener(this)
            btnCancel.setOnClickListener(this)
            rlUndo.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            Log.d(TAG, "onClick " + adapterPosition + " ")
            val position = adapterPosition
            // Skips clicks on a holder that no longer has a position, such as a row being removed.
            if (position == RecyclerView.NO_POSITION) return
            // This is read before any write below, so it keeps the status value from before this
            // click.
            val currentState = bodyList[position][getStatusPosition(bodyList[position])].getVal("")
            val bundle = Bundle()
            when (view.id) {
                R.id.btnComplete -> {
                    try {
                        bundle.putString("action", "COMPLETED")
                        // The adapter's own row is updated first, so the list shows the new status
                        // even if the later steps throw.
                        bodyList[position][getStatusPosition(bodyList[position])].setVal("1")
                        // Edit mode also writes into the activity's table, stores it as JSON in
                        // fleet_data, refreshes and returns. That skips the save and the analytics
                        // event at the end; if any of it throws, control falls through to the
                        // normal save.
                        if (isEditTask) {
                            try {
                                val subTasks: TableData = activity.getSubTasks()
                                // Rows in the table's body are expected to be BodyList, and the
                                // cast throws otherwise.
                                val body: BodyList = subTasks.body[position] as BodyList
                                body[getStatusPosition(bodyList[position])].setVal("1")
                                activity.currentTaskCustomField!!.fleet_data = Gson().toJson(subTasks)
                                notifyDataSetChanged()
                                return
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        val statusPosition: Int = getStatusPosition(bodyList[position])
                        performSaveAction(statusPosition, position, "1", currentState)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                R.id.btnCancel -> {
                    try {
                        bundle.putString("action", "CANCELLED")
                        // Cancel follows the same steps as complete, with status "2".
                        bodyList[position][getStatusPosition(bodyList[position])].setVal("2")
                        if (isEditTask) {
                            try {
                                val subTasks: TableData = activity.getSubTasks()
                                val body: BodyList = subTasks.body[position] as BodyList
                                body[getStatusPosition(bodyList[position])].setVal("2")
                                activity.currentTaskCustomField!!.fleet_data = Gson().toJson(subTasks)
                                notifyDataSetChanged()
                                return
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        val statusPosition: Int = getStatusPosition(bodyList[position])
                        performSaveAction(statusPosition, position, "2", currentState)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                R.id.rlRevert -> {
                    try {
                        bundle.putString("action", "INITIAL")
                        // Undo resets the status to "0" through the same steps.
                        bodyList[position][getStatusPosition(bodyList[position])].setVal("0")
                        if (isEditTask) {
                            try {
                                val subTasks: TableData = activity.getSubTasks()
                                val body: BodyList = subTasks.body[position] as BodyList
                                body[getStatusPosition(bodyList[position])].setVal("0")
                                activity.currentTaskCustomField!!.fleet_data = Gson().toJson(subTasks)
                                notifyDataSetChanged()
                                return
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        val statusPosition: Int = getStatusPosition(bodyList[position])
                        performSaveAction(statusPosition, position, "0", currentState)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Reached only when the edit-mode branch did not return, so local-only edits are never
            // logged.
            AppManager.getInstance().logFirebaseEvent("custom_field_table_status", bundle)
            notifyDataSetChanged()
        }
    }

    /**
     * headPosition is the status column index. The cached path writes locally and to Realm at
     * once. The other path sends row, column, value, location and access token to the API, and
     * hands the new and previous values to SaveActionResolver.
     */
    private fun performSaveAction(headPosition: Int, itemPosition: Int, value: String, currentState: String) {
        hitCount++
        event = Constants.ActionEvent.UPDATING

        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateDatabase(value, itemPosition, headPosition)
            // Row and column are passed as strings built by concatenation.
            RealmOperations.updateSubTask(activity, activity.currentTaskCustomField!!.label, activity.currentTask!!.job_id, value, "" + itemPosition, "" + headPosition)
        } else {
            val params = CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", activity.currentTaskCustomField!!.label)
                    .add("data", value)
                    .add("job_id", activity.currentTask!!.job_id)
                    .add("row", itemPosition)
                    .add("col", headPosition)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build()
            val apiInterface: ApiInterface = RestClient.getApiInterface(activity)
            apiInterface.updateTableFields(params.map)
                    .enqueue(SaveActionResolver(this, itemPosition, headPosition, value, currentState, activity, (false), true))
        }
    }

    /**
     * Writes value into the activity's table at the given row and column and stores it as JSON in
     * the current custom field. It then puts that field back into the task's field list and saves
     * the task to Realm.
     */
    fun updateDatabase(value: String, itemPosition: Int, headPosition: Int) {
        event = Constants.ActionEvent.SUCCESSFUL
        val customField: CustomField? = activity.currentTaskCustomField
        try {
            val subTasks: TableData = activity.getSubTasks()
            val body: BodyList = subTasks.body[itemPosition] as BodyList
            body[headPosition].setVal(value)
            customField!!.fleet_data = Gson().toJson(subTasks)
            Log.e(TAG, "performSaveAction: $subTasks")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even when the write above failed, so a failed write still counts as finished.
        hitCount--
        val customFieldList: ArrayList<CustomField> = activity.currentTask!!.fields.custom_field
        // Replaces only the first field whose label matches; if none match, the list is left
        // unchanged but the task is still saved.
        for (i in customFieldList.indices) {
            val label = customFieldList[i]!!.label
            if (label == customField!!.label) {
                customFieldList[i] = customField
                Log.e(TAG, "CustomField Changed")
                break
            }
        }
        RealmOperations.updateRealmDatabase(activity, activity.currentTask)
    }

    /**
     * True while any save started by performSaveAction has not reached updateDatabase.
     */
    val status: Boolean
        get() = hitCount > 0

    /**
     * Returns the first column whose head type equals "status", ignoring case. For head types
     * text, status, number it returns 1. With no status column it returns 0, so clicks would write
     * into the first cell. Unlike binding, the type is compared without Utils.assign.
     */
    private fun getStatusPosition(bodies: List<Body>): Int {
        var statusPosition = 0
        for (i in bodies.indices) {
            if (head[i].type.equals("status", ignoreCase = true)) {
                statusPosition = i
                break
            }
        }
        return statusPosition
    }
}
