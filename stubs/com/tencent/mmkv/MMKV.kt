// Stand-in for MMKV (com.tencent:mmkv): the served library loads an Android-only native library that the
// JVM can't load. Keeps the values in memory for the life of the process.
package com.tencent.mmkv

import java.util.concurrent.ConcurrentHashMap

class MMKV private constructor() {
    private val values = ConcurrentHashMap<String, Any>()

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    fun decodeString(key: String, defaultValue: String?): String? = values[key] as? String ?: defaultValue

    fun decodeInt(key: String, defaultValue: Int): Int = values[key] as? Int ?: defaultValue

    fun decodeLong(key: String, defaultValue: Long = 0): Long = values[key] as? Long ?: defaultValue

    @Suppress("UNCHECKED_CAST")
    fun decodeStringSet(key: String, defaultValue: Set<String>?): Set<String>? = values[key] as? Set<String> ?: defaultValue

    fun encode(key: String, value: Any?): Boolean {
        if (value == null) values.remove(key) else values[key] = value
        return true
    }

    fun clearAll() = values.clear()

    companion object {
        private val instance = MMKV()

        // Returns the instance at once here, unlike MMKV, whose defaultMMKV throws
        // IllegalStateException until MMKV.initialize has run.
        @JvmStatic
        fun defaultMMKV(): MMKV = instance
    }
}
