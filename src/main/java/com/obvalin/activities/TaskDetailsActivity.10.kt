/*
 * Routes results returned to the task details screen from other activities to the matching task
 * update, keyed by request code. Most branches read a payload from the result intent, such as a
 * custom field, a barcode scan, image URIs or a document URI. They hand it either to currentTask
 * or to a custom field view obtained through a getter, then store the task back with
 * appManager.setCurrentTask. The fields currentTask, lastTask, barcodeReason and
 * barcodeRequestCode are shared state that other code sets before the matching result arrives. For
 * example, barcodeRequestCode decides where a scan result that reaches the else branch goes.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DocumentUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * The activity implements the map, click, signature, seek bar, media completion, custom view,
 * popup menu and location listener interfaces, so all of those callbacks are delivered to this one
 * instance.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
		SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {
	val TAG : String = TaskDetailsActivity::class.java.simpleName
    private var scanBarCodeIVAtDelivery: AppCompatImageView? = null
    private var tvBarcodeRequiredAtDelivery: TextView? = null
    companion object {
	}


	/**
	 * Read only in the else branch of onActivityResult: 525 sends a scan to the custom field
	 * barcode view and 523 sends it to addBarcode; with any other value a scan result arriving
	 * there is dropped.
	 */
	private var barcodeRequestCode: Int = 0
	/**
	 * Passed to changeTaskStatus after a delivery barcode matches in the 555 branch, and reset to
	 * an empty string after every successful match in 555 or 556.
	 */
	private var barcodeReason: String? = null
	/**
	 * When a 535 result arrives and this is non-null, its customer rating is overwritten from the
	 * result and saved through RealmOperations.
	 */
	private var lastTask: Task? = null
	private var llScanBarCodeAtDelivery: LinearLayout? = null
	/**
	 * Set from the 531 result; a missing "is_task_editable" extra counts as editable, which also
	 * dismisses the snackbar.
	 */
	private var isTaskEditable: Boolean = false
	var currentTask: Task? = null
	/**
	 * Set to true by the 551 result just before performBackAction is called.
	 */
	var taskDeleted = false

	/**
	 * Created lazily in the 515 branch the first time a gallery image result arrives.
	 */
	var imageUtils: ImageUtils? = null

	/**
	 * Only RESULT_OK results are dispatched by request code, and several branches dereference data
	 * with !!, so they expect a non-null result intent.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		Log.e(TAG, "onActivityResult")
		if (resultCode == Activity.RESULT_OK) {
			when (requestCode) {
				531 -> {//Job edited
					isTaskEditable = data!!.getBooleanExtra("is_task_editable", true)
					// The task is reloaded by the returned job id so that render draws the edited
					// version instead of the stale one.
					currentTask = appManager.getCurrentTask(this, data.getStringExtra("job_id"))
					if (isTaskEditable) {
						dismissSnackbar()
					}
					render()
				}

				535//show next trip
				-> {
					val extras = data!!.extras
					if (extras != null) {
						// A missing boolean reads as false, so the screen goes back through
						// performBackAction unless the next task is flagged available and
						// currentTask is set.
						val isNextTaskAvailable = extras.getBoolean("is_next_task_available")
						if (lastTask != null) {
							// Bundle.getFloat returns 0 when "customer_rating" is absent, so the
							// stored rating then becomes 0.
							lastTask?.customerRating = extras.getFloat("customer_rating")
							RealmOperations.updateTaskIfExist(this, lastTask)
						}
						if (currentTask != null && isNextTaskAvailable) {
							openNextJob(currentTask!!)
						} else {
							performBackAction(false)
						}
					}
				}

				533//show next trip
				-> {
					// Only whether extras exist matters here; their contents are never read.
					if (data!!.extras != null) {
						if (currentTask != null) {
							openNextJob(currentTask!!)
						} else {
							performBackAction(false)
						}
					} else {
						performBackAction(false)
					}
				}
				551 -> {
					taskDeleted = true
					performBackAction(false)
				}
				514 -> {//Click image camera
					compressAndSaveImageBitmap()
					appManager.logFirebaseEvent("task_detail_add_image_camera")
				}

				521//Custom field received
				-> {
					// The label is the matching key: the first task field whose label equals the
					// returned one is replaced, and the loop breaks, so a later field with the
					// same label keeps its old value.
					val customField = data?.getParcelableExtra<CustomField>(CustomField::class.java.name)!!
					if (currentTask != null) {
						Log.e(TAG, "CustomField Received: $customField")
						for (index in currentTask!!.fields.custom_field.indices) {
							val customField1 = currentTask!!.fields.custom_field[index]
							if (customField1.label == customField.label) {
								// The stored field's listener is copied onto the returned field
								// and reflect is called with it, but only when the returned field
								// already carries a listener.
								if (customField.listener != null) {
									customField.listener = customField1.listener
									customField.listener.reflect(customField)
								}
								currentTask!!.fields.custom_field[index] = customField
								Log.e(TAG, "CustomField Changed")
								break
							}
						}
						// After the task list is updated, the checklist view is refreshed with the
						// same field and the task is stored on appManager.
						val customFieldRadioLevel = getCustomFieldChecklist()
						customFieldRadioLevel?.updateCustomField(customField)
						appManager.setCurrentTask(currentTask)
					}
				}

				517//Custom field received
				-> {
					val customField = data?.getParcelableExtra<CustomField>(CustomField::class.java.name)!!
					if (currentTask != null) {
						Log.e(TAG, "CustomField Received: $customField")
						for (index in currentTask!!.fields.custom_field.indices) {
							val customField1 = currentTask!!.fields.custom_field[index]
							if (customField1.label == customField.label) {
								// This matches 521 except that an exception while rebinding the
								// listener is caught; the replacement is then skipped, but the
								// loop still stops at the first matching label.
								try {
									if (customField.listener != null) {
										customField.listener = customField1.listener
										customField.listener.reflect(customField)
									}
									currentTask!!.fields.custom_field[index] = customField
									Log.e(TAG, "CustomField Changed")
								} catch (e: Exception) {
									e.printStackTrace()
								}
								break
							}
						}
						val customFieldRadioLevel = getCustomFieldChecklist()
						customFieldRadioLevel?.updateCustomField(customField)
						appManager.setCurrentTask(currentTask)
					}
				}

				562//Custom field signature received
				-> {
					val customField = data?.getParcelableExtra<CustomField>(CustomField::class.java.name)!!
					Log.e(TAG, "CustomField Received: $customField")
					for (index in currentTask!!.fields.custom_field.indices) {
						val customField1 = currentTask!!.fields.custom_field.get(index)
						if (customField1.label == customField.label) {
							try {
								// Unlike 521, the listener is copied and reflect is called without
								// a null check on the returned field's listener, and any exception
								// leaves the old field in place.
								customField.listener = customField1.listener
								customField.listener.reflect(customField)
								currentTask!!.fields.custom_field.set(index, customField)
								Log.e(TAG, "CustomField Changed")
							} catch (e: Exception) {
								e.printStackTrace()
							}
							break
						}
					}
					val customFieldSignature = getCustomFieldSignature()
					customFieldSignature?.updateCustomField(customField)
					appManager.setCurrentTask(currentTask)
				}

				513 -> {
					//multiple image selected from gallery
					var mClipData: ClipData?
					val customFieltImageView = getCustomFieldImageView()
					if (customFieltImageView != null) {
						showLoading("")
						try {
							// A single picked image arrives in data.data. It is wrapped in a
							// ClipData so that getUrisFromClipData serves both single and multiple
							// selections.
							if (data!!.data != null) {
								mClipData = ClipData.newUri(contentResolver, "CustomImageFieldItem", data.data)
								val uris = ImageUtils.getUrisFromClipData(mClipData)
								customFieltImageView.updateMultipleImages(uris)
							} else if (data.clipData != null) {
								mClipData = data.clipData
								// Multi-select is capped at five: with 6 items the loader is
								// hidden, a snackbar naming 5 is shown, and no image is added.
								if (mClipData!!.itemCount > 5) {
									hideLoading()
									Utils.snackBar(this, resources.getString(R.string.you_can_select_only_a_maximum_of_max_images, 5), 0)
									return
								}
								mClipData = data.clipData

								val uris = ImageUtils.getUrisFromClipData(mClipData!!)

								customFieltImageView.updateMultipleImages(uris)
							}
						} catch (e: Exception) {
							e.printStackTrace()
							hideLoading()
							Utils.snackBar(this,
									Restring.getString(this, R.string.could_not_read_from_source_text) + " , " + Restring.getString(this,
											R.string.please_try_again_later), 0)
						}
					}

				}
				// Delegates the photo just taken by the camera to the custom field image view for
				// compression and saving.
				512 -> getCustomFieldImageView()?.compressAndSaveImageBitmap()

				554 -> {
					//barcode received
					val scanResult = IntentIntegrator.parseActivityResult(resultCode, data)

					// A scan with null contents leaves the verify-barcode field unchanged.
					if (scanResult != null && scanResult.contents != null) {
						val customFieldVerifyBarCode = getCustomFieldVerifyBarcode()
						customFieldVerifyBarCode?.verifyBarCodeAndUpdate(scanResult.contents)
					}
				}

				555 -> {
					//barcode received
					val result = IntentIntegrator.parseActivityResult(resultCode, data)
					if (result != null) {
						if (result.contents != null) {
							// Both sides are compared ignoring case, after the scan is trimmed of
							// characters up to and including space, so a scan of " abc12\n"
							// matches a task barcode "ABC12".
							if (currentTask!!.barcode.equals(result.contents.trim { it <= ' ' }, ignoreCase = true)) {
								currentTask!!.barcodeVerified = 1
								tvBarcodeRequiredAtDelivery!!.visibility = View.GONE
								scanBarCodeIVAtDelivery!!.visibility = View.GONE
								llScanBarCodeAtDelivery!!.visibility = View.VISIBLE
								// On a match the task is marked verified, the required label and
								// scan icon are hidden, the confirmation row is shown, and the
								// status change continues with the saved reason. A mismatch or an
								// empty scan resets the sliders instead.
								changeTaskStatus(true, barcodeReason, false)
								barcodeReason = ""
							} else {
								resetSliders()
								Utils.snackBar(this, R.string.invalid_barcode)
							}

						} else {
							resetSliders()
						}
					}
				}

				556 -> {
					//barcode received
					val result = IntentIntegrator.parseActivityResult(resultCode, data)
					// This is the same check as 555 but it only marks the barcode verified; it
					// neither changes the task status nor resets the sliders.
					if (result != null && result.contents != null) {
						if (currentTask!!.barcode.equals(result.contents.trim { it <= ' ' }, ignoreCase = true)) {
							currentTask!!.barcodeVerified = 1
							tvBarcodeRequiredAtDelivery!!.visibility = View.GONE
							scanBarCodeIVAtDelivery?.visibility = View.GONE
							llScanBarCodeAtDelivery!!.visibility = View.VISIBLE
							barcodeReason = ""
						} else {
							Utils.snackBar(this, R.string.invalid_barcode)
						}
					}
				}

				515//custom field image received from gallery
				-> try {
					if (imageUtils == null) {
						imageUtils = ImageUtils(this)
					}
					ProgressDialog.show(this)
					Handler().post(GalleryImageRunnable(this, data))
					appManager.logFirebaseEvent("task_detail_add_image_gallery")
				} catch (e: Exception) {
					e.printStackTrace()
					ProgressDialog.dismiss()
					Utils.snackBar(this, Restring.getString(this, R.string.problem_in_fetching_image), 0)
				}

				546 -> {
					val selectedFileUri = data!!.data
					// The file path is resolved on a background thread in doInBackground, with the
					// progress dialog shown before the work and dismissed in onPostExecute.
					object : AsyncTask<Uri?, Int, String?>() {
						override fun onPreExecute() {
							ProgressDialog.show(this@TaskDetailsActivity)
						}

						override fun doInBackground(vararg params: Uri?): String? {
							return DocumentUtils.getFilePath(this@TaskDetailsActivity, params[0])
						}

						override fun onPostExecute(path: String?) {
							ProgressDialog.dismiss()
							// Accepted types are PDF, CSV, Word, PowerPoint and Excel (both the
							// legacy and the OpenXML formats) and plain text. An empty path, an
							// unknown type or any other type shows the unsupported-document alert,
							// and nothing is uploaded.
							if (!Utils.isEmpty(path) && Utils.getMimeType(path!!) != null) {
								if (Utils.getMimeType(path) != "application/pdf" &&
										Utils.getMimeType(path) != "text/csv" &&
										Utils.getMimeType(path) != "text/comma-separated-values" &&
										Utils.getMimeType(path) != "application/msword" &&
										Utils.getMimeType(path) != "application/vnd.openxmlformats-officedocument.wordprocessingml.document" &&
										Utils.getMimeType(path) != "application/vnd.ms-powerpoint" &&
										Utils.getMimeType(path) != "application/vnd.openxmlformats-officedocument.presentationml.presentation" &&
										Utils.getMimeType(path) != "application/vnd.ms-excel" &&
										Utils.getMimeType(path) != "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" &&
										Utils.getMimeType(path) != "text/plain"
								) {
									AlertDialog.Builder(this@TaskDetailsActivity)
											.message(Restring.getString(this@TaskDetailsActivity, R.string.unsupported_documented_added))
											.button(R.string.ok_text)
											.listener(object : AlertDialog.Listener {
												override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
												}
											}).build()
											.show()
									return
								}
								val customfieldDocumentView = getCustomFieldDocumentView()
								// The "captions" extra from the same result intent is uploaded
								// together with the resolved path.
								customfieldDocumentView?.uploadCustomFieldDocument(path, data.getStringExtra("captions"))
								return
							}
							// Empty path or unknown mime type
							AlertDialog.Builder(this@TaskDetailsActivity)
									.message(Restring.getString(this@TaskDetailsActivity, R.string.unsupported_documented_added))
									.button(R.string.ok_text)
									.listener(object : AlertDialog.Listener {
										override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
										}
									}).build()
									.show()
						}
					}.execute(selectedFileUri)
				}

				541 -> {
					val customFieldImageView = getCustomFieldImageView()
					customFieldImageView?.uploadMultipleImages(data?.getParcelableArrayListExtra<ImageListItem>("image_list_items"))
				}
				538 -> {
					val imageList = data!!.getParcelableArrayListExtra<ImageListItem>("image_list_items")!!
					// Only the first returned item's URL and caption are sent to the server.
					val imageUrl = imageList[0].imageUrl
					val imageCaption = imageList[0].caption
					sendImageToServer(imageUrl, imageCaption)
				}

				else -> {
					//barcode received
					val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
					if (scanResult != null && scanResult.contents != null) {
						when (barcodeRequestCode) {
							525 -> {
								val customFieldBarCode = getCustomFieldBarcode()
								customFieldBarCode?.addBarcode(scanResult.contents)
							}

							523 -> addBarcode(scanResult.contents)

						}
					}
				}
			}
		} else {
			// Code 527 is checked only for results other than RESULT_OK. Settings.canDrawOverlays
			// exists from API 23 (M) onward, which is why the version is checked first.
			if (requestCode == 527) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Settings.canDrawOverlays(this)
				}
			}
		}
	}
}
