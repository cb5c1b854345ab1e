package com.pelrebex.voiceassistant

import com.pelrebex.voiceassistant.dispatch.AgentDispatcher
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AgentDispatcherTest {

    @Test
    fun anErrorEventOrABusinessErrorReachesOnErrorWithoutAReply() {
        BackendStandIn.baseUrl
        val errors = mutableListOf<String>()
        var replies = 0
        val dispatcher = AgentDispatcher().apply {
            onError = { errors += it }
            onSuccess = { _, _ -> replies++ }
        }
        // An empty user id is expected to end in onError. With the stream turned off, the same
        // message arrives as the second error.
        dispatcher.sendNormalMessage("", "你好")
        AppHost.waitUntil { errors.size == 1 }
        BackendStandIn.streamAvailable = false
        try {
            dispatcher.sendNormalMessage("", "你好")
            AppHost.waitUntil { errors.size == 2 }
        } finally {
            BackendStandIn.streamAvailable = true
        }
        assertEquals(List(2) { "缺少user_id，无法识别用户" }, errors)
        assertEquals(0, replies)
    }

    @Test
    fun aMessageSentWhileAnotherReplyStreamsKeepsEachReplyApart() {
        BackendStandIn.baseUrl
        val replies = mutableListOf<String>()
        val secondDone = CountDownLatch(1)
        val sent = AtomicBoolean(false)
        val dispatcher = AgentDispatcher()
        dispatcher.onSuccess = { _, reply -> replies += reply; secondDone.countDown() }
        // The first stream's first token sends the second message and waits for its reply.
        dispatcher.onToken = {
            if (sent.compareAndSet(false, true)) {
                // Sent from inside the first stream's token callback, which then blocks on the
                // latch, so the second reply must complete while the first stream is paused.
                dispatcher.sendNormalMessage("u1", "明天天气怎么样")
                secondDone.await(10, TimeUnit.SECONDS)
            }
        }
        dispatcher.sendNormalMessage("u1", "帮我报销差旅费")
        AppHost.waitUntil { replies.size == 2 }
        // The second message's reply is expected first, and each reply stays tied to its own
        // question.
        assertEquals(listOf(TestApp.reply("明天天气怎么样", "天气"), TestApp.reply("帮我报销差旅费", "财务")), replies)
    }
}
