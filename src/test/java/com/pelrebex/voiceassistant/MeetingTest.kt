package com.pelrebex.voiceassistant

import android.widget.Switch
import com.pelrebex.voiceassistant.TestApp.advance
import com.pelrebex.voiceassistant.TestApp.click
import com.pelrebex.voiceassistant.TestApp.lastRequest
import com.pelrebex.voiceassistant.TestApp.recognizer
import com.pelrebex.voiceassistant.TestApp.results
import com.pelrebex.voiceassistant.TestApp.spoken
import com.pelrebex.voiceassistant.TestApp.text
import com.pelrebex.voiceassistant.service.AssistantState
import com.pelrebex.voiceassistant.service.VoiceAssistantManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetingTest {

    /** A logged-in app in which the red button has started a meeting where [said] was said. */
    private fun meeting(vararg said: String): Pair<MainActivity, VoiceAssistantManager> {
        val (activity, manager) = TestApp.assistant()
        click(activity, R.id.btnConference)
        advance(400)
        // Each string arrives as its own final result of the same listener that normal rounds use.
        said.forEach { recognizer(manager, "continuousListener").triggerOnResults(results(it)) }
        return activity to manager
    }

    /**
     * Takes meeting_data from the latest send request only, so it describes the meeting just when
     * that request was the meeting's.
     */
    private fun meetingData() = lastRequest("/api/dispatch/send").getAsJsonObject("meeting_data")

    @Test
    fun aMeetingEndedBySpeechIsExtractedAndSentForMinutes() {
        val (activity, manager) = meeting("今天召开星辰项目评审会议。", "我们决定下周一启动新版本开发。", "本季度销售额达到500万元。")
        assertEquals(AssistantState.CONFERENCE_LISTENING, manager.state)
        assertEquals("会议录音已开始", spoken().last())
        assertTrue(activity.findViewById<Switch>(R.id.switchConference).isChecked)
        // The end phrase, heard by the listener during the meeting, ends it and starts the
        // dispatch.
        recognizer(manager, "continuousListener").triggerOnResults(results("会议完毕"))
        AppHost.waitUntil { manager.state == AssistantState.IDLE }

        val request = lastRequest("/api/dispatch/send")
        assertEquals("conference", request["mode"].asString)
        val meeting = meetingData()
        assertEquals("星辰项目评审会议", meeting["meeting_title"].asString)
        assertEquals("我们决定下周一启动新版本开发", meeting["decisions"].asJsonArray.single().asString)
        assertEquals("本季度销售额达到500万元", meeting["key_data"].asJsonArray.single().asString)
        val minutes = "《星辰项目评审会议》纪要，时长0分钟。决策1项：1. 我们决定下周一启动新版本开发。关键数据1项：1. 本季度销售额达到500万元。"
        assertEquals(minutes, text(activity, R.id.tvResult))
        assertEquals(minutes, spoken().last())
    }

    @Test
    fun aSecondTapEndsTheMeetingAndTheNextRoundIsANormalOne() {
        val (activity, manager) = meeting("预算调整为三百万元。")
        click(activity, R.id.btnConference)
        advance(400)
        AppHost.waitUntil { manager.state == AssistantState.IDLE }

        assertFalse(activity.findViewById<Switch>(R.id.switchConference).isChecked)
        val meeting = meetingData()
        assertEquals("预算调整为三百万元", meeting["decisions"].asJsonArray.single().asString)
        assertTrue(text(activity, R.id.tvResult).startsWith("《会议记录》纪要"))
        TestApp.wake(manager)
        // Once the meeting is over, the wake word leads to an ordinary LISTENING round, not back
        // into conference mode.
        assertEquals(AssistantState.LISTENING, manager.state)
    }

    @Test
    fun theMaximumDurationEndsTheMeeting() {
        val (_, manager) = meeting("我们决定暂停招聘。")
        // Three hours of looper time pass with no end phrase; the meeting ends on its own, and the
        // posted duration_minutes is 180.
        advance(3 * 60 * 60 * 1000L)
        AppHost.waitUntil { manager.state == AssistantState.IDLE }
        val meeting = meetingData()
        assertEquals(180, meeting["duration_minutes"].asInt)
        assertEquals("我们决定暂停招聘", meeting["decisions"].asJsonArray.single().asString)
    }
}
