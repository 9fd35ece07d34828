// Stand-in for the core module's broadcast actions (com.cncat.vpn, not published).
package com.cncat.vpn.common.constants

object Intents {
    private const val PREFIX = "com.cncat.vpn.intent.action"
    const val ACTION_CLASH_STARTED = "$PREFIX.CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = "$PREFIX.CLASH_STOPPED"
    const val ACTION_CLASH_REQUEST_STOP = "$PREFIX.CLASH_REQUEST_STOP"
    const val ACTION_Glo_Mode = "$PREFIX.GLOBAL_MODE"
    const val ACTION_OVERRIDE_CHANGED = "$PREFIX.OVERRIDE_CHANGED"
}
