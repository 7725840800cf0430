/*
 * Lets a chosen user spend points on pool coupons they can afford. currentUserId starts at -1,
 * meaning no user is chosen. onResume reloads the users and then the data, and a spinner selection
 * sets currentUserId and refreshes. refreshData fills RedeemAdapter. Its click callback leads to
 * tryRedeem, which re-checks the balance and, after the user confirms, updates points, assigns the
 * coupon and writes a log entry.
 */
package com.dorrato.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorrato.R
import com.dorrato.data.Coupon
import com.dorrato.data.DbHelper
import com.dorrato.data.User

class RedeemActivity : AppCompatActivity() {

    private lateinit var db: DbHelper
    private lateinit var rvRedeem: RecyclerView
    private lateinit var adapter: RedeemAdapter
    private lateinit var tvPoints: TextView
    private lateinit var userSpinner: Spinner
    /**
     * Any value of 0 or below means no user is chosen. refreshUsers and refreshData only act on
     * ids above 0.
     */
    private var currentUserId: Long = -1
    private var users = listOf<User>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem)

        db = DbHelper(this)
        userSpinner = findViewById(R.id.userSpinner)
        tvPoints = findViewById(R.id.tvPoints)
        rvRedeem = findViewById(R.id.rvRedeem)
        rvRedeem.layoutManager = LinearLayoutManager(this)
        adapter = RedeemAdapter(mutableListOf(), 0) { coupon -> tryRedeem(coupon) }
        rvRedeem.adapter = adapter

        userSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                // Ignores positions beyond the loaded users list.
                if (pos < users.size) {
                    currentUserId = users[pos].id
                    refreshData()
                }
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Users are loaded first so the previous selection can be restored before refreshData
        // reads currentUserId.
        refreshUsers()
        refreshData()
    }

    private fun refreshUsers() {
        users = db.getUsers()
        val names = users.map { it.name }
        val sa = ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
        sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        userSpinner.adapter = sa
        // Reselects the previously chosen user after the adapter is replaced. If that user no
        // longer exists, the spinner keeps its default position.
        if (currentUserId > 0) {
            val idx = users.indexOfFirst { it.id == currentUserId }
            if (idx >= 0) userSpinner.setSelection(idx)
        }
    }

    private fun refreshData() {
        if (currentUserId > 0) {
            // Points are read fresh from the database on each refresh rather than kept in a field.
            val user = db.getUser(currentUserId)
            if (user != null) {
                tvPoints.text = "当前积分：${user.points}"
                // Shows only coupons with a positive cost within the balance. For example, a user
                // with 50 points sees coupons costing 1 to 50, and coupons costing 0 or 60 are
                // hidden.
                val pool = db.getPoolCoupons().filter { it.pointsCost > 0 && it.pointsCost <= user.points }
                adapter.updateData(pool, user.points)
            } else {
                tvPoints.text = "当前积分：0"
                adapter.updateData(emptyList(), 0)
            }
        } else {
            tvPoints.text = "当前积分：0"
            adapter.updateData(emptyList(), 0)
        }
    }

    private fun tryRedeem(coupon: Coupon) {
        // The user is re-read here, so the check uses the stored balance rather than the one last
        // shown.
        val user = db.getUser(currentUserId)
        if (user == null) {
            Toast.makeText(this, "用户信息异常", Toast.LENGTH_SHORT).show()
            return
        }
        if (user.points < coupon.pointsCost) {
            Toast.makeText(this, "积分不足", Toast.LENGTH_SHORT).show()
            return
        }

        // Nothing changes until the positive button is pressed. The message and the later point
        // deduction both use the user snapshot taken above.
        AlertDialog.Builder(this)
            .setTitle("确认兑换")
            .setMessage("花费 ${coupon.pointsCost} 积分兑换「${coupon.title}」？\n\n当前积分：${user.points}")
            .setPositiveButton("兑换") { _, _ ->
                // Spend points and assign coupon
                db.updateUser(user.copy(points = user.points - coupon.pointsCost))
                db.assignCouponToUser(coupon.id, user.id)
                db.addLog(user.id, user.name, coupon.id, coupon.title, "REDEEM")
                Toast.makeText(this, "兑换成功！券已到账户", Toast.LENGTH_SHORT).show()
                // Re-reads the balance and the pool so the new points and coupon list appear.
                refreshData()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
