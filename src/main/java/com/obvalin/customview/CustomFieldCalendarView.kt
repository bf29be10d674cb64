/*
 * Shows a task's date or date-time custom field as a tappable row and saves what the user picks.
 * render parses the stored value into year, month, day, hour and minute and writes it back in the
 * device's display format. A tap is handled by the listener closure. onDateSet either saves a
 * plain date or opens showTimePicker for date-time types, and onTimeSet checks the picked minute
 * before saving. performSaveAction takes one of three paths: it stores the value on the field in
 * edit-task mode, stores it locally when caching is needed, or otherwise sends a network request
 * whose callback closure holds this view. currentDate is the text currently shown, and any pick
 * that formats to the same text is not saved.
 */
package com.obvalin.customview

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Config
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.fragment.picker.TimePickerFragment
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.util.Calendar
import java.util.Locale

/**
 * customViewListener must be an Activity, because init dereferences activity with !! to inflate
 * the layout.
 */
class CustomFieldCalendarView(internal val customViewListener: CustomViewListener) : CustomField.Listener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * tag used when showing the picker dialogs.
     */
    internal val TAG = CustomFieldCalendarView::class.java.simpleName
    
    /**
     * year value
     */
    internal var year: Int = 0

    /**
     * month value
     */
    internal var month: Int = 0

    /**
     * day value
     */
    internal var day: Int = 0
    
    /**
     * After render this holds the 12-hour value parsed from the stored text, for example 3 for
     * "03:45 PM". After onTimeSet it holds the picker's 24-hour value.
     */
    private var hour: Int = 0

    private var minute: Int = 0

    /**
     * Compare date here for avoiding api calling if user select same date from previously selected date
     */
    internal var currentDate = ""
    /**
     * Set by render or reflect; most methods use !! on it, so render must run before any picker
     * callback.
     */
    internal var customField: CustomField? = null
    /**
     * Each of these three references is set only when the listener is of that type, so the ones
     * that don't match stay null.
     */
    internal var activity: Activity? = null
    internal var taskDetailsActivity: TaskDetailsActivity? = null
    internal var editTaskActivity: EditTaskActivity? = null
    internal var isEditTask = false
    /**
     * Read once at construction; later saves change the fields of this same task object.
     */
    internal val task: Task?
    internal var event: Constants.ActionEvent? = null
    private val mLocale: Locale

    override fun getItemView(): View {
        return view
    }

    /**
     * Inflated once in init; every render call fills and returns this same view.
     */
    private val view: View
    internal val rootCustomFieldCalendar: RelativeLayout
    internal val tvCustomFieldLabel: TextView
    internal val tvCustomFieldValue: TextView
    internal val tvRequired: TextView
    private val imgLock: ImageView
    internal val vProgress: ProgressBar

    init {
        if (customViewListener is Activity) {
            activity = customViewListener as Activity
        }
        if (customViewListener is TaskDetailsActivity) {
            taskDetailsActivity = customViewListener
        }
        if (customViewListener is EditTaskActivity) {
            editTaskActivity = customViewListener
        }
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
        task = customViewListener.getCurrentTask()
        // Inflated without a parent, so the caller is responsible for attaching the returned view.
        val layoutInflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = layoutInflater.inflate(R.layout.layout_custom_field_calendar, null)

        imgLock = view.findViewById(R.id.imgLock)
        vProgress = view.findViewById(R.id.vProgress)
        rootCustomFieldCalendar = view.findViewById(R.id.rootCustomFieldCalendar)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        tvCustomFieldValue = view.findViewById(R.id.tvCustomFieldValue)
        tvRequired = view.findViewById(R.id.tvRequired)

        tvCustomFieldValue.hint = Restring.getString(activity, R.string.tap_to_insert_date_text)

        mLocale = Dependencies.getLocale(activity!!)
    }

    /**
     * Each read builds a new closure, so every setOnClickListener(listener) call attaches a fresh
     * instance tied to this view.
     */
    internal val listener: View.OnClickListener
        get() = CustomFieldCalendarViewListenerClosure(this)

    override fun render(instance: CustomField): View {
        this.customField = instance
        this.customField!!.setListener(this)
        val calendar = Calendar.getInstance()
        val dataType = this.customField!!.data_type
        // These three types store "date time AM/PM" text; every other type is treated as
        // date-only.
        val isDateTime = dataType == "Date-Time" || dataType == "Datetime-Future" || dataType == "Datetime-Past"
        tvCustomFieldLabel.text = instance.getLabelName(activity)
        val value = Utils.assign(this.customField!!.fleet_data, this.customField!!.data)
        tvRequired.visibility = if (task!!.isShowRequired(this.customField, isEditTask)) View.VISIBLE else View.GONE
        // "Invalid date", null and empty are all treated as no value, leaving the row blank with
        // its hint.
        if (value != null && !value.isEmpty() && !value.equals("Invalid date", ignoreCase = true)) {
            currentDate = value
        } else {
            currentDate = ""
        }

        if (!currentDate.isEmpty()) {
            try {
                if (isDateTime) {
                    // The value is expected as "date hh:mm aa", split on spaces. For "…03:45 PM",
                    // split[1] is "03:45" and split[2] is "PM", so the 24-hour parse gives
                    // "15:45". That 24-hour time goes into the calendar, while hour keeps 3.
                    val split = currentDate.split(" ".toRegex()).toTypedArray()
                    // hour and minute
                    val time = split[1].split(":".toRegex()).toTypedArray()
                    // time in 24 hour format
                    val defaultLocaleTime = DateUtils.getInstance().parseDateAs(split[1] + " " + split[2], "hh:mm aa", "HH:mm").split(":".toRegex()).toTypedArray()
                    // date
                    val date = split[0].split(if (currentDate.contains("/")) "/" else "-").toTypedArray()
                    this.year = Utils.toInt(date[0])
                    // Calendar months are zero-based, so a stored month of 1 becomes 0.
                    this.month = Utils.toInt(date[1]) - 1
                    this.day = Utils.toInt(date[2])
                    this.hour = Utils.toInt(time[0])
                    this.minute = Utils.toInt(time[1])
                    calendar.set(this.year, this.month, this.day, Utils.toInt(defaultLocaleTime[0]), Utils.toInt(defaultLocaleTime[1]))
                    currentDate = DateUtils.getInstance().getFormattedDate(calendar.time, Dependencies.getDateAndTimeFormat(activity!!), mLocale)
                } else {
                    val date = currentDate.split(if (currentDate.contains("/")) "/" else "-").toTypedArray()
                    this.year = Utils.toInt(date[0])
                    this.month = Utils.toInt(date[1]) - 1
                    this.day = Utils.toInt(date[2])
                    calendar.set(this.year, this.month, this.day)
                    currentDate = DateUtils.getInstance().getFormattedDate(calendar.time, Dependencies.getDateFormat(activity!!), mLocale)
                }
            } catch (e: Exception) {
                currentDate = ""
                this.year = 0
                this.month = 0
                this.day = 0
                this.hour = 0
                this.minute = 0
            }

        }
        setEditableStatus()
        tvCustomFieldValue.text = currentDate
        return view
    }

    override fun getStatus(): Constants.ActionEvent? {
        return event
    }

    /**
     * A locked field shows the lock icon and disables the row. An editable field gets the click
     * listener attached.
     */
    private fun setEditableStatus() {
        val isEditable = task!!.isEditable(customField, activity is EditTaskActivity)
        if (!isEditable) {
            val value = Utils.assign(customField!!.fleet_data, customField!!.data)
            // A blank or whitespace-only stored value is treated as empty.
            if (value.trim { it <= ' ' }.isEmpty()) {
                tvCustomFieldValue.text = "-"
            }
            imgLock.visibility = View.VISIBLE
            rootCustomFieldCalendar.isEnabled = false
        } else {
            imgLock.visibility = View.GONE
            rootCustomFieldCalendar.isEnabled = true
            rootCustomFieldCalendar.setOnClickListener(listener)
        }

    }

    /**
     * valueToBeSaved is the storage form of the value, and formattedDate is the display form that
     * becomes currentDate.
     */
    private fun performSaveAction(valueToBeSaved: String, formattedDate: String) {
        // In edit-task mode nothing is sent or written to the database here; the value only goes
        // into fleet_data, and the row becomes clickable again.
        if (isEditTask) {
            customField!!.fleet_data = valueToBeSaved
            customField!!.needsUpdate = false
            vProgress.visibility = View.INVISIBLE
            currentDate = formattedDate
            rootCustomFieldCalendar.setOnClickListener(listener)
            return

        }

        // When caching is required the value is kept locally and flagged for sync instead of being
        // sent now.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCfAndDb(valueToBeSaved)
            return
        }

        vProgress.visibility = View.VISIBLE
        event = Constants.ActionEvent.UPDATING
        val builder = CommonParamJson.Builder()
        // The field builds the level-specific parameters around the new value. Token, job id and
        // location are then added to them.
        val paramsBuilder = customField!!.getParamsAccordingToLevel(builder, valueToBeSaved)
        paramsBuilder.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
        val apiInterface = RestClient.getApiInterface(activity)
        val call = apiInterface.updateCustomFields(paramsBuilder.build().map)
        // The callback closure receives both value forms and the activity, so it can finish the
        // save on this view after the call returns.
        call.enqueue(CustomFieldCalendarViewPerformSaveActionClosure(this, valueToBeSaved, formattedDate, activity, false, true))

    }

    /**
     * needsSync marks the value for a later upload, and the timestamp is the current UTC time in
     * ISO-8601 form with milliseconds. The whole task, not just this field, is written to Realm.
     */
    internal fun updateCfAndDb(data: String) {
        customField!!.fleet_data = data
        customField!!.needsUpdate = false
        customField!!.needsSync = true
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        rootCustomFieldCalendar.setOnClickListener(listener)
        // Recomputed because the field now has a value, which may change whether the required
        // marker shows.
        tvRequired.visibility = if (!task!!.isShowRequired(customField, isEditTask)) View.GONE else View.VISIBLE
        RealmOperations.updateRealmDatabase(activity!!, task)
    }

    /**
     * monthOfYear is zero-based like Calendar, so it is stored as is.
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        this.year = year
        this.month = monthOfYear
        this.day = dayOfMonth
        val cal = Calendar.getInstance()
        cal.set(year, this.month, this.day)
        // enable root view click
        rootCustomFieldCalendar.isEnabled = true
        val customFieldDataType = customField!!.data_type
        // For date-time types nothing is saved yet; saving waits for onTimeSet. The time picker
        // opens only if the date picker is still on screen.
        if (customFieldDataType == "Date-Time" || customFieldDataType == "Datetime-Past" || customFieldDataType == "Datetime-Future") {
            if (view.isShown) {
                showTimePicker()
            }
            return
        }
        // Saved as yyyy/MM/dd, a form render can parse back.
        val valueToBeSaved = DateUtils.getInstance().getFormattedDate(cal.time, "yyyy/MM/dd")
        var getFormattedDate = DateUtils.getInstance().getFormattedDate(cal.time, Dependencies.getDateFormat(activity!!), mLocale)
        // On these API levels the displayed text comes from a check against the task's date. When
        // that check rejects the pick it returns currentDate, so the equality test below ends
        // without saving.
        if (Config.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP || Config.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP_MR1) {
            getFormattedDate = selectedDateInLollipopDevices
        }
        tvCustomFieldValue.text = getFormattedDate
        if (getFormattedDate == currentDate) {
            return
        }
        // The click listener is removed so no second picker can open while a save is pending.
        rootCustomFieldCalendar.setOnClickListener(null)
        performSaveAction(valueToBeSaved, getFormattedDate)

    }

    /**
     * Builds the text as M/d/yyyy without zero padding; for example, month index 0 and day 5 give
     * "1/5/…". The pick is checked against the task's own date, not against the device's today.
     */
    private val selectedDateInLollipopDevices: String
        get() {
            // date of the task
            val todayCalendar = Calendar.getInstance()
            val date = customViewListener.getCurrentTask()!!.getOnlyDateOfTask(activity)
            todayCalendar.time = date
            // selected date
            val selectedDateCalendar = Calendar.getInstance()
            selectedDateCalendar.set(year, month, day)
            var dateToBeReturnLollipop = (month + 1).toString() + "/" + day + "/" + year
            // below zero for a day before the task's, above zero for one after it
            val dayOrder = compareValuesBy(selectedDateCalendar, todayCalendar, { it.get(Calendar.YEAR) }, { it.get(Calendar.MONTH) }, { it.get(Calendar.DATE) })
            // keep the previous date if the selection does not fit the data type
            when (customField!!.data_type) {

                "Date-Future" ->
                    if (dayOrder < 0) {
                        dateToBeReturnLollipop = currentDate
                        Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_future_date), tvCustomFieldLabel, Codes.SnackBarType.ERROR)
                    }

                "Date-Today" -> if (this.year != todayCalendar.get(Calendar.YEAR) || this.month != todayCalendar.get(Calendar.MONTH) || this.day != todayCalendar.get(Calendar.DATE)) {
                    dateToBeReturnLollipop = currentDate
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_today_date), tvCustomFieldLabel, Codes.SnackBarType.ERROR)
                }

                "Date-Past" -> if (dayOrder > 0) {
                    dateToBeReturnLollipop = currentDate
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_past_date), tvCustomFieldLabel, Codes.SnackBarType.ERROR)
                }
            }
            return dateToBeReturnLollipop
        }

    /**
     * The pick is compared with the current time to the minute, so the current minute itself
     * passes both the future and the past check.
     */
    override fun onTimeSet(timePicker: TimePicker, hour: Int, minute: Int) {
        this.hour = hour
        this.minute = minute
        Log.i("Hour", "==$hour")
        Log.i("Hour", "==" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        Log.i("Data type", "==" + customField!!.data_type)
        val picked = Calendar.getInstance()
        picked.set(this.year, this.month, this.day, hour, minute)
        // below zero for a minute before the current one, above zero for a later one
        val minuteOrder = compareValuesBy(picked, Calendar.getInstance(), { it.get(Calendar.YEAR) }, { it.get(Calendar.MONTH) }, { it.get(Calendar.DATE) },
                { it.get(Calendar.HOUR_OF_DAY) }, { it.get(Calendar.MINUTE) })
        when (customField!!.data_type) {

            "Datetime-Future" -> {
                if (minuteOrder < 0) {
                    // On rejection the previous text is shown again and nothing is saved, although
                    // hour and minute already hold the rejected values.
                    tvCustomFieldValue.text = currentDate
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_future_date_time), tvCustomFieldLabel, Codes.SnackBarType.ERROR)
                    return
                }
            }

            "Datetime-Past" -> {
                if (minuteOrder > 0) {
                    tvCustomFieldValue.text = currentDate
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_past_date_time), tvCustomFieldLabel, Codes.SnackBarType.ERROR)
                    return
                }
            }
        }
        val cal = Calendar.getInstance()
        cal.set(this.year, this.month, this.day, this.hour, this.minute)
        // Matches the "date hh:mm aa" shape that render splits and parses.
        val valueToBeSaved = DateUtils.getInstance().getFormattedDate(cal.time, "yyyy/MM/dd hh:mm aa")
        val getFormattedDate = DateUtils.getInstance().getFormattedDate(cal.time, Dependencies.getDateAndTimeFormat(activity!!), mLocale)
        tvCustomFieldValue.text = getFormattedDate
        if (getFormattedDate == currentDate) {
            return
        }
        rootCustomFieldCalendar.setOnClickListener(null)
        performSaveAction(valueToBeSaved, getFormattedDate)
    }

    /**
     * Replaces the field object without redrawing the row.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    override fun getView(): Any {
        return this
    }

    private fun showTimePicker() {
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setIs24Format(Dependencies.is24HourFormat(activity!!))
        timePickerFragment.setListener(this)
        // The picker is preset only when both values are above zero, so a time such as 10:00 opens
        // without a preset.
        if (this.hour > 0 && this.minute > 0) {
            timePickerFragment.setHour(hour)
            timePickerFragment.setMinute(minute)
        }
        // The picker opens only from these two activity types; with any other listener, no time
        // picker is shown.
        if (customViewListener is TaskDetailsActivity) {
            timePickerFragment.show(taskDetailsActivity!!.supportFragmentManager, TAG)
        }
        if (customViewListener is EditTaskActivity) {
            timePickerFragment.show(editTaskActivity!!.supportFragmentManager, TAG)
        }
    }
}
