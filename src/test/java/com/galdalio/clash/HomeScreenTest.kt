/*
 * End-to-end checks of the home screen, each starting from a fresh launch against the local
 * server: a full start and stop, the recharge-only path for an expired account, mode changes,
 * display settings from the server, and the activity and recharge rows.
 */
package com.galdalio.clash

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.TunnelState
import com.galdalio.clash.act.ChaoFeiActivityActivity
import com.galdalio.clash.act.ConnectionModeActivity
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ShowNode
import com.tencent.mmkv.MMKV

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

class HomeScreenTest : AppHarness() {
    /**
     * The mode the core holds in its session override.
     */
    private val sessionMode get() = binder.queryOverride(Clash.OverrideSlot.Session).mode

    private fun dialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)

    @Test
    fun startThenStop() {
        launch()
        pay()
        // A non-null prepare result makes the start ask for VPN permission first.
        ShadowVpnService.setPrepareResult(Intent("vpn"))
        click(R.id.iv_accelerate)
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val permission = shadowOf(activity).nextStartedActivityForResult
        // Granting the permission resumes the start through the fragment's result handling.
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
        startRequestedCore()
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(NewAccFragment.clashRunning)
        assertEquals("加速成功", ShadowToast.getTextOfLatestToast())
        assertFalse(loading.isShowing)
        assertEquals(View.VISIBLE, view<View>(R.id.tvLinkEnd).visibility)
        assertEquals("日本 东京", view<TextView>(R.id.tvCountStr).text)
        // The first node in the node file becomes the selection of the core's GLOBAL group.
        assertEquals("日本 东京", binder.selections["GLOBAL"])
        // Rule, because isGlo is false and the stored mode is put back after nodes are fetched.
        assertEquals(TunnelState.Mode.Rule, sessionMode)

        click(R.id.iv_accelerate)
        // While running, a tap asks first; cancel leaves the connection up.
        dialogButton(android.R.id.button2).performClick()
        assertTrue(NewAccFragment.clashRunning)
        click(R.id.iv_accelerate)
        dialogButton(android.R.id.button1).performClick()
        waitFor { !NewAccFragment.clashRunning && backend.stoppedIds.isNotEmpty() }
        // Every connect id reported at start was reported as stopped.
        assertEquals(backend.startedIds, backend.stoppedIds)
        // The loading dialog was reused for disconnecting.
        assertEquals("正在断开...", loading.findViewById<TextView>(android.R.id.message).text)
        assertFalse(loading.isShowing)
        assertEquals("点击连接", view<TextView>(R.id.tvLinkTxt).text)
        assertEquals(View.GONE, view<View>(R.id.alLinKSuc).visibility)
        // Two minutes on the looper would give heartbeats at 0, 60 and 120 s if the loop still
        // ran, a count of 3; the count of 1 shows it stopped. The sleep gives any stray request
        // time to arrive.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMinutes(2))
        Thread.sleep(300)
        assertEquals(1, backend.heartbeats.get())
    }

    @Test
    fun expiredAccountOnlyOffersRecharge() {
        launch()
        // Both a missing and a past expiry count as expired.
        for (period in listOf(null, System.currentTimeMillis() - 1000)) {
            MMKV.defaultMMKV().encode("vpn_valid_period", period)
            click(R.id.iv_accelerate)
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            // The dialog is not cancelable; its pay button closes it and opens the recharge page.
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.getCustomView().findViewById<View>(R.id.tv_pay_finish).performClick()
            assertFalse(dialog.isShowing)
            assertEquals(host + "recharge", shadowOf(activity).nextStartedActivity.dataString)
        }
        // No core start was requested in either case.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun changeModeUnlessRunning() {
        launch()
        click(R.id.clModel)
        val request = shadowOf(activity).nextStartedActivityForResult
        val modes = Robolectric.buildActivity(ConnectionModeActivity::class.java, request.intent).setup().get()
        // button1 is Global; idling delivers the mode broadcast to the home screen.
        modes.findViewById<View>(android.R.id.button1).performClick()
        idle()
        assertTrue(NewAccFragment.isGlo)
        // The picker's result code is handed back as the activity system would.
        shadowOf(activity).receiveResult(request.intent, shadowOf(modes).resultCode, null)
        assertEquals("全局模式", view<TextView>(R.id.tvModel).text)
        waitFor { sessionMode == TunnelState.Mode.Global }

        // While running, tapping the mode row shows a toast and opens nothing.
        NewAccFragment.clashRunning = true
        click(R.id.clModel)
        assertEquals("请先断开连接再切换模式", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        NewAccFragment.clashRunning = false
        NewAccFragment.isGlo = false
        // After clearing the in-memory flags, a new launch must bring back Global from storage.
        launch()
        assertEquals("全局模式", view<TextView>(R.id.tvModel).text)
        assertTrue(NewAccFragment.isGlo)
    }

    @Test
    fun displaySettingsFromBackend() {
        // Both flags on: node and mode rows shown, screenshots allowed and the flag stored as
        // true.
        launch(countryFlag = true, screenshotFlag = true)
        assertEquals(View.VISIBLE, view<View>(R.id.clNodes).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.clModel).visibility)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertTrue(MMKV.defaultMMKV().decodeBool("screenshotFlag", false))
        // A ShowNode with null data counts as screenshots off: FLAG_SECURE set and false stored.
        fragment.httpSuccess(HttpStatus.Success(HttpReqType.SelectNode, ShowNode(200, null)))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertFalse(MMKV.defaultMMKV().decodeBool("screenshotFlag", true))

        // Both flags off hides the rows and blocks screenshots.
        launch(countryFlag = false, screenshotFlag = false)
        assertEquals(View.GONE, view<View>(R.id.clNodes).visibility)
        assertEquals(View.GONE, view<View>(R.id.clModel).visibility)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertFalse(MMKV.defaultMMKV().decodeBool("screenshotFlag", true))
        // The server rejects an unknown id, and its message becomes the Failure's msg.
        fragment.accelerateViewModel.appStopStatus(7)
        waitFor { fragment.accelerateViewModel.httpStatus.value is HttpStatus.Failure }
        assertEquals("unknown connect id: id=7", (fragment.accelerateViewModel.httpStatus.value as HttpStatus.Failure).msg)

        // An unreachable server ends the first request, SelectNode, in Failure and leaves the node
        // row hidden.
        launch(reachable = false)
        val failure = fragment.accelerateViewModel.httpStatus.value as HttpStatus.Failure
        assertEquals(HttpReqType.SelectNode, failure.reqType)
        assertTrue(failure.msg.isNotEmpty())
        assertEquals(View.GONE, view<View>(R.id.clNodes).visibility)
    }

    @Test
    fun activityAndRechargeRows() {
        launch()
        click(R.id.clActivity)
        // The started intent is built into the real page to check the title it shows.
        val page = Robolectric.buildActivity(ChaoFeiActivityActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("活动", (page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
        click(R.id.clReCharge)
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        // The recharge row opens the host's recharge address in a browser view.
        assertEquals(host + "recharge", web.dataString)
    }
}
