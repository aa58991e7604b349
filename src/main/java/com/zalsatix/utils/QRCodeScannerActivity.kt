/*
 * This screen scans QR codes only and returns the decoded text, or a cancel message, to its caller
 * in the QR_RESULT extra. The scanner view is built in onCreate. The camera runs between onResume
 * and onPause only once the camera permission no longer needs asking. If it does need asking, a
 * request goes out, and its outcome is passed to RuntimePermissionsUtil with this activity as the
 * PermissionActions receiver. From there, permissionGranted starts scanning, permissionDenied asks
 * again from a dialog, and permissionBlocked sends the user to the app settings.
 */
package com.zalsatix.utils

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.zalsatix.eventbrowser.R
import com.zalsatix.eventbrowser.utils.RuntimePermissionsUtil
import me.dm7.barcodescanner.zxing.ZXingScannerView

class QRCodeScannerActivity : AppCompatActivity(), ZXingScannerView.ResultHandler,
    RuntimePermissionsUtil.PermissionActions {
    private var scannerView: ZXingScannerView? = null
    private var buttonCancelScan: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_scanner)

        val frame = findViewById<ViewGroup>(R.id.content_frame)

        scannerView = ZXingScannerView(this)

        // Limiting the formats to QR_CODE keeps other barcode types from being decoded.
        scannerView?.setFormats(ArrayList(mutableListOf(BarcodeFormat.QR_CODE)))
        frame!!.addView(scannerView)
        buttonCancelScan = findViewById(R.id.button_cancelScan)

        buttonCancelScan?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                // Both this button and back report RESULT_CANCELED with the same text in
                // QR_RESULT. Callers must check the result code, not the extra, to tell a scan
                // from a cancel.
                sendResult(Activity.RESULT_CANCELED, "Scanning code cancelled.")
                finish()
            }
        })
        if (RuntimePermissionsUtil.shouldAskPermission(this, Manifest.permission.CAMERA)) {
            askCameraPermission()
        }
    }

    private fun sendResult(resultResponse: Int, resultMessage: String) {
        Log.v("avocado", resultMessage)
        // The launching intent is reused as the result intent, so any extras the caller sent come
        // back alongside QR_RESULT.
        intent.putExtra(QR_RESULT, resultMessage)
        setResult(resultResponse, intent)
    }

    override fun onResume() {
        super.onResume()

        // The camera only starts here when the permission is already held. Otherwise starting
        // waits for permissionGranted.
        if (!RuntimePermissionsUtil.shouldAskPermission(this, Manifest.permission.CAMERA)) {
            startCameraForScanning()
        }
    }

    private fun askCameraPermission() {
        RuntimePermissionsUtil.askPermission(this, Manifest.permission.CAMERA, QR_CAMERA_PERMISSION)
    }

    private fun startCameraForScanning() {
        scannerView?.setResultHandler(this)
        scannerView?.startCamera()
    }

    override fun onPause() {
        super.onPause()

        // This uses the same check as onResume, so stopCamera is only called when the camera could
        // have been started.
        if (!RuntimePermissionsUtil.shouldAskPermission(this, Manifest.permission.CAMERA)) {
            scannerView?.stopCamera()
        }
    }

    override fun handleResult(result: Result?) {
        run {

            // A null result or null text sets no result but still finishes. The caller then gets
            // the default RESULT_CANCELED with no QR_RESULT.
            if (result != null) {
                result.text?.let { sendResult(Activity.RESULT_OK, it) }
            }
        }
        finish()
    }

    override fun onBackPressed() {
        sendResult(Activity.RESULT_CANCELED, "Scanning code cancelled.")
        super.onBackPressed()
    }

    override fun permissionGranted(requestCode: Int) {
        if (requestCode == QR_CAMERA_PERMISSION) {
            startCameraForScanning()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only permissions[0] is checked; this screen requests a single permission, the camera.
        // An interrupted request gives empty arrays and counts as cancelled.
        if (permissions.isEmpty()) {
            return
        }
        RuntimePermissionsUtil.receivedPermissionResult(this, QR_CAMERA_PERMISSION, permissions[0], this)
    }

    override fun permissionDenied(requestCode: Int) {
        if (requestCode == QR_CAMERA_PERMISSION) {
            // The dialog cannot be cancelled, and its only button requests the permission again.
            // The user cannot leave the dialog without being asked once more.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.permissionRequired))
                .setMessage(getString(R.string.cameraPermissionRequired))
                .setPositiveButton(R.string.ok, object :DialogInterface.OnClickListener{
                    override fun onClick(di: DialogInterface, i: Int) {
                        askCameraPermission()
                        di.dismiss()
                    }
                })
                .setCancelable(false)
                .create().show()
        }
    }

    /**
     * Unlike permissionDenied, this ignores requestCode. Its button opens this app's settings
     * screen through IliHelperMethods.
     */
    override fun permissionBlocked(requestCode: Int) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.permissionRequired))
            .setMessage(getString(R.string.cameraPermissionRequired))
            .setPositiveButton(R.string.ok, object :DialogInterface.OnClickListener{
                override fun onClick(di: DialogInterface, i: Int) {
                    IliHelperMethods.goToThisAppSettings(this@QRCodeScannerActivity)
                    di.dismiss()
                }
            })
            .setCancelable(false)
            .create().show()
    }

    companion object {
        const val QR_RESULT = "qrResult"
        /**
         * This request code ties the permission callbacks to this screen's camera request. Only
         * the granted and denied paths check it.
         */
        private const val QR_CAMERA_PERMISSION = 357
    }
}
