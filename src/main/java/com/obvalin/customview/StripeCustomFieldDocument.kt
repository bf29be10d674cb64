/*
 * Builds the document block of the Stripe form: a spinner of StripeDocumentType values, an add
 * button, a preview and a delete control, with results passed to the activity through
 * OnStripListener. render wires the clicks and the spinner. The add button checks permissions, and
 * when they are granted openDocumentDialog offers file, camera or gallery routes for the selected
 * type. The file route goes to addDocument, whose picker result arrives in the activity, and the
 * camera and gallery routes go through ImageUtils. uploadCustomFieldDocument shows the chosen file
 * and forwards its path, while changing the type or deleting sends an empty path to clear it.
 */
package com.obvalin.customview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.StripeActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnStripListener
import com.obvalin.model.kycdetails.StripeCustomField
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.PicassoUtils

/**
 * This class is used to prepare the view for document selection in stripe
 */
class StripeCustomFieldDocument(private val activity: Activity) : StripeCustomField.StripeCustomFieldListener {

    private val listener: OnStripListener = activity as OnStripListener
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.layout_stripe_doument, null)
    private val imgSnapshot: ImageView = view.findViewById(R.id.imgSnapshot)
    private val rlProgress: RelativeLayout = view.findViewById(R.id.rlProgress)
    private val rlDocumentParent: RelativeLayout = view.findViewById(R.id.rlDocumentParent)
    private val rlAddDocument: RelativeLayout = view.findViewById(R.id.rlAddDocument)
    private val tvRequired: TextView = view.findViewById(R.id.tvRequired)
    private val tvCustomFieldLabel: TextView = view.findViewById(R.id.tvCustomFieldLabel)
    private val rlDocumentSelector: RelativeLayout = view.findViewById(R.id.rlDocumentSelector)
    private val spnDocument: Spinner = view.findViewById(R.id.spnDocument)
    private val tvDocumentValue: TextView = view.findViewById(R.id.tvDocumentValue)
    private val llDeleteImage: LinearLayout = view.findViewById(R.id.llDeleteImage)

    /**
     * Holds the enum values in the same order as the spinner labels, so one spinner position
     * indexes both. It is null until render runs.
     */
    private var stripeDocumentList: ArrayList<Constants.StripeDocumentType>? = null

    private var imageUtils: ImageUtils? = null

    /**
     * Copied from render and passed with each listener call, so every update carries which block
     * it came from.
     */
    private var isAdditionalDoc = false

    fun render(imageUtils: ImageUtils?, stripeCustomField: StripeCustomField, isRequired: Boolean, isAdditionalDoc: Boolean): View {
        this.imageUtils = imageUtils
        this.isAdditionalDoc = isAdditionalDoc
        tvRequired.visibility = if (isRequired) View.VISIBLE else View.GONE
        tvCustomFieldLabel.text = Restring.getString(activity, R.string.document_type)
        // isAdditionalDocSelected is sent before the permission check, so the activity knows the
        // active block even while permission is pending. The dialog opens here only when
        // checkPermission returns true.
        rlAddDocument.setOnClickListener {
            listener.isAdditionalDocSelected(isAdditionalDoc)
            if (checkPermission())
                openDocumentDialog()
        }

        llDeleteImage.setOnClickListener {
            // Deleting acts only inside StripeActivity. It restores the add button, hides the
            // preview, shows the required marker again and sends an empty path to clear the stored
            // document.
            when (activity) {
                is StripeActivity -> {
                    rlAddDocument.visibility = View.VISIBLE
                    rlDocumentParent.visibility = View.GONE
                    tvRequired.visibility = if (isRequired) View.VISIBLE else View.GONE
                    listener.updateDocument("", isAdditionalDoc)
                }
            }
        }
        stripeCustomField.listener = this
        // For the additional document the dropdown arrow is hidden and the selector shows fixed
        // text. The spinner selection still decides the document type and the id that is reported.
        if (isAdditionalDoc) {
            view.findViewById<View>(R.id.rlDropDown).visibility = View.GONE
            rlDocumentSelector.isClickable = false
            rlDocumentSelector.isFocusable = false
            tvDocumentValue.setText(R.string.additional_document)
        }
        // Labels and stripeDocumentList come from the same values() order, so adapter position i
        // maps to stripeDocumentList[i].
        val documentLabelList = (Constants.StripeDocumentType.values()
                .map { activity.getString(it.label) })
        stripeDocumentList = ArrayList(Constants.StripeDocumentType.values().toList())
        spnDocument.adapter = ArrayAdapter<String>(activity, R.layout.layout_kyc_spinner_item,
                documentLabelList)
        spnDocument.setSelection(3)

        spnDocument.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Every selection resets the block. The DOCUMENT field gets the selected enum id, and
            // any stored document is cleared with an empty path, so a file that was already chosen
            // is never kept under a different type.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!isAdditionalDoc) {
                    tvDocumentValue.text = documentLabelList[position]
                }
                listener.onCustomFieldUpdated(Constants.StripeField.DOCUMENT.id, stripeDocumentList!![spnDocument.selectedItemPosition].id)
                rlAddDocument.visibility = View.VISIBLE
                rlDocumentParent.visibility = View.GONE
                tvRequired.visibility = if (isRequired) View.VISIBLE else View.GONE
                listener.updateDocument("", isAdditionalDoc)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Only the main block lets the selector row open the spinner. The additional block has no
        // click handler there.
        if (!isAdditionalDoc) {
            rlDocumentSelector.setOnClickListener {
                spnDocument.performClick()
            }
        }
        return view
    }

    private fun checkPermission(): Boolean {
        // PCI documents are only picked as files, so the camera is not needed for them
        val permission = when (stripeDocumentList!![spnDocument.selectedItemPosition]) {
            Constants.StripeDocumentType.PCI_DOCUMENT -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA)
        }
        // The result is returned unchanged, and render opens the dialog only when it is true.
        return (AppManager.getInstance().askUserToGrantPermission(activity, permission, null, Codes.Permission.STRIPE_PERMISSION, true))
    }

    fun openDocumentDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.getString(R.string.choose_a_type))
        // Reads the type currently selected in the spinner. PCI_DOCUMENT skips the dialog and goes
        // straight to the file picker.
        val documentType = stripeDocumentList!![spnDocument.selectedItemPosition]
        // Item order must match the which indexes in the click handler. For example, for
        // TAX_DOCUMENT_USER_UPLOAD, index 0 picks a file and 2 opens the gallery, while for
        // BUSINESS_LOGO index 0 is the camera and any other index is the gallery.
        val items: Array<String> = when (documentType) {
            Constants.StripeDocumentType.DISPUTE_EVIDENCE,
            Constants.StripeDocumentType.TAX_DOCUMENT_USER_UPLOAD ->
                arrayOf(Restring.getString(activity, R.string.select_a_file),
                        Restring.getString(activity, R.string.pick_from_camera),
                        Restring.getString(activity, R.string.pick_from_gallary))

            Constants.StripeDocumentType.PCI_DOCUMENT -> {
                addDocument()
                return
            }

            Constants.StripeDocumentType.IDENTITY_DOCUMENT,
            Constants.StripeDocumentType.CUSTOMER_SIGNATURE,
            Constants.StripeDocumentType.BUSINESS_LOGO ->
                arrayOf(Restring.getString(activity, R.string.pick_from_camera),
                        Restring.getString(activity, R.string.pick_from_gallary))
        }

        builder.setItems(items) { dialog, which ->
            listener.isAdditionalDocSelected(isAdditionalDoc)
            // PCI_DOCUMENT returns before the dialog is shown, so no item is handled for it here.
            when (documentType) {
                Constants.StripeDocumentType.DISPUTE_EVIDENCE,
                Constants.StripeDocumentType.TAX_DOCUMENT_USER_UPLOAD -> when (which) {
                    0 -> addDocument()
                    1 -> imageUtils!!.startCamera()
                    2 -> imageUtils!!.openGallery()
                }
                Constants.StripeDocumentType.IDENTITY_DOCUMENT,
                Constants.StripeDocumentType.CUSTOMER_SIGNATURE,
                Constants.StripeDocumentType.BUSINESS_LOGO ->
                    if (which == 0)
                        imageUtils!!.startCamera()
                    else
                        imageUtils!!.openGallery()
                else -> {
                }
            }
        }
        builder.show()
    }

    private fun addDocument() {
        // Opens the system content chooser for any MIME type, limited to one file. The result goes
        // to the activity under OPEN_DOCUMENT_PICKER, not back to this class.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        activity.startActivityForResult(intent, Codes.Request.OPEN_DOCUMENT_PICKER)
    }


    /**
     * Switches the block to its filled state and, inside StripeActivity, forwards the path through
     * updateDocument. JPEG, progressive JPEG and PNG are loaded from the path as a rounded image.
     * Other listed types get a fixed icon as background, unlisted types get the placeholder, and a
     * null mimeType leaves the preview empty.
     */
    fun uploadCustomFieldDocument(documentPath: String, mimeType: String?) {
        rlDocumentParent.visibility = View.VISIBLE
        tvRequired.visibility = View.GONE
        rlAddDocument.visibility = View.GONE
        when (activity) {
            is StripeActivity -> listener.updateDocument(documentPath, isAdditionalDoc)
        }
        rlProgress.visibility = View.GONE
        // Clears the previous image before the new preview is chosen.
        imgSnapshot.setImageDrawable(null)
        if (mimeType != null) {
            when (mimeType) {
                "image/jpeg" -> PicassoUtils.loadRoundedImage(documentPath, imgSnapshot)
                "image/pjpeg" -> PicassoUtils.loadRoundedImage(documentPath, imgSnapshot)
                "image/gif" -> imgSnapshot.setBackgroundResource(R.drawable.ic_gif)
                "image/png" -> PicassoUtils.loadRoundedImage(documentPath, imgSnapshot)
                "application/msword" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_doc)
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_docx)
                "application/vnd.ms-excel" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xls)
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xlsx)
                "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pptx)
                "text/csv" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_csv)
                "text/plain" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_txt)
                "text/comma-separated-values" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_csv)
                "application/pdf" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pdf)
                else -> imgSnapshot.setBackgroundResource(R.mipmap.image_placeholder)
            }
        }
    }

    /**
     * Returns this object, not the inflated layout. render is what returns the view.
     */
    override fun getView(): Any {
        return this
    }
}
