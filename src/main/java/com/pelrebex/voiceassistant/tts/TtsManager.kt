/*
 * Wraps one TextToSpeech engine. init creates it once, and the engine's asynchronous status sets
 * ready; every speak path then goes through the private speak method, which drops text while the
 * engine is not ready. speakStream files its onDone under the utterance id of the reply's last
 * part. The progress listener removes that entry on done or error and posts it to the main thread,
 * while stop empties the map.
 */
package com.pelrebex.voiceassistant.tts

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.pelrebex.voiceassistant.config.AppConfig
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 语音播报（系统 TextToSpeech）
 *
 * 确认语（唤醒确认、结束确认）打断当前播报；进度与智能体回复排队播报。
 * speakStream 在整段回复播完后回调 onDone；引擎未就绪或出错时也会回调，流程不会卡在播报状态。
 */
class TtsManager(private val context: Context) {

    private val tag = "TtsManager"
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    /**
     * Written in the engine's init callback and read by callers on other threads.
     */
    @Volatile
    private var ready = false
    /**
     * Counts up from 1 per instance, so every utterance id is distinct.
     */
    private val utteranceSeq = AtomicInteger()
    // utteranceId of a reply's last part -> what runs once it has been spoken
    private val pendingDone = ConcurrentHashMap<String, () -> Unit>()

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {}

        // Only ids present in pendingDone do anything, so intermediate parts and confirm or
        // progress utterances are ignored. remove makes each onDone run at most once.
        override fun onDone(utteranceId: String) {
            pendingDone.remove(utteranceId)?.let { mainHandler.post(it) }
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onError(utteranceId: String) {
            // An error is treated as done so that the waiting flow still moves on.
            onDone(utteranceId)
        }
    }

    /** 只创建一次引擎；再次调用时直接回调当前是否就绪 */
    fun init(callback: (Boolean) -> Unit) {
        // A call made before the engine's status arrives reports false, because ready stays false
        // until the init callback runs.
        if (tts != null) {
            callback(ready)
            return
        }
        tts = TextToSpeech(context) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) tts?.language = Locale.SIMPLIFIED_CHINESE
            callback(ready)
        }.apply { setOnUtteranceProgressListener(progressListener) }
    }

    fun speakConfirm(text: String) {
        // QUEUE_FLUSH drops whatever is queued or playing before this text is spoken.
        speak(text, TextToSpeech.QUEUE_FLUSH)
    }

    fun speakWakeConfirm() {
        speakConfirm(AppConfig.WAKE_CONFIRM_TEXTS.random())
    }

    fun speakProgress(text: String) {
        speak(text, TextToSpeech.QUEUE_ADD)
    }

    fun speakStream(text: String, onDone: () -> Unit) {
        // The engine refuses a text longer than its maximum, so a long reply is queued in parts.
        val parts = text.chunked(TextToSpeech.getMaxSpeechInputLength())
        // The last id is registered before anything is queued, so a fast engine that finishes the
        // last part still finds the entry.
        val lastId = nextUtteranceId()
        pendingDone[lastId] = onDone
        // all stops at the first part the engine refuses, and later parts are not queued.
        val queued = parts.withIndex().all { (i, part) ->
            speak(part, TextToSpeech.QUEUE_ADD, if (i == parts.lastIndex) lastId else nextUtteranceId())
        }
        // On a refused part or an empty text, onDone still runs via the main handler. remove keeps
        // it from also running from the listener.
        if (!queued || parts.isEmpty()) {
            pendingDone.remove(lastId)?.let { mainHandler.post(it) }
        }
    }

    /** 停止播报；被打断的回复不再回调 onDone（新的一轮已经接管） */
    fun stop() {
        // Cleared before tts.stop so any done or error events caused by stopping find no callback.
        pendingDone.clear()
        tts?.stop()
    }

    fun release() {
        stop()
        tts?.shutdown()
        tts = null
        ready = false
    }

    /**
     * Returns true only when the engine accepted the text into its queue.
     */
    private fun speak(text: String, queueMode: Int, utteranceId: String = nextUtteranceId()): Boolean {
        val engine = tts
        if (!ready || engine == null) {
            Log.w(tag, "TTS未就绪，跳过播报: $text")
            return false
        }
        Log.d(tag, "播报: $text")
        return engine.speak(text, queueMode, null, utteranceId) == TextToSpeech.SUCCESS
    }

    /**
     * Produces ids such as utt_1 and utt_2.
     */
    private fun nextUtteranceId(): String = "utt_${utteranceSeq.incrementAndGet()}"
}
