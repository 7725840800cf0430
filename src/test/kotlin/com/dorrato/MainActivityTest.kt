/*
 * Tests MainActivity's daily draw, coupon use, per-user coupon list and user dialogs, and checks
 * the results in the database through a second DbHelper. The controller is built but only set up
 * in launch, so a test can add users or coupons before the screen first loads. Results from the
 * scan screen are delivered with receiveResult instead of running that screen.
 */
package com.dorrato

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrato.data.CouponState
import com.dorrato.data.DbHelper
import com.dorrato.ui.MainActivity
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val db = DbHelper(RuntimeEnvironment.getApplication())
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Read through the controller each time, so it is the activity that launch created.
     */
    private val a: MainActivity get() = controller.get()
    /**
     * Read again on every access, so points and the last draw date reflect what the screen has
     * just written.
     */
    private val me get() = db.getUsers().first()

    @After fun close() = db.close()

    private fun launch() = controller.setup()

    /**
     * Collects every spinner label, such as 我（10分）, so names and points can be compared together.
     */
    private fun spinnerItems() = a.findViewById<Spinner>(R.id.userSpinner).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it) } }

    /** Scans [code] in mode VERIFY from the 使用 button, through the scan screen's manual entry. */
    private fun scanForUse(code: String) {
        a.tap(R.id.btnUse)
        val scan = shadowOf(a).nextStartedActivity
        assertEquals("VERIFY", scan.getStringExtra("mode"))
        // Delivers a result as ScanActivity does after a manual entry; idling the looper lets the
        // activity handle it and show its dialog or toast.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("result_code", code))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun dailyDrawGivesAPoolCouponOncePerDay() {
        launch()
        a.tap(R.id.btnDraw)
        // A draw with an empty pool only shows a toast and does not use up the day, because the
        // next tap still draws.
        assertEquals("奖池空了，快去录入更多券吧！", toast())

        db.addCoupon("C1", "咖啡券", "任意一杯", 0)
        a.tap(R.id.btnDraw)
        val c = db.findCouponByCode("C1")!!
        assertEquals(CouponState.MINE to me.id, c.state to c.ownerId)
        // The draw stores today's date on the user, and that date blocks the third tap below.
        assertEquals(DateUtil.todayStr(), me.lastDrawDate)
        assertEquals("DRAW", db.getLogs().single().action)
        assertEquals("🎉 恭喜抽中！", dialog().title())

        db.addCoupon("C2", "电影票", "", 0)
        a.tap(R.id.btnDraw)
        // The second draw on the same day is refused, and C2 stays in the pool.
        assertEquals("我 今天已经抽过了，明天再来吧！", toast())
        assertEquals(CouponState.POOL, db.findCouponByCode("C2")!!.state)
    }

    @Test
    fun scannedOwnCouponIsUsedBackIntoPoolForPoints() {
        launch()
        db.addCoupon("U1", "洗碗券", "", 0)
        db.assignCouponToUser(db.findCouponByCode("U1")!!.id, me.id)
        scanForUse("U1")
        // Confirming the use dialog sends the coupon back to the pool with one use, logs USE and
        // raises the points from 10 to 12.
        dialog().press(OK)

        val c = db.findCouponByCode("U1")!!
        assertEquals(listOf(CouponState.POOL, -1L, 1), listOf(c.state, c.ownerId, c.useCount))
        assertEquals("USE", db.getLogs().single().action)
        assertEquals(12, me.points)
    }

    @Test
    fun useRefusesUnknownCodeUnownedAndOtherUsersCoupon() {
        launch()
        val other = db.addUser("他")
        db.addCoupon("P1", "池中券", "", 0)
        db.addCoupon("O1", "他的券", "", 0)
        db.assignCouponToUser(db.findCouponByCode("O1")!!.id, other)

        // Three refusals: an unknown code, a pool coupon (the toast names its state), and another
        // user's coupon; none of them logs anything or changes points.
        scanForUse("NOPE")
        assertEquals("未找到此券码，请确认是否已录入", toast())
        scanForUse("P1")
        assertEquals("这张券当前不在你的账户中（状态：POOL）", toast())
        scanForUse("O1")
        assertEquals("这张券不属于当前选中的用户", toast())
        assertEquals(0, db.getLogs().size)
        assertEquals(10, me.points)
    }

    @Test
    fun myCouponsListFollowsSelectedUser() {
        // Both users exist before launch, so the selected user is 我 and the list holds only M1.
        val mine = db.addUser("我")
        val other = db.addUser("他")
        db.addCoupon("M1", "我的券", "", 0); db.assignCouponToUser(db.findCouponByCode("M1")!!.id, mine)
        db.addCoupon("M2", "他的券", "", 0); db.assignCouponToUser(db.findCouponByCode("M2")!!.id, other)
        launch()
        val list = a.findViewById<RecyclerView>(R.id.rvMyCoupons)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("我的券", list.row<TextView>(0, R.id.tvTitle).text.toString())
        list.row<View>(0, R.id.btnUse).performClick()
        assertEquals("VERIFY", shadowOf(a).nextStartedActivity.getStringExtra("mode"))
        // The stats count coupons of every user, so both MINE rows are pending.
        assertEquals("奖池 0 张 | 待用 2 张 | 总计 2 张 | 累计使用 0 次", a.findViewById<TextView>(R.id.statsText).text.toString())

        // Selecting the second user reloads the list with that user's coupon.
        a.findViewById<Spinner>(R.id.userSpinner).setSelection(1)
        ShadowLooper.idleMainLooper()
        assertEquals("他的券", list.row<TextView>(0, R.id.tvTitle).text.toString())

        db.addCoupon("M3", "新券", "", 0); db.assignCouponToUser(db.findCouponByCode("M3")!!.id, other)
        // Pausing and resuming reloads the list and picks up the coupon added behind the screen.
        controller.pause().resume()
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun usersAreAddedRenamedGivenPointsAndDeleted() {
        launch()
        // The first dialog's positive button opens the name prompt; a name of only a space adds
        // nobody.
        a.tap(R.id.btnUsers); dialog().press(OK)
        dialog().type(" ").press(OK)
        assertEquals(listOf("我（10分）"), spinnerItems())
        a.tap(R.id.btnUsers); dialog().press(OK)
        dialog().type("小明").press(OK)
        assertEquals(listOf("我（10分）", "小明（10分）"), spinnerItems())

        // Picking the second user and then action 0 renames 小明 to 小红; action 2 adds the typed
        // points, 10 + 5 = 15.
        a.tap(R.id.btnUsers); dialog().pick(1); dialog().pick(0)
        dialog().type("小红").press(OK)
        a.tap(R.id.btnUsers); dialog().pick(1); dialog().pick(2)
        dialog().type("5").press(OK)
        assertEquals(listOf("我（10分）", "小红（15分）"), spinnerItems())

        // Picking the first user and action 1 deletes 我 at once, with no further confirmation.
        a.tap(R.id.btnUsers); dialog().pick(0); dialog().pick(1)
        assertEquals(listOf("小红（15分）"), spinnerItems())
        assertTrue(db.getUsers().none { it.name == "我" })
    }
}
