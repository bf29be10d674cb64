/*
 * Builds one note row on the task details screen: a text field with a single button that switches
 * between saving and removing the note. The button's tag holds the mode (true means save, false
 * means remove). render sets the tag, typing changes it through the text watcher, and each click
 * resets it. Saving either stores the note in the task history with an "offline" id when caching
 * is required, or posts it to the server and keeps the id the server returns. Removing takes the
 * row off the screen and, for a non-empty note, drops or marks its history entry and, outside
 * caching, asks the server to delete it.
 */
package com.obvalin.customview

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddNoteItem
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

/**
 * The constructor casts the given activity to TaskDetailsActivity and CustomViewListener, so any
 * other Activity throws ClassCastException here.
 */
class AddNotesView(activity: Activity) : View.OnClickListener, TextWatcher {

    /**
     * Set at the start of addNote and cleared once the local save or the server response
     * completes; onClick refuses removal while it is set.
     */
    private var apiInProgress: Boolean = false
    private var activity: TaskDetailsActivity
    private var item: AddNoteItem? = null
    private var customViewListener: CustomViewListener
    /**
     * Inflated with no parent, so the caller must attach the View that render returns.
     */
    private val view: View = (activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_add_note_field, null)
    private val tvCustomFieldLabel: TextView
    private val etCustomFieldValue: EditText
    private val rlSaveDelete: RelativeLayout
    private val imgSaveDelete: ImageView

    init {
        this.activity = activity as TaskDetailsActivity
        this.customViewListener = activity as CustomViewListener
        this.tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        this.etCustomFieldValue = view.findViewById(R.id.etCustomFieldValue)
        this.rlSaveDelete = view.findViewById(R.id.rlSaveDelete)
        // Starts in save mode until render picks the real mode.
        this.rlSaveDelete.tag = true
        this.rlSaveDelete.setOnClickListener(this)
        this.imgSaveDelete = view.findViewById(R.id.imgSaveDelete)
    }


    fun render(item: AddNoteItem): View {
        this.item = item
        this.etCustomFieldValue.isEnabled = true
        this.etCustomFieldValue.visibility = View.VISIBLE
        this.tvCustomFieldLabel.text = Restring.getString(activity, R.string.notes)
        // The text is set before the watcher is added, so filling in a stored note does not run
        // onTextChanged and switch the button to save mode.
        this.etCustomFieldValue.setText(item.note)
        this.etCustomFieldValue.hint = Restring.getString(activity, R.string.note_hint)
        this.etCustomFieldValue.addTextChangedListener(this)
        // Both branches start in remove mode. An empty note gets focus and the keyboard so the
        // user can type, and typing then switches to save mode. A stored note is shown read-only.
        if (item.note.isEmpty()) {
            Utils.showSoftKeyboard(activity, etCustomFieldValue)
            etCustomFieldValue.requestFocus()
            this.rlSaveDelete.tag = false
            this.imgSaveDelete.setBackgroundResource(R.drawable.ic_remove)
            this.etCustomFieldValue.isEnabled = true
        } else {
            this.rlSaveDelete.tag = false
            this.imgSaveDelete.setBackgroundResource(R.drawable.ic_remove)
            this.etCustomFieldValue.isEnabled = false
        }
        // A completed task hides the button and locks the field whatever the note holds;
        // currentTask!! throws if the activity has no current task.
        if (activity.currentTask!!.isCompleted) {
            rlSaveDelete.visibility = View.GONE
            etCustomFieldValue.isEnabled = false
        }
        return view
    }

