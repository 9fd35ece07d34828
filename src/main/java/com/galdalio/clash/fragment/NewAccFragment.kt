/*
 * Drives the home screen that starts and stops the tunnel. init inflates the layout, and initViews
 * wires the click handlers and restores the saved proxy mode and node from MMKV. onActivityCreated
 * then creates the view model, observes it, registers a broadcast receiver and requests node info;
 * HTTP results come back through httpSuccess and httpFailure. The companion flags clashRunning and
 * isGlo hold the tunnel state: the receiver updates them from service broadcasts, and the click
 * handlers read them to decide whether to start, stop or refuse an action. Background work runs on
 * an IO scope that onDestroy cancels, and UI updates switch to Main.
 */
package com.galdalio.clash.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.TunnelState
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.ChaoFeiActivityActivity
import com.galdalio.clash.act.ChaoFeiChangeNodeActivity
import com.galdalio.clash.act.ConnectionModeActivity
import com.galdalio.clash.act.ExpensesRecordActivity
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.view.dialog.RxDialogSureCancel

import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope

/**
 * The CoroutineScope is implemented by delegating to ioScope. A bare launch inside this fragment
 * therefore runs on Dispatchers.IO unless a dispatcher is passed, as showNode and syncMode do.
 */
class NewAccFragment : BaseFragment(), CoroutineScope {
    /**
     * onDestroy cancels this scope. After that, launch calls from showNode, startAccelerate and
     * syncMode start nothing.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)
    override val coroutineContext: CoroutineContext
        get() = ioScope.coroutineContext

    /**
     * Assigned in onActivityCreated. fetchNodes and onStopConfirmed read it, and reading it before
     * that assignment throws UninitializedPropertyAccessException.
     */
    lateinit var accelerateViewModel: AccelerateViewModel
    /**
     * Reads progressDialog, so it stays null until showLoading first creates the dialog. Until
     * then, updateLoadingState and the receiver's cancel and show calls do nothing.
     */
    private val loadingDialog: RxDialogShapeLoading? get() = progressDialog
    private var accelerateIv: AppCompatImageView? = null
    private var loadingIcon: AppCompatImageView? = null
    private var loadingText: TextView? = null
    private var loadingLayout: LinearLayout? = null
    private var nodesLayout: ConstraintLayout? = null
    private var modelLayout: ConstraintLayout? = null
    private var countImg: AppCompatImageView? = null
    private var countText: TextView? = null
    private var signalIcon: AppCompatImageView? = null
    private var wifiIcon: AppCompatImageView? = null
    private var modelText: TextView? = null
    private var linkSuccessView: AppCompatImageView? = null
    private var linkEndText: TextView? = null
    private var linkText: TextView? = null
    private var modelIcon: AppCompatImageView? = null
    private var activityLayout: ConstraintLayout? = null
    private var rechargeLayout: ConstraintLayout? = null
    /**
     * Set to true when the started broadcast arrives and to false when the user confirms a stop.
     */
    private var accelerating = false
    var proList: List<ClashNodebBean>? = null
    private var progressDialog: RxDialogShapeLoading? = null

    private val pageInfo = ExpensesRecordActivity.PageInfo()

    /**
     * The value -1 means no startup id has been received. httpSuccess stores the id from an
     * AppStartupStatus response, and onStopConfirmed reports a stop only when the id is not -1.
     */
    private var connectId = -1

    // 请求Id计数器，用作 ActivityResult 注册的唯一 key
    private val requestCounter: AtomicInteger = AtomicInteger()

    /**
     * Switches to Main and takes a fresh key from the counter (0, then 1, then 2…), so two
     * requests never share a registration key. The value of the use block becomes the result.
     */
    suspend fun runActivityResult(contract: ActivityResultContract<Any?, Any?>, input: Any?): Any = withContext(Dispatchers.Main) {
        val uniqueKey = requestCounter.getAndIncrement().toString()

        ActivityResultLifecycle().use {
            ActivityResultRunner(this@NewAccFragment, uniqueKey, contract, input)
        }
    }

