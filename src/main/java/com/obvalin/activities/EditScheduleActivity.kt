/*
 * Lets the user edit one day's availability slots, turn the whole day on or off, and copy the day
 * to other dates before sending the result to the server. init finds the views, then setData loads
 * the Day from the launching intent, and setupScrollingSystem links the hour column to the slot
 * grid. Clicks and the availability switch change the Day's slots and the pending repeat selection
 * (jsonArrayRepeat, everyWeekStatus). Those values are then posted through setDayAvailability,
 * either by performSaveAction or at once by makeAvailableForFullDay. performBackAction hands the
 * edited Day back to the caller.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.EditAvailabilityAdapter
import com.obvalin.adapter.HourViewAdapterForEdit
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.ScrollViewForCalender
import com.obvalin.customview.ScrollViewForHoursView
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.RepeatAvailabilityDialog
import com.obvalin.model.availability.Day
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Prefs
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registered as both the click listener and the availability switch listener, so onClick and
 * onCheckedChanged receive every interaction on this screen.
 */
class EditScheduleActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    internal var editAvailabilityAdapter: EditAvailabilityAdapter? = null
    internal var reloadAvailability: Boolean = false
    var jsonArrayRepeat: JSONArray? = null
    internal var day: Day? = null
    internal lateinit var switchAvailability: SwitchCompat
    internal lateinit var tvMarkAvailable: TextView
    internal lateinit var tvConfirmUnAvailable: TextView
    internal lateinit var imgPointingArrow: ImageView
    internal var isAvailabilityChanged: Boolean = false
    private val iBack = com.RescueMate.Driver.R.id.llBack
    private val iReset = R.id.btnReset
    private val iSave = R.id.btnSave
    private val iSetRepeat = R.id.rlRepeat
    private lateinit var tvTitle: TextView
    private lateinit var rlOverlay: RelativeLayout
    private lateinit var tvFullDayAvailability: TextView
    private lateinit var recyclerView: RecyclerView
    internal lateinit var hoursScrollView: ScrollViewForHoursView
    internal lateinit var scrollViewForCalender: ScrollViewForCalender
    private var llResetSave: LinearLayout? = null
    private lateinit var rlRepeat: RelativeLayout
    internal lateinit var tvRepeat: TextView
    private lateinit var btnReset: Button
    private lateinit var btnSave: Button
    private var repeatDialog: RepeatAvailabilityDialog? = null
    internal var everyWeekStatus: Int = 0
    /**
     * Null until the first switch toggle, then cached: true when any slot of the day is BUSY.
     */
    internal var isBusyOnThatDay: Boolean? = null

    /**
     * The layoutResourceId argument is ignored and the edit-schedule layout is always passed to
     * super.init. setData must run after the recycler views are found, because it attaches the
     * slot adapter and sets the switch state.
     */
    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_edit_schedule)
        tvTitle = findViewById(com.RescueMate.Driver.R.id.tvTitle)
        switchAvailability = findViewById(R.id.switchAvailablity)
        rlOverlay = findViewById(R.id.rlOverlay)
        rlOverlay.setOnClickListener(this)
        tvFullDayAvailability = findViewById(R.id.tvFullDayAvailability)
        tvConfirmUnAvailable = findViewById(R.id.tvConfirmUnAvailable)
        tvMarkAvailable = findViewById(R.id.tvMarkAvailable)
        imgPointingArrow = findViewById(R.id.imgPointingArrow)

        val scale: Float = resources.displayMetrics.density
        recyclerView = findViewById(R.id.availability_recycler_view)
        // The height is a dp value converted to pixels, rounded by adding 0.5 before truncating.
        // For example, at density 2.0 it is 2 * 4320 + 0.5 = 8640.5, which becomes 8640 px.
        var recyclerHeight: Int = (scale * (20 * 48 * 4.5f) + 0.5f).toInt()
        recyclerView.layoutParams.height = recyclerHeight
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false)

        val hourRecyclerView: RecyclerView = findViewById(R.id.hour_recycler_view)
        val hourViewAdapterForEdit = HourViewAdapterForEdit(this)
        // The hour column gets the same pixel height as the slot grid so that the two paired
        // scroll views cover matching ranges.
        hourRecyclerView.layoutParams.height = recyclerHeight
        hourRecyclerView.setHasFixedSize(true)
        hourRecyclerView.isNestedScrollingEnabled = false
        hourRecyclerView.layoutManager = LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false)
        hourRecyclerView.adapter = hourViewAdapterForEdit
        llResetSave = findViewById(R.id.llSaveReset)
        rlRepeat = findViewById(iSetRepeat)
        tvRepeat = findViewById(R.id.tvRepeat)
        btnReset = findViewById(iReset)
        btnSave = findViewById(iSave)

        Utils.setOnClickListener(this, btnSave, btnReset, findViewById(iBack), rlRepeat)
        // Order matters: setData reads views found above, and setStrings overwrites texts after
        // setData has chosen which views are visible.
        setData()
        setupScrollingSystem()
        setStrings()
    }

    private fun setStrings() {
        (findViewById(R.id.tvMessage) as TextView).setText(Restring.getString(this, R.string.tap_to_edit_availability))
        (findViewById(R.id.tvAvailableLabel) as TextView).setText(Restring.getString(this, R.string.available))
        (findViewById(R.id.tvUnavailableLabel) as TextView).setText(Restring.getString(this, R.string.unavailable))
        (findViewById(R.id.tvBusyLabel) as TextView).setText(Restring.getString(this, R.string.busy))
        (findViewById(R.id.tvRepeat) as TextView).setText(Restring.getString(this, R.string.repeat_this_day_on))
        (findViewById(R.id.tvMarkAvailable) as TextView).setText(Restring.getString(this, R.string.mark_available_to_change))
        (findViewById(R.id.tvConfirmUnAvailable) as TextView).setText(Restring.getString(this, R.string.confirm_unavailable))
        btnReset.setText(Restring.getString(this, R.string.reset_text))
        btnSave.setText(Restring.getString(this, R.string.save))
    }

    private fun setData() {
        // The Day is expected as a Serializable extra keyed by the Day class name. If it is
        // absent, the cast to the non-null Day type throws.
        day = intent.getSerializableExtra(Day::class.java.name) as Day
        // onClick's Reset branch reads this stored entry back to restore the slots, instead of
        // using day, whose slot statuses performSaveAction rewrites.
        Prefs.with(this).save("current_day_slots", day)
        tvTitle.text = Utils.assign(DateUtils.getInstance().parseDateAs(day!!.dateTime,
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Dependencies.getDateFormat(this@EditScheduleActivity),
                Dependencies.getLocale(this@EditScheduleActivity)))
        editAvailabilityAdapter = EditAvailabilityAdapter(this, day!!.slots)
        recyclerView.adapter = editAvailabilityAdapter
        // A blocked day opens switched off: the overlay covers the grid, the hint and arrow point
        // to the switch, and the repeat row is hidden.
        if (day!!.isDayBlocked) {
            // block all views
            tvMarkAvailable.visibility = View.VISIBLE
            imgPointingArrow.visibility = View.VISIBLE
            tvConfirmUnAvailable.visibility = View.GONE
            tvFullDayAvailability.text = Restring.getString(this, R.string.unavailable)
            rlOverlay.visibility = View.VISIBLE
            switchAvailability.isChecked = false
            switchAvailability.trackDrawable
                    .setColorFilter(ContextCompat
                                            .getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
            rlRepeat.visibility = View.GONE
        } else {
            tvFullDayAvailability.text = Restring.getString(this, R.string.available)
        }
        // The listener is attached last, so the isChecked = false above does not trigger
        // onCheckedChanged while the screen is being set up.
        switchAvailability.setOnCheckedChangeListener(this)
    }

    /*Scroll View*/
    private fun setupScrollingSystem() {
        // Each view mirrors the other's offset. The echo stops because the mirrored scrollTo
        // targets the offset the first view already holds.
        scrollViewForCalender = findViewById(R.id.scrollViewForCalander)
        hoursScrollView = findViewById(R.id.hoursScrollView)
        scrollViewForCalender.setOnScrollChangedListener(object : ScrollViewForCalender.OnScrollChangedListener {
            override fun onScrollChanged(who: ScrollViewForCalender, l: Int, t: Int, oldl: Int, oldt: Int) {
                hoursScrollView.scrollTo(l, t)
            }
        })
        hoursScrollView.setOnScrollChangedListener(object : ScrollViewForHoursView.OnScrollChangedListener {
            override fun onScrollChanged(who: ScrollView, l: Int, t: Int, oldl: Int, oldt: Int) {
                scrollViewForCalender.scrollTo(l, t)
            }
        })
    }

    override fun render(savedInstanceState: Bundle?) {}

    override fun onClick(view: View) {
        when (view.id) {
            iBack -> {
                performBackAction()
            }
            // Restores the slots saved at open, hides Reset/Save, clears the repeat selection, and
            // forces the switch on. If it was off, the switch change runs onCheckedChanged, which
            // for a blocked day also calls makeAvailableForFullDay.
            iReset -> {
                val day = Prefs.with(this).getObject(
                        "current_day_slots", Day::class.java)
                editAvailabilityAdapter!!.reset(day!!.slots)
                setResetSaveVisibility(false)
                if (!switchAvailability.isChecked)
                    switchAvailability.isChecked = true
                jsonArrayRepeat = null
                // Dropping the dialog makes the next Repeat tap build a fresh one, so earlier
                // choices made in it are not shown again.
                repeatDialog = null
                tvRepeat.text = Restring.getString(this, R.string.repeat_this_day_on)
                AppManager.getInstance().logFirebaseEvent("sched_available_reset")
            }
            iSave -> {
                AppManager.getInstance().logFirebaseEvent("sched_available_save")
                performSaveAction()
            }
            iSetRepeat -> {
                // The dialog is built once and reused, so its selections persist between openings
                // until Reset clears it.
                if (repeatDialog == null) {
                    repeatDialog = RepeatAvailabilityDialog.Builder(this).setCalendar(day!!.dateTime)
                            .listener(object : RepeatAvailabilityDialog.Listener {
                                override fun performPositiveAction(purpose: Int, backpack: Bundle) {
                                    everyWeekStatus = backpack.getInt("every_week_status")
                                    jsonArrayRepeat = getRepeatJsonArray(backpack.getStringArrayList("repeat_json"))
                                    val size = jsonArrayRepeat!!.length()
                                    // An empty selection brings back the default label but leaves
                                    // the Reset/Save bar as it was. A non-empty one shows the
                                    // dialog's summary text and reveals the bar.
                                    tvRepeat.text = if (size > 0) backpack.getString(
                                            "repeat_availability_text") else Restring.getString(
                                            this@EditScheduleActivity, R.string.repeat_this_day_on)
                                    if (size > 0)
                                        setResetSaveVisibility(true)
                                }
                            }).build()
                }
                repeatDialog!!.show()
                AppManager.getInstance().logFirebaseEvent("sched_repeat_on")
            }
            else -> {
            }
        }
    }

    /**
     * Wraps each date string as {"local_date_time": value}. For example, ["a","b"] becomes
     * [{"local_date_time":"a"},{"local_date_time":"b"}]. A null list throws at the !!, and an item
     * whose put fails is left out.
     */
    private fun getRepeatJsonArray(alRepeat: java.util.ArrayList<String>?) : JSONArray {
        val jsonArrayRepeat = JSONArray()
        for (string in alRepeat!!) {
            val objRepeat = JSONObject()
            try {
                objRepeat.put("local_date_time", string)
                jsonArrayRepeat.put(objRepeat)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return jsonArrayRepeat
    }

    /**
     * Builds one JSON entry per non-BUSY slot and posts it together with the repeat dates and
     * everyWeekStatus. The response is handled by EditScheduleActivityPerformSaveActionClosure,
     * which also receives isUnavailable.
     */
    private fun performSaveAction() {
        val jsonArrayCalendar = JSONArray()
        val isUnavailable = !switchAvailability.isChecked
        for (slot in day!!.slots) {
            val availableStatus = slot.availableStatus
            if (availableStatus == Constants.AvailableStatus.BUSY.status) {
                // BUSY slots are never sent and their status is never changed here.
                continue
            }
            val objCalendar = JSONObject()
            try {
                // selected slots are flipped to the opposite status
                if (Constants.AvailableStatus.getStatusByCode(availableStatus) ==
                        Constants.AvailableStatus.AVAILABLE_SELECTED) {
                    // This writes into day's own slot objects, so the Day returned by
                    // performBackAction carries the flipped statuses. Example: with the switch on,
                    // an AVAILABLE_SELECTED slot is sent as UNAVAILABLE's status code.
                    slot.availableStatus = Constants.AvailableStatus.UNAVAILABLE.status
                } else if (Constants.AvailableStatus.getStatusByCode(availableStatus) ==
                        Constants.AvailableStatus.UNAVAILABLE_SELECTED) {
                    slot.availableStatus = Constants.AvailableStatus.AVAILABLE.status
                }
                objCalendar.put("slot_timming", slot.slotTimming)
                // With the switch off, every sent slot carries status 1, whatever status the flip
                // above produced.
                objCalendar.put("available_status", if (isUnavailable) 1 else slot.availableStatus)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The object is added even when a put inside the try failed, so it may lack one of its
            // keys.
            jsonArrayCalendar.put(objCalendar)
        }
        if (isUnavailable)
            // Turning the whole day off drops any repeat selection from this request.
            jsonArrayRepeat = null
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this@EditScheduleActivity))
                .add("local_date_time", day!!.dateTime)
                .add("calendar_information_json", jsonArrayCalendar)
                .add("copy_to_date_json", jsonArrayRepeat)
                .add("every_week_status", everyWeekStatus)
                .build()
        val apiInterface = RestClient.getApiInterface(this@EditScheduleActivity)
        apiInterface.setDayAvailability(params.map)
                .enqueue(EditScheduleActivityPerformSaveActionClosure(this@EditScheduleActivity, isUnavailable, this@EditScheduleActivity, true, true))
    }

    /**
     * A result is set only when isAvailabilityChanged is true. Otherwise the activity finishes
     * without calling setResult, so the caller receives no Day.
     */
    internal fun performBackAction() {
        if (isAvailabilityChanged) {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putSerializable(Day::class.java.name, day)
            bundle.putBoolean("reload_availability", reloadAvailability)
            intent.putExtras(bundle)
            setResult(Activity.RESULT_OK, intent)
        }
        Transition.exit(this@EditScheduleActivity)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    fun setResetSaveVisibility(isChanged: Boolean) {
        llResetSave!!.visibility = if (isChanged) View.VISIBLE else View.GONE
    }

    /**
     * The track colour follows the switch: green when on, the separator colour when off.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isOn: Boolean) {
        if (isOn) {
            switchAvailability.trackDrawable
                    .setColorFilter(ContextCompat.getColor(
                            this@EditScheduleActivity, R.color.green), PorterDuff.Mode.SRC_IN)
        } else {
            switchAvailability.trackDrawable
                    .setColorFilter(ContextCompat
                                            .getColor(this@EditScheduleActivity, R.color.separator), PorterDuff.Mode.SRC_IN)
        }
        // The scan runs only on the first toggle. Later toggles reuse the cached answer even after
        // slot statuses change.
        if (isBusyOnThatDay == null) {
            for (slot in day!!.slots) {
                isBusyOnThatDay = false
                if (slot.availableStatus == Constants.AvailableStatus.getStatus(Constants.AvailableStatus.BUSY)) {
                    isBusyOnThatDay = true
                    break
                }
            }
        }
        tvFullDayAvailability.text = Restring.getString(this, if (isOn) R.string.available else R.string.unavailable)
        // Switching on, or off on a day with no BUSY slot, is applied directly. Switching off on a
        // day with BUSY slots only shows a confirmation, and the switch stays off unless that
        // dialog's cancel turns it back on.
        if (isOn || !isBusyOnThatDay!!) {
            rlOverlay.setVisibility(if (isOn) View.GONE else View.VISIBLE)
            tvConfirmUnAvailable.visibility = View.VISIBLE
            tvMarkAvailable.visibility = View.GONE
            imgPointingArrow.visibility = View.GONE
            // Switching off reveals Reset/Save so the user can confirm. Switching on hides them
            // and brings back the repeat row.
            setResetSaveVisibility(!isOn)
            rlRepeat.setVisibility(if (isOn) View.VISIBLE else View.GONE)

            // a fully blocked day switched on is made available for all slots
            if (day!!.isDayBlocked && isOn)
            // Runs only when the Day arrived blocked. It posts the change at once, without waiting
            // for Save.
            makeAvailableForFullDay()
        }else{
            showMessage()
        }

    }

    /**
     * English builds its sentence from several string pieces plus appManager.callTaskas,
     * lowercasing the last piece with the app's language locale. Every other language uses one
     * prepared message.
     */
    private fun showMessage() {
        var message = ""
        if (appManager.isEnglishLanguage(this)) {
            message = "${Restring.getString(this, R.string.unavailable_text)} ${Restring.getString(this, R.string.but_you_do_have_few_accepted)} ${appManager.callTaskas(this)}${Restring.getString(this, R.string.s_word)} ${Restring.getString(this, R.string.pending_tasks).lowercase(Locale(AppManager.getInstance().getLanguage(this)))}!"
        }else{
            message = Restring.getString(this, R.string.busy_error_message)
        }
        OptionsDialog.Builder(this@EditScheduleActivity)
                .message(message)
                .positiveButton(R.string.ok_text)
                .negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purposeCode: Int, bundle: Bundle?) {
                        // Confirming saves with the switch still off, so every non-BUSY slot is
                        // sent with status 1.
                        performSaveAction()
                    }

                    override fun performNegativeAction(purposeCode: Int, bundle: Bundle?) {
                        // Cancelling turns the switch back on, which runs onCheckedChanged again
                        // with isOn true.
                        switchAvailability.isChecked = true
                    }
                }).build().show()

    }

    /**
     * Sets every slot, BUSY ones included, to status 0 in the Day itself and in the request. It
     * then refreshes the grid from those slots and posts the request with the current repeat
     * selection and everyWeekStatus.
     */
    private fun makeAvailableForFullDay() {
        val jsonArrayCalendar = JSONArray()

        for (slot in day!!.slots) {
            val objCalendar = JSONObject()
            try {
                objCalendar.put("slot_timming", slot.slotTimming)
                slot.setAvailableStatus(0)
                objCalendar.put("available_status", 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            jsonArrayCalendar.put(objCalendar)
        }

        val aux = day!!.slots

        // The adapter is given the Day's own slot list, so the grid shows the statuses just set to
        // 0.
        editAvailabilityAdapter!!.reset(aux)

        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this@EditScheduleActivity))
                .add("local_date_time", day!!.dateTime)
                .add("calendar_information_json", jsonArrayCalendar)
                .add("copy_to_date_json", jsonArrayRepeat)
                .add("every_week_status", everyWeekStatus)
                .build()
        val apiInterface = RestClient.getApiInterface(this@EditScheduleActivity)
        apiInterface.setDayAvailability(params.map)
                .enqueue(EditScheduleActivityMakeAvailableForFullDayClosure(this@EditScheduleActivity, this@EditScheduleActivity, true, true))
    }
}
