/*
 * Checks three helpers of the home screen: the domain dialog's buttons, runActivityResult's
 * registration keys and results, and reuse of one loading dialog.
 */
package com.galdalio.clash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.galdalio.clash.view.dialog.DialogAutoDoMainChoose

import kotlinx.coroutines.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CallerTest : AppHarness() {
    @Test
    fun domainDialogHandsButtonsToListener() {
        val dialog = DialogAutoDoMainChoose(launch())
        val calls = mutableListOf<String>()
        dialog.setOnTryButtonListener(object : DialogAutoDoMainChoose.OnTryButtonListener {
            override fun tryButton() {
                calls += "try"
            }

            override fun cancel() {
                calls += "cancel"
            }
        })
        dialog.show()
        dialog.but_try.performClick()
        dialog.but_cancel.performClick()
        // Back press is expected to record nothing and leave the dialog showing.
        @Suppress("DEPRECATION")
        dialog.onBackPressed()
        assertEquals(listOf("try", "cancel"), calls)
        assertTrue(dialog.isShowing)
        // The dialog window must span the full width.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.window!!.attributes.width)
    }

    @Test
    fun runActivityResultReturnsResultUnderNextKey() {
        launch()
        // Cast so the contract fits runActivityResult's Any? types.
        @Suppress("UNCHECKED_CAST")
        val contract = ActivityResultContracts.StartActivityForResult() as ActivityResultContract<Any?, Any?>
        // Reads the registered keys from the state the registry saves.
        fun keys() = Bundle().also { activity.activityResultRegistry.onSaveInstanceState(it) }
            .getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS")!!
        // Each round expects the next key, 0 then 1, so keys are not reused between calls.
        for (key in listOf("0", "1")) {
            var result: Any? = null
            fragment.lifecycleScope.launch { result = fragment.runActivityResult(contract, Intent("pick")) }
            idle()
            // While the call waits, its key stays registered.
            assertTrue(key in keys())
            val request = shadowOf(activity).nextStartedActivityForResult
            // The answer's action is set to the key, so the returned result shows which call it
            // reached.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent(key))
            idle()
            assertEquals(key, (result as ActivityResult).data!!.action)
            // Once the result arrives the registration is gone.
            assertFalse(key in keys())
        }
    }

    @Test
    fun showLoadingReusesOneDialog() {
        launch()
        // An empty text falls back to a default message.
        fragment.showLoading("", activity)
        val dialog = ShadowDialog.getLatestDialog()
        fun message() = dialog.findViewById<TextView>(android.R.id.message).text
        assertEquals("进行中...", message())
        fragment.showLoading("稍候", activity)
        // The second call reuses the first dialog and only changes its text.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals("稍候", message())
        assertTrue(dialog.isShowing)
        fragment.hideLoading()
        assertFalse(dialog.isShowing)
    }
}
