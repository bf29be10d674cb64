/*
 * Edits the checklist stored in one custom field. The field, its task and an edit flag come from
 * saved state or from intent extras, the items are parsed from the field's JSON, and a
 * CheckListAdapter shows them. On back, unless the adapter reports an update in progress, the same
 * item list is turned back into JSON. It is stored in the field's data and the field is returned
 * with RESULT_OK. onSaveInstanceState writes the same three keys that init reads, so recreation
 * restores the screen's input.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.RescueMate.Driver.R
import com.google.gson.Gson
import com.obvalin.adapter.CheckListAdapter
import com.obvalin.appdata.Codes
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldCheckListItem
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.util.ArrayList

class CheckListActivity : BaseActivity(), View.OnClickListener {
    private val TAG = CheckListActivity::class.java.name
    private val iBack = R.id.llBack
    private lateinit var rvCheckList: RecyclerView
    /**
     * The same list object is handed to the adapter and later serialized in performBackAction; it
     * stays null if parsing failed.
     */
    private var checkListItems: ArrayList<CustomFieldCheckListItem>? = null
    private var isEditTask = false
    private var checkListAdapter: CheckListAdapter? = null
    var currentTaskCustomField: CustomField? = null
        private set
    var currentTask: Task? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_check_list)
        init(savedInstanceState)
    }

    override fun onClick(v: View) {
        if (v.id == iBack) {
            performBackAction()
        }
    }

    private fun init(savedInstanceState: Bundle?) {
        Log.e(TAG, "init")
        var bundle = savedInstanceState
        // Saved state takes precedence over the launch extras, so after recreation the values from
        // onSaveInstanceState are used.
        if (bundle == null) {
            bundle = intent.extras
        }
        if (bundle != null) {
            currentTaskCustomField = bundle.getParcelable(CustomField::class.java.name)
            currentTask = bundle.getParcelable(Task::class.java.name)
            isEditTask = bundle.getBoolean("is_edit_task")

        }
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        findViewById<View>(iBack).setOnClickListener(this)
        rvCheckList = findViewById(com.obvalin.R.id.rvCheckList)
        rvCheckList.layoutManager = LinearLayoutManager(this)
        setAdapter()
        // This requires a custom field in the bundle, because the !! throws when neither source
        // supplied one.
        tvTitle.text = currentTaskCustomField!!.getLabelName(this)
    }

    /**
     * method to perform back action and sending result to the calling activity
     */
    fun performBackAction() {
        if (checkListAdapter != null) {
            // While getStatus returns true, back is refused with a please-wait snackbar, and
            // neither the result nor the exit happens.
            if (checkListAdapter!!.getStatus()) {
                Utils.snackBar(this, getString(com.obvalin.R.string.please_wait_while_updating_data_text), findViewById(com.obvalin.R.id.rlParent), Codes.SnackBarType.MESSAGE)
                return
            }
        }
        // Serialization runs even when the list is null, but the field's data is only overwritten
        // when items exist. After a parse failure, the original data is returned unchanged.
        val formJson = Gson().toJson(checkListItems, CheckListActivityPerformBackActionCustomFieldData1().type).toString()
        if (checkListItems != null) currentTaskCustomField!!.data = formJson
        val intent = Intent()
        val bundle = Bundle()
        bundle.putParcelable(CustomField::class.java.name, currentTaskCustomField)
        Log.e(TAG, "CustomField Sent: $currentTaskCustomField")
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * method to set the adapter.
     */
    private fun setAdapter() {
        // Any parse exception is caught and shown as a parse-problem snackbar. The adapter then
        // stays null, so a later back press skips the busy check.
        try {
            checkListItems = getChecklist(currentTaskCustomField)
            if (checkListItems != null) {
                checkListAdapter = CheckListAdapter(this, checkListItems!!, isEditTask, currentTaskCustomField!!)
                rvCheckList.adapter = checkListAdapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.snackBar(this, getString(com.obvalin.R.string.parse_problem), findViewById(com.obvalin.R.id.rlParent), Codes.SnackBarType.ERROR)
        }
    }

    private fun getChecklist(customField: CustomField?): ArrayList<CustomFieldCheckListItem> {
        Log.e(TAG, "CustomField: $customField")
        Log.e(TAG, "CustomField Data: " + customField!!.data)
        // A null fleet_data or an empty one selects data as the source. For example, fleet_data ""
        // parses data, and fleet_data "[...]" parses fleet_data instead. The equalsIgnoreCase test
        // against "" only matches an empty string.
        return if (customField!!.fleet_data == null) {
            Gson().fromJson(customField!!.data, CheckListActivityGetChecklist1().type)
        } else if (customField!!.fleet_data.equals("", ignoreCase = true)) {
            Gson().fromJson(customField!!.data, CheckListActivityGetChecklist2().type)
        } else {
            Gson().fromJson(customField!!.fleet_data, CheckListActivityGetChecklist3().type)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys and types match the reads in init, which gives saved state precedence on
        // recreation.
        outState.putParcelable(Task::class.java.name, currentTask)
        outState.putParcelable(CustomField::class.java.name, currentTaskCustomField)
        outState.putBoolean("is_edit_task", isEditTask)
        super.onSaveInstanceState(outState)
    }
}
