/*
 * Runs two correction stages over the recognizer's candidates. In the local stage, each of the
 * first ASR_MAX_CANDIDATES non-blank candidates goes through correctOne. Both of its replacement
 * kinds pass through replaceWhere, which leaves spans already covered by the hotword untouched.
 * The candidate whose corrected text holds the most hotwords is returned. The remote stage takes
 * that returned result, posts it with the candidates and reaches the caller only through the
 * main-thread handler, and only when the answer differs from the local text.
 */
package com.pelrebex.voiceassistant.asr

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.network.ApiClient
import com.pelrebex.voiceassistant.utils.PinyinUtils
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 识别结果二级纠错
 *
 * 1. 本地：业务热词表（AppConfig.ASR_BUSINESS_HOTWORDS）里的常见误识别词精确替换，
 *    再按拼音读音相似度（阈值 ASR_HOTWORD_REPLACE_THRESHOLD）替换同音词；
 *    在前 ASR_MAX_CANDIDATES 个候选里，纠正后含热词最多的一条胜出（相同则按识别器的顺序）。
 * 2. 大模型：把本地结果 POST 给 ASR_LLM_CORRECTION_ENDPOINT，
 *    请求 {text, candidates}，回答 {code, text}；超时或任何失败时本地结果不变。
 */
class ASRCorrector {

