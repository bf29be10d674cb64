/*
 * Shows a task's images as a row of thumbnails, each with an upload spinner and a delete control.
 * Tapping a thumbnail opens a gallery dialog at that index. Tapping delete first checks every
 * image in the list, then asks for confirmation, then calls deleteImage. deleteImage removes the
 * image and its matching "image_added" history entry locally. It then saves the deletion to Realm
 * for cached tasks, or sends it to the server and restores the history entry if that call fails.
 */
package com.obvalin.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddImageItem
import com.obvalin.model.TaskHistory
import com.obvalin.retrofit2.ApiInterface
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.model.UniversalPojo
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

/**
 * imagesList is the list the caller passed in, so removals here change that same list, and each
 * item's event field is updated in place as requests finish.
 */
class AddedImagesAdapter(private val activity: TaskDetailsActivity, private val imagesList: ArrayList<AddImageItem>) : RecyclerView.Adapter<AddedImagesAdapter.ViewHolder>() {


    /**
     * Looks up the three child views once per inflated row, so binding a recycled row needs no new
     * view lookups.
     */
    inner class ViewHolder(private val snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {
        val imgSnapshot: ImageView
        val rlProgressBar: RelativeLayout
        val llDeleteImage: LinearLayout


        init {
            imgSnapshot = snapshotView.findViewById(R.id.imgSnapshot) as ImageView
            rlProgressBar = snapshotView.findViewById(R.id.rlProgress) as RelativeLayout
            llDeleteImage = snapshotView.findViewById(R.id.llDeleteImage) as LinearLayout
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.horizontal_scroll_image_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = imagesList[position]
        val uploadServiceImage = item.image

        // The spinner shows only while the item's event is UPLOADING; any other event hides it.
        viewHolder.rlProgressBar.visibility = if (item.event == Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE

        PicassoUtils.loadRoundedImage(uploadServiceImage, viewHolder.imgSnapshot)

        // The click listener keeps the position this row was bound with, not the row's current
        // adapter position.
        viewHolder.imgSnapshot.setOnClickListener { viewImages(position) }
        // With no current task, neither the delete listener nor the delete control's visibility is
        // set, so both keep whatever the layout or an earlier bind left.
        if (activity.currentTask != null) {
            if (!activity.currentTask!!.isCompleted) {
                viewHolder.llDeleteImage.setOnClickListener { view -> checkDeleteStatus(position) }
            }
            viewHolder.llDeleteImage.visibility = if (activity.currentTask!!.isCompleted) View.GONE else View.VISIBLE
        }
    }

    private fun checkDeleteStatus(position: Int) {
        try {
            val addImageItem = imagesList[position]
            // Deletion is blocked while any image is still busy or not yet synced
            for (item in imagesList) {
                // The tapped image is checked too, and the first failing item ends the check; its
                // event message is shown with any "..." removed.
                if (!(item.event.isIdle && !item.id.equals("", ignoreCase = true))) {
                    Utils.snackBar(activity, "Please wait: ${item.event.getMessage(activity).replace("...", "")} is in progress...",
                            activity.window.decorView, Codes.SnackBarType.MESSAGE)
                    return
                }
            }
            // The confirmation appears only when every item passed; confirming marks the tapped
            // item DELETING before deleteImage runs.
            OptionsDialog.Builder(activity)
                    .message(R.string.delete_this_image_text)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            addImageItem.event = Constants.ActionEvent.DELETING
                            deleteImage(position)
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                            /*ignore*/
                        }
                    }).build().show()
        } catch (ex: Exception) {
            ex.printStackTrace()
            Utils.snackBar(activity, Restring.getString(activity,
                    R.string.please_wait_while_image_is_uploading) + "...", activity.window.decorView, Codes.SnackBarType.MESSAGE)
            activity.currentTask!!.task_history.add(TaskHistory())
        }

    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    /**
     * Paths and captions are collected in list order, so the dialog's start index matches the
     * tapped thumbnail.
     */
    private fun viewImages(position: Int) {
        val list = ArrayList<String>()
        val captions = ArrayList<String>()
        for (item in imagesList){
            list.add(item.image)
            captions.add(item.caption)
        }
        AddImagesDialog.Builder(activity)
                .images(list)
                .caption(captions)
                .title("Images")
                .position(position)
                .build()
                .show()
    }

    private fun deleteImage(position: Int) {
        try {
            val item = imagesList[position]
            // The item is removed before any save or request, and a local reference keeps it so
            // the callbacks can still set its event.
            imagesList.removeAt(position)
            val history: ArrayList<TaskHistory> = activity.currentTask!!.task_history
            var removedHistory: TaskHistory? = null
            // Only the first "image_added" entry with the same id is removed, and the loop stops
            // at once because the removal shifts later indices. With no match, removedHistory
            // stays null.
            for (i in 0 until history.size) {
                val taskHistory = history[i]
                if ("image_added" == taskHistory.type && taskHistory.id == item.id) {
                    removedHistory = history.removeAt(i)
                    break
                }
            }
            val id : String = Utils.assign(item.id)

            // Cached tasks make no network call here: the task is saved without the removed
            // history entry, then a deletion record holding the image path, "image_deleted", the
            // job id and the id is stored.
            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                RealmOperations.updateRealmDatabase(activity, activity.currentTask)
                Log.e(TAG, "${item.image}   ${activity.currentTask!!.job_id} $id")
                RealmOperations.deleteImage(activity, item.image, null, "image_deleted", activity.currentTask!!.job_id, id)
            } else {
                // The activity is told about the deletion before the request is sent, not after
                // the server answers.
                activity.itemAdded("image_deleted")
                val configParams = CommonParams.Builder()
                configParams.add("access_token", Dependencies.getAccessToken(activity))
                        .add("type", "image_deleted")
                        .add("job_id", activity.currentTask!!.job_id)
                        .add("id", id)
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                val params = configParams.build()
                val client: ApiInterface
                client = RestClient.getApiInterface(activity)
                client.deleteTaskDetail(params.map as Map<String, String>).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                    override fun success(commonResponse: CommonResponse) {
                        // On success only the event changes, since the item has already left the
                        // list.
                        item.event = Constants.ActionEvent.SUCCESSFULLY_DELETED
                    }

                    // history.add appends, so the restored entry goes to the end of task_history
                    // instead of back to its old index. The image itself is not put back into
                    // imagesList here.
                    public override fun failure(error: APIError<*>) {
                        item.event = Constants.ActionEvent.FAILED_TO_DELETE
                        // the image is still at the server: its entry goes back, and the screen shows it again
                        removedHistory?.let { history.add(it) }
                        activity.itemAdded("image_added")
                        // When the error body parses and marks the job as removed, the activity is
                        // told the task was deleted and is given the error message.
                        val jsonResponse = error.toResponseModel(UniversalPojo::class.java)
                        if (jsonResponse != null && activity != null) {
                            if (jsonResponse.isJobRemoved) {
                                activity.onTaskDeleted(error.message)
                            }
                        }
                    }
                })
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Utils.snackBar(activity, Restring.getString(activity,
                    R.string.please_wait_while_image_is_uploading) + "...", activity.window.decorView, Codes.SnackBarType.MESSAGE)
        }

    }

    companion object {

        private val TAG = AddedImagesAdapter::class.java.simpleName
    }
}
