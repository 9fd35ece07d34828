/*
 * Loads the subscription's nodes into a list with the caller's current node marked; a tap stores,
 * publishes and returns that node.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galdalio.clash.R
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.fragment.AccelerateViewModel
import com.galdalio.clash.view.adapter.NodeListAdapter
import com.tencent.mmkv.MMKV

import kotlinx.coroutines.launch

/** The node picker: lists the subscription's nodes, the current one selected, and returns the tapped one. */
class ChaoFeiChangeNodeActivity : AppCompatActivity() {
    enum class ProxyMode { PAC, GLOBAL }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adapter = NodeListAdapter(R.layout.item_node_list)
        adapter.setOnItemClickListener { _, _, position -> choose(adapter.getItem(position)) }
        setContentView(RecyclerView(this).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        })
        val viewModel = ViewModelProvider(this).get(AccelerateViewModel::class.java)
        val current = intent.getStringExtra("current_node")
        lifecycleScope.launch {
            // get switches to the IO dispatcher and back, so the callback runs on lifecycleScope's
            // main thread; if the request fails it never runs and the list stays empty. The mark
            // from indexOfFirst is -1 when no node carries that name, as when no current_node
            // extra came.
            viewModel.getNodeOther(NewMainActivity.subUrl!!) { nodes ->
                adapter.selectedPosition = nodes.indexOfFirst { it.name == current }
                adapter.setList(nodes)
            }
        }
    }

    private fun choose(node: ClashNodebBean) {
        MMKV.defaultMMKV().encode("node_select_name_key", node.name)
        MMKV.defaultMMKV().encode("node_select_Delay", node.delay)
        NewMainActivity.currentNodeName = node.name
        val result = Intent().putExtra("select_node_name", node.name).putExtra("nodeDelay", node.delay)
            .putExtra("vpn_is_runing", intent.getBooleanExtra("vpn_is_runing", false))
        setResult(RESULT_OK, result)
        finish()
    }
}
