/*
 * Receives Firebase pushes and the device token, and turns each push into a system notification,
 * an in-app notification, a location or settings update, or a forward to the current activity.
 * onMessageReceived calls resolvePushNotification. That method splits Hippo chat pushes, which go
 * through HippoNotificationConfig or showHippoNotification and triggerHippoNotification, from app
 * pushes, which are parsed into AppNotification and routed by flag and app status to
 * analyseNotification, resolveNotificationAction and sendNotification. The companion object holds
 * the notification managers, channels, looping MediaPlayer and Vibrator for the whole process, so
 * sounds started here can be stopped from elsewhere through cancelNotificationSound.
 */
package com.obvalin.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.text.Html
import android.text.TextUtils
import android.view.View

import androidx.core.app.NotificationCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.hippo.HippoNotificationConfig
import com.hippo.database.CommonData
import com.hippo.model.FuguConversation
import com.obvalin.HomeActivity
import com.obvalin.LauncherActivity
import com.obvalin.R
import com.obvalin.activities.FreeLancerTaskActivity
import com.obvalin.activities.OTPActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Keys
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.model.AppNotification
import com.obvalin.receiver.NotificationReceiver
import com.obvalin.structure.BaseApplication
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

/**
 * Android creates this service and runs onNewToken and onMessageReceived on a background thread,
 * which is why the sound code posts its work to the main looper.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Set up once per service instance and reused for every Hippo push; the icon, sound and
     * priority are set on it again before each Hippo notification is shown.
     */
    private val hippoNotificationConfig = HippoNotificationConfig()

    /**
     * Stores a newly issued device token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // An empty token is dropped, so a token already saved is never overwritten with an empty
        // value.
        if (Utils.isEmpty(token)) {
            return
        }
        Log.e("New Device Token>>>>>>>>>>>>  ", "received")
        Dependencies.saveDeviceToken(this, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The push flag is set before any parsing, so it is raised even when the payload later
        // fails to parse.
        AppManager.getInstance().setFirebasePush(true)
        try {
            // Both steps share one try. If resolvePushNotification throws, for example on a
            // message that is not valid JSON, the UDP report is skipped as well.
            resolvePushNotification(remoteMessage)
            informServerViaUDP(remoteMessage.data["message"])
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
        }
        Log.e(TAG, "Received a GCM: " + remoteMessage.data["message"])
    }

    private fun informServerViaUDP(msg: String?) {
        // Does nothing unless UDP reporting is enabled for this context.
        if (!AppManager.getInstance().isUdpEnable(this)) return
        var socket: DatagramSocket? = null
        try {
            val jsonObject = JSONObject()
            jsonObject.put("device_type", Dependencies.getDeviceType(this))
            jsonObject.put("fleet_id", Dependencies.getFleetId(applicationContext))
            jsonObject.put("flag", 1)
            // The push message must be a JSON object string. A null or malformed message throws
            // here, the catch logs it and no packet is sent.
            jsonObject.put("data", JSONObject(msg))

            val message = jsonObject.toString()
            // A fresh socket is opened for each push and closed in finally, so a failed send does
            // not leave the socket open.
            socket = DatagramSocket()
            val server = InetAddress.getByName("udp.dispatch.example")
            val messageInByte = message.toByteArray()
            // Sends the whole JSON envelope (device type, fleet id, flag 1 and the original
            // message) as a single datagram, with no reply or retry.
            val messageSocket = DatagramPacket(messageInByte, messageInByte.size, server, 8015)
            socket.send(messageSocket)
            Log.i("Message", "==$message")
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            socket?.close()
        }
    }

    private fun resolvePushNotification(remoteMessage: RemoteMessage) {
        val notification: AppNotification
        val message = remoteMessage.data["message"]
        Log.e(TAG, "Message: $message")
        // Hippo chat pushes are recognised from the raw data map. Everything else is treated as a
        // JSON AppNotification inside the "message" key.
        if (hippoNotificationConfig.isHippoNotification(remoteMessage.data)) {
            hippoNotificationConfig.setSmallIcon(R.mipmap.ic_notif)
            hippoNotificationConfig.setLargeIcon(R.mipmap.ic_launcher)
            hippoNotificationConfig.setNotificationSoundEnabled(true)
            hippoNotificationConfig.setPriority(1)
            // When the process has a live UI, the Hippo library shows the notification and the
            // open transaction screen is given the payload first. In the kill state the
            // notification is built here instead.
            if (!BaseApplication.isKillState) {
                checkTransactionIDExist(remoteMessage)
                hippoNotificationConfig.showNotification(applicationContext, remoteMessage.data)
            } else {
                showHippoNotification(remoteMessage.data, applicationContext)
            }
        } else {
            // A message that Gson cannot map throws out of this method, and onMessageReceived
            // catches it.
            notification = Gson().fromJson(message, AppNotification::class.java)
            // Stamps the local receive time in milliseconds as a string, before the notification
            // is saved or shown.
            notification.setArrived_at(System.currentTimeMillis().toString())
            val flag = notification.flag
            Log.e(TAG, "flag: $flag")
            // Location and some freelancer pushes are handled here and show no notification
            when (flag) {
                // Each branch below that returns ends handling for that push with no notification.
                // UPDATE_SIGNUP_STATUS and FLAG_SHOW_FREELANCE do not return, so after forwarding
                // they fall through to the database and notification logic below.
                Constants.NotificationFlags.WAKEFUL_NOTIFICATION -> return
                Constants.NotificationFlags.RESTART_LOCATION_SERVICES -> {
                    // The location service is restarted only if the user is logged in and
                    // getActivityStillStatus is false.
                    if (!Dependencies.getActivityStillStatus(BaseApplication.get()) && AppManager.getInstance().isLoggedIn(
                            this
                        )
                    ) {
                        AppManager.getInstance().restartLocationUpdateService(applicationContext)
                    }
                    return
                }
                Constants.NotificationFlags.UPDATE_TEAM_SETTINGS -> {
                    // Applies the battery usage mode from the push first, so a restarted location
                    // service starts with the new mode.
                    AppManager.getInstance().setLocationMode(
                        applicationContext,
                        notification.getBattery_usage()
                    )
                    if (!Dependencies.getActivityStillStatus(BaseApplication.get()) && AppManager.getInstance()
                            .isLoggedIn(this)
                    ) {
                        AppManager.getInstance().restartLocationUpdateService(applicationContext)
                    }
                    return
                }
                Constants.NotificationFlags.UPDATE_SIGNUP_STATUS -> {
                    // Forwards the updated registration status only to whichever verification
                    // screen is currently in front. If another activity is current, nothing is
                    // forwarded.
                    if (AppManager.getInstance().getActivity() is VerificationActivity) {
                        (AppManager.getInstance()
                            .getActivity() as VerificationActivity).updateRegistrationStatus(
                            notification
                        )
                    } else if (AppManager.getInstance().getActivity() is OTPActivity) {
                        (AppManager.getInstance()
                            .getActivity() as OTPActivity).updateRegistrationStatus(notification)
                    } else if (AppManager.getInstance().getActivity() is OTPActivity) {
                        (AppManager.getInstance()
                            .getActivity() as OTPActivity).updateRegistrationStatus(notification)
                    }
                }
                Constants.NotificationFlags.FLAG_SHOW_FREELANCE -> {
                    // Forwards the freelance task to the freelance screen if it is open. The push
                    // then also continues to the generic notification path below.
                    if (AppManager.getInstance().getActivity() is FreeLancerTaskActivity) {
                        (AppManager.getInstance()
                            .getActivity() as FreeLancerTaskActivity).managePush(notification)
                    }
                }
                Constants.NotificationFlags.FLAG_DELETE_FREELANCE -> {
                    if (AppManager.getInstance().getActivity() is FreeLancerTaskActivity) {
                        (AppManager.getInstance()
                            .getActivity() as FreeLancerTaskActivity).managePush(notification)
                    }
                    return
                }
            }
            Log.e(TAG, "not return: $flag")
            // Job reassignments, updates and deletions are stored in the local database whatever
            // the app state, and the home badge is refreshed if the home screen is current.
            if (flag == Constants.NotificationFlags.REASSIGN || flag == Constants.NotificationFlags.TASK_UPDATE || flag == Constants.NotificationFlags.JOB_DELETED
            ) {
                notification.saveToDatabase(applicationContext)
                if (AppManager.getInstance().getActivity() is HomeActivity) {
                    (AppManager.getInstance().getActivity() as HomeActivity).manageNotificationBadge()
                }
            }
            val appStatus = AppManager.getInstance().getAppStatus()
            // A null status is handled like the background state, so the push becomes a system
            // notification.
            if (appStatus == null) {
                resolveNotificationAction(notification)
            } else {
                when (appStatus) {
                    // Any status other than foreground or background drops the notification here.
                    Constants.AppStatus.IN_FOREGROUND -> analyseNotification(notification)
                    Constants.AppStatus.IN_BACKGROUND -> resolveNotificationAction(notification)
                    else -> {
                    }
                }
            }
        }
    }

    private fun checkTransactionIDExist(remoteMessage: RemoteMessage) {
        if (AppManager.getInstance().getActivity() is TaskDetailsActivity) {
            try {
                val response = JSONObject(remoteMessage.data["message"]!!)
                (AppManager.getInstance()
                    .getActivity() as TaskDetailsActivity).checkTransactionIDExist(response)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (AppManager.getInstance().getActivity() is TaxiActivity) {
            try {
                val response = JSONObject(remoteMessage.data["message"]!!)
                (AppManager.getInstance().getActivity() as TaxiActivity).checkTransactionIDExist(
                    response
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun analyseNotification(notification: AppNotification) {
        // Even in the foreground, a push that arrives while the launcher screen is shown is posted
        // as a system notification rather than an in-app one.
        if (AppManager.getInstance().getActivity() is LauncherActivity) {
            sendNotification(notification)
        } else {
            when (notification.flag) {
                // A silent refresh is shown in-app with no ringtone or vibration. Every other flag
                // first plays the short ringtone.
                Constants.NotificationFlags.SILENT_REFRESH ->
                    AppManager.getInstance().showNotification(notification)
                else -> {
                    ringtone()
                    AppManager.getInstance().showNotification(notification)
                }
            }
            // The refresh tag is built from the flag, so each flag gets its own tag. The job count
            // is passed along with it.
            if (AppManager.getInstance().checkHomeApiRequiredForNotification(notification)) {
                AppManager.getInstance().refreshHomeData(
                    this,
                    "home_refresh_foreground_push_job_" + notification.flag,
                    notification.jobs.size
                )
            }
        }
    }

    private fun resolveNotificationAction(notification: AppNotification) {
        when (notification.flag) {
            Constants.NotificationFlags.FLEET_STATUS_CHANGED -> {
                // Plays the short ringtone before posting the notification. Availability is then
                // set to true only when is_available is exactly 1; any other value sets it to
                // false.
                ringtone()
                sendNotification(notification)
                AppManager.getInstance().setFleetStatus(
                    applicationContext,
                    notification.is_available == 1
                )
            }
            // Silent refreshes in the background produce nothing.
            Constants.NotificationFlags.SILENT_REFRESH -> return
            else -> sendNotification(notification)
        }
    }

    private fun sendNotification(appNotification: AppNotification) {
        val bundle = Bundle()
        bundle.putParcelable(NotificationReceiver::class.java.name, appNotification)
        // notificationIntent is a getter that builds a new Intent on each read, so the accept,
        // decline and open intents are three separate objects.
        val acceptIntent = notificationIntent
        acceptIntent.putExtras(bundle)
        val declineIntent = notificationIntent
        declineIntent.action = "decline"
        declineIntent.putExtras(bundle)
        val openIntent = notificationIntent
        openIntent.action = "open"
        openIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        openIntent.putExtras(bundle)
        // accept_button selects the accept action: 0 gives "acknowledge", 1 gives "accept", 2
        // gives "ok". Any other value leaves the accept intent with no action.
        if (appNotification.accept_button == 0) {
            acceptIntent.action = "acknowledge"
        } else if (appNotification.accept_button == 1) {
            acceptIntent.action = "accept"
        } else if (appNotification.accept_button == 2) {
            acceptIntent.action = "ok"
        }
        // A silent refresh is never posted to the status bar. It is passed to the current activity
        // on its UI thread, but only if that activity implements TaskNotificationDialog.Listener;
        // otherwise it is dropped.
        if (appNotification.flag == Constants.NotificationFlags.SILENT_REFRESH) {
            try {
                val activity = AppManager.getInstance().getActivity()
                if (activity is TaskNotificationDialog.Listener) {
                    activity.runOnUiThread(MyFirebaseMessagingServiceSendNotificationClosure(activity, appNotification))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            val context: Context = applicationContext
            // Job assignments are not stored in shared preferences. All other flags are stored
            // before the notifications setting is checked, so they are kept even when
            // notifications are turned off.
            if (appNotification.flag != Constants.NotificationFlags.JOB_ASSIGN) {
                appNotification.saveToSharedPreferences(context)
            }
            if (appNotification.flag == Constants.NotificationFlags.ALERT_MESSAGE) {
                AppNotification.resetNotification(context)
            }
            // With notifications turned off the method stops here, so there is no sound, no home
            // refresh and no status bar entry.
            if (!AppManager.getInstance()
                    .getSetting(context, Keys.Setting.NOTIFICATIONS)
            ) return
            val alert = Utils.assign(appNotification.getMessage(), getString(R.string.obvalin_notification))
            // The manager is cached in the companion object and reused by clearNotification.
            if (notificationManager == null) {
                notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            }
            val notificationIntent =
                Intent(this@MyFirebaseMessagingService, LauncherActivity::class.java)
            notificationIntent.action = Intent.ACTION_MAIN
            // Refreshes home data for reassigned, updated or deleted jobs in the background. The
            // tag uses the "background" prefix, unlike the foreground path.
            if (appNotification.flag == Constants.NotificationFlags.REASSIGN || appNotification.flag == Constants.NotificationFlags.TASK_UPDATE || appNotification.flag == Constants.NotificationFlags.JOB_DELETED) {
                AppManager.getInstance().refreshHomeData(
                    this,
                    "home_refresh_background_push_job_" + appNotification.flag,
                    appNotification.jobs.size
                )
            }
            if (appNotification.flag == Constants.NotificationFlags.JOB_ASSIGN) {
                val appManager = AppManager.getInstance()
                // Home data is refetched only when setNewTaskInGlobalTaskFromNotification returns
                // false.
                if (appManager != null && !appManager.setNewTaskInGlobalTaskFromNotification(appNotification)) {
                    AppManager.getInstance().refreshHomeData(
                        this,
                        "home_refresh_background_push_job_" + appNotification.flag,
                        appNotification.jobs.size
                    )
                }
            }
            // Starts the app's own looping sound and vibration. This is why the channel and the
            // builder below have sound and vibration turned off.
            playNotificationSound()
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every post reuse the same
            // PendingIntent, updating it with the newest intent.
            val contentIntent = PendingIntent.getActivity(
                this@MyFirebaseMessagingService, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The channel is created once per process because it is stored in the companion
            // object. Android keeps a channel's sound and importance after it is first created, so
            // changing these values only affects devices that do not yet have the channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel == null) {
                notificationChannel = NotificationChannel(
                    "notification_channel",
                    getString(R.string.app_notifcation),
                    NotificationManager.IMPORTANCE_HIGH
                )
                notificationChannel!!.setSound(null, null)
                notificationChannel!!.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationChannel!!.setBypassDnd(true)
                notificationChannel!!.setShowBadge(true)
                notificationChannel!!.enableLights(true)
                if (notificationManager != null) {
                    notificationManager!!.createNotificationChannel(notificationChannel!!)
                }
            }
            val builder =
                NotificationCompat.Builder(this@MyFirebaseMessagingService, "notification_channel")
            builder.setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.mipmap.ic_launcher
                )
            )
            builder.setSmallIcon(R.mipmap.ic_notif)
            builder.setContentTitle(getString(R.string.app_name))
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(alert))
            builder.setContentText(alert)
            builder.setPriority(Notification.PRIORITY_HIGH)
            builder.setChannelId("notification_channel")
            builder.setContentIntent(contentIntent)
            // The job id is shown as sub text only when it is positive.
            if (appNotification.job_id > 0) {
                builder.setSubText("" + appNotification.job_id)
            }
            // When the user dismisses the notification, OnNotificationCancelReceiver gets a
            // broadcast.
            val intent = Intent(
                this@MyFirebaseMessagingService,
                OnNotificationCancelReceiver::class.java
            )
            builder.setDeleteIntent(
                PendingIntent.getBroadcast(
                    applicationContext,
                    0,
                    intent,
                    0
                )
            )
            builder.setVibrate(null)
            builder.setSound(null)
            val notification = builder.build()
            // Auto cancel removes the notification when it is tapped. Insistent is added only when
            // the user has turned on repeat notifications.
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
            if (AppManager.getInstance()
                    .getSetting(
                        context,
                        Keys.Setting.REPEAT_NOTIFICATIONS
                    )
            ) {
                notification.flags = notification.flags or Notification.FLAG_INSISTENT
            }
            notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS
            // Id 0 is shared by all app notifications, so each new one replaces the previous one
            // instead of stacking.
            notificationManager!!.notify(0, notification)
        }
    }

    private val notificationIntent: Intent
        /**
         * Each read builds a new intent aimed at NotificationReceiver, with clear-top and
         * single-top flags set.
         */
        private get() {
            val intent = Intent(this, NotificationReceiver::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }

    private fun showHippoNotification(appNotification: Map<String, String>, context: Context) {
        val messageObject: JSONObject
        try {
            // A missing message becomes an empty string, which throws JSONException and ends the
            // method without a notification.
            messageObject = JSONObject(appNotification["message"] ?: "")
            // This manager is set up here before triggerHippoNotification runs. That method uses
            // it without a null check, so it must only be called from this path.
            if (notificationHippoManager == null) {
                notificationHippoManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            }
            val conversation = FuguConversation()
            // channel_id and label are required, and a missing one throws. label_id is optional
            // and defaults to 0.
            conversation.setChannelId(messageObject.getLong("channel_id"))
            conversation.setEnUserId(CommonData.getUserDetails().data.en_user_id)
            conversation.setUserId(CommonData.getUserDetails().data.userId)
            conversation.setLabel(messageObject.getString("label"))
            conversation.setLabelId(messageObject.optLong("label_id"))
            conversation.setDisableReply(0)
            // Example: channel_id -1 with label_id 42 marks the conversation to open the chat. A
            // channel_id of 5 leaves this flag unset.
            if (conversation.channelId < 0 && conversation.labelId > 0) {
                conversation.setOpenChat(true)
            }
            conversation.setStartChannelsActivity(true)
            val bundle = Bundle()
            bundle.putString("conversation", Gson().toJson(conversation))
            bundle.putBoolean(
                "is_announcement_push",
                messageObject.optInt("is_announcement_push") == 1
            )
            bundle.putString("push_source", "FUGU")
            // The same bundle is stored globally and placed in the notification's launch intent.
            Dependencies.setHippoBundle(bundle)
            // Only pushes with is_announcement_push equal to 1 are treated as announcements. A
            // missing key or any other value posts a plain chat notification at once.
            if (!messageObject.has("is_announcement_push") || messageObject.optInt(
                    "is_announcement_push",
                    0
                ) != 1
            ) {
                triggerHippoNotification(bundle, context, messageObject, null)
            } else {
                var bannerImgUrl = ""
                try {
                    // Any missing level in custom_attributes.image.image_url throws. The empty
                    // catch keeps the URL empty, so a text-only notification follows.
                    bannerImgUrl =
                        messageObject.optJSONObject("custom_attributes").optJSONObject("image")
                            .optString("image_url", "")
                } catch (e: Exception) {
                }
                if (!TextUtils.isEmpty(bannerImgUrl)) {
                    try {
                        // The notification is posted from Glide's callback. A failed or cleared
                        // load posts it without the image.
                        val target = object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                triggerHippoNotification(bundle, context, messageObject, resource)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                                triggerHippoNotification(bundle, context, messageObject, null)
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                triggerHippoNotification(bundle, context, messageObject, null)
                            }
                        }
                        Glide.with(context).asBitmap().load(bannerImgUrl).into(target)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    triggerHippoNotification(bundle, context, messageObject, null)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun triggerHippoNotification(
        bundle: Bundle,
        context: Context,
        messageObject: JSONObject,
        bannerImg: Bitmap?
    ) {
        try {
            val message = messageObject.optString("new_message", "")
            // Follows the Android vibration pattern format, where the first value is a delay and
            // the rest alternate between on and off times, in milliseconds.
            val pattern = LongArray(9)
            pattern[0] = 100
            pattern[1] = 200
            pattern[2] = 300
            pattern[3] = 400
            pattern[4] = 500
            pattern[5] = 400
            pattern[6] = 300
            pattern[7] = 200
            pattern[8] = 400
            val defSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val LED_COLOR = -0x10000
            // The HTML special characters are escaped before Html.fromHtml, so any markup in the
            // message is shown as plain text and not rendered.
            var html_message = message.replace("<".toRegex(), "&lt;")
            html_message = html_message.replace(">".toRegex(), "&gt;")
            html_message = html_message.replace("\"".toRegex(), "&quot;")
            html_message = html_message.replace("'".toRegex(), "&#39;")
            val notificationIntent =
                Intent(this, LauncherActivity::class.java)
            notificationIntent.action = Intent.ACTION_MAIN
            notificationIntent.putExtras(bundle)
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            // The launch intent carries the conversation bundle. Request code 0 with
            // FLAG_UPDATE_CURRENT means the newest chat push replaces the extras of any earlier
            // pending intent.
            val intent = PendingIntent.getActivity(
                this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The chat channel is built once per process with lights, the vibration pattern and
            // the default notification sound under alarm usage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationHippoChannel == null) {
                notificationHippoChannel = NotificationChannel(
                    "chat_notification_channel",
                    getString(R.string.app_notifcation), NotificationManager.IMPORTANCE_HIGH
                )
                notificationHippoChannel!!.enableLights(true)
                notificationHippoChannel!!.lightColor = LED_COLOR
                notificationHippoChannel!!.enableVibration(true)
                notificationHippoChannel!!.vibrationPattern = pattern
                val attribution =
                    AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM).build()
                notificationHippoChannel!!.setSound(defSound, attribution)
            }
            // Registers the cached channel every time the method runs; registering a channel with
            // the same id again does not change it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationHippoChannel != null) {
                notificationHippoManager!!.createNotificationChannel(notificationHippoChannel!!)
            }
            val builder =
                NotificationCompat.Builder(this@MyFirebaseMessagingService, "chat_notification_channel")
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            context.resources,
                            R.mipmap.ic_launcher
                        )
                    )
                    .setSmallIcon(R.mipmap.ic_notif).setDefaults(Notification.DEFAULT_SOUND)
                    .setContentTitle(messageObject.getString("title"))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(Html.fromHtml(html_message)))
                    .setContentText(Html.fromHtml(html_message)).setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH).setChannelId("chat_notification_channel")
            builder.setContentIntent(intent)
            // With a banner, the image is both the large icon and the expanded picture. The large
            // icon inside the expanded view is cleared so the picture is not shown twice.
            if (bannerImg != null) {
                builder.setLargeIcon(bannerImg)
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bannerImg).bigLargeIcon(null as Bitmap?)
                        .setBigContentTitle(messageObject.getString("title"))
                        .setSummaryText(Html.fromHtml(html_message))
                )
            } else {
                builder.setStyle(
                    NotificationCompat.BigTextStyle().bigText(Html.fromHtml(html_message))
                )
            }
            val notification = builder.build()
            // Hide the system right icon in the expanded and heads-up layouts
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Looks up the framework's right icon view by name. 0 means the lookup failed, and
                // the view is then left as it is.
                val rightIconId =
                    context.resources.getIdentifier("right_icon", "id", "android")
                // The content views can be null, so each one is checked before it is hidden.
                if (rightIconId != 0 && notification.headsUpContentView != null) {
                    notification.headsUpContentView
                        .setViewVisibility(rightIconId, View.INVISIBLE)
                }
                if (rightIconId != 0 && notification.bigContentView != null) {
                    notification.bigContentView
                        .setViewVisibility(rightIconId, View.INVISIBLE)
                }
            }
            // Raises the volume when "always on" is enabled. If the ringer is then silent or on
            // vibrate, the app's own ringtone is played, since the channel sound would not play.
            val mAudioManager = setVolumeSetting()
            if (mAudioManager != null && mAudioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                ringtone()
            }
            // Id 1 keeps chat notifications separate from app notifications, which use id 0. Each
            // new chat push replaces the previous chat notification.
            notificationHippoManager!!.notify(1, notification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setVolumeSetting(): AudioManager? {
        // Returns null when "always on" notifications are turned off, so callers can tell that no
        // volume change was made.
        if (AppManager.getInstance().getSetting(
                this,
                Keys.Setting.ALWAYS_ON_NOTIFICATIONS
            )
        ) {
            val mAudioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            try {
                // Only the music stream is adjusted. That is the stream MediaPlayer uses by
                // default for the app's tones.
                val currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                var volumeThirtyPercent: Int
                volumeThirtyPercent = try {
                    // The target is half of the maximum plus a quarter of it, using integer
                    // division. Example: a maximum of 15 gives 7 + 3 = 10.
                    val maxVolumeDiv2 = maxVolume / 2
                    maxVolumeDiv2 + maxVolumeDiv2 / 2
                } catch (e: Exception) {
                    maxVolume / 2
                }

                // The volume is only ever raised. In the example, a current volume of 6 becomes 10
                // and a current volume of 12 stays at 12.
                if (currentVolume < volumeThirtyPercent) {
                    mAudioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        volumeThirtyPercent, 0
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return mAudioManager
        }
        return null
    }

    private fun ringtone() {
        try {
            // Without the "always on" setting, no ringtone or vibration is played.
            if (!AppManager.getInstance()
                    .getSetting(this, Keys.Setting.ALWAYS_ON_NOTIFICATIONS)
            ) return
            setVolumeSetting()
            // Posts to the main looper so the handler inside can post a delayed task on the same
            // thread.
            Handler(mainLooper).post {
                try {
                    val v = applicationContext.getSystemService(VIBRATOR_SERVICE) as Vibrator
                    v?.vibrate(Constants.Number.VIBRATION_TIME.toLong())
                    var alarm = AppManager.getInstance().getNotificationTone(applicationContext)
                    if (Utils.isEmpty(alarm)) {
                        // If no custom tone is set, the bundled drop sound is used.
                        alarm = "android.resource://$packageName/" + R.raw.drop
                    }
                    // Each call creates its own player. MediaPlayer.create returns null when the
                    // source cannot be opened, and start then throws into the catch.
                    val mediaPlayer = MediaPlayer.create(applicationContext, Uri.parse(alarm))
                    mediaPlayer.start()
                    val mainHandler = Handler()
                    // After NOTIFICATION_RINGTONE milliseconds, a task is run with this player and
                    // the vibrator.
                    mainHandler.postDelayed(MyFirebaseMessagingServiceRingtoneClosure1x1(mediaPlayer, v), Constants.Number.NOTIFICATION_RINGTONE.toLong())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun playNotificationSound() {
        try {
            if (!AppManager.getInstance().getSetting(
                    this,
                    Keys.Setting.ALWAYS_ON_NOTIFICATIONS
                )
            ) return
            Handler(mainLooper).post {
                try {
                    setVolumeSetting()
                    // Stops any earlier looping sound and vibration first, so only one shared
                    // player plays at a time.
                    cancelNotificationSound()
                    val vibration =
                        AppManager.getInstance().getNotificationVibration(this@MyFirebaseMessagingService)
                    vibrator =
                        applicationContext.getSystemService(VIBRATOR_SERVICE) as Vibrator
                    if (vibrator != null) {
                        // Repeat index 0 makes the pattern loop until the vibrator is cancelled. A
                        // vibration setting of 0 gives a 500 ms pause then a 3000 ms buzz; any
                        // other value gives one-second on and off steps.
                        if (vibration == 0) {
                            vibrator!!.vibrate(longArrayOf(500, 3000), 0)
                        } else {
                            vibrator!!.vibrate(longArrayOf(1000, 1000, 1000, 1000, 1000), 0)
                        }
                    }
                    Log.v("Start play", "Play")
                    var alarm = AppManager.getInstance().getNotificationTone(applicationContext)
                    if (Utils.isEmpty(alarm)) {
                        alarm = "android.resource://$packageName/" + R.raw.drop
                    }
                    // The player is kept in the companion object so that cancelNotificationSound
                    // can stop it later.
                    mediaPlayer = MediaPlayer.create(applicationContext, Uri.parse(alarm))
                    // A failed create leaves the player null, and this line throws into the outer
                    // catch before anything is played.
                    mediaPlayer!!.isLooping = true
                    try {
                        if (mediaPlayer != null && !mediaPlayer!!.isPlaying) {
                            mediaPlayer!!.start()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Without repeating notifications the looping sound is stopped after a short delay
                    if (!AppManager.getInstance().getSetting(
                            baseContext,
                            Keys.Setting.REPEAT_NOTIFICATIONS
                        )
                    ) {
                        // With repeat notifications turned on, no stop is scheduled here. The
                        // sound and vibration then run until cancelNotificationSound is called.
                        Handler().postDelayed(MyFirebaseMessagingServicePlayNotificationSoundClosure1x1, Constants.Number.NOTIFICATION_RINGTONE.toLong())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Shared across the process. sendNotification sets it up, and clearNotification reuses it.
         */
        var notificationManager: NotificationManager? = null
        /**
         * Created at most once per process, on Android O and later.
         */
        var notificationChannel: NotificationChannel? = null
        private val TAG: String = MyFirebaseMessagingService::class.java.name
        private var notificationHippoChannel: NotificationChannel? = null
        private var notificationHippoManager: NotificationManager? = null
        private var mediaPlayer: MediaPlayer? = null
        private var vibrator: Vibrator? = null
        @JvmStatic
        fun clearNotification(context: Context) {
            try {
                if (notificationManager != null) {
                    notificationManager!!.cancelAll()
                } else {
                    val notifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                    notifyMgr?.cancelAll()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun cancelNotificationSound() {
            try {
                if (mediaPlayer != null) {
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.stop()
                    }
                    mediaPlayer!!.release()
                    mediaPlayer = null
                }
            } catch (e: NoClassDefFoundError) {
            } catch (e: Exception) {
            }
            try {
                vibrator?.cancel()
            } catch (e: NoClassDefFoundError) {
            } catch (e: Exception) {
            }
        }
    }
}
