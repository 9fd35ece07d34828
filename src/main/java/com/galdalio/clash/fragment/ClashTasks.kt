/*
 * Holds the start sequence and its helpers around NewAccFragment: ClashStartTask runs the start,
 * ModeSyncTask writes the mode into the core through the static binder, and ActivityResultRunner
 * turns an activity result into a suspending call.
 */
package com.galdalio.clash.fragment

import android.net.VpnService

import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment

import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.TunnelState
import com.galdalio.clash.R
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.util.startClashService
import com.tencent.mmkv.MMKV

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Starts acceleration. A tap (isStart) first asks for the VPN permission; the answer comes back to
 * onActivityResult as REQUEST_CONNECT. Then the core starts, the node is selected, the mode put back
 * (fetchNodes switches the session to Global), the start reported and the heartbeat started.
 */
suspend fun ClashStartTask(isStart: Boolean, fragment: NewAccFragment) {
    val context = fragment.requireContext()
    if (isStart) {
        // prepare gives null when the permission is already held, so only a first start leaves to
        // ask; a call with isStart false skips the check.
        val intent = VpnService.prepare(context)
        if (intent != null) {
            withContext(Dispatchers.Main) { fragment.startActivityForResult(intent, NewAccFragment.REQUEST_CONNECT) }
            return
        }
    }
    withContext(Dispatchers.Main) { fragment.showLoading(context.getString(R.string.ConnectingInProgress), context) }
    startClashService(context)
    fragment.fetchNodes()
    ModeSyncTask(NewAccFragment.isGlo, fragment)
    fragment.accelerateViewModel.appStartupStatus()
    fragment.startUploadTimer()
}

/** Puts the mode into the core's session override: Global, or Rule for the intelligent mode. */
fun ModeSyncTask(isGlobal: Boolean, fragment: NewAccFragment) {
    // With no binder yet the call does nothing and reports nothing.
    NewMainActivity.clashBinder?.let { clashBinder ->
        val override = clashBinder.queryOverride(Clash.OverrideSlot.Session)
        override.setMode(if (isGlobal) TunnelState.Mode.Global else TunnelState.Mode.Rule)
        // Writing the queried override back, with only the mode changed, keeps the session's other
        // override settings.
        clashBinder.patchOverride(Clash.OverrideSlot.Session, override)
    }
}

/** Takes the subscription's first node as the selected one, shows it and selects it in the core. */
class NodeOtherCallback(private val fragment: NewAccFragment, private val scope: CoroutineScope) : (List<ClashNodebBean>) -> Unit {
    override fun invoke(nodes: List<ClashNodebBean>) {
        fragment.proList = nodes
        // proList takes the list even when empty; an empty list then stops here with nothing
        // stored or shown.
        val node = nodes.firstOrNull() ?: return
        MMKV.defaultMMKV().encode("node_select_name_key", node.name)
        MMKV.defaultMMKV().encode("node_select_Delay", node.delay)
        fragment.showNode(node.name, node.delay)
        // invoke is not suspending, so fetchNodes is launched in the caller's scope.
        scope.launch { fragment.fetchNodes() }
    }
}

/**
 * Launches the contract under the key, registered for the ActivityResultLifecycle opened last, and returns
 * the result that comes back. Closing that lifecycle ends the registration.
 */
suspend fun ActivityResultRunner(fragment: Fragment, key: String, contract: ActivityResultContract<Any?, Any?>, input: Any?): Any {
    // Throws when no ActivityResultLifecycle has been created.
    val lifecycle = ActivityResultLifecycle.opened!!
    return suspendCancellableCoroutine { continuation ->
        val launcher = fragment.requireActivity().activityResultRegistry.register(key, lifecycle, contract) {
            continuation.resume(it ?: Unit)
        }
        // Registering needs the owner below STARTED, and results are only delivered once it is
        // STARTED, so start comes between register and launch.
        lifecycle.start()
        launcher.launch(input)
    }
}
