/*
 * Builds a batch of task stops on one screen and submits them to the server in one create-task
 * request. The flow depends on fleetInfo.layoutType: appointment and FOS layouts go straight to a
 * details form, while the other layouts first offer a choice between pickup and delivery. Each
 * saved form becomes a TaskCreated in createdTaskList, which notifyAdapter shows in a review list.
 * createArray then turns that list into JSON arrays for apiCreateTask. Start and end times share
 * one set of date fields selected by isStartDate, and a date pick is always followed by a time
 * pick. YoYo animations switch between the options, entry and review layouts, and their end
 * callbacks decide which layout comes next.
 */
package com.obvalin.activities

import android.animation.Animator
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.maps.model.LatLng
import com.obvalin.R
import com.obvalin.activities.addNewTask.GetAddress
import com.obvalin.adapter.CreatedTasksListAdapter
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.fragment.picker.TimePickerFragment
import com.obvalin.location.LocationUtils
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.FleetInfo
import com.obvalin.model.TaskCreated
import com.obvalin.plugin.DividerView
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.apis.ApiCallBack

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import javax.net.ssl.SSLContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity is its own listener for clicks, date and time picks, and template item selection.
 * Each callback must therefore check which view it is serving, or which field set (start or end)
 * it should write.
 */
class CreateTaskActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener {
    private val TAG = CreateTaskActivity::class.java.name
    /**
     * View ids are kept as fields so onClick can match them in its when branches. The same ids are
     * also used to look the views up.
     */
    private val iPickup = R.id.btnPickup
    private val iDelivery = R.id.btnDelivery
    private val iDelete = R.id.llDelete
    private val iClose = R.id.llClose
    private val iSaveDetails = R.id.btnSaveDetails
    private val iStartDate = R.id.llStartTime
    private val iEndDate = R.id.llEndTime
    private val iAddress = R.id.llAddress
    private val iAddPickupPoint = R.id.llAddPickupPoint
    private val iAddDeliveryPoint = R.id.llAddDeliveryPoint
    private val iCreateOrder = R.id.btnCreateOrder
    /**
     * Views bound in initView. They are lateinit, so initView must run before any method that
     * touches them, which is why onCreate calls it before setting texts and listeners.
     */
    private lateinit var imgClose: ImageView
    private lateinit var tvHeading: TextView
    private lateinit var layoutEnterTaskDetails: View
    private lateinit var layoutReviewDetails: View
    private lateinit var llCreateUnassignedTask: LinearLayout
    private lateinit var btnPickup: Button
    private lateinit var btnDelivery: Button
    private lateinit var rdBtnAutoAssign: RadioButton
    private lateinit var rdBtnAssignToSelf: RadioButton
    private lateinit var btnSaveDetails: Button
    private lateinit var etDescription: MaterialEditText
    private lateinit var metPhone: MaterialEditText
    private lateinit var metEmail: MaterialEditText
    private lateinit var metUserName: MaterialEditText
    private lateinit var metDate: MaterialEditText
    private lateinit var metEndTime: MaterialEditText
    private lateinit var llEndDate: LinearLayout
    private lateinit var llAddress: LinearLayout
    private lateinit var metAddress: MaterialEditText
    private lateinit var relTemplateParent: RelativeLayout
    private lateinit var etTemplate: MaterialEditText
    private lateinit var llPickupDeliveryOptions: LinearLayout
    private lateinit var llAddPickupPoint: LinearLayout
    private lateinit var llAddDeliveryPoint: LinearLayout
    private lateinit var llDelete: LinearLayout
    private lateinit var tvAddDeliveryPoint: TextView
    private lateinit var taskConnector: DividerView
    /**
     * Nullable because it is only looked up inside render's delayed callback, after onCreate has
     * returned.
     */
    private var rvTasks: RecyclerView? = null
    /**
     * Resolved by getBundleExtras. In pickup/delivery flows showEnterDetailsUI also rewrites its
     * layout type, so later reads reflect the stop kind chosen last.
     */
    private var fleetInfo: FleetInfo? = null
    /**
     * Start date and time parts. Month is 0-based as in Calendar, and a minute of -1 means no time
     * has been set yet; showTimePicker checks this before presetting the picker.
     */
    private var hour = 0
    private var minute = -1
    private var day = 0
    private var month = 0
    private var year = 0
    /**
     * End date and time parts, with the same ranges and the same -1 meaning as the start fields.
     * Only appointment and FOS layouts fill them in resetDateTime.
     */
    private var endHour = 0
    private var endMinute = -1
    private var endDay = 0
    private var endMonth = 0
    private var endYear = 0
    /**
     * Both hold "yyyy-MM-dd HH:mm:ss" strings written by setDateTimeText and copied into each
     * saved task.
     */
    private var endDate: String? = null
    private var startDate: String? = null
    /**
     * Coordinates for the current form, taken from the last known location or from the address
     * picker result, and copied into each saved task.
     */
    private var latlng: LatLng? = null
    /**
     * Filled by createArray and sent by apiCreateTask. Pickup/delivery layouts fill the first two
     * and appointment and FOS layouts fill the third; the arrays that are not filled keep their
     * previous value.
     */
    var pickpups: JSONArray? = null
    var deliveries: JSONArray? = null
    var appointments: JSONArray? = null
    /**
     * Stops saved so far, in entry order. The adapter holds this same list, so changes made here
     * show up after notifyDataSetChanged.
     */
    private val createdTaskList: MutableList<TaskCreated> = ArrayList()
    /**
     * Non-null while an existing stop is being edited. saveDetails then updates that stop in place
     * instead of adding a new one, and notifyAdapter clears this field.
     */
    private var editableTask: TaskCreated? = null
    private var createdTasksListAdapter: CreatedTasksListAdapter? = null
    /**
     * Selects whether the date and time callbacks write the start fields or the end fields. It is
     * set by onClick before the date picker opens and by resetDateTime.
     */
    private var isStartDate = false
    private var mLocale: Locale? = null
    /**
     * Assigned only when the template request returns a non-empty list. Until then the template
     * views are disabled, so the click and selection paths that read it are not reached.
     */
    private lateinit var templatesArray: Array<String>
    /**
     * Order matters here. fleetInfo is resolved first because render reads it, and the views are
     * bound before labels, strings, listeners and access control use them. render defers the rest
     * of the setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_task)
        getBundleExtras(savedInstanceState)
        initView()
        setFloatingLabelText()
        setStrings()
        setOnClickListener()
        setAccessControl()
        render()
        val sslcontext = SSLContext.getDefault()
        val factory = sslcontext.socketFactory
        val allowedSuites = factory.defaultCipherSuites
    }

    /**
     * Registers both each container and the edit field inside it, so onClick maps both ids to the
     * same action.
     */
    private fun setOnClickListener() {
        val views: Array<View?> = arrayOf<View?>(
                btnPickup,
                btnDelivery,
                findViewById(iClose),
                btnSaveDetails,
                findViewById(iStartDate),
                metDate,
                llEndDate,
                metEndTime,
                llAddress,
                metAddress,
                llAddDeliveryPoint,
                llAddPickupPoint,
                relTemplateParent,
                etTemplate,
                findViewById(iCreateOrder),
                llDelete
        )
        Utils.setOnClickListener(this, *views)
    }

