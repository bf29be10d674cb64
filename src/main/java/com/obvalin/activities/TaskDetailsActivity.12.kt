/*
 * Decides whether a task may move to its next status when the user acts on a status slider, and
 * shows what is still missing when it may not. resolveAction stops playback, logs the chosen
 * status and runs the requirement checks. A start needs its before-start custom fields; a move to
 * SUCCESSFUL needs the mandatory notes, barcodes, images, signature and remaining custom fields,
 * and no upload still in progress. Missing items appear in a TaskMandatoryFieldsDialog whose
 * dismissal resets the sliders. All of this reads the shared currentTask, which must be set before
 * resolveAction runs because it is dereferenced with !!.
 */
package com.obvalin.activities

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.PopupMenu
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.TaskMandatoryFieldsDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.AddImageItem
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
    SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
    MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
    LocationFetcher.OnLocationChangedListener {
    /**
     * Lateinit, so it must be assigned before isAppOptionalImageUploading runs, or reading it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var addImageItems: ArrayList<AddImageItem>
    /**
     * Nullable, yet the status-change path dereferences it with !!, so a null task there throws
     * NullPointerException.
     */
    private var currentTask: Task? = null
    /**
     * Any non-null value counts as an added signature in checkTaskForCompletion; the value itself
     * is never read.
     */
    private var signatureInsertedId: String? = null
    /**
     * Manual barcode entry from scanBarcodePopup only proceeds when this holds 525.
     */
    private var barcodeRequestCode = 0
    /**
     * Lateinit; checkTaskForCompletion expands this sheet whenever requirements are unmet, so it
     * must be initialised before that check.
     */
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    /**
     * Copies the property to a local first, so the null check and the call act on the same
     * reference; when no image view exists, nothing happens.
     */
    override fun deleteCustomFieldImage(position: Int) {
        val customFieldImageView = customFieldImageView
        customFieldImageView?.deleteImage(position)
    }

    /**
     * Same pattern as image deletion: when no document view exists, nothing happens.
     */
    override fun deleteCustomFieldDocument(position: Int) {
        val customFieldDocument = customFieldDocumentView
        customFieldDocument?.deleteDocument(position)
    }

    /**
     * Offers two ways to add a barcode and logs which one was chosen, so analytics can tell a
     * camera scan from typed entry.
     */
    override fun scanBarcodePopup(message: String) {
        appManager.logFirebaseEvent("barcode_add")
        OptionsDialog.Builder(this).message(message).positiveButton(R.string.scan)
            .negativeButton(R.string.manually)
            .listener(object : com.obvalin.dialog.OptionsDialog.Listener {
                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                    appManager.logFirebaseEvent("barcode_add_scan")
                    IntentIntegrator(this@TaskDetailsActivity).apply {
                        // Unlocking orientation lets the ZXing scanner follow the device rotation
                        // instead of a fixed orientation.
                        setOrientationLocked(false)
                    }.initiateScan()
                }

                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                    appManager.logFirebaseEvent("barcode_add_manual")
                    // For any other request code the manual choice only logs the event and closes
                    // the dialog.
                    if (barcodeRequestCode == 525) {
                        Utils.showSoftKeyboard(this@TaskDetailsActivity)
                        customFieldBarcode?.addBarcodeManually()
                    }
                }
            }).build().show()
    }

    /**
     * Runs the checks in a fixed order: completion requirements first, then before-start fields,
     * then an optional confirmation. Any failing check returns early, so the status never changes
     * while something is missing.
     */
    private fun resolveAction(isPositive: Boolean) {
        stopPlayer()
        logFirebaseEvent(isPositive)
        var isTaskForMandatoryFieldCompleted = true

        // For a negative action the flag stays true, so only positive moves are gated by
        // requirements.
        if (isPositive) {// checking all mandatory fields are added or not.
            isTaskForMandatoryFieldCompleted = checkTaskForCompletion()
        }

        // user is marking task as started
        if (isPositive && currentTask!!.isNextStatusIsStart) {
            // checking all before start mandatory fields are added or not.
            if (currentTask!!.hasCustomFields()) {
                var isCustomFieldPassed = true
                val inCompleteCustomFields = arrayListOf<String>()
                for (customField in currentTask!!.fields.custom_field) {
                    // Only fields flagged before-start are validated here. Conditional fields are
                    // still walked so that before-start children under the selected option are
                    // also checked.
                    if (customField.isBeforeStart) {
                        isCustomFieldPassed =
                            checkFieldsRequired(isCustomFieldPassed, inCompleteCustomFields, customField)
                    }
                    if ((customField.data_type.equals("Conditional-Checkbox", true)
                                || customField.data_type.equals("Conditional-Dropdown", true))
                    ) {
                        isCustomFieldPassed = checkConditionalFieldsRequired(
                                isCustomFieldPassed, inCompleteCustomFields, customField, true)
                    }
                }
                // The dialog lists each incomplete label. Returning here skips the status change
                // entirely; the sliders are reset only after the user dismisses the dialog.
                if (!isCustomFieldPassed) {
                    TaskMandatoryFieldsDialog.Builder(this)
                        .message(Restring.getString(this, R.string.fields_mandatory_text))
                        .add(Restring.getString(this, R.string.custom_fields_text),
                            inCompleteCustomFields.toTypedArray(), View.OnClickListener { })
                        .itemBullet('*').subItemBullet('-')
                        .listener(object : TaskMandatoryFieldsDialog.Listener {
                            override fun performPostAlertAction(backpack: Bundle?) {
                                resetSliders()
                            }
                        }).build().show()
                    return
                }
            }
        }
        // checkTaskForCompletion has already shown a dialog or snackbar for this failure, so
        // simply returning is enough.
        if (!isTaskForMandatoryFieldCompleted) {
            return
        }
        // When the "confirm" optional field is shown, the user is asked first; otherwise the
        // status changes immediately.
        val appOptionalField = currentTask!!.getAppOptionalField("confirm")

        if (appOptionalField != null && appOptionalField.isShow) {
            askUserToChangeTaskStatus(isPositive)
        } else {
            performChangeTaskStatusAction(isPositive)
        }
    }

    /**
     * Adds the field to [inCompleteCustomFields] if it is incomplete or holds an invalid value.
     */
    private fun checkFieldsRequired(isCustomFieldPassed: Boolean, inCompleteCustomFields: java.util.ArrayList<String>,
        customField: CustomField
    ): Boolean {
        // The result can only turn false here, never back to true, so a failure carried in from
        // earlier fields survives across the whole loop.
        var isCustomFieldPassed1 = isCustomFieldPassed
        if (customField.isInComplete) {
            val status = customField.status
            // A status note is appended only for states other than NONE or SUCCESSFUL. A field in
            // such a state is listed as its label followed by " (message...)". Otherwise the entry
            // is the label plus a trailing space.
            val statusMessage = if (status != null && status != Constants.ActionEvent.NONE
                && status != Constants.ActionEvent.SUCCESSFUL)
                " (" + status.getMessage(this) + "...)" else ""
            inCompleteCustomFields.add(customField.getLabelName(this) + " " + statusMessage)
            isCustomFieldPassed1 = false
        }

        if (customField.needsUpdate()) {
            // The outer assign takes updatedValue together with the result of assigning fleet_data
            // and data, which sets the order in which those three sources are weighed.
            val initValue = Utils.assign(customField.updatedValue, Utils.assign(
                customField.fleet_data, customField.data))
            try {
                var errorMessage: String? = null
                if (customField.data_type != null) {
                    when (customField.data_type) {
                        "Email" -> if (initValue.isNotEmpty() || customField.isMandatory) if (!Utils.isEmailValid(
                                initValue
                            )
                        ) errorMessage = Restring.getString(this, R.string.invalid_email)
                        "URL" -> if (initValue.isNotEmpty() || customField.isMandatory) if (!Utils.isUrlValid(
                                initValue
                            )
                        ) errorMessage = Restring.getString(this, R.string.invalid_url)
                        "Telephone" -> if (initValue.isNotEmpty() || customField.isMandatory) if (!Utils.isValidPhoneNumber(
                                initValue
                            )
                        ) errorMessage = Restring.getString(this, R.string.invalid_phone_number)
                    }
                }
                if (errorMessage != null) {
                    try {
                        inCompleteCustomFields.add(customField.getLabelName(this) + "(" + errorMessage + ")")
                        isCustomFieldPassed1 = false
                    } catch (e: Exception) {
                        isCustomFieldPassed1 = false
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A mandatory conditional checkbox fails when its fleet_data is empty or equals "false" in
        // any case; "FALSE" fails the same as "false".
        if (customField.data_type.equals("Conditional-Checkbox", true)) {
            if (customField.isMandatory && (Utils.isEmpty(customField.fleet_data)
                    || customField.fleet_data.equals("false", true))
            ) {
                isCustomFieldPassed1 = false
                inCompleteCustomFields.add(customField.getLabelName(this))
            }
        }
        return isCustomFieldPassed1
    }

    /**
     * Used to log the task status event.
     *
     * @param isPositive indicates whether user tapped on positive slider.
     */
    private fun logFirebaseEvent(isPositive: Boolean) {
        // Picks the status matching the slider that was used, so the logged event names the target
        // state.
        val nextStatus = (if (isPositive) currentTask!!.nextPositiveStatus else
            currentTask!!.nextNegativeStatus)
        val status = Restring.getString(this, nextStatus.passiveResourceId)
        val eventParams = Bundle().apply {
            putString("status", status)
            putBoolean("is_slider_enable", currentTask!!.hasSliders())
        }
        appManager.logFirebaseEvent("task_detail_view_task_status", eventParams)
    }

    /**
     * Used to check all mandatory information have been added to the task to mark task successful.
     */
    private fun checkTaskForCompletion(): Boolean {
        // Only a move to SUCCESSFUL is gated here; any other next status passes at once, for
        // example a start, whose own checks are in resolveAction.
        if (currentTask!!.nextPositiveStatus.value != Constants.TaskStatus.SUCCESSFUL.value) {
            return true
        }
        var areAllRequirementsFulfilled: Boolean
        val isSignatureAdded = signatureInsertedId != null // signature is added
        var noOfNotes = 0
        var noOfImages = 0
        var noOfBarcodes = 0
        // Both added and updated text entries count as notes, and both barcode kinds count as
        // barcodes. History types not listed here are ignored.
        for (historyItem in currentTask!!.getTask_history()) { // [text_added,text_updated,image_added,barcode_added,barcode_updated]
            when(historyItem.type) {
                "text_added", "text_updated" -> noOfNotes++
                "image_added" -> noOfImages ++
                "barcode_updated", "barcode_added" -> noOfBarcodes ++
            }
        }
        // Each upload check shows its own snackbar and resets the sliders. Because of
        // short-circuiting, only the first busy upload reports; later checks never run.
        if (!isAppOptionalImageUploading() && !isAudioUploading() && !isDocumentUploading()
            && !isCustomFieldImageUploading()
        ) {
            // checking whether notes field is added or not.
            val areNotesAdded: Boolean

            // checking whether image field is added or not.
            val areImagesAdded : Boolean

            // checking whether barcode is added or not.
            val areBarcodesAdded : Boolean

            // checking whether signature is added or not.
            val isSignatureAdded1 : Boolean

            // Each requirement fails only when its optional field exists, is mandatory and has no
            // entries; for example, mandatory notes with noOfNotes 0 gives false. An absent field
            // always passes.
            areNotesAdded = currentTask!!.hasAppOptionalField("notes").let {
                if (it) {
                    val notesField = currentTask?.getAppOptionalField("notes")
                    !(notesField!!.isMandatory && noOfNotes <= 0)
                } else true
            }

            areBarcodesAdded = currentTask!!.hasAppOptionalField("barcode").let {
                if (it) {
                    val barcodeField = currentTask?.getAppOptionalField("barcode")
                    !(barcodeField!!.isMandatory && noOfBarcodes <= 0)
                } else true
            }

            areImagesAdded = currentTask!!.hasAppOptionalField("images").let {
                if (it) {
                    val imageField = currentTask?.getAppOptionalField("images")
                    !(imageField!!.isMandatory && noOfImages <= 0)
                } else true
            }

            isSignatureAdded1 = currentTask!!.hasAppOptionalField("signature").let {
                if (it) {
                    val signatureField = currentTask?.getAppOptionalField("signature")
                    !(signatureField!!.isMandatory && !isSignatureAdded)
                } else true
            }

            var isCustomFieldPassed = true
            var inCompleteCustomFields: ArrayList<String>? = null
            // This is the mirror of the start check in resolveAction: only fields not flagged
            // before-start are validated. Conditional fields are walked with checkBeforeStart
            // false.
            if (currentTask!!.hasCustomFields()) {
                isCustomFieldPassed = true
                inCompleteCustomFields = ArrayList()
                for (customField in currentTask!!.fields.custom_field) {
                    if (!customField.isBeforeStart) {
                        isCustomFieldPassed = checkFieldsRequired(isCustomFieldPassed,
                                inCompleteCustomFields, customField)
                    }
                    if ((customField.data_type.equals("Conditional-Checkbox", true)
                                || customField.data_type.equals("Conditional-Dropdown", true))
                    ) {
                        isCustomFieldPassed =
                            checkConditionalFieldsRequired(isCustomFieldPassed, inCompleteCustomFields
                                , customField, false)
                    }
                }
            }
            areAllRequirementsFulfilled = areNotesAdded && areBarcodesAdded && areImagesAdded &&
                    isSignatureAdded1 && isCustomFieldPassed
            // One line is added per unmet group, so the dialog lists exactly what blocks
            // completion.
            if (!areAllRequirementsFulfilled) {
                val builder = TaskMandatoryFieldsDialog.Builder(this)
                    .message(Restring.getString(this, R.string.fields_mandatory_text))
                if (!areNotesAdded) {
                    builder.add(Restring.getString(this, R.string.add_notes))
                }
                if (!areBarcodesAdded) {
                    builder.add(Restring.getString(this, R.string.add_barcode))
                }
                if (!areImagesAdded) {
                    builder.add(Restring.getString(this, R.string.add_images))
                }
                if (!isSignatureAdded1) {
                    builder.add(Restring.getString(this, R.string.add_signature))
                }
                if (!isCustomFieldPassed) {
                    // The list is non-null here: isCustomFieldPassed can only be false when the
                    // custom-field branch ran and created it.
                    builder.add(Restring.getString(this, R.string.custom_fields_text), inCompleteCustomFields!!
                        .toTypedArray(), View.OnClickListener { })
                }
                // The bottom sheet is expanded before the dialog is shown, so the missing inputs
                // are visible once the dialog closes.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                builder.itemBullet('*').subItemBullet('-').listener(
                    object : com.obvalin.dialog.TaskMandatoryFieldsDialog.Listener {
                        override fun performPostAlertAction(backpack: Bundle?) {
                            resetSliders()
                        }
                    }).build().show()
            }
        } else {
            // An upload still in progress counts as unfulfilled, so completion is refused until it
            // finishes.
            areAllRequirementsFulfilled = false
        }
        return areAllRequirementsFulfilled
    }

    /**
     * Used to check whether mandatory conditional fields are added or not.
     */
    private fun checkConditionalFieldsRequired(
        isCustomFieldPassed: Boolean, inCompleteCustomFields: java.util.ArrayList<String>,
        customField: CustomField, checkBeforeStart: Boolean
    ): Boolean {
        // Only children of the option whose value equals fleet_data (ignoring case) are checked.
        // For example, with fleet_data "Yes" and options "Yes" and "No", only the items under
        // "Yes" are validated.
        var isCustomFieldPassed1 = isCustomFieldPassed
        // With no selection recorded, no children are checked and the incoming flag is returned
        // unchanged.
        if (Utils.hasData(customField.fleet_data)) {
            var i = 0
            val size = customField.childItemList.size
            while (i < size) {
                val value = customField.childItemList[i]
                // The loop does not stop at the first match, so several options with the same
                // value are all checked.
                if (value.value.equals(customField.fleet_data, ignoreCase = true)) {
                    for (childCustomField in value.items) {
                        if (checkBeforeStart) {
                            if (childCustomField.isBeforeStart) {
                                isCustomFieldPassed1 = checkFieldsRequired(isCustomFieldPassed1, inCompleteCustomFields, childCustomField)
                            }
                        } else {
                            if (!childCustomField.isBeforeStart) {
                                isCustomFieldPassed1 = checkFieldsRequired(isCustomFieldPassed1, inCompleteCustomFields, childCustomField)
                            }
                        }

                        if ((childCustomField.data_type.equals("Conditional-Checkbox", true)
                                    || childCustomField.data_type.equals("Conditional-Dropdown", true))
                        ) {
                            // Recurses into nested conditional fields with the same before-start
                            // mode, so selected branches are validated at any depth.
                            isCustomFieldPassed1 = checkConditionalFieldsRequired(
                                    isCustomFieldPassed1, inCompleteCustomFields, childCustomField, checkBeforeStart)
                        }
                    }
                }
                i++
            }
        }
        return isCustomFieldPassed1
    }

    /**
     * @return true if image is uploading or in process of uploading else false.
     */
    private fun isCustomFieldImageUploading(): Boolean {
        // Guards every level against null, because a task may have no fields or no custom fields
        // at all.
        if (currentTask != null && currentTask!!.fields != null && currentTask!!.fields.custom_field != null) {
            for (customField in currentTask!!.fields.custom_field) {
                if (customField.data_type.equals("Image", ignoreCase = true)
                    && Utils.hasData(customField.imageListItems)
                ) {
                    for (imageItem in customField.imageListItems) {
                        // The first image still processing resets the sliders, shows a snackbar
                        // and ends the scan. A single busy image in any Image field blocks
                        // completion.
                        if (imageItem.event.isProcessing) {
                            resetSliders()
                            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_images_text),
                                2)
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * @return true if image is uploading or in process of uploading else false.
     */
    private fun isAppOptionalImageUploading(): Boolean {
        // Stops at the first item whose event is UPLOADING; the result reflects only whether such
        // an item exists.
        var isImageUploading = false

        for (item in addImageItems) {
            isImageUploading = item.event === Constants.ActionEvent.UPLOADING
            if (isImageUploading) {
                break
            }
        }
        if (isImageUploading) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_images_text),
                2)
            resetSliders()
        }
        return isImageUploading
    }

    /**
     * @return true if audio is uploading or in process of uploading else false.
     */
    private fun isAudioUploading(): Boolean {
        // A missing audio view counts as not uploading; only the UPLOADING status blocks
        // completion.
        val isInProcess = customFieldAudioView != null && customFieldAudioView?.status === Constants.ActionEvent.UPLOADING
        if (isInProcess) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_audio_text),
                2)
            resetSliders()
        }
        return isInProcess
    }

    /**
     * @return true if document is uploading or in process of uploading else false.
     */
    private fun isDocumentUploading(): Boolean {
        // Same rule as audio: only a document view whose status is UPLOADING blocks completion,
        // and a missing view counts as idle.
        val isInProcess = customFieldDocumentView != null && customFieldDocumentView?.status === Constants.ActionEvent.UPLOADING
        if (isInProcess) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_document_text),
                2)
            resetSliders()
        }
        return isInProcess
    }

}
