/*
 * Checks DbHelper's coupon state changes, per-user listing, statistics and log order against a
 * Robolectric application context. Each test adds two users and its own coupons through the
 * helper, setting each coupon's state and owner with updateCoupon after addCoupon.
 */
package com.dorrato

import com.dorrato.data.CouponState
import com.dorrato.data.DbHelper
import com.dorrato.data.Stats
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The data rules that the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class DbHelperTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own helper and
     * users.
     */
    private val db = DbHelper(RuntimeEnvironment.getApplication())
    private val me = db.addUser("我")
    private val other = db.addUser("他")

    @After fun close() = db.close()

    /**
     * Adds a coupon whose title is its code, then rewrites its state and owner, so a test can
     * start from any state without drawing or redeeming; owner -1 matches the ownerId that a
     * recycle leaves.
     */
    private fun coupon(code: String, state: String = CouponState.POOL, owner: Long = -1): Long {
        val id = db.addCoupon(code, code, "", 0)
        db.updateCoupon(db.getCoupon(id)!!.copy(state = state, ownerId = owner))
        return id
    }

    @Test
    fun recycleReturnsToPoolAndCountsEachUse() {
        val id = coupon("A", CouponState.MINE, me)
        db.recycleCouponToPool(id)
        db.assignCouponToUser(id, me)
        db.recycleCouponToPool(id)
        val c = db.getCoupon(id)!!
        // Two recycles count as two uses (useCount 2), and the coupon ends in POOL with owner -1.
        assertEquals(listOf(CouponState.POOL, -1L, 2), listOf(c.state, c.ownerId, c.useCount))
        assertTrue(c.usedAt > 0)
    }

    @Test
    fun myCouponsAreOnlyTheOwnersMineRows() {
        coupon("MINE1", CouponState.MINE, me)
        coupon("OTHER", CouponState.MINE, other)
        coupon("USED", CouponState.USED, me)
        coupon("POOL")
        assertEquals(listOf("MINE1"), db.getMyCoupons(me).map { it.code })
    }

    @Test
    fun statsCountStatesAndSumUses() {
        assertEquals(Stats(0, 0, 0, 0), db.getStats())
        coupon("P")
        coupon("M", CouponState.MINE, me)
        coupon("U", CouponState.USED, me)
        db.recycleCouponToPool(coupon("R", CouponState.MINE, me))
        // Stats(2, 1, 4, 1): P and the recycled R are in the pool, M is the only MINE row, there
        // are four coupons in all, and the recycle gives one use; U adds to the total but not to
        // the uses.
        assertEquals(Stats(2, 1, 4, 1), db.getStats())
    }

    @Test
    fun logsAreNewestFirstUpToTheLimit() {
        // tick between the adds keeps the timestamps apart, so newest-first order is fixed, and
        // the limit of 2 drops the oldest.
        for (title in listOf("一", "二", "三")) { db.addLog(me, "我", 1, title, "DRAW"); tick() }
        assertEquals(listOf("三", "二"), db.getLogs(2).map { it.couponTitle })
    }
}
