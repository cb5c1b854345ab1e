/*
 * Runs one voice-assistant round at a time: a wake word or button press leads to a spoken
 * confirmation, continuous listening, ASR correction, dispatch to an agent and a spoken reply,
 * then back to idle. init() wires the listener, detector and dispatcher callbacks into the private
 * handlers, so it must run before start(). Every state change goes through updateState, which
 * notifies onStateChanged. The handlers for wake word, end command, silence timeout and conference
 * end each return early unless the state matches, so events from a round already left are dropped.
 * Delayed steps run on a main-looper handler and network work on a main-dispatcher coroutine
 * scope.
 */
package com.pelrebex.voiceassistant.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.pelrebex.voiceassistant.asr.ASRCorrector
import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.dispatch.AgentDispatcher
import com.pelrebex.voiceassistant.login.LoginManager
import com.pelrebex.voiceassistant.meeting.MeetingExtractor
import com.pelrebex.voiceassistant.model.ChatResponse
import com.pelrebex.voiceassistant.tts.TtsManager
import com.pelrebex.voiceassistant.wake.ContinuousListener
import com.pelrebex.voiceassistant.wake.WakeWordDetector

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 语音助手核心编排器
 *
 * 串联：唤醒词检测 → TTS确认 → 连续监听 → 纠错 → 调度
 * 支持普通模式 + 会议模式
 */
class VoiceAssistantManager(private val context: Context) {

    private val TAG = "VoiceAssistantMgr"

    // 状态
    @Volatile
    var state: AssistantState = AssistantState.IDLE
        private set
    /**
     * The SupervisorJob keeps one failed extraction or dispatch coroutine from cancelling the
     * scope, so later rounds can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** Holds the delayed steps of a round, so that stop() can drop those still waiting. */
    private val handler = Handler(Looper.getMainLooper())

    // 子模块
    private val wakeWordDetector = WakeWordDetector(context)
    /**
     * Starts with the configured default accent and dialect; setAccentLevel and setDialectMode
     * change them afterwards.
     */
    private val continuousListener = ContinuousListener(
        context,
        AppConfig.ASR_DEFAULT_ACCENT,
        AppConfig.ASR_DEFAULT_DIALECT
    )
    private val ttsManager = TtsManager(context)
    private val loginManager = LoginManager(context)
    private val dispatcher = AgentDispatcher(loginManager)
    private val meetingExtractor = MeetingExtractor()
    private val asrCorrector = ASRCorrector()

    // 会议模式开关
    @Volatile
    private var conferenceMode: Boolean = false

    /**
     * Corrected text of the current normal round, read by dispatchNormal. startListening resets it
     * to null so a new round never sends the previous round's text, and null makes dispatch fall
     * back to the raw accumulated text.
     */
    @Volatile
    private var lastCorrectedNormalText: String? = null

