/*
 * Shows a freelancer's offered tasks in a RecyclerView, choosing one of three row layouts
 * depending on whether a task has only a pickup, only a delivery, or both. getItemViewType picks
 * the layout, onCreateViewHolder inflates it and captures the Context, and onBindViewHolder fills
 * the views. Binding uses setTaskData for time, address, distance and count, the two key-value
 * builders for extra fields, and setButtonText for the button labels. Accept and decline taps are
 * passed to the OnJobStatusChangedListener with the task and its adapter position. updateList
 * swaps in a new list and redraws every row.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnJobStatusChangedListener
import com.obvalin.location.LocationUtils
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.FreeLancerTaskModel.FreelancerTask
import com.obvalin.model.NewTask
import com.obvalin.utility.Utils

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList

/**
 * The list is held by reference and replaced whole by updateList; every row reads pickups[0]
 * and/or deliveries[0], so the lists for its chosen view type must not be empty.
 */
class FreelancerTaskAdapter(
    private val onJobStatusChangedListener: OnJobStatusChangedListener,
    private val activity: Activity,
    private var allFreelancerTaskList: ArrayList<FreelancerTask>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes 0, 1 and 2 returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    private var singlePickUp: Int = 0
    private val singleDelivery: Int = 1
    private val bothPickupAndDelivery: Int = 2
    /**
     * Scratch builder reused for each key-value row; it is reassigned before every use, so no
     * value carries over between rows.
     */
    private var spannableString: SpannableStringBuilder? = null
    /**
     * Set in onCreateViewHolder; the key-value builders and getPositiveButtonText read it, which
     * works because RecyclerView always creates a holder before binding it.
     */
    private lateinit var context: Context

    /**
     * Any viewType other than 0 or 1 falls to the combined pickup-and-delivery layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        when (viewType) {
            singlePickUp -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_pickup_task_item, parent, false)
                return SinglePickUp(view)
            }
            singleDelivery -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_delivery_task_item, parent, false)
                return SingleDelivery(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_freelancer_task_item, parent, false)
                return BothPickUpAndDelivery(view)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        // Only the first pickup and/or delivery of a task is bound; the other jobs in the group
        // show up only as the "more" count that setTaskData writes.
        when (viewHolder.itemViewType) {
            singlePickUp -> {
                val pickUpJob = allFreelancerTaskList[position].pickups[0]
                if (viewHolder is SinglePickUp) {
                    setTaskData(pickUpJob,
                        viewHolder.tvPickUpTimeAndType,
                        viewHolder.tvPickUpAddress,
                        viewHolder.tvPickUpTaskDistance,
                        viewHolder.tvPickupCount)

                }
                // Runs outside the type check; setPickUpKeyValue does its own instanceof checks,
                // so an unexpected holder type is skipped there.
                setPickUpKeyValue(allFreelancerTaskList[position], viewHolder)
                setButtonText(viewHolder, pickUpJob)

                // Listeners are set again on every bind, replacing those from the holder's
                // previous row; the position they send is the one captured at bind time.
                viewHolder.itemView.findViewById<LinearLayout>(R.id.llAcceptPickUp)
                    .setOnClickListener {
                        apiChangeJobStatus(pickUpJob, position)
                    }
                viewHolder.itemView.findViewById<LinearLayout>(R.id.llDeclinePickUp)
                    .setOnClickListener {
                        apiDeclineJob(pickUpJob, position)
                    }
            }
            singleDelivery -> {
                val deliveryJob = allFreelancerTaskList[position].deliveries[0]
                if (viewHolder is SingleDelivery) {
                    setTaskData(deliveryJob,
                        viewHolder.tvDeliveryTimeAndType,
                        viewHolder.tvDeliveryAddress,
                        viewHolder.tvDeliveryTaskDistance,
                        viewHolder.tvDeliveryCount)

                }
                // The cast is safe because itemViewType 1 is only created as SingleDelivery in
                // onCreateViewHolder.
                setDeliveryKeyValue(allFreelancerTaskList[position], viewHolder as SingleDelivery)
                setButtonText(viewHolder, deliveryJob)
                viewHolder.itemView.findViewById<LinearLayout>(R.id.llAcceptDelivery)
                    .setOnClickListener {
                        apiChangeJobStatus(deliveryJob, position)
                    }
                viewHolder.itemView.findViewById<LinearLayout>(R.id.llDeclineDelivery)
                    .setOnClickListener {
                        apiDeclineJob(deliveryJob, position)
                    }
            }
            // For combined tasks the buttons are labelled from the pickup job, and both accept and
            // decline send the pickup job to the listener, never the delivery job.
            bothPickupAndDelivery -> {
                val pickUpJob = allFreelancerTaskList[position].pickups[0]
                val deliveryJob = allFreelancerTaskList[position].deliveries[0]

                if (viewHolder is BothPickUpAndDelivery) {
                    setTaskData(pickUpJob,
                        viewHolder.tvPickUpTimeAndType,
                        viewHolder.tvPickUpAddress,
                        viewHolder.tvPickUpTaskDistance,
                        viewHolder.tvPickupCount)
                    setTaskData(deliveryJob,
                        viewHolder.tvDeliveryTimeAndType,
                        viewHolder.tvDeliveryAddress,
                        viewHolder.tvDeliveryTaskDistance,
                        viewHolder.tvDeliveryCount)
                }
                setPickUpKeyValue(allFreelancerTaskList[position], viewHolder)
                setDeliveryKeyValue(allFreelancerTaskList[position], viewHolder)
                setButtonText(viewHolder, pickUpJob)
                viewHolder.itemView.findViewById<LinearLayout>(R.id.llAcceptPickAndDel)
                    .setOnClickListener {
                        apiChangeJobStatus(pickUpJob, position)
                    }
                viewHolder.itemView.findViewById<LinearLayout>(R.id.llDeclinePickAndDel)
                    .setOnClickListener {
                        apiDeclineJob(pickUpJob, position)
                    }
            }
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so no per-item change animation runs.
     */
    fun updateList(allFreelancerTaskList: ArrayList<FreelancerTask>) {
        this.allFreelancerTaskList = allFreelancerTaskList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return allFreelancerTaskList.size
    }

    /**
     * isPickUpOnly is checked first, so a task flagged as both pickup-only and delivery-only is
     * shown as a pickup row; a task with neither flag uses the combined layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (allFreelancerTaskList[position].isPickUpOnly) {
            singlePickUp
        } else if (allFreelancerTaskList[position].isDeliveryOnly) {
            singleDelivery
        } else {
            bothPickupAndDelivery
        }
    }

    /**
     * accept_button is parsed as an integer; if it is null or not numeric, the thrown exception is
     * caught and printed, and the holder's button text and decline visibility stay as they were.
     */
    private fun setButtonText(viewHolder: RecyclerView.ViewHolder, task: NewTask?) {
        try {
            val  accept_button: Int = task?.accept_button!!.toInt()
            if (viewHolder is SinglePickUp) {
                viewHolder.tvAccept.text = getPositiveButtonText(accept_button)
                viewHolder.tvDecline.text = Restring.getString(activity,R.string.decline_text)

                // The decline button shows only when accept_button is 1; for example, a value of 2
                // shows an "OK"-style label with no decline option.
                if (accept_button != 1) {
                    viewHolder.llDecline.visibility = View.GONE
                } else {
                    viewHolder.llDecline.visibility = View.VISIBLE
                }
            } else if (viewHolder is SingleDelivery) {
                viewHolder.tvAccept.text = getPositiveButtonText(accept_button)
                viewHolder.tvDecline.text = Restring.getString(activity,R.string.decline_text)

                if (accept_button!= 1) {
                    viewHolder.llDecline.visibility = View.GONE
                } else {
                    viewHolder.llDecline.visibility = View.VISIBLE
                }
            } else if (viewHolder is BothPickUpAndDelivery) {
                viewHolder.tvAccept.text = getPositiveButtonText(accept_button)
                viewHolder.tvDecline.text =  Restring.getString(activity,R.string.decline_text)

                if (accept_button != 1) {
                    viewHolder.llDecline.visibility = View.GONE
                } else {
                    viewHolder.llDecline.visibility = View.VISIBLE
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Rebuilds the pickup key-value container from pickups[0].m, a "|"-separated list that
     * alternates keys and values.
     */
    private fun setPickUpKeyValue(
        freelancerTask: FreelancerTask,
        viewHolder: RecyclerView.ViewHolder
    ) {
        val typedArray: Array<String>
        var i: Int
        val paramsValue: LinearLayout.LayoutParams
        val paramsKey: LinearLayout.LayoutParams
        var spaceHeight = Utils.dpToPx(context, 20f)
        paramsValue = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        paramsValue.setMargins(0, -spaceHeight, 0, 0)
        spaceHeight = Utils.dpToPx(context, 9f)
        paramsKey = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        paramsKey.setMargins(0, spaceHeight, 0, 0)
        val isSinglePickUp = viewHolder is SinglePickUp
        // Clearing first is needed because holders are recycled; without it, rows from an earlier
        // task would pile up under the new ones.
        if (isSinglePickUp)
            (viewHolder as SinglePickUp).llKeyValuePickup.removeAllViews()
        else if (viewHolder is BothPickUpAndDelivery)
            viewHolder.llKeyValuePickup.removeAllViews()
        val typedKeyValueArray = freelancerTask.pickups[0].m
        // If m has no data, the container stays empty after the clear above.
        if (Utils.hasData(typedKeyValueArray)) {
            // entries come as alternating key|value pairs
            typedArray = typedKeyValueArray.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            // An odd piece count renders nothing at all, not even the complete pairs; the
            // container is left empty.
            if (typedArray.size % 2 == 0) {
                var j = 0
                i = 0
                while (i < typedArray.size) {
                    val tv = TextView(context)

                    // The reserved key "t_d" is shown with the localized description label; any
                    // other key is shown as written. For example, "t_d|Fragile|Floor|3" gives
                    // "Description: Fragile" and "Floor: 3".
                    spannableString = if (typedArray[i] == "t_d") {
                        SpannableStringBuilder(context.getString(R.string.description) + ": ")
                    } else {
                        SpannableStringBuilder(typedArray[i] + ": ")
                    }
                    // The bold span covers the key and its colon but not the trailing space; the
                    // value appended afterwards extends the text past the span's end.
                    spannableString!!.setSpan(
                        StyleSpan(Typeface.BOLD), 0, spannableString!!.length - 1,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    tv.text = spannableString

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        // On API 23 and above a text appearance is applied to the whole TextView;
                        // the bold span on the key is kept because it lives in the text itself.
                        tv.setTextAppearance(R.style.CustomTextAppearance_Bold)

                    j = i + 1
                    // Value
                    tv.append(typedArray[j])


                    // Setting the size after the appearance makes every row 14sp, whatever size
                    // the style may define.
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    if (isSinglePickUp) {
                        (viewHolder as SinglePickUp).llKeyValuePickup.addView(tv)
                    } else if (viewHolder is SingleDelivery) {
                        viewHolder.llKeyValueDelivery.addView(tv)
                    } else if (viewHolder is BothPickUpAndDelivery) {
                        viewHolder.llKeyValuePickup.addView(tv)
                    }
                    // Steps two pieces at a time: i is the key index and j = i + 1 is its value.
                    i = j + 1
                }
            }
        }
    }

    /**
     * Same parsing and rendering as setPickUpKeyValue, but it reads deliveries[0].m and writes
     * into the delivery container of either holder type.
     */
    private fun setDeliveryKeyValue(
        freelancerTask: FreelancerTask,
        viewHolder: RecyclerView.ViewHolder
    ) {
        val typedArray: Array<String>
        var i: Int
        val paramsValue: LinearLayout.LayoutParams
        val paramsKey: LinearLayout.LayoutParams
        var spaceHeight = Utils.dpToPx(context, 20f)
        paramsValue = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        paramsValue.setMargins(0, -spaceHeight, 0, 0)
        spaceHeight = Utils.dpToPx(context, 9f)
        paramsKey = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        paramsKey.setMargins(0, spaceHeight, 0, 0)
        val isSingleDelivery = viewHolder is SingleDelivery
        if (isSingleDelivery)
            (viewHolder as SingleDelivery).llKeyValueDelivery.removeAllViews()
        else if (viewHolder is BothPickUpAndDelivery)
            viewHolder.llKeyValueDelivery.removeAllViews()
        val typedKeyValueArray = freelancerTask.deliveries[0].m
        if (Utils.hasData(typedKeyValueArray)) {
            typedArray = typedKeyValueArray.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            // An odd number of pieces leaves the delivery container empty, just as the pickup
            // version does.
            if (typedArray.size % 2 == 0) {
                var j = 0

                i = 0
                while (i < typedArray.size) {
                    val tv = TextView(context)
                    spannableString = if (typedArray[i] == "t_d") {
                        SpannableStringBuilder(context.getString(R.string.description) + ": ")
                    } else {
                        SpannableStringBuilder(typedArray[i] + ": ")
                    }
                    spannableString!!.setSpan(
                        StyleSpan(Typeface.BOLD), 0, spannableString!!.length - 1,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    tv.text = spannableString

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        tv.setTextAppearance(R.style.CustomTextAppearance_Bold)

                    // Value
                    j = i + 1
                    tv.append(typedArray[j])


                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    if (isSingleDelivery) {
                        (viewHolder as SingleDelivery).llKeyValueDelivery.addView(tv)
                    } else if (viewHolder is BothPickUpAndDelivery) {
                        // In the combined layout, delivery rows go into the separate delivery
                        // container, so pickup and delivery fields never mix.
                        viewHolder.llKeyValueDelivery.addView(tv)
                    }
                    i = j + 1
                }
            }
        }
    }

    /*
   * methods to set data in textView
   * */
    private fun setTaskData(
        currentJob: NewTask,
        tvTimeAndType: TextView,
        tvAddress: TextView,
        tvDistance: TextView,
        tvCount: TextView
    ) {
        // Taxi tasks show only their type text; pickup and delivery show "time - type"; every
        // other type shows only the time.
        if(currentJob.isTaxiTask)
        {
            tvTimeAndType.text = currentJob.getTaskTypeText(activity)
        }
        else if(currentJob.taskType== Constants.TaskType.DELIVERY || currentJob.taskType== Constants.TaskType.PICK_UP)
            tvTimeAndType.text = currentJob.getTimeAndDateOfTask(activity) + " - "+currentJob.getTaskTypeText(activity)
        else
            tvTimeAndType.text = currentJob.getTimeAndDateOfTask(activity)

        // Newlines are removed from the address so that it reads as one line; the customer name,
        // when present, comes before it with ", ".
        if (currentJob.customerName.isNotEmpty()) {
            tvAddress.text = currentJob.customerName + ", " + currentJob.jobAddress.replace("\\n".toRegex(), "")
        } else
            tvAddress.text = currentJob.jobAddress.replace("\\n".toRegex(), "")
        // distance setup
        if (isShowDistance(currentJob.taskType)) {
            tvDistance.visibility = View.VISIBLE
            var distance = calculateDistance(currentJob)
            if (distance.isEmpty())
                tvDistance.visibility = View.GONE
            else
                tvDistance.visibility = View.VISIBLE
            tvDistance.text = distance
        } else
            tvDistance.visibility = View.GONE
        // Appointment and workforce tasks never show a job count.
        if (currentJob.taskType== Constants.TaskType.APPOINTMENT || currentJob.taskType== Constants.TaskType.MOBILE_WORKFORCE) {
            tvCount.visibility = View.GONE
        } else {

            // Shows how many jobs remain beyond the one displayed: for job_count 3 the text is "2
            // " plus the more-pickup label. Every type other than PICK_UP uses the more-delivery
            // label.
            if (currentJob.job_count > 1) {
                tvCount.visibility = View.VISIBLE
                val sPickupText: String = if (currentJob.taskType== Constants.TaskType.PICK_UP)
                    Restring.getString(activity,R.string.more_pickup)
                else
                    Restring.getString(activity,R.string.more_delivery)

                val morePickupText = (currentJob.job_count - 1).toString() + " $sPickupText"
                tvCount.text = morePickupText
            } else
                tvCount.visibility = View.GONE
        }
    }

    /**
     * Measures from the device's last known location to the task, in miles or kilometres depending
     * on the fleet setting, scales the result by the fleet's distancefactor, and adds a localized
     * "away" label.
     */
    private fun calculateDistance(task: NewTask): String {
        try {
            val distance = if (AppManager.getInstance().fleetInfo!!.isDistanceIn == "MILE") {
                MapUtils.distanceInMiles(LocationUtils.getLastLatLng(activity), task.latLng)
            } else {
                MapUtils.distanceInKM(LocationUtils.getLastLatLng(activity), task.latLng)
            }


            // For example, 1.234 km with a factor of 1.2 gives 1.4808, which pattern "0.00"
            // formats as "1.48" (or "1,48" in a locale that uses a decimal comma).
            var calDistFactor =
                distance * AppManager.getInstance().fleetInfo!!.distancefactor
            // The number format comes from the app's chosen locale, so the decimal separator
            // follows that locale.
            val format = NumberFormat.getNumberInstance(Dependencies.getLocale(activity)) as DecimalFormat
            format.applyPattern("0.00")
            var sDistance = format.format(calDistFactor).toString() + " "
            sDistance += if (AppManager.getInstance().fleetInfo!!.isDistanceIn == "MILE")
                Restring.getString(activity,R.string.miles_away)
            else
                Restring.getString(activity,R.string.km_away)
            return sDistance
        } catch (e: Exception) {
            val bundle = Bundle()
            bundle.putString("exception_message", e.message)
            AppManager.getInstance()
                .logFirebaseEvent("double_distance_parse_exception", bundle)
            e.printStackTrace()
            return ""
        }

    }

    /**
     * Accept is sent as true and decline as false to the same listener method; the listener
     * decides what happens to the task and its row.
     */
    private fun apiChangeJobStatus(task: NewTask, position: Int) {
        onJobStatusChangedListener.changeJobStatus(true, task, position)
    }

    private fun apiDeclineJob(task: NewTask, position: Int) {
        onJobStatusChangedListener.changeJobStatus(false, task, position)
    }


    /**
     * 2 maps to the OK label and 1 to ACCEPTED; 0 and any other value fall back to ACKNOWLEDGED.
     */
    private fun getPositiveButtonText(value: Int): String {
        return when (value) {
            2 -> Constants.TaskStatus.OK.getActive(context)
            1 -> Constants.TaskStatus.ACCEPTED.getActive(context)
            0 -> Constants.TaskStatus.ACKNOWLEDGED.getActive(context)
            else -> Constants.TaskStatus.ACKNOWLEDGED.getActive(context)
        }
    }

    private fun isShowDistance(taskType: Constants.TaskType): Boolean {
        return taskType == Constants.TaskType.PICK_UP || taskType == Constants.TaskType.DELIVERY
    }

    /**
     * Holds the views of the pickup-only layout; the views are looked up once here so binding does
     * not have to search for them again.
     */
    inner class SinglePickUp(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvPickupCount: TextView
        var llKeyValuePickup: LinearLayout
        var tvPickUpAddress: TextView
        var tvPickUpTimeAndType: TextView
        var tvPickUpTaskDistance: TextView
        var tvDecline: TextView
        var tvAccept: TextView
        var llDecline: LinearLayout

        init {
            tvPickupCount = itemView.findViewById(R.id.tvCountPickUp)
            llKeyValuePickup = itemView.findViewById(R.id.llKeyValuePickup)
            tvPickUpAddress = itemView.findViewById(R.id.tvPickUpAddress)
            tvPickUpTimeAndType = itemView.findViewById(R.id.tvPickUpTimeAndType)
            tvPickUpTaskDistance = itemView.findViewById(R.id.tvPickUpTaskDistance)
            tvDecline = itemView.findViewById(R.id.tvDeclineLabel)
            tvAccept = itemView.findViewById(R.id.tvAcceptPickup)
            llDecline = itemView.findViewById(R.id.llDeclinePickUp)
        }
    }

    /**
     * Holds the views of the delivery-only layout; its key-value container is the one
     * setDeliveryKeyValue fills for delivery-only rows.
     */
    inner class SingleDelivery(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvDeliveryTimeAndType: TextView
        var tvDeliveryTaskDistance: TextView
        var tvDecline: TextView
        var tvAccept: TextView
        var tvDeliveryAddress: TextView
        var llDecline: LinearLayout
        var llKeyValueDelivery: LinearLayout
        var tvDeliveryCount: TextView

        init {
            tvDeliveryTimeAndType = itemView.findViewById(R.id.tvDTimeAndType)
            tvDeliveryTaskDistance = itemView.findViewById(R.id.tvDTaskDistance)
            tvDecline = itemView.findViewById(R.id.tvDeclineLabelDelivery)
            tvAccept = itemView.findViewById(R.id.tvAcceptDelivery)
            tvDeliveryAddress = itemView.findViewById(R.id.tvDAddress)
            llDecline = itemView.findViewById(R.id.llDeclineDelivery)
            llKeyValueDelivery = itemView.findViewById(R.id.llKeyValueD)
            tvDeliveryCount = itemView.findViewById(R.id.tvDeliveryCountDelivery)
        }
    }

    /**
     * Holds the views of the combined layout, which has separate pickup and delivery sections but
     * only one pair of accept and decline buttons.
     */
    inner class BothPickUpAndDelivery(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var tvPickupCount: TextView
        var llKeyValuePickup: LinearLayout
        var tvPickUpAddress: TextView
        var tvPickUpTimeAndType: TextView
        var tvPickUpTaskDistance: TextView
        var tvDeliveryTimeAndType: TextView
        var tvDeliveryTaskDistance: TextView
        var tvDecline: TextView
        var tvAccept: TextView
        var tvDeliveryAddress: TextView
        var llDecline: LinearLayout
        var llKeyValueDelivery: LinearLayout
        var tvDeliveryCount: TextView

        init {
            tvPickupCount = itemView.findViewById(R.id.tvCountPickUpPickAndDel)
            llKeyValuePickup = itemView.findViewById(R.id.llKeyValuePickupPickAndDel)
            tvPickUpAddress = itemView.findViewById(R.id.tvPickUpAddressPickAndDel)
            tvPickUpTimeAndType = itemView.findViewById(R.id.tvPickUpTimeAndTypePickAndDel)
            tvPickUpTaskDistance = itemView.findViewById(R.id.tvPickUpTaskDistancePickAndDel)
            tvDeliveryTimeAndType = itemView.findViewById(R.id.tvDTimeAndTypeDeliveryPickAndDel)
            tvDeliveryTaskDistance = itemView.findViewById(R.id.tvTaskDistancePickAndDel)
            tvDecline = itemView.findViewById(R.id.tvDeclineLabelPickAndDel)
            tvAccept = itemView.findViewById(R.id.tvAcceptPickAndDel)
            tvDeliveryAddress = itemView.findViewById(R.id.tvDeliveryAddressPickAndDel)
            llDecline = itemView.findViewById(R.id.llDeclinePickAndDel)
            // This container receives the delivery key-value rows, while llKeyValuePickup above
            // receives the pickup rows.
            llKeyValueDelivery = itemView.findViewById(R.id.llKeyValuePickAndDel)
            tvDeliveryCount = itemView.findViewById(R.id.tvDCountPickAndDel)
        }
    }
}
