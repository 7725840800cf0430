package com.dorrato.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * todayStr is the day stored in users.last_draw_date and compared for the one-draw-a-day rule.
 */
object DateUtil {
    fun todayStr(): String = format("yyyy-MM-dd", System.currentTimeMillis())

    fun timeStr(ms: Long): String = format("MM-dd HH:mm", ms)

    fun fullTimeStr(ms: Long): String = format("yyyy-MM-dd HH:mm:ss", ms)

    private fun format(pattern: String, ms: Long) = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))
}
