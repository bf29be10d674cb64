/*
 * Shows one table-type custom field of a task as a list of rows, lets the user edit its cells,
 * checks the mandatory columns and saves the result. The table is parsed into subTasks from the
 * field's fleet_data when that is set, otherwise from its data, and the adapter is given the same
 * body list. Cell edits wait in each cell's updatedValue until sendData copies them into the cell
 * value. With is_edit_task set, save hands the field back to the caller; otherwise it goes to the
 * local Realm cache or to a network call, and `event` blocks leaving the screen while the update
 * runs.
 */
package com.obvalin.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.RescueMate.Driver.R
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.obvalin.adapter.TableItemsAdapter
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldTableValue
import com.obvalin.model.Task
import com.obvalin.model.subtask.TableData
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class TableItemsActivity: BaseActivity(), View.OnClickListener {

    /**
     * Both come from the intent extras or the saved state and are written back in
     * onSaveInstanceState; most methods use them with !!, so init must find both in the bundle.
     */
    internal var currentTask: Task? = null
    internal var currentTaskCustomField: CustomField? = null
    private var imgNoData: ImageView? = null
    private lateinit var rvCheckList: RecyclerView
    private var tableItemsAdapter: TableItemsAdapter? = null
    private lateinit var llBack: LinearLayout
    private lateinit var llEdit: LinearLayout
    private lateinit var llSave: LinearLayout
    private lateinit var llCancel: LinearLayout
    private var rlParent: RelativeLayout? = null
    /**
     * Parsed table shared with the adapter, so cell changes made here show once
     * notifyDataSetChanged is called.
     */
    private var subTasks: TableData? = null
    /**
     * When true, saving returns the edited field to the caller instead of persisting it here.
     */
    private var isEditTask: Boolean = false

    /**
     * Set to UPDATING when a save starts and to SUCCESSFUL in updateDatabase; performBackAction
     * refuses to leave while it is UPDATING.
     */
    internal var event: Constants.ActionEvent? = null
    private val TAG = TableItemsActivity::class.java.name

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(com.obvalin.R.layout.activity_check_list)
        init(savedInstanceState)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Edit enters edit mode and marks every cell editable; Cancel leaves edit mode but
            // clears the cells' editable flag only when isEditTask is false.
            iBack -> performBackAction()

            iEdit -> {
                appManager.logFirebaseEvent("custom_field_table_edit")
                toggleEditMode(true)
                toggleView(true)
            }
            iCancel -> {
                toggleEditMode(false)
                if (!isEditTask)
                    toggleView(false)
            }
            iSave -> {
                sendData()
            }
        }
    }

    private fun init(savedInstanceState: Bundle?) {
        Log.e(TAG, "init")
        // Saved state is read before the intent extras, so a recreated activity keeps the field as
        // edited, under the same three keys onSaveInstanceState writes.
        val bundle = savedInstanceState ?: intent.extras
        currentTaskCustomField = bundle!!.getParcelable(CustomField::class.java.name)
        currentTask = bundle.getParcelable(Task::class.java.name)
        isEditTask = bundle.getBoolean("is_edit_task")

        rlParent = findViewById(com.obvalin.R.id.rlParent)
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        llBack = findViewById(iBack)
        llCancel = findViewById(iCancel)
        llEdit = findViewById(iEdit)
        // Edit is offered only when the task reports the field editable and app_side is 3.
        llEdit.visibility = if (currentTask!!.isEditable(currentTaskCustomField, isEditTask) && currentTaskCustomField!!.app_side == 3) View.VISIBLE else View.GONE
        llSave = findViewById(iSave)

        rvCheckList = findViewById(com.obvalin.R.id.rvCheckList)
        rvCheckList.layoutManager = LinearLayoutManager(this)

        imgNoData = findViewById(com.obvalin.R.id.imgNoData)

        // Runs after rvCheckList and imgNoData are looked up, because it sets their visibility.
        setAdapter()
        tvTitle.text = currentTaskCustomField!!.getLabelName(this)
        Utils.setOnClickListener(this, llBack, llEdit, llSave, llCancel)
    }

    fun performBackAction() {
        appManager.logFirebaseEvent("custom_field_table_back")
        // Leaving is refused while the adapter's status is true or a save is UPDATING; otherwise
        // the current field, including any fleet_data written by a save, is returned as the
        // result.
        if (tableItemsAdapter?.status == true) {
            Utils.snackBar(this@TableItemsActivity, getString(com.obvalin.R.string.please_wait_while_updating_data_text), rlParent, Codes.SnackBarType.MESSAGE)
            return
        }
        if (event == Constants.ActionEvent.UPDATING) {
            Utils.snackBar(this@TableItemsActivity, getString(com.obvalin.R.string.please_wait_while_updating_data_text), rlParent, Codes.SnackBarType.MESSAGE)
            return
        }

        val data = Intent()
        val bundle = Bundle()
        bundle.putParcelable(CustomField::class.java.name, currentTaskCustomField)
        Log.e(TAG, "CustomField Sent: "+currentTaskCustomField)
        data.putExtras(bundle)
        setResult(RESULT_OK, data)

        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    private fun setAdapter() {
        try {
            subTasks = getSubTasks()
            // An empty body shows the no-data image on white and creates no adapter, so
            // tableItemsAdapter stays null and later calls reach it through ?. only. A JSON parse
            // error lands in the catch and shows a parse-problem snackbar.
            if (subTasks!!.body.size > 0) {
                rlParent!!.setBackgroundResource(com.obvalin.R.color.list_background)
                tableItemsAdapter = TableItemsAdapter(this, subTasks!!.body, subTasks!!.head, isEditTask)
                rvCheckList.adapter = tableItemsAdapter
                rvCheckList.visibility = View.VISIBLE
                imgNoData!!.visibility = View.GONE
            } else {
                rlParent!!.setBackgroundResource(com.obvalin.R.color.white)
                rvCheckList.visibility = View.GONE
                imgNoData!!.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.snackBar(this, getString(com.obvalin.R.string.parse_problem), rlParent, Codes.SnackBarType.ERROR)
        }

    }

    fun getCurrentTaskCustomField(): CustomField? {
        return currentTaskCustomField
    }

    fun getCurrentTask(): Task? {
        return currentTask
    }

    @Throws(Exception::class)
    fun getSubTasks(): TableData {
        Log.e(TAG, "CustomField: " + currentTaskCustomField)
        Log.e(TAG, "CustomField Data: " + currentTaskCustomField!!.data)
        // fleet_data wins only when it is non-null and non-empty. For example, fleet_data "" or
        // null means the table is read from data.
        val data: TableData = if (currentTaskCustomField!!.fleet_data == null) {
            Gson().fromJson(currentTaskCustomField!!.data, TableData::class.java)
        } else if (currentTaskCustomField!!.fleet_data.equals("", ignoreCase = true)) {
            Gson().fromJson(currentTaskCustomField!!.data, TableData::class.java)
        }else {
            Log.e(TAG, "CustomField fleet Data: " + currentTaskCustomField!!.fleet_data)
            Gson().fromJson(currentTaskCustomField!!.fleet_data, TableData::class.java)
        }
        return data
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(Task::class.java.name, currentTask)
        outState.putParcelable(CustomField::class.java.name, currentTaskCustomField)
        outState.putBoolean("is_edit_task", isEditTask)
        super.onSaveInstanceState(outState)
    }

    /**
     * Save and Cancel are shown exactly when Edit and Back are hidden, and the reverse.
     */
    internal fun toggleEditMode(edit: Boolean) {
        Utils.hideSoftKeyboard(this)
        llSave.visibility = if (edit) View.VISIBLE else View.GONE
        llCancel.visibility = if (edit) View.VISIBLE else View.GONE
        llEdit.visibility = if (edit) View.GONE else View.VISIBLE
        llBack.visibility = if (edit) View.GONE else View.VISIBLE
    }

    private fun sendData() {
        Utils.hideSoftKeyboard(this)
        // Each cell is locked, and `position` indexes the head column for that cell, starting
        // again at 0 for each row. A column counts as mandatory only when its head is both
        // mandatory and editable. A cell passes when its column is not mandatory, when its pending
        // updatedValue is non-empty, or when it has no pending value and its current value is
        // non-empty. For example, a mandatory editable column with updatedValue "" fails even if
        // the old value was filled.
        for (row in subTasks!!.body) {
            var position = 0
            for (cell in row) {
                cell.isEditable = false
                // Computed for every cell, but written into the cell only when updatedValue is
                // non-null; the pending value is then cleared.
                val message = Utils.assign(cell.updatedValue)
                val mandatory = if (subTasks!!.head[position].isMandatory) subTasks!!.head[position].isEditable else false
                if (!mandatory || if (cell.updatedValue == null) cell.getVal("").isNotEmpty() else cell.updatedValue.isNotEmpty()) {
                    if (cell.updatedValue != null) {
                        cell.setVal(message)
                        cell.updatedValue = null
                    }
                    position += 1
                } else {
                    // Stops at the first failing cell. Cells handled before it keep their
                    // committed values and stay locked.
                    Utils.snackBar(this@TableItemsActivity, getString(com.obvalin.R.string.please_fill_all_mandatory_fields), rlParent, Codes.SnackBarType.ERROR)
                    return
                }
            }
        }
        // The whole table (head and body) is stored as fleet_data before either branch, so
        // getSubTasks reads the edited table from now on.
        currentTaskCustomField!!.fleet_data = Gson().toJson(this.subTasks).toString()
        Log.i("body", "==" + Gson().toJson(this.subTasks!!.body))
        toggleEditMode(false)
        if (isEditTask) {
            val data = Intent()
            val bundle = Bundle()
            bundle.putParcelable(CustomField::class.java.name, currentTaskCustomField)
            data.putExtras(bundle)
            setResult(RESULT_OK, data)
            Transition.exit(this)
        } else {
            // Only the body rows go to the server or the cache as `data`.
            val message = Gson().toJson(this.subTasks!!.body)
            performSaveAction(message)
            tableItemsAdapter?.notifyDataSetChanged()
        }
    }

    internal fun toggleView(edit: Boolean) {
        for (row in subTasks!!.body) {
            for (cell in row) {
                cell.isEditable = edit
            }
        }
        tableItemsAdapter?.notifyDataSetChanged()
    }

    private fun performSaveAction(data: String) {
        event = Constants.ActionEvent.UPDATING
        // With caching required, the task is updated in Realm and the subtask change is recorded
        // locally, with no network call. updateDatabase moves event straight on to SUCCESSFUL.
        if (appManager.isCachingRequiredForTask(this)) {
            updateDatabase()
            RealmOperations.updateSubTask(this, currentTaskCustomField!!.label, currentTask!!.job_id, data, "", "");
            return
        }
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("custom_field_label", currentTaskCustomField!!.label)
                .add("data", data)
                .add("job_id", currentTask!!.job_id)
                .add("flag", 1)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        // On the network path, event stays UPDATING until the enqueued callback object handles the
        // response; it receives this activity and the sent data.
        apiInterface.updateTableFields(params.map).enqueue(TableItemsActivityPerformSaveActionClosure(this, data, this, false, true))
    }

    internal fun updateDatabase() {
        event = Constants.ActionEvent.SUCCESSFUL
        try {
            currentTaskCustomField!!.fleet_data = Gson().toJson(subTasks).toString()
            Log.e(TAG, "performSaveAction: "+subTasks)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The first custom field with the same label is replaced by the edited one, and then the
        // whole task is written to Realm. If no label matches, the task is saved with its field
        // list unchanged.
        val customFields = currentTask!!.fields.custom_field
        for (index in customFields.indices) {
            val customField = customFields[index]
            if (customField.label == currentTaskCustomField!!.label) {
                customFields[index] = currentTaskCustomField!!

                Log.e(TAG, "CustomField Changed")
                break
            }
        }
        RealmOperations.updateRealmDatabase(this@TableItemsActivity, currentTask!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == Codes.Request.OPEN_GET_ADDRESS_ACTIVITY) {
                // An address-picker result carries a row position, an address and a LatLng. The
                // first cell in that row whose head is "location" (ignoring case) is given JSON
                // with add, lat and lng. A missing address or LatLng becomes "". If data is null,
                // an empty map and position 0 are passed to the adapter.
                val customFieldData = LinkedTreeMap<String,String>()
                var position = 0
                if (data != null) {
                    val bundle = data.extras!!
                    position = bundle.getInt("position")
                    val address = bundle.getString("selected_address")
                    var lat: String = ""
                    var lng: String = ""
                    val loc = bundle.getParcelable<LatLng>("selected_latlng")
                    if (loc != null) {
                        lat = loc.latitude.toString()
                        lng = loc.longitude.toString()
                    }


                    for (i in 0 until subTasks!!.body[position].size) {
                        if (subTasks!!.body[position][i].head.equals("location",true)) {
                            // Loc Type
                            try {
                                if (address != null)
                                    customFieldData.put("add",address)
                                else
                                    customFieldData.put("add","")

                                customFieldData.put("lat",lat)
                                customFieldData.put("lng",lng)

                                val customField = CustomFieldTableValue(customFieldData.get("add"),customFieldData.get("lat"),customFieldData.get("lng"))
                                val value = Gson().toJson(customField,CustomFieldTableValue::class.java)
                                subTasks!!.body[position][i].setVal(value)
                                subTasks!!.body[position][i].loc = customFieldData.get("add");
                                break
                            } catch (e: Exception) {
                                // The value computed here is discarded, so a failure leaves the
                                // cell unchanged and the loop moves on to the next cell.
                                subTasks!!.body[position][i].getVal().toString()
                            }
                        }
                    }


                }
                tableItemsAdapter!!.updateAdapter(subTasks!!.body, customFieldData, position)
            }
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * View ids matched in onClick and used to find the header buttons; iBack is read from a
         * different R class than the other three.
         */
        private val iBack = R.id.llBack
        private val iEdit = com.obvalin.R.id.llEdit
        private val iSave = com.obvalin.R.id.llSave
        private val iCancel = com.obvalin.R.id.llCancel
    }
}
