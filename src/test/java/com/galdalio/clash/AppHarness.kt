/*
 * Tests extending this share one core service and binder; each launch brings up a fresh local
 * server and a new activity. The main looper only moves when idled, so clicks and waits idle it.
 */
package com.galdalio.clash

import android.content.ComponentName
import android.os.Looper
import android.view.View

import backend.ApiServer
import com.cncat.vpn.service.ClashBinder
import com.cncat.vpn.service.ClashService
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.net.http.HttpStatus
import com.tencent.mmkv.MMKV

import java.io.File

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the system's part: the backend on loopback, the bound and started core service, the main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    val app = RuntimeEnvironment.getApplication()!!
    val core = Robolectric.buildService(ClashService::class.java).create()
    /**
     * The same binder serves every launch, so tests can read the core's selections and overrides
     * through it.
     */
    val binder = core.get().onBind(null) as ClashBinder
    lateinit var backend: ApiServer
    lateinit var activity: NewMainActivity
    val fragment get() = activity.supportFragmentManager.fragments[0] as NewAccFragment
    val host get() = MMKV.defaultMMKV().decodeString("current_host", null)

    @Before
    fun reset() {
        // Companion fields live as long as the JVM, so they are reset along with storage for each
        // test.
        MMKV.defaultMMKV().clearAll()
        NewAccFragment.clashRunning = false
        NewAccFragment.isGlo = false
        NewMainActivity.currentNodeName = null
    }

    @After
    fun stopBackend() {
        if (::backend.isInitialized) backend.stop()
    }

    /** Opens the home screen against a new backend and waits for its display settings. */
    fun launch(countryFlag: Boolean = true, screenshotFlag: Boolean = true, reachable: Boolean = true): NewMainActivity {
        stopBackend()
        backend = ApiServer(countryFlag, screenshotFlag, File("src/test/resources/nodes.json"))
        // The port comes from start(); the trailing slash is needed because request paths are
        // appended directly.
        MMKV.defaultMMKV().encode("current_host", "http://127.0.0.1:${backend.start()}/")
        // Stopping after storing the address leaves the host pointing at a closed port.
        if (!reachable) backend.stop()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ClashService::class.java), binder)
        activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        // Clears the record of started services so nextStartedService later sees only starts made
        // after launch.
        shadowOf(app).clearStartedServices()
        waitFor { fragment.accelerateViewModel.httpStatus.value.let { it != null && it !is HttpStatus.Loading } }
        return activity
    }

    /**
     * Paid until one hour from now: 3,600,000 ms.
     */
    fun pay() = MMKV.defaultMMKV().encode("vpn_valid_period", System.currentTimeMillis() + 3_600_000)

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s, idling the main looper each round so results posted from IO
        // threads are delivered.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
    }

    /** Starts the core service that the app asked for, and waits until the start has run to its end. */
    fun startRequestedCore() {
        waitFor { shadowOf(app).nextStartedService != null }
        core.startCommand(0, 1)
        waitFor { backend.heartbeats.get() > 0 }
    }
}
