/*
 * Opens each screen the way a user would, by tapping its button on a freshly set up MainActivity
 * and then building the intent it started, and checks redeem, the filtered list of all coupons and
 * the log. The last test sets its own default uncaught-exception handler, runs CouponApp.onCreate
 * again, and checks that a crash is appended to crash_log.txt and then passed on to that handler.
 */
package com.dorrato

import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrato.data.CouponState
import com.dorrato.data.DbHelper
import com.dorrato.ui.LogActivity
import com.dorrato.ui.MainActivity
import com.dorrato.ui.ManageActivity
import com.dorrato.ui.RedeemActivity
import com.dorrato.util.DateUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The screens that MainActivity opens: redeem, browse all, the log; and the crash log. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = DbHelper(app)

    @After fun close() = db.close()

    /**
     * Setting up MainActivity first also provides the user that the redeem tests read with
     * single().
     */
    private fun <T : android.app.Activity> open(button: Int, screen: Class<T>): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tap(button)
        return Robolectric.buildActivity(screen, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Lays out each row in adapter order and reads one text view from it.
     */
    private fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row<TextView>(it, id).text.toString() }

    @Test
    fun redeemSpendsPointsOnAffordablePoolCoupon() {
        db.addCoupon("R5", "咖啡券", "", 5)
        db.addCoupon("R20", "大餐券", "", 20)
        db.addCoupon("R0", "免费券", "", 0)
        val a = open(R.id.btnRedeem, RedeemActivity::class.java)
        val list = a.findViewById<RecyclerView>(R.id.rvRedeem)
        assertEquals("当前积分：10", a.findViewById<TextView>(R.id.tvPoints).text.toString())
        // With 10 points only the 5-point coupon is listed; the 20-point one costs too much and
        // the one costing 0 is also left out.
        assertEquals(listOf("咖啡券"), list.texts(R.id.tvRTitle))

        list.row<TextView>(0, R.id.btnRedeem).performClick()
        dialog().press(OK)
        val user = db.getUsers().single()
        val c = db.findCouponByCode("R5")!!
        // Redeeming takes 10 − 5 = 5 points, gives the coupon to the user, logs REDEEM, and
        // refreshes the points line and the list, which then has nothing affordable left.
        assertEquals(5, user.points)
        assertEquals(CouponState.MINE to user.id, c.state to c.ownerId)
        assertEquals("REDEEM", db.getLogs().single().action)
        assertEquals("当前积分：5", a.findViewById<TextView>(R.id.tvPoints).text.toString())
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun redeemRefusesWhenPointsDroppedAfterListing() {
        db.addCoupon("R5", "咖啡券", "", 5)
        val a = open(R.id.btnRedeem, RedeemActivity::class.java)
        // The points drop after the list was built, so the click has to check them again; 2 is
        // less than 5, so the redeem is refused and the coupon stays in the pool.
        db.updateUser(db.getUsers().single().copy(points = 2))
        a.findViewById<RecyclerView>(R.id.rvRedeem).row<TextView>(0, R.id.btnRedeem).performClick()
        assertEquals("积分不足", toast())
        assertEquals(CouponState.POOL, db.findCouponByCode("R5")!!.state)
    }

    @Test
    fun manageFilterShowsEachState() {
        val me = db.addUser("我")
        db.addCoupon("P", "池券", "", 0)
        db.addCoupon("M", "我的券", "", 3); db.assignCouponToUser(db.findCouponByCode("M")!!.id, me)
        db.addCoupon("U", "旧券", "", 0); db.updateCoupon(db.findCouponByCode("U")!!.copy(state = CouponState.USED))
        val a = open(R.id.btnManage, ManageActivity::class.java)
        val list = a.findViewById<RecyclerView>(R.id.rvAll)
        val spinner = a.findViewById<Spinner>(R.id.filterSpinner)
        // Filter position 0 shows all three coupons; positions 1 to 3 each keep one state, shown
        // by its tag.
        assertEquals(3, list.adapter!!.itemCount)
        for ((pos, tag) in listOf(1 to "奖池中", 2 to "待使用", 3 to "已使用")) {
            spinner.setSelection(pos); ShadowLooper.idleMainLooper()
            assertEquals(listOf(tag), list.texts(R.id.tvStateTag))
        }
        spinner.setSelection(2); ShadowLooper.idleMainLooper()
        // The MINE coupon's meta line shows its use count and its price of 3 points.
        assertEquals("使用次数: 0  |  兑换价: 3分", list.texts(R.id.tvMeta).single())
    }

    @Test
    fun logShowsNewestFirstWithLabels() {
        // tick between the logs keeps the four timestamps apart, so the screen's newest-first
        // order is fixed: USE comes first.
        for (action in listOf("DRAW", "RECYCLE", "REDEEM", "USE")) { db.addLog(1, "我", 7, "咖啡券", action); tick() }
        val a = open(R.id.btnLogs, LogActivity::class.java)
        val list = a.findViewById<RecyclerView>(R.id.rvLogs)
        assertEquals(listOf("✅ 使用", "💎 兑换", "♻️ 回池", "🎁 抽奖"), list.texts(R.id.tvLogAction))
        assertEquals("我 → 「咖啡券」", list.texts(R.id.tvLogDesc).first())
        // The time column shows the full date and time of the newest log.
        assertEquals(DateUtil.fullTimeStr(db.getLogs().first().timestamp), list.texts(R.id.tvLogTime).first())
    }

    @Test
    fun crashIsAppendedToCrashLogThenHandedOn() {
        val handedOn = mutableListOf<Throwable>()
        // This handler must be in place before onCreate runs, because it is the one the crash
        // should be passed on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        (app as CouponApp).onCreate()
        val crash = IllegalStateException("boom")
        // Calling the installed handler directly records the crash without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        val log = File(app.externalCacheDir, "crash_log.txt").readText()
        // The file must hold a header marker, the exception line and stack frames from this
        // package.
        assertTrue(log.contains("=== ") && log.contains("IllegalStateException: boom") && log.contains("at com.dorrato"))
        assertEquals(listOf<Throwable>(crash), handedOn)
    }
}
