/*
 * Builds one signup form row for a CustomField whose data type is text-like, and keeps what the
 * user enters written back into that CustomField. render reads the data type and uses it to choose
 * the input type, the icon and how a tap is handled. render must run before any other callback,
 * because the text watcher, the pickers and the barcode click all dereference customField with !!.
 * Date types open a DatePickerFragment, which reports back to onDateSet. Datetime types then go on
 * to showTimePicker and onTimeSet, and the fields day, month, year, hour and minute are shared
 * across these calls so each picker reopens at the last choice.
 */
package com.obvalin.customview

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.text.Editable
import android.text.InputType.TYPE_CLASS_NUMBER
import android.text.InputType.TYPE_CLASS_PHONE
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
import android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
import android.text.InputType.TYPE_TEXT_VARIATION_URI
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TimePicker
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.fragment.picker.TimePickerFragment
import com.obvalin.model.CustomField
import com.obvalin.plugin.MaterialEditText
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.util.Calendar

/**
 * Handling multiple template (text item like email , number etc )
 *
 */
class SignupTemplateTextView(activity: Activity)
    :TextWatcher,
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    View.OnClickListener,
    View.OnFocusChangeListener,
    CustomField.Listener {

    private val TAG = this.javaClass.simpleName
    private var customField: CustomField? = null
    /**
     * This cast throws ClassCastException if the row is built from any other Activity; the barcode
     * flow and supportFragmentManager both need VerificationActivity.
     */
    private val activity: VerificationActivity = activity as VerificationActivity
    /**
     * The layout is inflated with a null parent, so it is attached only when the caller adds the
     * returned view to a container.
     */
    private val view = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(R.layout.signup_template_text_item, null)
    private val etCustomFieldValue: MaterialEditText = view.findViewById(R.id.etCustomFieldValue)
    private val vCustomFieldIcon: ImageView = view.findViewById(R.id.vCustomFieldsIcon)
    /**
     * day, month and year hold the last picked date, with month zero-based as DatePicker gives it;
     * a zero year or day means nothing has been picked yet.
     */
    private var day: Int = 0
    private var month: Int = 0
    private var year: Int = 0
    /**
     * The value -1 means no time has been chosen yet; showTimePicker preloads the picker only when
     * both hour and minute are non-negative.
     */
    private var hour: Int = -1
    private var minute: Int = -1
    /**
     * Holds the last accepted datetime text, which onTimeSet restores into the field when it
     * rejects a pick; it is null until the first pick is accepted.
     */
    private var currentDate: String? = null
    private var dataType: String? = null
    private val mLocale = Dependencies.getLocale(activity)


    override fun render(instance: CustomField): View {
        this.customField = instance
        this.customField!!.setListener(this)
        dataType = Utils.assign(this.customField!!.data_type, "", "text")
        val sb = SpannableStringBuilder()
        sb.append(instance.getLabelName(activity))
        if (this.customField!!.isMandatory == true) {
            // For example, the label "Email" becomes "Email*" and the span covers only index 5 to
            // 6, so only the asterisk turns red.
            val start = sb.length //Starting cursor position
            sb.append("*")
            val end = sb.length
            sb.setSpan(ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        etCustomFieldValue.hint = sb
        etCustomFieldValue.setFloatingLabelText(sb)
        Utils.adjustCursor(etCustomFieldValue)
        Utils.bindFocusChangeListener(etCustomFieldValue)
        // The initial value comes from fleet_data, data and updatedValue through Utils.assign, and
        // is set before the TextWatcher is attached, so it does not mark the field as needing an
        // update.
        val data = Utils.assign(this.customField!!.fleet_data, this.customField!!.data)
        val value = Utils.assign(data, this.customField!!.updatedValue)
        etCustomFieldValue.setText(value)
        val text = dataType
       // Data types not listed here, including the "text" fallback, keep the layout's default
       // input type and icon.
       when (text) {
           "Number" -> {
               etCustomFieldValue.setInputType(TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_DECIMAL)
               vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_display_number)
           }
           "Telephone" -> {
               etCustomFieldValue.setInputType(TYPE_CLASS_PHONE)
               vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_call_icon)
           }
           "URL" -> {
               etCustomFieldValue.setInputType(TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_URI)
               vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_url_icon)
           }
           "Email" -> {
               etCustomFieldValue.setInputType(TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
               vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_email_icon)
           }
           "Barcode" -> {
               vCustomFieldIcon.setBackgroundResource(R.drawable.scanner)
               // A tap therefore reaches onClick and opens the scanner rather than the keyboard;
               // addBarcodeManually turns typing back on, and onFocusChange turns it off again
               // once focus leaves.
               etCustomFieldValue.isFocusableInTouchMode = false
               etCustomFieldValue.onFocusChangeListener = this
               etCustomFieldValue.setOnClickListener(this)
           }
           "Date", "Date-Future", "Datetime-Past", "Datetime-Future", "Date-Today", "Date-Past", "Date-Time" -> {
               vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_date_time)
               // With focus off, a tap goes to the click listener that opens the date picker
               // rather than raising the keyboard.
               etCustomFieldValue.isFocusable = false
               etCustomFieldValue.isFocusableInTouchMode = false
               etCustomFieldValue.isClickable = true
               etCustomFieldValue.setOnClickListener(getListener())
           }
       }
        // This block runs after the type switch, so it overrides the type's icon and removes its
        // click listener; a read-only date field therefore never opens a picker.
        if (this.customField!!.isReadOnly) {
            etCustomFieldValue.isFocusableInTouchMode = false
            etCustomFieldValue.onFocusChangeListener = this
            etCustomFieldValue.setOnClickListener(null as View.OnClickListener?)
            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_lock_field)
            val fieldData = Utils.assign(this.customField!!.fleet_data, this.customField!!.data)
            etCustomFieldValue.setText(Utils.assign(fieldData, this.customField!!.updatedValue))
        }
        // The watcher is attached last so the programmatic setText calls above are not treated as
        // user edits.
        etCustomFieldValue.addTextChangedListener(this)
        return view
    }

    override fun getItemView(): View {
        return view
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(userInput: CharSequence, start: Int, before: Int, count: Int) {
        val str = userInput.toString()
        // This scan skips characters at or below ' ' from both ends, the same rule String.trim
        // uses, and the result is only used to test whether the input is blank.
        var startPos = 0
        var endPos = str.length - 1
        var gotFirstNonSpace = false
        while (startPos <= endPos) {
            val currentChar = if (gotFirstNonSpace) str[endPos] else str[startPos]
            val isSpace = currentChar <= ' '
            if (!gotFirstNonSpace) {
                if (!isSpace) {
                    gotFirstNonSpace = true
                } else {
                    startPos++
                }
            } else {
                if (!isSpace) {
                    break
                }
                endPos--
            }
        }
        val trim = str.subSequence(startPos, endPos + 1).toString()
        var finalString = ""
        // Input of only spaces, such as "   ", is stored as "", while "  ab " is stored untrimmed
        // with its spaces kept.
        if (!trim.equals("", ignoreCase = true)) {
            finalString = userInput.toString()
        }
        // Every change, including setText from a barcode scan or a picker result, marks the field
        // for update and overwrites all three value fields.
        customField!!.needsUpdate = true
        customField!!.fleet_data = finalString
        customField!!.input = finalString
        customField!!.updatedValue = finalString
        Log.e(TAG, "Custom Field: ${customField!!.label}: $finalString")
    }

    override fun afterTextChanged(s: Editable) {
        // The timestamp uses a UTC pattern with milliseconds and a literal Z suffix, and is
        // refreshed after every edit.
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    override fun getStatus(): Constants.ActionEvent? {
        return null
    }


    override fun getView(): Any {
        return this
    }

    /**
     * reflect only swaps the CustomField that later edits and callbacks write into; it does not
     * refresh the shown text, icon or input type.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    fun addBarcode(barcode: String?) {
        // This setText fires the TextWatcher, so a scanned barcode is stored in the CustomField
        // just like typed input.
        etCustomFieldValue.setText(barcode)
    }

    fun addBarcodeManually() {
        // Touch focus stays on until onFocusChange sees focus lost, so the user can type a barcode
        // by hand.
        etCustomFieldValue.isFocusableInTouchMode = true
        etCustomFieldValue.requestFocus()
        etCustomFieldValue.setSelected(true)
    }

    override fun onFocusChange(view: View, isFocus: Boolean) {
        // This listener is also attached to read-only fields, where it turns touch focus off
        // whenever focus leaves.
        if (!isFocus) {
            etCustomFieldValue.isFocusableInTouchMode = false
        }
    }
    private fun getListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View?) {
                Utils.hideSoftKeyboard(activity, etCustomFieldValue)
                // The listener is removed and a fresh one is posted back after 1000 ms, so a
                // second tap within one second opens nothing.
                etCustomFieldValue.setOnClickListener(null)
                Handler().postDelayed(Runnable { etCustomFieldValue.setOnClickListener(getListener()) }, 1000)
                val dateFragment: DatePickerFragment = DatePickerFragment()
                dateFragment.setListener(this@SignupTemplateTextView)
                // Bounds are in epoch milliseconds. The past types allow up to one minute ahead
                // (now plus 60000), Date-Today pins both min and max to now so only today can be
                // picked, and Date and Date-Time have no bounds.
                val timestamp = System.currentTimeMillis()
                when (customField!!.data_type) {
                    "Date-Future" -> dateFragment.setMinDate(timestamp)
                    "Datetime-Past" -> dateFragment.setMaxDate(timestamp + 60000L)
                    "Datetime-Future" -> dateFragment.setMinDate(System.currentTimeMillis())
                    "Date-Today" -> {
                        dateFragment.setMinDate(timestamp)
                        dateFragment.setMaxDate(timestamp)
                    }
                    "Date-Past" -> dateFragment.setMaxDate(timestamp + 60000L)
                }
                // This preloads the last pick; month >= 0 is the right test because January is 0.
                if (year > 0 && month >= 0 && day > 0) {
                    dateFragment.setDay(day)
                    dateFragment.setMonth(month)
                    dateFragment.setYear(year)
                }
                dateFragment.show(activity.supportFragmentManager, TAG)
            }
        }
    }
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar: Calendar = Calendar.getInstance()
        this.year = year
        this.month = monthOfYear
        this.day = dayOfMonth
        etCustomFieldValue.setEnabled(true)
        when (customField!!.data_type) {
            "Date-Time", "Datetime-Past", "Datetime-Future" -> if (view.isShown) {
                showTimePicker()
            }
            else -> {
                // Plain dates are formatted as yyyy/MM/dd in mLocale, so monthOfYear 0 with day 5
                // gives "/01/05".
                calendar.set(year, month, day)
                etCustomFieldValue.setText(DateUtils.getInstance()
                    .getFormattedDate(calendar.time, "yyyy/MM/dd", mLocale))
            }
        }
    }

    override fun onTimeSet(timePicker: TimePicker, hour: Int, minute: Int) {
        this.hour = hour
        this.minute = minute
        Log.i("Hour", "==$hour")
        Log.i("Hour", "==" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        Log.i("Data type", "==" + customField!!.data_type)
        when (customField!!.data_type) {
            "Datetime-Future" -> {
                // Year, month, day and hour are each compared with now separately, not as one
                // instant, and the minute is checked only when the hour matches. If now is 10:30
                // today, 10:15 is rejected, while 11:00 passes because its hour is later.
                val calender = Calendar.getInstance()
                var isNotFuture: Boolean
                isNotFuture = (year <= calender[Calendar.YEAR] && month <= calender[Calendar.MONTH] && day <= calender[Calendar.DAY_OF_MONTH]
                        && hour <= calender[Calendar.HOUR_OF_DAY])
                if (hour == calender[Calendar.HOUR_OF_DAY]) {
                    isNotFuture = isNotFuture && minute < calender[Calendar.MINUTE]
                }
                if (isNotFuture) {
                    // On rejection the earlier accepted text is put back and currentDate is
                    // unchanged, but hour and minute already hold the rejected time, so the next
                    // picker opens at it.
                    etCustomFieldValue.setText(currentDate)
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_future_date_time), etCustomFieldValue, Codes.SnackBarType.ERROR)
                    return
                }
            }
            "Datetime-Past" -> {
                val calender = Calendar.getInstance()
                var isNotPast: Boolean
                // This mirrors the future check. If now is 10:30 today, 10:45 is rejected because
                // every field is at or after now and 45 > 30, while 10:15 passes.
                isNotPast = (year >= calender[Calendar.YEAR] && month >= calender[Calendar.MONTH] && day >= calender[Calendar.DAY_OF_MONTH]
                        && hour >= calender[Calendar.HOUR_OF_DAY])
                if (hour == calender[Calendar.HOUR_OF_DAY]) {
                    isNotPast = isNotPast && minute > calender[Calendar.MINUTE]
                }
                if (isNotPast) {
                    etCustomFieldValue.setText(currentDate)
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_past_date_time), etCustomFieldValue, Codes.SnackBarType.ERROR)
                    return
                }
            }
        }
        val calendar: Calendar = Calendar.getInstance()
        // Calendar.set leaves the seconds and milliseconds from now in place, but the format below
        // does not show them.
        calendar.set(year, month, day, hour, minute)
        // The 12-hour pattern includes an AM/PM marker taken from mLocale, so hour 14, minute 5
        // shows as 02:05 with the afternoon marker.
        val dateText: String = DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy/MM/dd hh:mm aa", mLocale)
        DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy/MM/dd")
        etCustomFieldValue.setText(dateText)
        // This text is remembered so a later rejected time can restore it.
        currentDate = dateText
    }

    private fun showTimePicker() {
        val timeFragment = TimePickerFragment()
        // The 12- or 24-hour mode follows Dependencies.is24HourFormat for this activity.
        timeFragment.setIs24Format(Dependencies.is24HourFormat(activity))
        timeFragment.setListener(this)
        if (hour >= 0 && minute >= 0) {
            timeFragment.setHour(hour)
            timeFragment.setMinute(minute)
        }
        timeFragment.show(activity.supportFragmentManager, TAG)
    }

    /**
     * Only the Barcode type attaches this listener. It stores the request code and this
     * CustomField on the activity before opening the scanner popup.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.etCustomFieldValue -> {
                    activity.setBarcodeRequestCode(Codes.Request.OPEN_SCANNER_CUSTOMFIELD_BARCODE)
                    activity.setCustomFieldPosition(customField!!)
                    activity.scanBarcodePopup(Restring.getString(activity, R.string.add_barcode))
            }
        }
    }


}
