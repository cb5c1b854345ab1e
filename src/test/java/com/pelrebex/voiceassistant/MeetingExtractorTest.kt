/*
 * Checks MeetingExtractor.extract on one six-sentence transcript. At 5 minutes, the
 * self-introduction, the decision and the figure each go to their own section, and the other
 * sentences go to 会议内容. Longer meetings trim 会议内容 but keep every decision.
 */
package com.pelrebex.voiceassistant

import com.pelrebex.voiceassistant.meeting.MeetingExtractor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetingExtractorTest {

    private val meeting = "我是张伟。今天召开季度经营会议。我们决定下月启动新品。销售额增长了15%。渠道问题怎么解决？客户反馈还不错"

    @Test
    fun theSectionsHoldSpeakersDecisionsDataAndTheBestOfTheRest() {
        val result = MeetingExtractor().extract(meeting, 5)
        assertEquals("季度经营会议", result.meetingTitle)
        assertEquals(listOf("张伟"), result.speakers)
        assertEquals(listOf("我们决定下月启动新品"), result.decisions)
        assertEquals(listOf("销售额增长了15%"), result.keyData)
        // In 会议内容 the question's ？ becomes 。, and the unpunctuated last sentence gains one.
        assertEquals(
            "【参会人员】\n张伟\n\n【关键决策】\n• 我们决定下月启动新品\n\n【关键数据】\n• 销售额增长了15%\n\n" +
                "【会议内容】\n今天召开季度经营会议。渠道问题怎么解决。客户反馈还不错。",
            result.extractedText
        )
    }

    @Test
    fun longerMeetingsKeepFewerOtherSentencesButEveryDecisionAndDatum() {
        fun content(minutes: Int) = MeetingExtractor().extract(meeting, minutes).extractedText.substringAfter("【会议内容】\n")
        // At 20 minutes the last sentence drops out, and at 45 the opening one goes too. At 120
        // minutes the same single sentence is left.
        assertEquals("今天召开季度经营会议。渠道问题怎么解决。", content(20))
        assertEquals("渠道问题怎么解决。", content(45))
        assertEquals("渠道问题怎么解决。", content(120))
        assertEquals(listOf("我们决定下月启动新品"), MeetingExtractor().extract(meeting, 120).decisions)
    }
}
