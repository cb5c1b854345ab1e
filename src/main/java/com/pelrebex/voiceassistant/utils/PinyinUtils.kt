/*
 * Turns each character into one toneless syllable through pinyin4j and caches it per character.
 * similarity compares equal-length syllable lists position by position. fuzzyContains slides a
 * target-sized window over the text's syllables and is the only caller of mergeAccent, applied
 * when useFuzzy is set.
 */
package com.pelrebex.voiceassistant.utils

import java.util.concurrent.ConcurrentHashMap
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

/**
 * 拼音近音匹配（pinyin4j）
 *
 * 每个汉字取一个不带声调的拼音音节（多音字取第一个读音），按音节逐个比较：相似度 = 读音相同的音节数 / 音节数。
 * 例如「小至」与「小智」都是 xiao zhi，相似度 1.0；「小时」xiao shi 只有 0.5。
 * useFuzzy 时先合并口音里常混的音：z/zh、c/ch、s/sh，前后鼻音（an/ang、en/eng、in/ing），n/l，h/f。
 */
object PinyinUtils {

    /**
     * Grows by one entry per distinct character looked up and is shared across threads.
     */
    private val cache = ConcurrentHashMap<Char, String>()

    private val format = HanyuPinyinOutputFormat().apply {
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        // WITH_V writes ü as v, so lü comes out as lv.
        vCharType = HanyuPinyinVCharType.WITH_V
        caseType = HanyuPinyinCaseType.LOWERCASE
    }

    // Two-letter initials come first so that "zh" is not read as "z".
    private val initials = listOf(
        "zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l",
        "g", "k", "h", "j", "q", "x", "r", "z", "c", "s", "y", "w"
    )

    /** 文本里是否有一段读音与 target 足够接近（先做精确包含判断） */
    fun fuzzyContains(text: String, target: String, threshold: Double, useFuzzy: Boolean): Boolean {
        if (text.isEmpty() || target.isEmpty()) return false
        if (text.contains(target)) return true
        val textSyllables = toSyllables(text, useFuzzy)
        val targetSyllables = toSyllables(target, useFuzzy)
        // A target made only of punctuation or spaces yields no syllables and never matches.
        if (targetSyllables.isEmpty() || textSyllables.size < targetSyllables.size) return false
        // For 5 text syllables and a 2-syllable target, windows start at 0 through 3.
        return (0..textSyllables.size - targetSyllables.size).any { start ->
            similarity(textSyllables.subList(start, start + targetSyllables.size), targetSyllables) >= threshold
        }
    }

    /** 一个字的拼音（不带声调，多音字取第一个读音）；不是汉字时返回小写的字本身 */
    fun pinyinOf(ch: Char): String = cache.getOrPut(ch) {
        // pinyin4j returns null for a non-Chinese character, which falls back to the lowercase
        // character.
        PinyinHelper.toHanyuPinyinStringArray(ch, format)?.firstOrNull() ?: ch.lowercaseChar().toString()
    }

    /** 等长音节序列的相似度：读音相同的音节所占比例 */
    fun similarity(a: List<String>, b: List<String>): Double {
        if (a.isEmpty()) return 0.0
        // Callers pass lists of equal length; a b shorter than a would throw an index error.
        return a.indices.count { a[it] == b[it] }.toDouble() / a.size
    }

    /** 汉字转成音节，其他字母数字各算一个（小写），空白和标点略过 */
    private fun toSyllables(text: String, useFuzzy: Boolean): List<String> =
        text.filter { it.isLetterOrDigit() }.map { ch -> if (useFuzzy) mergeAccent(pinyinOf(ch)) else pinyinOf(ch) }

    private fun mergeAccent(syllable: String): String {
        // The initial must be followed by a final, so a syllable that is only an initial letter
        // keeps an empty initial.
        val initial = initials.firstOrNull { syllable.startsWith(it) && syllable.length > it.length } ?: ""
        val merged = when (initial) {
            "zh" -> "z"
            "ch" -> "c"
            "sh" -> "s"
            "l" -> "n"
            "f" -> "h"
            else -> initial
        }
        var final = syllable.substring(initial.length)
        // Back nasals drop their g: zhang becomes zan, liang becomes nian and feng becomes hen.
        // ong and iong, as in hong and xiong, are kept, and the length check leaves a bare ng
        // alone.
        if (final.length > 2 && final.endsWith("ng") && final != "ong" && !final.endsWith("iong")) {
            final = final.dropLast(1)
        }
        return merged + final
    }
}