    /**
     * The title bar stays visible while its back, more and title views are set INVISIBLE, so they
     * keep their space. The layout is inflated with a null root, so the layout_ attributes on its
     * root element are not applied before the view is added to the container.
     */
    override fun init(titleBarRl: RelativeLayout, backIv: ImageView, moreIv: TextView, titleTv: TextView, container: FrameLayout) {
        titleBarRl.visibility = View.VISIBLE
        backIv.visibility = View.INVISIBLE
        moreIv.visibility = View.INVISIBLE
        titleTv.visibility = View.INVISIBLE
        val view = View.inflate(activity, R.layout.fragment_accelerate, null)
        initViews(view)
        container.addView(view)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d("onActivityCreated")
        // ViewModelProvider(this) scopes the view model to this fragment, not to the host
        // activity.
        accelerateViewModel = ViewModelProvider(this).get(AccelerateViewModel::class.java)
        observe(this, accelerateViewModel)
        // Stores the new receiver in the companion clashRec, which cleanRec unregisters in
        // onDestroy.
        registerClashReceiver()
        accelerateViewModel.getSelectNodeInfo()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For REQUEST_CONNECT, RESULT_OK starts the tunnel only when clashRunning is false. Any
        // other result just cancels the loading dialog.
        if (requestCode == REQUEST_CONNECT) {
            if (resultCode == Activity.RESULT_OK) {
                if (clashRunning) {
                    Log.d("clashRunning $clashRunning")
                } else {
                    startAccelerate(false)
                }
            } else {
                loadingDialog?.cancel()
            }
        } else if (requestCode == CHECK_NODE_REQUEST_CODE) {
            nodeChooseBase(data)
        } else if (requestCode == 4) {
            syncMode()
        }
    }

