/*
 * Starts MainActivity once and expects the user spinner to show 我 with 10 points and the stats
 * line to read zero in all four counts; use closes the controller after the checks.
 */
package com.dorrato

import android.widget.Spinner
import android.widget.TextView
import com.dorrato.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun firstLaunchSeedsUserAndShowsEmptyStats() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val a = c.get()
            assertEquals("我（10分）", a.findViewById<Spinner>(R.id.userSpinner).selectedItem)
            assertEquals("奖池 0 张 | 待用 0 张 | 总计 0 张 | 累计使用 0 次", a.findViewById<TextView>(R.id.statsText).text.toString())
        }
    }
}
