/*
 * Shows an in-app notification as a full-width banner at the top of the screen and closes it after
 * five seconds unless it is an alert message. showDialog builds a new Dialog on each call, fills a
 * message line and a type-and-time line from the AppNotification, wires the close button, shows
 * the banner and starts a CountDownTimer. dismissDialog is shared by the close button and the
 * timer's finish: it cancels the timer and then dismisses.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.os.CountDownTimer
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.AppNotification
import com.obvalin.utility.Utils

class NotificationDialog : DialogFragment() {

    /**
     * Replaced on every showDialog call. A banner that is still visible loses its reference, so
     * dismissDialog closes only the latest one.
     */
    private var notificationDialog: Dialog? = null
    private var timer: CountDownTimer? = null

    fun showDialog(activity: Activity, notification: AppNotification) {

        notificationDialog = Dialog(activity, com.obvalin.R.style.NotificationDialogTheme)
        notificationDialog!!.setCancelable(true)
        notificationDialog!!.setContentView(com.obvalin.R.layout.layout_push_notification)
        val window = notificationDialog!!.window

        val wlp = window!!.attributes

        val metrics = DisplayMetrics()
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics)

        // Top gravity together with match-parent width and wrap-content height gives a banner
        // along the top edge. The attributes are written back further down.
        wlp.gravity = Gravity.TOP

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val tvMessage: TextView = notificationDialog!!.findViewById(com.obvalin.R.id.tvMessage)
        val tvTypeAndTime: TextView = notificationDialog!!.findViewById(com.RescueMate.Driver.R.id.tvTimeAndType)
        val llCancel: LinearLayout = notificationDialog!!.findViewById(com.obvalin.R.id.llCloseNotification)
        tvMessage.text = Utils.assign(notification.getMessage(), Restring.getString(activity, com.obvalin.R.string.obvalin_notification))


        // Pick-up and delivery jobs read "time - type label - job id from/to customer name". For
        // time 10:15 and job id 42, that gives "10:15 - label - 42 from name".
        when(notification.getJob_type()){
            Constants.TaskType.PICK_UP -> tvTypeAndTime.text = notification.getTime(activity) + " - " + Restring.getString(activity, notification.getJob_type()!!.resourceId) + " - " + notification.getJob_id() + " " + Restring.getString(
                activity,
                com.obvalin.R.string.from_text
            ) + " " + notification.getCust_name()
            Constants.TaskType.DELIVERY -> tvTypeAndTime.text = notification.getTime(activity) + " - " + Restring.getString(activity, notification.getJob_type()!!.resourceId) + " - " + notification.getJob_id() + " " + Restring.getString(
                activity,
                com.obvalin.R.string.to_text
            ) + " " + notification.getCust_name()
            else -> {
                tvTypeAndTime.text = notification.getTime(activity)

                    // Only a positive id is appended, so 0 is treated as no job. With time empty
                    // and id 0 the line stays empty.
                    if (0 < notification.getJob_id()) {
                        tvTypeAndTime.append(" - " + notification.getJob_id())
                    }
            }
        }

        // Falls back to the generic notification title when no time or id produced any text.
        if (tvTypeAndTime.text.toString().isEmpty()) {
            tvTypeAndTime.text = Restring.getString(activity, com.obvalin.R.string.obvalin_notification)
        }

        // notifications with flag 16 show the app name and are not closed automatically
        if (notification.getFlag() == Constants.NotificationFlags.ALERT_MESSAGE) {
            // Overrides everything set above, including the fallback.
            tvTypeAndTime.text = Restring.getString(activity, com.obvalin.R.string.app_name)
        }

        llCancel.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                dismissDialog()
            }
        })

        // Writes the changed attributes back so the top gravity takes effect.
        window.attributes = wlp


        try {
            notificationDialog!!.show()
            // Runs 5000 ms with 1000 ms ticks that are ignored; only onFinish matters. The timer
            // is created even for alert messages, so dismissDialog always finds one after a
            // successful show.
            timer = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    dismissDialog()
                }
            }
            if (notification.getFlag() != Constants.NotificationFlags.ALERT_MESSAGE) {
                timer!!.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Does nothing if the banner was never shown or is already hidden. The timer is cancelled
     * first so its pending finish cannot call back into a closed banner.
     */
    fun dismissDialog() {
        if (notificationDialog != null) {
            if (notificationDialog!!.isShowing) {
                try {
                    timer!!.cancel()
                    notificationDialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

}
