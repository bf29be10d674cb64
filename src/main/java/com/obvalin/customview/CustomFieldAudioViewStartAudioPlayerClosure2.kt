/*
 * Updates the audio field's controls as playback moves from loading to playing to stopped. Every
 * change is posted to the UI thread through runOnUiThread.
 */
package com.obvalin.customview

import android.view.View
import com.obvalin.R
import com.obvalin.listener.OnAudioListener

class CustomFieldAudioViewStartAudioPlayerClosure2 internal constructor(private val audioView: CustomFieldAudioView) : OnAudioListener {
    override fun onStartListener() {
        audioView.mActivity!!.runOnUiThread {
            audioView.rlAudioUploading!!.visibility = View.VISIBLE
            audioView.ibStartPlayer.visibility = View.GONE
        }
    }

    override fun onMediaPlayerStarted() {
        audioView.mActivity!!.runOnUiThread {
            audioView.ibStartPlayer.setImageResource(R.drawable.ic_pause)
            // The tag records which icon is showing, here the pause drawable id.
            audioView.ibStartPlayer.tag = R.drawable.ic_pause
            audioView.ibStartPlayer.visibility = View.VISIBLE
            audioView.rlAudioUploading!!.visibility = View.GONE
            audioView.setAudioProgress()
        }
    }

    override fun onStatusListener(status: Boolean) {
        // Only a false status acts, by stopping the player. A true status is ignored.
        if (!status) {
            audioView.mActivity!!.runOnUiThread {
                audioView.stopAudioPlayer(true)
            }
        }
    }
}
