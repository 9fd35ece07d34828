// Stand-in for the core module's logger (com.cncat.vpn, not published): writes to android.util.Log.
package com.cncat.vpn.common.log

object Log {
    private const val TAG = "ClashCore"

    fun d(message: String) = android.util.Log.d(TAG, message)

    fun i(message: String) = android.util.Log.i(TAG, message)
}
