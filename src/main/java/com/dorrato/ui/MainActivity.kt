/*
 * Runs one screen where a current user is picked, draws one random coupon a day from a shared
 * pool, and spends owned coupons by scanning their code. All data lives in DbHelper. The spinner
 * listener sets currentUserId, which decides whose coupons are listed and who draws or uses them.
 * Each action writes through db and then calls refreshUsers, refreshData or both to rebuild the
 * spinner and list from the database. Scans return through scanForUseLauncher into
 * verifyAndUseCoupon, which checks state and owner before recycling the coupon and awarding
 * points.
 */
package com.dorrato.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorrato.R
import com.dorrato.data.Coupon
import com.dorrato.data.CouponState
import com.dorrato.data.DbHelper
import com.dorrato.data.User
import com.dorrato.util.DateUtil

class MainActivity : AppCompatActivity() {

    private lateinit var db: DbHelper
    /**
     * A value of -1 means no user is chosen. refreshUsers and refreshData treat any id not above
     * zero as none.
     */
    private var currentUserId = -1L

    private lateinit var userSpinner: Spinner
    private lateinit var statsText: TextView
    private lateinit var rvMyCoupons: RecyclerView
    private lateinit var myCouponAdapter: CouponAdapter

    /**
     * Holds the list loaded by the last refreshUsers. Spinner positions index into it, so it must
     * be replaced together with the spinner adapter.
     */
    private var users = emptyList<User>()

    /**
     * This is registered as a field initializer because the Activity Result API needs registration
     * before the activity starts. Results other than RESULT_OK, or results without a "result_code"
     * extra, are dropped silently.
     */
    private val scanForUseLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val code = result.data?.getStringExtra("result_code") ?: return@registerForActivityResult
            verifyAndUseCoupon(code)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        db = DbHelper(this)
        // Seeds one default user on first run so the spinner has an entry.
        if (db.getUsers().isEmpty()) db.addUser("我")

        userSpinner      = findViewById(R.id.userSpinner)
        statsText        = findViewById(R.id.statsText)
        rvMyCoupons      = findViewById(R.id.rvMyCoupons)