    /**
     * When data is null, all three values are null and nothing runs, because currentName is null.
     * The 500 default applies only when the nodeDelay key is missing. Example: 500 is above 100,
     * so showNode picks the "signaling" icons.
     */
    fun nodeChooseBase(data: Intent?) {
        val currentName = data?.extras?.getString("select_node_name")
        val vpnIsRunning = data?.extras?.getBoolean("vpn_is_runing")
        val time = data?.extras?.getInt("nodeDelay", 500)

        Log.d("onActivityResult ==>>>  Node:$currentName")
        currentName?.let {
            showNode(it, time)
            // vpnIsRunning is nullable and is compared with true, so a missing extra counts as not
            // running.
            if (clashRunning || vpnIsRunning == true) {
                Log.d("clashRunning $clashRunning")
            } else {
                startAccelerate(false)
            }
            // Runs for every chosen node, whether or not a start was issued above.
            syncMode()
            // vpnIsRunning is the picker's extra, while clashRunning is the shared companion flag.
            if (vpnIsRunning == true && !clashRunning) {
                // Together with the branch above, at most one start fires per selection. If
                // neither the flag nor the extra reports running, the branch above starts. If the
                // extra says running but clashRunning is false, this branch starts instead.
                startAccelerate(false)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The IO scope is cancelled before the receiver is unregistered. Work launched earlier
        // stops at its next suspension point.
        ioScope.cancel()
        cleanRec(requireContext())
    }

    override fun onResume() {
        super.onResume()
        // Both states passed here only cancel the loading dialog, because the toast flag is false.
        // So resuming always dismisses a loading dialog left open.
        lifecycleScope.launch {
            Log.d("clashRunning==>$clashRunning")
            if (clashRunning) {
                updateLoadingState(CLASH_STARTED, false)
            } else {
                updateLoadingState(CLASH_STOP, false)
            }
        }
    }

    fun initViews(view: View) {
        accelerateIv = view.findViewById(R.id.iv_accelerate)
        loadingIcon = view.findViewById(R.id.loadingIcon)
        loadingText = view.findViewById(R.id.tvLoading)
        loadingLayout = view.findViewById(R.id.llLoading)
        nodesLayout = view.findViewById(R.id.clNodes)
        modelLayout = view.findViewById(R.id.clModel)
        countImg = view.findViewById(R.id.ivCountImg)
        countText = view.findViewById(R.id.tvCountStr)
        signalIcon = view.findViewById(R.id.aivSignal)
        wifiIcon = view.findViewById(R.id.aivWifi)
        modelText = view.findViewById(R.id.tvModel)
        linkSuccessView = view.findViewById(R.id.alLinKSuc)
        linkEndText = view.findViewById(R.id.tvLinkEnd)
        modelIcon = view.findViewById(R.id.avModelIcon)
        linkText = view.findViewById(R.id.tvLinkTxt)
        activityLayout = view.findViewById(R.id.clActivity)
        rechargeLayout = view.findViewById(R.id.clReCharge)

        rechargeLayout?.setOnClickListener { onRechargeClick(it) }
        activityLayout?.setOnClickListener { onActivityClick(it) }
        modelLayout?.setOnClickListener { onModelClick(it) }
        nodesLayout?.setOnClickListener { onNodeClick(it) }
        accelerateIv?.setOnClickListener(this::onAccelerateClick)

        // A missing global_model key decodes as false and selects PAC. applyProxyMode also sets
        // isGlo, updates the label and broadcasts the mode.
        val isGlobal = MMKV.defaultMMKV().decodeBool("global_model", false)
        val proxyMode = if (isGlobal) ChaoFeiChangeNodeActivity.ProxyMode.GLOBAL else ChaoFeiChangeNodeActivity.ProxyMode.PAC
        applyProxyMode(proxyMode)

        // A missing node name gives an empty string. TextUtils.isEmpty also treats null as empty,
        // so the !! below is reached only for a non-empty name. The default delay of 100 is
        // neither below nor above 100, so it shows the "end" icons.
        val nodeName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        val nodeDelay = MMKV.defaultMMKV().decodeInt("node_select_Delay", 100)
        if(!TextUtils.isEmpty(nodeName)) {
            showNode(nodeName!!, nodeDelay)
        }
    }

    /**
     * If clashRunning is set, this asks for confirmation to stop. Otherwise an expired account
     * gets the recharge dialog and a valid one starts the tunnel.
     */
    private fun onAccelerateClick(view: View) {
        if (clashRunning) {
            val dialog = RxDialogSureCancel(activity)
            // The message is set only while the fragment is attached, but the dialog is still
            // shown.
            if (isAdded) {
                dialog.setContent(requireActivity().resources.getString(R.string.StopAccelerating))
            }

            fun onCancelDialogClick(view: View) {
                dialog.cancel()
            }

            // clashRunning is not cleared here. The receiver clears it when the stopped broadcast
            // arrives. The button image and link texts are reset here, because the stopped branch
            // of the receiver does not touch them.
            fun onStopConfirmed(view: View) {
                stopUploadTimer()
                stopClash()
                accelerating = false
                accelerateIv?.setImageResource(R.mipmap.home_fragment_start)
                linkText?.text = resources.getString(R.string.clickLine)
                linkSuccessView?.visibility = View.GONE
                linkEndText?.visibility = View.GONE
                Log.d("NewAccFragment  connectId：：：$connectId")
                // connectId is not reset after reporting, so a later stop reports the same id
                // unless a new startup response arrives first.
                if(connectId != -1) {
                    accelerateViewModel.appStopStatus(connectId)
                }
                dialog.cancel()
            }

            dialog.setCancelListener(::onCancelDialogClick)
            dialog.setSureListener(::onStopConfirmed)
            dialog.show()
        } else {
            if (isExpired()) {
                if (isAdded) {
                    val dialog = MaterialDialog(
                        requireContext()
                    )
                    // Not cancelable, so only the pay-finish button closes this dialog, and it
                    // opens the recharge page first.
                    dialog.cancelable(false)
                    dialog.cornerRadius(res = R.dimen.dp_10)
                    dialog.customView(
                        R.layout.expired_recharge__layout,
                        scrollable = false,
                        noVerticalPadding = true,
                        horizontalPadding = false
                    )

                    fun onRechargeDone(v: View) {
                        openRechargeWeb()
                        dialog.dismiss()
                    }

                    dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish).setOnClickListener(::onRechargeDone)
                    dialog.show()
                }
            } else {
                // Clicks pass true, while the starts driven by activity results pass false.
                startAccelerate(true)
            }
        }
    }

    /**
     * An expired account gets a toast and no picker. The current node and running flag are added
     * only when currentNodeName is non-empty; otherwise the picker receives neither extra.
     */
    private fun onNodeClick(view: View) {
        if (isExpired()) {
            val tipExpired = resources.getString(R.string.AccountExpired)
            RxToast.info(tipExpired)
            return
        }
        val intent = Intent(CommonUtils.getApp(), ChaoFeiChangeNodeActivity::class.java)
        val currentNode = NewMainActivity.currentNodeName
        if (!TextUtils.isEmpty(currentNode)) {
            intent.putExtra("current_node", currentNode)
            intent.putExtra("vpn_is_runing", clashRunning)
        }
        startActivityForResult(intent, CHECK_NODE_REQUEST_CODE)
    }

    /**
     * Switching mode is refused while clashRunning is set. The result comes back under request
     * code 4.
     */
    private fun onModelClick(view: View) {
        if (clashRunning) {
            val tipSwitching = resources.getString(R.string.SwitchingSourceModel)
            RxToast.info(tipSwitching)
            return
        }
        val intent = Intent(activity, ConnectionModeActivity::class.java)
        startActivityForResult(intent, 4)
    }

    /**
     * Started through the activity with startActivity, so no result returns to onActivityResult.
     */
    private fun onActivityClick(view: View) {
        val intent = Intent(activity, ChaoFeiActivityActivity::class.java)
        requireActivity().startActivity(intent)
    }

    private fun onRechargeClick(view: View) {
        openRechargeWeb()
    }

    /**
     * Runs on Main through the fragment scope, so callers on any thread can use it. The first
     * matching substring in the when order picks the flag, and a name matching none gets
     * ic_location.
     */
    fun showNode(nodeName: String, nodeDelay: Int?) {
        launch(Dispatchers.Main) {
            countText?.text = nodeName

            val flagRes = when {
                nodeName.contains("中国", ignoreCase = true) -> R.mipmap.flag_china
                nodeName.contains("香港", ignoreCase = true) -> R.mipmap.flag_china
                nodeName.contains("日本", ignoreCase = true) -> R.mipmap.flag_japan
                nodeName.contains("韩国", ignoreCase = true) -> R.mipmap.flag_korea
                nodeName.contains("美国", ignoreCase = true) -> R.mipmap.flag_usa
                nodeName.contains("德国", ignoreCase = true) -> R.mipmap.flag_germany
                nodeName.contains("法国", ignoreCase = true) -> R.mipmap.flag_france
                nodeName.contains("俄罗斯", ignoreCase = true) -> R.drawable.flag_russia
                nodeName.contains("新加坡", ignoreCase = true) -> R.mipmap.flag_singapore
                nodeName.contains("英国", ignoreCase = true) -> R.mipmap.flag_uk
                nodeName.contains("澳大利亚", ignoreCase = true) -> R.mipmap.flag_australia
                nodeName.contains("印度", ignoreCase = true) -> R.mipmap.flag_india
                nodeName.contains("加拿大", ignoreCase = true) -> R.mipmap.flag_canada
                else -> R.drawable.ic_location // 默认图标
            }
            countImg?.setImageResource(flagRes)
            // Example delays: 80 is below 100, so the plain signal icons show; 250 gives the
            // "signaling" icons; exactly 100 gives the "end" icons. A null delay leaves the icons
            // unchanged.
            nodeDelay?.let { delay ->
                when {
                    delay < 100 -> {
                        signalIcon?.setImageResource(R.drawable.home_node_signal_icon)
                        wifiIcon?.setImageResource(R.drawable.home_node_wifi)
                    }
                    delay > 100 -> {
                        signalIcon?.setImageResource(R.drawable.home_node_signaling)
                        wifiIcon?.setImageResource(R.drawable.home_node_wifiing)
                    }
                    else -> {
                        signalIcon?.setImageResource(R.drawable.home_node_signalend)
                        wifiIcon?.setImageResource(R.drawable.home_node_wifiend)
                    }
                }
            }
        }
    }

    /**
     * vpn_valid_period is compared with System.currentTimeMillis. A missing key decodes as 0,
     * which counts as expired. A stored value equal to the current time is still valid, because
     * only validPeriod < nowTime expires.
     */
    private fun isExpired(): Boolean {
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (validPeriod > 0) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>$validPeriod, nowTime==>$nowTime")
            if (validPeriod < nowTime) {
                return true
            }
        } else {
            return true
        }
        return false
    }

