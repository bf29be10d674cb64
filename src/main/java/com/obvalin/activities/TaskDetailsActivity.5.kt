package com.obvalin.activities

import android.media.MediaPlayer
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.hippo.ChatByUniqueIdAttributes
import com.hippo.HippoConfig
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.plugin.OnlySeekableSeekBar
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Prefs
import com.obvalin.utility.Utils
import org.json.JSONObject

class TaskDetailsActivity : BaseActivity(),
    CustomViewListener,
    TaskNotificationDialog.Listener,
    OnMapReadyCallback,
    SignaturePad.OnSignedListener,
    View.OnClickListener,
    MediaPlayer.OnCompletionListener,
    SeekBar.OnSeekBarChangeListener,
    PopupMenu.OnMenuItemClickListener,
    LocationFetcher.OnLocationChangedListener {

    //  =================================== Companion ==================================
    companion object

    //===============================Task Detail models====================================

    var currentTask = null as Task?

    private var fleetInfo = null      as FleetInfo?

    //=================================UI vars ============================================
    var rlShimmerSlider = null          as RelativeLayout?
    private var rlMessage = null        as RelativeLayout?
    private var rlCall = null           as RelativeLayout?
    private var rlMoreOptions = null    as RelativeLayout?

    private var vOverlay = null         as View?

    private lateinit var slider         : OnlySeekableSeekBar
    private var tvPositiveSlider = null as TextView?


    private var previewSeen = false


    private var hippoChatByUniqueIdAttributes = null as ChatByUniqueIdAttributes?

    private fun setContactDetailsVisibility() {
        val contactDetailsVisibility = (currentTask!!.taskStatus == Constants.TaskStatus.ACCEPTED || currentTask!!.taskStatus == Constants.TaskStatus.STARTED || currentTask!!.taskStatus == Constants.TaskStatus.ARRIVED);
        val hasContactNumber = contactDetailsVisibility && !Utils.isEmpty(currentTask!!.phoneNumber);
        rlCall!!.visibility = if (hasContactNumber) View.VISIBLE else View.GONE;
        val hasChat = getFleetInfo() != null && getFleetInfo()!!.isHippoChatEnable && currentTask!!.isAdminTask && (currentTask!!.created_by == 4 || currentTask!!.created_by == 7);
        rlMessage!!.visibility = if (contactDetailsVisibility && getFleetInfo() != null && getFleetInfo()!!.isPeerToPeerChatEnabled && (hasChat || (!currentTask!!.hasMasking() && hasContactNumber))) View.VISIBLE else View.GONE;

        if (rlMessage!!.visibility == View.VISIBLE && hasChat) {
            hippoChatByUniqueIdAttributes = chatByUniqueIdAttributes;
            if (hippoChatByUniqueIdAttributes != null && NetworkUtils.isDeviceOnline(this@TaskDetailsActivity)) {
                HippoConfig.getInstance().fetchUnreadCountForRequest(hippoChatByUniqueIdAttributes!!) { hasSuccess, hasErrors ->
                    try {
                        if (hasSuccess && hasErrors == null) {
                            hippoChatByUniqueIdAttributes = null;
                            Log.e(
                                "TaskDetailsFactor",
                                "callbacks called onSuccess fetchUnreadCountForRequest"
                            );
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        rlCall!!.isEnabled = hasContactNumber;
        rlMessage!!.isEnabled = hasContactNumber;
    }

    fun checkTransactionIDExist(message: JSONObject?) {
        if (message != null) {
            HippoConfig.getInstance().setUpdatedChannelForCount(message)
        }
    }



    private val chatByUniqueIdAttributes: ChatByUniqueIdAttributes?
        private get() {
            val tags =
                arrayListOf<String>("Customer Support", "Obvalin")
            val otherUserKeys = arrayListOf<String>()

            var transactionId = ""
            var channelName = ""
            if (currentTask!!.created_by == 4 || currentTask!!.created_by == 7) {
                if (currentTask!!.created_by == 4) {
                    transactionId = currentTask!!.job_id
                    channelName = currentTask!!.job_id
                    otherUserKeys.add("cust" + currentTask!!.order_id)
                } else if (currentTask!!.created_by == 7) {
                    try {
                        // The order id looks like "<prefix>-<id>,<rest>"; the id part names the channel
                        transactionId = "${currentTask!!.order_id.split("-").toTypedArray()[1]
                            .split(",").toTypedArray()[0]}_driver${Utils.toInt(getFleetInfo()!!.fleet_id)}"
                        channelName = "#${transactionId}"

                        otherUserKeys.add("" + currentTask!!.fields.extras.jobAdditionalInfo.yeloCustomerId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return null
                    }
                }
            }
            return ChatByUniqueIdAttributes.Builder()
                .setTransactionId(transactionId)
                .setUserUniqueKey("driver${Utils.toInt(getFleetInfo()!!.fleet_id)}")
                .setOtherUserUniqueKeys(otherUserKeys)
                .setChannelName(channelName)
                .setTags(tags)
                .build()
        }



    private fun showNegativeButton() {
        if (rlMoreOptions!!.visibility == View.VISIBLE && Prefs.with(this).getInt("cancel_count",0) < 10) {
            manageNegativeActionUI()
            previewSeen = true
            val currentCount = Prefs.with(this).getInt("cancel_count",0)
            Prefs.with(this).save("cancel_count",currentCount+1)
            Log.e("CurrentCount", "$currentCount")
            object : CountDownTimer(1500, 100) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    if (vOverlay!!.visibility == View.VISIBLE) {
                        manageNegativeActionUI()
                    }
                }
            }.start()
        }
    }

    /**
     * [manageNegativeButtonsVisibility] shows or hides the negative action and
     * styles the positive slider according to the task's current status
     *
     * @param tvFailed the negative action [View]
     */
    private fun manageNegativeButtonsVisibility(tvFailed: View?) {
        if (isFinishing) {
            return
        }
        if (currentTask!!.taskStatus == Constants.TaskStatus.ASSIGNED) {
            val showNegativeAction =
                currentTask!!.acceptOptionalFieldValue == 1 || currentTask!!.nextPositiveStatus == Constants.TaskStatus.STARTED && !currentTask!!.isHideCancelOption
            tvFailed!!.visibility = if (showNegativeAction) View.VISIBLE else View.GONE
            slider.progress = if (showNegativeAction) 50 else 5
            slider.thumb = ContextCompat.getDrawable(this, if (showNegativeAction) R.mipmap.start_ride else R.drawable.ic_only_positive_thumb)
            tvPositiveSlider!!.setPadding(0, 0, if (showNegativeAction) Utils.dpToPx(this,40.0f) else 0,  0)
            tvPositiveSlider!!.gravity = if (showNegativeAction) (Gravity.END or  Gravity.CENTER_VERTICAL) else (Gravity.CENTER)
            rlShimmerSlider!!.setPadding(Utils.dpToPx(this,if (showNegativeAction) 0.0f else 33.0f), 0, 0,0)

        } else {
            when {
                currentTask!!.isEditable -> {
                    tvFailed!!.visibility = if (currentTask!!.isHideFailedOption) View.GONE else View.VISIBLE
                    slider.progress = if (currentTask!!.isHideFailedOption) 5 else 50
                    slider.thumb = ContextCompat.getDrawable(this,
                        if (currentTask!!.isHideFailedOption) R.drawable.ic_only_positive_thumb else R.mipmap.start_ride
                    )
                    tvPositiveSlider!!.setPadding(0, 0, if (currentTask!!.isHideFailedOption) 0 else Utils.dpToPx(this,40.0f),  0)
                    tvPositiveSlider!!.gravity = if (currentTask!!.isHideFailedOption) (Gravity.CENTER) else (Gravity.END or  Gravity.CENTER_VERTICAL)
                    rlShimmerSlider!!.setPadding(Utils.dpToPx(this,if (currentTask!!.isHideFailedOption) 33.0f else 0.0f), 0, 0,0)
                }
                currentTask!!.isCompleted -> {
                    tvFailed!!.visibility = View.GONE
                }
                else -> {
                    rlShimmerSlider!!.setPadding(Utils.dpToPx(this,if (currentTask!!.isHideCancelOption) 33.0f else 0.0f), 0, 0,0)
                    tvFailed!!.visibility = if (currentTask!!.isHideCancelOption) View.GONE else View.VISIBLE
                    slider.progress = if (currentTask!!.isHideCancelOption) 5 else 50
                    slider.thumb = ContextCompat.getDrawable(this,
                        if (currentTask!!.isHideCancelOption) R.drawable.ic_only_positive_thumb else R.mipmap.start_ride
                    )
                    tvPositiveSlider!!.setPadding(0, 0, if (currentTask!!.isHideCancelOption) 0 else Utils.dpToPx(this,40.0f),  0)
                    tvPositiveSlider!!.gravity = if (currentTask!!.isHideCancelOption) (Gravity.CENTER) else (Gravity.END or  Gravity.CENTER_VERTICAL)
                }
            }
        }

    }

}
