/*
 * Keeps the application for static access, picks random numbers and starts or stops the core
 * service.
 */
package com.galdalio.clash.util

import android.app.Application
import android.content.Context
import android.content.Intent

import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.service.ClashService

object CommonUtils {
    /**
     * Reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var application: Application

    /** Called by the launcher activity when it is created. */
    fun init(app: Application) {
        application = app
    }

    fun getApp(): Application = application
}

object Utils {
    /**
     * Both ends are included: (1, 3) gives 1, 2 or 3; min above max throws NoSuchElementException.
     */
    fun generateRandomNumber(min: Int, max: Int): Int = (min..max).random()
}

fun startClashService(context: Context) {
    context.startService(Intent(context, ClashService::class.java))
}

/** Asks the running core to stop; it answers with ACTION_CLASH_STOPPED. */
fun stopClashService(context: Context) {
    context.sendBroadcast(Intent(Intents.ACTION_CLASH_REQUEST_STOP).setPackage(context.packageName))
}