    /**
     * Sets the companion isGlo directly and then broadcasts the same value. The receiver's
     * ACTION_Glo_Mode branch writes it again when the broadcast arrives.
     */
    private fun applyProxyMode(proxyMode: ChaoFeiChangeNodeActivity.ProxyMode) {
        when (proxyMode) {
            ChaoFeiChangeNodeActivity.ProxyMode.PAC -> {
                isGlo = false
                modelText?.text = resources.getString(R.string.IntelligentMode)
                sendMode(false)
            }

            ChaoFeiChangeNodeActivity.ProxyMode.GLOBAL -> {
                isGlo = true
                modelText?.text = resources.getString(R.string.GlobalMode)
                sendMode(true)
            }
        }
    }

    /**
     * Changes only the label. The isAdded guard avoids calling resources on a detached fragment,
     * which would throw.
     */
    fun updateModelText(isGlobal: Boolean) {
        if (isGlobal) {
            if (isAdded) {
                modelText?.text = resources.getString(R.string.GlobalMode)
            }
        } else {
            if (isAdded) {
                modelText?.text = resources.getString(R.string.IntelligentMode)
            }
        }
    }

    /**
     * Loading notifications from the view model are ignored.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
    }

    fun startAccelerate(isStart: Boolean) {
        // Runs ClashStartTask with this fragment on the IO scope.
        launch { ClashStartTask(isStart, this@NewAccFragment) }
    }

    fun stopClash() {
        // Does nothing when the fragment has no context.
        context?.let { stopClashService(it) }
    }

    /**
     * With no saved node, this asks the view model for nodes from the subscription URL, if one
     * exists. With a saved node, it forces Global mode in the session override and waits 3000 ms.
     * It then polls up to four times (i = 0..3), one second apart, until the first group name is
     * GLOBAL. Worst case is 3000 + 4 × 1000 = 7000 ms before patchSelector. The selector is
     * applied whether or not the poll matched.
     */
    suspend fun fetchNodes() {
        coroutineScope {
            val selected = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
            Log.d("getNodes selected_name==>$selected")

            if (TextUtils.isEmpty(selected)) {
                NewMainActivity.subUrl?.let { subUrl ->
                    accelerateViewModel.getNodeOther(subUrl, NodeOtherCallback(this@NewAccFragment, this))
                }
            } else {
                NewMainActivity.clashBinder?.let { clashBinder ->
                    val paramConfig = clashBinder.queryOverride(Clash.OverrideSlot.Session)
                    paramConfig.setMode(TunnelState.Mode.Global)
                    clashBinder.patchOverride(Clash.OverrideSlot.Session, paramConfig)
                    delay(3000)
                    for (i in 0..3) {
                        val groupNames = clashBinder.queryProxyGroupNames(false)
                        if (groupNames.isNotEmpty() && groupNames[0] == "GLOBAL") {
                            Log.d("repeat end")
                            break
                        }
                        Log.d("repeat agent")
                        delay(1000)
                    }
                    // selected!! holds here because the empty case took the other branch.
                    clashBinder.patchSelector("GLOBAL", selected!!)
                }
            }
        }
    }

