/*
 * Hosts the home fragment and binds the core service for the activity's lifetime, sharing the
 * binder through clashBinder. It also runs the heartbeat loop and opens the recharge page in a
 * browser.
 */
package com.galdalio.clash.act

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.cncat.vpn.service.ClashBinder
import com.cncat.vpn.service.ClashService
import com.galdalio.clash.fragment.AccelerateViewModel
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.util.CommonUtils

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The launcher: hosts the home screen and keeps the core service bound. */
class NewMainActivity : AppCompatActivity() {
    private var uploadJob: Job? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of another type leaves clashBinder null, so code reading it must cope with
            // null until the connection arrives.
            clashBinder = service as? ClashBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            clashBinder = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CommonUtils.init(application)
        // Only on first creation: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, NewAccFragment()).commit()
        }
        bindService(Intent(this, ClashService::class.java), connection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }

    /** Sends a heartbeat at once, then every UPLOAD_PERIOD_MS, until stopUploadTimer. */
    fun startUploadTimer() {
        // Cancelling first keeps a single loop alive when start is called twice; the loop also
        // ends when the activity is destroyed, since lifecycleScope cancels it.
        uploadJob?.cancel()
        uploadJob = lifecycleScope.launch {
            while (true) {
                AccelerateViewModel.upload()
                delay(UPLOAD_PERIOD_MS)
            }
        }
    }

    fun stopUploadTimer() {
        uploadJob?.cancel()
    }

    fun goBackupRechargeWeb() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AccelerateViewModel.host() + "recharge")))
    }

    companion object {
        const val UPLOAD_PERIOD_MS = 60_000L

        /** The current node's name, handed to the node picker. */
        var currentNodeName: String? = null
        var clashBinder: ClashBinder? = null
        /**
         * Never null in practice despite its type: host() plus the path, so the !! in the node
         * picker always passes.
         */
        val subUrl: String?
            get() = AccelerateViewModel.host() + "api/subscribe"
    }
}
