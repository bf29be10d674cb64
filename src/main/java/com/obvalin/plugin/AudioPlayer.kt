/*
 * Plays an audio clip through one lazily created MediaPlayer after handing inputPath and
 * outputPath to a DownloadHelper run. startPlayAudio starts that run, and its callbacks check that
 * the app is in the foreground before passing either the helper's output file or, on failure, the
 * original input path to startPlay. The mediaPlayer field is shared by startPlay, stopPlay, reset
 * and the getters. startPlay and stopPlay do their player work on AsyncTask's background executor,
 * so their effects land after the calls return. reset only stops playback and keeps the player for
 * reuse.
 */
package com.obvalin.plugin

import android.app.Activity
import android.media.MediaPlayer
import android.os.AsyncTask

import com.obvalin.activities.EditTaskActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.listener.OnAudioListener
import com.obvalin.listener.OnDownloadListener
import com.obvalin.utility.Log

import java.io.File

class AudioPlayer(private val activity: Activity) {
    private val TAG: String = AudioPlayer::class.java.name
    /**
     * Created on first play, then released and nulled by stopPlay; every member checks it for null
     * before use.
     */
    private var mediaPlayer: MediaPlayer? = null

    fun startPlayAudio(
        playerCurrentPosition: Int, inputPath: String,
        outputPath: String, completionListener: MediaPlayer.OnCompletionListener,
        onAudioListener: OnAudioListener?
    ) {
        DownloadHelper(activity, inputPath, outputPath, object : OnDownloadListener {
            override fun onDownloadStartListener() {
                // Each callback reads the app status at the moment it fires, so playback never
                // starts while the app is not IN_FOREGROUND.
                val hasFocus =
                    AppManager.getInstance().appStatus === Constants.AppStatus.IN_FOREGROUND
                if (hasFocus) {
                    onAudioListener!!.onStartListener()
                }
            }

            override fun onDownloadComplete(outputFile: File?) {
                val hasFocus =
                    AppManager.getInstance().appStatus === Constants.AppStatus.IN_FOREGROUND
                if (hasFocus) {
                    // Plays the helper's output file; onDownloadFailed below falls back to
                    // inputPath itself.
                    val path = outputFile!!.absolutePath
                    startPlay(playerCurrentPosition, path, onAudioListener, completionListener)
                }
                // Reports whether playback was attempted: false means the app was not in the
                // foreground and nothing was started.
                if (onAudioListener != null)
                    onAudioListener.onStatusListener(hasFocus)
            }

            override fun onDownloadFailed() {
                val hasFocus =
                    AppManager.getInstance().appStatus === Constants.AppStatus.IN_FOREGROUND
                if (hasFocus) {
                    startPlay(playerCurrentPosition, inputPath, onAudioListener, completionListener)
                }
                if (onAudioListener != null)
                    onAudioListener.onStatusListener(hasFocus)
            }
        })
    }


    /**
     * The lock only covers queuing the runnable; the player work itself runs later on a pool
     * thread, outside this lock.
     */
    @Synchronized
    private fun startPlay(
        playerCurrentPosition: Int,
        audioSavePathInDevice: String, onAudioListener: OnAudioListener?, completionListener: MediaPlayer.OnCompletionListener?
    ) {
        AsyncTask.execute(Runnable {
            try {
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer()
                }
                // If something is already playing, the request is dropped rather than switching
                // source; stopPlay or reset must run first for a new file to play.
                if (!mediaPlayer!!.isPlaying) {
                    // reset returns the player to the idle state so a new data source can be set;
                    // prepare is synchronous, so the pool thread blocks while the file loads.
                    mediaPlayer!!.reset()
                    Log.e(TAG, audioSavePathInDevice)
                    mediaPlayer!!.setDataSource(audioSavePathInDevice)
                    mediaPlayer!!.prepare()
                    // Resumes from the caller's offset in milliseconds, e.g. 12000 starts playback
                    // 12 seconds in.
                    mediaPlayer!!.seekTo(playerCurrentPosition)
                    mediaPlayer!!.start()
                    // Only the two task screens get the completion listener and the started
                    // callback; other activities play without them.
                    if (activity is TaskDetailsActivity) {
                        mediaPlayer!!.setOnCompletionListener(completionListener)
                        onAudioListener?.onMediaPlayerStarted()
                    }
                    if (activity is EditTaskActivity) {
                        mediaPlayer!!.setOnCompletionListener(completionListener)
                        onAudioListener?.onMediaPlayerStarted()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Even when loading fails, the task screens still get the completion listener
                // attached to whatever player exists.
                if (activity is TaskDetailsActivity) {
                    if (mediaPlayer != null) {
                        mediaPlayer!!.setOnCompletionListener(completionListener)
                    }
                }
                if (activity is EditTaskActivity) {
                    if (mediaPlayer != null) {
                        mediaPlayer!!.setOnCompletionListener(completionListener)
                    }
                }
            }
        })

    }

    /**
     * Runs asynchronously; after release the field is nulled so the next startPlay builds a fresh
     * MediaPlayer.
     */
    @Synchronized
    fun stopPlay() {
        AsyncTask.execute(Runnable {
            try {
                if (mediaPlayer != null) {
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.stop()
                    }
                    mediaPlayer!!.release()
                    mediaPlayer = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Stops without releasing, keeping the instance so startPlay can reset and reuse it; unlike
     * stopPlay this runs on the calling thread.
     */
    @Synchronized
    fun reset() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.stop()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    val isAudioPlaying: Boolean
        get() {
            return mediaPlayer != null && mediaPlayer!!.isPlaying
        }


    val duration: Int
        get() {
            try {
                // MediaPlayer reports -1 when the duration is unknown; that case, a missing player
                // and any exception all give 0 milliseconds.
                return if (mediaPlayer != null && mediaPlayer!!.duration != -1) mediaPlayer!!.duration else 0
            } catch (e: Exception) {

            }
            return 0
        }

    val currentPosition: Int
        get() {
            try {
                return if (mediaPlayer != null) mediaPlayer!!.currentPosition else 0
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return 0
        }

    /**
     * Seeks to a position in milliseconds; ignored when no player exists.
     */
    fun setCurrentPosition(progress: Int) {
        try {
            if (mediaPlayer != null) mediaPlayer!!.seekTo(progress)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
