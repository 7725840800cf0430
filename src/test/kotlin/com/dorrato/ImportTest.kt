/*
 * Drives ImportActivity through its form, its recent list and the round trip to the scan screen,
 * and reads the results back through a second DbHelper. Tests add coupons before launch so that
 * the screen's first load shows them. fill writes all four fields, and tap presses a button and
 * drains the main looper so that toasts and list updates are in place for the asserts.
 */
package com.dorrato

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrato.data.CouponState
import com.dorrato.data.DbHelper
import com.dorrato.ui.ImportActivity
import com.dorrato.ui.ScanActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val db = DbHelper(RuntimeEnvironment.getApplication())
    private lateinit var a: ImportActivity
    /**
     * Looked up on each read, so it finds the list of the activity from the latest launch.
     */
    private val recent get() = a.findViewById<RecyclerView>(R.id.rvRecent)

    private fun launch() { a = Robolectric.buildActivity(ImportActivity::class.java).setup().get() }

    @After fun close() = db.close()

    /**
     * Description and points default to blank, so the validation cases only need a code and a
     * title.
     */
    private fun fill(code: String, title: String, desc: String = "", points: String = "") {
        mapOf(R.id.etCode to code, R.id.etTitle to title, R.id.etDesc to desc, R.id.etPoints to points)
            .forEach { (id, text) -> a.findViewById<EditText>(id).setText(text) }
    }

    private fun text(id: Int) = a.findViewById<EditText>(id).text.toString()

    @Test
    fun savedCouponGoesToPoolAndTopOfRecentList() {
        // tick puts the old coupon's creation time clearly before the new one, so the order
        // checked below is not a tie.
        db.addCoupon("OLD", "旧券", "", 0); tick()
        launch()
        fill("NEW1", "咖啡券", "任意一杯", "5")
        a.tap(R.id.btnSave)

        val c = db.findCouponByCode("NEW1")!!
        assertEquals(listOf(CouponState.POOL, "咖啡券", "任意一杯", 5), listOf(c.state, c.title, c.desc, c.pointsCost))
        // A successful save clears all four fields for the next entry.
        assertEquals(listOf("", "", "", ""), listOf(text(R.id.etCode), text(R.id.etTitle), text(R.id.etDesc), text(R.id.etPoints)))
        assertEquals(2, recent.adapter!!.itemCount)
        assertEquals("咖啡券", recent.row<TextView>(0, R.id.tvSimpleTitle).text.toString())
    }

    @Test
    fun emptyCodeEmptyTitleAndStoredCodeAreRefusedAndFormKept() {
        db.addCoupon("DUP", "已有券", "", 0)
        launch()
        // Three refusals in turn: an empty code, a title that is only a space (so the title is
        // trimmed before the check), and a code already stored, whose toast names the stored
        // title.
        fill("", "咖啡券"); a.tap(R.id.btnSave)
        assertEquals("请扫码或输入券码", toast())
        fill("X1", " "); a.tap(R.id.btnSave)
        assertEquals("请输入券名称", toast())
        fill("DUP", "新券"); a.tap(R.id.btnSave)
        assertEquals("此券码已存在：已有券", toast())
        // After a refusal, the typed text stays and only the first coupon is stored.
        assertEquals("DUP", text(R.id.etCode)); assertEquals("新券", text(R.id.etTitle))
        assertEquals(1, db.getAllCoupons().size)
    }

    @Test
    fun deleteRemovesCouponFromDbAndList() {
        db.addCoupon("D1", "洗碗券", "", 0)
        launch()
        // Row 0 is the coupon added before launch, since the recent list is filled when the screen
        // starts.
        recent.row<TextView>(0, R.id.btnSimpleDelete).performClick()
        assertNull(db.findCouponByCode("D1"))
        assertEquals(0, recent.adapter!!.itemCount)
        assertEquals("已删除「洗碗券」", toast())
    }

    @Test
    fun scannedCodeFillsCodeField() {
        launch()
        // The scan screen must be started with mode IMPORT; its intent is kept so that its result
        // can be delivered below.
        a.tap(R.id.btnScan)
        val scanIntent = shadowOf(a).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, scanIntent.component!!.className)
        assertEquals("IMPORT", scanIntent.getStringExtra("mode"))

        val scan = Robolectric.buildActivity(ScanActivity::class.java, scanIntent).setup().get()
        scan.tap(R.id.btnManual)
        // A code of only spaces trims to empty and leaves the scan screen open; a real code then
        // closes it with RESULT_OK.
        dialog().type("  ").press(OK)
        assertFalse(scan.isFinishing)
        scan.tap(R.id.btnManual)
        dialog().type("QR-42").press(OK)
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        val result: Intent = shadowOf(scan).resultIntent

        // The code field is filled only when the scan screen's result intent reaches the import
        // screen.
        shadowOf(a).receiveResult(scanIntent, Activity.RESULT_OK, result)
        assertEquals("QR-42", text(R.id.etCode))
    }
}