    /**
     * Uses the in-memory isGlo; the stored MMKV value is only logged. The label updates on the
     * calling thread, and then ModeSyncTask runs on IO.
     */
    fun syncMode() {
        val isGlobal = isGlo
        val storedGlobal: Boolean = MMKV.defaultMMKV().decodeBool("global_model", false)
        Log.i("checkGlo isGlobal==>$isGlobal, storedGlobal==>$storedGlobal")
        updateModelText(isGlobal)
        launch(Dispatchers.IO) { ModeSyncTask(isGlobal, this@NewAccFragment) }
    }

    /**
     * Uses `as NewMainActivity?`, which passes only null or a NewMainActivity. A host of any other
     * type throws ClassCastException.
     */
    fun startUploadTimer() {
        if (activity != null) {
            val mainActivity = activity as NewMainActivity?
            mainActivity?.startUploadTimer()
        }
    }

    fun stopUploadTimer() {
        if (activity != null) {
            val mainActivity = activity as NewMainActivity?
            mainActivity?.stopUploadTimer()
        }
    }

    /**
     * setPackage limits delivery to this app's package. The fragment's own ClashReceiver handles
     * this action. requireContext throws if the fragment is detached.
     */
    fun sendMode(type: Boolean) {
        val intent = Intent(Intents.ACTION_Glo_Mode)
        intent.putExtra("mode", type)
        requireContext().sendBroadcast(intent.setPackage(requireContext().packageName))
    }