    private val tag = "ASRCorrector"
    /**
     * OkHttp runs the callback on its own thread, so the remote result is posted through this
     * handler and the caller's callback always runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Built on first remote correction from the shared client's builder, so it keeps that client's
     * settings and only adds a call timeout that bounds the whole call, body reading included.
     */
    private val llmClient: OkHttpClient by lazy {
        ApiClient.client.newBuilder()
            .callTimeout(AppConfig.ASR_LLM_CORRECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
    }

    /** appliedSteps 每一步形如「新晨→星辰」，为空表示没有改动 */
    data class CorrectionResult(val finalText: String, val appliedSteps: List<String>)

    /**
     * onResponse accepts only code 0 as success, and a null text is dropped like a blank one.
     */
    private data class LlmAnswer(val code: Int = 0, val text: String? = null)

    /**
     * take runs before filter, so blank entries among the first N still use up slots. An empty
     * list or all-blank candidates yields an empty text with no steps.
     */
    fun correctLocalOnly(candidates: List<String>): CorrectionResult {
        val corrected = candidates.take(AppConfig.ASR_MAX_CANDIDATES)
            .filter { it.isNotBlank() }
            .map { correctOne(it) }
        // maxByOrNull keeps the first of equal counts, so Top1 wins a tie.
        return corrected.maxByOrNull { hotwordCount(it.finalText) } ?: CorrectionResult("", emptyList())
    }

    /**
     * Returns at once. The callback runs at most once, never on failure, and only with a text that
     * differs from localResult.finalText.
     */
    fun correctLlmAsync(
        candidates: List<String>,
        localResult: CorrectionResult,
        callback: (CorrectionResult) -> Unit
    ) {
        // When disabled or when the local text is blank, nothing is sent and the callback never
        // runs.
        if (!AppConfig.ASR_ENABLE_LLM_CORRECTION || localResult.finalText.isBlank()) return
        val body = ApiClient.toJson(
            mapOf("text" to localResult.finalText, "candidates" to candidates.take(AppConfig.ASR_MAX_CANDIDATES))
        )
        // Request.Builder.url throws IllegalArgumentException for a string that is not an http or
        // https URL, which ends the call quietly here.
        val request = try {
            Request.Builder().url(AppConfig.ASR_LLM_CORRECTION_ENDPOINT).post(body.toRequestBody(ApiClient.JSON_MEDIA_TYPE)).build()
        } catch (e: IllegalArgumentException) {
            Log.w(tag, "大模型纠错地址无效: ${e.message}")
            return
        }
        llmClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(tag, "大模型纠错失败，保留本地结果: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response in every case; a non-2xx status reads as no body.
                val json = response.use { if (it.isSuccessful) it.body?.string() else null }
                // runCatching turns unparseable JSON into a null answer, so it is handled like any
                // other failure.
                val answer = json?.let { runCatching { ApiClient.parseResponse(it, LlmAnswer::class.java) }.getOrNull() }
                val text = answer?.takeIf { it.code == 0 }?.text?.trim()
                if (text.isNullOrBlank() || text == localResult.finalText) return
                // The model step is appended after the local steps. A local list ["新晨→星辰"] gains
                // one more entry of the form 大模型：old→new.
                val steps = localResult.appliedSteps + "大模型：${localResult.finalText}→$text"
                mainHandler.post { callback(CorrectionResult(text, steps)) }
            }
        })
    }

    /**
     * Hotwords are handled in table order. For each one, its listed mistakes are replaced first
     * and then its homophones, and the next hotword works on the already corrected text. Each
     * mistake that changes the text adds one step, however many places it replaced.
     */
    private fun correctOne(text: String): CorrectionResult {
        var result = text
        val steps = mutableListOf<String>()
        for ((hotword, mistakes) in AppConfig.ASR_BUSINESS_HOTWORDS) {
            for (mistake in mistakes) {
                // A mistake equal to its hotword would rewrite the hotword with itself and log a
                // step for no change. The contains check skips the scan when the mistake is
                // absent.
                if (mistake == hotword || !result.contains(mistake)) continue
                val replaced = replaceMistake(result, mistake, hotword)
                if (replaced != result) {
                    result = replaced
                    steps += "${mistake.trim()}→$hotword"
                }
            }
            result = replaceByPinyin(result, hotword, steps)
        }
        return CorrectionResult(result, steps)
    }

    /**
     * Exact matches also go through replaceWhere so that the inside-hotword guard applies. No
     * per-window step is logged here because correctOne logs one step per mistake.
     */
    private fun replaceMistake(text: String, mistake: String, hotword: String): String =
        replaceWhere(text, hotword, mistake.length, { it == mistake }, {})

    /** 同音替换只对全是汉字的热词做，且严格按读音（不合并口音），避免把普通词改掉 */
    private fun replaceByPinyin(text: String, hotword: String, steps: MutableList<String>): String {
        // Single-character hotwords and hotwords with any non-Han character get no homophone
        // replacement.
        if (hotword.length < 2 || !hotword.all { isHan(it) }) return text
        val target = hotword.map { PinyinUtils.pinyinOf(it) }
        // Unlike mistakes, each homophone window that is replaced logs its own step, so two
        // different sound-alikes of one hotword give two steps.
        return replaceWhere(text, hotword, hotword.length, { window ->
            window != hotword && window.all { isHan(it) } &&
                PinyinUtils.similarity(window.map { PinyinUtils.pinyinOf(it) }, target) >= AppConfig.ASR_HOTWORD_REPLACE_THRESHOLD
        }, { window -> steps += "$window→$hotword" })
    }

    /**
     * 从左到右把 [matches] 认可的、长 [length] 的片段换成热词；
     * 跳过已经是热词一部分的位置，例如「总经理」里的「总经」不再替换成「总经理」
     */
    private fun replaceWhere(
        text: String,
        hotword: String,
        length: Int,
        matches: (String) -> Boolean,
        onReplace: (String) -> Unit
    ): String {
        // Windows are tested at every index. After a replacement the scan jumps by length, so
        // replaced spans never overlap. Near the end, where fewer than length characters remain,
        // window is null and the rest is copied as is.
        val sb = StringBuilder()
        var i = 0
        while (i < text.length) {
            val window = if (i + length <= text.length) text.substring(i, i + length) else null
            // insideHotword looks at the input text, not at the output being built, so positions
            // always refer to the original string.
            if (window != null && matches(window) && !insideHotword(text, i, length, hotword)) {
                sb.append(hotword)
                onReplace(window)
                i += length
            } else {
                sb.append(text[i])
                i++
            }
        }
        return sb.toString()
    }

    /**
     * Tries every occurrence of the hotword, including overlapping ones. For example, a hotword of
     * length 3 at index 3 covers any span starting at index 3 to 5 that ends by index 6.
     */
    private fun insideHotword(text: String, start: Int, length: Int, hotword: String): Boolean {
        var at = text.indexOf(hotword)
        while (at >= 0) {
            if (at <= start && at + hotword.length >= start + length) return true
            at = text.indexOf(hotword, at + 1)
        }
        return false
    }

    /**
     * windowed counts overlapping hits and skips hotwords longer than the text. For example, 星辰星辰
     * gives windows 星辰, 辰星, 星辰, so it counts 2.
     */
    private fun hotwordCount(text: String): Int =
        AppConfig.ASR_BUSINESS_HOTWORDS.sumOf { (hotword, _) -> text.windowed(hotword.length).count { it == hotword } }

    /**
     * Covers only the basic CJK ideograph range, so punctuation, Latin letters and ideographs
     * outside the range count as non-Han.
     */
    private fun isHan(ch: Char): Boolean = ch in '\u4e00'..'\u9fa5'
}
