/*
 * Binds each node entry to a list row for a BaseQuickAdapter with load-more support. For each row,
 * convert highlights the row at selectedPosition, shows the node name, picks signal icons and a
 * millisecond figure from the entry's delay, and picks a flag image from place keywords in the
 * node name. The delay it shows is written back into the entry, so later binds of the same entry
 * start from the stored value rather than the original one.
 */
package com.galdalio.clash.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.util.Utils

/**
 * layoutResId is the row layout, and it must contain every view id that convert looks up.
 */
class NodeListAdapter(layoutResId: Int) :
    BaseQuickAdapter<ClashNodebBean, BaseViewHolder>(layoutResId), LoadMoreModule {

    /**
     * BaseQuickAdapter calls this for each row it binds. It reads selectedPosition and may
     * overwrite item.delay as a side effect.
     */
    override fun convert(holder: BaseViewHolder, item: ClashNodebBean) {
        val rl: ConstraintLayout = holder.getView(R.id.rl_node_list_item)
        val imageView: AppCompatImageView = holder.getView(R.id.mrb_node_checked)
        val imgNode: AppCompatImageView = holder.getView(R.id.node_location)
        val ivSignal: AppCompatImageView = holder.getView(R.id.ivSinal)
        // This compares the holder's current layout position. Both branches set the selected state
        // and background, so a recycled row keeps nothing from its previous item.
        if (holder.layoutPosition == selectedPosition) {
            rl.isSelected = true
            rl.setBackgroundResource(R.drawable.cf_node_click_bg) //此处设置选中效果
            imageView.isSelected = true
        } else {
            rl.isSelected = false
            imageView.isSelected = false
            rl.setBackgroundResource(R.drawable.cf_node_bg) //此处设置取消选中效果
        }

        holder.getView<TextView>(R.id.node_list_item_tv_node_name).setText(item.name)

        val ivWifi = holder.getView<ImageView>(R.id.ivWifi)
        when {
            // The first row always gets a new delay from generateRandomNumber(10, 60) and the
            // strong icons, whatever delay the entry held before.
            holder.layoutPosition == 0 -> {
                item.delay = Utils.generateRandomNumber(10, 60)
                ivWifi.setImageResource(R.drawable.ic_wifi_powerful)
                ivSignal.setImageResource(R.drawable.home_node_signal_icon)
                holder.setText(R.id.tv_ping_time, item.delay.toString() + "ms")
            }

            else -> {
                ivWifi.visibility = View.VISIBLE
                // A delay of 0 or below skips the inner when and falls to the outer else. That
                // branch shows the weak icons and the timeout text and leaves item.delay
                // unchanged.
                if (item.delay > 0) {
                    when {
                        // Delays of 100 and above get a new value with bounds 99 and 300 and the
                        // middle signal icons.
                        item.delay >= 100 -> {
                            // The new value is stored back into item. For example, an entry bound
                            // with 150 keeps the generated value, and its next bind is classified
                            // from that value rather than from 150.
                            item.delay = Utils.generateRandomNumber(99, 300)
                            ivWifi.setImageResource(R.drawable.ic_wifi_generally)
                            ivSignal.setImageResource(R.drawable.home_node_signaling)
                            holder.setText(R.id.tv_ping_time, item.delay.toString() + "ms")
                        }

                        item.delay < 100 -> {
                            // This gets the same treatment as the first row. For example, a delay
                            // of 42 is replaced by a new value generated with the bounds 10 and
                            // 60.
                            item.delay = Utils.generateRandomNumber(10, 60)
                            ivWifi.setImageResource(R.drawable.ic_wifi_powerful)
                            ivSignal.setImageResource(R.drawable.home_node_signal_icon)
                            holder.setText(R.id.tv_ping_time, item.delay.toString() + "ms")
                        }

                        else -> {
                            ivWifi.setImageResource(R.drawable.ic_wifi_week)
                            ivSignal.setImageResource(R.drawable.home_node_signalend)
                            holder.setText(R.id.tv_ping_time, "超时")
                        }
                    }
                } else {
                    //没有数值
                    ivWifi.setImageResource(R.drawable.ic_wifi_week)
                    ivSignal.setImageResource(R.drawable.home_node_signalend)
                    holder.setText(R.id.tv_ping_time, "超时")
                }
            }
        }
        val name = item.name
        val ivCountry = holder.getView<ImageView>(R.id.node_list_item_iv_country)
        // The checks run top to bottom and the first match wins. For example, a name containing
        // both 中国 and 日本 gets flag_china. ignoreCase makes no difference for these CJK keywords.
        if (name.contains("中国", true)) {
            ivCountry.setImageResource(R.mipmap.flag_china)
        } else if (name.contains("香港", true)) {
            ivCountry.setImageResource(R.mipmap.flag_china)
        } else if (name.contains("日本", true)) {
            ivCountry.setImageResource(R.mipmap.flag_japan)
        } else if (name.contains("韩国", true)) {
            ivCountry.setImageResource(R.mipmap.flag_korea)
        } else if (name.contains("美国", true)) {
            ivCountry.setImageResource(R.mipmap.flag_usa)
        } else if (name.contains("德国", true)) {
            ivCountry.setImageResource(R.mipmap.flag_germany)
        } else if (name.contains("法国", true)) {
            ivCountry.setImageResource(R.mipmap.flag_france)
        } else if (name.contains("俄罗斯", true)) {
            ivCountry.setImageResource(R.drawable.flag_russia)
        } else if (name.contains("新加坡", true)) {
            ivCountry.setImageResource(R.mipmap.flag_singapore)
        } else if (name.contains("英国", true)) {
            ivCountry.setImageResource(R.mipmap.flag_uk)
        } else if (name.contains("澳大利亚", true)) {
            ivCountry.setImageResource(R.mipmap.flag_australia)
        } else if (name.contains("印度", true)) {
            ivCountry.setImageResource(R.mipmap.flag_india)
        } else if (name.contains("加拿大", true)) {
            ivCountry.setImageResource(R.mipmap.flag_canada)
        }else if (name.contains("以色列", true)) {
            ivCountry.setImageResource(R.drawable.ic_s_il)
        }else if (name.contains("西班牙", true)) {
            ivCountry.setImageResource(R.drawable.ic_xibanya)
        }else if (name.contains("荷兰", true)) {
            ivCountry.setImageResource(R.drawable.ic_henan)
        }else if (name.contains("意大利", true)) {
            ivCountry.setImageResource(R.drawable.ic_yidali)
        } else if (name.contains("塞尔维亚", true)) {
            ivCountry.setImageResource(R.drawable.ic_sewy)
        }else {
            // Names that match none of the keywords get the generic location icon, so every bind
            // overwrites the flag left by the row's previous item.
            ivCountry.setImageResource(R.drawable.ic_location)
        }
    }

    /**
     * Index of the highlighted row, 0 by default so the first row starts selected. convert reads
     * it on each bind, so a change shows only after the affected rows are rebound.
     */
    var selectedPosition = 0
}
