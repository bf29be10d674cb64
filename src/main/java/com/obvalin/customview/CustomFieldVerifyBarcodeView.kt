/*
 * Shows the expected barcodes of one custom field and lets the user scan codes to mark matching
 * entries verified. render reads the expected entries from the field's JSON, builds the list and
 * scan button, and sets the status event. A scan string passed to verifyBarCodeAndUpdate marks the
 * matching entry. The change is then either cached locally for a later sync or sent to the server.
 * The entry's old values are kept in revertPendingVerification so a failed request can undo it.
 * The adapter is built on multiBarcodeList and refreshed with notifyDataSetChanged once a change
 * is kept.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.R
import com.obvalin.activities.CustomScannerActivity
import com.obvalin.activities.EditTaskActivity
import com.obvalin.adapter.VerifyBarcodeAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.verifybarcode.Datum
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * Works as a CustomField.Listener: render attaches itself to the field, getStatus reports event,
 * and getItemView and getView return the inflated row and this object. activity is set only when
 * the listener is an Activity, yet later calls use activity!!.
 */
class CustomFieldVerifyBarcodeView(customViewListener: CustomViewListener) : CustomField.Listener {
    private val TAG = this.javaClass.simpleName
    private val view: View
    val task: Task?
    internal var customField: CustomField? = null
    private val rvVerifyBarcode: RecyclerView
    private val scanBarCodeIV: ImageView
    private val tvCustomFieldLabel: TextView
    val tvRequired: TextView
    internal var activity: Activity? = null
    private val customViewListener: CustomViewListener
    val isEditTask: Boolean
    internal var verifyBarcodeAdapter: VerifyBarcodeAdapter? = null
    private var multiBarcodeList: ArrayList<Datum>? = ArrayList()
    /**
     * Undo for the latest verification, which restores that entry's previous fleetData and
     * isVerified. It is set in verifyBarCodeAndUpdate, then run and cleared when the server update
     * fails.
     */
    private var revertPendingVerification: (() -> Unit)? = null

    /**
     * NONE while an editable field has no value; SUCCESSFUL once it has one or when it is not
     * editable. getStatus reads it.
     */
    private var event: Constants.ActionEvent? = null

    init {
        if (customViewListener is Activity)
            this.activity = customViewListener
        task = customViewListener.currentTask
        this.customViewListener = customViewListener
        this.isEditTask = customViewListener is EditTaskActivity
        // Inflating with a null parent leaves the root's layout params to whatever container later
        // adds the view.
        view = LayoutInflater.from(this.activity).inflate(R.layout.layout_custom_field_verify_barcode, null)
        this.rvVerifyBarcode = view.findViewById(R.id.rvVerifyBarcode)
        this.scanBarCodeIV = view.findViewById(R.id.scanBarCodeIV)
        this.tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        this.tvRequired = view.findViewById(R.id.tvRequired)
    }

    override fun render(instance: CustomField): View {
        this.customField = instance
        instance.listener = this

        tvCustomFieldLabel.text = instance.getLabelName(activity)
        // Only whether this combined value is empty matters below: it picks NONE or SUCCESSFUL for
        // editable fields.
        val assignData = Utils.assign(Utils.assign(this.customField!!.fleet_data, this.customField!!.data), this.customField!!.updatedValue)

        renderMultipleBarCodeForVerify()

        if (!task!!.isEditable(customField, isEditTask)) {
            event = Constants.ActionEvent.SUCCESSFUL
        } else {
            event = if (assignData.isEmpty())
                Constants.ActionEvent.NONE
            else Constants.ActionEvent.SUCCESSFUL
        }

        tvRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        return view
    }

