/*
 * Shows a list of coupons as rows with the title and the code after 码:, and hands a row's coupon
 * to onDelete when its delete button is tapped. The list is held by reference, so the item count
 * and bindings follow whatever the owner puts in it once the owner notifies.
 */
package com.dorrato.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrato.R
import com.dorrato.data.Coupon

/**
 * Shows the caller's own list without copying it; the owner refills it and notifies.
 */
class SimpleCouponAdapter(
    private val list: List<Coupon>,
    private val onDelete: (Coupon) -> Unit
) : RecyclerView.Adapter<SimpleCouponAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tvSimpleTitle)
        val code: TextView = v.findViewById(R.id.tvSimpleCode)
        val btnDelete: TextView = v.findViewById(R.id.btnSimpleDelete)
    }

    override fun onCreateViewHolder(p: ViewGroup, vt: Int): VH =
        VH(LayoutInflater.from(p.context).inflate(R.layout.item_coupon_simple, p, false))

    /**
     * The click listener is set again on every bind, so a reused row reports the coupon it now
     * shows.
     */
    override fun onBindViewHolder(h: VH, pos: Int) {
        val c = list[pos]
        h.title.text = c.title
        h.code.text = "码: ${c.code}"
        h.btnDelete.setOnClickListener { onDelete(c) }
    }

    override fun getItemCount() = list.size
}
