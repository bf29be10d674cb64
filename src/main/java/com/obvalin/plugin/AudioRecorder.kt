/*
 * Records audio with MediaRecorder into a per-id file in the audio directory and launches a system
 * picker for audio files. The mediaRecorder field is shared by all methods. startRecording
 * discards any existing recorder and builds a new one, pause and resume toggle it, and
 * stopRecording stops it and always releases it. prepareRecorder and getAudioFile make sure the
 * target file exists before recording, and getAudioFile also sets up and prepares a recorder when
 * none is held.
 */
package com.obvalin.plugin

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build

import com.obvalin.appdata.Constants
import com.obvalin.utility.Utils

import java.io.File

/**
 * Records audio into the app's audio directory and lets the user pick audio files.
 */
class AudioRecorder(private val activity: Activity) {
    private val TAG = AudioRecorder::class.java.name
    private var mediaRecorder: MediaRecorder? = null
    private var AudioSavePathInDevice: String? = null
    private var isFirstTime = true

    /**
     * Configures a new recorder for AAC in an MPEG-4 container, stereo at 65536 bits per second.
     * The instance is assigned before setOutputFile calls getAudioFile, so that call sees a
     * non-null recorder and does not build another one.
     */
    private fun mediaRecorderReady(uniqueId: String) {
        mediaRecorder = MediaRecorder()
        mediaRecorder!!.setAudioEncodingBitRate(65536)
        mediaRecorder!!.setAudioChannels(2)
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder!!.setOutputFile(getAudioFile(uniqueId))
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    }

    fun pickAudio(readFileRequestCode: Int) {
        val intent = Intent()
        // API levels below 19 lack ACTION_OPEN_DOCUMENT, so they fall back to ACTION_GET_CONTENT;
        // the result returns to the activity under readFileRequestCode.
        intent.action = if (Build.VERSION.SDK_INT < 19)
            Intent.ACTION_GET_CONTENT
        else
            Intent.ACTION_OPEN_DOCUMENT
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "audio/*"
        activity.startActivityForResult(intent, readFileRequestCode)
    }

    fun startRecording(uniqueId: String) {
        try {
            // Releasing first discards a recorder left by getAudioFile or by an earlier session;
            // failures are only logged, so the caller is not told whether recording began.
            releaseMediaRecorder()
            mediaRecorderReady(uniqueId)
            mediaRecorder!!.prepare()
            mediaRecorder!!.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun pauseRecording(uniqueId: String) {
        try {
            // MediaRecorder.pause exists from API 24; earlier versions stop the recorder instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaRecorder!!.pause()
            } else {
                mediaRecorder!!.stop()
            }
            isFirstTime = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /** False when nothing was recorded: the recorder never started, or stopped without data. */
    fun stopRecording(uniqueId: String): Boolean {
        try {
            mediaRecorder!!.stop()
            isFirstTime = true
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            // Runs on both paths, so after this call the field is null and the next recording
            // needs startRecording.
            releaseMediaRecorder()
        }

    }

    fun resumeRecorder() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaRecorder!!.resume()
            } else {
                mediaRecorder!!.prepare()
                mediaRecorder!!.start()
            }
            isFirstTime = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun releaseMediaRecorder() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder!!.release()
                mediaRecorder = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun prepareRecorder(uniqueId: String) {
        // Builds the file path and creates the file if it is missing; as a side effect,
        // getAudioFile also prepares a recorder when none is held.
        AudioSavePathInDevice = getAudioFile(uniqueId)
        try {
            val file = File(AudioSavePathInDevice)
            if (!file.exists()) {
                file.createNewFile()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The path is the audio directory plus uniqueId plus .mp3, e.g. id abc gives the directory
     * followed by /abc.mp3.
     */
    private fun getAudioFile(uniqueId: String): String {
        AudioSavePathInDevice =
            ("" + Utils.getDirectory(Constants.FileType.AUDIO_FILE)
                    + File.separator + uniqueId + ".mp3")
        try {
            if (!File(AudioSavePathInDevice).exists()) {
                File(AudioSavePathInDevice).createNewFile()
            }
            // The recorder is null here only when this is called outside mediaRecorderReady, as
            // from prepareRecorder.
            if (mediaRecorder == null) {
                mediaRecorderReady(uniqueId)
                mediaRecorder!!.prepare()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return AudioSavePathInDevice!!
    }
}
