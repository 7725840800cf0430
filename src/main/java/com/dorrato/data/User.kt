/*
 * Immutable user record holding a point balance and a last draw date as text.
 */
package com.dorrato.data

data class User(val id:Long, val name:String, val points:Int, val lastDrawDate:String)
