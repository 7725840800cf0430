/*
 * Shows a list of coupons in a RecyclerView, inflating one item_coupon row per entry. updateData
 * swaps the list contents and redraws every row. Binding fills in the title, the description, a
 * shortened code, a state tag and a metadata line. A use button appears only when the adapter was
 * built for the user's own list and the coupon is in the MINE state. Clicking it passes that
 * coupon to the callback given at construction.
 */
package com.dorrato.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorrato.R
import com.dorrato.data.Coupon
import com.dorrato.data.CouponState
import com.dorrato.util.DateUtil

class CouponAdapter(
    private val coupons:MutableList<Coupon>,
    private val isMyList:Boolean,
    private val onUseClick:(Coupon)->Unit
) : RecyclerView.Adapter<CouponAdapter.VH>() {

    /**
     * Empties and refills the list passed to the constructor, then triggers a full redraw instead
     * of per-item change events.
     */
    fun updateData(list:List<Coupon>){coupons.clear();coupons.addAll(list);notifyDataSetChanged()}

    override fun onCreateViewHolder(parent:ViewGroup,vt:Int):VH{
        val v=LayoutInflater.from(parent.context).inflate(R.layout.item_coupon,parent,false);return VH(v)
    }

    override fun onBindViewHolder(h:VH,p:Int){
        val c=coupons[p]
        h.title.text=c.title
        h.desc.text=if(c.desc.isNotEmpty()) c.desc else "无说明"
        // Only the first 20 characters are shown. A 25-character code shows 20 characters followed
        // by "...", while a code of exactly 20 characters shows in full with no ellipsis.
        h.code.text="码: ${c.code.take(20)}${if(c.code.length>20)"..." else ""}"

        // 状态标签
        when(c.state){
            // Each branch sets the text, background and color together, so a recycled row never
            // keeps the look of a previous state.
            CouponState.MINE->{h.stateTag.text="待使用";h.stateTag.setBackgroundResource(R.drawable.bg_tag_mine);h.stateTag.setTextColor(h.itemView.context.getColor(R.color.mine_text))}
            CouponState.POOL->{h.stateTag.text="奖池中";h.stateTag.setBackgroundResource(R.drawable.bg_tag_pool);h.stateTag.setTextColor(h.itemView.context.getColor(R.color.pool_text))}
            CouponState.USED->{h.stateTag.text="已使用";h.stateTag.setBackgroundResource(R.drawable.bg_tag_used);h.stateTag.setTextColor(h.itemView.context.getColor(R.color.used_text))}
        }

        // 元数据
        h.meta.text=buildString{
            append("使用次数: ${c.useCount}")
            // A usedAt or pointsCost of zero or less leaves out that segment, so the line may show
            // only the use count.
            if(c.usedAt>0) append("  |  上次使用: ${DateUtil.timeStr(c.usedAt)}")
            if(c.pointsCost>0) append("  |  兑换价: ${c.pointsCost}分")
        }

        // 使用按钮（仅"我的码"中的可用兑换码）
        if(isMyList && c.state==CouponState.MINE){
            h.btnUse.visibility=View.VISIBLE
            h.btnUse.setOnClickListener{onUseClick(c)}
        } else {
            // Rows are recycled, so the button must be hidden explicitly here or it could stay
            // visible from an earlier binding.
            h.btnUse.visibility=View.GONE
        }
    }

    override fun getItemCount()=coupons.size

    /**
     * The six views are looked up once when the row is inflated, so binding does not repeat the
     * findViewById calls.
     */
    class VH(v:View):RecyclerView.ViewHolder(v){
        val title:TextView=v.findViewById(R.id.tvTitle)
        val desc:TextView=v.findViewById(R.id.tvDesc)
        val stateTag:TextView=v.findViewById(R.id.tvStateTag)
        val code:TextView=v.findViewById(R.id.tvCode)
        val meta:TextView=v.findViewById(R.id.tvMeta)
        val btnUse:TextView=v.findViewById(R.id.btnUse)
    }
}
