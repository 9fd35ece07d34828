/*
 * Dialog types built in code: a base that can set the window's alpha and gravity, a loading dialog
 * with one changeable message and a question with two buttons. Views carry standard android ids so
 * callers can find them.
 */
package com.galdalio.clash.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

open class RxDialog : Dialog {
    constructor(context: Context, theme: Int) : super(context, theme)

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) :
        super(context, cancelable, cancelListener)

    constructor(context: Context) : super(context)

    constructor(context: Context?, alpha: Float, gravity: Int) : super(context!!) {
        window?.run {
            setGravity(gravity)
            // A null context throws in this constructor; reassigning attributes calls
            // setAttributes, which is what applies the changed alpha to the window.
            attributes = attributes.also { it.alpha = alpha }
        }
    }
}

/** A dialog that shows a message while something is in progress. */
class RxDialogShapeLoading(context: Context) : RxDialog(context) {
    private val message = TextView(context).apply {
        id = android.R.id.message
        // Padding is in pixels, not dp.
        setPadding(48, 48, 48, 48)
    }

    init {
        setContentView(message)
    }

    fun setMessage(text: String) {
        message.text = text
    }
}

/** A question with a sure and a cancel button. */
class RxDialogSureCancel(context: Context?) : RxDialog(context!!) {
    private val content = TextView(context).apply { id = android.R.id.message }
    private val sure = Button(context).apply {
        id = android.R.id.button1
        text = "确定"
    }
    private val cancel = Button(context).apply {
        id = android.R.id.button2
        text = "取消"
    }

    init {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(48, 48, 48, 48)
        // Order decides the vertical layout: message, then sure, then cancel.
        listOf(content, sure, cancel).forEach(layout::addView)
        setContentView(layout)
    }

    fun setContent(text: String) {
        content.text = text
    }

    /**
     * Clicks do not close the dialog; the listener must dismiss it itself.
     */
    fun setSureListener(listener: View.OnClickListener) = sure.setOnClickListener(listener)

    fun setCancelListener(listener: View.OnClickListener) = cancel.setOnClickListener(listener)
}
