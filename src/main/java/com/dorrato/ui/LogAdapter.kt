/*
 * Binds each DrawLog to an item_log row that shows an action label, the user and coupon title, and
 * the timestamp formatted by DateUtil.fullTimeStr. The list is read live by reference, so the
 * owner mutates it and then calls notifyDataSetChanged.
 */
package com.dorrato.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrato.R
import com.dorrato.data.DrawLog
import com.dorrato.util.DateUtil

class LogAdapter(private val list: List<DrawLog>) :
    RecyclerView.Adapter<LogAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val action: TextView = v.findViewById(R.id.tvLogAction)
        val desc: TextView   = v.findViewById(R.id.tvLogDesc)
        val time: TextView   = v.findViewById(R.id.tvLogTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_log, parent, false))

    override fun onBindViewHolder(h: VH, position: Int) {
        val l = list[position]
        // Four known action codes get a labelled icon. Any other code is shown as its raw text, so
        // new actions still display.
        h.action.text = when (l.action) {
            "DRAW"   -> "🎁 抽奖"
            "RECYCLE"-> "♻️ 回池"
            "REDEEM" -> "💎 兑换"
            "USE"    -> "✅ 使用"
            else     -> l.action
        }
        h.desc.text = "${l.userName} → 「${l.couponTitle}」"
        h.time.text = DateUtil.fullTimeStr(l.timestamp)
    }

    /**
     * The count is read from the shared list each time, so it matches whatever the owner last
     * loaded.
     */
    override fun getItemCount() = list.size
}