    /**
     * An empty message falls back to the default text. One dialog is kept, built with the context
     * passed on the first call, and shown only if it is not already showing.
     */
    fun showLoading(str: String, context: Context) {
        var str = str
        if (TextUtils.isEmpty(str)) {
            str = "进行中..."
        }
        if (progressDialog == null) {
            progressDialog = RxDialogShapeLoading(context)
        }
        progressDialog!!.setMessage(str)
        if (progressDialog != null) {
            if (!progressDialog!!.isShowing) {
                progressDialog!!.show()
            }
        }
    }

    fun hideLoading() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.cancel()
            }
        }
    }

    /**
     * These fields live in the companion, so every instance of this fragment in the process shares
     * them. The CLASH_* codes are the states updateLoadingState accepts.
     */
    companion object {
        const val REQUEST_CONNECT: Int = 1
        const val CHECK_NODE_REQUEST_CODE: Int = 2
        const val CLASH_STARTED: Int = 11
        const val CLASH_STARTING: Int = 22
        const val CLASH_STOP: Int = 33
        var clashRec: BroadcastReceiver? = null

        /**
         * In this file, only the receiver's started and stopped branches write this flag.
         */
        var clashRunning = false
        var isGlo = false

        /**
         * Unregistering a receiver that is not registered throws, and the exception is caught and
         * printed. clashRec is not cleared afterwards, so a repeated call lands in the catch
         * again.
         */
        fun cleanRec(context: Context) {
            clashRec?.let {
                try {
                    context.unregisterReceiver(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun openRechargeWeb() {
        if (activity != null) {
            val mainActivity = activity as NewMainActivity?
            mainActivity?.goBackupRechargeWeb()
        }
    }

    /**
     * A SelectNode response changes the UI only for code 200. countryFlag true reveals the node
     * and mode rows; otherwise they keep the visibility set by the layout. The !! calls throw if
     * initViews has not run.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.SelectNode -> {
                val showNode = httpStatus.rsp as ShowNode
                val code = showNode.code

                if (code == 200) {
                    if (showNode.data?.countryFlag == true) {
                        nodesLayout!!.visibility = View.VISIBLE
                        modelLayout!!.visibility = View.VISIBLE
                    }
                    val screenshotFlag = showNode.data?.screenshotFlag
                    // Only an explicit true allows screenshots. Any other value, or none, sets
                    // FLAG_SECURE on the hosting window; the result is persisted under "screenshotFlag".
                    if (screenshotFlag==true) {
                        // 允许截屏功能
                        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        MMKV.defaultMMKV().encode("screenshotFlag", screenshotFlag)
                    } else {
                        // 禁止截屏功能
                        requireActivity().window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                        MMKV.defaultMMKV().encode("screenshotFlag", screenshotFlag ?: false)
                    }
                }
            }

            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Success " + httpStatus.rsp)
                val appStartupStatus = httpStatus.rsp as AppStartupStatus
                // A response without an id leaves the previous connectId in place.
                appStartupStatus.data?.id?.let {
                    connectId = it
                }
            }

            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Success " + httpStatus.rsp)
            }
        }
    }

    /**
     * Failures are only logged. A SelectNode failure falls into else and is ignored.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Failure " + httpStatus.msg)
            }

            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Failure " + httpStatus.msg)
            }

            else -> {}
        }

    }

    /**
     * STARTED cancels the dialog and shows a toast only when isShowToast is true and the fragment
     * is attached. STARTING shows the connecting text only if showLoading has already created the
     * dialog and it is hidden. Any other state value does nothing.
     */
    fun updateLoadingState(state: Int, isShowToast: Boolean) {
        Logger.i("!!!!!!!!!!:$state")
        when (state) {
            CLASH_STARTED -> {
                loadingDialog?.cancel()
                if (isShowToast && isAdded) {
                    val toast = resources.getString(R.string.AccelerateSuccess)
                    RxToast.success(toast)
                }
            }

            CLASH_STOP -> {
                loadingDialog?.cancel()
            }

            CLASH_STARTING -> {
                loadingDialog?.let {
                    if (!it.isShowing) {
                        if (isAdded) {
                            it.setMessage(resources.getString(R.string.ConnectingInProgress))
                        }
                        it.show()
                    }
                }
            }
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions, and ContextCompat
     * applies that flag across API levels.
     */
    fun registerClashReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intents.ACTION_CLASH_STARTED)
        filter.addAction(Intents.ACTION_CLASH_STOPPED)
        filter.addAction(Intents.ACTION_CLASH_REQUEST_STOP)
        filter.addAction(Intents.ACTION_Glo_Mode)
        filter.addAction(Intents.ACTION_OVERRIDE_CHANGED)
        clashRec = ClashReceiver()
        ContextCompat.registerReceiver(
            requireContext(),
            clashRec,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Declared inner so it can update this fragment's views, flags and dialog directly.
     */
    inner class ClashReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i("action==>" + intent?.action)
            val action = intent?.action
            // Sets both flags, switches the button to its stop image and shows the link views. The
            // toast and link text need resources, so they run only while attached. syncMode then
            // pushes the current mode to ModeSyncTask.
            if (action == Intents.ACTION_CLASH_STARTED) {
                loadingDialog?.cancel()
                clashRunning = true
                accelerating = true
                accelerateIv?.setImageResource(R.mipmap.home_fragment_stop)
                linkSuccessView?.visibility = View.VISIBLE
                linkEndText?.visibility = View.VISIBLE
                if (isAdded) {
                    val toast = resources.getString(R.string.AccelerateSuccess)
                    RxToast.success(toast)
                    linkText?.text = toast
                }
                syncMode()
            } else if (action == Intents.ACTION_CLASH_STOPPED) {
                loadingDialog?.cancel()
                clashRunning = false
                stopUploadTimer()
            } else if (action == Intents.ACTION_CLASH_REQUEST_STOP) {
                Log.d("ACTION_CLASH_REQUEST_STOP")
                loadingDialog?.let {
                    if (!it.isShowing) {
                        if (isAdded) {
                            it.setMessage(resources.getString(R.string.Disconnecting))
                        }
                        it.show()
                    }
                }
            } else if (action == Intents.ACTION_Glo_Mode) {
                // This branch is reached only after intent?.action matched, so intent is non-null
                // and getBooleanExtra returns false when the extra is missing.
                val mode = intent?.getBooleanExtra("mode", false)
                Log.d("ACTION_Glo_Mode mode==>$mode")
                isGlo = mode!!
            }
        }
    }
}
