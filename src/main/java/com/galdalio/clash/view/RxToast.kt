/*
 * Shows short toasts via the application, so CommonUtils.init must run first.
 */
package com.galdalio.clash.view

import android.widget.Toast

import com.galdalio.clash.util.CommonUtils

object RxToast {
    fun info(text: String) = Toast.makeText(CommonUtils.getApp(), text, Toast.LENGTH_SHORT).show()

    fun success(text: String) = info(text)
}
