/*
 * Shows one screen that is either a login form or the assistant control panel, chosen in onCreate
 * by whether the login manager reports a logged-in user. Login and code requests run on the IO
 * dispatcher inside a scope that onDestroy cancels, and each is handed this activity. The voice
 * service is started as a foreground service and then bound. Once it connects, the assistant
 * manager's callbacks are pointed at this screen's views, each posting its work to the UI thread.
 * The stop path unbinds before it stops, and the start paths start the service before they bind.
 */
package com.pelrebex.voiceassistant

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.login.LoginManager
import com.pelrebex.voiceassistant.login.LoginStrategy
import com.pelrebex.voiceassistant.login.PhoneLoginStrategy
import com.pelrebex.voiceassistant.login.WeChatLoginStrategy
import com.pelrebex.voiceassistant.service.AssistantState
import com.pelrebex.voiceassistant.service.VoiceService
import com.pelrebex.voiceassistant.util.PermissionHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 主页面：登录（手机号验证码 / 微信绑定码）与语音助手控制
 * （启动、停止、会议模式、识别设置、电池白名单、使用指南）。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any click handler exists, so every listener can use it; reading it
     * before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var loginManager: LoginManager
    /**
     * Non-null only between onServiceConnected and the next disconnect or unbind; every use goes
     * through ?. so an action taken without a service does nothing or shows a toast.
     */
    private var voiceService: VoiceService? = null
    /**
     * Guards bindService against a second bind and unbindService against a connection that was
     * never registered; it becomes true only inside onServiceConnected.
     */
    private var serviceBound = false
    /**
     * SupervisorJob keeps one failed child, such as a failing login, from cancelling the others;
     * both launches here move to Dispatchers.IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // 登录页 UI
    private lateinit var layoutLogin: LinearLayout
    private lateinit var layoutMain: LinearLayout
    private lateinit var btnTabPhone: Button
    private lateinit var btnTabWeChat: Button
    private lateinit var panelPhone: LinearLayout
    private lateinit var panelWechat: LinearLayout
    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    internal lateinit var btnSendCode: Button
    private lateinit var etBindCode: EditText
    private lateinit var btnLogin: Button
    /**
     * Read by doLogin to pick the strategy; switchLoginTab is the only code that changes it.
     */
    internal var currentTab = 0  // 0=手机号, 1=微信

    // 主页 UI
    private lateinit var tvUserName: TextView
    private lateinit var tvUserId: TextView
    private lateinit var btnLogout: Button
    private lateinit var switchConference: Switch
    private lateinit var btnConference: Button
    private lateinit var btnStart: Button
    private lateinit var btnStop: Button

    private lateinit var tvStatus: TextView
    private lateinit var tvPartialText: TextView
    private lateinit var tvAsrCorrectionHint: TextView
    private lateinit var tvResult: TextView
    private lateinit var btnBatteryOpt: Button
    private lateinit var btnAsrSettings: Button
    private lateinit var btnGuide: Button

    /**
     * The as? cast means a binder of any other type leaves voiceService null and serviceBound
     * false, so nothing is wired.
     */
    private val serviceConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val b = binder as? VoiceService.LocalBinder ?: return
            voiceService = b.getService()
            serviceBound = true
            // Runs after voiceService is assigned, because wireAssistantCallbacks reads the
            // manager through it.
            wireAssistantCallbacks()
        }

        // The platform calls this when the service's process goes away, not on unbindService;
        // clearing the flag lets a later bindVoiceService call bindService again.
        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
            voiceService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must run before any layout switch or user card refresh, since those write to lateinit
        // views.
        initViews()

        loginManager = LoginManager(this)
        // init is called before isLoggedIn is asked below.
        loginManager.init()

        // 先申请所需权限
        if (!PermissionHelper.hasAllPermissions(this)) {
            PermissionHelper.requestAllPermissions(this)
        }

        // Starting the service before binding makes it a started service, so the unbind in
        // onDestroy leaves it running.
        if (loginManager.isLoggedIn()) {
            showMainLayout()
            refreshUserCard()
            startVoiceServiceIfNeeded()
            bindVoiceService()
        } else {
            showLoginLayout()
        }
    }

    override fun onDestroy() {
        // The service and a running login or code request can outlive this screen: clearing the
        // assistant's callbacks and cancelling the scope keeps neither holding it.
        voiceService?.getAssistantManager()?.apply { onStateChanged = null; onPartialText = null; onDispatchToken = null; onDispatchResult = null; onError = null; onCorrectedText = null }
        // Cancelling after the callbacks are cleared means a login or code request still in flight
        // is stopped once nothing on the assistant side points here.
        scope.cancel()
        // Only unbinds; a service that was started keeps running after this screen is gone.
        unbindVoiceService()
        super.onDestroy()
    }

    // ═══════════════════════════════════════════════════════════
    // 初始化 / 界面切换
    // ═══════════════════════════════════════════════════════════

    private fun initViews() {
        layoutLogin = findViewById(R.id.layoutLogin)
        layoutMain = findViewById(R.id.layoutMain)
        // 登录
        btnTabPhone = findViewById(R.id.btnTabPhone)
        btnTabWeChat = findViewById(R.id.btnTabWeChat)
        panelPhone = findViewById(R.id.panelPhone)
        panelWechat = findViewById(R.id.panelWechat)
        etPhone = findViewById(R.id.etPhone)
        etCode = findViewById(R.id.etCode)
        btnSendCode = findViewById(R.id.btnSendCode)
        etBindCode = findViewById(R.id.etBindCode)
        btnLogin = findViewById(R.id.btnLogin)
        // 主页
        tvUserName = findViewById(R.id.tvUserName)
        tvUserId = findViewById(R.id.tvUserId)
        btnLogout = findViewById(R.id.btnLogout)
        switchConference = findViewById(R.id.switchConference)
        btnConference = findViewById(R.id.btnConference)
        btnStart = findViewById(R.id.btnStart)
        btnStop = findViewById(R.id.btnStop)
        tvStatus = findViewById(R.id.tvStatus)
        tvPartialText = findViewById(R.id.tvPartialText)
        tvAsrCorrectionHint = findViewById(R.id.tvAsrCorrectionHint)
        tvResult = findViewById(R.id.tvResult)
        btnBatteryOpt = findViewById(R.id.btnBatteryOpt)
        btnAsrSettings = findViewById(R.id.btnAsrSettings)
        btnGuide = findViewById(R.id.btnGuide)

        // ── 登录页：Tab 切换 ──
        btnTabPhone.setOnClickListener { switchLoginTab(0) }
        btnTabWeChat.setOnClickListener { switchLoginTab(1) }

        // ── 发送验证码 ──
        btnSendCode.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            // The number is trimmed and must be exactly 11 characters, all digits; "1380013800"
            // (10 digits) and "138 0013 8000" (inner spaces) are both rejected. Char.isDigit also
            // accepts non-ASCII digits such as full-width ones.
            if (phone.isBlank() || !phone.all { it.isDigit() } || phone.length != 11) {
                Toast.makeText(this, "请输入11位手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Runs on IO with the already validated number; the action receives this activity, so
            // any view work it does has to be posted back to the main thread.
            scope.launch(Dispatchers.IO) { SendCodeAction(this@MainActivity, phone).send() }
        }

        // ── 登录按钮 ──
        btnLogin.setOnClickListener { doLogin() }

        // ── 退出 ──
        btnLogout.setOnClickListener {
            // On confirm, the order is logout, then stopVoiceService (which unbinds before
            // stopping), then the login layout.
            AlertDialog.Builder(this)
                .setTitle("确认退出？")
                .setMessage("退出后需要重新登录才能使用语音助手。")
                .setPositiveButton("退出") { _, _ ->
                    loginManager.logout()
                    stopVoiceService()
                    showLoginLayout()
                }
                .setNegativeButton("取消", null)
                .show()
        }

        // ── 主页按钮 ──
        btnStart.setOnClickListener {
            // The same login guard appears on the conference button; without a login neither
            // starts the service.
            if (!loginManager.isLoggedIn()) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            startVoiceServiceIfNeeded(); bindVoiceService()
            // This text is written 400 ms after the tap whatever the service state; a state
            // callback that arrives later replaces it, and one that arrived sooner is overwritten
            // by it.
            Handler(mainLooper).postDelayed({ tvStatus.text = "语音助手待命中（按耳机键或说\"小智\"唤醒）" }, 400)
        }
        btnStop.setOnClickListener {
            stopVoiceService()
            tvStatus.text = "已停止（点启动助手再次运行）"
        }
        // Once the service is bound, the switch hands the mode to the assistant and announces it.
        switchConference.setOnCheckedChangeListener { _, isChecked ->
            if (serviceBound) {
                voiceService?.getAssistantManager()?.setConferenceMode(isChecked)
                Toast.makeText(this, if (isChecked) "已切换会议模式：录音1-3小时，说\"会议完毕\"结束" else "已切换普通模式：说话后结尾说\"完毕\"", Toast.LENGTH_SHORT).show()
            }
        }
        btnConference.setOnClickListener {
            if (!loginManager.isLoggedIn()) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The 400 ms delay gives the bind time to connect; if the manager is still null by
            // then, the user is told to retry.
            startVoiceServiceIfNeeded(); bindVoiceService()
            Handler(mainLooper).postDelayed({
                val mgr = voiceService?.getAssistantManager()
                if (mgr == null) { Toast.makeText(this, "服务尚未就绪，稍后再试", Toast.LENGTH_SHORT).show(); return@postDelayed }

                // A second tap while recording ends the meeting. Reflection reads the manager's
                // private field "continuousListener" and calls its no-argument
                // "forceStopAndMarkConferenceEnd". Any Throwable, such as a renamed member or a
                // null listener, falls back to mgr.stop(), which is the only branch that shows a
                // toast here.
                if (mgr.state == AssistantState.CONFERENCE_LISTENING) {
                    try {
                        // 通过反射让内部连续监听器立即结束并标记会议结束
                        val listenerField = mgr.javaClass.getDeclaredField("continuousListener")
                        listenerField.isAccessible = true
                        val listener = listenerField.get(mgr)
                        val stopMethod = listener.javaClass.getDeclaredMethod("forceStopAndMarkConferenceEnd")
                        stopMethod.isAccessible = true
                        stopMethod.invoke(listener)
                        // Unchecking also runs the switch listener above, which calls
                        // setConferenceMode(false) because the service is bound whenever the
                        // manager is non-null.
                        switchConference.isChecked = false
                    } catch (e: Throwable) {
                        mgr.stop()
                        Toast.makeText(this, "已结束会议录音", Toast.LENGTH_SHORT).show()
                        switchConference.isChecked = false
                    }
                } else {
                    // Turning the mode on here and then checking the switch sends
                    // setConferenceMode(true) twice, once directly and once through the switch
                    // listener.
                    mgr.setConferenceMode(true)
                    switchConference.isChecked = true
                    // Only an idle or stopped assistant is woken at once; in any other state the
                    // mode waits for the current round to finish.
                    if (mgr.state == AssistantState.IDLE || mgr.state == AssistantState.STOPPED) {
                        mgr.triggerWakeForConference()
                    } else {
                        Toast.makeText(this, "已切换到会议模式，本轮结束后生效", Toast.LENGTH_SHORT).show()
                    }
                }
            }, 400)
        }
        btnBatteryOpt.setOnClickListener { openBatteryOptimizationSetting() }
        btnAsrSettings.setOnClickListener { showAsrSettingsDialog() }
        btnGuide.setOnClickListener { showUsageGuide() }
    }

    /**
     * Colours and panel visibility are switched together, so the visible panel always matches
     * currentTab.
     */
    private fun switchLoginTab(tab: Int) {
        currentTab = tab
        if (tab == 0) {
            btnTabPhone.setBackgroundColor(ContextCompat.getColor(this, R.color.blue))
            btnTabPhone.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            btnTabWeChat.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_bg))
            btnTabWeChat.setTextColor(ContextCompat.getColor(this, R.color.gray_dark))
            panelPhone.visibility = View.VISIBLE
            panelWechat.visibility = View.GONE
        } else {
            btnTabWeChat.setBackgroundColor(ContextCompat.getColor(this, R.color.blue))
            btnTabWeChat.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            btnTabPhone.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_bg))
            btnTabPhone.setTextColor(ContextCompat.getColor(this, R.color.gray_dark))
            panelPhone.visibility = View.GONE
            panelWechat.visibility = View.VISIBLE
        }
    }

    private fun doLogin() {
        // The phone path checks only that both fields are non-blank; the 11-digit check lives on
        // the send-code button.
        val strategy: LoginStrategy = if (currentTab == 0) {
            val phone = etPhone.text.toString().trim()
            val code = etCode.text.toString().trim()
            if (phone.isBlank() || code.isBlank()) {
                Toast.makeText(this, "请输入手机号和验证码", Toast.LENGTH_SHORT).show()
                return
            }
            PhoneLoginStrategy(phone, code)
        } else {
            // Hyphens are removed before trimming and only the lower length bound is checked:
            // "AB-12-CD" becomes "AB12CD" (6) and passes, and a 9-character code also passes.
            val bindCode = etBindCode.text.toString().replace("-", "").trim()
            if (bindCode.length < 6) {
                Toast.makeText(this, "请输入6-8位绑定码", Toast.LENGTH_SHORT).show()
                return
            }
            // The first argument is the fixed string "code" for every bind-code login.
            WeChatLoginStrategy("code", bindCode)
        }

        // The toast shows before the request starts; the callback object receives this activity
        // and runs from the IO coroutine, so its view updates need the main thread.
        Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()
        scope.launch(Dispatchers.IO) {
            loginManager.login(strategy, DoLoginCallback(this@MainActivity))
        }
    }

    private fun showLoginLayout() {
        layoutLogin.visibility = View.VISIBLE
        layoutMain.visibility = View.GONE
    }

    internal fun showMainLayout() {
        layoutLogin.visibility = View.GONE
        layoutMain.visibility = View.VISIBLE
    }

    /**
     * Reads currentUser each call, so it reflects whatever the login manager holds at that moment.
     */
    internal fun refreshUserCard() {
        val u = loginManager.currentUser
        if (u == null) {
            tvUserName.text = "未登录用户"
            tvUserId.text = "user_id: -"
            return
        }
        // Platform keys that are not known are shown as they are.
        val platformText = when (u.platform) {
            "wechat" -> "微信"
            "douyin" -> "抖音"
            "phone" -> "手机号"
            else -> u.platform
        }
        // A null nickname falls back to the platform label, for example "手机号用户（手机号登录）" for a phone
        // user.
        tvUserName.text = "${u.nickname ?: "${platformText}用户"}（${platformText}登录）"
        // IDs longer than 8 characters are masked to the first 4 and last 4: "u1234567890" becomes
        // "u123****7890"; an ID of 8 or fewer is shown whole.
        tvUserId.text = "user_id: ${u.userId.let { id ->
            if (id.length > 8) "${id.take(4)}****${id.takeLast(4)}" else id
        }}  · 调度智能体靠这个ID识别你"
    }

    // ═══════════════════════════════════════════════════════════
    // 服务绑定 / 回调
    // ═══════════════════════════════════════════════════════════

    internal fun startVoiceServiceIfNeeded() {
        // Called on every start tap; when the service is already running, Android delivers another
        // onStartCommand to the same instance instead of creating a new one.
        val intent = Intent(this, VoiceService::class.java)
        startForegroundService(intent)
    }

    internal fun bindVoiceService() {
        // The flag is set only in onServiceConnected, so a second call made before the connection
        // arrives still reaches bindService. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (serviceBound) return
        val intent = Intent(this, VoiceService::class.java)
        bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)
    }

    /**
     * Android keeps a bound service running, so the connection is dropped before stopService; a
     * later start or login then binds a fresh service.
     */
    private fun stopVoiceService() {
        unbindVoiceService()
        stopService(Intent(this, VoiceService::class.java))
    }

    private fun unbindVoiceService() {
        if (serviceBound) {
            // unbindService throws IllegalArgumentException for a connection it does not know;
            // that exception is swallowed, and the flag is cleared either way.
            try { unbindService(serviceConn) } catch (e: Exception) {}
            serviceBound = false
        }
        // Cleared even when nothing was bound, so every later action sees no service until the
        // next onServiceConnected.
        voiceService = null
    }

    /**
     * Replaces all six manager callbacks, which onDestroy sets back to null. runOnUiThread runs at
     * once on the main thread and queues otherwise, so the handlers work from whatever thread the
     * manager calls them on.
     */
    private fun wireAssistantCallbacks() {
        val mgr = voiceService?.getAssistantManager() ?: return
        // Entering DISPATCHING resets the reply card to the placeholder that onDispatchToken
        // checks for.
        mgr.onStateChanged = { state -> runOnUiThread { tvStatus.text = stateText(state); if (state == AssistantState.DISPATCHING) tvResult.text = "暂无回复" } }
        mgr.onPartialText = { text -> runOnUiThread { tvPartialText.text = if (text.isBlank()) "等待说话..." else text } }
        mgr.onDispatchToken = { token ->
            runOnUiThread {
                // The first token replaces the "暂无回复" placeholder, which each dispatch puts back,
                // and later tokens are appended.
                // onDispatchResult then replaces the whole text with the final reply.
                val cur = if (tvResult.text == "暂无回复") "" else tvResult.text.toString()
                tvResult.text = "$cur$token"
            }
        }

        mgr.onDispatchResult = { reply ->
            runOnUiThread { tvResult.text = reply }
        }
        mgr.onError = { err ->
            runOnUiThread {
                // Blank error strings are ignored and show nothing.
                if (err.isNotBlank()) Toast.makeText(this, "错误: $err", Toast.LENGTH_LONG).show()
            }
        }
        mgr.onCorrectedText = { raw, corrected, steps ->
            runOnUiThread {
                // The hint is hidden when either text is blank or when the correction changed
                // nothing.
                if (raw.isBlank() || corrected.isBlank() || raw == corrected) {
                    tvAsrCorrectionHint.visibility = View.GONE
                } else {
                    val stepsText = if (steps.isNotEmpty()) {
                        // At most four steps are shown: with 6 steps, the first four are joined by
                        // "  · " and "  …共6处" is added.
                        steps.take(4).joinToString("  · ") + if (steps.size > 4) "  …共${steps.size}处" else ""
                    } else ""
                    tvAsrCorrectionHint.visibility = View.VISIBLE
                    tvAsrCorrectionHint.text = buildString {
                        append("✅ 已为你智能纠正识别结果：\n")
                        append("【原文】").append(raw).append('\n')
                        append("【纠正】").append(corrected)
                        // The 【依据】 line appears only when there is at least one step.
                        if (stepsText.isNotBlank()) { append('\n'); append("【依据】").append(stepsText) }
                    }
                }
            }
        }
        // Sets the current state at once, so a screen that binds in the middle of a round does not
        // wait for the next change to show it.
        runOnUiThread { tvStatus.text = stateText(mgr.state) }
    }

    /**
     * A when expression over the enum must cover every value, so adding a state will not compile
     * until it has a text here.
     */
    private fun stateText(state: AssistantState): String = when (state) {
        AssistantState.IDLE -> "语音助手待命中（按耳机键或说「小智」唤醒）"
        AssistantState.WAKING -> "正在唤醒（播报「小智在呢，请说」中）..."
        AssistantState.LISTENING -> "正在聆听...（结尾说「完毕」）"
        AssistantState.CONFERENCE_LISTENING -> "会议录音中...（说「会议完毕」结束 或 点红色大按钮结束）"
        AssistantState.EXTRACTING -> "会议结束，正在本地7层提取关键内容..."
        AssistantState.END_CONFIRM -> "收到，正在处理。"
        AssistantState.DISPATCHING -> "正在调度智能体，请稍候..."
        AssistantState.SPEAKING -> "正在播报智能体的回答..."
        AssistantState.STOPPED -> "语音助手已停止（点启动助手再次运行）"
    }

    // ═══════════════════════════════════════════════════════════
    // 设置对话框
    // ═══════════════════════════════════════════════════════════

    /** 方言/口音档位设置：依次选择普通话口音程度和常用方言 */
    private fun showAsrSettingsDialog() {
        // The dialog needs a connected service, because both the current values and the setters
        // come from its manager.
        val mgr = voiceService?.getAssistantManager() ?: run {
            Toast.makeText(this, "请先登录并启动助手", Toast.LENGTH_SHORT).show()
            return
        }
        val accentLabels = arrayOf(
            "标准普通话（几乎无口音）",
            "轻微口音（有点口音）",
            "中等口音（口音明显）",
            "重口音（口音很重）"
        )
        val dialectLabels = arrayOf(
            "普通话（默认）",
            "粤语（广东话）",
            "四川话（川渝）",
            "河南话（中原）",
            "东北话（北方）"
        )
        // Ordinals are clamped into the label range so the preselected index is always valid; an
        // ordinal of 5 becomes 3 for the four accent labels.
        val curAccent = mgr.currentAccentLevel().ordinal.coerceIn(0, accentLabels.size - 1)
        val curDialect = mgr.currentDialectMode().ordinal.coerceIn(0, dialectLabels.size - 1)

        AlertDialog.Builder(this)
            .setTitle("① 选择你的普通话口音程度")
            .setSingleChoiceItems(accentLabels, curAccent) { d1, which ->
                mgr.setAccentLevel(AppConfig.AccentLevel.values()[which])
                // The dialect dialog opens only after an accent is chosen. Cancelling the first
                // dialog changes nothing, and cancelling the second keeps the accent that was
                // already applied.
                d1.dismiss()
                // 紧接着选择方言模式
                AlertDialog.Builder(this)
                    .setTitle("② 选择你常用的方言/口音")
                    .setSingleChoiceItems(dialectLabels, curDialect) { d2, w2 ->
                        mgr.setDialectMode(AppConfig.DialectMode.values()[w2])
                        d2.dismiss()
                        Toast.makeText(this, "✅ 识别设置已生效，下一轮聆听时使用新参数", Toast.LENGTH_LONG).show()
                    }
                    .setNegativeButton("保持不变", null)
                    .show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 跳转到系统电池白名单设置，这是防止APP被系统杀后台失效的关键 */
    private fun openBatteryOptimizationSetting() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // When the app is already exempt, the user gets a toast and no dialog.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            Toast.makeText(this, "已经在电池白名单内，无需操作 ✅", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("加入电池白名单（非常重要）")
            .setMessage(
                "用大白话说：\n" +
                "安卓手机怕APP后台偷偷耗电，会把不常用的APP强制休眠（就是\"APP被杀\"）。\n\n" +
                "但我们的语音助手必须后台活着才能随时响应耳机按键，\n" +
                "所以把它加入\"不受电池限制的应用\"，系统就不会杀了。\n\n" +
                "接下来会打开系统电池设置页：\n" +
                "  ① 找到【昭然智能语音助手】点进去\n" +
                "  ② 选择【不限制】或者【不优化】\n" +
                "  ③ 确定，返回即可。\n\n" +
                "* 不同厂商（华为/小米/OPPO/VIVO/荣耀）菜单名略有差异，找不到就搜 \"电池优化\"。"
            )
            .setPositiveButton("去设置") { _, _ ->
                try {
                    // This action asks about this one package directly; when no activity handles
                    // it, the thrown exception leads to the general optimization list below.
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    startActivity(intent)
                }
            }
            .setNegativeButton("稍后再说", null)
            .show()
    }

    /** 展示常见问题和4步闭环流程，大白话+emoji，一目了然 */
    private fun showUsageGuide() {
        // trimIndent strips the common leading indent and the first and last blank lines, so the
        // dialog text starts at the left edge.
        val guide = """
            ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

              昭然智能语音助手 v1.1.0 · 使用指南

            ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

            ◉ 你的 4 个问题，这里一次性回答：

            【1 · 为什么必须先登录？没有 userId 怎么调度？】
              对，不登录就没有 userId，调度智能体根本不知道
              "这条消息是谁发过来的"，只能拒绝回答。
              每次登录成功，userId 会 AES 加密保存在手机本地，
              下次冷启动自动解密恢复，不用每次重登。
              userId 与你在微信/抖音小程序里拿到的是同一个，
              后端靠这个 ID 识别你名下有哪些智能体、历史对话。

            【2 · 会议模式按钮是做什么的？手机不用耳机可以录吗？】
              主页中间那个红色的大按钮 🎙️
              点一下 → 手机立刻开始会议录音模式
                • 不用戴耳机，手机本身麦克风直接录全场
                • 支持1-3小时持续录音，一直录不说完就不停
                • 录的过程中本地持续语音转文字
                • 再点一下大红按钮（或者说"会议完毕"）→ 结束
                • 本地自动做"7层提取去水词"：
                    ① 剔除嗯啊那个对吧等水词
                    ② 强制保留所有带"决定/通过/预算/截止"的决策句
                    ③ 强制保留所有含数字/百分比/金额的数据句
                    ④ 按时长选压缩比(<10分保80% / >1小时保20%)
                    ⑤ 发言人分段识别
                    ⑥ 生成会议标题+摘要
                    ⑦ 发送给调度智能体做最终纪要
              这样发给调度智能体的就是"干货版"，而不是3小时原始录音，
              既省你的 token，又省你的时间。

            【3 · 怎么链接到我的小程序？调度和流式输出的接口在哪？】
              APP跟小程序共用同一套后端API，一共4个接口，
              全部集中在 全局配置文件 config/AppConfig.kt 里：

              通道1：普通对话调度（SSE流式输出）
                POST /api/dispatch/stream-send
                Body: { user_id, platform, message, mode:"normal" }
                响应: text/event-stream 事件流
                  progress      → 节点播报 "正在为你处理"
                  routed_agents → 路由到的智能体列表
                  token         → 逐字输出回复（APP边收边播）
                  error / done  → 错误/完成

              通道2：会议摘要（长文本一次性POST）
                POST /api/dispatch/send
                Body: { user_id, platform, mode:"conference", meeting_data:{...} }
                响应: { code, msg, data:{ reply, routed_agents } }

              通道3：登录绑定
                POST /api/user/bind
                Body: 微信→{platform, bind_code}  手机号→{platform, phone, code}
                响应: { code, msg, data:{ user_id, bot_id, nickname, token } }

              通道4：发送短信验证码
                POST /api/user/send-code
                Body: { phone }

              👉 你只需要把 AppConfig.API_BASE_URL 改成你的
                 小程序后端/云托管域名，这4个接口就全部接通了。
                 如果某一个接口域名不一样，还有 *_ENDPOINT_FULL
                 可以单独覆盖，不用改代码。

              每一次请求都会"双保险带身份"：
                ① JSON Body 里有 user_id + platform
                ② HTTP Header 里有 X-User-Id + X-Platform
              后端靠这个绝对不会把A用户的请求错配给B用户。

            【4 · "APP被杀"到底是什么意思？要怎么预防？】
              安卓系统为了省电，会把后台跑着的APP强制"收起来"
              （进程停掉、服务停掉），俗称"被杀了"。
              被杀之后耳机按键就没反应了、会议录音也断了。
              这不是我代码的问题，是安卓系统的常规行为。
              我们APP里做了 4 层保护，尽量不被杀：

              ① 前台服务通知（最核心）
                 启动助手后，下拉通知栏一直有一条常驻通知，
                 只要这条通知在，就代表服务活着。

              ② WakeLock + WifiLock
                 屏幕灭了也保持CPU/Wifi不进深度休眠，
                 1-3小时会议录音不断线、SSE流不中断。

              ③ 开机自启广播（RECEIVE_BOOT_COMPLETED）
                 手机重启后自动把服务拉起来，不用你手动点。
                 * 注意：华为/小米/OPPO/VIVO等厂商默认禁止
                   第三方APP开机自启，需要你在手机"自启管理"
                   里手动允许一下。

              ④ 电池优化白名单（主页那个黄色按钮【🔋加入电池白名单】）
                 点了之后跳到系统电池设置，把这个APP改成
                 "不限制/不优化"，系统就不会杀它了。

              ✅ 做完这4步，APP就能一直后台待命。

            ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

            【一、快速验证你的 4 步闭环】

              1️⃣ 唤醒
                 戴上蓝牙耳机（或有线耳机），按一下播放/暂停键
                 → 听到："小智在呢，请说~" ✅

              2️⃣ 聆听
                 说一句话，结尾带"完毕"两个字。
                 例如："今天深圳天气怎么样？完毕"
                 → 屏幕实时转文字区域出现你说的话 ✅

              3️⃣ 确认
                 → 立即听到："收到，正在处理。" ✅

              4️⃣ 回复
                 → 调度智能体返回的回答，TTS完整播报出来 ✅
                 屏幕上"智能体回复"卡片也会逐字显示出文字 ✅

            ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

            【二、两种模式的区别】

             ■ 日常对话模式（默认）
               • 耳机按键 / 说"小智"唤醒
               • 结尾说"完毕" 或 静默5秒自动结束
               • 走SSE流式通道，逐字播报回复

             ■ 会议模式（大红按钮 🎙️）
               • 点一次开始录，再点一次结束录（或者说"会议完毕"）
               • 不用戴耳机，手机直接录全场（1-3小时）
               • 本地7层去水词后再发给调度智能体整理纪要

            ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

            【三、常见问题】

            Q: 按键/说话没反应？
            A: 下拉通知栏，看"昭然智能语音助手"那条通知还在不在。
               不在 = 服务被系统杀了 → 回APP点"启动助手"，
               再去点【🔋加入电池白名单】做一次。

            Q: 会议录了一半停了？
            A: ① 确认没超过3小时上限
               ② 确认手机没关机、没把APP从任务栏上滑掉
               ③ 点【🔋加入电池白名单】

            Q: 登录提示API地址还没上线？
            A: 登录页有一个"跳过登录（演示）"按钮，点一下
               就能立即试玩完整UI与录音闭环。等你小程序端的
               API_BASE_URL上线后，在AppConfig里填好地址
               重新打个包就端到端接通了。

            Q: 同一个微信账号，小程序和APP的 user_id 一致吗？
            A: 一致。登录接口绑定的时候就是用同一套 openid
               去查同一个 user_id 记录，后端保证一致。

            ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━""".trimIndent()

        val builder = AlertDialog.Builder(this)
            .setTitle("使用指南 + 常见问题")
            .setMessage(guide)
        // The dialog is created and shown first, because the message view can be found only after
        // show.
        val dialog = builder.setPositiveButton("我知道了", null).create()
        dialog.show()
        // 缩小长文本字号，并让滚动条常显
        val messageView = dialog.findViewById<TextView>(android.R.id.message)
        // The float setter reads the size in sp.
        messageView?.textSize = 12.5f
        (messageView?.parent as? ScrollView)?.apply {
            isScrollbarFadingEnabled = false
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // requestCode is not checked, so every permission request lands here; an empty result
        // array, as from an interrupted request, counts as all granted because all on an empty
        // array is true.
        if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            Toast.makeText(this, "权限已授予", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "部分权限未授予，录音/通知功能可能受限", Toast.LENGTH_LONG).show()
        }
    }
}