    override fun getStatus(): Constants.ActionEvent? {
        return event
    }

    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * Method to render multiple barcode if required
     */
    private fun renderMultipleBarCodeForVerify() {
        rvVerifyBarcode.visibility = View.VISIBLE
        val gson = Gson()
        val type = object : TypeToken<List<Datum>>() {

        }.type

        // fleet_data wins whenever it is non-empty, even if it is not valid JSON. In that case
        // data is not consulted and the list stays as it was, which is empty on the first render.
        if (!Utils.isEmpty(customField!!.fleet_data)) {
            if (Utils.isJSONValid(customField!!.fleet_data)) {
                try {
                    // Gson builds the list through the TypeToken. A parse error keeps the previous
                    // list, and a JSON null result becomes an empty list at the null check further
                    // down.
                    multiBarcodeList = gson.fromJson<ArrayList<Datum>>(customField!!.fleet_data, type)
                } catch (e: Exception) {
                    // keep the current list when parsing fails
                }
            }

        } else if (!Utils.isEmpty(customField!!.data) && Utils.isJSONValid(customField!!.data)) {
            try {
                multiBarcodeList = gson.fromJson<ArrayList<Datum>>(customField!!.data, type)
            } catch (e: Exception) {
                // keep the current list when parsing fails
            }

        }


        // A click records the request code and this field on the listener, then starts the ZXing
        // scanner. The scanner uses CustomScannerActivity, unlocked orientation and the same
        // request code.
        scanBarCodeIV.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!Utils.isClickable()) return
                customViewListener.setBarcodeRequestCode(Codes.Request.VERIFY_BARCODE_REQUEST)
                customViewListener.setCustomFieldPosition(customField!!)
                IntentIntegrator(activity).setRequestCode(Codes.Request.VERIFY_BARCODE_REQUEST).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity::class.java).initiateScan()
            }
        })
        scanBarCodeIV.isEnabled = task!!.isEditable(customField, isEditTask)
        // The scan button shows only when data is valid JSON. Its icon is a camera when the field
        // is editable and a lock otherwise, matching the isEnabled check above.
        if (Utils.isJSONValid(customField!!.data))
            scanBarCodeIV.setImageResource(if (task.isEditable(customField, isEditTask)) R.drawable.ic_barcode_camera else R.drawable.ic_icon_lock_field)
        else
            scanBarCodeIV.visibility = View.GONE


        rvVerifyBarcode.layoutManager = LinearLayoutManager(activity)
        if (multiBarcodeList == null) multiBarcodeList = ArrayList()
        verifyBarcodeAdapter = VerifyBarcodeAdapter(activity!!, multiBarcodeList!!)
        rvVerifyBarcode.adapter = verifyBarcodeAdapter
    }

    /**
     * Compares result with each entry's data, ignoring case, so a scan of "ab12" matches an entry
     * "AB12". The first match that is not yet verified gets fleetData set to the scan and
     * isVerified set to 1, and is then saved. Matches already verified are skipped but noted: with
     * no unverified match left the user sees the already-verified message, and with no match at
     * all the could-not-read message. An empty or null list ignores the scan.
     */
    fun verifyBarCodeAndUpdate(result: String) {
        if (Utils.isEmpty(multiBarcodeList)) return
        var flag = false
        var isAlreadyScanned = false
        for (i in multiBarcodeList!!.indices) {
            if (multiBarcodeList!![i]!!.data.equals(result, ignoreCase = true)) {
                if (multiBarcodeList!![i]!!.isVerified != 1) {
                    val datum = multiBarcodeList!![i]!!
                    val previousFleetData = datum.fleetData
                    val previousVerified = datum.isVerified
                    // Captures the old values before they are overwritten, so a failed server call
                    // can restore this one entry.
                    revertPendingVerification = {
                        datum.fleetData = previousFleetData
                        datum.isVerified = previousVerified
                    }
                    multiBarcodeList!![i]!!.fleetData = result
                    multiBarcodeList!![i]!!.isVerified = 1
                    flag = true
                    break
                } else {
                    isAlreadyScanned = true
                }
            }
        }
        if (flag) {
            updateCustomField()
        } else if (isAlreadyScanned)
            Utils.snackBar(activity!!, activity!!.getString(R.string.already_verified), Codes.SnackBarType.ERROR)
        else
            Utils.snackBar(activity!!, activity!!.getString(R.string.could_not_read_barcode), Codes.SnackBarType.ERROR)
    }

    /**
     * Serializes the whole list once. The same string is stored in fleet_data, and its parsed
     * JsonArray is sent as the field value.
     */
    private fun updateCustomField() {
        val parseData = Gson().toJson(multiBarcodeList)
        val jsonArray = JsonParser().parse(parseData) as JsonArray

        // When caching is required the request is skipped and the list is saved locally only,
        // flagged for a later sync.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCustomFieldAndUpdateDb(parseData)
            return
        }

        // Field-level params come from getParamsAccordingToLevel, and then the access token, job
        // id and current coordinates are added.
        val params = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), jsonArray)
        params.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))

        val apiInterface = RestClient.getApiInterface(activity)

        val call = apiInterface.updateCustomFields(params.build().map)
        call.enqueue(object : ResponseResolver<CommonResponse>(activity, true, true) {
            // On success the list is redrawn and fleet_data and the stored task are updated.
            // needsUpdate and needsSync are left as they were, unlike on the cached path.
            override fun success(commonResponse: CommonResponse) {
                if (verifyBarcodeAdapter != null)
                    verifyBarcodeAdapter!!.notifyDataSetChanged()
                customField!!.fleet_data = parseData
                RealmOperations.updateTaskIfExist(activity!!, task)
                tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE

            }

            override fun failure(error: APIError<*>?) {
                // Restores the entry changed by the latest scan and clears the undo so that it
                // cannot run twice.
                revertPendingVerification?.invoke()
                revertPendingVerification = null
                val errorMessage = if (error != null) error.message else ""
                Log.e("--->>>", errorMessage)
                tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            }
        })
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Local-only save: needsSync true and needsUpdate false flag the field for a later upload.
     * updatedTimestamp records the change as a UTC ISO-8601 time with milliseconds, and the task
     * is written with updateRealmDatabase rather than updateTaskIfExist.
     */
    private fun updateCustomFieldAndUpdateDb(parseData: String) {
        if (verifyBarcodeAdapter != null)
            verifyBarcodeAdapter!!.notifyDataSetChanged()
        customField!!.fleet_data = parseData
        customField!!.needsUpdate = false
        customField!!.needsSync = true
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        RealmOperations.updateRealmDatabase(activity!!, task)
    }

    override fun getView(): Any? {
        return this
    }
}