    override fun onClick(v: View) {

        if (v.id == R.id.rlSaveDelete) {
            // The tag's mode decides whether this click saves or removes.
            val clickType = rlSaveDelete.tag as Boolean
            Utils.hideSoftKeyboard(activity, etCustomFieldValue)
            if (clickType) {
                // The field's text is copied into the item before saving, so later steps use what
                // was typed.
                item!!.note = Utils.get(etCustomFieldValue)
                addNote(item!!)
                // The row returns to remove mode and locks at once, before the request finishes
                // and whether or not it succeeds.
                this.rlSaveDelete.tag = false
                this.etCustomFieldValue.isEnabled = false
                this.imgSaveDelete.setBackgroundResource(R.drawable.ic_remove)
            } else {
                // Removal waits for a pending save, because deleteNote matches history entries by
                // the id that the save's success callback assigns.
                if (apiInProgress) {
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_wait_text))
                    return
                }
                activity.removeNotes(view)
                rlSaveDelete.tag = true
                // An empty note was never saved, so it has no history entry to delete.
                if (item!!.note.isNotEmpty()) {
                    deleteNote(item!!)
                }
            }
        }
    }

    private fun addNote(addNoteItem: AddNoteItem) {
        val task = activity.currentTask
        if (task != null) {
            apiInProgress = true
            // When caching is required, the note goes into the task history with an id of
            // "offline" plus the current time in milliseconds and is saved to Realm. This check
            // comes before the empty check, so an empty note is also stored here.
            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                addNoteItem.setUploaded(true)
                addNoteItem.id = "offline" + System.currentTimeMillis()
                task.task_history.add(addNoteItem.toTaskHistory())
                RealmOperations.updateRealmDatabase(activity, task)
                apiInProgress = false
                return
            }
            // Online, an empty note is dropped without any request.
            if (addNoteItem.note.isEmpty())
            {
                apiInProgress = false
                return
            }

            // Notes with an "offline" id are only stored locally and are not sent
            if (addNoteItem.id != null && addNoteItem.id!!.contains("offline")) {
                apiInProgress = false
                return
            }
            // Sends the note text as a "text_added" entry for the task's job, with the device's
            // current location.
            val multipartParams = MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "text_added")
                    .add("job_id", task.job_id)
                    .add("text", addNoteItem.note)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity)).build()
            val apiInterface = RestClient.getApiInterface(activity)
            apiInterface.addTaskDetails(multipartParams.map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                override fun success(response: CommonResponse) {
                    apiInProgress = false
                    val taskEntity = response.toResponseModel(UniversalPojo::class.java)
                    // The server's insertedID replaces the item's id, so a later delete can find
                    // this history entry and send the right id.
                    addNoteItem.id = taskEntity.insertedID
                    addNoteItem.setUploaded(true)
                    task.task_history.add(addNoteItem.toTaskHistory())
                    RealmOperations.updateTaskIfExist(activity, task)
                    AppManager.getInstance().currentTask = task
                    activity.itemAdded("text_added")

                }

                override fun failure(error: APIError<*>) {
                    apiInProgress = false
                    // If caching is required for this status code, the note falls back to the same
                    // local storage as the offline path above. Otherwise the item is only marked
                    // "Retry" and no history entry is added.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                        addNoteItem.setUploaded(true)
                        addNoteItem.id = "offline" + System.currentTimeMillis()
                        task.task_history.add(addNoteItem.toTaskHistory())
                        RealmOperations.updateRealmDatabase(activity, task)
                    } else {
                        addNoteItem.setInformation("Retry")
                    }

                    // An error body that reports the job as removed is passed on to the activity
                    // with the error message.
                    val taskEntity = error.toResponseModel(UniversalPojo::class.java)
                    if (taskEntity != null && activity != null) {
                        if (taskEntity.isJobRemoved) {
                            activity?.onTaskDeleted(error.getMessage())
                        }
                    }


                }
            })
        }

    }

    private fun deleteNote(addNoteItem: AddNoteItem) {
        val task = activity.currentTask
        if (task != null) {
            try {
                val taskHistories = activity.currentTask!!.task_history
                // Finds the first text history entry whose id equals the note's id.
                for (i in taskHistories.indices) {
                    val taskHistory = taskHistories[i]
                    if (taskHistory.type == "text_added"
                            || taskHistory.type == "text_updated"
                            || taskHistory.type == "text_deleted") {
                        if (taskHistory.id == addNoteItem.id) {
                            // When caching is required and the entry came from the server, it is
                            // kept, not removed. It is turned into a "text_deleted" entry whose id
                            // gets the "offline" prefix, so id "42" becomes "offline42". The item
                            // takes the new id, and the task is saved to Realm.
                            if (AppManager.getInstance().isCachingRequiredForTask(activity) && !taskHistory.id.contains("offline")) {
                                taskHistory.type = ("text_deleted")
                                taskHistory.id = "offline" + taskHistory.id
                                addNoteItem.id = taskHistory.id!!
                                RealmOperations.updateRealmDatabase(activity, activity.currentTask)
                            } else {
                                taskHistories.removeAt(i)
                            }
                            // The loop stops right after the match, so removeAt never shifts
                            // indices the loop still uses.
                            break
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
            // With caching, the local change is all that happens and nothing is sent.
            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                return
            }
            val deleteParams = CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "text_deleted")
                    .add("job_id", activity.currentTask!!.job_id)
                    .add("id", addNoteItem.id)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity)).build()
            val apiInterface = RestClient.getApiInterface(activity)
            apiInterface.deleteTaskDetail(deleteParams.map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                // The task is persisted only here, with the entry already removed from its history
                // above, and is then set as the current task.
                override fun success(response: CommonResponse) {

                    activity.itemAdded("text_deleted")
                    RealmOperations.updateTaskIfExist(activity, task)
                    AppManager.getInstance().currentTask = task

                }

                override fun failure(error: APIError<*>) {
                    val taskEntity = error.toResponseModel(UniversalPojo::class.java)
                    if (taskEntity != null && activity != null) {
                        if (taskEntity.isJobRemoved) {
                            activity?.onTaskDeleted(error.getMessage())
                        }
                    }
                }
            })
        }

    }

    /**
     * Any text selects save mode with the done icon, and clearing the field selects remove mode
     * again.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.isNotEmpty()) {
            rlSaveDelete.tag = true
            imgSaveDelete.setBackgroundResource(R.drawable.ic_done_small)
        } else {
            rlSaveDelete.tag = false
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove)
        }
    }

    /**
     * Required by TextWatcher; this step and afterTextChanged do nothing.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(e: Editable) {
    }
}
