package com.pelrebex.voiceassistant

import android.content.Intent
import android.media.session.MediaSession
import android.view.KeyEvent
import com.pelrebex.voiceassistant.TestApp.advance
import com.pelrebex.voiceassistant.TestApp.lastRequest
import com.pelrebex.voiceassistant.TestApp.recognizer
import com.pelrebex.voiceassistant.TestApp.reply
import com.pelrebex.voiceassistant.TestApp.results
import com.pelrebex.voiceassistant.TestApp.spoken
import com.pelrebex.voiceassistant.TestApp.text
import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.service.AssistantState
import com.pelrebex.voiceassistant.wake.WakeWordDetector
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers.getField
import stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class VoiceRoundTest {

    @Test
    fun aWakeWordRoundEndedByTheEndCommandIsDispatchedOverSseAndSpoken() {
        val (activity, manager) = TestApp.assistant()
        // A partial result with a near-homophone of the wake word is enough to wake.
        recognizer(manager, "wakeWordDetector").triggerOnPartialResults(results("你好小志"))
        assertEquals(AssistantState.WAKING, manager.state)
        // A confirmation drawn from WAKE_CONFIRM_TEXTS is spoken at once, before listening starts.
        assertTrue(spoken().last() in AppConfig.WAKE_CONFIRM_TEXTS)
        advance(1000)
        assertEquals(AssistantState.LISTENING, manager.state)

        val listener = recognizer(manager, "continuousListener")
        listener.triggerOnPartialResults(results("今天深圳天气"))
        assertEquals("今天深圳天气", text(activity, R.id.tvPartialText))
        listener.triggerOnResults(results("今天深圳天气怎么样"))
        // 完毕 on its own ends the round and is not added to the message, as the request checked
        // below shows.
        listener.triggerOnResults(results("完毕"))
        assertEquals(AssistantState.END_CONFIRM, manager.state)
        assertEquals("收到，正在处理。", spoken().last())
        // 1500 ms after the acknowledgement the dispatch begins. The reply arrives on a background
        // thread, so waitUntil polls for IDLE.
        advance(1500)
        AppHost.waitUntil { manager.state == AssistantState.IDLE }

        assertEquals("今天深圳天气怎么样", lastRequest("/api/dispatch/stream-send")["message"].asString)
        val reply = reply("今天深圳天气怎么样", "天气")
        assertEquals(reply, text(activity, R.id.tvResult))
        assertEquals(reply, spoken().last())
        // After the reply is spoken, the wake-word detector is running again.
        assertTrue(getField<WakeWordDetector>(manager, "wakeWordDetector").isDetecting())
    }

    @Test
    fun silenceEndsTheRoundWithWhatWasSaidOrGoesIdleWhenNothingWas() {
        val (activity, manager) = TestApp.assistant()
        TestApp.wake(manager)
        // With nothing said, 5.5 s of silence returns to IDLE without the acknowledgement.
        advance(5_500)
        assertEquals(AssistantState.IDLE, manager.state)
        assertFalse("收到，正在处理。" in spoken())

        TestApp.wake(manager)
        recognizer(manager, "continuousListener").triggerOnResults(results("帮我报销差旅费"))
        // When something was said, the same silence ends the round as 完毕 would.
        advance(5_500)
        assertEquals("收到，正在处理。", spoken().last())
        advance(1500)
        AppHost.waitUntil { manager.state == AssistantState.IDLE }
        assertEquals(reply("帮我报销差旅费", "财务"), text(activity, R.id.tvResult))
    }

    @Test
    fun aStreamThatCannotConnectFallsBackToSend() {
        val (activity, manager) = TestApp.assistant()
        // Makes the stream endpoint answer 503. The flag lives on a shared object, so the finally
        // block restores it for later tests.
        BackendStandIn.streamAvailable = false
        try {
            TestApp.wake(manager)
            val listener = recognizer(manager, "continuousListener")
            listener.triggerOnResults(results("明天提醒我开会"))
            listener.triggerOnResults(results("完毕"))
            advance(1500)
            AppHost.waitUntil { manager.state == AssistantState.IDLE }
        } finally {
            BackendStandIn.streamAvailable = true
        }
        assertEquals("明天提醒我开会", lastRequest("/api/dispatch/send")["message"].asString)
        assertEquals(reply("明天提醒我开会", "日程"), text(activity, R.id.tvResult))
        // On this path the agent announcement is spoken just before the reply.
        assertEquals("已调用日程智能体", spoken()[spoken().size - 2])
    }

    @Test
    fun theHeadsetKeyWakesTheAssistantLikeTheWakeWord() {
        val (activity, manager) = TestApp.assistant()
        val session = getField<MediaSession>(TestApp.service(activity), "mediaSession")
        assertTrue(session.isActive)
        // Reaches the app's session callback through two nested mCallback fields, so key events
        // can be pressed without a real headset.
        val callback = getField<MediaSession.Callback>(getField<Any>(session, "mCallback"), "mCallback")
        fun press(action: Int, code: Int) = callback.onMediaButtonEvent(
            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code)))

        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)
        // Neither a volume key nor a hook key-up wakes the assistant.
        assertEquals(AssistantState.IDLE, manager.state)

        // Only the hook's key-down wakes, and the callback returns true to consume it.
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        assertEquals(AssistantState.WAKING, manager.state)
        // The key wake speaks this fixed phrase rather than a random confirmation.
        assertEquals("小智在呢，请说", spoken().last())
        advance(1400)
        assertEquals(AssistantState.LISTENING, manager.state)
    }

    @Test
    fun aHotwordMistakeShowsTheHintAndTheModelsAnswerIsDispatched() {
        val (activity, manager) = TestApp.assistant()
        TestApp.wake(manager)
        val listener = recognizer(manager, "continuousListener")
        // The hotword correction turns 新晨 into 星辰 right away, and the hint shows the original, the
        // corrected text and the rule used.
        listener.triggerOnResults(results("明天明天新晨项目评审"))
        assertTrue(TestApp.shown(activity, R.id.tvAsrCorrectionHint))
        assertEquals("✅ 已为你智能纠正识别结果：\n【原文】明天明天新晨项目评审\n【纠正】明天明天星辰项目评审\n【依据】新晨→星辰",
            text(activity, R.id.tvAsrCorrectionHint))

        AppHost.waitUntil { text(activity, R.id.tvAsrCorrectionHint).contains("【纠正】明天星辰项目评审") }
        listener.triggerOnResults(results("完毕"))
        advance(1500)
        AppHost.waitUntil { manager.state == AssistantState.IDLE }
        // The model's corrected text, not the raw result, is what gets dispatched.
        assertEquals("明天星辰项目评审", lastRequest("/api/dispatch/stream-send")["message"].asString)
    }

    @Test
    fun stopLeavesNothingListeningAndStartRunsTheAssistantAgain() {
        val (activity, manager) = TestApp.assistant()
        // Captured before the stop, so the recognizers that were running are the ones checked for
        // destruction.
        val recognizers = listOf(recognizer(manager, "wakeWordDetector"), recognizer(manager, "continuousListener"))
        TestApp.click(activity, R.id.btnStop)
        AppHost.waitUntil { manager.state == AssistantState.STOPPED }
        assertTrue(recognizers.all { it.isDestroyed })
        assertTrue(text(activity, R.id.tvStatus).endsWith("已停止（点启动助手再次运行）"))

        TestApp.click(activity, R.id.btnStart)
        // The manager is fetched from the service again after the start rather than reused.
        val restarted = TestApp.service(activity).getAssistantManager()
        assertEquals(AssistantState.IDLE, restarted.state)
        assertTrue(getField<WakeWordDetector>(restarted, "wakeWordDetector").isDetecting())
        advance(400)
        // The idle status appears only after the looper runs up to 400 ms.
        assertEquals("语音助手待命中（按耳机键或说\"小智\"唤醒）", text(activity, R.id.tvStatus))
    }

    @Test
    fun stopDuringTheWakeConfirmationOrWhileTheReplyIsFetchedKeepsTheAssistantStopped() {
        val (activity, manager) = TestApp.assistant()
        recognizer(manager, "wakeWordDetector").triggerOnPartialResults(results("小智"))
        // The stop lands during WAKING, and the pending confirmation delay must not carry the
        // assistant into LISTENING.
        TestApp.click(activity, R.id.btnStop)
        advance(1000)
        assertEquals(AssistantState.STOPPED, manager.state)

        TestApp.click(activity, R.id.btnStart)
        val restarted = TestApp.service(activity).getAssistantManager()
        TestApp.wake(restarted)
        recognizer(restarted, "continuousListener").triggerOnResults(results("明天有什么安排"))
        recognizer(restarted, "continuousListener").triggerOnResults(results("完毕"))
        // The reply's first token holds its stream until the stop, so the reply comes in after it.
        val stopped = CountDownLatch(1)
        // The first token blocks the stream thread on the latch for up to 10 s, holding the
        // dispatch open.
        restarted.onDispatchToken = { stopped.await(10, TimeUnit.SECONDS) }
        advance(1500)
        assertEquals(AssistantState.DISPATCHING, restarted.state)
        TestApp.click(activity, R.id.btnStop)
        // Releases the stream after the stop. The sleep lets the background reply finish, and
        // advance(0) runs whatever it posted to the main looper.
        stopped.countDown()
        Thread.sleep(500)
        advance(0)
        assertEquals(AssistantState.STOPPED, restarted.state)
        // The late reply neither leaves STOPPED nor restarts the wake-word detector.
        assertFalse(getField<WakeWordDetector>(restarted, "wakeWordDetector").isDetecting())
    }
}
