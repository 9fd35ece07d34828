/*
 * Builds a non-cancelable, full-width dialog from dialog_domain_choose with a title, a domain list
 * and try and cancel buttons. Both button clicks are routed to one OnTryButtonListener. Every
 * constructor calls initView, which inflates and wires the views, sets the window layout and then
 * reads host settings from the default MMKV store.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tencent.mmkv.MMKV
import com.galdalio.clash.R

open class DialogAutoDoMainChoose : RxDialog {
    interface OnTryButtonListener {
        fun tryButton()
        fun cancel()
    }

    interface OnListItemListener {
        fun listItemClick()
    }

    /**
     * Both click handlers read this directly, so setOnTryButtonListener must be called before the
     * user taps either button. An unset lateinit throws UninitializedPropertyAccessException when
     * accessed.
     */
    lateinit var onTryListener: OnTryButtonListener
    lateinit var but_try: TextView
    lateinit var but_cancel: TextView
    lateinit var titleView: TextView
    lateinit var domainRecyclerView: RecyclerView
    lateinit var onDomainListItemListener: OnListItemListener

    /**
     * This constructor and the next three force a non-null context with !!, so passing null throws
     * before initView runs.
     */
    constructor(context: Context?, theme: Int) : super(context!!, theme) {
        initView()
    }

    constructor(
        context: Context?,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context!!, cancelable, cancelListener) {
        initView()
    }

    constructor(context: Context?) : super(context!!) {
        initView()
    }

    constructor(context: Activity?) : super(context!!) {
        initView()
    }

    /**
     * This one passes context through without the non-null check the other constructors apply.
     */
    constructor(context: Context?, alpha: Float, mGravity: Int) : super(
        context,
        alpha,
        mGravity
    ) {
        initView()
    }

    /**
     * Starts as an empty LinkedHashSet, which keeps insertion order. The declared type is a
     * read-only Set, so callers replace it rather than add to it.
     */
    var domainFinishSet: Set<String> = LinkedHashSet()

    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        onTryListener = listener
    }

    fun initView() {
        val layout = LayoutInflater.from(context).inflate(R.layout.dialog_domain_choose, null)
        titleView = layout.findViewById(R.id.tv_title)
        but_try = layout.findViewById(R.id.but_try)
        but_cancel = layout.findViewById(R.id.but_cancel)
        domainRecyclerView = layout.findViewById(R.id.domian_list)

        // The lambdas read onTryListener only at click time, so the listener can be set after
        // construction.
        but_try.setOnClickListener { onTryListener.tryButton() }
        but_cancel.setOnClickListener { onTryListener.cancel() }

        setContentView(layout)
        // Back presses and outside touches do not dismiss the dialog, so closing it is left to
        // whatever the listener does for the buttons.
        setCancelable(false)

        // window is nullable, so the full width and wrap-content height are applied only when a
        // window exists.
        window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        initHosts()
    }

    /**
     * Reads the current_host string, with a default URL, and the router_host string set from the
     * default MMKV instance. MMKV must be initialized before the dialog is constructed.
     */
    fun initHosts() {
        // 获取实例
        val mmkv = MMKV.defaultMMKV()

        val defaultValue = "https://host.example/"
        // 读取存储的字符串
        mmkv.decodeString("current_host", defaultValue)

        // 读取存储的字符串集合
        mmkv.decodeStringSet("router_host", HashSet())
    }

}
