/*
 * Barcode capture screen that combines the journeyapps CaptureManager camera decoding with a
 * manual-entry field. The CaptureManager is configured from the launch intent and saved state,
 * then starts decoding. It receives each resume, pause, destroy and save callback, so the camera
 * follows the activity lifecycle. A typed code is returned under "SCAN_RESULT" when Done is
 * pressed. Close and system back return RESULT_OK with an empty intent, so callers must check for
 * that key rather than the result code.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.utility.Utils

class CustomScannerActivity : Activity(), View.OnClickListener,TextWatcher {
    private lateinit var barcodeScannerView: DecoratedBarcodeView
    private lateinit var etBarcode: EditText
    private lateinit var btnDone: Button
    /**
     * This stays null only before onCreate assigns it, and the lifecycle forwards guard against
     * that.
     */
    private var capture: CaptureManager? = null
    private val iDone = R.id.btnDone
    private val iClose = R.id.llClose
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_scanner)
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner)
        etBarcode = findViewById(R.id.etBarcode)
        etBarcode.addTextChangedListener(this)
        btnDone = findViewById(iDone)
        etBarcode.setHint(Restring.getString(this, R.string.enter_manually_here))
        btnDone.text= Restring.getString(this, R.string.ok_text)
        capture = CaptureManager(this, barcodeScannerView)
        // Configuration from the intent and saved state has to happen before decode starts, so
        // restored settings apply to the first scan.
        capture!!.initializeFromIntent(intent, savedInstanceState)
        capture!!.decode()
        Utils.setOnClickListener(this, findViewById(iClose), btnDone)
    }

    override fun onResume() {
        super.onResume()
        if (capture != null) capture!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (capture != null) capture!!.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (capture != null) capture!!.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture?.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The scanner view sees key presses first, and only keys it does not handle fall through
        // to default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == iClose) {
            performBackAction()
        } else if (id == iDone) {
            val intent = Intent()
            val bundle = Bundle()
            // The manual text is returned as typed, with no trimming or validation. Done is only
            // visible while the field is non-empty.
            bundle.putString("SCAN_RESULT", etBarcode.text.toString())
            intent.putExtras(bundle)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * method to perform back action
     */
    private fun performBackAction() {
        // RESULT_OK is used even for cancelling. The empty intent is what tells callers that no
        // code was chosen.
        setResult(RESULT_OK, Intent())
        finish()
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        //empty Overridden method of TextWatcher
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        //empty Overridden method of TextWatcher
    }

    override fun afterTextChanged(editable: Editable) {
        // Visibility tracks the field after every edit: typing "A" shows Done, and deleting it
        // hides Done again.
        btnDone.visibility = if (editable.toString().isEmpty()) View.GONE else View.VISIBLE
    }
}
