/*
 * Immutable record linking a user and a coupon to an action string at a timestamp.
 */
package com.dorrato.data

data class DrawLog(
    val id:Long, val userId:Long, val userName:String,
    val couponId:Long, val couponTitle:String,
    val action:String,
    val timestamp:Long)
