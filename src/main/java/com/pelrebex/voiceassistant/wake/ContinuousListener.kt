/*
 * Wraps a speech recognizer for one listening session at a time: it passes partial, final and
 * candidate results on to its own callbacks, collects final text, and ends sessions through a
 * polling timer on the main thread. init connects the recognizer callbacks and must run before
 * startListening. Each result refreshes lastSpeechTimeMs. The poll compares that time against the
 * silence limit in normal mode, while conference mode checks only the total time since
 * startTimeMs. Accent and dialect changes can restart the recognizer in the middle of a session
 * without resetting the timing or the collected text.
 */
package com.pelrebex.voiceassistant.wake

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.pelrebex.voiceassistant.asr.SpeechRecognitionManager
import com.pelrebex.voiceassistant.config.AppConfig

class ContinuousListener(
    private val context: Context,
    initialAccent: AppConfig.AccentLevel = AppConfig.ASR_DEFAULT_ACCENT,
    initialDialect: AppConfig.DialectMode = AppConfig.ASR_DEFAULT_DIALECT
) {
    private val tag = "ContinuousListener"
    
    /**
     * Built with the constructor's initial accent and dialect; later changes are written straight
     * onto this instance's properties.
     */
    private val speechRecognizer = SpeechRecognitionManager(context, initialAccent, initialDialect)
    /**
     * Main-looper handler, so the timeout poll and the callbacks it fires run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    private var isListening = false
    private var conferenceMode = false
    /**
     * Time the last partial, final or candidate result arrived; normal mode measures silence from
     * here.
     */
    private var lastSpeechTimeMs = 0L
    private var startTimeMs = 0L
    private val accumulatedText = StringBuilder()
    
    var onPartialResult: ((String) -> Unit)? = null
    var onFinalResult: ((String) -> Unit)? = null
    var onTopNResults: ((List<String>) -> Unit)? = null
    var onEndCommand: (() -> Unit)? = null
    var onConferenceEnd: (() -> Unit)? = null
    var onSilenceTimeout: (() -> Unit)? = null
    var onMaxDurationReached: (() -> Unit)? = null

    /**
     * Restarts only when restartImmediate is true and a session is active; when idle, only the
     * recognizer property changes.
     */
    fun setAccentLevel(accent: AppConfig.AccentLevel, restartImmediate: Boolean = true) {
        speechRecognizer.accentLevel = accent
        Log.d(tag, "口音级别更新为：${accent.label}")
        if (restartImmediate && isListening) {
            restartListeningNow()
        }
    }
    
    fun setDialectMode(dialect: AppConfig.DialectMode, restartImmediate: Boolean = true) {
        speechRecognizer.dialectMode = dialect
        Log.d(tag, "方言模式更新为：${dialect.label} (locale=${dialect.localeTag})")
        if (restartImmediate && isListening) {
            restartListeningNow()
        }
    }
    
    /**
     * Removes the pending poll before reposting so that only one polling chain runs; startTimeMs,
     * lastSpeechTimeMs and the accumulated text are kept, so a conference keeps counting its total
     * duration across restarts.
     */
    private fun restartListeningNow() {
        speechRecognizer.stopListening()
        handler.removeCallbacks(silenceTimeoutRunnable)
        speechRecognizer.startListening()
        handler.postDelayed(silenceTimeoutRunnable, 500L)
        Log.d(tag, "识别器已按新配置重启，模式=${if (conferenceMode) "会议" else "普通"}")
    }
    
    fun init() {
        speechRecognizer.init()
        
        speechRecognizer.onPartialResult = { text ->
            lastSpeechTimeMs = SystemClock.elapsedRealtime()
            onPartialResult?.invoke(text)
        }
        
        // Each final text is appended with a trailing space as separator, e.g. results "hello"
        // then "world" build "hello world ", which getAccumulatedText trims.
        speechRecognizer.onFinalResult = { text ->
            lastSpeechTimeMs = SystemClock.elapsedRealtime()
            accumulatedText.append(text).append(" ")
            onFinalResult?.invoke(text)
        }
        
        speechRecognizer.onTopNResults = { candidates ->
            lastSpeechTimeMs = SystemClock.elapsedRealtime()
            onTopNResults?.invoke(candidates)
        }
        
        speechRecognizer.onEndCommandDetected = {
            Log.d(tag, "检测到\"完毕\"指令")
            onEndCommand?.invoke()
        }
        
        speechRecognizer.onConferenceEndDetected = {
            Log.d(tag, "检测到\"会议完毕\"指令")
            onConferenceEnd?.invoke()
        }
        
        // Errors are only logged; nothing in this class stops or restarts the session when the
        // recognizer reports one.
        speechRecognizer.onError = { error ->
            Log.w(tag, "监听错误: $error，将自动重启")
        }
    }
    
    fun startListening(conference: Boolean = false) {
        // The guard keeps a second call from starting a duplicate recognizer session and a second
        // polling chain.
        if (isListening) return
        
        conferenceMode = conference
        isListening = true
        startTimeMs = SystemClock.elapsedRealtime()
        // Silence is measured from the start, so a normal session with no speech at all still
        // times out.
        lastSpeechTimeMs = startTimeMs
        accumulatedText.clear()
        
        speechRecognizer.startListening()
        handler.postDelayed(silenceTimeoutRunnable, 500)
        
        Log.d(tag, "开始监听，模式: ${if (conference) "会议" else "普通"}")
    }
    
    fun stopListening() {
        if (!isListening) return
        
        isListening = false
        handler.removeCallbacks(silenceTimeoutRunnable)
        speechRecognizer.stopListening()
        
        Log.d(tag, "停止监听")
    }
    
    // Polls every 500 ms: normal mode ends after 5 s of silence, conference mode after 3 h in total
    private val silenceTimeoutRunnable = object : Runnable {
        // When a limit is reached, the callback fires once and run returns without reposting,
        // while isListening stays true; only sessions under their limit are rescheduled.
        override fun run() {
            if (!isListening) return
            
            val now = SystemClock.elapsedRealtime()
            val silenceDuration = now - lastSpeechTimeMs
            
            if (conferenceMode) {
                if (now - startTimeMs >= AppConfig.CONFERENCE_MAX_DURATION_MS) {
                    Log.d(tag, "会议模式达到最大时长，自动结束")
                    onMaxDurationReached?.invoke()
                    return
                }
            } else {
                if (silenceDuration >= AppConfig.SILENCE_TIMEOUT_MS) {
                    Log.d(tag, "静默超时，自动结束本轮")
                    onSilenceTimeout?.invoke()
                    return
                }
            }
            
            handler.postDelayed(this, 500)
        }
    }
    
    fun getAccumulatedText(): String = accumulatedText.toString().trim()
    
    /**
     * Returns 0 before the first start; after stopListening it keeps growing because startTimeMs
     * is not reset.
     */
    fun getElapsedMs(): Long = if (startTimeMs > 0) SystemClock.elapsedRealtime() - startTimeMs else 0
    
    fun clearAccumulatedText() {
        accumulatedText.clear()
    }
    
    fun release() {
        stopListening()
        speechRecognizer.release()
    }
    
    fun isListening(): Boolean = isListening
    
    fun isConferenceMode(): Boolean = conferenceMode
    
    fun getCurrentAccent(): AppConfig.AccentLevel = speechRecognizer.accentLevel
    
    fun getCurrentDialect(): AppConfig.DialectMode = speechRecognizer.dialectMode
    
    /**
     * Fires onConferenceEnd even when not listening and whatever conferenceMode is; when a session
     * is active it tears it down the same way stopListening does before invoking the callback.
     */
    fun forceStopAndMarkConferenceEnd() {
        if (!isListening) {
            onConferenceEnd?.invoke()
            return
        }
        
        isListening = false
        handler.removeCallbacks(silenceTimeoutRunnable)
        speechRecognizer.stopListening()
        
        Log.d(tag, "强制结束会议模式，触发onConferenceEnd")
        onConferenceEnd?.invoke()
    }
}
