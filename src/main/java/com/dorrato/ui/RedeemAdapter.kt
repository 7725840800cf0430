/*
 * Binds coupons into item_redeem rows that show the title, the description or a fallback, and the
 * cost. Each row has a redeem control that passes its coupon to onRedeem. updateData replaces the
 * rows and the stored points in one call.
 */
package com.dorrato.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrato.R
import com.dorrato.data.Coupon

class RedeemAdapter(
    private val list: MutableList<Coupon>,
    private var userPoints: Int = 0,
    private val onRedeem: (Coupon) -> Unit
) : RecyclerView.Adapter<RedeemAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tvRTitle)
        val desc: TextView = v.findViewById(R.id.tvRDesc)
        val cost: TextView = v.findViewById(R.id.tvRCost)
        val btnRedeem: TextView = v.findViewById(R.id.btnRedeem)
    }

    /**
     * Clears and refills the list supplied to the constructor in place, then redraws every row.
     */
    fun updateData(items: List<Coupon>, points: Int) {
        list.clear()
        list.addAll(items)
        userPoints = points
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(p: ViewGroup, vt: Int): VH =
        VH(LayoutInflater.from(p.context).inflate(R.layout.item_redeem, p, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val c = list[pos]
        h.title.text = c.title
        // An empty description shows fallback text instead of a blank line.
        h.desc.text = if (c.desc.isNotEmpty()) c.desc else "无说明"
        h.cost.text = "${c.pointsCost} 积分"
        // The listener is set on every bind, so a recycled row reports the coupon now at its
        // position rather than the one it showed before.
        h.btnRedeem.setOnClickListener { onRedeem(c) }
    }

    override fun getItemCount() = list.size
}