    // 外部回调
    var onStateChanged: ((AssistantState) -> Unit)? = null
    var onPartialText: ((String) -> Unit)? = null
    var onDispatchToken: ((String) -> Unit)? = null
    var onDispatchResult: ((String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    /**
     * 纠错结果回调
     * 参数：rawText（原始识别）, corrected（纠错后）, steps（命中步骤，为空表示无需纠错）
     */
    var onCorrectedText: ((rawText: String, corrected: String, steps: List<String>) -> Unit)? = null

    fun setAccentLevel(level: AppConfig.AccentLevel) {
        continuousListener.setAccentLevel(level, true)
    }

    fun setDialectMode(mode: AppConfig.DialectMode) {
        continuousListener.setDialectMode(mode, true)
    }

    fun currentAccentLevel(): AppConfig.AccentLevel = continuousListener.getCurrentAccent()

    fun currentDialectMode(): AppConfig.DialectMode = continuousListener.getCurrentDialect()

    /**
     * Registers all callbacks; the TTS result is only logged, so a failed TTS init does not stop
     * the rest from wiring up.
     */
    fun init() {
        // 初始化登录管理器
        loginManager.init()
        ttsManager.init { success ->
            if (success) Log.d(TAG, "TTS初始化成功") else Log.e(TAG, "TTS初始化失败")
        }
        // 初始化唤醒词检测器
        wakeWordDetector.init()
        wakeWordDetector.onWakeWordDetected = {
            onWakeWordDetected()
        }

        // 初始化连续监听器
        continuousListener.init()
        continuousListener.onPartialResult = { text ->
            onPartialText?.invoke(text)
        }
        // The final result is only logged; the text actually dispatched comes from the accumulated
        // text and the correction in onTopNResults.
        continuousListener.onFinalResult = { text ->
            Log.d(TAG, "识别结果: $text")
        }
        continuousListener.onEndCommand = {
            onEndCommand()
        }
        continuousListener.onConferenceEnd = {
            onConferenceEnd()
        }
        continuousListener.onSilenceTimeout = {
            onSilenceTimeout()
        }
        // Reaching the maximum duration ends the round the same way as a conference end, so it has
        // no effect outside CONFERENCE_LISTENING.
        continuousListener.onMaxDurationReached = {
            onConferenceEnd()
        }
        // 识别链结束后统一纠错
        continuousListener.onTopNResults = { candidates ->
            Log.d(TAG, "收到TopN候选(${candidates.size}条)，开始二级纠错…")
            // 本地纠错同步先给 UI（低延迟），多选纠错链末端再升级展示
            val rawBest = candidates.firstOrNull().orEmpty()
            val result = asrCorrector.correctLocalOnly(candidates)
            if (result.appliedSteps.isNotEmpty() || state == AssistantState.LISTENING) {
                // The local result is shown when it changed something or while a normal round is
                // listening, so the UI sees the text even when no correction applied.
                onCorrectedText?.invoke(rawBest, result.finalText, result.appliedSteps)
            }
            if (state == AssistantState.LISTENING || !conferenceMode) {
                // Stored only for normal rounds: with conferenceMode true and state
                // CONFERENCE_LISTENING the check fails, so conference candidates never overwrite
                // it.
                lastCorrectedNormalText = result.finalText
            }
            asrCorrector.correctLlmAsync(candidates, result) { finalResult ->
                if (finalResult.appliedSteps.isNotEmpty() || state == AssistantState.LISTENING) {
                    // The LLM pass reports later and replaces the local result under the same two
                    // rules; dispatchNormal uses whichever value is stored when it runs.
                    onCorrectedText?.invoke(rawBest, finalResult.finalText, finalResult.appliedSteps)
                }
                if (state == AssistantState.LISTENING || !conferenceMode) {
                    lastCorrectedNormalText = finalResult.finalText
                }
            }
        }

        // 初始化调度器
        dispatcher.onProgress = { progress ->
            ttsManager.speakProgress(progress)
        }
        dispatcher.onToken = { token ->
            onDispatchToken?.invoke(token)
        }
        dispatcher.onSuccess = { response, reply ->
            onDispatchSuccess(response, reply)
        }
        // A dispatch failure is reported, apologised for aloud and ends the round, which restarts
        // wake-word detection.
        dispatcher.onError = { error ->
            onError?.invoke(error)
            ttsManager.speakConfirm("抱歉，处理失败了")
            backToIdle()
        }
    }

    /**
     * Calls ttsManager.init again with an empty callback, then resumes wake-word detection in
     * IDLE.
     */
    fun start() {
        Log.d(TAG, "启动语音助手")
        ttsManager.init {
        }
        wakeWordDetector.startDetection()
        updateState(AssistantState.IDLE)
    }

    fun stop() {
        Log.d(TAG, "停止语音助手")
        // Dropping every pending post keeps a delayed startListening or dispatchNormal from firing
        // after stop.
        handler.removeCallbacksAndMessages(null)
        wakeWordDetector.stopDetection()
        continuousListener.stopListening()
        ttsManager.stop()
        // STOPPED matches none of the guarded handlers, so late listener or detector events are
        // ignored until start().
        updateState(AssistantState.STOPPED)
    }

    /**
     * Takes effect at the next startListening; the state of a round already running is not
     * changed.
     */
    fun setConferenceMode(enabled: Boolean) {
        conferenceMode = enabled
        Log.d(TAG, "会议模式: $enabled")
    }

    // ========== 登录相关 ==========

    fun getUserId(): String? = loginManager.getUserId()

    fun isLoggedIn(): Boolean = loginManager.isLoggedIn()

    // ========== externals: 按键唤醒 / 会议按钮 / 固定指令 ==========

    /**
     * 按键唤醒（单击「呼醒小智」）
     * 非待命状态时先中断当前监听与 TTS，播放唤醒确认「小智在呢，请说」，约 1.4s 后开始录音。
     */
    fun triggerWakeByButton() {
        if (state != AssistantState.IDLE) {
            Log.d(TAG, "按键唤醒：当前状态=$state，先中止当前流程")
            continuousListener.stopListening()
            ttsManager.stop()
        }
        Log.d(TAG, "耳机按键唤醒 → 唤醒确认（固定播报）")
        updateState(AssistantState.WAKING)
        wakeWordDetector.stopDetection()
        ttsManager.speakConfirm(AppConfig.WAKE_CONFIRM_BUTTON)
        // The 1400 ms delay lets the button confirmation play before listening starts, slightly
        // longer than the 1000 ms used after a wake word.
        handler.postDelayed({
            startListening()
        }, 1400L)
    }

    /**
     * 会议按钮触发：直接进入 CONFERENCE_LISTENING，无需唤醒词/唤醒音
     */
    fun triggerWakeForConference() {
        // A second press during a conference is a no-op.
        if (state == AssistantState.CONFERENCE_LISTENING) return
        Log.d(TAG, "会议模式按钮 → 立刻开启会议录音")
        continuousListener.stopListening()
        ttsManager.stop()
        wakeWordDetector.stopDetection()
        // This bypasses startListening, so the accumulated text is not cleared, and conferenceMode
        // stays true for later rounds until setConferenceMode(false).
        conferenceMode = true
        updateState(AssistantState.CONFERENCE_LISTENING)
        continuousListener.startListening(true)
        ttsManager.speakConfirm("会议录音已开始")
    }

    /** 播放固定的结束确认句 */
    fun confirmEndFixed() {
        ttsManager.speakConfirm(AppConfig.END_CONFIRM_FIXED)
    }

    // ========== 唤醒词触发 ==========

    private fun onWakeWordDetected() {
        // Accepted only from IDLE, so a wake word during listening, speaking or dispatch is
        // ignored.
        if (state != AssistantState.IDLE) return
        Log.d(TAG, "唤醒词检测到 → 唤醒确认")
        updateState(AssistantState.WAKING)
        wakeWordDetector.stopDetection()
        ttsManager.speakWakeConfirm()
        handler.postDelayed({
            startListening()
        }, 1000L)
    }

    // ========== 普通模式监听 ==========

    private fun startListening() {
        Log.d(TAG, "开始监听，模式: ${if (conferenceMode) "会议" else "普通"}")
        lastCorrectedNormalText = null
        continuousListener.clearAccumulatedText()
        updateState(
            if (conferenceMode) AssistantState.CONFERENCE_LISTENING
            else AssistantState.LISTENING
        )
        continuousListener.startListening(conferenceMode)
    }

    /**
     * Only normal rounds accept the end command; during a conference, onConferenceEnd ends the
     * round instead.
     */
    private fun onEndCommand() {
        if (state != AssistantState.LISTENING) return
        Log.d(TAG, "完毕指令 → 完毕确认")
        updateState(AssistantState.END_CONFIRM)
        continuousListener.stopListening()
        ttsManager.speakConfirm(AppConfig.END_CONFIRM_FIXED)
        // The 1500 ms delay lets the fixed end phrase play before the message is sent.
        handler.postDelayed({
            dispatchNormal()
        }, 1500L)
    }

    // ========== 会议模式结束 ==========

    private fun onConferenceEnd() {
        if (state != AssistantState.CONFERENCE_LISTENING) return
        Log.d(TAG, "会议完毕 → 开始提取摘要")
        updateState(AssistantState.EXTRACTING)
        continuousListener.stopListening()

        // 会议链路在这里做本地热词纠错
        val rawText = continuousListener.getAccumulatedText()
        val corrected = if (rawText.isNotBlank()) {
            // The whole meeting transcript is corrected as a single candidate with local rules
            // only, with no LLM pass.
            val r = asrCorrector.correctLocalOnly(listOf(rawText))
            if (r.appliedSteps.isNotEmpty()) {
                Log.d(TAG, "会议热词纠正(${r.appliedSteps.size}步)：${r.appliedSteps.joinToString(" / ")}")
            }
            r.finalText
        } else rawText
        // Integer division truncates, for example 150000 ms gives 2 minutes.
        val durationMin = (continuousListener.getElapsedMs() / 60000).toInt()

        ttsManager.speakConfirm("会议结束，正在提取关键内容")

        // Extraction and sending run in the scope, so release() cancelling it ends them; without a
        // logged-in user nothing is sent and the round returns to idle.
        scope.launch {
            val extractResult = meetingExtractor.extract(corrected, durationMin)
            ttsManager.speakConfirm("提取完成，正在发送给智能体处理")

            val userId = loginManager.getUserId()
            if (userId != null) {
                updateState(AssistantState.DISPATCHING)
                dispatcher.sendConferenceMessage(userId, extractResult)
            } else {
                onError?.invoke("未登录，无法发送")
                backToIdle()
            }
        }
    }

    private fun onSilenceTimeout() {
        // Only normal listening times out here; a conference waits for its end command or maximum
        // duration.
        if (state != AssistantState.LISTENING) return
        Log.d(TAG, "静默超时 → 自动结束本轮")
        val text = continuousListener.getAccumulatedText()
        // With speech heard the round ends like an end command; with nothing heard it returns to
        // idle silently, without the end phrase.
        if (text.isNotBlank()) {
            updateState(AssistantState.END_CONFIRM)
            continuousListener.stopListening()
            ttsManager.speakConfirm(AppConfig.END_CONFIRM_FIXED)
            handler.postDelayed({
                dispatchNormal()
            }, 1500L)
        } else {
            continuousListener.stopListening()
            backToIdle()
        }
    }

    // ========== 调度分发 ==========

    private fun dispatchNormal() {
        val userId = loginManager.getUserId()
        if (userId == null) {
            onError?.invoke("未登录，请先登录")
            backToIdle()
            return
        }

        // 优先用纠错后正文
        val rawText = continuousListener.getAccumulatedText()
        val corrected = lastCorrectedNormalText
        // A blank correction is treated like none: corrected "" with raw "open mail" sends "open
        // mail".
        val usedText = corrected?.takeIf { it.isNotBlank() } ?: rawText
        // When both texts are blank nothing is sent and the round just ends.
        if (usedText.isBlank()) {
            backToIdle(); return
        }
        if (corrected != null && corrected != rawText) {
            Log.d(TAG, "调度（使用纠正后文本）: $corrected  (原始: $rawText)")
        } else {
            Log.d(TAG, "调度消息: $usedText")
        }
        updateState(AssistantState.DISPATCHING)

        scope.launch {
            dispatcher.sendNormalMessage(userId, usedText)
        }
    }

    /**
     * A blank reply is reported as an error instead of being spoken.
     */
    private fun onDispatchSuccess(response: ChatResponse, reply: String) {
        if (reply.isNotBlank()) {
            Log.d(TAG, "调度成功，TTS播报完整回复 len=${reply.length}")
            onDispatchResult?.invoke(reply)
            updateState(AssistantState.SPEAKING)
            // The round stays in SPEAKING until playback completes, and only then returns to idle.
            ttsManager.speakStream(reply) {
                backToIdle()
            }
        } else {
            onError?.invoke("智能体返回空回复")
            backToIdle()
        }
    }

    /**
     * Every round that is not stopped ends here, and this is where wake-word detection resumes.
     */
    private fun backToIdle() {
        Log.d(TAG, "回到待命")
        updateState(AssistantState.IDLE)
        wakeWordDetector.startDetection()
    }

    private fun updateState(newState: AssistantState) {
        state = newState
        Log.d(TAG, "状态变更: $newState")
        // The callback runs on whichever thread changed the state, which can be a listener or
        // dispatcher callback thread.
        onStateChanged?.invoke(newState)
    }

    fun release() {
        // stop() runs first so detection, listening and speech halt before their resources are
        // released; cancelling the scopes ends a meeting extraction or dispatch still running.
        stop()
        scope.cancel()
        dispatcher.release()
        wakeWordDetector.release()
        continuousListener.release()
        ttsManager.release()
    }
}
