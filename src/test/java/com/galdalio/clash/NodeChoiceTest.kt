/*
 * Follows a node choice from the home row through the picker into MMKV, the home labels and icons,
 * and the core binder's GLOBAL selection, handing the picker's result back by hand. The second
 * test binds five beans straight into row holders and checks text, selection and drawable resource
 * ids.
 */
package com.galdalio.clash

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galdalio.clash.act.ChaoFeiChangeNodeActivity
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.view.adapter.NodeListAdapter
import com.tencent.mmkv.MMKV

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class NodeChoiceTest : AppHarness() {
    /**
     * Drawables are compared by the resource id Robolectric records when it loads them.
     */
    private fun resId(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun chooseNodeThroughPicker() {
        launch()
        click(R.id.clNodes)
        assertEquals("账户已过期，请先充值", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        pay()
        // Set first so the picker can preselect it; the assertion below places this name at row 1.
        NewMainActivity.currentNodeName = "美国 洛杉矶"
        click(R.id.clNodes)
        val request = shadowOf(activity).nextStartedActivityForResult
        // Robolectric does not run a started activity, so the picker is built from the recorded
        // intent and its result is fed back by receiveResult below.
        val picker = Robolectric.buildActivity(ChaoFeiChangeNodeActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        val adapter = list.adapter as NodeListAdapter
        waitFor { adapter.data.isNotEmpty() }
        assertEquals(1, adapter.selectedPosition)
        // Clicking row 2 stores the name in MMKV and in currentNodeName before any result returns.
        adapter.getOnItemClickListener()!!.onItemClick(adapter, list, 2)
        assertEquals("新加坡", MMKV.defaultMMKV().decodeString("node_select_name_key", null))
        assertEquals("新加坡", NewMainActivity.currentNodeName)

        // An Intent with no extras leaves the label empty, so the name shown later comes from the
        // real result.
        fragment.nodeChooseBase(Intent())
        idle()
        assertEquals("", view<TextView>(R.id.tvCountStr).text.toString())
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
        assertEquals("新加坡", view<TextView>(R.id.tvCountStr).text)
        assertEquals(R.mipmap.flag_singapore, resId(view(R.id.ivCountImg)))
        assertEquals(R.drawable.home_node_signal_icon, resId(view(R.id.aivSignal)))
        // 100 gives home_node_wifiend and 250 gives home_node_wifiing, so the switch point lies
        // between those delays.
        fragment.showNode("美国", 100)
        idle()
        assertEquals(R.drawable.home_node_wifiend, resId(view(R.id.aivWifi)))
        fragment.showNode("美国", 250)
        idle()
        assertEquals(R.drawable.home_node_wifiing, resId(view(R.id.aivWifi)))
        // The chosen node must reach the core as the GLOBAL group's selection once the requested
        // core starts.
        startRequestedCore()
        assertEquals("新加坡", binder.selections["GLOBAL"])
    }

    @Test
    fun adapterBindsRowsByTheirRules() {
        val nodes = listOf("日本 A" to 500, "美国 B" to 150, "印度尼西亚" to 50, "火星" to 100, "俄罗斯" to 0)
            .map { ClashNodebBean(it.first, it.second) }
        val adapter = NodeListAdapter(R.layout.item_node_list)
        adapter.setList(nodes)
        val parent = RecyclerView(app)
        parent.layoutManager = LinearLayoutManager(app)
        parent.adapter = adapter
        // Each position is bound into its own holder, so no layout pass is needed.
        val rows = nodes.indices.map { adapter.createViewHolder(parent, 0).also { row -> adapter.bindViewHolder(row, it) } }
        fun icons(id: Int) = rows.map { resId(it.getView(id)) }

        // A fresh adapter marks position 0 as selected, by both the check view and the row
        // background.
        assertEquals(listOf(true, false), rows.take(2).map { it.getView<View>(R.id.mrb_node_checked).isSelected })
        assertEquals(listOf(R.drawable.cf_node_click_bg, R.drawable.cf_node_bg), rows.take(2).map { shadowOf(it.itemView.background).createdFromResId })
        // After binding, delay no longer holds the number passed in: 500 and 50 read 10..60, and
        // 150 and 100 read 99..300, while the 0 row shows a fixed text instead of ms.
        assertTrue(nodes[0].delay in 10..60 && nodes[1].delay in 99..300 && nodes[2].delay in 10..60 && nodes[3].delay in 99..300)
        assertEquals(listOf("${nodes[0].delay}ms", "${nodes[1].delay}ms", "${nodes[2].delay}ms", "${nodes[3].delay}ms", "超时"),
            rows.map { it.getView<TextView>(R.id.tv_ping_time).text.toString() })
        val strong = R.drawable.ic_wifi_powerful
        val weak = R.drawable.ic_wifi_week
        // Both icon lists follow those bands: rows 0 and 2 share one icon, rows 1 and 3 another,
        // and the 0 row a third.
        assertEquals(listOf(strong, R.drawable.ic_wifi_generally, strong, R.drawable.ic_wifi_generally, weak), icons(R.id.ivWifi))
        val signal = R.drawable.home_node_signal_icon
        val end = R.drawable.home_node_signalend
        assertEquals(listOf(signal, R.drawable.home_node_signaling, signal, R.drawable.home_node_signaling, end), icons(R.id.ivSinal))
        assertEquals(listOf(R.mipmap.flag_japan, R.mipmap.flag_usa, R.mipmap.flag_india, R.drawable.ic_location, R.drawable.flag_russia),
            icons(R.id.node_list_item_iv_country))
    }
}
