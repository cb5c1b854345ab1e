/*
 * Turns a meeting transcript into a structured summary: names and a title are matched on the raw
 * text, while sentences are split and scored only after stop words are removed. Each sentence is
 * classified, weighted and ranked by score. A duration-based rate then decides how many ordinary
 * sentences survive. The survivors are put back in spoken order and grouped under section headers,
 * and the result also reports lengths and their ratio.
 */
package com.pelrebex.voiceassistant.meeting

import android.util.Log
import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.model.MeetingExtractResult

class MeetingExtractor {
    
    private val tag = "MeetingExtractor"
    
    private val speakerPatterns = listOf(
        Regex("(?:我是|我叫|我姓)([\\u4e00-\\u9fa5]{2,4})"),
        Regex("(?:下面请|下面有请|接下来请|现在请)([\\u4e00-\\u9fa5]{2,4})(?:总|经理|主任|总监|部长|汇报|发言|说)"),
        Regex("([\\u4e00-\\u9fa5]{2,4})(?:总|经理|主任|总监|部长)(?:说|讲|汇报|总结|补充)")
    )
    
    private val titlePatterns = listOf(
        Regex("(?:今天|现在)(?:召开|开)(.{2,20}?)(?:会议|会议|会)"),
        Regex("(.{2,20}?)(?:会议|季度会|月度会|年度会|董事会|股东会|评审会)")
    )
    
    private data class ScoredSentence(
        val text: String,
        val type: SentenceType,
        val score: Double,
        val originalIndex: Int
    )
    
    private enum class SentenceType {
        DECISION,
        DATA,
        QUESTION,
        SUGGESTION,
        NORMAL
    }
    
    /**
     * The decisions and keyData lists come from every scored sentence, before compression, in
     * descending score order. extractedText holds only the compressed sentences, in original
     * order.
     */
    fun extract(rawText: String, durationMinutes: Int): MeetingExtractResult {
        Log.d(tag, "开始提取：原文${rawText.length}字，时长${durationMinutes}分钟")
        
        val cleanedText = filterStopWords(rawText)
        Log.d(tag, "停用词过滤后：${cleanedText.length}字")
        
        // Speakers and title read rawText, so removing stop words cannot break a name or title
        // phrase apart.
        val speakers = extractSpeakers(rawText)
        Log.d(tag, "识别到发言人：$speakers")
        
        val title = extractTitle(rawText)
        
        val sentences = splitSentences(cleanedText)
        val scoredSentences = scoreSentences(sentences)
        
        val decisions = scoredSentences
            .filter { it.type == SentenceType.DECISION }
            .map { it.text }
        
        val keyData = scoredSentences
            .filter { it.type == SentenceType.DATA }
            .map { it.text }
        
        Log.d(tag, "决策句：${decisions.size}条，数据句：${keyData.size}条")
        
        val rate = getCompressionRate(durationMinutes)
        val finalSentences = applyCompression(scoredSentences, rate)
        
        val aggregatedContent = aggregateSections(finalSentences, speakers)
        
        val result = MeetingExtractResult(
            meetingTitle = title,
            durationMinutes = durationMinutes,
            speakers = speakers,
            decisions = decisions,
            keyData = keyData,
            extractedText = aggregatedContent,
            originalLength = rawText.length,
            extractedLength = aggregatedContent.length,
            compressionRatio = if (rawText.isNotEmpty()) 
                aggregatedContent.length.toDouble() / rawText.length else 0.0
        )
        
        Log.d(tag, "提取完成：${result.extractedLength}字，压缩比${String.format("%.2f", result.compressionRatio)}")
        return result
    }
    
    private fun filterStopWords(text: String): String {
        var result = text
        // Plain substring removal in STOP_WORDS order; an earlier word can change what a later
        // word matches.
        AppConfig.STOP_WORDS.forEach { word ->
            result = result.replace(word, "")
        }
        // Any run of two or more whitespace characters, newlines included, becomes one space, so
        // only single newlines still split sentences later.
        result = result.replace(Regex("\\s{2,}"), " ").trim()
        return result
    }
    
    private fun extractSpeakers(text: String): List<String> {
        // mutableSetOf keeps first-seen order and drops a name already matched by an earlier
        // pattern.
        val speakers = mutableSetOf<String>()
        
        speakerPatterns.forEach { pattern ->
            pattern.findAll(text).forEach { match ->
                if (match.groupValues.size > 1) {
                    val name = match.groupValues[1]
                    if (name.length in 2..4) {
                        speakers.add(name)
                    }
                }
            }
        }
        
        return speakers.toList()
    }
    
    private fun extractTitle(text: String): String {
        // Patterns are tried in list order and the first hit wins; "会议" is appended to the
        // captured text.
        titlePatterns.forEach { pattern ->
            val match = pattern.find(text)
            if (match != null && match.groupValues.size > 1) {
                return "${match.groupValues[1].trim()}会议"
            }
        }
        return "会议记录"
    }
    
    private fun splitSentences(text: String): List<String> {
        // Pieces of two characters or fewer are dropped, so the score penalty for length under 5
        // only hits 3–4 character sentences.
        return text.split(Regex("[。！？；\\n]+"))
            .map { it.trim() }
            .filter { it.isNotBlank() && it.length > 2 }
    }
    
