package com.dorrato

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** What the tests do as a user: tap, read the latest dialog or toast, type into a dialog. */
fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

fun AlertDialog.press(which: Int) { getButton(which).performClick(); ShadowLooper.idleMainLooper() }

fun AlertDialog.type(text: String) = apply { editText(window!!.decorView)!!.setText(text) }

/** Taps row [pos] of a dialog list (setItems). */
fun AlertDialog.pick(pos: Int) {
    listView.performItemClick(listView.adapter.getView(pos, null, listView), pos, pos.toLong())
    ShadowLooper.idleMainLooper()
}

/** The [id] view of row [pos] of a RecyclerView, laid out. */
fun <T : View> RecyclerView.row(pos: Int, id: Int): T {
    measure(0, 0); layout(0, 0, 1000, 4000)
    return findViewHolderForAdapterPosition(pos)!!.itemView.findViewById(id)
}

/** Lets the wall clock move on, so rows stamped with System.currentTimeMillis sort apart. */
fun tick() = Thread.sleep(2)

private fun editText(v: View): EditText? = when (v) {
    is EditText -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { editText(v.getChildAt(it)) }
    else -> null
}

const val OK = DialogInterface.BUTTON_POSITIVE
