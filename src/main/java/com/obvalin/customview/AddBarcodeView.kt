/*
 * AddBarcodeView builds and drives one barcode row on the task details screen: an inflated layout
 * with a label, an editable note field and a single action button whose tag is "camera", "done" or
 * "delete". render fills the row and sets the first tag, afterTextChanged switches between
 * "camera" and "done" as the user types, and onClick dispatches on the tag to open the scanner,
 * save through addNote, or remove through deleteNote. Saving and deleting either call the server
 * or, when AppManager.isCachingRequiredForTask is true, edit the task's history list and write the
 * task to Realm, giving such entries an id prefixed with "offline". The apiInProgress flag is
 * shared between the save path and the delete click.
 */
package com.obvalin.customview

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.TaskHistory
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.ApiInterface
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

class AddBarcodeView(private val activity: TaskDetailsActivity) : View.OnClickListener, TextWatcher {
    private val TAG = javaClass.simpleName
    private val customViewListener: CustomViewListener
    var item: AddBarcodeItem? = null
    private val view: View
    private val tvCustomFieldLabel: TextView
    private val etCustomFieldValue: EditText
    private val llSaveDelete: LinearLayout
    private val imgSaveDelete: ImageView
    var apiInProgress: Boolean = false

    init {
        // The cast throws ClassCastException unless the activity also implements
        // CustomViewListener.
        customViewListener = activity as CustomViewListener
        val inflater: LayoutInflater
        inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a null parent, layout params on the XML root are ignored until the caller adds this
        // view to a container.
        view = inflater.inflate(R.layout.layout_add_barcode_field, null)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel) as TextView
        etCustomFieldValue = view.findViewById(R.id.etCustomFieldValue) as EditText
        llSaveDelete = view.findViewById(R.id.llSaveDelete) as LinearLayout
        llSaveDelete.setOnClickListener(this)
        imgSaveDelete = view.findViewById(R.id.imgSaveDelete) as ImageView
    }

    /**
     * The row is editable only while the note is empty; a row that already has a note opens
     * locked, with the button set to delete it.
     */
    fun render(item: AddBarcodeItem): View {
        this.item = item

        etCustomFieldValue.setEnabled(true)
        etCustomFieldValue.setVisibility(View.VISIBLE)
        tvCustomFieldLabel.text = Restring.getString(activity, R.string.barcode)

        etCustomFieldValue.setText(item.note)
        etCustomFieldValue.hint = Restring.getString(activity, R.string.enter_note)
        if (item.note.isEmpty()) {
            etCustomFieldValue.requestFocus()
            Utils.showSoftKeyboard(activity, etCustomFieldValue)
            llSaveDelete.setTag("camera")
            etCustomFieldValue.setEnabled(true)
            imgSaveDelete.setBackgroundResource(R.drawable.ic_barcode_camera)
        } else {
            llSaveDelete.setTag("delete")
            etCustomFieldValue.setEnabled(false)
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove)
        }

        // This throws a NullPointerException if the activity has no current task. Completed tasks
        // hide the button and lock the field, whatever the note holds.
        if (activity.currentTask!!.isCompleted) {
            llSaveDelete.visibility = View.GONE
            etCustomFieldValue.setEnabled(false)
        }

        // The watcher is attached after setText, so filling in an existing note does not flip the
        // tag to "done".
        etCustomFieldValue.addTextChangedListener(this)

        return view
    }

    /**
     * The item is marked uploaded on both paths. Offline it gets a local id at once. Online it
     * gets the server's id only when the response arrives.
     */
    fun addNote(addBarcodeItem: AddBarcodeItem?) {
        val currentTask = activity.currentTask
        apiInProgress = true
        // In this branch nothing is sent. The history entry carries an id of "offline" followed by
        // the current milliseconds, and the whole task is written to Realm.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            addBarcodeItem!!.setUploaded(true)

            addBarcodeItem!!.setId("offline" + System.currentTimeMillis())

            currentTask!!.getTask_history().add(addBarcodeItem!!.toTaskHistory())
            RealmOperations.updateRealmDatabase(activity, currentTask)
            apiInProgress = false
        } else {
            val params = MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "barcode_added")
                    .add("job_id", currentTask!!.job_id)
                    .add("text", addBarcodeItem!!.note)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build()

            val apiInterface: ApiInterface
            apiInterface = RestClient.getApiInterface(activity)
            apiInterface.addTaskDetails(params.getMap()).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                override fun success(commonResponse: CommonResponse) {
                    apiInProgress = false
                    val pojo = commonResponse.toResponseModel<UniversalPojo>(UniversalPojo::class.java)
                    // Storing the server's insertedID on the item lets a later deleteNote find
                    // this entry in the history and send the right id.
                    addBarcodeItem!!.setId(pojo.insertedID)
                    addBarcodeItem!!.setUploaded(true)
                    this@AddBarcodeView.item = addBarcodeItem
                    currentTask.getTask_history().add(addBarcodeItem!!.toTaskHistory())
                    RealmOperations.updateTaskIfExist(activity, currentTask)
                    activity.itemAdded("barcode_added")
                }

                override fun failure(error: APIError<*>) {
                    apiInProgress = false

                    // The status code decides whether a failed upload is kept locally like the
                    // offline branch. Otherwise the item is only tagged "Retry", and no history
                    // entry is added.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                        addBarcodeItem!!.setUploaded(true)
                        addBarcodeItem!!.setId("offline" + System.currentTimeMillis())
                        currentTask.getTask_history().add(addBarcodeItem!!.toTaskHistory())
                        RealmOperations.updateRealmDatabase(activity, currentTask)
                    } else {
                        addBarcodeItem!!.information = "Retry"
                    }
                    // The removed-job check runs on every failure, including one that was just
                    // cached.
                    val pojo = error.toResponseModel<UniversalPojo>(UniversalPojo::class.java)
                    if (pojo != null && pojo.isJobRemoved) {
                        activity.onTaskDeleted(error.getMessage())
                    }
                }
            })
        }
    }

    /**
     * Finds the first history entry of a barcode type whose id equals the item's id. It then
     * either marks that entry as deleted or removes it, and calls the server when caching is not
     * required.
     */
    private fun deleteNote(addNoteItem: AddBarcodeItem?) {

        try {
            val currentTask = activity.currentTask
            // Any exception in the scan, such as a failed cast of the history list, is printed and
            // swallowed, and the method goes on to the server call.
            val task_history = currentTask!!.getTask_history() as java.util.ArrayList<TaskHistory>

            var i = 0
            val length = task_history.size
            while (i < length) {

                if (task_history.get(i).type == "barcode_added"
                        || task_history.get(i).type == "barcode_updated"
                        || task_history.get(i).type == "barcode_deleted") {

                    // The stop after the first match matters: removeAt shifts later entries while
                    // length stays fixed, so going on could index past the end.
                    if (task_history.get(i).id == addNoteItem!!.id) {

                        // Offline: keep an already-uploaded entry, marked as deleted, so it syncs later
                        if (AppManager.getInstance().isCachingRequiredForTask(activity) && !task_history.get(i).id.contains("offline")) {
                            // For example, an entry with id "42" becomes type "barcode_deleted"
                            // with id "offline42". The item takes the new id too. An entry whose
                            // id already contains "offline" was never uploaded, so it is dropped.
                            task_history.get(i).type = "barcode_deleted"
                            task_history.get(i).id = "offline" + task_history.get(i).id
                            addNoteItem!!.id = task_history.get(i).id
                            RealmOperations.updateRealmDatabase(activity, activity.currentTask)
                        } else {
                            task_history.removeAt(i)
                        }
                        break
                    }
                }
                i++
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }


        // When caching is required, the history edit above is the only record of the deletion.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            return
        }
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "barcode_deleted")
                .add("job_id", activity.currentTask!!.job_id)
                .add("id", addNoteItem!!.id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build()

        val apiInterface: ApiInterface
        apiInterface = RestClient.getApiInterface(activity)
        // Unlike addNote, this path does not set apiInProgress, so further clicks are not blocked
        // while the request runs.
        apiInterface.deleteTaskDetail(params.map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
            override fun success(commonResponse: CommonResponse) {
                activity.itemAdded("barcode_deleted")
            }

            override fun failure(error: APIError<*>) {
                val pojo = error.toResponseModel<UniversalPojo>(UniversalPojo::class.java)
                if (pojo != null && pojo.isJobRemoved) {
                    activity.onTaskDeleted(error.getMessage())
                }
            }
        })
    }

    /**
     * Only the row's own button is handled. Its current tag string selects the action.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.llSaveDelete) {

            val tag = llSaveDelete.tag.toString()

            when (tag) {
                "camera" -> {
                    // Recording the request code and this row's view tells the activity which row
                    // should receive the scan result.
                    activity.barcodeRequestCode = Codes.Request.OPEN_SCANNER_ADD_BARCODE
                    activity.setBarcodeView(this.view)
                    activity.openScanner()
                }
                "done" -> {

                    // The button turns to "delete" as soon as the upload starts. apiInProgress
                    // then keeps a delete from running before the server id is known.
                    item!!.note = Utils.get(etCustomFieldValue)
                    addNote(item)
                    etCustomFieldValue.setEnabled(false)
                    llSaveDelete.setTag("delete")
                    imgSaveDelete.setBackgroundResource(R.drawable.ic_remove)
                }
                "delete" -> {
                    // The click is ignored with a message while an upload started by addNote is
                    // still pending.
                    if (apiInProgress) {
                        Utils.snackBar(activity, Restring.getString(activity, R.string.please_wait_text))
                        return
                    }

                    deleteNote(item)
                    // The row is detached right away, whether or not the server delete later
                    // succeeds.
                    activity.removeBarcode(this.view)
                }
            }
        }
    }

    /**
     * Any non-empty text makes the button save ("done"). Clearing the field returns it to the
     * scanner ("camera").
     */
    override fun afterTextChanged(editable: Editable) {
        if (editable.toString().length > 0) {
            llSaveDelete.tag = "done"
            imgSaveDelete.setBackgroundResource(R.drawable.ic_done_small)
        } else {
            llSaveDelete.tag = "camera"
            imgSaveDelete.setBackgroundResource(R.drawable.ic_barcode_camera)
        }
    }

    /**
     * This method is empty and is required only by the TextWatcher interface.
     */
    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {

    }

    /**
     * This method is also an empty TextWatcher callback. Only afterTextChanged reacts to edits.
     */
    override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {

    }
}
