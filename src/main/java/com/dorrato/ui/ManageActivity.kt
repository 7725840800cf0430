/*
 * Shows every coupon from DbHelper in a list that a spinner narrows by state. onCreate wires the
 * views and gives a CouponAdapter the shared allCoupons list, false and a no-op callback. Both a
 * spinner selection and onResume call refreshData, which reloads from the database and rebuilds
 * that shared list in place.
 */
package com.dorrato.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorrato.R
import com.dorrato.data.Coupon
import com.dorrato.data.CouponState
import com.dorrato.data.DbHelper

class ManageActivity : AppCompatActivity() {

    private lateinit var db: DbHelper
    private lateinit var rvAll: RecyclerView
    private lateinit var adapter: CouponAdapter
    private lateinit var spinner: Spinner
    /**
     * This is the list instance passed to CouponAdapter, so refreshData clears and refills it
     * rather than replacing it, then notifies the adapter.
     */
    private val allCoupons = mutableListOf<Coupon>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage)

        db = DbHelper(this)
        spinner = findViewById(R.id.filterSpinner)
        rvAll = findViewById(R.id.rvAll)
        rvAll.layoutManager = LinearLayoutManager(this)

        adapter = CouponAdapter(allCoupons, false) {}
        rvAll.adapter = adapter

        // Each spinner position is the filter code that refreshData switches on: 0 shows all, 1
        // POOL, 2 MINE and 3 USED. Reordering these labels changes which state each one selects.
        val items = arrayOf("全部", "奖池中", "待使用", "已使用")
        val sa = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = sa

        spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                refreshData(pos)
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the screen returns, using the current spinner position, so changes
        // made on other screens show up here. If nothing is selected the position is -1, which
        // falls into the else branch and shows all coupons.
        refreshData(spinner.selectedItemPosition)
    }

    private fun refreshData(filter: Int) {
        // Every coupon is read on each call and filtered in memory. Any filter value other than 1
        // to 3 keeps the full list.
        val raw = db.getAllCoupons()
        allCoupons.clear()
        when (filter) {
            1 -> allCoupons.addAll(raw.filter { it.state == CouponState.POOL })
            2 -> allCoupons.addAll(raw.filter { it.state == CouponState.MINE })
            3 -> allCoupons.addAll(raw.filter { it.state == CouponState.USED })
            else -> allCoupons.addAll(raw)
        }
        adapter.notifyDataSetChanged()
    }
}