        rvMyCoupons.layoutManager = LinearLayoutManager(this)
        // Tapping any listed coupon opens the scanner in VERIFY mode, the same as btnUse. The
        // scanned code, not the tapped row, decides which coupon is used.
        myCouponAdapter = CouponAdapter(mutableListOf(), true) { coupon: Coupon ->
            val intent = Intent(this, ScanActivity::class.java)
            intent.putExtra("mode", "VERIFY")
            scanForUseLauncher.launch(intent)
        }
        rvMyCoupons.adapter = myCouponAdapter
        userSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                // Ignores positions beyond the cached users list.
                if (pos < users.size) {
                    currentUserId = users[pos].id
                    refreshData()
                }
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }

        findViewById<Button>(R.id.btnImport).setOnClickListener {
            startActivity(Intent(this, ImportActivity::class.java))
        }
        findViewById<Button>(R.id.btnDraw).setOnClickListener { doDraw() }
        findViewById<Button>(R.id.btnRedeem).setOnClickListener { startActivity(Intent(this, RedeemActivity::class.java)) }
        findViewById<Button>(R.id.btnUse).setOnClickListener {
            val intent = Intent(this, ScanActivity::class.java)
            intent.putExtra("mode", "VERIFY")
            scanForUseLauncher.launch(intent)
        }
        findViewById<Button>(R.id.btnManage).setOnClickListener { startActivity(Intent(this, ManageActivity::class.java)) }
        findViewById<Button>(R.id.btnUsers).setOnClickListener { showUserManageDialog() }
        findViewById<Button>(R.id.btnLogs).setOnClickListener { startActivity(Intent(this, LogActivity::class.java)) }
    }

    /**
     * Both views are reloaded here because the import, redeem and manage screens can change users
     * and coupons in the database.
     */
    override fun onResume() { super.onResume(); refreshUsers(); refreshData() }

    private fun refreshUsers() {
        users = db.getUsers()
        // Labels include points, so a points change appears only after this adapter is rebuilt.
        val names = users.map { "${it.name}（${it.points}分）" }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        userSpinner.adapter = adapter
        // The selection is restored by id rather than by position, because positions shift when
        // users are added or deleted. If the id is gone, no selection is forced.
        if (currentUserId > 0) {
            val idx = users.indexOfFirst { it.id == currentUserId }
            if (idx >= 0) userSpinner.setSelection(idx)
        }
    }

    private fun refreshData() {
        // Stats cover all users. Only the coupon list depends on currentUserId.
        val stats = db.getStats()
        statsText.text = "奖池 ${stats.poolCount} 张 | 待用 ${stats.mineCount} 张 | 总计 ${stats.totalCount} 张 | 累计使用 ${stats.totalUses} 次"
        if (currentUserId > 0) {
            val myCoupons = db.getMyCoupons(currentUserId)
            myCouponAdapter.updateData(myCoupons)
        } else {
            myCouponAdapter.updateData(emptyList())
        }
    }

    private fun doDraw() {
        // Checks run in order: user chosen, user still stored, not drawn today, pool not empty.
        // Nothing is written until all of them pass.
        if (currentUserId < 0) { Toast.makeText(this, "请先选择用户", Toast.LENGTH_SHORT).show(); return }
        val user = db.getUser(currentUserId) ?: run { Toast.makeText(this, "用户信息异常，请重新选择", Toast.LENGTH_SHORT).show(); return }
        val todayStr = DateUtil.todayStr()
        // The date is compared as a string with DateUtil.todayStr(), so one draw is allowed per
        // distinct value of that string.
        if (user.lastDrawDate == todayStr) {
            Toast.makeText(this, "${user.name} 今天已经抽过了，明天再来吧！", Toast.LENGTH_SHORT).show(); return
        }
        val poolCoupons = db.getPoolCoupons()
        if (poolCoupons.isEmpty()) { Toast.makeText(this, "奖池空了，快去录入更多券吧！", Toast.LENGTH_SHORT).show(); return }
        // The pick is uniform: with 4 coupons in the pool, each has a 1-in-4 chance.
        val coupon = poolCoupons.random()
        // Three separate writes follow: assign the coupon to the user, stamp the draw date, and
        // log DRAW.
        db.assignCouponToUser(coupon.id, user.id)
        db.updateUser(user.copy(lastDrawDate = todayStr))
        db.addLog(user.id, user.name, coupon.id, coupon.title, "DRAW")
        AlertDialog.Builder(this)
            .setTitle("🎉 恭喜抽中！")
            .setMessage("「${coupon.title}」\n\n${coupon.desc}")
            .setPositiveButton("收到") { _, _ -> }
            .show()
        // show() does not block, so the list refreshes behind the dialog.
        refreshData()
    }

    private fun verifyAndUseCoupon(code: String) {
        if (currentUserId < 0) { Toast.makeText(this, "请先选择用户", Toast.LENGTH_SHORT).show(); return }
        val coupon = db.findCouponByCode(code) ?: run {
            Toast.makeText(this, "未找到此券码，请确认是否已录入", Toast.LENGTH_LONG).show(); return
        }
        // The coupon must be in MINE state and owned by the selected user before the confirm
        // dialog appears. A found but pooled coupon stops here.
        if (coupon.state != CouponState.MINE) {
            Toast.makeText(this, "这张券当前不在你的账户中（状态：${coupon.state}）", Toast.LENGTH_LONG).show(); return
        }
        if (coupon.ownerId != currentUserId) {
            Toast.makeText(this, "这张券不属于当前选中的用户", Toast.LENGTH_LONG).show(); return
        }
        val user = db.getUser(currentUserId) ?: run {
            Toast.makeText(this, "用户信息异常", Toast.LENGTH_SHORT).show(); return
        }
        AlertDialog.Builder(this)
            .setTitle("✅ 券码匹配成功")
            .setMessage("「${coupon.title}」\n\n使用说明：\n${coupon.desc}\n\n已使用 ${coupon.useCount} 次\n确认使用？使用后券将回到奖池。")
            .setPositiveButton("确认使用") { _, _ ->
                db.recycleCouponToPool(coupon.id)
                // The points come from the user snapshot fetched before the dialog opened, so a
                // user at 10 points ends at 12.
                db.addLog(user.id, user.name, coupon.id, coupon.title, "USE")
                db.updateUser(user.copy(points = user.points + 2))
                Toast.makeText(this, "使用成功！券已回池，+2积分", Toast.LENGTH_SHORT).show()
                // refreshUsers is needed too, because the spinner labels show points.
                refreshUsers(); refreshData()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showUserManageDialog() {
        // The list is loaded fresh so that idx in the click handler matches the names shown in
        // this dialog.
        val list = db.getUsers()
        val names = list.map { "${it.name}（${it.points}分）" }
        AlertDialog.Builder(this)
            .setTitle("用户管理")
            .setItems(names.toTypedArray()) { _, idx ->
                val u = list[idx]
                AlertDialog.Builder(this)
                    .setTitle("${u.name} 的操作")
                    .setItems(arrayOf("改名", "删除", "加积分")) { _, action ->
                        when (action) {
                            // The action index follows the order of the three item labels.
                            0 -> showRenameDialog(u)
                            // Deletion happens as soon as the item is chosen, and then both views
                            // are rebuilt.
                            1 -> { db.deleteUser(u.id); refreshUsers(); refreshData() }
                            2 -> showAddPointsDialog(u)
                        }
                    }.show()
            }
            .setPositiveButton("添加用户") { _, _ -> showAddUserDialog() }
            .setNegativeButton("关闭", null).show()
    }

    private fun showAddUserDialog() {
        val input = EditText(this)
        input.hint = "用户名"
        AlertDialog.Builder(this).setTitle("添加用户").setView(input)
            .setPositiveButton("添加") { _, _ ->
                val n = input.text.toString().trim(); if (n.isNotEmpty()) { db.addUser(n); refreshUsers() }
            }.setNegativeButton("取消", null).show()
    }

    private fun showRenameDialog(u: User) {
        val input = EditText(this)
        input.setText(u.name)
        AlertDialog.Builder(this).setTitle("修改用户名").setView(input)
            .setPositiveButton("保存") { _, _ ->
                val n = input.text.toString().trim()
                if (n.isNotEmpty()) {
                    // Writes the name column straight through the helper's writable database, on
                    // the row whose id matches u.id.
                    db.writableDatabase.update("users", android.content.ContentValues().apply { put("name", n) },
                        "id=?", arrayOf(u.id.toString()))
                    refreshUsers()
                }
            }.setNegativeButton("取消", null).show()
    }

    private fun showAddPointsDialog(u: User) {
        val input = EditText(this)
        // The number input class without the signed flag limits the keyboard to digits. The text
        // is prefilled with 10.
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER
        input.setText("10")
        AlertDialog.Builder(this).setTitle("给 ${u.name} 加积分").setView(input)
            .setPositiveButton("确定") { _, _ ->
                val pts = input.text.toString().trim().toIntOrNull() ?: 0
                db.updateUser(u.copy(points = u.points + pts))
                refreshUsers()
            }.setNegativeButton("取消", null).show()
    }
}
