/*
 * One coupon row, as mapped from the coupons table by the database helper.
 */
package com.dorrato.data

data class Coupon(
    val id: Long,
    val code: String,
    val title: String,
    val desc: String,
    val pointsCost: Int,
    val state: String,     // POOL / MINE / USED
    val ownerId: Long,
    val createdAt: Long,
    val usedAt: Long,
    val useCount: Int
)
