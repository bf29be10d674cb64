/*
 * Manages one audio custom field in a task screen: the user can record a clip, play it back with a
 * seek bar and timer, delete it, and the result is stored either through a file upload followed by
 * an update API call or in the local Realm cache. The hosting Activity is also the
 * CustomViewListener, and each record or play action first reports this field's CustomField to it.
 * render must run before any recording, playback, upload or delete, because those paths
 * dereference mInstance and build the file name from its label and the task's job_id. The
 * AddAudioItem event tracks NONE, UPLOADING and SUCCESSFULLY_UPLOADED states, which getStatus
 * passes on, while the recorder and player are created lazily and reused.
 */
package com.obvalin.customview

import android.Manifest
import android.app.Activity
import android.media.MediaPlayer
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.listener.OnRecordListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddAudioItem
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.plugin.AudioPlayer
import com.obvalin.plugin.AudioRecorder
import com.obvalin.plugin.RecordButton
import com.obvalin.plugin.RecordView
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils
import java.io.File
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * The constructor casts the listener to Activity, so only an Activity that also implements
 * CustomViewListener can be passed; anything else throws ClassCastException at construction.
 */
class CustomFieldAudioView(customViewListener: CustomViewListener) : CustomField.Listener {
    val TAG: String = CustomFieldAudioView::class.java.name
    private lateinit var mRecordView: RecordView
    internal var rlAudioPlayer: RelativeLayout? = null
    internal var rlAudioRecorder: RelativeLayout? = null
    internal var addAudioItem: AddAudioItem? = null
    /**
     * Playback offset saved on pause and handed to startPlayAudio so playback resumes there; the
     * code formats it as milliseconds and sets it back to 0 whenever progress is reset.
     */
    private var playerCurrentPosition: Int = 0
    private var mAudioRecorder: AudioRecorder? = null
    private var mAudioPlayer: AudioPlayer? = null
    /**
     * Together with mRunnable this is the progress poller built by setAudioProgress; any pending
     * runnable is removed before a new one is made or playback stops, so only one poller updates
     * the seek bar.
     */
    internal var handler: Handler? = null
    internal var mRunnable: Runnable? = null
    internal var rlAudioUploading: RelativeLayout? = null
    internal lateinit var tvAudioTimer: TextView
    internal lateinit var sbAudioProgress: SeekBar
    internal lateinit var ivDeleteAudio: ImageView
    internal lateinit var ibStartPlayer: ImageButton
    private lateinit var llAudio: RelativeLayout
    private lateinit var llParentLayout: LinearLayout
    internal lateinit var tvRequired: TextView
    private lateinit var tvCustomFieldLabel: TextView
    /**
     * Counts upload API retries; it is set back to 0 on every final outcome so each new upload
     * gets a fresh allowance of three retries.
     */
    private var checkCustomField: Int = 0
    /**
     * Null until render or reflect sets it, so any method using mInstance!! throws if called
     * earlier.
     */
    internal var mInstance: CustomField? = null
    private val view: View
    val mActivity: Activity
    val mCurrentTask: Task?
    val customViewListener: CustomViewListener
    /**
     * Flag to indicate whether a task is an edited task or not
     */
    internal var isEditTask: Boolean = false

    init {
        mActivity = customViewListener as Activity
        mCurrentTask = customViewListener.currentTask
        this.customViewListener = customViewListener
        // isEditTask must be set before init() below, because init reads it to decide whether the
        // delete icon starts hidden.
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
        // Inflated without a parent; callers receive it through getItemView or render.
        view = LayoutInflater.from(mActivity).inflate(R.layout.layout_custom_field_audio, null)
        init()
        // setDefault calls stopAudioPlayer, which uses the views looked up in init, so init must
        // run first; this also gives ibStartPlayer its first tag value.
        setDefault()
    }

