/*
 * Shows a translucent dialog where the user picks any of the seven days after a starting date and
 * a repeat frequency, then hands the picks to a listener. The nested Builder collects the
 * activity, listener, purpose code, backpack bundle and starting date. Its build() runs init(),
 * which inflates the layout, labels the day cells from the starting date and wires the clicks;
 * show() is meant to follow build(). Each day cell keeps its selected state as an Int tag, and
 * both onClick and onCheckedChanged rebuild the summary line through setRepeatDayText. Done packs
 * the summary, a frequency flag and the selected dates into a Bundle for performPositiveAction.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Listens both to the seven day cells (clicks) and to the frequency radio group (checked changes),
 * so one instance serves as the listener for every interactive view in the dialog.
 */
class RepeatAvailabilityDialog : View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private var tvRepeatDays: TextView? = null
    private var llRepeatDays: LinearLayout? = null
    private var vDay1: View? = null
    private var vDay2: View? = null
    private var vDay3: View? = null
    private var vDay4: View? = null
    private var vDay5: View? = null
    private var vDay6: View? = null
    private var vDay7: View? = null
    private var rb7Days: AppCompatRadioButton? = null
    private var rbForever: AppCompatRadioButton? = null
    private var radioGroup: RadioGroup? = null
    // Each day view keeps its selection state in its tag
    private val selected = 1
    private val unSelected = 0
    /**
     * Base date for every cell: the cell at 0-based position i stands for startingDate plus i + 1
     * days. It stays null unless setCalendar parsed a value.
     */
    private var startingDate: Date? = null
    private var activity: Activity? = null
    private var optionsDialog: Dialog? = null
    /**
     * Passed back unchanged to performPositiveAction together with the result bundle.
     */
    private var purposeCode: Int = 0
    private var title: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var negativeButton: String? = null
    private var listener: Listener? = null
    /**
     * When set, Done writes its results into this same bundle, so any keys the caller put there
     * travel back with them; otherwise a new Bundle is used.
     */
    private var backpack: Bundle? = null

    /**
     * The Builder constructors pick this up automatically when the Activity or Fragment implements
     * it; Builder.listener() replaces it.
     */
    interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle)
    }

    /**
     * setContentView must run before setDaysLayout and the findViewById calls, because they search
     * the dialog's content. Any exception, including a null activity, is logged, and the partly
     * built instance is still returned.
     */
    private fun init(): RepeatAvailabilityDialog {
        try {
            optionsDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            optionsDialog!!.setContentView(R.layout.dialog_repeat_availablity)
            setDaysLayout()
            optionsDialog!!.window!!.attributes.dimAmount = 0.6f
            optionsDialog!!.window!!.attributes.windowAnimations = R.style.CustomDialogStyle
            optionsDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            optionsDialog!!.setCancelable(true)
            optionsDialog!!.setCanceledOnTouchOutside(true)
            val tvTitle = optionsDialog!!.findViewById<TextView>(com.RescueMate.Driver.R.id.tvTitle)
            tvTitle.text = Restring.getString(activity, R.string.repeat_on_text)

            val btnDone = optionsDialog!!.findViewById<Button>(R.id.btnDone)
            val llClose = optionsDialog!!.findViewById<LinearLayout>(R.id.llClose)
            btnDone.text = Restring.getString(activity, R.string.done_text)
            val tvFrequency = optionsDialog!!.findViewById<TextView>(R.id.tvFrequency)
            tvFrequency.text = Restring.getString(activity, R.string.frequency)
            radioGroup = optionsDialog!!.findViewById(R.id.radioGroup)
            radioGroup?.setOnCheckedChangeListener(this)
            rb7Days = optionsDialog!!.findViewById(R.id.rb7Days)
            rbForever = optionsDialog!!.findViewById(R.id.rbForever)
            tvRepeatDays = optionsDialog!!.findViewById(R.id.tvDays)
            llRepeatDays = optionsDialog!!.findViewById(R.id.llRepeatDays)
            rb7Days?.text = Restring.getString(activity, R.string.within_next_7_days)
            rbForever?.text = Restring.getString(activity, R.string.forever)

            // Dismisses first, then reports. every_week_status is 1 only when the forever button
            // is checked, and 0 when the 7-day button is checked or neither is.
            btnDone.setOnClickListener {
                optionsDialog!!.dismiss()
                AppManager.getInstance().logFirebaseEvent("sched_repeat_on_done")
                val bundle = backpack ?: Bundle()
                bundle.putString("repeat_availability_text", tvRepeatDays?.text.toString())
                bundle.putInt("every_week_status", if (rbForever != null && rbForever!!.isChecked) 1 else 0)
                // Holds the formatted dates of the selected cells, in cell order, as built by
                // getSelectedDays.
                bundle.putStringArrayList("repeat_json", getSelectedDays(vDay1!!, vDay2!!, vDay3!!, vDay4!!, vDay5!!, vDay6!!, vDay7!!))
                if (listener != null) listener!!.performPositiveAction(purposeCode, bundle)
            }

            llClose.setOnClickListener {
                AppManager.getInstance().logFirebaseEvent("sched_repeat_on_cross")
                optionsDialog!!.dismiss()
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, "OPTIONS DIALOG: " + ex.message)
        }

        return this
    }

    /**
     * The calendar is reset to startingDate for each selected cell, so offsets never pile up.
     * Example: with cells 1 and 3 selected (indices 0 and 2), it returns startingDate + 1 day and
     * + 3 days, each keeping the starting time of day. With no cell selected, it returns an empty
     * list.
     */
    private fun getSelectedDays(vararg days: View): ArrayList<String> {
        val selectedDays = ArrayList<String>()
        val calendar = Calendar.getInstance()
        calendar.time = startingDate
        // Locale.ENGLISH keeps the digits and separators the same whatever the device locale is.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        for ((index, day) in days.withIndex()) {
            // The cast relies on setDaysText having put an Int tag on every cell.
            if (day.tag as Int == selected) {
                calendar.time = startingDate
                calendar.add(Calendar.DAY_OF_MONTH, index + 1)
                selectedDays.add(simpleDateFormat.format(calendar.time))
            }
        }

        return selectedDays
    }

    /**
     * The vararg order vDay1 to vDay7 fixes which cell stands for which day offset; setDaysText,
     * getSelectedDays and setRepeatDayText all depend on that same order.
     */
    private fun setDaysLayout() {
        vDay1 = optionsDialog!!.findViewById<View>(R.id.vDay1)
        vDay2 = optionsDialog!!.findViewById<View>(R.id.vDay2)
        vDay3 = optionsDialog!!.findViewById<View>(R.id.vDay3)
        vDay4 = optionsDialog!!.findViewById<View>(R.id.vDay4)
        vDay5 = optionsDialog!!.findViewById<View>(R.id.vDay5)
        vDay7 = optionsDialog!!.findViewById<View>(R.id.vDay7)
        vDay6 = optionsDialog!!.findViewById<View>(R.id.vDay6)
        Utils.setOnClickListener(this, vDay1!!, vDay2!!, vDay3!!, vDay4!!, vDay5!!, vDay6!!, vDay7!!)
        setDaysText(vDay1!!, vDay2!!, vDay3!!, vDay4!!, vDay5!!, vDay6!!, vDay7!!)
    }

    /**
     * Unlike the other helpers, this one adds a day to the same calendar on each pass, so cell k
     * shows startingDate + k days. That matches the index + 1 offset used elsewhere. It also
     * clears every tag to unSelected. Day and month names follow the default locale.
     */
    private fun setDaysText(vararg days: View) {
        val calendar = Calendar.getInstance()
        calendar.time = startingDate
        val simpleDateFormatDay = SimpleDateFormat("EEE")
        val simpleDateFormatDate = SimpleDateFormat("MMM dd")
        for (day in days) {
            val tvDay = day.findViewById<TextView>(R.id.tvDay)
            val tvDate = day.findViewById<TextView>(com.RescueMate.Driver.R.id.tvDate)
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            tvDay.text = simpleDateFormatDay.format(calendar.time).uppercase(Locale.getDefault())
            tvDate.text = simpleDateFormatDate.format(calendar.time)
            day.tag = unSelected
        }
    }

    /**
     * Fluent setup: each setter returns the Builder, and build() is the step that creates the
     * views.
     */
    class Builder {
        private val optionsDialog: RepeatAvailabilityDialog

        constructor(activity: Activity) {
            optionsDialog = RepeatAvailabilityDialog()
            optionsDialog.activity = activity
            if (activity is Listener) {
                optionsDialog.listener = activity
            }
        }

        /**
         * Uses the fragment's host activity for views and strings, and the fragment itself as the
         * listener when it implements Listener.
         */
        constructor(fragment: Fragment) {
            optionsDialog = RepeatAvailabilityDialog()
            optionsDialog.activity = fragment.activity
            if (fragment is Listener) {
                optionsDialog.listener = fragment
            }
        }

        fun purpose(purpose: Int): Builder {
            optionsDialog.purposeCode = purpose
            return this
        }

        /**
         * Resolves through Restring with the activity set in the constructor, which the Int
         * overloads below rely on.
         */
        private fun getString(res: Int): String {
            return Restring.getString(optionsDialog.activity, res)
        }

        fun listener(listener: Listener?): Builder {
            optionsDialog.listener = listener
            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            optionsDialog.backpack = backpack
            return this
        }

        fun title(title: Int): Builder {
            return title(getString(title))
        }

        fun title(title: String?): Builder {
            optionsDialog.title = title
            return this
        }

        fun message(message: Int): Builder {
            return message(getString(message))
        }

        fun message(message: String?): Builder {
            optionsDialog.message = message
            return this
        }

        fun positiveButton(text: Int): Builder {
            return positiveButton(getString(text))
        }

        fun positiveButton(text: String?): Builder {
            optionsDialog.positiveButton = text
            return this
        }

        fun negativeButton(text: Int): Builder {
            return negativeButton(getString(text))
        }

        fun negativeButton(text: String?): Builder {
            optionsDialog.negativeButton = text
            return this
        }

        /**
         * Passes each text field, paired with a default string, to Utils.assign, then runs init().
         * setCalendar therefore has to be called before build(), because init labels the cells
         * from startingDate.
         */
        fun build(): RepeatAvailabilityDialog {
            optionsDialog.title = Utils.assign(optionsDialog.title, Restring.getString(optionsDialog.activity, R.string.empty))
            optionsDialog.message = Utils.assign(optionsDialog.message, Restring.getString(optionsDialog.activity, R.string.are_you_sure_text))
            optionsDialog.positiveButton = Utils.assign(optionsDialog.positiveButton, Restring.getString(optionsDialog.activity, R.string.yes_text))
            optionsDialog.negativeButton = Utils.assign(optionsDialog.negativeButton, Restring.getString(optionsDialog.activity, R.string.no_text))
            return optionsDialog.init()
        }

        /**
         * The quoted 'T' and 'Z' are matched as literal characters, not as a zone, so the text is
         * read in the device's default time zone. If a ParseException occurs, startingDate keeps
         * its previous value.
         */
        fun setCalendar(calendar: String?): Builder {
            try {
                optionsDialog.startingDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(calendar)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return this
        }
    }

    /**
     * Shows the dialog only when both the activity and the dialog exist; any exception from show()
     * is printed and dropped.
     */
    fun show() {
        try {
            if (activity != null && optionsDialog != null) {
                optionsDialog!!.show()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The colours and background are picked from the old tag, before it flips. A cell that was
     * selected gets the stroke colour and the plain oval; an unselected one gets the accent colour
     * and the selected oval. After that, the tag toggles and the summary is rebuilt.
     */
    override fun onClick(view: View) {
        val tvDay = view.findViewById<TextView>(R.id.tvDay)
        val tvDate = view.findViewById<TextView>(com.RescueMate.Driver.R.id.tvDate)
        val rlDay = view.findViewById<RelativeLayout>(R.id.rlDay)
        tvDay.setTextColor(
            ContextCompat.getColor(
                activity!!,
                if (view.tag as Int == selected) R.color.repeat_day_stroke_color else R.color.accent
            )
        )
        tvDate.setTextColor(
            ContextCompat.getColor(
                activity!!,
                if (view.tag as Int == selected) R.color.repeat_day_stroke_color else R.color.accent
            )
        )
        rlDay.setBackgroundResource(if (view.tag as Int == selected) R.drawable.repeat_day_oval else R.drawable.repeat_day_oval_selected)
        view.tag = if (view.tag as Int == selected) unSelected else selected
        setRepeatDayText(vDay1!!, vDay2!!, vDay3!!, vDay4!!, vDay5!!, vDay6!!, vDay7!!)
        AppManager.getInstance().logFirebaseEvent("sched_repeat_on_day_click")
    }

    /**
     * Builds the summary as the prefix, then each selected weekday followed by ", ". Example: with
     * cells 2 and 4 selected and the 7-day option checked, it appends the weekday names of
     * startingDate + 2 and + 4 days, then the till text and the date startingDate + 7. With the
     * forever option checked, it appends the every-week text instead.
     */
    private fun setRepeatDayText(vararg days: View) {
        val repeatText = StringBuilder()
        repeatText.append(Restring.getString(activity, R.string.repeat_this_day_on) + " ")
        val calendar = Calendar.getInstance()
        val simpleDateFormatDay = SimpleDateFormat("EEE")
        val simpleDateFormatDate = SimpleDateFormat("MMM dd")
        var isAnyDaySelect = false
        for ((index, day) in days.withIndex()) {
            if (day.tag as Int == selected) {
                calendar.time = startingDate
                calendar.add(Calendar.DAY_OF_MONTH, index + 1)
                repeatText.append(simpleDateFormatDay.format(calendar.time) + ", ")
                isAnyDaySelect = true
            }
        }

        // Reset before adding 7, since the loop left the calendar at the last selected day.
        calendar.time = startingDate
        when (radioGroup!!.checkedRadioButtonId) {
            R.id.rb7Days -> {
                calendar.add(Calendar.DAY_OF_MONTH, 7)
                repeatText.append(Restring.getString(activity, R.string.till) + " " + simpleDateFormatDate.format(calendar.time))
            }
            R.id.rbForever -> {
                repeatText.append(Restring.getString(activity, R.string.every_week))
            }
        }

        // With no day selected, the summary hides and both frequency buttons are disabled;
        // selecting any day turns them back on.
        llRepeatDays!!.visibility = if (isAnyDaySelect) View.VISIBLE else View.GONE
        enableRadioButtons(isAnyDaySelect)
        tvRepeatDays!!.text = repeatText.toString()
    }

    private fun enableRadioButtons(isAnyDaySelect: Boolean) {
        rb7Days!!.isEnabled = isAnyDaySelect
        rbForever!!.isEnabled = isAnyDaySelect
    }

    /**
     * Date labels under each cell stay visible only for the 7-day option and hide for any other
     * checked id; the summary is rebuilt so the till or every-week suffix matches.
     */
    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        setRepeatDayText(vDay1!!, vDay2!!, vDay3!!, vDay4!!, vDay5!!, vDay6!!, vDay7!!)
        setDateVisibility(checkedId == R.id.rb7Days, vDay1!!, vDay2!!, vDay3!!, vDay4!!, vDay5!!, vDay6!!, vDay7!!)
        AppManager.getInstance().logFirebaseEvent(if (checkedId == R.id.rb7Days) "sched_repeat_on_once" else "sched_repeat_on_forever")
    }

    /**
     * Changes only the date label of each cell; weekday labels and tags stay untouched.
     */
    private fun setDateVisibility(isVisible: Boolean, vararg days: View) {
        for (day in days) {
            val tvDate = day.findViewById<TextView>(com.RescueMate.Driver.R.id.tvDate)
            tvDate.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    companion object {
        /**
         * Used as the log tag when init fails.
         */
        private val TAG = RepeatAvailabilityDialog::class.java.simpleName
    }
}
