// Stand-in for the core module's tunnel model (com.cncat.vpn, not published): the modes and the override
// that carries one.
package com.cncat.vpn.core.model

class TunnelState {
    enum class Mode { Direct, Global, Rule }
}

class ConfigurationOverride {
    @JvmField
    var mode: TunnelState.Mode? = null

    fun setMode(mode: TunnelState.Mode?) {
        this.mode = mode
    }
}