    /**
     * Saved state wins over the launch intent, so a recreated screen keeps the fleetInfo it stored
     * in onSaveInstanceState. The app-wide AppManager value is the last fallback.
     */
    private fun getBundleExtras(savedInstanceState: Bundle?) {
        val bundle = savedInstanceState ?: intent.extras
        if (bundle != null) fleetInfo = bundle.getParcelable(FleetInfo::class.java.name)
        if (fleetInfo == null) fleetInfo = appManager.fleetInfo
    }

    private fun initView() {
        // In English the heading is built from the add_new string plus appManager.callTaskas;
        // other languages use one fixed string. showPickupDeliveryOptions and showReviewTaskLayout
        // rebuild the same heading.
        val textHeader =
            if (appManager.isEnglishLanguage(this)) Restring.getString(this, R.string.add_new) + " " + appManager.callTaskas(
                this
            ) else Restring.getString(this, R.string.add_new_task)
        tvHeading = findViewById(R.id.tvHeading)
        tvHeading.text = textHeader
        imgClose = findViewById(R.id.imgClose)
        llDelete = findViewById(iDelete)
        llPickupDeliveryOptions = findViewById(R.id.llPickupDeliveryOptions)
        layoutEnterTaskDetails = findViewById(R.id.layoutEnterDetails)
        btnPickup = findViewById(iPickup)
        btnDelivery = findViewById(iDelivery)
        etDescription = findViewById(R.id.metDescription)
        Utils.blockCharacter(etDescription)
        metPhone = findViewById(R.id.metPhone)
        metEmail = findViewById(R.id.metEmail)
        metUserName = findViewById(R.id.metUserName)
        metDate = findViewById(R.id.metDate)
        metEndTime = findViewById(R.id.metEndTime)
        llEndDate = findViewById(iEndDate)
        llAddress = findViewById(iAddress)
        metAddress = findViewById(R.id.metAddress)
        relTemplateParent = findViewById(R.id.relTemplateParent)
        etTemplate = findViewById(R.id.et_template)
        llAddPickupPoint = findViewById(iAddPickupPoint)
        llAddDeliveryPoint = findViewById(iAddDeliveryPoint)
        tvAddDeliveryPoint = findViewById(R.id.tvAddDeliveryPoint)
        taskConnector = findViewById(R.id.taskConnector)
        // Locale used by setDateTimeText and editTask to format dates for display.
        mLocale = Dependencies.getLocale(this)
        btnSaveDetails = findViewById(iSaveDetails)
        layoutReviewDetails = findViewById(R.id.layoutReviewDetails)
        llCreateUnassignedTask = findViewById(R.id.llCreateUnassignedTask)
        rdBtnAutoAssign = findViewById(R.id.rdBtnAutoAssign)
        rdBtnAssignToSelf = findViewById(R.id.rdBtnAssignToSelf)
    }

    /**
     * The same AccessControl check gates the auto_assign parameter in apiCreateTask, so the radio
     * choice only counts when it is visible.
     */
    private fun setAccessControl() {
        llCreateUnassignedTask.visibility =
            if (AccessControl.isCreateUnassignedTask(this)) View.VISIBLE else View.GONE
    }

    private fun setStrings() {
        btnPickup.text = Restring.getString(this, R.string.pickup)
        btnDelivery.text = Restring.getString(this, R.string.delivery_text)
        rdBtnAutoAssign.text = Restring.getString(this, R.string.send_to_others)
        rdBtnAssignToSelf.text = Restring.getString(this, R.string.assign_to_self)
        findViewById<TextView>(R.id.tvAddAnotherPickup).text =
            Restring.getString(this, R.string.add_another_pickup_point)
        findViewById<Button>(iCreateOrder).text = Restring.getString(this, R.string.create_order)
    }

