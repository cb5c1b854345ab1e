package com.pelrebex.voiceassistant

import com.pelrebex.voiceassistant.dispatch.AgentDispatcher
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
}
