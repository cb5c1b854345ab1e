/*
 * Wraps the platform SpeechRecognizer so that it listens continuously. init registers a listener,
 * and startListening builds the recognition intent. Every result or error then schedules a fresh
 * startListening on the main looper after a short delay. The isListening and shouldRestart flags
 * are shared by these callbacks and stopListening, which clears both so any pending restart does
 * nothing. Final and partial texts are checked for the conference-end and end commands by exact
 * and then pinyin fuzzy matching, with a threshold that shifts with accentLevel; matchWakeWord
 * applies the same layered matching to the wake word.
 */
package com.pelrebex.voiceassistant.asr

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.utils.PinyinUtils

/**
 * ============================================================
 * 语音识别管理器 (ASR) - 连续识别版
 * ============================================================
 *
 * 1. 基于Android SpeechRecognizer，识别结束或出错后自动延迟重启，实现连续听写
 * 2. 识别结果返回后100ms重启识别，出错后300ms重启
 * 3. 支持方言语音识别与口音模糊匹配
 */
class SpeechRecognitionManager(
    private val context: Context,
    var accentLevel: AppConfig.AccentLevel = AppConfig.ASR_DEFAULT_ACCENT,
    var dialectMode: AppConfig.DialectMode = AppConfig.ASR_DEFAULT_DIALECT
) {
    private val tag = "SpeechRecognition"

    /**
     * Created by init, either called directly or from startListening when this is null; release
     * destroys it and sets it back to null so the next start builds a new one.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    private var isListening = false
    /**
     * A delayed restart runs only while both flags are true; startListening sets them together and
     * stopListening clears them together.
     */
    private var shouldRestart = true // 控制是否自动重启

    // 回调接口
    var onFinalResult: ((String) -> Unit)? = null           // 最终识别结果
    var onPartialResult: ((String) -> Unit)? = null         // 部分识别结果
    var onError: ((Int) -> Unit)? = null                    // 识别错误
    var onEndCommandDetected: (() -> Unit)? = null          // 检测到"完毕"指令
    var onConferenceEndDetected: (() -> Unit)? = null       // 检测到"会议完毕"指令
    /**
     * Each callback is optional and is invoked from the recognizer listener; a null callback is
     * skipped.
     */
    var onTopNResults: ((List<String>) -> Unit)? = null     // Top-N候选结果

    /**
     * 初始化SpeechRecognizer并注册识别回调
     */
    fun init() {
        // The listener below is attached once here, and every later startListening reuses it.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                Log.d(tag, "准备就绪，等待说话...")
            }

            override fun onBeginningOfSpeech() {
                Log.d(tag, "检测到语音开始")
            }

            override fun onRmsChanged(rmsdB: Float) {
                // 音量变化回调，可用于UI显示波形
            }

            override fun onBufferReceived(buffer: ByteArray?) {
                // 音频缓冲数据回调
            }

            override fun onEndOfSpeech() {
                Log.d(tag, "检测到语音结束")
            }

            override fun onError(error: Int) {
                // The message is used only for the log line; callers receive the raw error code
                // through onError.
                val errorMsg = when (error) {
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "网络超时"
                    SpeechRecognizer.ERROR_NETWORK -> "网络错误"
                    SpeechRecognizer.ERROR_AUDIO -> "音频错误"
                    SpeechRecognizer.ERROR_SERVER -> "服务器错误"
                    SpeechRecognizer.ERROR_CLIENT -> "客户端错误"
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "语音超时"
                    SpeechRecognizer.ERROR_NO_MATCH -> "未匹配到语音"
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "识别器忙碌"
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "权限不足"
                    else -> "未知错误($error)"
                }
                Log.w(tag, "识别错误: $errorMsg")
                onError?.invoke(error)

                // 错误后延迟重启（权限不足时不重启）
                if (shouldRestart && error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    // A permissions error schedules no restart, so that case ends the loop until
                    // startListening is called again; the flags are checked again when the 300 ms
                    // delay fires, so a stopListening during the wait cancels it.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (shouldRestart && isListening) {
                            startListening()
                        }
                    }, 300)
                }
            }

            override fun onResults(results: Bundle?) {
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // A null bundle or an empty list skips all callbacks but still reaches the restart
                // scheduling below.
                if (!matches.isNullOrEmpty()) {
                    Log.d(tag, "Top-N候选结果(${matches.size}条): $matches")

                    // 遍历所有候选，检测结束指令
                    for (candidate in matches) {
                        // Every candidate is tested, not just the first, and the conference
                        // command is tested before the plain end command, so when one candidate
                        // matches both, only onConferenceEndDetected fires.
                        if (containsEndCommand(candidate, AppConfig.CONFERENCE_END_COMMAND, AppConfig.ASR_FUZZY_CONF_END_THRESHOLD)) {
                            Log.d(tag, "命中[会议完毕]结束指令：$candidate")
                            onConferenceEndDetected?.invoke()
                            // Returning here also skips onTopNResults, onFinalResult and the
                            // restart below, so no new session starts after an end command until
                            // startListening is called.
                            return
                        }
                        if (containsEndCommand(candidate, AppConfig.END_COMMAND, AppConfig.ASR_FUZZY_END_COMMAND_THRESHOLD)) {
                            Log.d(tag, "命中[完毕]结束指令：$candidate")
                            onEndCommandDetected?.invoke()
                            return
                        }
                    }

                    // 通知Top-N候选结果（供ViewModel决策）
                    onTopNResults?.invoke(matches)

                    // 取Top1作为最终结果
                    val bestMatch = matches[0]
                    // The first entry of the candidate list is taken as the final text, after the
                    // full list has been passed to onTopNResults.
                    Log.d(tag, "最终Top1结果: $bestMatch")
                    onFinalResult?.invoke(bestMatch)
                }

                // 100ms后重启识别，确保麦克风持续监听
                if (shouldRestart && isListening) {
                    // The delay is shorter than after an error, and the flags are checked again
                    // when it fires because stopListening may have run during the wait.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (shouldRestart && isListening) {
                            startListening()
                        }
                    }, 100)
                }
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                if (!matches.isNullOrEmpty()) {
                    // Only the first partial hypothesis is forwarded and checked, unlike
                    // onResults, which scans every candidate.
                    val partialText = matches[0]
                    Log.v(tag, "部分结果: $partialText")
                    onPartialResult?.invoke(partialText)

                    // 实时检测结束指令
                    if (containsEndCommand(partialText, AppConfig.CONFERENCE_END_COMMAND, AppConfig.ASR_FUZZY_CONF_END_THRESHOLD)) {
                        // Partial results can fire this callback while speech is still going on,
                        // and a later onResults for the same utterance may fire it again.
                        Log.d(tag, "实时命中[会议完毕]：$partialText")
                        onConferenceEndDetected?.invoke()
                        return
                    }
                    if (containsEndCommand(partialText, AppConfig.END_COMMAND, AppConfig.ASR_FUZZY_END_COMMAND_THRESHOLD)) {
                        Log.d(tag, "实时命中[完毕]：$partialText")
                        onEndCommandDetected?.invoke()
                        return
                    }
                }
            }

            override fun onEvent(eventType: Int, params: Bundle?) {
                // 预留事件回调
            }
        })
    }

    /**
     * 使用当前方言与口音模式开始监听
     */
    fun startListening() {
        // A call with no arguments resolves to this overload rather than the defaulted one, and it
        // passes the current properties explicitly.
        startListening(dialectMode, accentLevel)
    }

    /**
     * 开始监听（连续识别）
     * 识别结果返回后100ms自动重启
     */
    fun startListening(dialect: AppConfig.DialectMode = this.dialectMode, accent: AppConfig.AccentLevel = this.accentLevel) {
        // Lets startListening work without an earlier init call, including after release.
        if (speechRecognizer == null) {
            init()
        }

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)

            // 多语言配置：当前语言+zh-CN混合识别，支持方言和普通话切换
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, dialect.localeTag)
            // The extra is passed by its string key and lists the dialect locale plus zh-CN, so
            // zh-CN appears twice when the dialect's tag is itself zh-CN.
            putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", arrayOf(dialect.localeTag, "zh-CN"))

            // 开启部分识别结果（实时检测"完毕"）
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)

            // 返回Top-N候选结果
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, AppConfig.ASR_MAX_CANDIDATES)

            // 听写模式（长语音输入）
            putExtra("android.speech.extra.DICTATION_MODE", true)
        }

        // 记录当前方言与口音模式，供阈值计算参考
        this.dialectMode = dialect
        // Storing the arguments makes them the values used by the next restart and the accentLevel
        // read by containsEndCommand and matchWakeWord.
        this.accentLevel = accent

        isListening = true
        shouldRestart = true
        // The flags are set before this call, so any callback raised during it already sees
        // listening as active.
        speechRecognizer?.startListening(intent)
        Log.d(tag, "开始监听: dialect=${dialect.label}, accent=${accent.label}, locale=${dialect.localeTag}")
    }

    /**
     * 停止监听
     */
    fun stopListening() {
        isListening = false
        shouldRestart = false // 禁止自动重启
        // shouldRestart is cleared before the recognizer stops, so results or errors delivered
        // after this point do not schedule another session.
        speechRecognizer?.stopListening()
        Log.d(tag, "停止监听")
    }

    /**
     * 释放资源
     */
    fun release() {
        stopListening()
        speechRecognizer?.destroy()
        // Clearing the reference makes later stopListening calls no-ops and lets startListening
        // create a fresh recognizer.
        speechRecognizer = null
    }

    /**
     * 检测文本是否包含目标结束指令（支持模糊匹配）
     *
     * 用于处理用户口音导致的语音识别误差
     *
     * @param text 识别文本
     * @param command 目标指令
     * @param threshold 相似度阈值（0-1）
     * @return 是否匹配
     */
    private fun containsEndCommand(text: String, command: String, threshold: Double): Boolean {
        // Empty text or an empty command never matches, which also keeps an empty command from
        // matching every text through contains.
        if (text.isEmpty() || command.isEmpty()) return false

        // 1. 精确匹配
        if (text.contains(command)) return true

        // 2. 根据口音模式动态调整阈值
        val adjustedThreshold = (threshold + accentLevel.thresholdOffset).coerceAtLeast(0.5)
        // The offset is added and the sum is floored at 0.5; for example, a threshold of 0.6 with
        // an offset of -0.2 gives 0.4, which becomes 0.5. Only the STANDARD level turns off the
        // fuzzy flag, and the adjusted threshold is passed in either case.
        val useFuzzy = accentLevel != AppConfig.AccentLevel.STANDARD

        return PinyinUtils.fuzzyContains(text, command, adjustedThreshold, useFuzzy)
    }

    /**
     * 检测是否包含唤醒词（支持模糊匹配）
     *
     * 3层检测模式：
     * 1. 精确匹配："小智"
     * 2. 预定义模糊变体：AppConfig.WAKE_WORD_FUZZY
     * 3. 拼音相似度匹配：PinyinUtils.fuzzyContains
     *
     * @param text 识别文本
     * @return 是否匹配唤醒词
     */
    fun matchWakeWord(text: String): Boolean {
        // The checks return at the first hit, in this order: the exact wake word, then each
        // predefined variant, then pinyin similarity.
        if (text.isEmpty()) return false

        // 1. 精确匹配
        if (text.contains(AppConfig.WAKE_WORD)) return true

        // 2. 预定义模糊变体匹配
        for (fuzzy in AppConfig.WAKE_WORD_FUZZY) {
            // Variants are plain substring checks and ignore accentLevel.
            if (text.contains(fuzzy)) return true
        }

        // 3. 拼音相似度匹配
        val adjustedThreshold = (AppConfig.ASR_FUZZY_WAKE_WORD_THRESHOLD + accentLevel.thresholdOffset).coerceAtLeast(0.55)
        // Follows the same scheme as containsEndCommand but with a floor of 0.55; for example, a
        // base of 0.7 with an offset of -0.2 gives 0.5, which is raised to 0.55.
        val useFuzzy = accentLevel != AppConfig.AccentLevel.STANDARD
        return PinyinUtils.fuzzyContains(text, AppConfig.WAKE_WORD, adjustedThreshold, useFuzzy)
    }
}
