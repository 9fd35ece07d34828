// Stand-in for the core module's Clash entry point (com.cncat.vpn, not published): its override slots.
package com.cncat.vpn.core

object Clash {
    enum class OverrideSlot { Persist, Session }
}
