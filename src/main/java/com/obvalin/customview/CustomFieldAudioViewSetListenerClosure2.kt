/*
 * Asks for confirmation before deleting a field's audio. On confirm it swaps the player for the
 * recorder and starts the delete.
 */
package com.obvalin.customview

import android.os.Bundle
import android.view.View
import com.obvalin.R
import com.obvalin.dialog.OptionsDialog

internal class CustomFieldAudioViewSetListenerClosure2(private val audioView: CustomFieldAudioView) : View.OnClickListener {

    override fun onClick(v: View) {
        // Records which field is being acted on before the dialog opens. Cancelling the dialog
        // does nothing.
        audioView.customViewListener.setCustomFieldPosition(audioView.mInstance!!)
        OptionsDialog.Builder(audioView.mActivity).message(R.string.delete_this_audio_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        // The recorder is shown before the delete call, so the field already looks
                        // empty while the request runs.
                        audioView.showRecorder()
                        audioView.deleteAudio()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                    }
                })
                .build().show()
    }
}
