/*
 * Shows the device's ringtones, plus a bundled default beep, as rows with a radio button, and
 * stores the picked tone's URI and name through AppManager. The ringtoneList getter fills the name
 * and URI lists together, so index i in one matches index i in the other, and the rows shown are
 * that same name list. Tapping a row saves the tone and asks the hosting SettingsActivity to close
 * the chooser. Checking a radio button unchecks the previous one, saves the tone and passes its
 * name and URI to the activity's ringtone method, so the context must be a SettingsActivity.
 */
package com.obvalin.adapter

import android.content.Context
import android.media.RingtoneManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.SettingsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.fcm.MyFirebaseMessagingService
import com.obvalin.utility.Log

class RingtoneAdapter(private val context: Context) : RecyclerView.Adapter<RingtoneAdapter.ViewHolder>() {

    interface RingtoneSelected {
        fun closeNotificationSoundChooser(ringtoneName: String)
    }

    /**
     * Radio button of the row currently shown as selected, kept so that checking another row can
     * uncheck it.
     */
    private var selectedRadioButton: AppCompatRadioButton? = null
    /**
     * Parallel to ringtoneNameList: entry i here is the URI of the tone named by entry i there.
     */
    private val ringtoneUriList = ArrayList<String>()
    private val ringtoneNameList = ArrayList<String>()
    private val mArrayList: ArrayList<String>
    private val mFilteredList: ArrayList<String>

    private var ringtoneManager: RingtoneManager? = null
    private val appManager: AppManager = AppManager.getInstance()

    init {
        // Both fields refer to the ringtoneNameList object itself, so the row count and titles
        // come straight from the loaded names.
        mArrayList = ringtoneList
        mFilteredList = mArrayList
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.ringtone_row, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvRingtone.text = mFilteredList[position]

        // The row whose title equals the stored tone name is drawn as selected with the blue arrow
        // and becomes selectedRadioButton.
        if (appManager.getNotificationToneName(context) == mFilteredList[position]) {
            viewHolder.imgRightArrow.setImageResource(R.drawable.ic_right_traingle_blue)
            // detach the previous listener so checking the current tone doesn't trigger it
            viewHolder.playRingtoneRB.setOnCheckedChangeListener(null)
            viewHolder.playRingtoneRB.isChecked = true
            selectedRadioButton = viewHolder.playRingtoneRB
        } else {
            viewHolder.imgRightArrow.setImageResource(R.drawable.ic_right_triangle_black)
            viewHolder.playRingtoneRB.isChecked = false
        }

        // The holder is stored as the view's tag so the click listener can read this row's title
        // back.
        viewHolder.rlRingtone.tag = viewHolder
        viewHolder.rlRingtone.setOnClickListener { v ->
            val holder = v.tag as ViewHolder
            // Saves the tone first, then passes the row title to the activity to close the
            // chooser.
            setRingtone(position)
            (context as SettingsActivity).closeNotificationSoundChooser(holder.tvRingtone.text.toString())
        }

        viewHolder.playRingtoneRB.tag = viewHolder
        viewHolder.playRingtoneRB.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                val holder = buttonView.tag as ViewHolder
                // Unchecking the previous button keeps a single row checked as the user moves the
                // selection.
                selectedRadioButton?.isChecked = false
                selectedRadioButton = holder.playRingtoneRB
                setRingtone(position)
                (context as SettingsActivity).ringtone(holder.tvRingtone.text.toString(), ringtoneUriList[position], context)
            }
        }
    }

    // set Ringtone
    private fun setRingtone(position: Int) {
        // Clears any shown notification and nulls the service's shared channel and manager
        // references before saving the URI and name at this position; any error, including
        // NoClassDefFoundError, is printed and not rethrown.
        try {
            // clear notification
            MyFirebaseMessagingService.clearNotification(context)
            try {
                if (MyFirebaseMessagingService.notificationChannel != null) {
                    MyFirebaseMessagingService.notificationChannel = null
                }
                if (MyFirebaseMessagingService.notificationManager != null) {
                    MyFirebaseMessagingService.notificationManager = null
                }
            } catch (e: NoClassDefFoundError) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            appManager.setNotificationTone(context, ringtoneUriList[position])
            appManager.setNotificationToneName(context, ringtoneNameList[position])
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return mFilteredList.size
    }

    /**
     * Loads the lists once; if names are already present, they are returned unchanged. Otherwise
     * entry 0 is the localized default text paired with the app's raw beep resource, followed by
     * one entry per cursor row, so a device with 3 ringtones gives 4 entries. With no cursor, the
     * empty name list is returned.
     */
    private val ringtoneList: ArrayList<String>
        get() {
            // check if i have already got the ringtone list
            if (ringtoneNameList.size > 0)
                return ringtoneNameList
            ringtoneManager = RingtoneManager(context)
            ringtoneManager!!.setType(RingtoneManager.TYPE_RINGTONE)

            val cursor = ringtoneManager?.cursor ?: return ringtoneNameList

            ringtoneUriList.clear()
            ringtoneNameList.clear()
            ringtoneNameList.add(Restring.getString(context, R.string.default_text))
            ringtoneUriList.add("android.resource://" + context.packageName + "/" + R.raw.beep)
            while (cursor.moveToNext()) {
                val notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
                Log.e("getRingtoneList: ", notificationTitle)
                // The cursor position is the ringtone's index in the manager, and the empty-string
                // prefix turns the Uri into its string form.
                val notificationUri = "" + ringtoneManager!!.getRingtoneUri(cursor.position)
                Log.e("getRingtoneUriList: ", notificationUri)
                ringtoneNameList.add(notificationTitle)
                ringtoneUriList.add(notificationUri)

            }
            // The cursor is closed once every row has been copied into the two lists.
            cursor.close()
            return ringtoneNameList
        }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvRingtone: TextView = view.findViewById(R.id.tvRingtone)
        val rlRingtone: RelativeLayout = view.findViewById(R.id.rlRingtone)
        val imgRightArrow: ImageView = view.findViewById(R.id.imgRightArrow)
        val playRingtoneRB: AppCompatRadioButton = view.findViewById(R.id.playRingtoneRB)
    }
}