    private fun scoreSentences(sentences: List<String>): List<ScoredSentence> {
        // The index is the sentence's position before the sort and is saved as originalIndex so
        // order can be restored later.
        return sentences.mapIndexed { index, sentence ->
            val type = classifySentence(sentence)
            val score = calculateScore(sentence, type, index, sentences.size)
            ScoredSentence(sentence, type, score, index)
        }.sortedByDescending { it.score }
    }
    
    /**
     * Checks run in a fixed precedence: a decision keyword wins even if the sentence also has data
     * or a question mark.
     */
    private fun classifySentence(text: String): SentenceType {
        for (keyword in AppConfig.DECISION_KEYWORDS) {
            if (text.contains(keyword)) return SentenceType.DECISION
        }
        
        // Regex.matches needs the whole sentence to match, not just a part of it.
        if (AppConfig.DATA_REGEX.matches(text)) return SentenceType.DATA
        
        if (text.contains("?") || text.contains("？") || 
            text.contains("怎么") || text.contains("如何") ||
            text.contains("为什么") || text.contains("是否")) {
            return SentenceType.QUESTION
        }
        
        if (text.contains("建议") || text.contains("应该") || 
            text.contains("可以") || text.contains("需要")) {
            return SentenceType.SUGGESTION
        }
        
        return SentenceType.NORMAL
    }
    
    /**
     * Factors multiply. For example, a DECISION at index 0 of 20 (ratio 0) with a digit and 20
     * characters scores 3.0 × 1.5 × 1.5 × 1.2 = 8.1. Lengths 5–9 get no length factor.
     */
    private fun calculateScore(text: String, type: SentenceType, index: Int, total: Int): Double {
        var score = 1.0
        
        when (type) {
            SentenceType.DECISION -> score *= 3.0
            SentenceType.DATA -> score *= 2.5
            SentenceType.QUESTION -> score *= 1.5
            SentenceType.SUGGESTION -> score *= 1.8
            SentenceType.NORMAL -> score *= 1.0
        }
        
        // Sentences near the start or end of the meeting weigh more
        val ratio = index.toDouble() / total
        // total is at least 1 here because mapIndexed only calls this for existing sentences.
        if (ratio < 0.1 || ratio > 0.9) {
            score *= 1.5
        }
        
        if (text.any { it.isDigit() }) {
            score *= 1.5
        }
        
        val length = text.length
        if (length in 10..50) {
            score *= 1.2
        } else if (length > 50) {
            score *= 1.1
        } else if (length < 5) {
            score *= 0.5
        }
        
        return score
    }
    
    private fun getCompressionRate(durationMinutes: Int): Double {
        // The first threshold above the duration, in map order, decides the rate
        for ((maxDuration, rate) in AppConfig.COMPRESSION_RATES) {
            if (durationMinutes < maxDuration) {
                return rate
            }
        }
        // Used when the duration is not below any threshold, including when the map is empty.
        return 0.20
    }
    
    private fun applyCompression(scoredSentences: List<ScoredSentence>, rate: Double): List<ScoredSentence> {
        val result = mutableListOf<ScoredSentence>()
        
        // Decision and data sentences are always kept, whatever the rate.
        result.addAll(scoredSentences.filter { 
            it.type == SentenceType.DECISION || it.type == SentenceType.DATA 
        })
        
        val others = scoredSentences.filter { 
            it.type != SentenceType.DECISION && it.type != SentenceType.DATA 
        }
        // others is still in descending score order, so take keeps the highest scorers. For
        // example, 7 others at rate 0.2 gives 1.4, truncated to 1. The floor of 1 keeps one
        // sentence even when the product is below 1, but an empty list stays empty.
        val keepCount = (others.size * rate).toInt().coerceAtLeast(1)
        result.addAll(others.take(keepCount))
        
        // Restores spoken order, which the sections below depend on.
        return result.sortedBy { it.originalIndex }
    }
    
    private fun aggregateSections(sentences: List<ScoredSentence>, speakers: List<String>): String {
        val sb = StringBuilder()
        
        // Each section is written only when it has content, so the output has no empty headers.
        if (speakers.isNotEmpty()) {
            sb.appendLine("【参会人员】")
            sb.appendLine(speakers.joinToString("、"))
            sb.appendLine()
        }
        
        val decisions = sentences.filter { it.type == SentenceType.DECISION }
        if (decisions.isNotEmpty()) {
            sb.appendLine("【关键决策】")
            decisions.forEach { sb.appendLine("• ${it.text}") }
            sb.appendLine()
        }
        
        val dataSentences = sentences.filter { it.type == SentenceType.DATA }
        if (dataSentences.isNotEmpty()) {
            sb.appendLine("【关键数据】")
            dataSentences.forEach { sb.appendLine("• ${it.text}") }
            sb.appendLine()
        }
        
        val others = sentences.filter { 
            it.type != SentenceType.DECISION && it.type != SentenceType.DATA 
        }
        if (others.isNotEmpty()) {
            sb.appendLine("【会议内容】")
            // Remaining sentences share one paragraph, each ended with "。" because splitting
            // removed the original punctuation.
            others.forEach { sb.append(it.text).append("。") }
        }
        
        // trim drops the blank line left after the last section.
        return sb.toString().trim()
    }
}