    /**
     * Sets both the floating label and the hint. The address hint says the address is being
     * fetched because resetAddress fills that field asynchronously.
     */
    private fun setFloatingLabelText() {
        etDescription.setFloatingLabelText(Restring.getString(this, R.string.enter_description))
        metPhone.setFloatingLabelText(Restring.getString(this, R.string.phone))
        metEmail.setFloatingLabelText(Restring.getString(this, R.string.email))
        metUserName.setFloatingLabelText(Restring.getString(this, R.string.name))
        metDate.setFloatingLabelText(Restring.getString(this, R.string.start_time))
        metEndTime.setFloatingLabelText(Restring.getString(this, R.string.end_time))
        metAddress.setFloatingLabelText(Restring.getString(this, R.string.address))
        etTemplate.setFloatingLabelText(Restring.getString(this, R.string.template))
        etDescription.hint = Restring.getString(this, R.string.enter_description)
        metPhone.hint = Restring.getString(this, R.string.phone)
        metEmail.hint = Restring.getString(this, R.string.email)
        metUserName.hint = Restring.getString(this, R.string.name)
        metDate.hint = Restring.getString(this, R.string.start_time)
        metEndTime.hint = Restring.getString(this, R.string.end_time)
        metAddress.hint = Restring.getString(this, R.string.fetching_address)
        etTemplate.hint = Restring.getString(this, R.string.template)
    }

    /**
     * Runs after a 100 ms delay on the main thread's Handler. It picks the first screen, then
     * loads the address, the templates and the default times.
     */
    private fun render() {
        Handler().postDelayed({
            rvTasks = findViewById(R.id.rvTasks)
            rvTasks?.layoutManager = LinearLayoutManager(this@CreateTaskActivity, LinearLayoutManager.VERTICAL, false)
            rvTasks?.isNestedScrollingEnabled = false
            // Layout types 1 (appointment) and 2 (field workforce) skip the pickup/delivery choice
            if (fleetInfo!!.layoutType == Constants.AddNewTaskLayoutType.APPOINTMENT || fleetInfo!!.layoutType == Constants.AddNewTaskLayoutType.FOS) {
                showEnterDetailsUI(false)
            } else {
                showPickupDeliveryOptions()
            }
            resetAddress()
            apiGetTemplates()
            resetDateTime()
        }, 100)
    }

    /**
     * Takes the last known coordinates and asks MapUtils for a readable address. Only success
     * writes the field, so a failure leaves the fetching hint or the previous text in place.
     */
    private fun resetAddress() {
        latlng = LocationUtils.getLastLatLng(this@CreateTaskActivity)
        MapUtils.getGAPIAddress(this, latlng!!, object : ApiCallBack<String> {
            override fun onDataObtained(addressData: String) {
                metAddress.setText(addressData)
            }

            override fun onFailure(message: String?) {}
        })
    }

