// Stand-in for the core module's Clash service and its binder (com.cncat.vpn, not published). It opens
// no tunnel: started, it reports ACTION_CLASH_STARTED inside the app; on ACTION_CLASH_REQUEST_STOP it
// stops and reports ACTION_CLASH_STOPPED. The binder keeps the overrides and selections patched into it.
package com.cncat.vpn.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder

import androidx.core.content.ContextCompat

import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.ConfigurationOverride
import com.cncat.vpn.core.model.TunnelState

import java.util.concurrent.ConcurrentHashMap

class ClashService : Service() {
    private val binder = ClashBinder()

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            stopSelf()
            report(Intents.ACTION_CLASH_STOPPED)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(Intents.ACTION_CLASH_REQUEST_STOP)
        ContextCompat.registerReceiver(this, stopReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        report(Intents.ACTION_CLASH_STARTED)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(stopReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    private fun report(action: String) = sendBroadcast(Intent(action).setPackage(packageName))
}

class ClashBinder : Binder() {
    private val modes = ConcurrentHashMap<Clash.OverrideSlot, TunnelState.Mode>()
    val selections = ConcurrentHashMap<String, String>()

    fun queryOverride(slot: Clash.OverrideSlot) = ConfigurationOverride().apply { mode = modes[slot] }

    fun patchOverride(slot: Clash.OverrideSlot, override: ConfigurationOverride) {
        override.mode?.let { modes[slot] = it } ?: modes.remove(slot)
    }

    /** GLOBAL leads the groups only while the session runs in Global mode. */
    fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> {
        val groups = selections.keys.filter { it != GLOBAL }
        return if (modes[Clash.OverrideSlot.Session] == TunnelState.Mode.Global) listOf(GLOBAL) + groups else groups + GLOBAL
    }

    fun patchSelector(group: String, name: String): Boolean {
        selections[group] = name
        return true
    }

    private companion object {
        const val GLOBAL = "GLOBAL"
    }
}
