/*
 * Lets the user record a coupon by scanning or typing its code, then entering a title, description
 * and points, and stores it through DbHelper unless a coupon with the same code already exists.
 * Below the form it lists up to 50 coupons from the database. recentList is shared by reference
 * with SimpleCouponAdapter, so refreshRecent refills that same list and then notifies the adapter.
 * Saving, deleting and the first display all call refreshRecent, which keeps the list in step with
 * the database.
 */
package com.dorrato.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorrato.R
import com.dorrato.data.Coupon
import com.dorrato.data.DbHelper

class ImportActivity : AppCompatActivity() {

    private lateinit var db: DbHelper
    private lateinit var etCode: EditText
    private lateinit var etTitle: EditText
    private lateinit var etDesc: EditText
    private lateinit var etPoints: EditText
    private lateinit var rvRecent: RecyclerView
    private val recentList = mutableListOf<Coupon>()
    private lateinit var recentAdapter: SimpleCouponAdapter

    /**
     * Registered in a property initializer so it exists before the activity starts, which the
     * AndroidX result API requires. Only a RESULT_OK reply with a non-empty "result_code" extra
     * fills the code field and moves focus to the title. Any other reply leaves the form
     * unchanged.
     */
    private val scanLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val code = result.data?.getStringExtra("result_code")
            if (!code.isNullOrEmpty()) {
                etCode.setText(code)
                etTitle.requestFocus()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import)

        db       = DbHelper(this)
        etCode   = findViewById(R.id.etCode)
        etTitle  = findViewById(R.id.etTitle)
        etDesc   = findViewById(R.id.etDesc)
        etPoints = findViewById(R.id.etPoints)
        rvRecent = findViewById(R.id.rvRecent)

        rvRecent.layoutManager = LinearLayoutManager(this)
        // The callback deletes the coupon first and then reloads, so the list never shows a row
        // that is already gone from the database.
        recentAdapter = SimpleCouponAdapter(recentList) { c ->
            db.deleteCoupon(c.id); refreshRecent()
            Toast.makeText(this, "已删除「${c.title}」", Toast.LENGTH_SHORT).show()
        }
        rvRecent.adapter = recentAdapter

        findViewById<Button>(R.id.btnScan).setOnClickListener {
            val intent = Intent(this, ScanActivity::class.java)
            // Tells ScanActivity it was opened for import; the code comes back through
            // scanLauncher.
            intent.putExtra("mode", "IMPORT")
            scanLauncher.launch(intent)
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener { saveCoupon() }
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        refreshRecent()
    }

    private fun saveCoupon() {
        val code   = etCode.text.toString().trim()
        val title  = etTitle.text.toString().trim()
        val desc   = etDesc.text.toString().trim()
        // Blank or non-numeric input becomes 0, so "12a" gives 0 and " 30 " gives 30. A value such
        // as "-5" still parses to -5.
        val price  = etPoints.text.toString().trim().toIntOrNull() ?: 0

        // The code is checked before the title, so only the first missing field is reported.
        if (code.isEmpty()) { Toast.makeText(this, "请扫码或输入券码", Toast.LENGTH_SHORT).show(); return }
        if (title.isEmpty()) { Toast.makeText(this, "请输入券名称", Toast.LENGTH_SHORT).show(); return }

        // Duplicates are matched on the trimmed code, and a match stops the save and names the
        // existing coupon.
        val existing = db.findCouponByCode(code)
        if (existing != null) {
            Toast.makeText(this, "此券码已存在：${existing.title}", Toast.LENGTH_LONG).show()
            return
        }

        val id = db.addCoupon(code, title, desc, price)
        // Only a positive id counts as success. On failure the inputs are kept so the user can
        // retry.
        if (id > 0) {
            Toast.makeText(this, "录入成功！", Toast.LENGTH_SHORT).show()
            etCode.text.clear(); etTitle.text.clear(); etDesc.text.clear(); etPoints.text.clear()
            refreshRecent()
        } else Toast.makeText(this, "录入失败", Toast.LENGTH_SHORT).show()
    }

    private fun refreshRecent() {
        recentList.clear()
        // Keeps the first 50 coupons in the order getAllCoupons returns them, or fewer if fewer
        // exist.
        recentList.addAll(db.getAllCoupons().take(50))
        recentAdapter.notifyDataSetChanged()
    }
}
