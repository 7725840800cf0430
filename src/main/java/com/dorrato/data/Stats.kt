/*
 * Immutable holder of four integer counters, compared and copied by value.
 */
package com.dorrato.data

data class Stats(val poolCount:Int, val mineCount:Int, val totalCount:Int, val totalUses:Int)
