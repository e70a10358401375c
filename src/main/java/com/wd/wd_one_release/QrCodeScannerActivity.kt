/*
 * Runs a camera barcode view that stops at the first code it decodes, hands the text back to the
 * caller as the activity's result, and closes.
 */
package com.wd.wd_one_release

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Scans the QR code on the dispenser with the camera and returns its text in the "code" extra.
 */
class QrCodeScannerActivity : AppCompatActivity() {
    private lateinit var barcodeView: DecoratedBarcodeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_scanner)
        barcodeView = findViewById(R.id.barcode_view)
        // decodeSingle delivers one result and then stops decoding, so the first code read ends
        // the screen.
        barcodeView.decodeSingle(BarcodeCallback { result ->
            setResult(Activity.RESULT_OK, Intent().putExtra("code", result.text))
            finish()
        })
    }

    override fun onResume() {
        super.onResume()
        // The camera runs only between resume and pause, so it is released whenever the screen
        // leaves the foreground.
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }
}
