package com.dorrato.data

/**
 * These strings are stored as-is in coupons.state and matched by queries.
 */
object CouponState {
    const val POOL = "POOL"   // 池中，随机抽取
    const val MINE = "MINE"   // 用户持有
    const val USED = "USED"   // 已使用
}
