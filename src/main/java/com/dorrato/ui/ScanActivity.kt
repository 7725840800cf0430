package com.dorrato.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dorrato.R
import com.journeyapps.barcodescanner.BarcodeView

/**
 * Started with extra mode IMPORT or VERIFY; a decoded or typed code ends it with RESULT_OK and the
 * extra result_code.
 */
class ScanActivity : AppCompatActivity() {

    private lateinit var barcodeView: BarcodeView

    // onResume, which follows the answer, starts the camera once it is granted.
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        barcodeView = findViewById(R.id.previewView)
        findViewById<TextView>(R.id.hintText).text =
            if (intent.getStringExtra("mode") == "VERIFY") "扫描要使用的券码" else "扫描要录入的券码"
        barcodeView.decodeSingle { result -> finishWithCode(result.text) }
        findViewById<Button>(R.id.btnManual).setOnClickListener { showManualDialog() }

        if (!hasCameraPermission()) cameraPermission.launch(Manifest.permission.CAMERA)
    }

    override fun onResume() { super.onResume(); if (hasCameraPermission()) barcodeView.resume() }

    override fun onPause() { super.onPause(); barcodeView.pause() }

    private fun hasCameraPermission() = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun showManualDialog() {
        val input = EditText(this)
        input.hint = "券码"
        AlertDialog.Builder(this).setTitle("手动输入券码").setView(input)
            .setPositiveButton("确定") { _, _ ->
                // An empty code is not returned; the scan screen stays open.
                val code = input.text.toString().trim()
                if (code.isNotEmpty()) finishWithCode(code)
            }.setNegativeButton("取消", null).show()
    }

    private fun finishWithCode(code: String) {
        setResult(RESULT_OK, Intent().putExtra("result_code", code))
        finish()
    }
}