    private fun setListener() {
        // Listen for record start , record finish and less than 1 second events
        mRecordView.setOnRecordListener(object : OnRecordListener {
            override fun onStart() {
                Log.e("RecordView", "onStart")
                // Reporting the field first lets the host know which custom field is active; other
                // players are stopped only after recording has started.
                customViewListener.setCustomFieldPosition(mInstance!!)
                startRecording()
                customViewListener.stopPlayer()

            }

            override fun onCancel() {
                Log.e("RecordView", "onCancel")
                customViewListener.setCustomFieldPosition(mInstance!!)
                // A cancelled recording still goes through stopRecording with this field's id,
                // unlike the short-clip case below.
                stopRecording(false)
                showRecorder()
            }

            override fun onFinish(recordTime: Long) {
                //Stop Recording..
                customViewListener.setCustomFieldPosition(mInstance!!)
                // The formatted time is used only for logging.
                val time = getHumanTimeText(recordTime)
                Log.e("RecordView", "onFinish")
                Log.e("RecordTime", time)
                // The player is shown before saving; saveRecorder switches back to the recorder if
                // no file was produced.
                showPlayer()
                saveRecorder()
            }

            override fun onLessThanSecond() {
                customViewListener.setCustomFieldPosition(mInstance!!)
                Log.e("RecordView", "onLessThanSecond")
                // Clips shorter than a second only release the recorder through
                // releaseMediaRecorder and are not saved.
                stopRecording(true)
                showRecorder()
            }
        })

        //Delete Audio file
        ivDeleteAudio.setOnClickListener(CustomFieldAudioViewSetListenerClosure2(this))

        //Play recorded audio file
        ibStartPlayer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                customViewListener.setCustomFieldPosition(mInstance!!)

                // The tag holds the drawable id of the current icon, and ic_pause means audio is
                // playing; stopAudioPlayer always sets it to ic_play, so the Int cast finds a
                // value even on the first click.
                if (ibStartPlayer.tag as Int == R.drawable.ic_pause) {
                    // Passing false keeps the current position, so the next tap resumes instead of
                    // restarting.
                    stopAudioPlayer(false)
                } else {
                    //Stop other players
                    customViewListener.stopPlayer()
                    startAudioPlayer()
                }
            }
        })

    }


    /**
     * Finishes a recording and sends it on: it keeps the file at getAudioFilePath, rewinds
     * playback so the new clip plays from the start, and then uploads it.
     */
    private fun saveRecorder() {
        if (!checkPermission()) return
        if (!getAudioRecorder().stopRecording(getUniqueId())) { // the microphone never started: no file to keep
            showRecorder()
            return
        }
        // Without network or caching the method returns with the player shown and the file on
        // disk, but the field value is left unchanged.
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(mActivity)) return
        stopAudioPlayer(true)
        uploadCustomFieldAudio(getAudioFilePath())

    }


    /**
     * Start audio recorder
     */
    private fun startRecording() {
        // When the permission check returns false, nothing is recorded.
        if (!checkPermission())
            return
        getAudioRecorder().startRecording(getUniqueId())
    }


    /**
     * Stop audio recorder and release the used resources
     */
    private fun stopRecording(lessThanOneSecond: Boolean) {
        if (!checkPermission())
            return
        // Only this branch passes the field id; the short-clip branch just releases the recorder.
        if (!lessThanOneSecond) {
            getAudioRecorder().stopRecording(getUniqueId())
        } else {
            getAudioRecorder().releaseMediaRecorder()
        }
    }

    /**
     * Start Audio Player and reset the corresponding UI components
     */
    private fun startAudioPlayer() {
        if (!checkPermission()) return
        Log.e(TAG, "Start Player")
        // Playback gets the saved offset, the stored field value and the local file path; on
        // completion progress is reset, so the next play starts at 00:00.
        getAudioPlayer().startPlayAudio(playerCurrentPosition, mInstance!!.fleet_data, getAudioFilePath(), MediaPlayer.OnCompletionListener {
            stopAudioPlayer(true)
        }, CustomFieldAudioViewStartAudioPlayerClosure2(this))
    }

    /**
     * Stop Audio Player and reset the corresponding UI components
     */
    fun stopAudioPlayer(isResetProgress: Boolean) {
        Log.e(TAG, "Stop Player")

        rlAudioUploading!!.visibility = View.GONE
        ibStartPlayer.visibility = View.VISIBLE
        ibStartPlayer.setImageResource(R.drawable.ic_play)
        // change state to stopped
        ibStartPlayer.tag = R.drawable.ic_play
        // Removing the runnable stops the poller from moving the seek bar after playback stops.
        if (handler != null && mRunnable != null) {
            handler!!.removeCallbacks(mRunnable!!)
        }
        getAudioPlayer().stopPlay()
        if (isResetProgress) {
            sbAudioProgress.progress = 0
            playerCurrentPosition = 0
            tvAudioTimer.setText(R.string.initial_timer_state)
        } else {
            playerCurrentPosition = getAudioPlayer().currentPosition
            tvAudioTimer.text = getHumanTimeText(playerCurrentPosition.toLong())
        }
    }


    /**
     * To get UI representation of Custom Field Audio
     *
     * @return UI representation of Custom Field
     */
    override fun getItemView(): View {
        return view
    }

    /**
     * Binds the CustomField, reads its stored value, chooses between the player and the recorder,
     * and then applies editability and required-mark rules.
     */
    override fun render(mInstance: CustomField): View {
        this.mInstance = mInstance
        mInstance.listener = this
        setListener()
        val data = com.obvalin.utility.Utils.assign(mInstance.fleet_data, mInstance.data)
        tvRequired.visibility = if (mCurrentTask!!.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
        tvCustomFieldLabel.text = mInstance.getLabelName(mActivity)

        var list: ArrayList<String>?
        try {
            // The stored value is first read as a JSON array of strings, and only its first entry
            // is used. For example, ["a.mp3","b.mp3"] keeps a.mp3, while a plain URL fails to
            // parse and becomes a one-element list.
            list = Gson().fromJson(data, CustomFieldAudioViewRenderClosure().type)
        } catch (e: Exception) {
            //Parsing, when the data is not an array
            list = ArrayList()
            list.add(data)
        }
        //To show the corresponding audio file in player or recorder
        addAudioItem = AddAudioItem()
        when {
            list != null && !list.isEmpty() -> {
                addAudioItem!!.setaudio(list[0])
                addAudioItem!!.event = Constants.ActionEvent.NONE
                // Both value fields are reduced to that single entry, so an array value is
                // replaced by its first item.
                mInstance.fleet_data = addAudioItem!!.getaudio()
                mInstance.data = addAudioItem!!.getaudio()
                showPlayer()
            }
            else -> {
                // Only fleet_data is cleared here; data keeps its previous content.
                mInstance.fleet_data = ""
                showRecorder()
            }
        }

        when {
            // If editable, the audio area is shown, with the delete icon only when a clip exists.
            // If read-only with a clip, delete is INVISIBLE so the layout keeps its space. If
            // read-only and empty, the whole area is hidden.
            mCurrentTask.isEditable(mInstance, isEditTask) -> {
                llAudio.visibility = View.VISIBLE
                // showPlayer/showRecorder run at once only when render is already on the UI
                // thread; otherwise this check can see the old visibility.
                if (rlAudioPlayer!!.visibility == View.VISIBLE) {
                    ivDeleteAudio.visibility = View.VISIBLE
                }
            }
            rlAudioPlayer!!.visibility == View.VISIBLE -> ivDeleteAudio.visibility = View.INVISIBLE
            else -> llAudio.visibility = View.GONE
        }

        if (llAudio.visibility == View.GONE) {
            // Adds 16dp of bottom padding, converted to pixels, when the audio controls are
            // hidden.
            llParentLayout.setPadding(0, 0, 0, com.obvalin.utility.Utils.dpToPx(mActivity, 16f))
        }
        setListener()
        return view
    }

    /**
     * Returns this controller object; the Android View comes from getItemView.
     */
    override fun getView(): Any {
        return this
    }

    override fun getStatus(): Constants.ActionEvent {
        return if (addAudioItem != null) addAudioItem!!.event else Constants.ActionEvent.NONE
    }

    /**
     * Only swaps the bound CustomField; nothing on screen is refreshed.
     */
    override fun reflect(mInstance: CustomField) {
        this.mInstance = mInstance
    }

    fun showPlayer() {
        // runOnUiThread lets network and player callbacks switch views safely from other threads.
        mActivity.runOnUiThread {
            rlAudioPlayer!!.visibility = View.VISIBLE
            rlAudioRecorder!!.visibility = View.GONE
        }
    }

    fun showRecorder() {
        mActivity.runOnUiThread {
            rlAudioPlayer!!.visibility = View.GONE
            rlAudioRecorder!!.visibility = View.VISIBLE
        }
    }

    private fun init() {
        mRecordView = view.findViewById(R.id.record_view)
        rlAudioPlayer = view.findViewById(R.id.rlAudioPlayer)
        rlAudioRecorder = view.findViewById(R.id.rlAudioRecorder)
        val re_button = view.findViewById<RecordButton>(R.id.recordBtn)
        ivDeleteAudio = view.findViewById(R.id.ivDeleteAudio)
        ibStartPlayer = view.findViewById(R.id.ibStartPlayer)
        sbAudioProgress = view.findViewById(R.id.sbAudioProgress)
        tvAudioTimer = view.findViewById(R.id.tvAudioTimer)
        tvRequired = view.findViewById(R.id.tvRequired)
        rlAudioUploading = view.findViewById(R.id.rlAudioUpload)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        llAudio = view.findViewById(R.id.llAudio)
        llParentLayout = view.findViewById(R.id.llParentLayout)
        // Bind the record button to the record view
        re_button.setRecordView(mRecordView)
        // Edit tasks start with the delete icon hidden; render shows it again when the field is
        // editable and a clip exists.
        if (isEditTask) {
            ivDeleteAudio.visibility = View.INVISIBLE
        }
    }

    private fun setDefault() {
        stopAudioPlayer(true)
        com.obvalin.utility.Utils.setVisibility(View.GONE, rlAudioUploading)
        com.obvalin.utility.Utils.setVisibility(View.VISIBLE, ibStartPlayer)

    }


    /**
     * Removes the clip. The old value is captured first because updateCustomField("") wipes it,
     * and that old value is what the cache or the delete request receives. The local field is
     * cleared before any server reply.
     */
    fun deleteAudio() {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(mActivity)) return
        AppManager.getInstance().logFirebaseEvent("delete_custom_field_audio")
        val data = com.obvalin.utility.Utils.assign(mInstance!!.fleet_data)
        updateCustomField("")
        stopAudioPlayer(true)
        tvRequired.visibility = if (mCurrentTask!!.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
        // Cached tasks record the delete in Realm and save the task; otherwise updateCustomFields
        // is called with status "delete".
        if (AppManager.getInstance().isCachingRequiredForTask(mActivity)) {
            com.obvalin.utility.Log.e(TAG, "Delete" + data + " " + mInstance!!.label + " " + mCurrentTask.job_id)
            RealmOperations.deleteAudio(mActivity, data, mInstance, "delete", com.obvalin.utility.Utils.assign(mCurrentTask.job_id), data)
            //update task after changes in audio list
            RealmOperations.updateRealmDatabase(mActivity, mCurrentTask)
        } else {
            RestClient.getApiInterface(mActivity).updateCustomFields(mInstance!!.getParamsAccordingToLevel(CommonParamJson.Builder(), data)
                    .add("access_token", Dependencies.getAccessToken(mActivity))
                    .add("job_id", mCurrentTask.job_id)
                    .add("lat", LocationUtils.getLATITUDE(mActivity))
                    .add("status", "delete")
                    .add("lng", LocationUtils.getLONGITUDE(mActivity))
                    .build().map).enqueue(CustomFieldAudioViewDeleteAudioClosure(this, data, mActivity, true, true))

        }
    }

    /**
     * Keeps fleet_data and data identical; render and getUniqueId read through mInstance.
     */
    fun updateCustomField(fileUrl: String) {
        mInstance!!.fleet_data = fileUrl
        mInstance!!.data = fileUrl
    }

    /**
     * Splits milliseconds into whole minutes and the leftover seconds, for example 125000 ms gives
     * 2 min and 125−120=5 s, "02:05". Minutes are not capped, so 3720000 ms gives "62:00".
     */
    private fun getHumanTimeText(milliseconds: Long): String {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds), TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)))
    }

    private fun uploadCustomFieldAudio(audioFilePath: String) {
        val file = File(audioFilePath)
        Log.e(TAG, "File Size :: " + com.obvalin.utility.Utils.getFileSizeinKB(file))
        // getFileSizeinKB is compared with AUDIO_SIZE, so a 4500 KB file is rejected and a 4499 KB
        // file is accepted.
        if (!isFileSizeValid(file)) {
            startSnackbar()
            return
        }
        // Delete is disabled while uploading so the field cannot be cleared before the upload
        // finishes.
        ivDeleteAudio.isEnabled = false
        AppManager.getInstance().logFirebaseEvent("add_custom_field_audio")
        rlAudioUploading!!.visibility = View.VISIBLE
        ibStartPlayer.visibility = View.GONE
        tvRequired.visibility = if (mCurrentTask!!.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
        addAudioItem!!.event = Constants.ActionEvent.UPLOADING

        // Cached tasks skip the network and store the local path directly.
        if (AppManager.getInstance().isCachingRequiredForTask(mActivity)) {
            cacheUploadAudioField(audioFilePath)
            return
        }
        // The file goes to the "task_images" location first; the URL it returns is then sent to
        // the API.
        AppManager.getInstance().updateImage(mActivity, audioFilePath, "task_images", object : AWSUploadListener {
            override fun onUploaded(url: String) {
                apiUploadAudioField(url)
            }

            override fun onError(error: String) {
                // Caching is checked again here because it may be required by now; only if it is
                // not are the controls restored and an error shown.
                if (AppManager.getInstance().isCachingRequiredForTask(mActivity)) {
                    cacheUploadAudioField(audioFilePath)
                    return
                }
                checkCustomField = 0
                rlAudioUploading!!.visibility = View.GONE
                ibStartPlayer.visibility = View.VISIBLE
                ivDeleteAudio.isEnabled = true
                Utils.snackBar(mActivity, Restring.getString(mActivity, R.string.failed_to_upload), Codes.SnackBarType.ERROR)
                tvRequired.visibility = if (mCurrentTask.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
            }
        })
    }


    /**
     * Receives the URL returned by the file upload, not a local path, and sends it as custom_url.
     */
    private fun apiUploadAudioField(audioFilePath: String) {
        RestClient.getApiInterface(mActivity).updateCustomFields(mInstance!!.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
                .add("access_token", Dependencies.getAccessToken(mActivity))
                .add("job_id", mCurrentTask!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(mActivity))
                .add("custom_url", audioFilePath)
                .add("lng", LocationUtils.getLONGITUDE(mActivity))
                .build().map).enqueue(object : ResponseResolver<CommonResponse>(mActivity, false, false) {
            override fun success(commonResponse: CommonResponse) {
                checkCustomField = 0
                // The field stores the returned URL, which later playback and delete calls use.
                updateCustomField(audioFilePath)
                AppManager.getInstance().logFirebaseEvent("audio_successfully_uploaded")
                rlAudioUploading!!.visibility = View.GONE
                ibStartPlayer.visibility = View.VISIBLE
                addAudioItem!!.setaudio(audioFilePath)
                addAudioItem!!.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
                ivDeleteAudio.isEnabled = true
                RealmOperations.updateTaskIfExist(mActivity, mCurrentTask)
                tvRequired.visibility = if (mCurrentTask.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
            }

            override fun failure(error: APIError<*>) {
                // The status code can send the failure to the local cache instead of reporting an
                // error.
                if (AppManager.getInstance().isCachingRequiredForTask(mActivity, error.getStatusCode())) {
                    cacheUploadAudioField(audioFilePath)
                } else {
                    // Status 900 or REQUEST_ERROR is retried while the counter is below 3: it goes
                    // 0→1, 1→2, 2→3, and at 3 the error is reported, so there are at most four
                    // calls.
                    if (checkCustomField < 3
                            && (error.getStatusCode() == 900
                                    || error.getStatusCode() == Codes.StatusCode.REQUEST_ERROR.statusCode)) {
                        AppManager.getInstance().logFirebaseEvent("audio_upload_failed")
                        checkCustomField++
                        apiUploadAudioField(audioFilePath)
                        // Retries return before the job-removed check, which runs only after a
                        // final failure or a cache fallback.
                        return
                    }
                    checkCustomField = 0
                    rlAudioUploading!!.visibility = View.GONE
                    ibStartPlayer.visibility = View.VISIBLE
                    ivDeleteAudio.isEnabled = true
                    Utils.snackBar(mActivity, Restring.getString(mActivity, R.string.failed_to_upload), Codes.SnackBarType.ERROR)
                    tvRequired.visibility = if (mCurrentTask.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
                }
                val universalPojo = error.toResponseModel(UniversalPojo::class.java)
                // If the error body marks the job as removed, the host is told the task was
                // deleted.
                if (universalPojo?.isJobRemoved == true) {
                    customViewListener.onTaskDeleted(error.getMessage())
                }
            }
        })
    }


    /**
     * Stores the local file path as the field value and records an "audio_added" row in Realm. The
     * event is marked SUCCESSFULLY_UPLOADED even though nothing was sent, and the field is updated
     * before the task is written.
     */
    private fun cacheUploadAudioField(audioFilePath: String) {
        mInstance!!.needsUpdate = false
        addAudioItem!!.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
        Log.e(TAG, "Insert" + audioFilePath + " " + mInstance!!.label + " " + mCurrentTask!!.job_id)
        checkCustomField = 0
        updateCustomField(audioFilePath)
        RealmOperations.updateRealmDatabase(mActivity, mCurrentTask)
        RealmOperations.insertAudio(mActivity, mInstance, "audio_added", mCurrentTask.job_id, audioFilePath, audioFilePath)
        rlAudioUploading!!.visibility = View.GONE
        ibStartPlayer.visibility = View.VISIBLE
        ivDeleteAudio.isEnabled = true
        tvRequired.visibility = if (mCurrentTask.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
    }

    private fun startSnackbar() {
        // setDuration(2000) overrides LENGTH_SHORT; the message is anchored to this field's view.
        val snackbar = Snackbar.make(view, Restring.getString(mActivity, R.string.file_size_is_too_large), Snackbar.LENGTH_SHORT).setDuration(2000)
        val snackbarView = snackbar.view
        val textView: TextView = snackbarView.findViewById(R.id.snackbar_text)
        // Allows up to three centered lines so longer translated messages are not cut off.
        textView.maxLines = 3
        textView.gravity = Gravity.CENTER_HORIZONTAL
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        textView.setTextAppearance(mActivity, R.style.CustomTextAppearance_Light)
        textView.setTextColor(ContextCompat.getColor(mActivity, R.color.white))
        snackbarView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbar_bg_color_error))
        snackbar.show()
    }

    fun getAudioFilePath(): String {
        // One fixed path per field per task, for example label "Notes" and job 42 give "<audio
        // dir>/Notes_42.mp3", so recording again reuses the same path.
        return ("" + com.obvalin.utility.Utils.getDirectory(Constants.FileType.AUDIO_FILE) + File.separator + getUniqueId()
                + ".mp3")
    }

    /**
     * Created on first use and then reused for every recording in this field.
     */
    private fun getAudioRecorder(): AudioRecorder {
        if (mAudioRecorder == null) {
            mAudioRecorder = AudioRecorder(mActivity)
        }
        return mAudioRecorder!!
    }

    /**
     * True only when the size in KB is strictly below AUDIO_SIZE.
     */
    private fun isFileSizeValid(file: File): Boolean {
        return com.obvalin.utility.Utils.getFileSizeinKB(file) < AUDIO_SIZE
    }

    private fun checkPermission(): Boolean {
        // All three permissions are requested together under the READ_AUDIO_FILE request code, and
        // recording, playback and saving all depend on the result.
        val permission = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        return AppManager.getInstance().askUserToGrantPermission(mActivity, permission, null, Codes.Permission.READ_AUDIO_FILE)
    }

    private fun getUniqueId(): String {
        // Needs both mInstance and mCurrentTask to be non-null; it is used for both the recorder
        // id and the file name.
        return mInstance!!.label + "_" + mCurrentTask!!.job_id
    }

    fun getAudioPlayer(): AudioPlayer {
        if (mAudioPlayer == null) {
            mAudioPlayer = AudioPlayer(mActivity)
            // reset runs only once, when the player is first created.
            mAudioPlayer!!.reset()
        }
        return mAudioPlayer!!
    }

    /**
     * Sets the seek bar maximum to the clip duration, replaces any earlier poller, and starts a
     * runnable that keeps posting itself to copy the player position into the seek bar and timer.
     */
    fun setAudioProgress() {
        Log.e(TAG, "Duration :: " + getAudioPlayer().duration)
        sbAudioProgress.max = getAudioPlayer().duration
        if (handler != null && mRunnable != null) {
            handler!!.removeCallbacks(mRunnable!!)
        }
        handler = Handler()
        mRunnable = object : Runnable {
            override fun run() {
                sbAudioProgress.progress = getAudioPlayer().currentPosition
                tvAudioTimer.text = getHumanTimeText(getAudioPlayer().currentPosition.toLong())
                handler!!.postDelayed(mRunnable!!, 0)
            }
        }
        handler!!.postDelayed(mRunnable!!, 0)
        sbAudioProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user move the player; updates from the poller arrive with
                // fromUser false, so they do not seek.
                if (fromUser) {
                    getAudioPlayer().setCurrentPosition(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })
    }

    companion object {
        /**
         * Upper limit in KB, compared with getFileSizeinKB in isFileSizeValid.
         */
        private const val AUDIO_SIZE = 4500
    }
}
