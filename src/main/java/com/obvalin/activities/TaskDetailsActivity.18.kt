/*
 * Runs a task's detail screen. It draws a driving route between two points on a Google map. It
 * also tracks field uploads that are still pending, in two maps: increaseHitCount fills them and
 * decreaseHitCount empties them. Before a status change, showHitsProgressError checks those maps
 * and can block the change by showing the pending uploads in a dialog. Both maps are dereferenced
 * with !!, so they must be assigned before any upload callback or status check runs.
 */
package com.obvalin.activities

import android.media.MediaPlayer
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.PopupMenu
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.dialog.TaskMandatoryFieldsDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils
import com.obvalin.utility.apis.ApiCallBack
import com.obvalin.utility.apis.GAPIDirections

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
        LocationFetcher.OnLocationChangedListener {

    /**
     * Tag passed to every Log.e call in this class.
     */
    val TAG: String = javaClass.simpleName

    private var googleMap: GoogleMap? = null

    // Field uploads still running, keyed by the field's unique id
    private var apiHitAppOptionalField: HashMap<String, String>? = null
    /**
     * Holds the same kind of entries as apiHitAppOptionalField, but for custom-field uploads.
     */
    private var apiHitCustomField: HashMap<String, String>? = null
    /**
     * Cleared by showHitsProgressError when pending uploads block a status change.
     */
    var isStatusChangeInProgress: Boolean = false

    /**
     * Asks GAPIDirections for a route. On success it adds the polyline and moves the camera, which
     * needs googleMap to be non-null by then.
     */
    private fun setRouteTask(source: LatLng, destination: LatLng) {
        val apiCallBack: ApiCallBack<PolylineOptions> = object : ApiCallBack<PolylineOptions>() {
            override fun onDataObtained(polyLineOptionsPrimary: PolylineOptions) {
                googleMap!!.addPolyline(polyLineOptionsPrimary)
                moveMapCameraPosition(true)
            }

            // When the device is online the failure is only logged as a Firebase event. Only when
            // it is offline does the user see the message in a snackbar.
            override fun onFailure(message: String?) {
                if (NetworkUtils.isDeviceOnline(this@TaskDetailsActivity)) {
                    AppManager.getInstance().logFirebaseEvent(this@TaskDetailsActivity, "api_fail_junglemaps_directions")
                } else {
                    Utils.snackBar(this@TaskDetailsActivity, message)
                }
            }
        }

        // With ?., a null instance means no request is made and neither callback runs.
        GAPIDirections.getInstance()?.getPolyLineOptionsFromDirection(this@TaskDetailsActivity, source, destination, apiCallBack)
    }

    /**
     * Stops at the first custom field marked isBeforeStart. For flags [false, true, true] it stops
     * at the second field and returns true. A task without custom fields returns false, and mTask
     * must be non-null.
     */
    fun isBeforeStartEnable(mTask: Task?): Boolean {
        return if (mTask!!.hasCustomFields()) {
            var hasBeforeStart = false
            for (i in mTask.fields.custom_field.indices) {
                val customField = mTask.fields.custom_field[i]
                if (customField.isBeforeStart) {
                    hasBeforeStart = true
                    break
                }
            }

            hasBeforeStart

        } else false
    }

    /**
     * A repeated uniqueId overwrites its message, so the pending count does not grow.
     */
    override fun increaseHitCount(message: String, uniqueId: String, fieldType: Int) {
        // Field type 1 is an app optional field, anything else a custom field
        if (fieldType == 1) {
            apiHitAppOptionalField!![uniqueId] = message
        } else {
            apiHitCustomField!![uniqueId] = message
        }


        Log.e(TAG, "Optional Field Hit Start " + apiHitAppOptionalField!!.size)
        Log.e(TAG, "Custom Filed Hit Start " + apiHitCustomField!!.size)
    }

    /**
     * Removes the id from both maps because no field type is given here; an unknown id leaves both
     * maps unchanged.
     */
    override fun decreaseHitCount(uniqueId: String) {
        apiHitAppOptionalField!!.remove(uniqueId)
        apiHitCustomField!!.remove(uniqueId)
        Log.e(TAG, "Hit End")
    }


    /**
     * Uploads count as in progress while either map has at least one entry.
     */
    private fun isHitsAreInProgress(): Boolean {
        Log.e(TAG, "Total Hits in Progress " + apiHitAppOptionalField!!.size + apiHitCustomField!!.size)
        return !(apiHitAppOptionalField!!.isEmpty() && apiHitCustomField!!.isEmpty())
    }

    /**
     * Returns true straight away, while the UI work is posted to the main thread: it hides
     * loading, resets the sliders and shows the dialog. Returns false when nothing is pending, so
     * the caller can go on.
     */
    private fun showHitsProgressError(): Boolean {
        Log.e(TAG, "Is hit in progress : " + isHitsAreInProgress())
        if (isHitsAreInProgress()) {
            runOnUiThread {
                showLoading(false)
                resetSliders()
                isStatusChangeInProgress = false
                val builder = TaskMandatoryFieldsDialog.Builder(this@TaskDetailsActivity)
                builder.message(Restring.getString(this@TaskDetailsActivity, R.string.fields_uploading_text))

                // A section is added only for a non-empty map, so a single pending custom upload
                // gives a dialog with one section.
                if (!apiHitAppOptionalField!!.isEmpty())
                    builder.add(Restring.getString(this@TaskDetailsActivity, R.string.app_optional_fields), apiHitAppOptionalField!!.values.toTypedArray())

                if (!apiHitCustomField!!.isEmpty())
                    builder.add(Restring.getString(this@TaskDetailsActivity, R.string.custom_field_text), apiHitCustomField!!.values.toTypedArray())

                // Items are bulleted with '*' and sub-items with '-'.
                val dialog = builder.itemBullet('*').subItemBullet('-').build()
                dialog.show()
                Log.e(TAG, "Show Hit Progress Error")
            }

            return true
        }

        return false
    }

    private fun openObvalinTok(isOnGoing: Boolean) {}

    override fun onClear() {}

    override fun onSigned() {}

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    companion object

}