    /**
     * Defaults the start to now plus 15 minutes and, for appointment and FOS layouts, the end to
     * 30 minutes after that; at 10:50 the start becomes 11:05 and the end 11:35. isStartDate is
     * flipped before each setDateTimeText call so the right field set is formatted. It ends up
     * false for those two layouts and true for the others.
     */
    private fun resetDateTime() {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MINUTE, 15)
        year = calendar[Calendar.YEAR]
        month = calendar[Calendar.MONTH]
        day = calendar[Calendar.DAY_OF_MONTH]
        hour = calendar[Calendar.HOUR_OF_DAY]
        minute = calendar[Calendar.MINUTE]
        isStartDate = true
        setDateTimeText()
        if (fleetInfo!!.layoutType == Constants.AddNewTaskLayoutType.APPOINTMENT || fleetInfo!!.layoutType == Constants.AddNewTaskLayoutType.FOS) {
            llEndDate.visibility = View.VISIBLE
            calendar.add(Calendar.MINUTE, 30)
            endYear = calendar[Calendar.YEAR]
            endMonth = calendar[Calendar.MONTH]
            endDay = calendar[Calendar.DAY_OF_MONTH]
            endHour = calendar[Calendar.HOUR_OF_DAY]
            endMinute = calendar[Calendar.MINUTE]
            isStartDate = false
            setDateTimeText()
        }
    }

    /**
     * Animates the pickup/delivery choice into view. When the animation ends it restores the
     * add-new heading and the close icon that showEnterDetailsUI replaced with a back icon.
     */
    private fun showPickupDeliveryOptions() {
        YoYo.with(Techniques.BounceInUp).duration(300.toLong()).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                llPickupDeliveryOptions.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                val textHeader =
                    if (appManager.isEnglishLanguage(this@CreateTaskActivity)) Restring.getString(
                        this@CreateTaskActivity,
                        R.string.add_new
                    ) + " " + appManager.callTaskas(
                        this@CreateTaskActivity
                    ) else Restring.getString(this@CreateTaskActivity, R.string.add_new_task)
                tvHeading.text = textHeader
                imgClose.setBackgroundResource(R.drawable.ic_close_menu)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }).playOn(llPickupDeliveryOptions)
    }

    override fun onClick(v: View) {
        // Ignores the click when Utils.isClickable returns false, and hides the keyboard before
        // handling any view.
        if (!Utils.isClickable()) return
        Utils.hideSoftKeyboard(this, metDate)
        when (v.id) {
            iClose -> performBackAction()
            iDelete -> {
                // Removes the stop being edited. notifyAdapter then clears editableTask and moves
                // to the review list, or back to the first screen if the list is now empty.
                if (editableTask != null) createdTaskList.remove(editableTask!!)
                notifyAdapter()
            }
            iPickup -> openAddNewPointLayout(true)
            iDelivery -> openAddNewPointLayout(false)
            // The add buttons on the review list reopen the form, and the flag passed here becomes
            // the pickup/delivery choice for that form.
            iAddDeliveryPoint -> hideReviewTaskLayout(false)
            iAddPickupPoint -> hideReviewTaskLayout(true)
            iSaveDetails -> if (isValidDetails()) {
                saveDetails()
            }
            iCreateOrder -> createArray()
            // Start and end both open the date picker first. The flag set here decides which field
            // set onDateSet and onTimeSet write.
            iStartDate, R.id.metDate -> {
                isStartDate = true
                openDatePicker()
            }
            iEndDate, R.id.metEndTime -> {
                isStartDate = false
                openDatePicker()
            }
            R.id.et_template, R.id.relTemplateParent -> {
                // Hands the template list to the search screen; the chosen template comes back in
                // onActivityResult.
                val intent = Intent(this, SearchTemplateActivity::class.java)
                startActivityForResult(intent.putExtra("templates_array", templatesArray), Codes.Request.OPEN_SEARCH_TEMPLATE_ACTIVITY)
            }
            iAddress, R.id.metAddress -> {
                // The map key is checked on the app-wide FleetInfo. The address type below comes
                // from getFleetInfo, whose layout type showEnterDetailsUI may have set to the
                // chosen stop kind.
                val fleetInfo = AppManager.getInstance().fleetInfo
                val map = fleetInfo.map
                if (map != null && !Utils.isEmpty(map.googleKey)) {
                    val bundle = Bundle()
                    // Coordinates are passed only when a location is known. The current field text
                    // always goes along so the picker can start from it.
                    if (latlng != null) {
                        bundle.putDouble("obvalin_latitude", latlng!!.latitude)
                        bundle.putDouble("obvalin_longitude", latlng!!.longitude)
                    }
                    bundle.putString("address", Utils.get(metAddress))
                    // Layout types 0 and 3 pick up, 4 delivers
                    when (getFleetInfo()!!.layoutType) {
                        Constants.AddNewTaskLayoutType.PICKUP_DELIVERY, Constants.AddNewTaskLayoutType.PICKUP -> bundle.putString("address_type", "pickup")
                        Constants.AddNewTaskLayoutType.DELIVERY -> bundle.putString("address_type", "delivery")
                        else -> bundle.putString("address_type", "address")
                    }
                    Transition.transitForResult(this, GetAddress::class.java, Codes.Request.OPEN_GET_ADDRESS_ACTIVITY, bundle)
                } else {
                    Utils.snackBar(this, getString(R.string.google_map_key_is_empty))
                }
            }
        }
    }

    /**
     * Slides the review list away, then opens the entry form for a pickup (true) or a delivery
     * (false).
     */
    private fun hideReviewTaskLayout(isPick: Boolean) {
        YoYo.with(Techniques.SlideOutDown).duration(500.toLong()).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                layoutReviewDetails.visibility = View.GONE
                showEnterDetailsUI(isPick)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }).playOn(layoutReviewDetails)
    }

    private fun saveDetails() {
        // Appointment and FOS stops need an end strictly after the start. Equal times give
        // compareTo 0, so they are rejected with a message and the form stays open.
        when (getFleetInfo()!!.layoutType) {
            Constants.AddNewTaskLayoutType.APPOINTMENT, Constants.AddNewTaskLayoutType.FOS -> if (DateUtils.getInstance()
                    .getDate(startDate!!, this)
                    .compareTo(
                        DateUtils.getInstance().getDate(endDate!!, this)
                    ) >= 0
            ) {
                Utils.snackBar(this, Restring.getString(this, R.string.invalid_end_date), metDate, Codes.SnackBarType.MESSAGE)
                return
            }
        }
        // When editing, the existing object in createdTaskList is changed in place, so it is not
        // added again below.
        val task = if (editableTask != null) editableTask!! else TaskCreated()
        task.address = metAddress!!.text.toString()
        task.name = metUserName!!.text.toString()
        task.latlng = latlng
        task.phone = metPhone!!.text.toString()
        task.templateName = etTemplate!!.text.toString()
        task.description = etDescription.text.toString()
        // The task type comes from the current layout type, which showEnterDetailsUI set to pickup
        // or delivery in pickup/delivery flows.
        task.setTaskType(getFleetInfo()!!.layoutType)
        task.date = startDate
        task.endDate = endDate
        task.email = metEmail.text.toString()
        var iPickups = 0
        val taskType = task.taskType
        // Only new stops get a link status. The first stop in an empty list is FIRST_TASK, and a
        // delivery added after at least two pickups is LAST_TASK. For [pickup, pickup] plus a
        // delivery, the count reaches 2 on the second item and the delivery is marked. For
        // [pickup, delivery] plus a delivery, the count stays at 1 and nothing is set.
        if (editableTask == null) {
            if (createdTaskList.isEmpty()) {
                task.linkedLineStatus = Constants.TASK_LINKING_STATUS.FIRST_TASK.status
            }
            for (taskCreated in createdTaskList) {
                if (taskCreated.taskType == Constants.TaskType.PICK_UP) iPickups++
                if (iPickups >= 2 && taskType == Constants.TaskType.DELIVERY) {
                    task.linkedLineStatus = Constants.TASK_LINKING_STATUS.LAST_TASK.status
                    break
                }
            }
            createdTaskList.add(task)
        }
        // Runs for both new and edited stops, so the list redraws and the form resets either way.
        notifyAdapter()
    }

    /**
     * Refreshes the list and then the screen after any add, edit or delete. The type of the last
     * stop decides which add buttons show next.
     */
    private fun notifyAdapter() {
        editableTask = null
        if (createdTaskList.isNotEmpty()) {
            var iPickups = 0
            val taskType = createdTaskList[createdTaskList.size - 1].taskType
            when (taskType) {
                Constants.TaskType.PICK_UP -> {
                    llAddDeliveryPoint.visibility = View.VISIBLE
                    llAddPickupPoint.visibility = View.VISIBLE
                    tvAddDeliveryPoint.text = Restring.getString(this, R.string.add_delivery_point)
                }
                // After a delivery only more deliveries can follow, and none at all once two or
                // more pickups exist. [pickup, delivery] keeps the add-delivery button, while
                // [pickup, pickup, delivery] hides both buttons.
                Constants.TaskType.DELIVERY -> {
                    llAddPickupPoint.visibility = View.GONE
                    llAddDeliveryPoint.visibility = View.VISIBLE
                    tvAddDeliveryPoint.text =
                        Restring.getString(this, R.string.add_another_delivery_point)
                    for (taskCreated in createdTaskList) {
                        if (taskCreated.taskType == Constants.TaskType.PICK_UP) iPickups++
                        if (iPickups >= 2) {
                            llAddDeliveryPoint.visibility = View.GONE
                            break
                        }
                    }
                }
                Constants.TaskType.MOBILE_WORKFORCE -> {
                    llAddDeliveryPoint.visibility = View.VISIBLE
                    llAddPickupPoint.visibility = View.GONE
                    tvAddDeliveryPoint.text =
                        Restring.getString(this, R.string.add_another_appointment)
                }
                Constants.TaskType.APPOINTMENT -> {
                    llAddDeliveryPoint.visibility = View.VISIBLE
                    llAddPickupPoint.visibility = View.GONE
                    tvAddDeliveryPoint.text =
                        Restring.getString(this, R.string.add_another_appointment)
                }
                else -> {}
            }
        }
        // The adapter is created on the first save, because rvTasks is only found in render's
        // delayed callback.
        if (createdTasksListAdapter == null) setAdapter() else createdTasksListAdapter!!.notifyDataSetChanged()
        Log.i("createdTaskList", "" + createdTaskList)
        // An empty list sends the user back to the first screen; otherwise the review list is
        // shown. The form is then cleared and the delete button hidden for the next entry.
        hideEnterDetailsUI(createdTaskList.isEmpty())
        clearUI()
        llDelete.visibility = View.GONE
    }

    /**
     * Also resets the times to now plus 15 minutes and re-fetches the current address, so the next
     * stop starts from fresh defaults.
     */
    private fun clearUI() {
        etDescription!!.setText("")
        metPhone!!.setText("")
        metUserName!!.setText("")
        metEmail!!.setText("")
        etTemplate!!.setText("")
        resetDateTime()
        resetAddress()
    }

    /**
     * Checks phone, email and address in that order and stops at the first failure, marking that
     * field and focusing it. Name, description and template are not checked.
     */
    private fun isValidDetails(): Boolean {
        var phone = Utils.get(metPhone)
        // Keeps only digits and dots, so "+1 (555) 010-0000" becomes "15550100000". An empty
        // result skips phone validation, which makes the phone optional.
        phone = phone.replace("[^\\d.]".toRegex(), "")
        if (phone.length > 0) {
            var isValid = false
            try {
                isValid = Utils.isValidPhoneNumber(phone)
            } catch (e: Exception) {
                Log.e(TAG, "Validating Phone Number: $e")
            }
            if (!isValid) {
                Utils.setErrorOn(metPhone!!, Restring.getString(this, R.string.invalid_phone_number))
                metPhone!!.requestFocus()
                return false
            }
        }
        // Email is optional but must pass Utils.isEmailValid when present. The address is always
        // required.
        if (metEmail!!.text.toString().length > 0) {
            if (!Utils.isEmailValid(metEmail!!.text.toString())) {
                metEmail!!.error = Restring.getString(this, R.string.invalid_email)
                metEmail!!.requestFocus()
                return false
            }
        }
        if (metAddress!!.text.toString().isEmpty()) {
            metAddress!!.error = Restring.getString(this, R.string.required)
            metAddress!!.requestFocus()
            return false
        }
        return true
    }

    /**
     * Turns createdTaskList into JSON for apiCreateTask. Appointment and FOS layouts put every
     * stop into appointments with start_time and end_time. Other layouts split stops into pickups
     * and deliveries by task type, each with a single time field. Latitude and longitude are sent
     * as strings, or as empty strings when a stop has no coordinates.
     */
    private fun createArray() {
        try {
            when (getFleetInfo()!!.layoutType) {
                Constants.AddNewTaskLayoutType.APPOINTMENT, Constants.AddNewTaskLayoutType.FOS -> {
                    appointments = JSONArray()
                    for (task in createdTaskList) {
                        val jsonObjectA = JSONObject()
                        jsonObjectA.put("address", task.address)
                        jsonObjectA.put("name", task.name)
                        val latlng = task.latlng
                        jsonObjectA.put("latitude", (if (latlng != null) "" + latlng.latitude else ""))
                        jsonObjectA.put("longitude", (if (latlng != null) "" + latlng.longitude else ""))
                        jsonObjectA.put("phone", task.phone)
                        jsonObjectA.put("template_name", task.templateName)
                        jsonObjectA.put("description", task.description)
                        jsonObjectA.put("start_time", task.date)
                        jsonObjectA.put("end_time", task.endDate)
                        jsonObjectA.put("email", task.email)
                        appointments!!.put(jsonObjectA)
                    }
                }
                else -> {
                    pickpups = JSONArray()
                    deliveries = JSONArray()
                    for (task in createdTaskList) {
                        val jsonObjectA = JSONObject()
                        jsonObjectA.put("address", task.address)
                        jsonObjectA.put("name", task.name)
                        val latlng = task.latlng
                        jsonObjectA.put("latitude", (if (latlng != null) "" + latlng.latitude else ""))
                        jsonObjectA.put("longitude", (if (latlng != null) "" + latlng.longitude else ""))
                        jsonObjectA.put("phone", task.phone)
                        jsonObjectA.put("template_name", task.templateName)
                        jsonObjectA.put("description", task.description)
                        jsonObjectA.put("time", task.date)
                        jsonObjectA.put("email", task.email)
                        if (task.taskType == Constants.TaskType.PICK_UP) pickpups!!.put(jsonObjectA) else deliveries!!.put(
                            jsonObjectA
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even after an exception above, with whatever arrays had been built by then.
        apiCreateTask()
    }

    /**
     * Sends every array field, including null ones, together with the token, the fleet id and the
     * layout type. The layout type is read from fleetInfo, which may hold the pickup or delivery
     * type set by showEnterDetailsUI.
     */
    private fun apiCreateTask() {
        // Pickup (3) and delivery (4) layouts are sent as layout type 0
        val layoutType =
            if (fleetInfo!!.layoutType == Constants.AddNewTaskLayoutType.PICKUP || fleetInfo!!.layoutType == Constants.AddNewTaskLayoutType.DELIVERY) Constants.AddNewTaskLayoutType.PICKUP_DELIVERY else fleetInfo!!.layoutType
        val params = CommonParams.Builder()
                .add("pickups", pickpups)
                .add("deliveries", deliveries)
                .add("appointments", appointments)
                .add("access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", getFleetInfo()!!.fleet_id)
                .add("layout_type", layoutType)
        // auto_assign is added only when the user may create unassigned tasks and has chosen the
        // auto-assign option; otherwise the parameter is omitted.
        if (AccessControl.isCreateUnassignedTask(this)) {
            if (rdBtnAutoAssign.isChecked) {
                params.add("auto_assign", 1)
            }
        }
        RestClient.getApiInterface(this).createTask(params.build().map)
                .enqueue(object : ResponseResolver<CommonResponse?>(this, true, true) {
                    // On success the caller gets RESULT_OK with reload_tasks_list set to true, and
                    // then the screen closes.
                    override fun success(createTaskResponse: CommonResponse?) {
                        appManager.logFirebaseEvent("create_task_created")
                        val bundle = Bundle()
                        bundle.putBoolean("reload_tasks_list", true)
                        val intent = Intent()
                        intent.putExtras(bundle)
                        setResult(RESULT_OK, intent)
                        Transition.exit(this@CreateTaskActivity)
                    }

                    override fun failure(error: APIError<*>?) {}
                })
    }

    /**
     * Hides the pickup/delivery choice and, once that animation ends, opens the entry form for the
     * chosen kind.
     */
    private fun openAddNewPointLayout(isPickup: Boolean) {
        YoYo.with(Techniques.SlideOutDown).duration(200.toLong()).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                llPickupDeliveryOptions.visibility = View.GONE
                showEnterDetailsUI(isPickup)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }).playOn(llPickupDeliveryOptions)
    }

    /**
     * Sets the heading and the save button text according to the layout and to whether a stop is
     * being edited. It then animates the entry form in with a back icon.
     */
    private fun showEnterDetailsUI(isPickup: Boolean) {
        when (getFleetInfo()!!.layoutType) {
            Constants.AddNewTaskLayoutType.APPOINTMENT
            -> {
                tvHeading.text =
                    Restring.getString(this, if (editableTask != null) R.string.edit_appointment else R.string.add_appointment)
                btnSaveDetails.text = Restring.getString(this, R.string.save_appointment)
            }
            Constants.AddNewTaskLayoutType.FOS
            -> {
                val textHeader =
                    Restring.getString(this, if (editableTask != null) R.string.edit_fos else R.string.add_fos)
                tvHeading.text = textHeader
                btnSaveDetails.text = Restring.getString(this, R.string.save_fos)
            }
            else
            -> {
                tvHeading.text = Restring.getString(
                        this,
                        if (editableTask != null) if (isPickup) R.string.edit_pickup_point else R.string.edit_delivery_point else if (isPickup) R.string.add_pickup_point else R.string.add_delivery_point
                )
                btnSaveDetails.text = Restring.getString(
                        this,
                        if (isPickup) R.string.save_pickup_point else R.string.save_delivery_point
                )
                metDate.setFloatingLabelText(Restring.getString(this, if (isPickup) R.string.pickup_before else R.string.deliver_before))
                // Rewrites the shared FleetInfo's layout type to pickup or delivery, stored as a
                // string. saveDetails, the address click, apiCreateTask and onSaveInstanceState
                // all read this value later.
                getFleetInfo()?.setLayoutType((if (isPickup) Constants.AddNewTaskLayoutType.PICKUP else Constants.AddNewTaskLayoutType.DELIVERY).toString())
            }
        }
        imgClose.setBackgroundResource(R.drawable.back)
        YoYo.with(Techniques.BounceInUp).duration(500.toLong()).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                layoutEnterTaskDetails.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }).playOn(layoutEnterTaskDetails)
    }

    /**
     * After the form slides out, isBack true returns to the layout's first screen and false shows
     * the review list.
     */
    private fun hideEnterDetailsUI(isBack: Boolean) {
        YoYo.with(Techniques.SlideOutDown).duration(500.toLong()).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                layoutEnterTaskDetails.visibility = View.GONE
                if (isBack) {
                    if (fleetInfo!!.layoutType == Constants.AddNewTaskLayoutType.APPOINTMENT || fleetInfo!!.layoutType == Constants.AddNewTaskLayoutType.FOS) {
                        showEnterDetailsUI(false)
                    } else {
                        showPickupDeliveryOptions()
                    }
                } else {
                    showReviewTaskLayout()
                }
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }).playOn(layoutEnterTaskDetails)
    }

    /**
     * Restores the add-new heading and the close icon, then shows the review list. The connector
     * between stops is hidden for appointment and FOS layouts.
     */
    private fun showReviewTaskLayout() {
        val textHeader =
            if (appManager.isEnglishLanguage(this)) Restring.getString(this, R.string.add_new) + " " + appManager.callTaskas(this) else Restring.getString(
                this, R.string.add_new_task
            )
        tvHeading.text = textHeader
        imgClose.setBackgroundResource(R.drawable.ic_close_menu)
        YoYo.with(Techniques.BounceInUp).duration(500.toLong()).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                layoutReviewDetails.visibility = View.VISIBLE
                taskConnector.visibility =
                        if (fleetInfo!!.layoutType == Constants.AddNewTaskLayoutType.APPOINTMENT || fleetInfo!!.layoutType == Constants.AddNewTaskLayoutType.FOS) View.GONE else View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }).playOn(layoutReviewDetails)
    }

    /**
     * Builds a Calendar from the selected field set. The four-index set call maps to
     * Calendar.set(year, month, day, hour, minute), and the seconds keep their current value. The
     * result is stored in the fixed server format and shown in the user's date and time format.
     */
    private fun setDateTimeText() {
        val calendar = Calendar.getInstance()
        if (isStartDate) {
            calendar[year, month, day, hour] = minute
            startDate = DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy-MM-dd HH:mm:ss")
            metDate.setText(
                    DateUtils.getInstance().parseDateAs(
                            startDate!!,
                            "yyyy-MM-dd HH:mm:ss",
                            Dependencies.getDateAndTimeFormat(this),
                            mLocale!!
                    )
            )
        } else {
            calendar[endYear, endMonth, endDay, endHour] = endMinute
            endDate = DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy-MM-dd HH:mm:ss")
            metEndTime.setText(
                    DateUtils.getInstance().parseDateAs(
                            endDate!!,
                            "yyyy-MM-dd HH:mm:ss",
                            Dependencies.getDateAndTimeFormat(this),
                            mLocale!!
                    )
            )
        }
    }

    /**
     * Returns the field when it is set. Otherwise it reads the intent extra or AppManager on each
     * call, without storing the result.
     */
    private fun getFleetInfo(): FleetInfo? {
        var fleetInfo = fleetInfo
        if (fleetInfo == null) {
            fleetInfo = if (intent.extras != null) intent.extras!!.getParcelable(FleetInfo::class.java.name) else AppManager.getInstance().fleetInfo
        }
        return fleetInfo
    }

    /**
     * Past dates are blocked by a minimum of now. The picker is preset only when the chosen field
     * set holds a plausible date, so day 0 or year 0 leaves the picker's own default.
     */
    private fun openDatePicker() {
        val fragment = DatePickerFragment()
        fragment.setListener(this)
        fragment.setMinDate(System.currentTimeMillis())
        if (isStartDate) {
            if (day > 0 && month >= 0 && year > 0) {
                fragment.setDay(day)
                fragment.setMonth(month)
                fragment.setYear(year)
            }
        } else {
            if (endDay > 0 && endMonth >= 0 && endYear > 0) {
                fragment.setDay(endDay)
                fragment.setMonth(endMonth)
                fragment.setYear(endYear)
            }
        }
        fragment.show(supportFragmentManager, TAG)
    }

    /**
     * Uses the user's 12/24-hour setting. It presets the time only when hour and minute are
     * non-negative, so the initial minute of -1 leaves the picker's default.
     */
    private fun showTimePicker() {
        val fragment = TimePickerFragment()
        fragment.setIs24Format(Dependencies.is24HourFormat(this))
        fragment.setListener(this)
        if (isStartDate) {
            if (hour >= 0 && minute >= 0) {
                fragment.setHour(hour)
                fragment.setMinute(minute)
            }
        } else {
            if (endHour >= 0 && endMinute >= 0) {
                fragment.setHour(endHour)
                fragment.setMinute(endMinute)
            }
        }
        fragment.show(supportFragmentManager, TAG)
    }

    /**
     * Stores the date in the start or end set, then continues to the time picker only if the
     * dialog's picker view is still shown.
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        setDateVariables(year, monthOfYear, dayOfMonth)
        if (view.isShown) showTimePicker()
    }

    /**
     * The logs compare the picked values with the current time; Calendar.HOUR is the 12-hour
     * field. The picked time is then stored, and both the text field and the formatted string are
     * refreshed.
     */
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        val mcurrentTime = Calendar.getInstance()
        Log.i("Year", "==" + year + "===" + mcurrentTime[Calendar.YEAR])
        Log.i("month", "==" + month + "===" + mcurrentTime[Calendar.MONTH])
        Log.i("day", "==" + day + "===" + mcurrentTime[Calendar.DAY_OF_MONTH])
        Log.i("hour", "==" + hourOfDay + "===" + mcurrentTime[Calendar.HOUR])
        Log.i("minute", "==" + minute + "===" + mcurrentTime[Calendar.MINUTE])
        setTimeVariables(hourOfDay, minute)
        setDateTimeText()
    }

    /**
     * Routes to the start or end fields by isStartDate. The month stays 0-based, as the picker
     * gives it.
     */
    private fun setDateVariables(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        if (isStartDate) {
            this.year = year
            month = monthOfYear
            day = dayOfMonth
        } else {
            endYear = year
            endMonth = monthOfYear
            endDay = dayOfMonth
        }
    }

    private fun setTimeVariables(hour: Int, minute: Int) {
        if (isStartDate) {
            this.hour = hour
            this.minute = minute
        } else {
            endHour = hour
            endMinute = minute
        }
    }

    /**
     * Handles only RESULT_OK results. An address result replaces both the text and the
     * coordinates, and a missing selected_latlng extra sets latlng to null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(TAG, "onActivityResult: $requestCode")
        if (resultCode == RESULT_OK) {
            val bundle = data!!.extras
            when (requestCode) {
                Codes.Request.OPEN_GET_ADDRESS_ACTIVITY -> if (bundle != null) {
                    metAddress!!.setText(bundle.getString("selected_address"))
                    latlng = bundle.getParcelable("selected_latlng")
                }
                Codes.Request.OPEN_SEARCH_TEMPLATE_ACTIVITY -> if (bundle != null) {
                    etTemplate!!.setText(bundle.getString("selected_template"))
                }
            }
        }
    }

    override fun onNothingSelected(arg0: AdapterView<*>?) {}
    /**
     * Copies the selected entry from templatesArray by its position.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        etTemplate!!.setText(templatesArray[position])
    }

    /**
     * Disables the template views until the response arrives. Pickup and delivery layout types are
     * sent as the combined type, matching apiCreateTask.
     */
    private fun apiGetTemplates() {
        relTemplateParent.isEnabled = false
        etTemplate!!.isEnabled = false
        val layoutType = if (fleetInfo!!.layoutType == Constants.AddNewTaskLayoutType.PICKUP || fleetInfo!!.layoutType == Constants.AddNewTaskLayoutType.DELIVERY) Constants.AddNewTaskLayoutType.PICKUP_DELIVERY else fleetInfo!!.layoutType
        Log.i(TAG, "getFleet_id(): " + fleetInfo!!.fleet_id)
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", fleetInfo!!.fleet_id)
                .add("layout_type", layoutType)
                .build()
        RestClient.getApiInterface(this@CreateTaskActivity).getTemplates(params.map).enqueue(object : ResponseResolver<CommonResponse?>(this@CreateTaskActivity, false, false) {
            override fun success(commonResponse: CommonResponse?) {
                // The response is converted to a string array. A null result reaches
                // initializeTemplates the same way a failure does.
                initializeTemplates(commonResponse?.toResponseModel<Array<String>>(Array<String>::class.java) as Array<String>?)
            }

            override fun failure(error: APIError<*>?) {
                initializeTemplates(null)
            }
        })
    }

    /**
     * A non-empty list shows and enables the template picker and stores the list. An empty list or
     * a failure hides it, leaving templatesArray unassigned and the views disabled.
     */
    private fun initializeTemplates(templates: Array<String>?) {
        if (templates != null && templates.isNotEmpty()) {
            relTemplateParent.visibility = View.VISIBLE
            relTemplateParent.isEnabled = true
            etTemplate!!.isEnabled = true
            templatesArray = templates
        } else {
            relTemplateParent.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * On the entry form, back closes the screen at once if nothing is saved, or returns to the
     * review list if stops exist. On any other screen a dialog asks for confirmation before
     * discarding. Its message has the task_en word replaced by callTaskas, both in lower case.
     */
    private fun performBackAction() {
        if (layoutEnterTaskDetails.visibility == View.VISIBLE) {
            if (createdTaskList.isEmpty()) exit() else hideEnterDetailsUI(false)
        } else {
            OptionsDialog.Builder(this)
                .message(Restring.getString(this, R.string.are_you_sure_you_want_to_delete)
                    .replace(Restring.getString(this, R.string.task_en).lowercase(Locale.getDefault()), AppManager.getInstance().callTaskas(this).lowercase(Locale.getDefault())))
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        exit()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                })
                .build().show()
        }
    }

    /**
     * Closes with RESULT_OK but without reload_tasks_list, unlike a successful create.
     */
    private fun exit() {
        val bundle = Bundle()
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(RESULT_OK, intent)
        com.obvalin.utility.Transition.exit(this)
    }

    /**
     * The adapter gets createdTaskList itself, so later notifyDataSetChanged calls pick up list
     * changes. If construction fails, a parse_problem snackbar is shown instead.
     */
    private fun setAdapter() {
        try {
            createdTasksListAdapter = CreatedTasksListAdapter(this, createdTaskList)
            rvTasks!!.adapter = createdTasksListAdapter
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.snackBar(
                    this, Restring.getString(this, R.string.parse_problem), findViewById<View>(R.id.rlParent), Codes.SnackBarType.ERROR
            )
        }
    }

    /**
     * Sets editableTask before starting the transition, so that showEnterDetailsUI, which runs
     * when the review list finishes sliding out, shows the edit headings. The form is then filled
     * from the task. The delete button stays visible until notifyAdapter hides it again.
     */
    fun editTask(task: TaskCreated) {
        editableTask = task
        hideReviewTaskLayout(task.taskType == Constants.TaskType.PICK_UP)
        etDescription.setText(task.description)
        metPhone!!.setText(task.phone)
        metUserName!!.setText(task.name)
        metEmail!!.setText(task.email)
        if (task.date!!.length > 0) metDate!!.setText(
                DateUtils.getInstance().parseDateAs(
                        task.date!!,
                        "yyyy-MM-dd HH:mm:ss",
                        Dependencies.getDateAndTimeFormat(this),
                        mLocale!!
                )
        )
        metAddress!!.setText(task.address)
        // The end time is shown only when the task has one.
        if (!task.endDate.isNullOrEmpty()) metEndTime!!.setText(
                DateUtils.getInstance().parseDateAs(
                        task.endDate!!,
                        "yyyy-MM-dd HH:mm:ss",
                        Dependencies.getDateAndTimeFormat(this),
                        mLocale!!
                )
        )
        etTemplate!!.setText(task.templateName)
        llDelete.visibility = View.VISIBLE
    }

    /**
     * Stores the FleetInfo, including any layout type set by showEnterDetailsUI, under the key
     * getBundleExtras reads when the screen is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        super.onSaveInstanceState(outState)
    }
}
