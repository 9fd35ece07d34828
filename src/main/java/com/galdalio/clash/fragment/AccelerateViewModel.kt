/*
 * Requests go through request, which wraps get in a coroutine and turns the answer or any
 * exception into an HttpStatus; getNodeOther and upload call get directly and drop fetch failures
 * instead. get demands code 200 in every answer.
 */
package com.galdalio.clash.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.ShowNode
import com.tencent.mmkv.MMKV

import java.io.IOException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Talks to the API host stored as "current_host". Every request reports Loading, then Success with the
 * parsed answer or Failure with the reason, through httpStatus on the main thread, so no status is lost.
 */
class AccelerateViewModel : ViewModel() {
    val httpStatus = MutableLiveData<HttpStatus>()

    fun getSelectNodeInfo() = request(HttpReqType.SelectNode, "api/node/show") {
        val data = it.optJSONObject("data")
        // code must be present or the request fails; a missing data object gives ShowNode with
        // null data, and missing flags read as false.
        ShowNode(it.getInt("code"), data?.let { d -> ShowNode.Data(d.optBoolean("countryFlag"), d.optBoolean("screenshotFlag")) })
    }

    fun appStartupStatus() = request(HttpReqType.AppStartupStatus, "api/app/start") {
        AppStartupStatus(it.optJSONObject("data")?.let { d -> AppStartupStatus.Data(d.getInt("id")) })
    }

    /**
     * The whole answer object is the Success payload, as nothing is parsed from it.
     */
    fun appStopStatus(connectId: Int) = request(HttpReqType.AppStopStatus, "api/app/stop?id=$connectId") { it }

    /** Hands the subscription's nodes to the callback; an unreachable subscription hands on nothing. */
    suspend fun getNodeOther(subUrl: String, callback: (List<ClashNodebBean>) -> Unit) {
        // Only the fetch sits inside runCatching, so a node without a name throws out of this
        // function instead of being dropped; a missing delay reads as 0.
        runCatching { get(subUrl).getJSONArray("data") }.onSuccess { nodes ->
            callback(List(nodes.length()) { nodes.getJSONObject(it).run { ClashNodebBean(getString("name"), optInt("delay")) } })
        }
    }

    private fun request(reqType: HttpReqType, path: String, parse: (JSONObject) -> Any) = viewModelScope.launch {
        // Loading is set, then get suspends, so observers see Loading before the outcome; a parse
        // error also ends as Failure.
        httpStatus.value = HttpStatus.Loading
        httpStatus.value = try {
            HttpStatus.Success(reqType, parse(get(host() + path)))
        } catch (e: Exception) {
            HttpStatus.Failure(reqType, e.message ?: e.toString())
        }
    }

    companion object {
        /**
         * The stored host, or the fixed default, must end with a slash, since paths are appended
         * without one.
         */
        fun host(): String = MMKV.defaultMMKV().decodeString("current_host", "https://host.example/")!!

        /** The heartbeat of a running connection; its answer is not needed. */
        suspend fun upload() = runCatching { get(host() + "api/app/upload") }

        private suspend fun get(url: String): JSONObject = withContext(Dispatchers.IO) {
            val answer = JSONObject(URL(url).readText())
            // A non-200 code becomes an IOException carrying msg, e.g. code 400 with msg "bad id"
            // ends as Failure(reqType, "bad id").
            if (answer.getInt("code") != 200) throw IOException(answer.optString("msg"))
            answer
        }
    }
}
