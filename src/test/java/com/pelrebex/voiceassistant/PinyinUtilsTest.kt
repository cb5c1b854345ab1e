/*
 * Tests fuzzyContains, which decides whether heard text holds a target by comparing tone-free
 * pinyin against a threshold, with a flag that turns on accent merges. It also checks that
 * SpeechRecognitionManager's wake-word match uses those merges from the LIGHT accent level up.
 */
package com.pelrebex.voiceassistant

import com.pelrebex.voiceassistant.asr.SpeechRecognitionManager
import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.utils.PinyinUtils.fuzzyContains
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PinyinUtilsTest {

    @Test
    fun matchesByToneFreePinyinAtTheThreshold() {
        // 知 and 智 share the pinyin zhi, so 小知 matches, while 一个小时 ends in shi and stays below
        // 0.72.
        assertTrue(fuzzyContains("你好小知", "小智", 0.72, false))
        assertFalse(fuzzyContains("一个小时", "小智", 0.72, false))
        assertFalse(fuzzyContains("智", "小智", 0.5, false))
        assertTrue(fuzzyContains("会议完成了", "会议完毕", 0.65, false))
        assertFalse(fuzzyContains("会议完成了", "会议完毕", 0.8, false))
    }

    @Test
    fun accentMergesApplyOnlyWhenFuzzy() {
        // Each pair differs only in sounds an accent blurs (z/zh, c/ch, s/sh, in/ing, l/n, h/f).
        // Even at threshold 1.0 they match with the flag on, and never with it off.
        val pairs = listOf("小子" to "小智", "次饭" to "吃饭", "四十" to "十四", "新晨" to "星辰", "刘总" to "牛总", "湖建" to "福建")
        for ((heard, target) in pairs) {
            assertTrue(heard, fuzzyContains(heard, target, 1.0, true))
            assertFalse(heard, fuzzyContains(heard, target, 1.0, false))
        }
    }

    @Test
    fun theWakeWordUsesTheMergesFromLightAccentOn() {
        val context = RuntimeEnvironment.getApplication()
        fun wakes(level: AppConfig.AccentLevel) = SpeechRecognitionManager(context, level).matchWakeWord("小子你在吗")
        assertEquals(listOf(false, true, true), listOf(AppConfig.AccentLevel.STANDARD, AppConfig.AccentLevel.LIGHT, AppConfig.AccentLevel.HEAVY).map(::wakes))
    }
}
